// Stand-in for the passenger back end (can't be had: it commands drivers' machines): REST on
// 127.0.0.1:port and socket.io on port+1, answering from an in-memory store loaded from a JSON data file.
package server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.imageio.ImageIO

typealias Json = MutableMap<String, Any?>

class StubServer private constructor(private val store: Json) {
    class Fail(val status: Int, val error: String) : Exception(error)
    class Html(val text: String)

    private val json = ObjectMapper()
    private val log = CopyOnWriteArrayList<Pair<String, String>>()
    private val passengers = CopyOnWriteArraySet<SocketIOClient>()
    private lateinit var http: HttpServer
    private lateinit var io: SocketIOServer

    /** Calls received, oldest first: REST path or socket event, with the body (or query) sent. */
    val received: List<Pair<String, String>> get() = log
    val port: Int get() = http.address.port
    val socketPort: Int get() = port + 1
    val url: String get() = "http://$HOST:$port"
    val socketUrl: String get() = "http://$HOST:$socketPort"

    @Suppress("UNCHECKED_CAST")
    private val user get() = store["user"] as Json
    @Suppress("UNCHECKED_CAST")
    private fun list(key: String) = store[key] as? List<Json> ?: emptyList()
    private fun ok(vararg pairs: Pair<String, Any?>) = mapOf("returnCode" to 1, *pairs)
    private fun profile() = user - "token" + ("referral" to store["referral"])
    private fun Json.int(key: String, default: Int) = this[key]?.toString()?.toIntOrNull() ?: default
    private fun ticket(bookId: Any?) = list("tickets").firstOrNull { it["bookId"] == bookId }
    private fun paymentMethods(bookId: Any?) = ok("addCard" to store["addCard"], "credits" to list("cards"),
        "prices" to listOf(mapOf("currencyISO" to ticket(bookId)?.get("currencyISO"), "value" to ticket(bookId)?.get("total"))))
    private fun eventPage(p: Json, page: String) =
        Html("<html><body><h1>$page: ${list("events").firstOrNull { it["eventId"] == p["eventId"] }?.get("title")}</h1></body></html>")

