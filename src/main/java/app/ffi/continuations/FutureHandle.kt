package app.ffi.continuations

import com.sun.jna.Pointer
import ffi.FfiObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import tortevex.CallStatusErrorHandler
import tortevex.DidDocumentMetadata
import tortevex.FfiConverterString
import tortevex.InternalException
import tortevex.RustBuffer
import tortevex.RustCallStatus
import tortevex.RustFutureWaker
import tortevex.RustFutureWakerEnvironmentCStructure

// A pending native future: the continuation that waits for it, the waker and environment its polls
// pass, and the scope its pollers run in.
class FutureHandle(
    val pointer: Pointer,
    val continuation: Continuation<*>,
    val waker: RustFutureWaker,
    val structure: RustFutureWakerEnvironmentCStructure,
    val scope: CoroutineScope,
) {
    /**
     * Each getter returns pointer or structure itself, so any of these names reaches the same
     * native future or environment.
     */
    val future get() = pointer
    val rustFuture get() = pointer
    val environment get() = structure
    val wakerEnv get() = structure
    val wakerEnvironment get() = structure
    val cStructure get() = structure
}

typealias PendingCall = FutureHandle

/**
 * A ConcurrentHashMap, since the waker callback reads it outside any lock while startFuture adds
 * entries and pollers remove them.
 */
object FutureRegistry {
    // The futures still pending, keyed by the hash written into their waker environment.
    val handles: MutableMap<Int, FutureHandle> = ConcurrentHashMap()
}

// A key of a DID document, named by its handle, that authorizes a change.
typealias AuthenticationHandle = String

class DidDocumentMetadataHandle(pointer: Pointer) : FfiObject(pointer), DidDocumentMetadata

// Runs a native call and throws for any status but success: an error is lifted by the handler
// (or is unexpected without one), a panic carries its message.
fun <T> uniffiRustCallWithError(errorHandler: CallStatusErrorHandler<*>?, callback: (RustCallStatus) -> T): T {
    val status = RustCallStatus()
    val result = callback(status)
    // The result is returned only when the status reports success.
    if (status.isSuccess()) return result
    if (status.isError()) {
        if (errorHandler != null) throw errorHandler.lift(status.error_buf)
        // With no handler, nothing else frees the error buffer.
        RustBuffer.free(status.error_buf)
        throw InternalException("Unexpected CALL_ERROR")
    }
    if (!status.isPanic()) throw InternalException("Unknown rust call status: ${status.code}")
    if (status.error_buf.len <= 0) throw InternalException("Rust panic")
    throw InternalException(FfiConverterString.lift(status.error_buf))
}

/**
 * For calls with no declared error type: a CALL_ERROR becomes an InternalException.
 */
fun <T> uniffiRustCall(callback: (RustCallStatus) -> T): T = uniffiRustCallWithError(null, callback)
