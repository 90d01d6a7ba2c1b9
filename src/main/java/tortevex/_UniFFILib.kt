/*
 * Declares the native library's C entry points for JNA and the C structures they exchange. Plain
 * calls take a RustCallStatus last, which the native side fills so uniffiRustCallWithError can
 * turn errors and panics into exceptions. Every asynchronous operation comes as three functions: a
 * starter that returns an opaque future pointer, a poll that also receives the waker, the
 * environment carrying the registry hash and an out-parameter for the result, and a drop.
 * RustBuffer carries byte payloads in both directions, and it is allocated and freed through the
 * library's own alloc and free functions.
 */
package tortevex

import app.ffi.continuations.uniffiRustCall
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.ByReference
import com.sun.jna.ptr.ByteByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import java.nio.ByteOrder

// The native library's C functions, loaded once through JNA.
interface _UniFFILib : Library {
    companion object {
        /**
         * Loading happens on first access to INSTANCE, when the companion is initialised.
         * Native.load binds each method below to the C symbol of the same name in the library
         * named tortevex and throws if that library cannot be found. A method whose symbol is
         * missing fails only when it is called.
         */
        val INSTANCE: _UniFFILib = Native.load("tortevex", _UniFFILib::class.java)
    }

    /**
     * This allocates size bytes on the native side. BufferConverter.lowerBytes then writes the
     * bytes into data and sets len to their count itself.
     */
    fun ffi_shiki_did_1a6a_rustbuffer_alloc(size: Int, status: RustCallStatus): RustBuffer.ByValue
    /**
     * Buffers handed back by the native side are released here once read, including error_buf of a
     * failed status. BufferConverter.lift does this in a finally block, so the buffer is freed
     * even when decoding throws.
     */
    fun ffi_shiki_did_1a6a_rustbuffer_free(buffer: RustBuffer.ByValue, status: RustCallStatus)

