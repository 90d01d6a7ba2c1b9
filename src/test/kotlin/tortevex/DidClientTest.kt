/*
 * Checks the DID client end to end against the native library: registration, key registration,
 * verification methods, attaching and detaching keys, listing and deactivation. Each failing case
 * must produce a specific ContractException or RequestException message. Each client is built from
 * its own pair of words. listUsers results are compared only against a snapshot taken in the same
 * test, because other tests also register DIDs.
 */
package tortevex

import app.ffi.continuations.DidDocumentMetadataHandle
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DidClientTest {
    private val url = "https://registry.example/"

    /**
     * The words become the key pair. Every client gets the same two ClientOption values.
     */
    private fun client(vararg words: String) =
        DidClient(KeyPair(words.toList()), ClientOption("timeout", "5"), ClientOption("retries", "2"))

    /**
     * This builds a fresh key pair on each call, and only its public key is used.
     */
    private fun publicKey() = KeyPair(listOf("signer")).getPublicKey()

    /**
     * assertThrows takes a plain lambda, so the suspend call runs in its own runBlocking. The
     * message must match exactly, not as a substring.
     */
    private fun contractError(message: String, call: suspend () -> Unit) =
        assertEquals(message, assertThrows<ContractException> { runBlocking { call() } }.message)

    // A client with its DID registered, a key "k1" among its verification methods, and "cap".
    private suspend fun clientWithMethod(vararg words: String) = client(*words).apply {
        registerDid()
        registerKey("k1", publicKey())
        registerKey("cap", publicKey())
        addKeyToVerificationMethod("k1")
    }

    @Test
    fun registersADidAndReadsIt() = runBlocking {
        val client = client("register", "read")
        val did = client.registerDid()
        assertTrue(client.isDidRegistered(did))
        client.getDidDocument(did)
        assertTrue(client.getDidDocumentMetadata(did) is DidDocumentMetadataHandle)
        // A second registration by the same client must fail.
        contractError("DID already registered") { client.registerDid() }
    }

    @Test
    fun registersKeysAndChangesTheVerificationMethods() = runBlocking {
        val client = client("keys", "methods")
        client.registerDid()
        client.registerKey("k1", publicKey())
        client.registerKey("k2", publicKey())
        client.addKeyToVerificationMethod("k1")
        client.addKeyToVerificationMethod("k2")
        client.deleteKeyFromVerificationMethod("k1")
        client.addKeyToVerificationMethod("k1")
        // k2 stays a verification method while k1 is deleted and re-added, so adding k2 again is a
        // duplicate.
        contractError("already a verification method") { client.addKeyToVerificationMethod("k2") }
        contractError("unknown key") { client.addKeyToVerificationMethod("k3") }
        contractError("key handle already registered") { client.registerKey("k1", publicKey()) }
        // getPrivateKey also returns a key object, and registering it must be refused.
        contractError("not a public key") { client.registerKey("k4", KeyPair(listOf("signer")).getPrivateKey()) }
    }

    // Authentication first: the other three name "k1" as the authentication key.
    private suspend fun DidClient.attachToEachRelationship() {
        createJwt("k1", "cap", null)
        createJwtWithNtp("k1", "cap", "k1")
        createJwtAsync("k1", "cap", "k1")
        attachKeyToCapabilityInvocation("k1", "cap", "k1")
    }

    @Test
    fun attachesAKeyToEachRelationship() = runBlocking {
        val client = clientWithMethod("attach", "four")
        client.attachToEachRelationship()
        // A second attach of the same key fails with the same message for each of the four
        // relationships.
        contractError("already attached") { client.createJwt("k1", "cap", "k1") }
        contractError("already attached") { client.createJwtWithNtp("k1", "cap", "k1") }
        contractError("already attached") { client.createJwtAsync("k1", "cap", "k1") }
        contractError("already attached") { client.attachKeyToCapabilityInvocation("k1", "cap", "k1") }
    }

    @Test
    fun detachesAKeyFromEachRelationship() = runBlocking {
        val client = clientWithMethod("detach", "four")
        client.attachToEachRelationship()
        client.detachKeyFromKeyAgreement("k1", "cap", "k1")
        client.detachKeyFromAssertionMethod("k1", "cap", "k1")
        client.detachKeyFromCapabilityInvocation("k1", "cap", "k1")
        client.detachKeyFromAuthentication("k1", "cap", "k1")
        // After the four detaches, repeating any of them fails even when no authentication key is
        // named.
        contractError("not attached") { client.detachKeyFromAuthentication("k1", "cap", null) }
        contractError("not attached") { client.detachKeyFromKeyAgreement("k1", "cap", null) }
        contractError("not attached") { client.detachKeyFromAssertionMethod("k1", "cap", null) }
        contractError("not attached") { client.detachKeyFromCapabilityInvocation("k1", "cap", null) }
    }

    @Test
    fun attachingChecksTheKeysItNames() = runBlocking {
        val client = clientWithMethod("attach", "checks")
        // cap was registered but never added as a verification method.
        contractError("not a verification method") { client.createJwt("cap", "cap", null) }
        contractError("unknown capability") { client.createJwt("k1", "nothing", null) }
        // createJwtAsync names k1 as the authentication key before createJwt has attached it, so
        // it fails.
        contractError("not an authentication key") { client.createJwtAsync("k1", "cap", "k1") }
        client.deleteKeyFromVerificationMethod("k1")
        // Once k1 is removed from the verification methods, it can no longer be attached.
        contractError("not a verification method") { client.createJwt("k1", "cap", null) }
        // A fresh client whose DID was never registered cannot change verification methods.
        contractError("DID not registered") { client("no", "did").addKeyToVerificationMethod("k1") }
    }

    @Test
    fun listsTheRegisteredDids() = runBlocking {
        val before = listUsers(url)
        client("list", "first").registerDid()
        client("list", "second").registerDid()
        val users = listUsers(url)
        // The two new DIDs are expected at the end of the list, with all earlier entries kept in
        // their earlier order. A registration from elsewhere between the two listings would break
        // this.
        assertEquals(before, users.dropLast(2))
        // Each new DID is did:example: followed by exactly 32 lowercase hex digits.
        users.takeLast(2).forEach { assertTrue(it.did.matches(Regex("did:example:[0-9a-f]{32}"))) }
        assertNotEquals(users[users.size - 2], users.last())
        // An ftp URL must fail with a RequestException carrying this exact message, not a
        // ContractException.
        val error = assertThrows<RequestException> { runBlocking { listUsers("ftp://registry.example/") } }
        assertEquals("invalid registry URL", error.message)
    }

    @Test
    fun deactivatesADid() = runBlocking {
        val client = client("deactivate", "me")
        val did = client.registerDid()
        val other = client("deactivate", "other")
        val otherDid = other.registerDid()
        val before = listUsers(url)
        // Only the controlling client may deactivate a DID.
        contractError("not the controller") { client.deactivateDid(otherDid) }
        client.deactivateDid(did)
        assertFalse(client.isDidRegistered(did))
        assertTrue(other.isDidRegistered(otherDid))
        // Deactivation removes exactly one entry from listUsers, because only active DIDs are
        // listed.
        assertEquals(before.size - 1, listUsers(url).size)
        contractError("DID deactivated") { client.deactivateDid(did) }
        // After deactivation the DID accepts no key registration either.
        contractError("DID deactivated") { client.registerKey("k1", publicKey()) }
    }
}
