package tortevex

import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// Writes one value inside a RustBuffer, in the big-endian wire form.
fun interface BufferWriter<T> {
    fun write(value: T, out: DataOutputStream)

    fun lower(value: T): RustBuffer.ByValue = BufferConverter.lower(this, value)
}

// Reads one value from a RustBuffer, in the big-endian wire form.
fun interface BufferReader<T> {
    fun read(buf: ByteBuffer): T
}

object BufferConverter {
    /**
     * The whole value is written to a byte array first, so the buffer is allocated at its exact
     * size.
     */
    fun <T> lower(converter: BufferWriter<T>, value: T): RustBuffer.ByValue =
        lowerBytes(ByteArrayOutputStream().also { converter.write(value, DataOutputStream(it)) }.toByteArray())

    // The buffer was handed back by the native side, so it is freed once read.
    fun <T> lift(converter: BufferReader<T>, buffer: RustBuffer.ByValue): T {
        try {
            return converter.read(buffer.asByteBuffer()!!)
        } finally {
            RustBuffer.free(buffer)
        }
    }

    internal fun lowerBytes(bytes: ByteArray): RustBuffer.ByValue {
        val buffer = RustBuffer.alloc(bytes.size)
        buffer.data!!.write(0, bytes, 0, bytes.size)
        buffer.len = bytes.size
        return buffer
    }
}

// As an argument or result a string is its UTF-8 bytes; inside a buffer it is int32 length + bytes.
object FfiConverterString : BufferWriter<String>, BufferReader<String> {
    /**
     * No length prefix here, because the buffer's len carries it: "ab" lowers to a 2-byte buffer
     * with len 2.
     */
    override fun lower(value: String) = BufferConverter.lowerBytes(value.toByteArray(Charsets.UTF_8))

    fun lift(value: RustBuffer.ByValue): String = readPanicMessage(value)

    override fun write(value: String, out: DataOutputStream) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Example: "ab" is written as 00 00 00 02 61 62, six bytes.
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}

typealias KeyConverter = FfiConverterString
typealias KeyHandleConverter = FfiConverterString
typealias FfiConverterTypeKeyHandle = FfiConverterString
typealias CapabilityConverter = FfiConverterString
typealias CapabilityHandleConverter = FfiConverterString
typealias FfiConverterTypeCapabilityHandle = FfiConverterString

// An optional is one tag byte (0 absent, 1 present) and then the value.
open class FfiConverterOptional<T : Any>(private val inner: BufferWriter<T>) : BufferWriter<T?> {
    override fun write(value: T?, out: DataOutputStream) {
        // Example: "ab" is 01 00 00 00 02 61 62; null is the single byte 00.
        out.writeByte(if (value == null) 0 else 1)
        if (value != null) inner.write(value, out)
    }
}

object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

typealias AuthenticationConverter = FfiConverterOptionalString
typealias PrivateHandleConverter = FfiConverterOptionalString

/**
 * A present timestamp takes nine bytes: the tag and an 8-byte big-endian long.
 */
object FfiConverterTypeRequestTimestamp : FfiConverterOptional<Long>({ value, out -> out.writeLong(value) })

// A sequence is int32 count + items; the items are strings.
object FfiConverterSequence : BufferWriter<List<*>> {
    override fun write(value: List<*>, out: DataOutputStream) {
        out.writeInt(value.size)
        // Each item must be a String; any other item fails the cast.
        value.forEach { FfiConverterString.write(it as String, out) }
    }
}

typealias ListConverter = FfiConverterSequence

object UserListConverter : BufferReader<List<User>> {
    /**
     * The int32 count says how many strings follow; each string becomes one User.
     */
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { User(FfiConverterString.read(buf)) }
}

object FfiConverterTypeClientOption : BufferWriter<ClientOption> {
    override fun write(value: ClientOption, out: DataOutputStream) {
        FfiConverterString.write(value.name, out)
        FfiConverterString.write(value.value, out)
    }
}

object FfiConverterTypeKeyPair {
    /**
     * A key pair crosses as its own pointer, not as a buffer.
     */
    fun lower(value: KeyPair): Pointer = value.pointer
}