    /**
     * The pointers returned by these constructors and accessors are opaque to Kotlin: only the
     * native side dereferences them, and Kotlin just passes them back in later calls.
     */
    fun shiki_did_1a6a_KeyPair_new(index: Long, words: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun shiki_did_1a6a_KeyPair_private_key(keyPair: Pointer, status: RustCallStatus): Pointer
    fun shiki_did_1a6a_KeyPair_public_key(keyPair: Pointer, status: RustCallStatus): Pointer
    /**
     * The object free functions release a KeyPair or Client pointer. After such a call that
     * pointer is not to be passed to any other function here.
     */
    fun ffi_shiki_did_1a6a_KeyPair_object_free(keyPair: Pointer, status: RustCallStatus)
    fun shiki_did_1a6a_Client_new(keyPair: Pointer, url: RustBuffer.ByValue, first: RustBuffer.ByValue, second: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun ffi_shiki_did_1a6a_Client_object_free(client: Pointer, status: RustCallStatus)

    /**
     * Starters only begin the work and return the future pointer that startFuture stores in
     * FutureHandle. No result exists until a poll fills the out-parameter.
     */
    fun _uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae(keyPair: Pointer, key: RustBuffer.ByValue, items: RustBuffer.ByValue, capability: RustBuffer.ByValue, timestamp: RustBuffer.ByValue, status: RustCallStatus): Pointer
    /**
     * The poll receives the waker and environment so the native side can call
     * RustFutureWaker.callback with the same hash when it wants another poll. A ready buffer
     * result is written through the RustBufferByReference out-parameter and copied out with
     * getValue.
     */
    fun _uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: RustBufferByReference, status: RustCallStatus): Boolean
    /**
     * Drop takes the same future pointer as poll, so it belongs after the last poll of that
     * future.
     */
    fun _uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae_drop(future: Pointer, status: RustCallStatus)

    /**
     * The URL arrives as its UTF-8 bytes through FfiConverterString.lower. listUsers runs this
     * starter inside uniffiRustCallWithError with RequestException as the handler.
     */
    fun _uniffi_shiki_did_list_users_5121(url: RustBuffer.ByValue, status: RustCallStatus): Pointer
    /**
     * The buffer result is a list in the layout UserListConverter reads: an int32 count, then one
     * length-prefixed UTF-8 string per DID.
     */
    fun _uniffi_shiki_did_list_users_5121_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: RustBufferByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_list_users_5121_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_register_did_f9c5(client: Pointer, status: RustCallStatus): Pointer
    /**
     * Results that are native objects come back as a pointer through PointerByReference rather
     * than as a buffer.
     */
    fun _uniffi_shiki_did_impl_Client_register_did_f9c5_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_register_did_f9c5_drop(future: Pointer, status: RustCallStatus)

    /**
     * The DID is passed as a native object pointer, not as a string buffer.
     */
    fun _uniffi_shiki_did_impl_Client_is_did_registered_31dc(client: Pointer, did: Pointer, status: RustCallStatus): Pointer
    /**
     * This is the only poll whose result is a single byte; the others write either a buffer or a
     * pointer.
     */
    fun _uniffi_shiki_did_impl_Client_is_did_registered_31dc_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: ByteByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_is_did_registered_31dc_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_get_did_document_6828(client: Pointer, did: Pointer, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_get_did_document_6828_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_get_did_document_6828_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf(client: Pointer, did: Pointer, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_deactivate_did_f217(client: Pointer, did: Pointer, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_deactivate_did_f217_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_deactivate_did_f217_drop(future: Pointer, status: RustCallStatus)

    /**
     * The key handle travels as a buffer and the public key as a native object pointer.
     */
    fun _uniffi_shiki_did_impl_Client_register_key_1726(client: Pointer, key: RustBuffer.ByValue, publicKey: Pointer, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_register_key_1726_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_register_key_1726_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174(client: Pointer, key: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37(client: Pointer, key: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37_drop(future: Pointer, status: RustCallStatus)

    /**
     * The eight attach and detach functions share one signature: the client pointer, then key,
     * capability and authentication as buffers. The tests pass null for authentication, which a
     * buffer can carry in the optional form: a tag byte, then the string.
     */
    fun _uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_attach_key_to_authentication_68c6_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_attach_key_to_key_agreement_5d38_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_attach_key_to_capability_invocation_e39_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_detach_key_from_authentication_17c6_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_detach_key_from_assertion_method_d4ad_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_detach_key_from_key_agreement_553f_drop(future: Pointer, status: RustCallStatus)

    fun _uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30(client: Pointer, key: RustBuffer.ByValue, capability: RustBuffer.ByValue, authentication: RustBuffer.ByValue, status: RustCallStatus): Pointer
    fun _uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30_poll(future: Pointer, waker: RustFutureWaker, environment: RustFutureWakerEnvironmentCStructure, out: PointerByReference, status: RustCallStatus): Boolean
    fun _uniffi_shiki_did_impl_Client_detach_key_from_capability_invocation_4f30_drop(future: Pointer, status: RustCallStatus)

}

/**
 * The field order must match the C struct: int32 capacity, int32 len, then the data pointer. JNA
 * lays the fields out in exactly this order.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Int = 0
    /**
     * This is the count of valid bytes in data. asByteBuffer exposes exactly len bytes, whatever
     * the capacity.
     */
    @JvmField var len: Int = 0
    /**
     * data is null when no memory is attached, and asByteBuffer then returns null.
     */
    @JvmField var data: Pointer? = null

    /**
     * This marks the struct for passing and returning by value in C, as every buffer argument and
     * return here requires. A plain RustBuffer parameter would be passed as a pointer instead.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    // JNA hands the bytes out in native order; the wire form is big-endian.
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len.toLong())?.order(ByteOrder.BIG_ENDIAN)

    companion object {
        // The call goes through uniffiRustCall, so an error or panic status throws
        // InternalException instead of returning a buffer.
        fun alloc(size: Int): ByValue = uniffiRustCall { _UniFFILib.INSTANCE.ffi_shiki_did_1a6a_rustbuffer_alloc(size, it) }

        // uniffiRustCallWithError calls this on error_buf when no handler lifts it. That nested
        // call gets its own fresh RustCallStatus.
        fun free(buffer: ByValue) = uniffiRustCall { _UniFFILib.INSTANCE.ffi_shiki_did_1a6a_rustbuffer_free(buffer, it) }
    }
}

typealias RustBufferHelper = RustBuffer

// Out-parameter a poll fills with the RustBuffer of a ready result.
class RustBufferByReference : ByReference(Native.getNativeSize(RustBuffer.ByValue::class.java)) {
    /**
     * The size comes from Native.getNativeSize of the struct: 16 bytes on a 64-bit platform. There
     * the two ints fill offsets 0 to 7 and the pointer sits at 8. On 32-bit the ints still end at
     * 8, so the offsets below hold in both cases.
     */
    fun getValue(): RustBuffer.ByValue {
        // pointer is this ByReference's own native memory, which the poll wrote into. The fields
        // are copied out one by one into a fresh ByValue.
        val memory = pointer
        return RustBuffer.ByValue().apply {
            capacity = memory.getInt(0)
            len = memory.getInt(4)
            data = memory.getPointer(8)
        }
    }
}

/**
 * The native side writes code into this struct and, on failure, error_buf as well. JNA passes a
 * Structure argument as a pointer and reads its fields back after the call, which is why
 * uniffiRustCallWithError can test the status right after its callback returns.
 */
@Structure.FieldOrder("code", "error_buf")
open class RustCallStatus : Structure() {
    /**
     * uniffiRustCallWithError treats any code other than 0, 1 and 2 as unknown and throws with the
     * code in the message.
     */
    @JvmField var code: Byte = 0
    /**
     * This starts as an empty buffer. On an error or panic, its UTF-8 text becomes the exception
     * message; a panic with len 0 or less gives the plain message "Rust panic".
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess() = code == 0.toByte()

    /**
     * On an expected error, the buffer goes to the caller's CallStatusErrorHandler, for example
     * RequestException for listUsers. Without a handler, the buffer is freed and the call reports
     * Unexpected CALL_ERROR.
     */
    fun isError() = code == 1.toByte()

    fun isPanic() = code == 2.toByte()
}

/**
 * This carries only the int32 hash that startFuture sets from the handle's hashCode. The native
 * side hands it back to the waker, and FutureWaker.callback uses the hash to find the
 * FutureHandle.
 */
@Structure.FieldOrder("hash")
open class RustFutureWakerEnvironmentCStructure : Structure() {
    /**
     * The hash is 0 until startFuture writes it, and it has to be set before the handle is
     * registered and first woken, as startFuture does. Otherwise callback would look up the wrong
     * key.
     */
    @JvmField var hash: Int = 0
}

// Called by the native side whenever a future wants another poll.
interface RustFutureWaker : Callback {
    /**
     * JNA requires a Callback interface to have a single method, and that method is what the
     * native side invokes. The FutureHandle stored in FutureRegistry holds the waker, which keeps
     * it reachable for as long as the native side may call it, because JNA does not keep callback
     * objects alive on its own.
     */
    fun callback(environment: RustFutureWakerEnvironmentCStructure?)
}
