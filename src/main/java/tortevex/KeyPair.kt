/*
 * Gives Kotlin code a handle to a native KeyPair and forwards each operation to the native
 * library. The list constructor builds the native object through createPointer, and the two key
 * getters return the pointer from each native call wrapped as a new Key. Every native call reports
 * its outcome in a RustCallStatus instead of its return value, so each call checks that status
 * right after it returns. An error or panic becomes an exception, and the status buffer is freed
 * before the throw. runAsync returns whatever value its continuation stores in a shared reference.
 */
package tortevex

import com.sun.jna.Pointer
import ffi.FfiObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Wraps a pointer to a native KeyPair; freeRustArcPtr hands that pointer back to the Rust side for release.
 */
class KeyPair(pointer: Pointer) : FfiObject(pointer) {

    /**
     * The native object is created before the primary constructor runs, so if createPointer
     * throws, no KeyPair exists.
     */
    constructor(list: List<*>) :
        this(createPointer(list)) {
    }

    override fun freeRustArcPtr() {
        
        val status = RustCallStatus()
        // The native call fills status, and the branches that follow check it in order: success,
        // error, panic, and then any code that is none of these.
        _UniFFILib.INSTANCE.ffi_shiki_did_1a6a_KeyPair_object_free(this.pointer, status).let {
                    if (status.isSuccess()) {
            return
        } else if (status.isError()) {
            // The error buffer is freed here because the exception carries only a fixed message
            // and not the buffer's contents.
            RustBuffer.free(status.error_buf)
            throw InternalException("Unexpected CALL_ERROR")
        } else if (status.isPanic()) {
            // A panic with an empty buffer has no message to decode, so generic text is used;
            // otherwise readPanicMessage decodes the buffer and frees it.
            if (status.error_buf.len > 0) {
                throw InternalException(readPanicMessage(status.error_buf))
            } else {
                throw InternalException("Rust panic")
            }
        } else {
            throw InternalException("Unknown rust call status: ${status.code}")
        }
                }
        
    }
    

    fun getPrivateKey()
        : Key {
            // The pointer leaves the block through return@callWithPointer, and only on success;
            // every other status throws, so no Key is built.
            return callWithPointer {
        
        val status = RustCallStatus()
        val pointer = _UniFFILib.INSTANCE.shiki_did_1a6a_KeyPair_private_key(it, status)
                if (status.isSuccess()) {
            return@callWithPointer pointer
        } else if (status.isError()) {
            RustBuffer.free(status.error_buf)
            throw InternalException("Unexpected CALL_ERROR")
        } else if (status.isPanic()) {
            if (status.error_buf.len > 0) {
                throw InternalException(readPanicMessage(status.error_buf))
            } else {
                throw InternalException("Rust panic")
            }
        } else {
            throw InternalException("Unknown rust call status: ${status.code}")
        }
            }.let {
            return Key(it)
            }
        
    }
    

    fun getPublicKey()
        : Key {
            return callWithPointer {
        
        val status = RustCallStatus()
        // This follows the same steps as getPrivateKey but calls the public_key entry point.
        val pointer = _UniFFILib.INSTANCE.shiki_did_1a6a_KeyPair_public_key(it, status)
                if (status.isSuccess()) {
            return@callWithPointer pointer
        } else if (status.isError()) {
            RustBuffer.free(status.error_buf)
            throw InternalException("Unexpected CALL_ERROR")
        } else if (status.isPanic()) {
            if (status.error_buf.len > 0) {
                throw InternalException(readPanicMessage(status.error_buf))
            } else {
                throw InternalException("Rust panic")
            }
        } else {
            throw InternalException("Unknown rust call status: ${status.code}")
        }
            }.let {
            return Key(it)
            }
        
    }
    
    

    companion object {
        private fun createPointer(list: List<*>
        ): Pointer {
            
                val status = RustCallStatus()
                // The list is lowered into a RustBuffer by BufferConverter with ListConverter and
                // passed along with the constant 3100L.
                val pointer = _UniFFILib.INSTANCE.shiki_did_1a6a_KeyPair_new(3100L, BufferConverter.lower(ListConverter, list), status)
                if (status.isSuccess()) {
                    return pointer
                } else if (status.isError()) {
                    // Here an error status is a declared failure: errorHandler turns its buffer
                    // into a CryptoException, while the other calls treat an error as unexpected.
                    throw CryptoException.errorHandler.lift(status.error_buf)
                } else if (status.isPanic()) {
                    if (status.error_buf.len > 0) {
                        throw InternalException(readPanicMessage(status.error_buf))
                    } else {
                        throw InternalException("Rust panic")
                    }
                } else {
                    throw InternalException("Unknown rust call status: ${status.code}")
                }
            }
        
    }

    // Runs the async call in its own scope; the scoped block stores its outcome in the shared reference.
    suspend fun runAsync(keyHandle: KeyHandle, list: List<*>, capability: CapabilityHandle, options: RequestTimestamp?
        ) : String? {
        // The continuation writes into this reference, and element stays null if it never sets a
        // value.
        val result = Ref.ObjectRef<String?>()
        coroutineScope(KeyPairCreateJwtContinuation(result, this, keyHandle, list, capability, options))
        // The result is read only after coroutineScope returns, which happens once the block and
        // all its child coroutines have finished.
        return result.element
    }
}

// Decodes the message of a Rust panic and releases the buffer that carried it.
internal fun readPanicMessage(errorBuf: RustBuffer.ByValue): String {
    try {
        val bytes = ByteArray(errorBuf.len)
        // Exactly len bytes are copied from the buffer's view, and the finally block frees the
        // buffer even if copying or decoding throws.
        errorBuf.asByteBuffer()!!.get(bytes)
        return String(bytes, Charsets.UTF_8)
    } finally {
        RustBuffer.free(errorBuf)
    }
}
