/*
 * Marshals work from any thread onto the Android main thread for a media element and forwards
 * player events to a JavaScript dispatcher. Each entry point runs its block inline when already on
 * `uiThread`; otherwise it submits a task to a shared pool, which takes a ticket from
 * `runSemaphore` and posts the block through `handler`. `getBlocking` and `runOnUiThread(blocking
 * = true)` make the caller wait for the posted block to finish. `runOnUiThreadAtomically` and
 * `destroy` gather all 20 tickets under `atomicLock`, so their block runs with no other ticketed
 * block in flight. After `destroy` completes, `destroyed` stops new work and event dispatch ends.
 */
package de.briritra.ardplayer.lib.jsinterface

import android.os.Handler
import android.os.Looper
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class ThreadSafeMediaElementWrapper<T : ArdPlayerMediaElement<T>>(
    internal val uiThread: Thread,
    dispatchEvent: (String, String?) -> Unit
) : ArdPlayerMediaElement<T> {
    companion object {
        private const val TAG = "[Threading]"

        /**
         * One executor is shared by every instance and created on first use. Its queue is an
         * unbounded `LinkedBlockingQueue`, so once the 2 core threads are busy, further tasks wait
         * in the queue.
         */
        val pool by lazy {
            ThreadPoolExecutor(
                2, 5,
                30L, TimeUnit.SECONDS,
                LinkedBlockingQueue(),
                NamedPoolThreadFactory("ARDP-ME")
            )
        }
        /**
         * Caps each instance at 20 ticketed blocks, held at once. Taking all 20 excludes every
         * other ticketed block.
         */
        protected const val RUN_SEMAPHORE_TICKETS = 20
    }

    private var jsDispatcher: ((String, String?) -> Unit)? = dispatchEvent
    internal val handler: Handler = Handler(Looper.getMainLooper())
    internal val runSemaphore = Semaphore(RUN_SEMAPHORE_TICKETS)
    /**
     * Makes atomic runs and `destroy` take turns, so two of them never compete to gather tickets.
     */
    protected val atomicLock = Semaphore(1)

    protected var isReconfiguring: Boolean = false
        private set
    /**
     * Entry points check this flag only when a block is scheduled. It is set on the UI thread, and
     * only after `destroyImpl` returns.
     */
    var destroyed = false
        private set
    var isDestroying: Boolean = false
        private set

    fun setReconfiguring(isReconfiguring: Boolean) {
        this.isReconfiguring = isReconfiguring
    }

    fun prepareDestroy() {
        isDestroying = true
    }

    /**
     * This generic `T` shadows the class parameter. A null `context` drops the block with a log
     * entry. Off the UI thread the call returns at once, without waiting for the block.
     */
    protected fun <T> run(context: T?, block: (T) -> Unit) {
        if (destroyed) {
            Log.v(TAG, "run: destroyed ${Exception().stackTrace.joinToString(", ")}")
            return
        }
        if (context != null) {
            if (Thread.currentThread() == uiThread) {
                block(context)
            } else {
                // a run ticket is held from the pool thread until the block has finished on the UI thread
                pool.execute {
                    runSemaphore.acquire()
                    handler.post {
                        try {
                            block(context)
                        } finally {
                            runSemaphore.release()
                        }
                    }
                }
            }
        } else {
            Log.v(TAG, "no context for run - ${Exception().stackTrace.joinToString(", ")}")
        }
    }

    /**
     * Returns `defaultResult` when the receiver is null or `destroyed` is set. The same happens
     * when the block's result is null, because `returnVal` stays null and `let` is skipped. Off
     * the UI thread, the caller is parked until the posted block finishes.
     */
    protected fun <T, R> T?.getBlocking(defaultResult: R, block: (T) -> R): R {
        var result = defaultResult
        if (this != null && !destroyed) {
            if (Thread.currentThread() == uiThread) {
                result = block(this)
            } else {
                var returnVal: R? = null
                // A one-permit semaphore is taken up front, so it acts as a latch that only the UI
                // thread's `finally` opens.
                val sourceThreadSemaphore = Semaphore(1)
                sourceThreadSemaphore.acquire()
                pool.execute {
                    runSemaphore.acquire()
                    handler.post {
                        try {
                            returnVal = block(this)
                        } finally {
                            sourceThreadSemaphore.release()
                            runSemaphore.release()
                        }
                    }
                }
                // waits until the UI thread has produced the value
                sourceThreadSemaphore.acquire()
                returnVal?.let { result = it }
            }
        }
        return result
    }

    /**
     * With `blocking` false this returns right after submitting the task. With `blocking` true the
     * caller waits on `sema` until the block has run.
     */
    protected fun runOnUiThread(blocking: Boolean = false, block: () -> Unit) {
        if (destroyed) {
            Log.v(TAG, "run: destroyed ${Exception().stackTrace.joinToString(", ")}")
            return
        }

        if (Thread.currentThread() == uiThread) {
            block()
        } else {
            val sema = if (blocking) Semaphore(1).also {
                it.acquire()
            } else null

            pool.execute {
                runSemaphore.acquire()
                handler.post {
                    try {
                        block()
                    } finally {
                        runSemaphore.release()
                        sema?.release()
                    }
                }
            }
            sema?.acquire()
        }
    }

    protected fun runOnUiThreadAtomically(block: () -> Unit) {
        if (destroyed) {
            Log.v(TAG, "run: destroyed ${Exception().stackTrace.joinToString(", ")}")
            return
        }
        pool.execute {
            atomicLock.acquire()
            // collect all run tickets so that no other block runs meanwhile
            var locked = runSemaphore.drainPermits()
            while (locked < RUN_SEMAPHORE_TICKETS) {
                runSemaphore.acquireUninterruptibly()
                locked++
            }
            handler.post {
                try {
                    block()
                } finally {
                    runSemaphore.release(locked)
                    atomicLock.release()
                }
            }
        }
    }

    /**
     * Runs the block on the calling thread, or on a pool thread if no ticket is free, and never on
     * the UI thread by itself. Holding one ticket keeps an atomic UI-thread run from starting
     * meanwhile.
     */
    protected fun runAtomically(block: () -> Unit) {
        if (runSemaphore.tryAcquire()) {
            try {
                block()
            } finally {
                runSemaphore.release()
            }
        } else {
            pool.execute {
                runSemaphore.acquire()
                try {
                    block()
                } finally {
                    runSemaphore.release()
                }
            }
        }
    }

    /**
     * While reconfiguring, suppressible events are dropped and others are sent with a log entry.
     * After `destroy`, `jsDispatcher` is null, so nothing is sent.
     */
    internal fun dispatch(event: JsMediaEvent, payload: String? = null, suppressible: Boolean = true) {
        if (isReconfiguring) {
            if (suppressible) {
                Log.v(TAG, "suppressed event while reconfiguring ${event.jsValue} -> $payload")
                return
            } else {
                Log.v(TAG, "in-suppressible event while reconfiguring ${event.jsValue} -> $payload")
            }
        }
        jsDispatcher?.invoke(event.jsValue, payload)
    }

    protected abstract fun destroyImpl(willRecreate: Boolean)

    /**
     * Uses the same gather-all-tickets scheme as `runOnUiThreadAtomically`. If `destroyImpl`
     * throws, the tickets are still returned, but `destroyed` stays false.
     */
    fun destroy(willRecreate: Boolean) {
        if (destroyed) {
            Log.v(TAG, "run: destroyed ${Exception().stackTrace.joinToString(", ")}")
            return
        }
        pool.execute {
            atomicLock.acquire()
            var locked = runSemaphore.drainPermits()
            while (locked < RUN_SEMAPHORE_TICKETS) {
                runSemaphore.acquireUninterruptibly()
                locked++
            }
            handler.post {
                try {
                    destroyImpl(willRecreate)
                    destroyed = true
                    jsDispatcher = null
                } finally {
                    runSemaphore.release(locked)
                    atomicLock.release()
                }
            }
        }
    }
}
