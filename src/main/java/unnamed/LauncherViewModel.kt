package unnamed

import androidx.lifecycle.MutableLiveData
import com.squareup.otto.Subscribe
import javax.inject.Inject

/** The launch: with a stored login the socket connects and registers it; registered is then set. */
class LauncherViewModel @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    val registered = MutableLiveData<Boolean>()

    fun start() = bus.register(this)

    fun isLoggedIn(): Boolean = api().isLoggedIn()

    fun connect() = api().initSocket()

    @Subscribe
    fun onSocketEvent(event: SocketEvent) {
        if (event.type == "reconnect") registered.value = true
    }

    override fun onCleared() = bus.unregister(this)
}
