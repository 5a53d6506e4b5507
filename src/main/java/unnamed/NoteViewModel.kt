/*
 * Uploads a note's images one after another and publishes the outcome once, after the loop.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Uploads a note's images; instructions gets (some upload failed, the uploaded names). */
class NoteViewModel @Inject constructor() : BaseViewModel() {
    val instructions = MutableLiveData<Pair<Boolean, ArrayList<String>>>()

    val baseUrl: String get() = api().getImagesUrl()

    fun saveImages(files: ArrayList<File>) = viewModelScope.launch {
        val names = ArrayList<String>()
        var error = false
        for (file in files) {
            // A failing file only sets the flag, so the loop goes on; three files with the second
            // failing give (true, names of the first and third).
            runCatching { names.addAll(api().uploadNoteImage(file)) }.onFailure { error = true }
        }
        instructions.value = Pair(error, names)
    }
}
