package unnamed

class RequestChangeMethodResponse : BookPush<Book>()
