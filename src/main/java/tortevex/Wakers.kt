package tortevex

import app.ffi.continuations.FutureHandle
import app.ffi.continuations.addKeyToVerificationMethodCoroutine
import app.ffi.continuations.attachKeyToAssertionMethodPollCoroutine
import app.ffi.continuations.attachKeyToKeyAgreementPoller
import app.ffi.continuations.deactivateDidPoller
import app.ffi.continuations.deleteKeyContinuation
import app.ffi.continuations.detachKeyContinuation
import app.ffi.continuations.detachKeyFromAuthenticationContinuation
import app.ffi.continuations.detachKeyFromCapabilityInvocationContinuation
import app.ffi.continuations.detachKeyFromKeyAgreementPoller
import app.ffi.continuations.getDidDocumentMetadataPoller
import app.ffi.continuations.getDidDocumentPoller
import app.ffi.continuations.isDidRegisteredContinuation
import app.ffi.continuations.pollAttachKeyToAuthentication
import app.ffi.continuations.pollAttachKeyToCapability
import app.ffi.continuations.registerDidContinuation
import app.ffi.continuations.registerKeyContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Called by the native side whenever a future wants another poll: finds the future by the hash in
// its environment and launches that future's poller in the future's scope. The lock keeps two polls
// of one future apart.
abstract class FutureWaker : RustFutureWaker {
    val lock = Mutex()

    abstract suspend fun poll(hash: Int, handle: FutureHandle)

    override fun callback(environment: RustFutureWakerEnvironmentCStructure?) {
        val hash = environment?.hash ?: return
        val handle = _UniFFILib.handles[hash] ?: return
        handle.scope.launch { poll(hash, handle) }
    }
}

class KeyPairCreateJwtWithNtpTimestampWaker : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = coroutineScope(KeyPairPollContinuation(this, hash, handle))
}

class `Shiki_didKt$listUsers$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = ListUsersContinuation(this, hash, handle)
}

class `Client$registerDid$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = registerDidContinuation(this, hash, handle)
}

class `Client$isDidRegistered$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = isDidRegisteredContinuation(this, hash, handle)
}

class `Client$getDidDocument$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = getDidDocumentPoller(this, hash, handle)
}

class `Client$getDidDocumentMetadata$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = getDidDocumentMetadataPoller(this, hash, handle)
}

class `Client$deactivateDid$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = deactivateDidPoller(this, hash, handle)
}

class `Client$registerKey$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = registerKeyContinuation(this, hash, handle)
}

class `Client$addKeyToVerificationMethod$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = addKeyToVerificationMethodCoroutine(this, hash, handle)
}

class `Client$deleteKeyFromVerificationMethod$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = deleteKeyContinuation(this, hash, handle)
}

class `Client$attachKeyToAuthentication$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = pollAttachKeyToAuthentication(this, hash, handle)
}

class `Client$attachKeyToAssertionMethod$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = attachKeyToAssertionMethodPollCoroutine(this, hash, handle)
}

class `Client$attachKeyToKeyAgreement$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = attachKeyToKeyAgreementPoller(this, hash, handle)
}

class `Client$attachKeyToCapabilityInvocation$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = pollAttachKeyToCapability(this, hash, handle)
}

class `Client$detachKeyFromAuthentication$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromAuthenticationContinuation(this, hash, handle)
}

class `Client$detachKeyFromAssertionMethod$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyContinuation(this, hash, handle)
}

class `Client$detachKeyFromKeyAgreement$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromKeyAgreementPoller(this, hash, handle)
}

class `Client$detachKeyFromCapabilityInvocation$Waker` : FutureWaker() {
    override suspend fun poll(hash: Int, handle: FutureHandle) = detachKeyFromCapabilityInvocationContinuation(this, hash, handle)
}
