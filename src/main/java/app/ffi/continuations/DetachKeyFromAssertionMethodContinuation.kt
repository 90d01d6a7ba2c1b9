package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDetachKeyFromAssertionMethodWaker` as Waker
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBufferHelper
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * One poll step for the detach-from-assertion-method future; requestId is its key in the registry.
 */
internal suspend fun detachKeyFromAssertionMethodContinuation(waker: Waker, requestId: Int, handle: FutureHandle) {
    // The waker's lock keeps the pending check, poll and removal for a request from interleaving
    // with another wake.
    waker.lock.withLock {
        // Returns when the request is no longer pending, so a late or repeated wake never resumes
        // the continuation twice or polls a dropped future.
        if (!FutureRegistry.handles.containsKey(requestId)) return

        @Suppress("UNCHECKED_CAST")
        val continuation = handle.continuation as Continuation<Unit>
        // Filled by the poll but never read: this future completes with Unit.
        val outPtr = PointerByReference()

        try {
            // A new status per poll keeps an earlier result from showing up in this one.
            val status = RustCallStatus()

            val isReady =
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad_poll(
                    handle.pointer,
                    handle.waker,
                    handle.environment,
                    outPtr,
                    status,
                )

            // Throws on an error or panic status, so isReady is used only after a successful poll.
            status.ensureSuccess()

            if (isReady) {
                // Resume comes before removal, so if the drop then fails the catch finds no entry
                // and rethrows.
                continuation.resume(Unit)
                FutureRegistry.handles.remove(requestId)

                // Dropped only after the entry is removed, so no later wake can poll this handle.
                val dropStatus = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad_drop(
                    handle.pointer,
                    dropStatus,
                )
                dropStatus.ensureDropSuccess()
            }
        } catch (e: Exception) {
            // Gone from the map: the future was resumed on completion and only its drop failed, so
            // that error leaves the poller instead of resuming the caller a second time.
            if (!FutureRegistry.handles.containsKey(requestId)) throw e
            // The caller gets the poll's exception; the entry is removed next, so no later wake
            // polls this future.
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(requestId)
            val dropStatus = RustCallStatus()
            _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad_drop(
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
    if (isError()) throw ContractException.errorHandler.fromBuffer(error_buf)
    throwPanic()
}

// Checks the status of a drop call, which is not expected to report a CALL_ERROR.
private fun RustCallStatus.ensureDropSuccess() {
    if (isSuccess()) return
    if (isError()) {
        // No handler takes this buffer, so it is freed before throwing.
        RustBufferHelper.free(error_buf)
        throw InternalException("Unexpected CALL_ERROR")
    }
    throwPanic()
}

// Throws for a panic (with the message from the error buffer, if any) or an unknown status.
private fun RustCallStatus.throwPanic(): Nothing {
    if (!isPanic()) throw InternalException("Unknown rust call status: ${this.code}")
    // An empty buffer has no message to copy, so a fixed text is used.
    if (error_buf.len <= 0) throw InternalException("Rust panic")
    val errorBuf = error_buf
    val message = try {
        val bytes = ByteArray(errorBuf.len)
        errorBuf.asByteBuffer()!!.get(bytes)
        String(bytes, Charsets.UTF_8)
    } finally {
        RustBufferHelper.free(errorBuf)
    }
    throw InternalException(message)
}
