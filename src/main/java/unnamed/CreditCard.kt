package unnamed

import java.io.Serializable

/** A payment method: a stored card (type 0) or one the fleet allows (cash 2, wallets 6, 20, 21, ...). */
class CreditCard(
    var type: Int? = null,
    var gateway: String? = null,
    var cardMask: String? = null,
    var cardType: String? = null,
    var cardHolder: String? = null,
    var logo: String? = null,
    var localToken: String? = null,
    var crossToken: String? = null,
    var isCrossZone: Boolean = false,
    var defaultCard: Boolean? = null,
    var action: Int? = null,
) : Serializable {
    override fun toString() = listOfNotNull(cardHolder, cardType, cardMask).joinToString(" ")

    override fun equals(other: Any?) = other is CreditCard && other.type == type && other.localToken == localToken

    override fun hashCode() = (type ?: 0) * 31 + localToken.hashCode()

    companion object {
        const val TYPE_CARD = 0
        const val ACTION_ADD = 1

        /** A method's type as a booking's payment type. */
        @JvmField
        val typeMap: Map<Int?, Int> = mapOf(0 to 2, 2 to 1, 6 to 13)

        private fun allowed(rideSharing: Boolean, card: CreditCard, types: List<Int>) =
            card.type in types && (!rideSharing || card.type == TYPE_CARD)

        @JvmStatic
        fun sortByOrder(descending: Boolean, cards: MutableList<CreditCard>, order: List<Int>) {
            cards.sortBy { order.indexOf(it.type).let { i -> if (i < 0) order.size else i } }
            if (descending) cards.reverse()
        }

        @JvmStatic
        fun findDefault(rideSharing: Boolean, card: CreditCard?, types: List<Int>): CreditCard? =
            card?.takeIf { allowed(rideSharing, it, types) }

        @JvmStatic
        fun filterCards(rideSharing: Boolean, cards: MutableList<CreditCard>, types: List<Int>) {
            cards.retainAll { allowed(rideSharing, it, types) }
        }

        /** Travellers pay as their company says; others get an "add card" row at the end. */
        @JvmStatic
        fun addAddCardOption(isTraveler: Boolean, items: MutableList<CreditCard>) {
            if (!isTraveler) items.add(CreditCard(type = TYPE_CARD, action = ACTION_ADD))
        }

        @JvmStatic
        fun fillBookPayment(card: CreditCard, book: Book) {
            book.paymentType = typeMap[card.type] ?: card.type
            book.gateway = card.gateway
        }
    }
}
