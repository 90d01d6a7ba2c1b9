package tortevex

import app.ffi.continuations.FutureHandle
import app.ffi.continuations.FutureRegistry
import app.ffi.continuations.uniffiRustCallWithError
import com.sun.jna.Pointer
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.coroutineScope

// Starts a native future, registers it under its hash and wakes it once; the waker's poller then
// resumes the caller with the result or the error.
internal suspend fun <T> startFuture(waker: RustFutureWaker, start: () -> Pointer): T = coroutineScope {
    suspendCoroutine { continuation ->
        val handle = FutureHandle(start(), continuation, waker, RustFutureWakerEnvironmentCStructure(), this)
        handle.structure.hash = handle.hashCode()
        // Registered before the first wake, so the callback can find the handle by this hash.
        FutureRegistry.handles[handle.structure.hash] = handle
        handle.waker.callback(handle.structure)
    }
}

// Lists the users of the registry at the URL: one per registered, active DID.
suspend fun listUsers(url: String): List<User> = startFuture(ListUsersWaker()) {
    // If the start call itself fails, it throws here, before anything is registered.
    uniffiRustCallWithError(RequestException) { _UniFFILib.INSTANCE._uniffi_shiki_did_list_users_5121(FfiConverterString.lower(url), it) }
}
