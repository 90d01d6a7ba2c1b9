/*
 * Starts the native attach-key-to-authentication call for a client and suspends the caller until a
 * poller resumes the continuation. The client's call counter is raised before the native start
 * call and lowered after it, and whoever lowers it to zero frees the native client pointer. The
 * returned future pointer, the continuation, a new waker, its C structure and the coroutine scope
 * are stored together as a FutureHandle in FutureRegistry, keyed by the handle's hash.
 */
package app.ffi.continuations

import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.suspendCoroutine
import tortevex.AuthenticationConverter
import tortevex.CapabilityConverter
import tortevex.CapabilityHandle
import tortevex.`ClientAttachKeyToAuthenticationWaker`
import tortevex.ContractException
import tortevex.DidClient
import tortevex.InternalException
import tortevex.KeyConverter
import tortevex.KeyHandle
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex.RustFutureWakerEnvironmentCStructure
import tortevex._UniFFILib

/**
 * Failures while starting the native call are thrown out of the suspendCoroutine block to the
 * caller, before anything is registered.
 */
suspend fun DidClient.attachKeyToAuthentication(
    key: KeyHandle,
    capability: CapabilityHandle,
    authentication: AuthenticationHandle?,
) {
    val client = this
    coroutineScope {
        val scope = this
        suspendCoroutine<Unit> { continuation ->
            // Keep the native object alive for the duration of the call.
            do {
                // A count of 0 means the client is destroyed and throws at once. A count of 1 is
                // swapped for 2; if another thread changed it in between, the loop reads it again.
                val current = client.callCounter.get()
                if (current == 0L) {
                    throw IllegalStateException("${DidClient::class.java.simpleName} object has already been destroyed")
                }
                if (current == Long.MAX_VALUE) {
                    throw IllegalStateException("${DidClient::class.java.simpleName} call counter would overflow")
                }
            } while (!client.callCounter.compareAndSet(current, current + 1L))
            val future =
                try {
                    val status = RustCallStatus()
                    val pointer =
                        _UniFFILib.INSTANCE
                            ._uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6(
                                client.pointer,
                                KeyConverter.lower(key),
                                CapabilityConverter.lower(capability),
                                AuthenticationConverter.lower(authentication),
                                status,
                            )
                    // An error status carries a serialized ContractException, and a panic carries
                    // an optional UTF-8 message. Any other code is reported by its number.
                    if (!status.isSuccess()) {
                        if (status.isError()) {
                            throw ContractException.ErrorHandler.lift(status.error_buf)
                        } else if (status.isPanic()) {
                            // An empty buffer yields a generic message. Otherwise the bytes are
                            // copied out, and the buffer is freed in finally even if decoding
                            // fails.
                            if (status.error_buf.len <= 0) {
                                throw InternalException("Rust panic")
                            }
                            val errorBuffer = status.error_buf
                            val panicMessage =
                                try {
                                    val bytes = ByteArray(errorBuffer.len)
                                    val bb = errorBuffer.asByteBuffer()!!
                                    bb.get(bytes)
                                    String(bytes, Charsets.UTF_8)
                                } finally {
                                    RustBufferHelper.free(errorBuffer)
                                }
                            throw InternalException(panicMessage)
                        }
                        throw InternalException("Unknown rust call status: ${status.code}")
                    }
                    pointer
                } finally {
                    // This runs whether the start call returned or threw, so the count raised
                    // above is given back on both paths.
                    if (client.callCounter.decrementAndGet() == 0L) {
                        client.freeRustArcPtr()
                    }
                }

            val waker = `ClientAttachKeyToAuthenticationWaker`()
            val structure = RustFutureWakerEnvironmentCStructure()

            // Register the future under its hash so the waker can find and poll it.
            val handle = FutureHandle(future, continuation, waker, structure, scope)
            val idx = handle.hashCode()
            // The id is carried in the structure that is later passed to the native poll.
            handle.structure.hash = idx
            FutureRegistry.handles.put(idx, handle)
            // This runs last, after the entry is in the registry, so a poller that looks up this
            // id finds it.
            handle.waker.callback(handle.structure)
        }
    }
}
