package unnamed

/** A booking's status changed; intercity sends the message to show and whether it is a reservation. */
class BookStatusEvent(val message: Int, val dispatchImmediate: Boolean?, val reservation: Boolean, val book: Book) {
    constructor(book: Book) : this(0, null, false, book)
}
