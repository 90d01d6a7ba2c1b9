/*
 * Advances the native future behind a deactivate-did call each time its waker fires, and completes
 * the suspended caller once the future reports it is ready. The waker's mutex keeps two polls of
 * the same waker from overlapping, and the registry check turns a wake after completion into a
 * no-op. On readiness the caller gets Unit; on any poll failure it gets the exception. In both
 * cases the hash leaves FutureRegistry before the native future is dropped. A poll that is not yet
 * ready leaves the handle registered and the caller suspended.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDeactivateDidWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

suspend fun deactivateDidPoller(
    waker: `ClientDeactivateDidWaker`,
    hash: Int,
    handle: FutureHandle,
) {
    // withLock releases the mutex on both normal exit and throw, so a drop failure thrown out of
    // this block does not leave later polls blocked.
    waker.lock.withLock {
        /**
         * Make sure we haven't already been called, or poller is running after we get a call to wake.
         */
        if (FutureRegistry.handles.contains(hash)) {
            // Cast unchecked; the handle must carry a continuation expecting Unit.
            val currentContinuation = handle.continuation as Continuation<Unit>
            val currentFuture = handle.future
            try {
                val reference = PointerByReference()
                val status = RustCallStatus()
                // Returns true once the native future is ready; the status is checked before that
                // value is acted on.
                val returnValue = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_deactivate_did_f217_poll(currentFuture, handle.waker, handle.structure, reference, status, )
                if (!status.isSuccess()) {
                    // A CALL_ERROR is lifted to ContractException; with the hash still registered,
                    // the catch resumes the caller with it and drops the future.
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
                    // Reads the panic message as UTF-8 and frees the native buffer in finally,
                    // even if copying fails.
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
                        // Order matters: resume, then unregister, then drop, so that a drop
                        // failure is not resumed a second time into the caller.
                        FutureRegistry.handles.remove(hash)
                            val dropStatus = RustCallStatus()
                    _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_deactivate_did_f217_drop(currentFuture, dropStatus,
                    )
                    // Success skips all checks. A panic yields its message, or a fixed one when
                    // the buffer is empty; any other unknown code yields an InternalException with
                    // that code; a CALL_ERROR frees the buffer and reports an unexpected error.
                    if (!dropStatus.isSuccess()) {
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
                FutureRegistry.handles.remove(hash)
                val status = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_deactivate_did_f217_drop(currentFuture, status,
                )
                // Same checks as the drop on completion; whatever fails here is thrown from the
                // poller, since the caller already has its exception.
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
