/*
 * String names for the channels shared with the delivery module and for the methods and actions
 * sent over them. Each rawValue must match the name used on the Dart side exactly.
 */
package unnamed

// Method channels between the app and the delivery module, and the methods called on each.
enum class DartChannel(val rawValue: String) { REQUEST("delivery/request"), ACTION("delivery/action"), RECEIVE("delivery/receive") }

enum class DeepLinkChannel(val rawValue: String) { ACTION("deeplink/action"), REQUEST("deeplink/request") }

enum class FoodChannel(val rawValue: String) {
    MERCHANT("getMerchant"), MERCHANTS("getMerchants"), ATTRIBUTES("getAttributes"), GET_MENU("getMenu"),
    GET_ETA("getEta"), CREATE_ORDER("createOrder"), HOME_MERCHANTS("getHomeMerchants")
}

/**
 * Only rawValue crosses the channel: the Kotlin constant names can change freely, but the strings
 * cannot.
 */
enum class FoodAction(val rawValue: String) {
    SEARCH_LOCATION("searchLocation"), GET_LOCATION("getLocation"), PAYMENT_METHOD("showPaymentMethods"),
    GET_PAYMENT_METHOD("getPaymentMethod"), CHANGE_PROMO_CODE("changePromoCode"), CHANGE_PICKUP_TIME("changePickupTime"),
    GET_SETTINGS("getSettings"), CHECK_AUTO_APPLY_PROMO("checkAutoApplyPromo"), GET_DEEP_LINK("getDeepLink"), EXIT("exit")
}

enum class DeepLinkAction(val rawValue: String) { OPEN_WEB_URL("openWebUrl"), OPEN_DEEP_LINK_URL("openDeepLinkUrl") }

enum class HomeChannel(val rawValue: String) { GET_HOME("getHome") }

/**
 * These names go to the module rather than come from it, so they must match handlers on the Dart
 * side.
 */
enum class ReceiveAction(val rawValue: String) { UPDATE_PAYMENT_METHOD("updatePaymentMethod"), BACK_PRESSED("backPressed") }
