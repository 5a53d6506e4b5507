package unnamed

class ChatMessage(val bookId: String?, val id: String?, val isSender: Boolean, val content: String?, val time: String?, var status: Int)
