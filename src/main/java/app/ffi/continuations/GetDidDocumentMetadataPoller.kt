/*
 * Runs one poll step of the native future that fetches DID document metadata. Under the waker's
 * mutex it polls once. On completion it reads the result pointer the poll wrote, wraps it, resumes
 * the suspended caller with it, unregisters the handle and drops the native future. Every native
 * call returns its outcome in a fresh RustCallStatus, and a failed status becomes a thrown
 * exception. While the handle is still registered, an exception resumes the caller exceptionally
 * and also drops the future, so each registered future is resumed and dropped once. A false poll
 * result leaves the handle registered for a later call.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientGetDidDocumentMetadataWaker`
import tortevex.ContractException
import tortevex.DidDocumentMetadata
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * handleKey must be the key under which pendingFuture sits in FutureRegistry.handles. wakerRef is
 * used only for its lock.
 */
internal suspend fun getDidDocumentMetadataPoller(
    wakerRef: `ClientGetDidDocumentMetadataWaker`,
    handleKey: Int,
    pendingFuture: FutureHandle,
) {
    // The inline withLock lets the early return exit the function while still releasing the mutex.
    // The lock serializes the check, the poll and the removal for calls that share it.
    return wakerRef.lock.withLock {
        // The future was already completed and released.
        if (!FutureRegistry.handles.containsKey(handleKey)) {
            return
        }
        // Unchecked cast of the stored continuation to this operation's result type.
        val continuation = pendingFuture.continuation as Continuation<DidDocumentMetadata>
        // Captured up front so that both drop paths use the pointer that was polled.
        val futurePointer = pendingFuture.pointer
        // The poll writes the result pointer here, and it is read only after the poll reports
        // completion.
        val polledResult = PointerByReference()

        try {
            val errorHandler = ContractException.ErrorHandler
            val uniffiRustCallStatus = RustCallStatus()
            val pollResult =
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf_poll(
                        pendingFuture.pointer,
                        pendingFuture.waker,
                        pendingFuture.wakerEnvironment,
                        polledResult,
                        uniffiRustCallStatus,
                    )
            // Status handling: a call error is decoded from error_buf by errorHandler.readError, a
            // panic turns into InternalException, and an unknown code is named in the message.
            // Every branch throws into the catch below while the entry still exists.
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
                        // With a zero-length buffer there is no message and nothing to free.
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${uniffiRustCallStatus.code}")
                }
            }

            if (pollResult) {
                // The pointer from polledResult is wrapped in DidDocumentMetadataHandle before
                // being passed to the caller.
                val result =
                    DidDocumentMetadataHandle(polledResult.getValue())
                continuation.resume(result)
                // Removing the key after resuming makes later polls return at the entry check, and
                // makes the catch rethrow a drop failure instead of resuming again.
                FutureRegistry.handles.remove(handleKey)

                val uniffiRustCallStatus = RustCallStatus()
                // Releases the finished native future after its result has been taken.
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf_drop(
                        futurePointer,
                        uniffiRustCallStatus,
                    )
                if (!uniffiRustCallStatus.isSuccess()) {
                    if (uniffiRustCallStatus.isError()) {
                        // A typed error is not expected from drop, so its buffer is freed
                        // undecoded and a generic InternalException is raised.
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
            // Poll failure: the caller is resumed with the exception, the entry is removed, and
            // the native future is then dropped as in the completed case.
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(handleKey)

            val uniffiRustCallStatus = RustCallStatus()
            _UniFFILib.INSTANCE
                ._uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf_drop(
                    futurePointer,
                    uniffiRustCallStatus,
                )
            // If this drop fails, the exception propagates out of the poller, because the caller
            // has already been resumed.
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
