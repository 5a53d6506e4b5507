/*
 * Creates view models from an injected map of classes to providers. It tries an exact class match
 * first, then the first registered class assignable to the requested type. An unknown class throws
 * IllegalArgumentException, and a failure inside a provider is wrapped in RuntimeException.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class ViewModelFactory @Inject constructor(private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator = creators[modelClass]
        if (creator == null)
            // When several registered classes match, the map's iteration order decides which
            // provider is used.
            for ((key, value) in creators) if (modelClass.isAssignableFrom(key)) { creator = value; break }
        if (creator == null) throw IllegalArgumentException("unknown model class $modelClass")
        try {
            return creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

}
