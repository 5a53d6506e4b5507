package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches [block]; a failure goes to [onError] instead of the scope. */
fun CoroutineScope.launchCatchError(block: suspend CoroutineScope.() -> Unit, onError: (Throwable) -> Unit = { it.printStackTrace() }) =
    launch { try { block() } catch (e: Throwable) { onError(e) } }
