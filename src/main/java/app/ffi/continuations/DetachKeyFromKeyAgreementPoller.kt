/*
 * Runs one poll step of the native future behind the detach operation. Under the waker's mutex it
 * polls the future once. When the poll reports completion, it resumes the suspended caller with
 * Unit, removes the handle from FutureRegistry.handles and drops the native future. Each native
 * call reports through a fresh RustCallStatus, and a failed status becomes a thrown exception. An
 * exception raised while the handle is still registered resumes the caller with that exception and
 * drops the future, so the registry entry shows whether the caller is still waiting. A poll that
 * returns false leaves everything registered for a later call.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientDetachKeyFromKeyAgreementWaker`
import tortevex.ContractException
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * wakerRef supplies the lock. handleKey is pendingFuture's key in FutureRegistry.handles.
 * pendingFuture carries the native pointer, the waker callback and its environment, and the
 * continuation to resume.
 */
internal suspend fun detachKeyFromKeyAgreementPoller(
    wakerRef: `ClientDetachKeyFromKeyAgreementWaker`,
    handleKey: Int,
    pendingFuture: FutureHandle,
) {
    // withLock is inline, so the early return below leaves the whole function and the mutex is
    // still released. Holding the lock stops the registry check, the poll and the removal from
    // interleaving between calls that share this waker's lock.
    return wakerRef.lock.withLock {
        // The future was already completed and released.
        if (!FutureRegistry.handles.containsKey(handleKey)) {
            return
        }
        // The continuation is stored untyped. The cast matches this operation's Unit result, and
        // because of generic erasure it is not checked at run time.
        val continuation = pendingFuture.continuation as Continuation<Unit>
        // The pointer is read once so that either drop path releases the same native future.
        val futurePointer = pendingFuture.pointer
        // Out-parameter for the poll. This operation resumes with Unit and does not read it.
        val polledResult = PointerByReference()

        try {
            val errorHandler = ContractException.ErrorHandler
            val uniffiRustCallStatus = RustCallStatus()
            // pollResult is true only when the native future has finished. The status object
            // separately reports whether the poll call itself failed.
            val pollResult =
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f_poll(
                        pendingFuture.pointer,
                        pendingFuture.waker,
                        pendingFuture.wakerEnvironment,
                        polledResult,
                        uniffiRustCallStatus,
                    )
            // A failed status is mapped in order: a call error becomes whatever
            // errorHandler.readError decodes from error_buf, a panic becomes InternalException,
            // and any other code becomes InternalException naming that code. Each of these throws
            // reaches the catch below while the handle is still registered.
            if (!uniffiRustCallStatus.isSuccess()) {
                if (uniffiRustCallStatus.isError()) {
                    throw errorHandler.readError(uniffiRustCallStatus.error_buf)
                } else if (uniffiRustCallStatus.isPanic()) {
                    if (uniffiRustCallStatus.error_buf.len > 0) {
                        // The panic message is carried in the error buffer, which is freed afterwards.
                        throw InternalException(
                            try {
                                val bytes = ByteArray(uniffiRustCallStatus.error_buf.len)
                                uniffiRustCallStatus.error_buf.asByteBuffer()!!.get(bytes)
                                String(bytes, Charsets.UTF_8)
                            } finally {
                                RustBuffer.free(uniffiRustCallStatus.error_buf)
                            },
                        )
                    } else {
                        // An empty buffer holds no message to read, so a fixed text is used and
                        // nothing is freed.
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${uniffiRustCallStatus.code}")
                }
            }

            // On completion the caller is resumed first and the key removed next. From then on the
            // early check returns, and the catch rethrows instead of resuming a second time.
            if (pollResult) {
                continuation.resume(Unit)
                FutureRegistry.handles.remove(handleKey)

                val uniffiRustCallStatus = RustCallStatus()
                // Drop releases the native future once its outcome has been delivered and the
                // handle is unregistered.
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f_drop(
                        futurePointer,
                        uniffiRustCallStatus,
                    )
                if (!uniffiRustCallStatus.isSuccess()) {
                    // Drop is not expected to report a typed error. The buffer is freed and a
                    // generic InternalException is raised instead of decoding it.
                    if (uniffiRustCallStatus.isError()) {
                        RustBuffer.free(uniffiRustCallStatus.error_buf)
                        throw InternalException("Unexpected CALL_ERROR")
                    } else if (uniffiRustCallStatus.isPanic()) {
                        if (uniffiRustCallStatus.error_buf.len > 0) {
                            throw InternalException(
                                try {
                                    val bytes = ByteArray(uniffiRustCallStatus.error_buf.len)
                                    uniffiRustCallStatus.error_buf.asByteBuffer()!!.get(bytes)
                                    String(bytes, Charsets.UTF_8)
                                } finally {
                                    RustBuffer.free(uniffiRustCallStatus.error_buf)
                                },
                            )
                        } else {
                            throw InternalException("Rust panic")
                        }
                    } else {
                        throw InternalException("Unknown rust call status: ${uniffiRustCallStatus.code}")
                    }
                }
            }
        } catch (e: Exception) {
            // Gone from the map: the future was resumed on completion and only its drop failed, so
            // that error leaves the poller instead of resuming the caller a second time.
            if (!FutureRegistry.handles.containsKey(handleKey)) throw e
            // Failure before completion: the caller receives the exception, the entry is removed,
            // and the native future is dropped the same way as on success.
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(handleKey)

            val uniffiRustCallStatus = RustCallStatus()
            _UniFFILib.INSTANCE
                ._uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f_drop(
                    futurePointer,
                    uniffiRustCallStatus,
                )
            // A failure of this second drop leaves the poller as an exception, because the caller
            // has already been resumed and the entry removed.
            if (!uniffiRustCallStatus.isSuccess()) {
                if (uniffiRustCallStatus.isError()) {
                    RustBuffer.free(uniffiRustCallStatus.error_buf)
                    throw InternalException("Unexpected CALL_ERROR")
                } else if (uniffiRustCallStatus.isPanic()) {
                    if (uniffiRustCallStatus.error_buf.len > 0) {
                        throw InternalException(
                            try {
                                val bytes = ByteArray(uniffiRustCallStatus.error_buf.len)
                                uniffiRustCallStatus.error_buf.asByteBuffer()!!.get(bytes)
                                String(bytes, Charsets.UTF_8)
                            } finally {
                                RustBuffer.free(uniffiRustCallStatus.error_buf)
                            },
                        )
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${uniffiRustCallStatus.code}")
                }
            }
        }
    }
}
