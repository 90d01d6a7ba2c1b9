/*
 * Polls the attach-key-to-assertion-method Rust future once, while holding its waker's lock, and
 * settles the suspended caller when the poll is decisive. A registered handle is polled. A true
 * result resumes the continuation with Unit, removes the handle from FutureRegistry and drops the
 * native future. A thrown error resumes the continuation with that exception and then removes and
 * drops the future the same way. Because settled handles leave the registry, repeated wakes cannot
 * resume a continuation twice.
 */
package app.ffi.continuations

import com.sun.jna.ptr.PointerByReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import tortevex.`ClientAttachKeyToAssertionMethodWaker` as Waker
import tortevex.ContractException
import tortevex._UniFFILib

public suspend fun attachKeyToAssertionMethodPollCoroutine(waker: Waker, handle: Int, pendingFuture: FutureHandle) { 
    waker.lock.withLock {

        // Missing from the registry means already settled, so this wake is ignored.
        if (!FutureRegistry.handles.containsKey(handle)) return

        // The cast assumes a Continuation<Unit> was stored when the future was started.
        val continuation = pendingFuture.continuation as Continuation<Unit>
        val resultPointer = PointerByReference()

        try {
            // The poll returns true once the Rust future has completed
            uniffiRustCallWithError(ContractException) { status ->
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea_poll(
                    pendingFuture.pointer,
                    pendingFuture.waker,
                    pendingFuture.structure,
                    resultPointer,
                    status
                )
            }.apply {
                // False leaves the future pending and registered, waiting for another wake.
                if (this) {
                    continuation.resume(Unit)
                    FutureRegistry.handles.remove(handle)

                    uniffiRustCall {
                        _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea_drop(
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
            // Unregistering before the drop keeps any later wake from polling the freed future.
            FutureRegistry.handles.remove(handle)

            uniffiRustCall {
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea_drop(
                    pendingFuture.pointer,
                    it
                )
            }
        }
    }
}
