package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDetachKeyFromAuthenticationWaker` as Waker
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * Polls the pending future of `detachKeyFromAuthentication` while holding the [lock][Waker.lock] of the waker.
 *
 * Once the future is ready, or polling fails, the continuation is resumed, the handle is removed
 * from the pending futures and the future is dropped.
 */
internal suspend fun detachKeyFromAuthenticationContinuation(waker: Waker, handle: Int, pendingFuture: FutureHandle) {
  waker.lock.withLock {
    // The lock serialises wakes, so once a finished poll has removed the handle, later wakes
    // return here without polling the dropped future or resuming twice.
    if (!FutureRegistry.handles.containsKey(handle)) {
      return@withLock
    }

    @Suppress("UNCHECKED_CAST")
    val continuation = pendingFuture.continuation as Continuation<Unit>
    val pointer = pendingFuture.pointer
    val polledResult = PointerByReference()

    try {
      val status = RustCallStatus()
      val done = _UniFFILib.INSTANCE
        ._uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6_poll(
          pointer, pendingFuture.waker, pendingFuture.environment,
          polledResult, status,
        )

      if (!status.isSuccess()) {
        if (status.isError()) throw (ContractException.errorHandler.lift(status.error_buf))
        if (!status.isPanic()) throw InternalException("Unknown rust call status: ${status.code}")
        // A panic may carry an empty buffer, which leaves only a generic message.
        throw if (status.error_buf.len > 0) (
          InternalException(liftString(status.error_buf))) else InternalException("Rust panic")
      }

      // When the future is not ready, the handle stays registered and the continuation is not
      // resumed, so the next wake polls again.
      if (!done) {
        return@withLock
      }

      continuation.resume(Unit)
      // Removing the handle before the drop means any later wake stops at the registry check.
      FutureRegistry.handles.remove(handle)
      val dropStatus = RustCallStatus()
      _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6_drop(pointer, dropStatus)
      if (!dropStatus.isSuccess()) {
        // A drop has no typed error to lift, so its buffer is only freed.
        if (dropStatus.isError()) {
        RustBuffer.free(dropStatus.error_buf)
        throw InternalException("Unexpected CALL_ERROR")
        }
        if (!dropStatus.isPanic()) throw InternalException("Unknown rust call status: ${dropStatus.code}")
        throw if (dropStatus.error_buf.len > 0) (
          InternalException(liftString(dropStatus.error_buf))) else InternalException("Rust panic")
      }
    } catch (e: Exception) {
      // Gone from the map: the future was resumed on completion and only its drop failed, so
      // that error leaves the poller instead of resuming the caller a second time.
      if (!FutureRegistry.handles.containsKey(handle)) throw e
      // A failed poll also ends the future. The caller gets the exception, and the same removal
      // and drop follow.
      continuation.resumeWithException(e)
      FutureRegistry.handles.remove(handle)
      val dropStatus = RustCallStatus()
      _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6_drop(pointer, dropStatus)
      if (!dropStatus.isSuccess()) {
        if (dropStatus.isError()) {
        RustBuffer.free(dropStatus.error_buf)
        throw InternalException("Unexpected CALL_ERROR")
        }
        if (!dropStatus.isPanic()) throw InternalException("Unknown rust call status: ${dropStatus.code}")
        throw if (dropStatus.error_buf.len > 0) (
          InternalException(liftString(dropStatus.error_buf))) else InternalException("Rust panic")
      }
    }

  }
}

/** Reads the buffer as a UTF-8 string and frees it afterwards. */
private fun liftString(value: RustBuffer.ByValue): String {
  try {
    val bytes = ByteArray(value.len)
    value.asByteBuffer()!!.get(bytes)
    return String(bytes, Charsets.UTF_8)
  } finally {
    // The buffer is freed even when reading fails, and a zero length gives an empty string.
    RustBuffer.free(value)
  }
}
