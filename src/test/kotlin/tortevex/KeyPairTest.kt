/*
 * Tests check that KeyPair is built from a word list, hands out distinct public and private key
 * handles, and is released through freeRustArcPtr. They also check that runAsync returns a
 * three-part JWT: the header names the key handle, the payload holds the timestamp, the cap value
 * and the items, and the JDK's own Ed25519 signer recomputes the signature to verify it. Other
 * tests cover repeat runs, the clock fallback and the messages thrown for empty inputs.
 */
package tortevex

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KeyPairTest {
    private val words = listOf("maple", "river", "stone")

    /**
     * Fails the test unless the token has exactly three dot-separated parts: header, payload and
     * signature.
     */
    private fun parts(jwt: String) = jwt.split(".").also { assertEquals(3, it.size) }

    /**
     * JWT parts use the URL-safe Base64 alphabet, so the plain decoder would reject some of them.
     */
    private fun decode(part: String) = String(Base64.getUrlDecoder().decode(part))

    @Test
    fun keyPairGivesItsKeysAndIsFreed() {
        val keyPair = KeyPair(words)
        val publicKey = keyPair.getPublicKey()
        val privateKey = keyPair.getPrivateKey()
        // The handles must point to different native objects; the pair is then freed once.
        assertNotEquals(publicKey.pointer, privateKey.pointer)
        keyPair.freeRustArcPtr()
    }

    @Test
    fun runAsyncSignsAJwtWithThePairsKey() {
        val jwt = runBlocking { KeyPair(words).runAsync("key-1", listOf("a", "b\"c"), "cap-1", 1700000000L) }!!
        val (header, payload, signature) = parts(jwt)
        assertEquals("""{"alg":"EdDSA","typ":"JWT","kid":"key-1"}""", decode(header))
        // The item b"c comes back as b\"c, so items are JSON-escaped and not written raw.
        assertEquals("""{"iat":1700000000,"cap":"cap-1","items":["a","b\"c"]}""", decode(payload))
        // Ed25519 signatures are deterministic: the same seed signs the same bytes alike.
        val seed = MessageDigest.getInstance("SHA-256").digest("3100:maple river stone".toByteArray())
        // The seed is the SHA-256 of the space-joined words after a fixed prefix, so this asserts
        // that KeyPair derives its key this way.
        val privateKey = KeyFactory.getInstance("Ed25519").generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed))
        val expected = Signature.getInstance("Ed25519").run {
            initSign(privateKey)
            // The signing input is the encoded header and payload joined by a dot, as in the
            // token.
            update("$header.$payload".toByteArray())
            sign()
        }
        assertArrayEquals(expected, Base64.getUrlDecoder().decode(signature))
    }

    @Test
    fun runAsyncWithoutTimestampTakesTheClock() {
        // The upper bound gets an extra second so a clock tick between reads cannot fail the test.
        val before = System.currentTimeMillis() / 1000
        val jwt = runBlocking { KeyPair(words).runAsync("key-1", emptyList<String>(), "cap-1", null) }!!
        val iat = Regex(""""iat":(\d+)""").find(decode(parts(jwt)[1]))!!.groupValues[1].toLong()
        assertTrue(iat in before..System.currentTimeMillis() / 1000 + 1)
    }

    @Test
    fun sameInputsGiveTheSameJwtAndOtherWordsAnotherSignature() = runBlocking {
        val first = KeyPair(words).runAsync("key-1", listOf("a"), "cap-1", 1L)
        assertEquals(first, KeyPair(words).runAsync("key-1", listOf("a"), "cap-1", 1L))
        val other = KeyPair(listOf("other", "words")).runAsync("key-1", listOf("a"), "cap-1", 1L)
        // Other words change only the key, so header and payload match while the signatures
        // differ.
        assertEquals(parts(first!!).take(2), parts(other!!).take(2))
        assertNotEquals(parts(first)[2], parts(other)[2])
    }

    @Test
    fun errorsOfTheKeyPairCalls() {
        assertEquals("no words", assertThrows<CryptoException> { KeyPair(emptyList<String>()) }.message)
        // An empty key handle is rejected when signing, not when the pair is built.
        val error = assertThrows<CryptoException> { runBlocking { KeyPair(words).runAsync("", listOf("a"), "cap-1", 1L) } }
        assertEquals("empty key handle", error.message)
    }

    @Test
    fun clientIsBuiltAndFreed() {
        DidClient(KeyPair(words), ClientOption("timeout", "5"), ClientOption("retries", "2")).freeRustArcPtr()
        // An empty option name makes the client constructor throw ContractException, not
        // CryptoException.
        val error = assertThrows<ContractException> { DidClient(KeyPair(words), ClientOption("", "5"), ClientOption("retries", "2")) }
        assertEquals("empty option name", error.message)
    }
}
