package unnamed

class BookStatusEvent(val book: Book)
