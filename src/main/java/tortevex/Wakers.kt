/*
 * Turns native wake-ups into coroutine polls. The native side calls a waker with the environment
 * it was given at poll time. The base class looks the hash up in FutureRegistry.handles and
 * launches the subclass's poll in the scope that startFuture captured, so the waiting caller's
 * scope stays open until that poll finishes. There is one subclass per native future in
 * _UniFFILib, and the subclasses pass the waker, the hash and the handle on to a per-operation
 * poller.
 */
package tortevex

import app.ffi.continuations.FutureHandle
import app.ffi.continuations.FutureRegistry
import app.ffi.continuations.addKeyToVerificationMethodCoroutine
import app.ffi.continuations.attachKeyToAssertionMethodPollCoroutine
import app.ffi.continuations.attachKeyToKeyAgreementPoller
import app.ffi.continuations.deactivateDidPoller
import app.ffi.continuations.deleteKeyFromVerificationMethodContinuation
import app.ffi.continuations.detachKeyFromAssertionMethodContinuation
import app.ffi.continuations.detachKeyFromAuthenticationContinuation
import app.ffi.continuations.detachKeyFromCapabilityInvocationContinuation
import app.ffi.continuations.detachKeyFromKeyAgreementPoller
import app.ffi.continuations.getDidDocumentMetadataPoller
import app.ffi.continuations.getDidDocumentPoller
import app.ffi.continuations.isDidRegisteredContinuation
import app.ffi.continuations.pollAttachKeyToAuthentication
import app.ffi.continuations.pollAttachKeyToCapabilityInvocation
import app.ffi.continuations.registerDidContinuation
import app.ffi.continuations.registerKeyContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Called by the native side whenever a future wants another poll: finds the future by the hash in
// its environment and launches that future's poller in the future's scope. The lock keeps two polls
// of one future apart.
abstract class FutureWaker : RustFutureWaker {
    /**
     * There is one mutex per waker instance, not per handle. listUsers builds a new waker for each
     * call, so there the lock serves only that call's future.
     */
    val lock = Mutex()

    /**
     * This runs on a coroutine launched by callback. hash is the key the handle is registered
     * under in FutureRegistry.handles, and it is passed along so the poller does not have to read
     * it again from the environment.
     */
    abstract suspend fun poll(hash: Int, handle: FutureHandle)

    /**
     * The native side invokes this on its own thread. launch returns at once, so that thread is
     * not held while the poll runs.
     */
    override fun callback(environment: RustFutureWakerEnvironmentCStructure?) {
        // A null environment or a hash with no registered handle leaves nothing to poll. The
        // wake-up is then dropped silently rather than throwing back across the native boundary.
        val hash = environment?.hash ?: return
        val handle = FutureRegistry.handles[hash] ?: return
        // handle.scope is the coroutineScope opened by startFuture, so the launched poll is its
        // child. A failure in poll cancels that scope, and startFuture does not return before the
        // poll completes.
        handle.scope.launch { poll(hash, handle) }
    }
}

class KeyPairCreateJwtWithNtpTimestampWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = coroutineScope(KeyPairPollContinuation(this, hash, handle))
}

/**
 * This polls the list_users future that listUsers in Shiki_did.kt starts, and the caller receives
 * the result as List<User>.
 */
class ListUsersWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = ListUsersContinuation(this, hash, handle)
}

class ClientRegisterDidWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = registerDidContinuation(this, hash, handle)
}

class ClientIsDidRegisteredWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = isDidRegisteredContinuation(this, hash, handle)
}

/**
 * The document, metadata and deactivation wakers follow the same pattern. Their native poll
 * functions write a pointer result rather than a buffer.
 */
class ClientGetDidDocumentWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = getDidDocumentPoller(this, hash, handle)
}

class ClientGetDidDocumentMetadataWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = getDidDocumentMetadataPoller(this, hash, handle)
}

class ClientDeactivateDidWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = deactivateDidPoller(this, hash, handle)
}

class ClientRegisterKeyWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = registerKeyContinuation(this, hash, handle)
}

class ClientAddKeyToVerificationMethodWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = addKeyToVerificationMethodCoroutine(this, hash, handle)
}

class ClientDeleteKeyFromVerificationMethodWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = deleteKeyFromVerificationMethodContinuation(this, hash, handle)
}

/**
 * The four attach wakers and the four detach wakers below pair one to one with the attach and
 * detach future trios in _UniFFILib.
 */
class ClientAttachKeyToAuthenticationWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = pollAttachKeyToAuthentication(this, hash, handle)
}

class ClientAttachKeyToAssertionMethodWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = attachKeyToAssertionMethodPollCoroutine(this, hash, handle)
}

class ClientAttachKeyToKeyAgreementWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = attachKeyToKeyAgreementPoller(this, hash, handle)
}

class ClientAttachKeyToCapabilityInvocationWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = pollAttachKeyToCapabilityInvocation(this, hash, handle)
}

class ClientDetachKeyFromAuthenticationWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromAuthenticationContinuation(this, hash, handle)
}

class ClientDetachKeyFromAssertionMethodWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromAssertionMethodContinuation(this, hash, handle)
}

class ClientDetachKeyFromKeyAgreementWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromKeyAgreementPoller(this, hash, handle)
}

class ClientDetachKeyFromCapabilityInvocationWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromCapabilityInvocationContinuation(this, hash, handle)
}
