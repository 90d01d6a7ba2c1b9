package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDetachKeyFromCapabilityInvocationWaker` as Waker
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * Polls the pending future of `detachKeyFromCapabilityInvocation` while holding the [lock][Waker.lock] of the waker.
 *
 * Once the future is ready, or polling fails, the continuation is resumed, the handle is removed
 * from the pending futures and the future is dropped.
 */
internal suspend fun detachKeyFromCapabilityInvocationContinuation(waker: Waker, handle: Int, pendingFuture: FutureHandle) {
  waker.lock.withLock {
    // Wakes run one at a time under the lock. A handle missing from the registry means the future
    // already finished and was dropped, so nothing is polled or resumed.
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
        ._uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30_poll(
          pointer, pendingFuture.waker, pendingFuture.environment,
          polledResult, status,
        )

      if (!status.isSuccess()) {
        if (status.isError()) throw (ContractException.errorHandler.lift(status.error_buf))
        if (!status.isPanic()) throw InternalException("Unknown rust call status: ${status.code}")
        // A panic buffer can be empty, which leaves a fixed message.
        throw if (status.error_buf.len > 0) (
          InternalException(liftString(status.error_buf))) else InternalException("Rust panic")
      }

      // If polling is still pending, the future stays registered and unresumed until a later wake
      // polls it again.
      if (!done) {
        return@withLock
      }

      continuation.resume(Unit)
      // The handle is removed ahead of the drop, so a later wake never reaches the pointer.
      FutureRegistry.handles.remove(handle)
      val dropStatus = RustCallStatus()
      _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30_drop(pointer, dropStatus)
      if (!dropStatus.isSuccess()) {
        // A drop has no error type to lift its buffer into, so the buffer is just freed.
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
      // A polling failure is final as well. The exception goes to the caller, followed by the same
      // removal and drop.
      continuation.resumeWithException(e)
      FutureRegistry.handles.remove(handle)
      val dropStatus = RustCallStatus()
      _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30_drop(pointer, dropStatus)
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
    // The buffer is always freed, even if copying throws. Zero length yields an empty string.
    RustBuffer.free(value)
  }
}
