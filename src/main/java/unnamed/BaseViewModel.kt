package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject

/** Base of the app's view models: the repository behind api(), and the loading state screens show. */
abstract class BaseViewModel : ViewModel() {
    @Inject
    lateinit var repository: AppRepository

    val loading = MutableLiveData<Boolean>()

    fun api(): AppRepository = repository

    fun showProgress() = loading.postValue(true)

    fun hideProgress() = loading.postValue(false)
}
