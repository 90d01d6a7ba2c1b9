/*
 * Builds the suspend block that starts the native JWT-with-timestamp future for a KeyPair and
 * parks the caller until that future is resumed with a string, which is then stored in
 * result.element. The KeyPair's call counter is raised around the native start call so the pointer
 * stays held for its duration. The new future is registered in FutureRegistry under its
 * environment's hash before the waker callback runs.
 */
package tortevex

import app.ffi.continuations.FutureRegistry
import ffi.RustFutureWakerEnvironment
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Starts the native create_jwt_with_ntp_timestamp future and suspends until its waker resumes the continuation.
fun KeyPairCreateJwtContinuation(
    result: Ref.ObjectRef<String?>,
    keyPair: KeyPair,
    `key`: `KeyHandle`,
    items: List<*>,
    `capability`: `CapabilityHandle`,
    `timestamp`: `RequestTimestamp`?,
): suspend CoroutineScope.() -> Unit = {
    val scope = this
    result.element = suspendCoroutine<String> { continuation ->
        var count: Long
        // This is a compare-and-set retry loop. A count of 0 means the object is destroyed,
        // Long.MAX_VALUE would overflow on increment, and a lost race re-reads the count; for
        // example, 1 becomes 2 for the call.
        do {
            count = keyPair.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${KeyPair::class.java.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${KeyPair::class.java.simpleName} call counter would overflow")
            }
        } while (!keyPair.callCounter.compareAndSet(count, count + 1L))
        val rustFuture = try {
            val status = RustCallStatus()
            val pointer = _UniFFILib.INSTANCE._uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae(
                keyPair.pointer,
                FfiConverterTypeKeyHandle.lower(`key`),
                FfiConverterSequence.lower(items),
                FfiConverterTypeCapabilityHandle.lower(`capability`),
                FfiConverterTypeRequestTimestamp.lower(`timestamp`),
                status,
            )
            if (!status.isSuccess()) {
                if (status.isError()) {
                    throw CryptoException.lift(status.error_buf)
                }
                if (!status.isPanic()) {
                    throw InternalException("Unknown rust call status: ${status.code}")
                }
                if (status.error_buf.len <= 0) {
                    throw InternalException("Rust panic")
                }
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            pointer
        } finally {
            // finally runs even when the start call throws, so the increment is always undone; if
            // another holder lowered the count meanwhile and this brings it to 0, this call frees
            // the native object.
            if (keyPair.callCounter.decrementAndGet() == 0L) {
                keyPair.freeRustArcPtr()
            }
        }
        val waker = KeyPairCreateJwtWithNtpTimestampWaker()
        val cStructure = RustFutureWakerEnvironmentCStructure()
        val environment = RustFutureWakerEnvironment(rustFuture, continuation, waker, cStructure, scope)
        // The hash is how the waker finds this environment again in the registry.
        val hash = environment.hashCode()
        environment.cStructure.hash = hash
        // Registration must come before the callback, since the poller skips any handle missing
        // from the registry.
        FutureRegistry.handles[hash] = environment
        environment.waker.callback(environment.cStructure)
    }
}
