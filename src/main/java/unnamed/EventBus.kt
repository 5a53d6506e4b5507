package unnamed

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer
import javax.inject.Inject
import javax.inject.Singleton

/** The app's Otto bus: events reach subscribers on the main thread, whichever thread posts. */
@Singleton
class EventBus @Inject constructor() {
    private val bus = Bus(ThreadEnforcer.ANY)
    private val main = Handler(Looper.getMainLooper())

    fun register(subscriber: Any) = bus.register(subscriber)
    fun unregister(subscriber: Any) = bus.unregister(subscriber)

    fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) bus.post(event) else main.post { bus.post(event) }
    }
}
