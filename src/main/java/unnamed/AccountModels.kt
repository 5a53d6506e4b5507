package unnamed

/** Posted when the stored user changes; the account tab shows the new data. */
class UserInfoChanged

/** Posted when the app language changed; Home recreates itself. */
class UpdateEvent

/** The promo selected on Home, handed to the promo screen. */
class PromoData(var promo: Promo? = null)

/** The fleet's quests (price groups) page for passengers. */
class PriceGroups(var availableOnPax: Boolean = false, var urlOfPax: String? = null)

class Membership(var isActive: Boolean = false)
