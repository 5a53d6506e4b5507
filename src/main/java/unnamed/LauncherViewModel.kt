package unnamed

import androidx.lifecycle.MutableLiveData
import com.squareup.otto.Subscribe
import javax.inject.Inject

/** The launch: with a stored login the socket connects and registers it; registered is then set, false when the register was refused. */
class LauncherViewModel @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    val registered = MutableLiveData<Boolean>()

    fun start() = bus.register(this)

    fun isLoggedIn(): Boolean = api().isLoggedIn()

    fun connect() = api().initSocket()

    @Subscribe
    fun onSocketEvent(event: SocketEvent) {
        // Only a successful register posts "reconnect" without a code; a refused one logs the device out
        if (event.type == "reconnect" && event.code == null) registered.value = true
        else if (event.type == "reconnect" && !isLoggedIn()) registered.value = false
    }

    override fun onCleared() = bus.unregister(this)
}
