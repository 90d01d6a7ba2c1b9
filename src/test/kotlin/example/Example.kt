/*
 * Walks one client through a full DID lifecycle against the native library and prints what each
 * step returns. The steps are: a key pair, DID registration, key registration, attaching
 * signing-key to four relationships and detaching it again, reading the document, metadata and
 * user list, one expected ContractException, and deactivation. The order matters, as the tests
 * check: a key must be a verification method before it is attached, and a deactivated DID accepts
 * no further changes.
 */
package example

import kotlinx.coroutines.runBlocking
import tortevex.ClientOption
import tortevex.ContractException
import tortevex.DidClient
import tortevex.KeyPair
import tortevex.listUsers

// A short tour of the library, run against the native stand-in by the README's example command.
fun main() = runBlocking {
    val keyPair = KeyPair(listOf("correct", "horse", "battery", "staple"))
    println("JWT: " + keyPair.runAsync("key-1", listOf("read", "write"), "capability-1", null))

    val client = DidClient(keyPair, ClientOption("timeout", "30"), ClientOption("retries", "3"))
    val did = client.registerDid()
    println("DID registered: " + client.isDidRegistered(did))

    val second = KeyPair(listOf("second", "key", "pair"))
    // The same public key is registered under two handles, which is accepted. Only a repeated
    // handle is refused.
    client.registerKey("signing-key", second.getPublicKey())
    client.registerKey("capability-key", second.getPublicKey())
    client.addKeyToVerificationMethod("signing-key")
    println("registered signing-key and capability-key; signing-key is a verification method")

    // The call with the null third argument comes first. The three calls after it name signing-key
    // as the authentication key, and the tests reject that before this step.
    client.createJwt("signing-key", "capability-key", null)
    client.createJwtWithNtp("signing-key", "capability-key", "signing-key")
    client.createJwtAsync("signing-key", "capability-key", "signing-key")
    client.attachKeyToCapabilityInvocation("signing-key", "capability-key", "signing-key")
    println("signing-key attached to authentication, key agreement, assertion method and capability invocation")
    client.detachKeyFromKeyAgreement("signing-key", "capability-key", "signing-key")
    client.detachKeyFromAssertionMethod("signing-key", "capability-key", "signing-key")
    client.detachKeyFromCapabilityInvocation("signing-key", "capability-key", "signing-key")
    // Authentication is detached last, after the three calls that named signing-key as the
    // authentication key.
    client.detachKeyFromAuthentication("signing-key", "capability-key", "signing-key")
    println("signing-key detached from all four again")

    println("document: " + client.getDidDocument(did))
    println("metadata: " + client.getDidDocumentMetadata(did))
    println("users: " + listUsers("https://registry.example/"))

    try {
        // capability-key was registered but never added as a verification method, so this call is
        // expected to throw.
        client.createJwt("capability-key", "capability-key", null)
    } catch (e: ContractException) {
        println("attaching a key that isn't a verification method: " + e.message)
    }

    client.deactivateDid(did)
    // This is expected to print false, as the deactivation test asserts.
    println("DID registered after deactivation: " + client.isDidRegistered(did))
}
