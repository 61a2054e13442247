package via.rider.util

/**
 * Holds tasks until [flush]; after that, tasks run as they are posted.
 */
class DeferredTaskQueue {
    private val tasks = ArrayList<Runnable>()
    private var isFlushed = false

    fun post(task: Runnable) {
        if (isFlushed) {
            task.run()
        } else {
            tasks.add(task)
        }
    }

    /**
     * Runs the held tasks in the order they were posted.
     */
    fun flush() {
        isFlushed = true
        val pending = ArrayList(tasks)
        tasks.clear()
        pending.forEach { it.run() }
    }
}
