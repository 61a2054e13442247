package via.rider.util.coroutines

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A part of a screen that collects a flow and acts on what it emits.
 */
interface CollectDelegate {
    suspend fun collect()
}

/**
 * Runs every delegate's [CollectDelegate.collect] while [lifecycleOwner] is started; collection
 * stops when it stops and starts again when it is started again.
 */
class CollectDelegatesRunner(
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val delegates: List<CollectDelegate>,
) {
    fun start(): Job = scope.launch {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            delegates.forEach { delegate -> launch { delegate.collect() } }
        }
    }
}
