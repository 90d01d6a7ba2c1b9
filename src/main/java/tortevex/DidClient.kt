/*
 * Wraps a native DID client handle in an FfiObject and exposes its operations as suspend
 * functions. The constructor passes a key pair, a fixed registry address string and two client
 * options to the native constructor and keeps the returned pointer, which freeRustArcPtr later
 * releases. Most operations go through start, which gives startFuture a waker and a native call
 * that receives this client's pointer and a status. relation adds the lowering of key, capability
 * and optional authentication for the attach and detach calls. The three createJwt functions
 * instead delegate to attach helpers from app.ffi.continuations.
 */
package tortevex

import app.ffi.continuations.attachKeyToAssertionMethodCoroutine
import app.ffi.continuations.attachKeyToAuthentication
import app.ffi.continuations.attachKeyToKeyAgreement
import app.ffi.continuations.AuthenticationHandle
import app.ffi.continuations.uniffiRustCallWithError
import com.sun.jna.Pointer
import ffi.FfiObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

class DidClient(keyPair: KeyPair, firstOption: ClientOption, secondOption: ClientOption) : FfiObject(
    run {
        /**
         * The native call fills this status, and it must be checked before the returned pointer is
         * used; run makes the checked pointer the argument handed to FfiObject.
         */
        val status = RustCallStatus()
        val pointer = _UniFFILib.INSTANCE.shiki_did_1a6a_Client_new(
            FfiConverterTypeKeyPair.lower(keyPair),
            FfiConverterString.lower("https://registry.example/"),
            FfiConverterTypeClientOption.lower(firstOption),
            FfiConverterTypeClientOption.lower(secondOption),
            status,
        )
        /**
         * Failures are sorted in this order: an error status becomes a ContractException lifted
         * from the error buffer, and a code that is neither error nor panic becomes an
         * unknown-status InternalException. A panic carries the buffer's text when the buffer is
         * non-empty, and otherwise the plain "Rust panic" message.
         */
        if (!status.isSuccess()) {
            if (status.isError()) {
                throw ContractException.lift(status.error_buf)
            }
            if (!status.isPanic()) {
                throw InternalException("Unknown rust call status: ${status.code}")
            }
            if (status.error_buf.len > 0) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        pointer
    }
) {

    // Releases the native client through its pointer; success returns at once, and every other
    // status ends in an InternalException.
    override fun freeRustArcPtr() {
        val status = RustCallStatus()
        _UniFFILib.INSTANCE.ffi_shiki_did_1a6a_Client_object_free(this.pointer, status)
        if (status.isSuccess()) {
            return
        }
        if (!status.isError()) {
            if (!status.isPanic()) {
                throw InternalException("Unknown rust call status: ${status.code}")
            }
            // A panic with an empty buffer has no message to lift, so fixed text is used; a
            // non-empty buffer is decoded as a string.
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

    // The Ref and this client are handed to attachKeyToKeyAgreement, which runs directly in the
    // caller's coroutine rather than in a child coroutineScope as the two sibling functions do.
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
        // this@DidClient is needed because, inside coroutineScope, plain this is the
        // CoroutineScope and not the client.
        coroutineScope { attachKeyToAssertionMethodCoroutine(result, this@DidClient, `key`, `capability`, `authentication`) }
    }

    // Starts one of this client's native futures and returns what its poller resumes it with.
    private suspend fun <T> start(waker: RustFutureWaker, call: _UniFFILib.(Pointer, RustCallStatus) -> Pointer): T =
        startFuture(waker) {
            // call is a lambda with _UniFFILib as receiver, so invoking it on INSTANCE lets each
            // per-method block name native functions unqualified. Here it is the pointer supplied
            // by callWithPointer, and uniffiRustCallWithError lifts error statuses through
            // ContractException.
            callWithPointer { uniffiRustCallWithError(ContractException) { status -> _UniFFILib.INSTANCE.call(it, status) } }
        }

    // Each operation pairs its own waker class with one native function, and start's type
    // parameter T is inferred from the declared return type, for example Did here and Boolean for
    // isDidRegistered.
    suspend fun `registerDid`(): `Did` = start(ClientRegisterDidWaker()) { client, status ->
        _uniffi_shiki_did_impl_Client_register_did_f9c5(client, status)
    }

    // The Did argument crosses as its raw pointer rather than through a converter.
    suspend fun `isDidRegistered`(`did`: `Did`): `Boolean` = start(ClientIsDidRegisteredWaker()) { client, status ->
        _uniffi_shiki_did_impl_Client_is_did_registered_31dc(client, `did`.pointer, status)
    }

    suspend fun `getDidDocument`(`did`: `Did`): `DidDocument` = start(ClientGetDidDocumentWaker()) { client, status ->
        _uniffi_shiki_did_impl_Client_get_did_document_6828(client, `did`.pointer, status)
    }

    suspend fun `getDidDocumentMetadata`(`did`: `Did`): `DidDocumentMetadata` =
        start(ClientGetDidDocumentMetadataWaker()) { client, status ->
            _uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf(client, `did`.pointer, status)
        }

    suspend fun `deactivateDid`(`did`: `Did`): Unit = start(ClientDeactivateDidWaker()) { client, status ->
        _uniffi_shiki_did_impl_Client_deactivate_did_f217(client, `did`.pointer, status)
    }

    // The key handle is lowered with the string converter, while the public key is passed as its
    // raw pointer.
    suspend fun `registerKey`(`key`: `KeyHandle`, `publicKey`: `Key`): `KeyId` = start(ClientRegisterKeyWaker()) { client, status ->
        _uniffi_shiki_did_impl_Client_register_key_1726(client, FfiConverterString.lower(`key`), `publicKey`.pointer, status)
    }

    suspend fun `addKeyToVerificationMethod`(`key`: `KeyHandle`): Unit =
        start(ClientAddKeyToVerificationMethodWaker()) { client, status ->
            _uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174(client, FfiConverterString.lower(`key`), status)
        }

    suspend fun `deleteKeyFromVerificationMethod`(`key`: `KeyHandle`): Unit =
        start(ClientDeleteKeyFromVerificationMethodWaker()) { client, status ->
            _uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37(client, FfiConverterString.lower(`key`), status)
        }

    // Starts one of the calls that attach a key to a relationship or detach it.
    private suspend fun relation(
        waker: RustFutureWaker,
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?,
        call: _UniFFILib.(Pointer, RustBuffer.ByValue, RustBuffer.ByValue, RustBuffer.ByValue, RustCallStatus) -> Pointer,
    ): Unit = start(waker) { client, status ->
        call(
            client,
            FfiConverterString.lower(`key`),
            FfiConverterString.lower(`capability`),
            FfiConverterOptionalString.lower(`authentication`),
            status,
        )
    }

    // The relationship operations share relation and differ only in waker class and native
    // function reference. Key and capability are lowered as strings, and authentication goes
    // through the optional-string converter, so null is accepted.
    suspend fun `attachKeyToCapabilityInvocation`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) = relation(
        ClientAttachKeyToCapabilityInvocationWaker(), `key`, `capability`, `authentication`,
        _UniFFILib::_uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39,
    )

    suspend fun `detachKeyFromAuthentication`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) = relation(
        ClientDetachKeyFromAuthenticationWaker(), `key`, `capability`, `authentication`,
        _UniFFILib::_uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6,
    )

    suspend fun `detachKeyFromAssertionMethod`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) = relation(
        ClientDetachKeyFromAssertionMethodWaker(), `key`, `capability`, `authentication`,
        _UniFFILib::_uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad,
    )

    suspend fun `detachKeyFromKeyAgreement`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) = relation(
        ClientDetachKeyFromKeyAgreementWaker(), `key`, `capability`, `authentication`,
        _UniFFILib::_uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f,
    )

    suspend fun `detachKeyFromCapabilityInvocation`(
        `key`: `KeyHandle`,
        `capability`: `CapabilityHandle`,
        `authentication`: AuthenticationHandle?
    ) = relation(
        ClientDetachKeyFromCapabilityInvocationWaker(), `key`, `capability`, `authentication`,
        _UniFFILib::_uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30,
    )
}
