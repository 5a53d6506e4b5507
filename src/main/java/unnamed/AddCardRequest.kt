package unnamed

/** What the add-card screen needs: the gateway's keys, and whether the card is for a booking. */
class AddCardRequest(val addCard: PaymentMethods.AddCard?, val forBooking: Boolean)
