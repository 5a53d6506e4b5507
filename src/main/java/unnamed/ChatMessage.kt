package unnamed

/** One chat line; [status] of own messages: 2 sending, 1 sent, -1 failed. Equal by [id]. */
class ChatMessage(val bookId: String?, val id: String?, val isSender: Boolean, val content: String?, val time: String?, var status: Int) {
    override fun equals(other: Any?) = other is ChatMessage && other.id == id
    override fun hashCode() = id.hashCode()
}
