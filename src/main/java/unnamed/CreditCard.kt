package unnamed

import java.io.Serializable

/** A payment method: type 0 cash, 1 card, 20/21 wallets, 6 corporate. */
class CreditCard(var type: Int? = null, var cardMask: String? = null, var cardType: String? = null, var cardHolder: String? = null, var logo: String? = null) : Serializable {
    companion object {
        /** Orders [list] by the position of each type in [order] (types not listed go last); reversed when asked. */
        fun sortByOrder(reverse: Boolean, list: MutableList<CreditCard>, order: List<Int>) {
            list.sortBy { order.indexOf(it.type).let { i -> if (i < 0) order.size else i } }
            if (reverse) list.reverse()
        }
    }
}
