/*
 * Keeps each booking's chat in memory keyed by book id and publishes results through LiveData.
 * Every server call goes through api() inside runCatching, so no failure reaches the caller.
 * Failures become an empty list or a -1 status instead. Uploads publish the returned paths.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The chat of one booking: its history, messages sent over the socket, and image and voice uploads. */
class MessagesViewModel @Inject constructor() : BaseViewModel() {
    val messageLiveData = MutableLiveData<ChatMessage>()
    val messagesLiveData = MutableLiveData<List<ChatMessage>>()
    val imagePathLiveData = MutableLiveData<List<String>>()
    val voicePathLiveData = MutableLiveData<List<String>>()
    /**
     * Filled by loadMessages; getMessages gives null for a book until its load has finished.
     */
    private val messages = HashMap<String, List<ChatMessage>>()

    val imagesUrl: String get() = api().getImagesUrl()

    fun getBook(bookId: String): Book? = api().getBooking(bookId)

    fun getMessages(bookId: String): List<ChatMessage>? = messages[bookId]

    fun loadMessages(bookId: String) = viewModelScope.launch {
        // A failed load gives an empty history; each entry gets status 1 and counts as own when
        // from is "passenger".
        val list = runCatching { api().loadMessage(bookId) }.getOrDefault(emptyList())
            .map { ChatMessage(it.bookId, it.id, it.from == "passenger", it.msg, it.time, 1) }
        messages[bookId] = list
        messagesLiveData.value = list
    }

    /** Sends [message] over the socket; it comes back on messageLiveData as sent (1) or failed (-1). */
    fun saveMessage(message: ChatMessage, book: Book) = viewModelScope.launch {
        val params = JSONObject().put("bookId", book.bookId).put("id", message.id).put("msg", message.content).put("time", message.time)
        // The status only shows whether sendChat threw: 1 when it returned, -1 on an exception.
        val status = if (runCatching { api().sendChat(params) }.isSuccess) 1 else -1
        messageLiveData.value = ChatMessage(message.bookId, message.id, true, message.content, message.time, status)
    }

    fun uploadImage(file: File, bookId: String) = viewModelScope.launch { imagePathLiveData.value = upload(file) }

    fun uploadVoice(file: File?, bookId: String, ext: String?) = viewModelScope.launch {
        // A null file publishes an empty list without a call, just like a failed upload.
        voicePathLiveData.value = if (file == null) emptyList() else upload(file)
    }

    private suspend fun upload(file: File) = runCatching { api().uploadChatFile(file) }.getOrDefault(emptyList())

    fun shouldShowTooltip() = !api().isChatTooltipShown()

    fun markTooltipShown() = api().setChatTooltipShown()
}
