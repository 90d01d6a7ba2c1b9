/*
 * Runs one asynchronous native call on a DidClient from a coroutine. It pins the client through
 * its call counter, asks the native library for a future pointer, and releases the pin as soon as
 * that pointer comes back. The pointer is wrapped in a FutureHandle together with the suspended
 * continuation, a fresh waker and its C structure. That handle is filed in FutureRegistry under
 * its own hash code, which is also written into the structure. The waker callback must run only
 * after that filing, because attachKeyToKeyAgreementPoller acts only on hashes still present in
 * the registry.
 */
package app.ffi.continuations

import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import tortevex.AuthenticationConverter
import tortevex.CapabilityConverter
import tortevex.CapabilityHandle
import tortevex.`ClientAttachKeyToKeyAgreementWaker`
import tortevex.ContractException
import tortevex.DidClient
import tortevex.InternalException
import tortevex.KeyConverter
import tortevex.KeyHandle
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex.RustFutureWakerEnvironmentCStructure
import tortevex._UniFFILib

suspend fun attachKeyToKeyAgreement(result: Ref.ObjectRef<Any?>, didClient: DidClient, key: KeyHandle, capability: CapabilityHandle, authentication: AuthenticationHandle?, ) {
    // Starts the native future, registers it and wakes it once, then suspends until the poller resumes it.
    coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            val future = run {
                // Compare-and-set loop: a count of 0 means the client is already destroyed, and
                // Long.MAX_VALUE would overflow. Otherwise, say at count 3, it retries until it
                // swaps in 4, so concurrent callers never lose an increment.
                val counter = didClient.callCounter
                do {
                    val count = counter.get()
                    if (count == 0L) {
                        throw IllegalStateException("${DidClient::class.java.simpleName} object has already been destroyed")
                    }
                    if (count == Long.MAX_VALUE) {
                        throw IllegalStateException("${DidClient::class.java.simpleName} call counter would overflow")
                    }
                } while (!counter.compareAndSet(count, count + 1L))
                try {
                    val status = RustCallStatus()
                    val pointer = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38(didClient.pointer,
                            KeyConverter.lower(key),
            CapabilityConverter.lower(capability),
            AuthenticationConverter.lower(authentication),
            status,
            )
                    // A CALL_ERROR is lifted into a ContractException. A panic reads its message
                    // from the error buffer as UTF-8 and frees the buffer even if the read fails.
                    if (!status.isSuccess()) {
                        if (status.isError()) {
                            throw ContractException.errorHandler.lift(status.error_buf)
                        }
                        if (!status.isPanic()) {
                            throw InternalException("Unknown rust call status: ${status.code}")
                        }
                        if (status.error_buf.len <= 0) {
                            throw InternalException("Rust panic")
                        }
                        val errorBuf = status.error_buf
                        val message = try {
                            val bytes = ByteArray(errorBuf.len)
                            val buffer = errorBuf.asByteBuffer()!!
                            buffer.get(bytes)
                            String(bytes, Charsets.UTF_8)
                        } finally {
                            RustBufferHelper.free(errorBuf)
                        }
                        throw InternalException(message)
                    }
                    pointer
                } finally {
                    // Runs on success and on throw alike; whichever call brings the count down to
                    // 0 releases the native client pointer.
                    if (counter.decrementAndGet() == 0L) {
                        didClient.freeRustArcPtr()
                    }
                }
            }
            val waker = `ClientAttachKeyToKeyAgreementWaker`()
            val structure = RustFutureWakerEnvironmentCStructure()
            val handle = FutureHandle(future, continuation, waker, structure, this)
            val hash = handle.hashCode()
            handle.structure.hash = hash
            FutureRegistry.handles[hash] = handle
            handle.waker.callback(handle.structure)
        }
        result.element = Unit
    }
}
