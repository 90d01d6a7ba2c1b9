/*
 * Drives one poll of the native attach-key-to-capability-invocation future stored in a
 * FutureHandle and completes the caller's continuation once it settles. All the work happens under
 * the waker's mutex and only while the handle's id remains in FutureRegistry. On readiness the
 * continuation resumes with Unit, then the entry is removed and the native future is dropped. On a
 * poll failure the continuation resumes with the exception, then the same removal and drop follow.
 * The order, resume first, then remove, then drop, is what the catch relies on.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import tortevex.`ClientAttachKeyToCapabilityInvocationWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * A not-ready result leaves the registry and continuation untouched, so a later call with the same
 * id polls again.
 */
suspend fun pollAttachKeyToCapabilityInvocation(
    waker: `ClientAttachKeyToCapabilityInvocationWaker`,
    handleId: Int,
    pendingFuture: FutureHandle,
) {
    // Polls sharing this waker run one at a time, so one call cannot remove an entry while another
    // is polling it.
    waker.lock.withLock {
        // If the id is absent, the operation was already completed, and the call does nothing.
        if (FutureRegistry.handles.containsKey(handleId)) {
            @Suppress("UNCHECKED_CAST")
            val continuation = pendingFuture.continuation as Continuation<Unit>
            val future = pendingFuture.pointer
            try {
                // The native poll takes this reference as an out argument, and nothing is read
                // from it afterwards.
                PointerByReference().also { ref ->
                    val pollStatus = RustCallStatus()
                    val ready =
                        _UniFFILib.INSTANCE
                            ._uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39_poll(
                                future,
                                pendingFuture.waker,
                                pendingFuture.structure,
                                ref,
                                pollStatus,
                            )
                    // Non-success statuses are thrown so that the catch passes them on to the
                    // caller. An error becomes a lifted ContractException, a panic becomes an
                    // InternalException, and an unknown code is reported by number.
                    if (!pollStatus.isSuccess()) {
                        if (pollStatus.isError()) {
                            throw ContractException.ErrorHandler.lift(pollStatus.error_buf)
                        } else if (pollStatus.isPanic()) {
                            // With a zero or negative length there is nothing to read or free.
                            // Otherwise the message bytes are copied, decoded as UTF-8 and the
                            // buffer is released in finally.
                            if (pollStatus.error_buf.len <= 0) {
                                throw InternalException("Rust panic")
                            }
                            val errorBuffer = pollStatus.error_buf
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
                        throw InternalException("Unknown rust call status: ${pollStatus.code}")
                    }
                    if (ready) {
                        // Success reaches the caller before cleanup, so a failing drop below
                        // cannot turn it into an error.
                        continuation.resume(Unit)
                        FutureRegistry.handles.remove(handleId)

                        // The entry is already removed when the drop runs, which marks the
                        // exception from a failed drop as coming after completion.
                        val status = RustCallStatus()
                        _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39_drop(future, status)
                        if (!status.isSuccess()) {
                            // A drop should not report a contract error, so the buffer is freed
                            // without lifting it, and the InternalException thrown here leaves the
                            // poller through the catch's rethrow.
                            if (status.isError()) {
                                RustBufferHelper.free(status.error_buf)
                                throw InternalException("Unexpected CALL_ERROR")
                            } else if (status.isPanic()) {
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
                    }
                }
            } catch (e: Exception) {
                // Gone from the map: the future was resumed on completion and only its drop failed, so
                // that error leaves the poller instead of resuming the caller a second time.
                if (!FutureRegistry.handles.containsKey(handleId)) throw e
                // Only a failed poll gets here, so the exception goes to the caller, followed by
                // the same removal and drop as on success.
                continuation.resumeWithException(e)
                FutureRegistry.handles.remove(handleId)

                val status = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39_drop(future, status)
                // If this drop fails, the exception propagates out of the poller, since the
                // continuation has already been resumed.
                if (!status.isSuccess()) {
                    if (status.isError()) {
                        RustBufferHelper.free(status.error_buf)
                        throw InternalException("Unexpected CALL_ERROR")
                    } else if (status.isPanic()) {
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
            }
        }
    }
}
