package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDeleteKeyFromVerificationMethodWaker` as Waker
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * One poll step for the delete-key future; requestId is the hash under which the future is
 * registered.
 */
internal suspend fun deleteKeyFromVerificationMethodContinuation(waker: Waker, requestId: Int, handle: FutureHandle) {
    waker.lock.withLock {
        // Returns without polling when the request is no longer pending, so a repeated wake cannot
        // resume the continuation twice or poll a dropped future.
        if (!FutureRegistry.handles.containsKey(requestId)) return

        @Suppress("UNCHECKED_CAST")
        val continuation = handle.continuation as Continuation<Unit>
        // The poll writes into outPtr, but this future carries no value and nothing reads it.
        val outPtr = PointerByReference()

        try {
            // A fresh status per poll, so no earlier result is seen again.
            val status = RustCallStatus()

            val isReady = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37_poll(
                handle.pointer,
                handle.waker,
                handle.environment,
                outPtr,
                status,
            )

            // An error or panic status throws here, so isReady is acted on only after a successful
            // poll.
            status.ensureSuccess()

            if (isReady) {
                // The caller is resumed before the entry is removed; a drop failure after this is
                // rethrown by the catch instead of resuming the caller twice.
                continuation.resume(Unit)
                FutureRegistry.handles.remove(requestId)

                // The future is dropped only after its entry is removed, so no later wake can
                // reach the dropped handle.
                val dropStatus = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37_drop(
                    handle.pointer,
                    dropStatus,
                )
                dropStatus.ensureDropSuccess()
            }
        } catch (e: Exception) {
            // Gone from the map: the future was resumed on completion and only its drop failed, so
            // that error leaves the poller instead of resuming the caller a second time.
            if (!FutureRegistry.handles.containsKey(requestId)) throw e
            // Any other failure resumes the caller with that exception, then releases the future just as
            // a completed one is.
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(requestId)
            val dropStatus = RustCallStatus()
            _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37_drop(
                handle.pointer,
                dropStatus,
            )
            dropStatus.ensureDropSuccess()
        }
    }
}

// Checks the status of a poll call; a CALL_ERROR is turned into a ContractException.
private fun RustCallStatus.ensureSuccess() {
    if (isSuccess()) return
    // The error buffer is lifted into a ContractException for the caller.
    if (isError()) throw ContractException.errorHandler.fromBuffer(error_buf)
    throwPanic()
}

// Checks the status of a drop call, which is not expected to report a CALL_ERROR.
private fun RustCallStatus.ensureDropSuccess() {
    if (isSuccess()) return
    if (isError()) {
        RustBufferHelper.free(error_buf)
        throw InternalException("Unexpected CALL_ERROR")
    }
    throwPanic()
}

// Throws for a panic (with the message from the error buffer, if any) or an unknown status.
private fun RustCallStatus.throwPanic(): Nothing {
    // Codes other than 1 and 2 reach here; 0 has already returned in the callers.
    if (!isPanic()) throw InternalException("Unknown rust call status: ${this.code}")
    if (error_buf.len <= 0) throw InternalException("Rust panic")
    val errorBuf = error_buf
    val message = try {
        val bytes = ByteArray(errorBuf.len)
        errorBuf.asByteBuffer()!!.get(bytes)
        String(bytes, Charsets.UTF_8)
    } finally {
        // Freed even if copying or decoding the message throws.
        RustBufferHelper.free(errorBuf)
    }
    throw InternalException(message)
}
