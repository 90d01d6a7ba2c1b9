/*
 * Moves a native list_users future one step forward each time it is woken, using the integer
 * handle under which it sits in FutureRegistry. When a poll succeeds but the future is not ready,
 * nothing is resumed and the registry entry stays for the next wake. An error status is lifted
 * into a RequestException, and any other failure becomes an InternalException. Both are delivered
 * to the waiting caller through resumeWithException.
 */
package tortevex

import app.ffi.continuations.FutureHandle
import app.ffi.continuations.FutureRegistry
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock

// Polls the pending list_users future while holding the waker's lock; once it is ready or fails,
// the waiting continuation is resumed and the future is dropped.
suspend fun ListUsersContinuation(waker: `ListUsersWaker`,handle: Int,pendingHandle: FutureHandle) {
        // The lock keeps concurrent wakes from both resuming the same continuation or dropping the
        // native future twice.
        waker.lock.withLock {
            // A missing handle means an earlier call already finished and dropped the future, so
            // polling it again must not happen.
            if (!FutureRegistry.handles.containsKey(handle)) {
                return
            }
            // The pointer is kept in a local so the future can still be dropped after its registry
            // entry is removed.
            val futurePointer = pendingHandle.pointer
            @Suppress("UNCHECKED_CAST")
            val continuation = pendingHandle.continuation as Continuation<List<User>>
            val rbuf = RustBufferByReference()
            try {
                val status = RustCallStatus()
                val ready =
                    _UniFFILib.INSTANCE._uniffi_shiki_did_list_users_5121_poll(
                        pendingHandle.pointer,
                        pendingHandle.waker,
                        pendingHandle.wakerEnv,
                        rbuf,
                        status
                    )
                if (status.isSuccess()) {
                    // If the future is not ready, no branch runs and the call ends with the handle
                    // still registered.
                    if (ready)
            {
                        // The continuation is resumed before the handle is removed, so if lifting
                        // the buffer throws, the handle is still present and the catch delivers
                        // that exception to the caller.
                        continuation.resume(BufferConverter.lift(UserListConverter, rbuf.getValue()))
                        // The handle is removed before the drop, so a failing drop reaches the
                        // catch with the handle gone and is rethrown there.
                        FutureRegistry.handles.remove(handle)
                        val dropStatus = RustCallStatus()
                        _UniFFILib.INSTANCE._uniffi_shiki_did_list_users_5121_drop(futurePointer, dropStatus)
                        if (dropStatus.isSuccess()) {
                        } else if (dropStatus.isError()) {
                            RustBuffer.free(dropStatus.error_buf)
                            throw InternalException("Unexpected CALL_ERROR")
                        } else if (dropStatus.isPanic()) {
                            if (dropStatus.error_buf.len > 0) {
                                throw InternalException(readPanicMessage(dropStatus.error_buf))
                            } else {
                                throw InternalException("Rust panic")
                            }
                        } else {
                            throw InternalException("Unknown rust call status: ${dropStatus.code}")
                        }
                    }
                } else if (status.isError()) {
                    // The error buffer is lifted into a RequestException, and the catch below
                    // passes it to the waiting caller.
                    throw RequestException.errorHandler.lift(status.error_buf)
                } else if (status.isPanic()) {
                    if (status.error_buf.len > 0) {
                        throw InternalException(readPanicMessage(status.error_buf))
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${status.code}")
                }
            } catch (e: Exception){
                // Gone from the map: the future was resumed on completion and only its drop failed, so
                // that error leaves the poller instead of resuming the caller a second time.
                if (!FutureRegistry.handles.containsKey(handle)) throw e
                // This mirrors the success path: resume the caller, unregister the handle, then
                // drop the native future.
                continuation.resumeWithException(e)
                FutureRegistry.handles.remove(handle)
                val status = RustCallStatus()
                // If this drop fails, its exception leaves the poller, because the caller has
                // already been resumed.
                _UniFFILib.INSTANCE._uniffi_shiki_did_list_users_5121_drop(futurePointer, status)
                if (status.isSuccess()) {
                } else if (status.isError()) {
                    RustBuffer.free(status.error_buf)
                    throw InternalException("Unexpected CALL_ERROR")
                } else if (status.isPanic()) {
                    if (status.error_buf.len > 0) {
                        throw InternalException(readPanicMessage(status.error_buf))
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${status.code}")
                }
            }
            }
}
