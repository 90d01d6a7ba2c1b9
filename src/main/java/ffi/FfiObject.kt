package ffi

import app.ffi.continuations.FutureHandle
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// A native object behind a pointer, freed once it is destroyed and no call holds it any more.
abstract class FfiObject(val pointer: Pointer) {
    // In-flight calls plus one for the live object; zero means the object is freed.
    val callCounter = AtomicLong(1)
    private val wasDestroyed = AtomicBoolean(false)

    // Objects with no native free function of their own have nothing to release.
    open fun freeRustArcPtr() {}

    fun destroy() {
        // Only the first destroy gives up the live count; a repeated call does nothing.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            freeRustArcPtr()
        }
    }

    fun <R> callWithPointer(block: (Pointer) -> R): R {
        do {
            val count = callCounter.get()
            // Zero means the object was freed; a call is refused rather than counting up from it.
            check(count != 0L) { "${javaClass.simpleName} object has already been destroyed" }
            check(count != Long.MAX_VALUE) { "${javaClass.simpleName} call counter would overflow" }
        } while (!callCounter.compareAndSet(count, count + 1L))
        try {
            // The count held for this call keeps the pointer alive until block returns, even if
            // destroy runs meanwhile.
            return block(pointer)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                freeRustArcPtr()
            }
        }
    }
}

typealias RustFutureWakerEnvironment = FutureHandle
