package unnamed

import java.io.Serializable

/** A note: its text and uploaded image names, or one image to show ([imageUrl]). */
class Note(var images: ArrayList<String>? = null, var content: String? = null) : Serializable {
    var imageUrl: String? = null
}

class NoteData(val imageUrl: String?, val images: ArrayList<String>?, val content: String?)
