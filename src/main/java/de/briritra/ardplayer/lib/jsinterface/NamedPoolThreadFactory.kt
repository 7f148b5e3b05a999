/*
 * Creates threads named poolName-N-T-M. N counts factory instances across the process and M counts
 * the threads made by this factory, both starting at 1. Each thread joins the security manager's
 * group or else the creating thread's group, and runs as a non-daemon at normal priority.
 */
package de.briritra.ardplayer.lib.jsinterface

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedPoolThreadFactory constructor(
    val poolName: String
) : ThreadFactory {

    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)
    private val namePrefix: String

    init {
        val securityManager = System.getSecurityManager()
        group = if (securityManager != null) securityManager.threadGroup else Thread.currentThread().threadGroup!!
        // If this is the second factory created, a pool named io gets the prefix io-2-T- and its
        // first thread is named io-2-T-1.
        namePrefix = "$poolName-${poolNumber.getAndIncrement()}-T-"
    }

    override fun newThread(r: Runnable): Thread {
        val thread = Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0)
        // A new thread inherits daemon status and priority from the thread that creates it, so
        // both are reset here.
        if (thread.isDaemon) {
            thread.isDaemon = false
        }
        if (thread.priority != Thread.NORM_PRIORITY) {
            thread.priority = Thread.NORM_PRIORITY
        }
        return thread
    }

    companion object {
        /**
         * Distinguishes thread names of pools sharing the same name.
         */
        private val poolNumber = AtomicInteger(1)
    }
}
