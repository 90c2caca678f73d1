/*
 * Runs each named task's filterContacts on one daemon worker thread, one task at a time in
 * submission order. The started, result and failure callbacks are posted to the main thread. A map
 * from name to task tracks the running tasks. Delivery skips cancelled tasks and removes a task
 * once its result or failure is delivered.
 */
package com.melvovio.app.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs named tasks on a worker thread and hands their callbacks to the main thread.
 */
object BackgroundTaskUtil {
    interface TaskCallback {
        fun onTaskStarted(key: String?)
        fun onTaskResult(key: String?, result: Any?)
        fun onTaskFailed(key: String?, errorCode: Any?)
        fun filterContacts(key: String?, data: Any?): Any
    }

    private class Task(val callback: TaskCallback) {
        @Volatile
        var cancelled = false
        var future: Future<*>? = null
    }

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BackgroundTaskUtil").apply { isDaemon = true }
    }

    private val tasks = ConcurrentHashMap<String, Task>()

    fun startTask(callback: TaskCallback, name: String, data: Any?) {
        val task = Task(callback)
        // Starting a name that is already in use replaces its entry. The older task still
        // delivers, but it can no longer be cancelled by name.
        tasks[name] = task
        deliver(name, task, false) { callback.onTaskStarted(name) }
        // The started message is queued before the work is submitted, so it reaches the main
        // thread before the result.
        task.future = executor.submit {
            try {
                val result = callback.filterContacts(name, data)
                deliver(name, task, true) { callback.onTaskResult(name, result) }
            } catch (e: Exception) {
                deliver(name, task, true) { callback.onTaskFailed(name, e) }
            }
        }
    }

    /**
     * True from the start until the result or failure is delivered on the main thread, or until
     * the task is cancelled.
     */
    fun isTaskRunning(name: String): Boolean = tasks.containsKey(name)

    /**
     * Stops the task [name] of [callback]; a cancelled task delivers nothing.
     */
    fun cancelTask(name: String, callback: TaskCallback) {
        val task = tasks[name] ?: return
        // Only the callback that started the task may cancel it, compared by identity.
        if (task.callback !== callback) return
        task.cancelled = true
        // Passing false does not interrupt a filter that is already running; its posts are dropped
        // through the cancelled flag.
        task.future?.cancel(false)
        // The two-argument remove leaves a newer task under the same name untouched.
        tasks.remove(name, task)
    }

    private fun deliver(name: String, task: Task, finished: Boolean, action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            // Checked on the main thread at delivery time, so a cancel that comes before then
            // suppresses a callback that was already posted.
            if (task.cancelled) return@post
            if (finished) tasks.remove(name, task)
            action()
        }
    }
}
