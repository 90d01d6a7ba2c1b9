/*
 * Runs one poll step of the native future that resolves a DID document. Under the waker's mutex
 * the future is polled once. When the poll reports completion, the pointer it wrote is turned into
 * a DidDocument, the suspended caller is resumed with it, the handle is removed from
 * FutureRegistry.handles, and the native future is dropped. Each native call reports failure
 * through its own RustCallStatus, which is converted into a thrown exception. An exception raised
 * while the handle is registered resumes the caller with it and drops the future. Once the handle
 * is gone, later calls return immediately.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientGetDidDocumentWaker`
import tortevex.ContractException
import tortevex.DidDocument
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex._UniFFILib

/**
 * pendingFuture must be registered in FutureRegistry.handles under handleKey. wakerRef provides
 * the lock shared with other pollers of the same waker.
 */
internal suspend fun getDidDocumentPoller(
    wakerRef: `ClientGetDidDocumentWaker`,
    handleKey: Int,
    pendingFuture: FutureHandle,
) {
    // withLock is inline and releases the mutex on the early return too. Under it, the registry
    // check, the poll and the removal happen as one step for calls sharing this lock.
    return wakerRef.lock.withLock {
        // The future was already completed and released.
        if (!FutureRegistry.handles.containsKey(handleKey)) {
            return
        }
        // The registry stores the continuation untyped, and this unchecked cast gives it the
        // DidDocument result type.
        val continuation = pendingFuture.continuation as Continuation<DidDocument>
        // Held so that the drop after success and the drop after failure both release the pointer
        // that was polled.
        val futurePointer = pendingFuture.pointer
        // Receives the result pointer from the poll, and is read only once pollResult is true.
        val polledResult = PointerByReference()

        try {
            val errorHandler = ContractException.ErrorHandler
            val uniffiRustCallStatus = RustCallStatus()
            val pollResult =
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_get_did_document_6828_poll(
                        pendingFuture.pointer,
                        pendingFuture.waker,
                        pendingFuture.wakerEnvironment,
                        polledResult,
                        uniffiRustCallStatus,
                    )
            // Status mapping: a call error throws what errorHandler.readError decodes from
            // error_buf, a panic throws InternalException, and any other code throws
            // InternalException with that code. The catch below sees each of these while the
            // handle is still registered.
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
                        // A panic with an empty buffer carries no message, so fixed text is used.
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${uniffiRustCallStatus.code}")
                }
            }

            if (pollResult) {
                // DidDocument is built directly from the pointer the poll wrote into polledResult.
                val result = DidDocument(polledResult.getValue())
                continuation.resume(result)
                // Unregistering after the resume marks the caller as served. Later calls stop at
                // the entry check, and the catch rethrows rather than resuming twice.
                FutureRegistry.handles.remove(handleKey)

                val uniffiRustCallStatus = RustCallStatus()
                // Releases the native future once its result has been handed over.
                _UniFFILib.INSTANCE
                    ._uniffi_shiki_did_impl_Client_get_did_document_6828_drop(
                        futurePointer,
                        uniffiRustCallStatus,
                    )
                if (!uniffiRustCallStatus.isSuccess()) {
                    if (uniffiRustCallStatus.isError()) {
                        // Drop is not expected to give a typed error, so the buffer is freed
                        // without decoding and a generic InternalException is thrown.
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
            // Error before completion: the caller is resumed exceptionally, the entry is removed,
            // and the native future is dropped just as on success.
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(handleKey)

            val uniffiRustCallStatus = RustCallStatus()
            _UniFFILib.INSTANCE
                ._uniffi_shiki_did_impl_Client_get_did_document_6828_drop(
                    futurePointer,
                    uniffiRustCallStatus,
                )
            // A failure here escapes the poller as an exception, since the caller has already been
            // resumed and the entry removed.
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
