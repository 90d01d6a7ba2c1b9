package tortevex

import app.ffi.continuations.attachKeyToAssertionMethodCoroutine
import app.ffi.continuations.attachKeyToAuthentication
import app.ffi.continuations.attachKeyToKeyAgreement
import app.ffi.continuations.AuthenticationHandle
import ffi.FfiObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Builds the native client with a fixed registry URL; the returned pointer becomes this object's
 * handle, and a failed status throws before any object exists.
 */
class DidClient(keyPair: KeyPair, firstOption: ClientOption, secondOption: ClientOption) : FfiObject(
    run {
        val status = RustCallStatus()
        val pointer = _UniFFILib.INSTANCE.shiki_did_1a6a_Client_new(
            FfiConverterTypeKeyPair.lower(keyPair),
            FfiConverterString.lower("https://registry.example/"),
            FfiConverterTypeClientOption.lower(firstOption),
            FfiConverterTypeClientOption.lower(secondOption),
            status,
        )
        /**
         * An error status carries a serialized ContractException in error_buf; a panic carries
         * either a message string or an empty buffer.
         */
        if (!status.isSuccess()) {
            if (status.isError()) {
                throw ContractException.lift(status.error_buf)
            }
            if (!status.isPanic()) {
                throw InternalException("Unknown rust call status: $status.code")
            }
            if (status.error_buf.len > 0) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        pointer
    }
) {

    // Releases the native object; success returns, every other status throws.
    override fun freeRustArcPtr() {
        val status = RustCallStatus()
        _UniFFILib.INSTANCE.ffi_shiki_did_1a6a_Client_object_free(this.pointer, status)
        if (status.isSuccess()) {
            return
        }
        if (!status.isError()) {
            if (!status.isPanic()) {
                throw InternalException("Unknown rust call status: $status.code")
            }
            if (status.error_buf.len <= 0) {
                throw InternalException("Rust panic")
            }
            throw InternalException(FfiConverterString.lift(status.error_buf))
        }
        // Freeing the object has no error type, so an error status is unexpected here.
        RustBuffer.free(status.error_buf)
        throw InternalException("Unexpected CALL_ERROR")
    }

    // Each call runs its attach starter in a child scope; the attach operations return no value.
    suspend fun `createJwt`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) {
        // coroutineScope returns only after the block and its children finish.
        coroutineScope { attachKeyToAuthentication(`key`, `capability`, `authentication`) }
    }

    suspend fun `createJwtWithNtp`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) {
        val result = Ref.ObjectRef<Any?>()
        attachKeyToKeyAgreement(result, this, `key`, `capability`, `authentication`)
    }

    suspend fun `createJwtAsync`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) {
        val result = Ref.ObjectRef<Any?>()
        coroutineScope { attachKeyToAssertionMethodCoroutine(result, this@DidClient, `key`, `capability`, `authentication`) }
    }
}
