/*
 * Bridges one pending Rust async call, which reports whether a DID is registered, to a suspended
 * Kotlin caller. Each wake-up runs this function, which polls the native future once through the
 * UniFFI library while holding the waker's mutex. A non-success call status becomes an exception,
 * which the catch block delivers to the caller with resumeWithException; a ready poll resumes the
 * caller with a Boolean. On both finishing paths the function first removes the callId from
 * FutureRegistry.handles and then drops the native future, so a later wake-up returns early at the
 * registry check. readPanicMessage turns a panic buffer into exception text.
 */
package app.ffi.continuations

import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientIsDidRegisteredWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib
import app.ffi.continuations.PendingCall

// Polls the Rust future on wake-up and resumes the waiting continuation once it is ready
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
internal suspend fun isDidRegisteredContinuation(
    waker: `ClientIsDidRegisteredWaker`,
    callId: Int,
    pendingCall: PendingCall,
) {
    // The mutex keeps two wake-ups from polling or dropping the same future at once; withLock is
    // inline, so each return below leaves the whole function and still releases the lock.
    waker.lock.withLock {
        val uniffiLib = _UniFFILib.INSTANCE
        // Skip futures that are no longer registered
        if (!FutureRegistry.handles.containsKey(callId)) {
            return
        }
        val futurePointer: Pointer = pendingCall.future
        // The cast is unchecked because of type erasure, so it holds only if the stored
        // continuation expects a Boolean.
        val continuation = pendingCall.continuation as Continuation<Boolean>
        try {
            // The poll writes the result byte into this out-parameter, and the byte is read only
            // when the poll reports ready.
            val polledResult = ByteByReference()
            val callStatus = RustCallStatus()
            val isReady = uniffiLib._uniffi_shiki_did_impl_Client_is_did_registered_31dc_poll(
                pendingCall.future, pendingCall.waker, pendingCall.wakerEnvironment, polledResult, callStatus
            )
            if (!callStatus.isSuccess()) {
                if (callStatus.isError()) {
                    // A declared Rust error is lifted from the error buffer into a
                    // ContractException, and the catch block passes it on to the caller.
                    throw ContractException.ErrorHandler.lift(callStatus.error_buf)
                } else if (callStatus.isPanic()) {
                    // Rust panic
                    if (callStatus.error_buf.len > 0) {
                        throw InternalException(readPanicMessage(callStatus.error_buf))
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    // Any other status code, neither error nor panic, is reported with its numeric
                    // value.
                    throw InternalException("Unknown rust call status: ${callStatus.code}")
                }
            }
            if (isReady) {
                // Any non-zero byte means true, so 1 resumes with true and 0 with false.
                continuation.resume(polledResult.value != 0.toByte())

                // The entry is removed before the drop, so if the drop throws, the catch block
                // finds the callId gone and rethrows instead of resuming the caller a second time.
                FutureRegistry.handles.remove(callId)
                val callStatus = RustCallStatus()
                uniffiLib._uniffi_shiki_did_impl_Client_is_did_registered_31dc_drop(futurePointer, callStatus)
                if (!callStatus.isSuccess()) {
                    if (callStatus.isError()) {
                        RustBuffer.free(callStatus.error_buf)
                        // A drop has no error type to lift, so the buffer is freed and only a
                        // generic error is raised.
                        throw InternalException("Unexpected CALL_ERROR")
                    } else if (callStatus.isPanic()) {
                        // Rust panic
                        if (callStatus.error_buf.len > 0) {
                            throw InternalException(readPanicMessage(callStatus.error_buf))
                        } else {
                            throw InternalException("Rust panic")
                        }
                    } else {
                        throw InternalException("Unknown rust call status: ${callStatus.code}")
                    }
                }
                return
            } else {
                // Not ready yet; wait for the next wake-up
                return
            }
        } catch (e: Exception) {
            // Gone from the map: the future was resumed on completion and only its drop failed, so
            // that error leaves the poller instead of resuming the caller a second time.
            if (!FutureRegistry.handles.containsKey(callId)) throw e
            // Pass the failure to the waiting caller
            continuation.resumeWithException(e)
            // Removing the entry before dropping means a late wake-up stops at the registry check
            // instead of polling a dropped future.
            FutureRegistry.handles.remove(callId)
            val callStatus = RustCallStatus()
            // If this drop fails, the exception leaves the function, because the caller has
            // already received the original failure.
            uniffiLib._uniffi_shiki_did_impl_Client_is_did_registered_31dc_drop(futurePointer, callStatus)
            if (!callStatus.isSuccess()) {
                if (callStatus.isError()) {
                    RustBuffer.free(callStatus.error_buf)
                    throw InternalException("Unexpected CALL_ERROR")
                } else if (callStatus.isPanic()) {
                    // Rust panic
                    if (callStatus.error_buf.len > 0) {
                        throw InternalException(readPanicMessage(callStatus.error_buf))
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${callStatus.code}")
                }
            }
            return
        }
    }
}

// Decodes the UTF-8 panic message and always frees the buffer
private fun readPanicMessage(buffer: RustBuffer.ByValue): String {
    try {
        // Copies len bytes out of native memory and decodes them as UTF-8; both callers pass only
        // buffers whose len is above zero.
        val bytes = ByteArray(buffer.len)
        val byteBuffer = buffer.asByteBuffer()!!
        byteBuffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    } finally {
        // Freeing in finally releases the Rust allocation even when copying or decoding throws.
        RustBuffer.free(buffer)
    }
}
