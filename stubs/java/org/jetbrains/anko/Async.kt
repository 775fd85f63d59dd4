// Stand-in for Anko's doAsync and AnkoAsyncContext (org.jetbrains.anko is not served here).
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * What a background task receives: a weak reference to the object doAsync was called on.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Unbounded daemon threads, unlike Anko's fixed pool.
 */
private val backgroundExecutor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

/**
 * Runs task on a background thread; an exception it throws is printed and ends the task.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            // Anko accepts a caller's exceptionHandler instead.
            e.printStackTrace()
        }
    }
}
