package tortevex

import com.sun.jna.Pointer
import ffi.FfiObject

// A key of a DID document, named by its handle.
typealias KeyHandle = String
typealias CapabilityHandle = String

// Seconds since the epoch.
typealias RequestTimestamp = Long

data class ClientOption(val name: String, val value: String)

data class User(val did: String)

// Native objects handed back by the library.
class Key(pointer: Pointer) : FfiObject(pointer)

class KeyId(pointer: Pointer) : FfiObject(pointer)

class Did(pointer: Pointer) : FfiObject(pointer)

class DidDocument(pointer: Pointer) : FfiObject(pointer)

interface DidDocumentMetadata

class InternalException(message: String) : Exception(message)

// Lifts an exception from the error buffer of a call status, which holds its UTF-8 message.
abstract class CallStatusErrorHandler<E : Exception>(private val create: (String) -> E) {
    /**
     * Returns the handler itself, so ErrorHandler and errorHandler reach the same object.
     */
    val errorHandler get() = this

    fun lift(errorBuf: RustBuffer.ByValue): E = create(FfiConverterString.lift(errorBuf))

    /**
     * readError and fromBuffer are other names for lift.
     */
    fun readError(errorBuf: RustBuffer.ByValue) = lift(errorBuf)

    fun fromBuffer(errorBuf: RustBuffer.ByValue) = lift(errorBuf)
}

class ContractException(message: String) : Exception(message) {
    /**
     * The companion is the handler, so ContractException.ErrorHandler.lift and
     * ContractException.errorHandler.fromBuffer both build a ContractException.
     */
    companion object ErrorHandler : CallStatusErrorHandler<ContractException>(::ContractException)
}

class CryptoException(message: String) : Exception(message) {
    companion object ErrorHandler : CallStatusErrorHandler<CryptoException>(::CryptoException)
}

class RequestException(message: String) : Exception(message) {
    companion object ErrorHandler : CallStatusErrorHandler<RequestException>(::RequestException)
}
