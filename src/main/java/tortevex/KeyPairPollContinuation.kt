/*
 * Builds the suspend block that performs one poll of a pending JWT-with-timestamp future under the
 * waker's lock. Membership of the handle in FutureRegistry marks the future as still pending. A
 * ready result or a poll error resumes the stored continuation once, removes the entry and drops
 * the native future. A poll that is not ready leaves everything in place for a later poll.
 */
package tortevex

import app.ffi.continuations.FutureRegistry
import ffi.RustFutureWakerEnvironment
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Polls the pending future once; when it is ready (or fails) the continuation is resumed and the future dropped.
fun KeyPairPollContinuation(
    waker: KeyPairCreateJwtWithNtpTimestampWaker,
    handle: Int,
    pendingCall: RustFutureWakerEnvironment,
): suspend CoroutineScope.() -> Unit = {
    waker.lock.withLock {
        // A missing entry means the future has already been completed and dropped.
        if (FutureRegistry.handles.containsKey(handle)) {
            // The environment holds the continuation untyped; String matches the
            // suspendCoroutine<String> that created it.
            @Suppress("UNCHECKED_CAST")
            val castedCont = pendingCall.continuation as Continuation<String>
            val rustFuture = pendingCall.rustFuture
            try {
                val returnValue = RustBufferByReference()
                val status = RustCallStatus()
                // The same waker and C structure registered at start are passed back with the
                // future; returnValue is read only when the poll reports ready.
                val isReady = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae_poll(
                    pendingCall.rustFuture,
                    pendingCall.waker,
                    pendingCall.cStructure,
                    returnValue,
                    status,
                )
                // A failed poll is thrown into the catch below, which turns it into an exception
                // resume for the caller; error statuses become CryptoException and other codes
                // become InternalException.
                if (!status.isSuccess()) {
                    if (status.isError()) {
                        throw CryptoException.lift(status.error_buf)
                    }
                    if (!status.isPanic()) {
                        throw InternalException("Unknown rust call status: ${status.code}")
                    }
                    if (status.error_buf.len <= 0) {
                        throw InternalException("Rust panic")
                    }
                    throw InternalException(FfiConverterString.lift(status.error_buf))
                }
                // When the poll is not ready nothing more happens here; the entry stays
                // registered, so a later run of this block can finish it.
                if (isReady) {
                    castedCont.resume(FfiConverterString.lift(returnValue.getValue()))
                    FutureRegistry.handles.remove(handle)
                    val dropStatus = RustCallStatus()
                    _UniFFILib.INSTANCE._uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae_drop(
                        rustFuture,
                        dropStatus,
                    )
                    // Dropping has no error type, so an error status frees its buffer and becomes
                    // "Unexpected CALL_ERROR", while panics and unknown codes map as they do for
                    // the poll.
                    if (!dropStatus.isSuccess()) {
                        if (!dropStatus.isError()) {
                            if (!dropStatus.isPanic()) {
                                throw InternalException("Unknown rust call status: ${dropStatus.code}")
                            }
                            if (dropStatus.error_buf.len > 0) {
                                throw InternalException(FfiConverterString.lift(dropStatus.error_buf))
                            }
                            throw InternalException("Rust panic")
                        }
                        RustBuffer.free(dropStatus.error_buf)
                        throw InternalException("Unexpected CALL_ERROR")
                    }
                }
            } catch (e: Exception) {
                // Gone from the map: the future was resumed on completion and only its drop failed, so
                // that error leaves the poller instead of resuming the caller a second time.
                if (!FutureRegistry.handles.containsKey(handle)) throw e
                // Removal and drop follow the resume, so later polls of this handle find no entry
                // and do nothing.
                castedCont.resumeWithException(e)
                FutureRegistry.handles.remove(handle)
                val dropStatus = RustCallStatus()
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae_drop(
                    rustFuture,
                    dropStatus,
                )
                // A failed drop here is thrown out of the poller, because the caller has already
                // been resumed with the first exception.
                if (!dropStatus.isSuccess()) {
                    if (!dropStatus.isError()) {
                        if (!dropStatus.isPanic()) {
                            throw InternalException("Unknown rust call status: ${dropStatus.code}")
                        }
                        if (dropStatus.error_buf.len <= 0) {
                            throw InternalException("Rust panic")
                        }
                        throw InternalException(FfiConverterString.lift(dropStatus.error_buf))
                    }
                    RustBuffer.free(dropStatus.error_buf)
                    throw InternalException("Unexpected CALL_ERROR")
                }
            }
        }
    }
}