    // REST: path -> (params from query and body, raw body) -> answer
    private val rest: Map<String, (Json, String) -> Any?> = mapOf<String, (Json, String) -> Any?>(
        "/oauth/app/token" to { p, _ ->
            val u = user
            if (!(p["grant_type"] == "device_token" && p["device_token"] == u["imei"] ||
                    p["grant_type"] == "social_token" && p["social_id"] == u["socialUserId"])) throw Fail(400, "invalid_grant")
            mapOf("accessToken" to u["token"])
        },
        "/api/fleet/info" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val f = store["fleet"] as Json
            val code = p["fleetId"]?.toString()
            if (code.equals(f["fleetCode"]?.toString(), true) || code == f["fleetId"]) f + ("code" to 200)
            else mapOf("code" to 404, "fleetId" to code)
        },
        "/api/points/get" to { _, _ -> store["points"] },
        "/api/v3/bookings" to { p, _ ->
            val limit = p.int("limit", 20)
            list("bookings").drop((p.int("page", 1) - 1).coerceAtLeast(0) * limit).take(limit)
        },
        "/api/points/history" to { p, _ ->
            val size = p.int("pageSize", 20)
            mapOf("list" to list("pointHistory").drop((p.int("page", 1) - 1).coerceAtLeast(0) * size).take(size), "total" to list("pointHistory").size)
        },
        // A code found is listed for the user from then on
        "/api/v3/promotion/search" to { p, _ -> list("promotions").filter { it["promotionCode"].toString().equals(p["code"]?.toString(), true) }.onEach { it["listed"] = true } },
        "/api/v3/referral/edit_code" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val r = (store["referral"] as? Json).orEmpty() + mapOf("referralCode" to p["referralCode"], "isActive" to true, "isExpired" to false)
            store["referral"] = r
            ok("response" to r)
        },
        "/api/v1/report/app-referral-history" to { _, _ -> mapOf("list" to list("referralHistory")) },
        // Intercity: routes run both ways; number 1 is first to second, 2 the way back
        "/api/v3/intercity/search-routes" to { p, _ ->
            fun Json.zone(k: String) = (this[k] as Json)["name"].toString()
            fun hit(k: String, name: String) = p[k]?.toString().isNullOrEmpty() || name.contains(p[k].toString(), true)
            list("routes").flatMap { r ->
                listOf(1 to listOf("firstLocation", "secondLocation"), 2 to listOf("secondLocation", "firstLocation"))
                    .filter { (_, ends) -> hit("departure", r.zone(ends[0])) && hit("arrival", r.zone(ends[1])) }
                    .map { (n, ends) -> mapOf("routeId" to r["routeId"], "routeNumber" to n, "firstLocation" to r[ends[0]], "secondLocation" to r[ends[1]]) }
            }
        },
        "/api/v3/intercity/route-pricing" to { p, _ ->
            fun Json.id(k: String) = (this[k] as Json)["zoneId"]
            list("routes").find { r -> setOf(r.id("firstLocation"), r.id("secondLocation")) == setOf(p["fromId"], p["toId"]) } ?: throw Fail(404, "route_not_found")
        },
        // Airport check: which sent geo (pickup, then destination) is at an airport place, one item each (empty off an
        // airport); an airport pickup is offered the services that airport holds
        "/api/v3/intercity/check-airport" to { p, _ ->
            val airports = (p["airport"] as List<*>).map { geo ->
                list("places").firstOrNull { it["icao"] != null && (it["geo"] as List<*>).zip(geo as List<*>)
                    .all { (a, b) -> Math.abs((a as Number).toDouble() - (b as Number).toDouble()) < 0.01 } }
            }
            val held = airports.firstOrNull()?.get("services") as? List<*> ?: emptyList<Any>()
            mapOf("returnCode" to 200, "response" to mapOf(
                "airportInfo" to mapOf("check" to airports.map { it != null },
                    "info" to airports.map { a -> mapOf("_id" to a?.get("icao"), "icao" to a?.get("icao"), "timezone" to a?.get("timezone")) }),
                "additionalServices" to list("services").filter { it["id"] in held }.map { mapOf("id" to it["id"], "name" to it["name"]) }))
        },
        // Fare: the vehicle's price per seat times the seats, plus each chosen service's fee
        "/api/v3/eta/eta_fare_with_booking" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val rate = (json.readValue(p["rateDetails"].toString(), List::class.java) as List<Json>)[0]
            val route = list("routes").find { it["routeId"] == rate["intercityRouteId"] } ?: throw Fail(404, "route_not_found")
            @Suppress("UNCHECKED_CAST") val car = (route["carTypeFirstToSecond"] as List<Json> + route["carTypeSecondToFirst"] as List<Json>)
                .first { it["vehicleType"] == rate["vehicleTypeId"] }
            @Suppress("UNCHECKED_CAST") val price = (((car["routeSettings"] as Json)["timeAndFare"] as Json)["pricePerSeat"] as List<Json>)[0]
            @Suppress("UNCHECKED_CAST") val services = rate["services"] as List<Any?>
            val fare = (price["value"] as Number).toDouble() * rate.int("seat", 0) +
                list("services").filter { it["id"] in services }.sumOf { (it["fee"] as Number).toDouble() }
            mapOf("returnCode" to 200, "response" to listOf(mapOf("etaFare" to fare, "currencyISO" to price["currencyISO"], "typeRate" to 3)))
        },
        "/api/v3/booking/get_info" to { p, _ ->
            list("bookings").find { it["bookId"] == p["bookId"] }?.let { mapOf("returnCode" to 200, "response" to it) } ?: mapOf("returnCode" to 404)
        },
        "/api/v1/report/completed-bookings" to { _, _ -> mapOf("completed" to list("bookings").count { it["status"] == 3 }) },
        "/api/v1/report/get-inbox-app" to { _, _ -> mapOf("list" to list("inbox"), "total" to list("inbox").size) },
        "/api/notification_tracking" to { _, _ -> ok() },
        "/api/v3/logchat" to { p, _ -> list("chats").filter { it["bookId"] == p["bookId"] } },
        "/api/v3/chat/upload" to { _, body -> listOf("chat/" + uploaded(body)) },
        "/api/v3/delivery/upload" to { _, body -> listOf("notes/" + uploaded(body)) },
        "/api/v3/payment/get_ticket" to { p, _ -> mapOf("response" to ticket(p["bookId"])?.plus("tips" to store["tips"])) },
        "/api/v3/emergency/get_contacts" to { _, _ -> mapOf("list" to list("contacts")) },
        "/api/v3/get_pax_wallet" to { _, _ -> store["wallet"] },
        "/api/v3/rating" to { p, _ ->
            @Suppress("UNCHECKED_CAST") (store.getOrPut("ratings") { ArrayList<Json>() } as MutableList<Json>).add(p)
            ticket(p["bookId"])?.set("tip", p["tip"])
            ok("bookId" to p["bookId"])
        },
        "/api/rating/skip-remind" to { _, _ -> ok() },
        "/api/v3/deeplink" to { p, _ -> mapOf("shortLink" to "$url/s/${p["type"]}-${p["eventId"]}") },
        "/web/events-detail" to { p, _ -> eventPage(p, "Event") },
        "/web/leaderboard" to { p, _ -> eventPage(p, "Leaderboard") },
        "/web/events" to { _, _ -> Html("<html><body>${list("events").joinToString("") {
            "<p><a href=\"events-detail?eventId=${it["eventId"]}\">${it["title"]}</a> <a href=\"leaderboard?eventId=${it["eventId"]}\">Leaderboard</a></p>" }}</body></html>") },
        "/api/v3/about/get_content" to { _, _ -> store["about"] },
        "/api/v3/emergency/add_contact" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val contacts = store.getOrPut("contacts") { ArrayList<Json>() } as MutableList<Json>
            contacts.add(linkedMapOf("id" to "e${System.nanoTime()}", "name" to p["name"], "phone" to mapOf("full" to p["phone"]))); ok()
        },
        "/api/v3/emergency/remove_contact" to { p, _ -> (store["contacts"] as? MutableList<*>)?.removeIf { (it as Json)["id"] == p["id"] }; ok() },
        // Food and delivery: the menu server's reads (a trailing /* takes the last path part as "id"), ETA, payments
        "/merchant" to { p, _ -> list("merchants").filter { it["jobType"] == p["jobType"] }.let { mapOf("list" to it, "total" to it.size) } },
        "/merchant/*" to { p, _ -> list("merchants").first { it["merchantId"] == p["id"] } + ("currencyISO" to p["currencyISO"]) },
        "/merchant/home" to { p, _ -> mapOf("list" to list("merchants").map { it + ("distance" to km(it, p)) }.sortedBy { it["distance"] as Double }) },
        "/attribute" to { p, _ -> mapOf("list" to list("attributes").filter { it["jobType"] == p["jobType"] }) },
        "/menu/*" to { p, _ -> list("menus").first { it["menuId"] == p["id"] } },
        "/home/*" to { p, _ -> mapOf("jobType" to p["id"], "merchants" to list("merchants").filter { it["jobType"] == p["id"] }.map { it["merchantId"] }) },
        "/api/v3/eta/delivery" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val d = store["delivery"] as Json
            val distance = km(list("merchants").first { it["merchantId"] == p["merchantId"] }, p)
            mapOf("distance" to distance, "duration" to distance / (d["speedKmh"] as Number).toDouble() * 60,
                "fee" to (d["baseFee"] as Number).toDouble() + distance * (d["feePerKm"] as Number).toDouble(), "currencyISO" to "USD")
        },
        "/api/v3/payment/get_outstanding_ticket" to { _, _ -> mapOf("listBooking" to list("outstanding")) },
        "/api/v3/payment/pay_outstanding" to { p, _ -> store["outstanding"] = list("outstanding").filter { it["bookId"] !in (p["bookIds"] as List<*>) }; ok() },
        "/api/v3/topup_pax_wallet" to { p, _ ->
            @Suppress("UNCHECKED_CAST") val w = store["wallet"] as Json
            w["balance"] = (w["balance"] as Number).toDouble() + p["amount"].toString().toDouble()
            ok("balance" to w["balance"])
        },
        "/push" to { p, body -> mapOf("sent" to push(p["event"].toString(), json.readValue(body, Any::class.java))) },
    ) + list("inbox").associate { m -> "/api/v1/object/InboxContent/${m["id"]}" to { _: Json, _: String -> m } }

    // socket.io: event -> (client, data sent) -> ack answer
    private val events: Map<String, (SocketIOClient, Json) -> Any?> = mapOf(
        "register" to { c, q ->
            val u = user
            if ((q["userId"] == u["userId"] || q["phone"] == u["phone"]) && q["ime"] == u["imei"] && (q["fleetId"] ?: u["fleetId"]) == u["fleetId"]) {
                passengers.add(c)
                ok("info" to profile(), "rvsSetting" to store["rvsSetting"], "imagesUrl" to "$url/images/", "trackUrl" to "$url/track", "mapUrl" to url)
            } else mapOf("returnCode" to 3)
        },
        "getUserInfo" to { _, _ -> profile() },
        "getAllBookings" to { _, _ -> ok("data" to list("bookings")) },
        "listPromos" to { _, _ -> list("promotions").filter { it["listed"] != false }.let { ok("response" to it, "list" to it) } },
        // A promo code: 1 valid, 427 the profile must be verified first, 3 unknown
        "checkPromotionCode" to { _, q ->
            val code = q["promoCode"]?.toString().orEmpty()
            val promo = list("promotions").firstOrNull { it["promotionCode"].toString().equals(code, true) }
            mapOf("returnCode" to if (code.isEmpty()) 1 else if (promo == null) 3 else if (promo["requireVerify"] == true) 427 else 1,
                "response" to mapOf("promoCustomerType" to (promo?.get("promoCustomerType") ?: "")))
        },
        // A booking request, stored with a new id; an order (it names a merchant) is priced from the
        // merchant's menu, 21 when the merchant is unknown
        "rq" to { _, q ->
            val merchant = list("merchants").firstOrNull { it["merchantId"] == q["merchantId"] }
            if (q["merchantId"] == null) {
                @Suppress("UNCHECKED_CAST") val books = store["bookings"] as MutableList<Json>
                val book = LinkedHashMap(q).apply { this["bookId"] = "B${3000 + books.size}"; this["dispatchImmediate"] = false }
                books.add(book)
                mapOf("code" to true, "book" to book)
            } else if (merchant == null) mapOf("returnCode" to 21) else {
                val prices = list("menus").first { it["menuId"] == merchant["menuId"] }["items"] as List<Json>
                val total = (q["items"] as? List<Json>).orEmpty().sumOf { i -> (prices.first { it["itemId"] == i["itemId"] }["price"] as Number).toDouble() * i.int("quantity", 1) }
                val book = mapOf("bookId" to "F${list("bookings").size + 1}", "status" to 0, "jobType" to q["jobType"], "merchantId" to merchant["merchantId"],
                    "currencyISO" to "USD", "total" to total, "paymentType" to q["paymentType"], "destination" to q["destination"])
                store["bookings"] = list("bookings") + book
                ok("response" to book)
            }
        },
        "getFleetInfo" to { _, _ -> store["fleet"] },
        "editProfile" to { _, q -> user.putAll(q - "userId" - "token"); ok("response" to profile()) },
        "updateDeviceToken" to { _, q -> user["deviceToken"] = q["deviceToken"]; ok() },
        "logout" to { c, _ -> passengers.remove(c); ok() },
        "ack" to { _, _ -> ok() },
        "getListCard" to { _, _ ->
            @Suppress("UNCHECKED_CAST") val f = store["fleet"] as Json
            val d = store["defaultPayment"] as? Map<*, *>
            fun mark(m: Map<String, Any?>) = m + ("defaultCard" to (d?.get("type") == m["type"] && d?.get("localToken") == m["localToken"]))
            ok("credits" to (if (f["paymentByCard"] == true) list("cards") else emptyList()).map(::mark),
                "methods" to listOfNotNull(mapOf("type" to 2, "cardHolder" to "Cash"), if (f["wallet"] == true) mapOf("type" to 6, "cardHolder" to "Wallet") else null).map(::mark))
        },
        "setCardDefault" to { _, q -> store["defaultPayment"] = q; ok() },
        "readInbox" to { _, q -> list("inbox").filter { it["id"] == q["id"] }.forEach { it["read"] = true }; ok() },
        "chat" to { _, q -> chats().add((q + ("from" to "passenger")).toMutableMap()); ok("response" to q) },
        "change_payment_method" to { _, q ->
            if (q["paymentType"] != null) list("bookings").firstOrNull { it["bookId"] == q["bookId"] }?.set("paymentType", q["paymentType"])
            paymentMethods(q["bookId"])
        },
        "createCreditToken" to { _, q ->
            val card: Json = linkedMapOf("type" to 0, "cardHolder" to q["cardHolder"], "cardMask" to "XXXX" + q["cardNumber"].toString().takeLast(4),
                "localToken" to "tok-" + q["cardNumber"].toString().takeLast(4), "gateway" to q["gateway"])
            @Suppress("UNCHECKED_CAST") (store.getOrPut("cards") { ArrayList<Json>() } as MutableList<Json>).add(card)
            // the delivery settings' payment methods list it too
            @Suppress("UNCHECKED_CAST") val delivery = (store["fleet"] as Json)["deliverySetting"] as Json
            delivery["paymentMethods"] = (delivery["paymentMethods"] as? List<*>).orEmpty() + card
            ok("credit" to card)
        },
        "sos" to { _, _ -> ok() },
        "updateShareLocation" to { _, _ -> ok() },
        "search3rdLocation" to { _, q -> list("places").filter { it["address"].toString().contains(q["str"].toString(), true) } },
        "checkPromotion" to { _, q ->
            list("promotions").find { it["promotionCode"].toString().equals(q["promoCode"]?.toString(), true) }
                ?.let { ok("response" to it + ("promoCustomerType" to "")) } ?: mapOf("returnCode" to 2)
        },
    )

    /** Sends a server event (Map, List, String or a JSONObject's text) to every registered passenger; returns how many. */
    fun push(event: String, payload: Any): Int {
        val data = when (payload) {
            is Map<*, *>, is List<*>, is String, is Number, is Boolean -> payload
            else -> json.readValue(payload.toString(), Any::class.java)
        }
        // A booking push changes the stored booking too, as the back end would and as the app does:
        // one that ends it (or a cancel that succeeded) removes it; another stores its info (the booking,
        // but a stop of it for arrive, drop and point_pickup), status and destination (a pickup, sent as
        // the id alone, and a point pickup are status 2, a drop 3)
        val ends = setOf("cancel", "noDriver", "noShow", "incident", "canceledTrip", "merchantDenied")
        val m = if (data is String) mapOf("bookId" to data) else data as? Map<*, *>
        val info = m?.get("info") as? Map<*, *>
        val id = info?.get("bookId") ?: m?.get("bookId")
        val book = info?.takeIf { event !in setOf("arrive", "drop", "point_pickup") }
        if (id != null) synchronized(store) {
            if (event in ends || event == "cancelResult" && m?.get("returnCode") == 1) store["bookings"] = list("bookings").filter { it["bookId"] != id }
            else (list("bookings").find { it["bookId"] == id } ?: book?.let { linkedMapOf<String, Any?>().also { store["bookings"] = list("bookings") + it } })?.apply {
                book?.forEach { (k, v) -> put(k.toString(), v) }
                (mapOf("pickup" to 2, "point_pickup" to 2, "drop" to 3)[event] ?: m?.get("status"))?.let { put("status", it) }
                m?.get("destination")?.let { put("destination", it) }
            }
        }
        passengers.forEach { it.sendEvent(event, data) }
        return passengers.size
    }

    /** The driver of [bookId] sends [msg]: stored in the booking's chat and pushed as "chat"; returns how many got it. */
    fun chatAsDriver(bookId: String, msg: String): Int {
        val chat = mapOf("id" to "drv-${System.nanoTime()}", "bookId" to bookId, "msg" to msg, "from" to "driver", "time" to System.currentTimeMillis().toString())
        synchronized(store) { chats().add(chat.toMutableMap()) }
        return push("chat", chat)
    }

    @Suppress("UNCHECKED_CAST")
    private fun chats() = store.getOrPut("chats") { ArrayList<Json>() } as MutableList<Json>
    // A multipart upload is answered with the file's name
    private fun uploaded(body: String) = Regex("filename=\"([^\"]+)\"").find(body)?.groupValues?.get(1) ?: "file"

    /** Kilometres from [place]'s geo (longitude, latitude) to the lat and lng in [p]. */
    private fun km(place: Json, p: Json): Double {
        val geo = place["geo"] as List<*>
        val (lng1, lat1) = geo.map { Math.toRadians((it as Number).toDouble()) }
        val lat2 = Math.toRadians(p["lat"].toString().toDouble())
        val lng2 = Math.toRadians(p["lng"].toString().toDouble())
        val h = Math.pow(Math.sin((lat2 - lat1) / 2), 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2.0)
        return Math.round(12742 * Math.asin(Math.sqrt(h)) * 100) / 100.0
    }

    fun stop() {
        http.stop(0)
        io.stop()
    }

    private fun params(query: String?, body: String): Json {
        val p: Json = LinkedHashMap()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        form(query)
        @Suppress("UNCHECKED_CAST")
        if (body.trimStart().startsWith("{")) p.putAll(json.readValue(body, Map::class.java) as Json) else form(body)
        return p
    }

    /** Every stored image (avatars, ...) is served as one small grey picture. */
    private fun image(ex: HttpExchange) {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color(0x90A4AE); fillRect(0, 0, 64, 64) } }, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.use { it.write(png) }
    }

    private fun listen(port: Int) {
        http = HttpServer.create(InetSocketAddress(HOST, port), 0)
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().decodeToString()
            val multipart = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
            log.add(path to body.ifEmpty { ex.requestURI.rawQuery ?: "" })
            if (path.startsWith("/images/")) return@createContext image(ex)
            val handler = rest[path] ?: rest[path.substringBeforeLast('/') + "/*"]
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, answer) = try {
                when {
                    handler == null -> 404 to mapOf("error" to "not_found")
                    path.startsWith("/api/") && path != "/api/fleet/info" && token != user["token"] -> 401 to mapOf("error" to "invalid_request")
                    else -> 200 to synchronized(store) { handler(params(ex.requestURI.rawQuery, if (multipart) "" else body).apply { if (path !in rest) put("id", path.substringAfterLast('/')) }, body) }
                }
            } catch (f: Fail) {
                f.status to mapOf("error" to f.error)
            }
            val bytes = if (answer is Html) answer.text.toByteArray() else json.writeValueAsBytes(answer)
            ex.responseHeaders.add("Content-Type", if (answer is Html) "text/html" else "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        io = SocketIOServer(Configuration().apply {
            hostname = HOST; this.port = http.address.port + 1; bossThreads = 1; workerThreads = 2
        })
        io.addDisconnectListener { passengers.remove(it) }
        events.forEach { (name, handler) ->
            io.addEventListener(name, Any::class.java) { client, data, ack ->
                log.add(name to json.writeValueAsString(data))
                @Suppress("UNCHECKED_CAST")
                val answer = synchronized(store) { handler(client, data as? Json ?: LinkedHashMap()) }
                if (ack.isAckRequested) ack.sendAckData(answer ?: emptyMap<String, Any>())
            }
        }
        try {
            io.start()
        } catch (e: Exception) {
            http.stop(0)
            io.stop()
            throw e
        }
        http.start()
    }

    companion object {
        const val HOST = "127.0.0.1"

        /** Starts REST on [port] (0: a free one) and socket.io on port+1, serving the data in [dataFile]. */
        @Suppress("UNCHECKED_CAST")
        fun start(dataFile: File, port: Int = 0): StubServer {
            repeat(10) {
                val server = StubServer(ObjectMapper().readValue(dataFile, Map::class.java) as Json)
                try {
                    server.listen(port)
                    return server
                } catch (e: Exception) {
                    if (port != 0 || e !is BindException && e.cause !is BindException) throw e
                }
            }
            throw BindException("no free port pair")
        }

        /** The start command's server: args = data file [port, default 8080]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
            println("stub server: REST ${s.url}, socket.io ${s.socketUrl}")
        }
    }
}
