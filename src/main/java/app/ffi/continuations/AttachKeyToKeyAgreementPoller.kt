/*
 * Polls the native future started by attachKeyToKeyAgreement and finishes the suspended caller
 * when it is ready. Each poll runs under the waker's mutex and only while the handle's hash is
 * still in FutureRegistry, so a late or repeated wake after completion does nothing. A ready poll
 * resumes the continuation with Unit, unregisters the hash and drops the native future. A failed
 * poll resumes it with the exception instead, then unregisters and drops the same way. When the
 * poll is not ready, nothing changes and the handle stays registered for a later call.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientAttachKeyToKeyAgreementWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

suspend fun attachKeyToKeyAgreementPoller(
    waker: `ClientAttachKeyToKeyAgreementWaker`,
    hash: Int,
    handle: FutureHandle,
) {
    waker.lock.withLock {
        /**
         * Make sure we haven't already been called, or poller is running after we get a call to wake.
         */
        if (FutureRegistry.handles.contains(hash)) {
            // The unchecked cast relies on the handle having been created for a Unit-returning
            // call, as attachKeyToKeyAgreement does.
            val currentContinuation = handle.continuation as Continuation<Unit>
            val currentFuture = handle.future
            try {
                val reference = PointerByReference()
                val status = RustCallStatus()
                // Passes the waker and its structure back to the native side along with the
                // future; a true result is treated as ready.
                val returnValue = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38_poll(currentFuture, handle.waker, handle.structure, reference, status, )
                if (!status.isSuccess()) {
                    // A CALL_ERROR here becomes a ContractException, and the catch below delivers
                    // it to the caller because the hash is still registered at this point.
                    if (status.isError()) {
                        throw ContractException.errorHandler.lift(status.error_buf)
                    }
                    if (!status.isPanic()) {
                        throw InternalException("Unknown rust call status: ${status.code}")
                    }
                    // A panic with an empty buffer has no message to read, so a fixed one is used.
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
                            if (returnValue) {
                        currentContinuation.resume(Unit)
                        // Unregistering before the drop call is what lets the catch recognise a
                        // later drop failure as coming after completion.
                        FutureRegistry.handles.remove(hash)
                            val dropStatus = RustCallStatus()
                    _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38_drop(currentFuture, dropStatus,
                    )
                    if (!dropStatus.isSuccess()) {
                        // Drop failures are not lifted: a panic carries its buffer text, while a
                        // CALL_ERROR only frees its buffer and throws a generic InternalException.
                        if (!dropStatus.isError()) {
                            if (!dropStatus.isPanic()) {
                                throw InternalException("Unknown rust call status: ${dropStatus.code}")
                            }
                            if (dropStatus.error_buf.len <= 0) {
                                throw InternalException("Rust panic")
                            }
                            val errorBuf = dropStatus.error_buf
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
                        RustBufferHelper.free(dropStatus.error_buf)
                        throw InternalException("Unexpected CALL_ERROR")
                    }
        }
            } catch (e: Exception) {
                // Gone from the map: the future was resumed on completion and only its drop failed, so
                // that error leaves the poller instead of resuming the caller a second time.
                if (!FutureRegistry.handles.contains(hash)) throw e
                /**
                 * Any other failure, including an error reported by the native poll, completes the
                 * continuation exceptionally and drops the native future.
                 */
                currentContinuation.resumeWithException(e)
                // Removing the hash first means any further wake finds nothing to poll, even if
                // the drop below throws out of the poller.
                FutureRegistry.handles.remove(hash)
                val status = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38_drop(currentFuture, status,
                )
                // A drop failure here leaves the poller as an exception, because the caller has
                // already been resumed.
                if (!status.isSuccess()) {
                    if (!status.isError()) {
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
                    RustBufferHelper.free(status.error_buf)
                    throw InternalException("Unexpected CALL_ERROR")
                }
            }
        }
    }
}
