/*
 * Polls the native attach-key-to-authentication future held in a FutureHandle and settles its
 * continuation. Holding the waker's mutex, it polls only while the handle's id is still in
 * FutureRegistry. When the future is ready, the caller is resumed with Unit, the entry is removed
 * and the native future is dropped. When the poll fails, the caller is resumed with that
 * exception, followed by the same removal and drop. Because the entry is removed before each drop,
 * a later failure shows which path it came from.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import tortevex.`ClientAttachKeyToAuthenticationWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * Each call makes at most one native poll. If the future is not ready, nothing changes and the
 * handle stays registered for a later call.
 */
suspend fun pollAttachKeyToAuthentication(
    waker: `ClientAttachKeyToAuthenticationWaker`,
    handleId: Int,
    pendingFuture: FutureHandle,
) {
    // The mutex serializes polls that share this waker, so two of them cannot both settle the same
    // entry.
    waker.lock.withLock {
        // A missing id means an earlier call already settled the operation, so this call returns
        // without touching the native future.
        if (FutureRegistry.handles.containsKey(handleId)) {
            @Suppress("UNCHECKED_CAST")
            val continuation = pendingFuture.continuation as Continuation<Unit>
            val future = pendingFuture.pointer
            try {
                // The reference is passed as the native poll's out argument; nothing is read back
                // from it here.
                PointerByReference().also { ref ->
                    val pollStatus = RustCallStatus()
                    val ready =
                        _UniFFILib.INSTANCE
                            ._uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6_poll(
                                future,
                                pendingFuture.waker,
                                pendingFuture.structure,
                                ref,
                                pollStatus,
                            )
                    // Status failures are thrown so that the catch below hands them to the caller.
                    // Errors are lifted as ContractException, and panics become InternalException.
                    if (!pollStatus.isSuccess()) {
                        if (pollStatus.isError()) {
                            throw ContractException.ErrorHandler.lift(pollStatus.error_buf)
                        } else if (pollStatus.isPanic()) {
                            // An empty panic buffer gives a generic message. A non-empty one is
                            // copied, decoded as UTF-8 and freed in finally.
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
                        // The caller is resumed before the removal and the drop, so it sees
                        // success even if dropping the native future then fails.
                        continuation.resume(Unit)
                        FutureRegistry.handles.remove(handleId)

                        // The future is dropped only after its entry is gone, so no later poll
                        // under this id can reach it.
                        val status = RustCallStatus()
                        _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6_drop(future, status)
                        if (!status.isSuccess()) {
                            // A drop is not expected to return a contract error, so the buffer is
                            // only freed and an InternalException is thrown. The catch rethrows it
                            // because the entry is already gone.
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
                // Here the poll itself failed, so the caller receives the exception, and the entry
                // is then cleaned up the same way as on success.
                continuation.resumeWithException(e)
                FutureRegistry.handles.remove(handleId)

                val status = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6_drop(future, status)
                // A failed drop on this path throws out of the poller, because the caller has
                // already been resumed with the first exception.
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
