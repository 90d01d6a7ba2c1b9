/*
 * Drives one pending add-key-to-verification-method call by polling its Rust future once and
 * settling its Kotlin continuation. Under the waker's lock, a handle still in FutureRegistry is
 * polled. Completion resumes the caller with Unit, unregisters the handle and drops the native
 * future. A poll error resumes the caller with that exception and does the same cleanup. The lock
 * makes wakes that share this waker run one at a time, so one future is not polled or settled
 * twice at once.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientAddKeyToVerificationMethodWaker` as Waker
import tortevex.ContractException
import tortevex._UniFFILib

public suspend fun addKeyToVerificationMethodCoroutine(waker: Waker, handle: Int, pendingFuture: FutureHandle) { 
    waker.lock.withLock {

        // Handles are removed once settled, so a late wake-up for a finished future returns here
        // instead of polling it again.
        if (!FutureRegistry.handles.containsKey(handle)) return

        // The unchecked cast depends on the starting side having stored a Continuation<Unit>,
        // which matches the Unit resumed below.
        val continuation = pendingFuture.continuation as Continuation<Unit>
        val resultPointer = PointerByReference()

        try {
            // The poll returns true once the Rust future has completed
            uniffiRustCallWithError(ContractException) { status ->
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174_poll(
                    pendingFuture.pointer,
                    pendingFuture.waker,
                    pendingFuture.structure,
                    resultPointer,
                    status
                )
            }.apply {
                // A false result means the future is still pending: nothing is resumed and the
                // handle stays registered for the next wake.
                if (this) {
                    continuation.resume(Unit)
                    // Removing after the resume but before the drop is what lets the catch block
                    // tell a failed drop from a failed poll.
                    FutureRegistry.handles.remove(handle)

                    uniffiRustCall {
                        _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174_drop(
                            pendingFuture.pointer,
                            it
                        )
                    }

                }
            }
        }
        catch (e: Exception) {
            // Gone from the map: the future was resumed on completion and only its drop failed, so
            // that error leaves the poller instead of resuming the caller a second time.
            if (!FutureRegistry.handles.containsKey(handle)) throw e
            continuation.resumeWithException(e)
            FutureRegistry.handles.remove(handle)

            uniffiRustCall {
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174_drop(
                    pendingFuture.pointer,
                    it
                )
            }
        }
    }
}
