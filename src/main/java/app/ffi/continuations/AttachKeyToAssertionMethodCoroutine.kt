/*
 * Starts the native attach-key-to-assertion-method future and suspends the caller until that
 * future is settled. The Rust start call returns a future pointer. That pointer is wrapped with a
 * new waker, a C environment structure, the continuation and the scope into a FutureHandle. The
 * handle is registered in FutureRegistry and then handed to the waker's callback.
 */
package app.ffi.continuations

import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tortevex.CapabilityHandle
import tortevex.CapabilityHandleConverter
import tortevex.ContractException
import tortevex.DidClient
import tortevex.KeyHandle
import tortevex.KeyHandleConverter
import tortevex.PrivateHandleConverter
import tortevex.RustFutureWakerEnvironmentCStructure
import tortevex._UniFFILib
import tortevex.`ClientAttachKeyToAssertionMethodWaker` as Waker

public suspend fun CoroutineScope.attachKeyToAssertionMethodCoroutine(result: Ref.ObjectRef<Any?>, client: DidClient, key: KeyHandle, capability: CapabilityHandle, authentication: AuthenticationHandle?) {
    // Suspends until a poll resumes the continuation, then stores the resulting Unit in result.
    result.element = suspendCoroutine<Unit> { continuation ->
        val pointer = client.callWithPointer {
        
            // A ContractException from starting the future is thrown inside the suspendCoroutine
            // block, before anything is registered.
            uniffiRustCallWithError(ContractException) { status ->
                _UniFFILib.INSTANCE._uniffi_shiki_did_impl_Client_attach_key_to_assertion_method_84ea(
                    it,
                    KeyHandleConverter.lower(key),
                    CapabilityHandleConverter.lower(capability),
                    PrivateHandleConverter.lower(authentication),
                    status
                )
            }
        }
        
        val waker = Waker()
        val structure = RustFutureWakerEnvironmentCStructure()
        // Here this is the CoroutineScope receiver, because the suspendCoroutine block has no
        // receiver of its own.
        val owner = FutureHandle(pointer, continuation, waker, structure, this)
        // The future is registered under its hash so the waker callback can find it
        owner.structure.hash = owner.hashCode()        
        // Registration must come before the callback, since the poll step returns early for any
        // handle missing from the registry.
        FutureRegistry.handles[owner.structure.hash] = owner
        owner.waker.callback(structure)
    }
}
