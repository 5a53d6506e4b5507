package unnamed

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** Base of the app's view models: the repository behind api(), and the loading state screens show. */
abstract class BaseViewModel : ViewModel() {
    @Inject
    lateinit var repository: AppRepository

    val loading = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()

    fun api(): AppRepository = repository

    fun showProgress() = loading.postValue(true)

    fun hideProgress() = loading.postValue(false)

    fun hideError() = hideProgress()

    fun setLoading(isLoading: Boolean) = loading.postValue(isLoading)

    fun checkSession(): Boolean = api().isLoggedIn()

    /** Called when a screen starts using this view model. */
    open fun onAttach(context: Context) {}

    fun addDisposable(disposable: Disposable) = disposables.add(disposable)

    fun getImageBaseUrl(): String = api().getImagesUrl()

    fun getDistanceUnit(): String = api().getDistanceUnit()

    override fun onCleared() = disposables.clear()
}
