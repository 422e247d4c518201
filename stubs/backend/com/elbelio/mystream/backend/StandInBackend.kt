// Stands in for the app's backend (REST API + chat WebSocket), which can't be had here.
package com.elbelio.mystream.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import okio.Buffer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves the REST API under /api/, the chat under /chat/{slug} and a plain picture of each sticker under
 * /stickers/ from its own in-memory state,
 * seeded from seedFile. A provider token from social sign-in is taken as the identity: the same
 * provider token always finds the same user. All state is guarded by one lock.
 */
class StandInBackend(seedFile: File = File("stubs/backend/seed.json")) {

    private class Account(val id: String, val uuid: String, val name: String, val picture: String, var coin: Int) {
        var banMessage: String? = null
    }

    /** path: where this backend serves the sticker's picture, one solid colour (0xRRGGBB). */
    private class Sticker(val uuid: String, val price: Int, val path: String, val color: Int)

    private class Broadcast(val slug: String, val title: String, var status: String, val userUuid: String,
                            var totalCoin: Int, val previewUrl: String, val rtmpUrl: String, val stickers: List<Sticker>)

    private val lock = Any()
    private val server = MockWebServer()
    // MockWebServer logs every request at INFO; kept in a field so the level setting isn't collected.
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val accounts = LinkedHashMap<String, Account>()          // by uuid
    private val providerAccounts = HashMap<String, String>()          // "facebook:<provider token>" -> uuid
    private val sessions = HashMap<String, String>()                  // app token -> uuid
    private val broadcasts = LinkedHashMap<String, Broadcast>()       // by slug
    private val followings = HashMap<String, LinkedHashSet<String>>() // uuid -> followed uuids
    private val usedPurchases = HashSet<String>()
    private val chats = ArrayList<Chat>()                             // open chat sockets
    private val productCoins = mapOf(
            "stone_35" to 98 + 0, "stone_99" to 278 + 12, "stone_179" to 502 + 38,
            "stone_349" to 978 + 87, "stone_699" to 1958 + 197, "stone_1050" to 2940 + 385,
            "stone_2500" to 7000 + 1050, "stone_4900" to 13720 + 2470, "stone_8700" to 24360 + 4875)
    private var signUps = 0
    private var failNextCode = 0
    private var port = 0

    init {
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        for (element in seed.getAsJsonArray("users")) {
            val u = element.asJsonObject
            accounts[u.str("uuid")] = Account(u.str("id"), u.str("uuid"), u.str("display_name"),
                    u.str("profile_picture_url"), u.int("coin"))
        }
        for (element in seed.getAsJsonArray("broadcasts")) {
            val b = element.asJsonObject
            val stickers = b.getAsJsonArray("stickers").map {
                val s = it.asJsonObject
                Sticker(s.str("uuid"), s.int("price"), s.str("file_url"), s.str("color").removePrefix("#").toInt(16))
            }
            broadcasts[b.str("slug")] = Broadcast(b.str("slug"), b.str("title"), b.str("status"), b.str("user_uuid"),
                    b.int("total_coin"), b.str("preview_upload_url"), b.str("rtmp_live_url"), stickers)
        }
    }

    /** Starts serving on 127.0.0.1 at a free port and returns the API base URL. */
    fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                    try {
                        route(request)
                    } catch (e: Exception) {
                        answer(500, codeOnly("internal_error"))
                    }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        port = server.port
        return "http://127.0.0.1:$port/api/"
    }

    fun shutdown() {
        server.shutdown()
    }

    fun coinOf(uuid: String): Int = synchronized(lock) { accounts[uuid]?.coin ?: error("no user $uuid") }

    /** From now on the user's profile answers user_temporary_banned with this message. */
    fun ban(uuid: String, message: String) {
        synchronized(lock) { (accounts[uuid] ?: error("no user $uuid")).banMessage = message }
    }

    fun setStatus(slug: String, status: String) {
        synchronized(lock) { (broadcasts[slug] ?: error("no broadcast $slug")).status = status }
    }

    /** The next REST answer is this HTTP error with body {"code":"internal_error"}. */
    fun failNext(code: Int) {
        synchronized(lock) { failNextCode = code }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val parts = (request.path ?: "/").substringBefore('?').trim('/').split('/')
        val body = readBody(request)
        synchronized(lock) {
            val caller = accountOf(request)
            if (parts.size == 2 && parts[0] == "chat") return openChat(parts[1], caller, request)
            if (parts.size == 2 && parts[0] == "stickers") return stickerPicture(parts[1])
            if (parts[0] != "api") return answer(404, codeOnly("not_found"))
            if (failNextCode != 0) {
                val code = failNextCode
                failNextCode = 0
                return answer(code, codeOnly("internal_error"))
            }
            val p = parts.drop(1)
            return when ("${request.method} ${p.size}") {
                "POST 2" -> when {
                    p == listOf("auth", "facebook") -> signIn("facebook", body.str("token"))
                    p == listOf("auth", "twitter") -> signIn("twitter", body.str("token"))
                    else -> notFound()
                }
                "GET 1" -> if (p[0] == "me") me(caller) else notFound()
                "GET 2" -> when {
                    p == listOf("broadcasts", "featured") -> featured()
                    p == listOf("me", "followings") -> authed(caller) { a ->
                        answer(200, obj("data" to JsonArray().apply { followingsOf(a.uuid).forEach { add(it) } }))
                    }
                    p[0] == "broadcasts" -> broadcasts[p[1]]?.let { answer(200, broadcastJson(it)) } ?: notFound()
                    else -> notFound()
                }
                "GET 3" -> if (p[0] == "broadcasts" && p[2] == "stickers") stickers(p[1]) else notFound()
                "POST 3" -> when {
                    p[0] == "broadcasts" && p[2] == "stickers" -> authed(caller) { sendSticker(it, p[1], body) }
                    p[0] == "users" && p[2] == "follow" -> authed(caller) { follow(it, p[1], true) }
                    else -> notFound()
                }
                "DELETE 3" -> if (p[0] == "users" && p[2] == "follow") authed(caller) { follow(it, p[1], false) } else notFound()
                "POST 1" -> if (p[0] == "topup") authed(caller) { topup(it, body) } else notFound()
                else -> notFound()
            }
        }
    }

    private fun signIn(provider: String, providerToken: String): MockResponse {
        if (providerToken.isBlank()) return answer(400, codeOnly("internal_error"))
        val uuid = providerAccounts.getOrPut("$provider:$providerToken") {
            signUps++
            val account = Account((accounts.size + 1).toString(), UUID.randomUUID().toString(), "User $signUps", "", 100)
            accounts[account.uuid] = account
            account.uuid
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = uuid
        return answer(200, obj("token" to token))
    }

    private fun me(caller: Account?): MockResponse = when {
        caller == null -> answer(200, obj("type" to "error", "code" to "invalid_token"))
        caller.banMessage != null -> answer(200, banned(caller))
        else -> answer(200, profile(caller).apply { addProperty("type", "user") })
    }

    private fun featured(): MockResponse {
        val items = JsonArray()
        broadcasts.values.sortedBy { if (it.status == "active") 0 else 1 }.forEach { items.add(broadcastJson(it)) }
        return answer(200, obj("items" to items))
    }

    private fun stickers(slug: String): MockResponse {
        val b = broadcasts[slug] ?: return notFound()
        val data = JsonArray()
        for (s in b.stickers) {
            val url = fileUrl(s)
            data.add(obj("uuid" to s.uuid, "price" to s.price, "upload" to obj("file_url" to url),
                    "webpUpload" to obj("file_url" to url), "previewUpload" to obj("file_url" to url)))
        }
        return answer(200, obj("data" to data))
    }

    /** A 64x64 PNG in the sticker's colour. */
    private fun stickerPicture(name: String): MockResponse {
        val sticker = broadcasts.values.flatMap { it.stickers }.find { it.path == "/stickers/$name" } ?: return notFound()
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { sticker.color }, 0, 64)
        val png = Buffer()
        ImageIO.write(image, "png", png.outputStream())
        return MockResponse().setHeader("Content-Type", "image/png").setBody(png)
    }

    private fun sendSticker(a: Account, slug: String, body: JsonObject): MockResponse {
        val b = broadcasts[slug] ?: return notFound()
        val sticker = b.stickers.find { it.uuid == body.str("sticker_uuid") } ?: return notFound()
        val amount = body.int("amount")
        if (amount < 1) return answer(400, obj("status" to 400, "code" to "invalid_amount"))
        val cost = sticker.price * amount
        if (a.coin < cost) {
            return answer(402, obj("status" to 402, "code" to "insufficient_coin",
                    "message" to "Not enough coins: $cost needed, ${a.coin} left."))
        }
        a.coin -= cost
        b.totalCoin += cost
        val url = fileUrl(sticker)
        val meta = obj("preview_sticker" to url, "webp_sticker" to url,
                "send_amount" to amount).toString()
        sendTo(chats.filter { it.slug == slug }, obj("type" to "message", "eventType" to "sticker", "style" to "sticker",
                "body" to "", "meta" to meta, "user" to chatUser(a)))
        sendTo(chats.filter { it.slug == slug && it.uuid == a.uuid },
                obj("type" to "self-sticker", "eventType" to "sticker", "user" to chatUser(a, coin = true), "meta" to meta))
        return answer(200, obj("status" to 200, "coin" to a.coin))
    }

    private fun follow(a: Account, uuid: String, follow: Boolean): MockResponse {
        val target = accounts[uuid] ?: return notFound()
        val set = followings.getOrPut(a.uuid) { LinkedHashSet() }
        if (follow) set.add(uuid) else set.remove(uuid)
        val event = if (follow) "following" else "unfollowing"
        sendTo(chats.filter { it.uuid == a.uuid }, obj("type" to "self-$event", "eventType" to event, "user" to chatUser(target)))
        return answer(200, obj("status" to 200))
    }

    private fun topup(a: Account, body: JsonObject): MockResponse {
        val coins = productCoins[body.str("product_id")] ?: return answer(400, obj("status" to 400, "code" to "unknown_product"))
        val purchaseToken = body.str("token")
        if (purchaseToken.isEmpty()) return answer(400, obj("status" to 400, "code" to "invalid_purchase"))
        if (!usedPurchases.add(purchaseToken)) return answer(409, obj("status" to 409, "code" to "purchase_already_used"))
        a.coin += coins
        sendTo(chats.filter { it.uuid == a.uuid },
                obj("type" to "self-coin", "eventType" to "coin", "user" to chatUser(a, coin = true)))
        return answer(200, obj("status" to 200, "coin" to a.coin))
    }

    private fun openChat(slug: String, caller: Account?, request: RecordedRequest): MockResponse = when {
        broadcasts[slug] == null -> notFound()
        caller == null -> answer(401, codeOnly("invalid_token"))
        caller.banMessage != null -> answer(403, banned(caller))
        !"websocket".equals(request.getHeader("Upgrade"), ignoreCase = true) -> answer(400, codeOnly("websocket_expected"))
        else -> MockResponse().withWebSocketUpgrade(Chat(slug, caller.uuid))
    }

    /** One open chat socket: its broadcast and its user (from the upgrade request's token). */
    private inner class Chat(val slug: String, val uuid: String) : WebSocketListener() {
        var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                socket = webSocket
                chats.add(this)
                val joiner = accounts.getValue(uuid)
                val selfJoin = obj("type" to "self-join", "eventType" to "joined", "user" to chatUser(joiner, coin = true))
                webSocket.send(selfJoin.toString())
                val here = chats.filter { it.slug == slug }
                val viewers = here.map { it.uuid }.distinct().size
                val totalCoin = broadcasts.getValue(slug).totalCoin
                for (other in here) {
                    if (other === this) continue
                    val join = obj("type" to "join", "eventType" to "joined", "user" to chatUser(joiner, fullname = true),
                            "count" to viewers, "totalCoin" to totalCoin, "follow" to followingsOf(other.uuid).contains(uuid))
                    other.socket?.send(join.toString())
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val comment = try {
                JsonParser.parseString(text).asJsonObject.str("comment")
            } catch (e: Exception) {
                ""
            }
            if (comment.isBlank()) return
            synchronized(lock) {
                sendTo(chats.filter { it.slug == slug }, obj("type" to "message", "eventType" to "comment", "style" to "default",
                        "body" to comment, "user" to chatUser(accounts.getValue(uuid)), "comment" to obj("text" to comment)))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            leave()
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() {
            synchronized(lock) { chats.remove(this) }
        }
    }

    // --- helpers (callers hold the lock) ---

    private fun accountOf(request: RecordedRequest): Account? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return sessions[token]?.let { accounts[it] }
    }

    private fun authed(caller: Account?, action: (Account) -> MockResponse): MockResponse = when {
        caller == null -> answer(401, codeOnly("invalid_token"))
        caller.banMessage != null -> answer(403, banned(caller))
        else -> action(caller)
    }

    private fun fileUrl(s: Sticker) = "http://127.0.0.1:$port${s.path}"

    private fun followingsOf(uuid: String): Set<String> = followings[uuid] ?: emptySet()

    private fun sendTo(targets: List<Chat>, frame: JsonObject) {
        val text = frame.toString()
        targets.forEach { it.socket?.send(text) }
    }

    /** REST (Gson) user keys. */
    private fun profile(a: Account) = obj("id" to a.id, "uuid" to a.uuid, "display_name" to a.name,
            "profile_picture_url" to a.picture, "coin" to a.coin)

    /** Chat (Jackson) user keys; coin only for the user's own events, fullname only in join rows. */
    private fun chatUser(a: Account, coin: Boolean = false, fullname: Boolean = false): JsonObject {
        val user = obj("id" to a.id, "uuid" to a.uuid, "displayName" to a.name, "profilePictureUrl" to a.picture)
        if (coin) user.addProperty("coin", a.coin)
        if (fullname) user.addProperty("fullname", a.name)
        return user
    }

    private fun broadcastJson(b: Broadcast) = obj("slug" to b.slug, "title" to b.title, "status" to b.status,
            "chat_url" to "ws://127.0.0.1:$port/chat/${b.slug}", "preview_upload_url" to b.previewUrl,
            "rtmp_live_url" to b.rtmpUrl, "user_uuid" to b.userUuid, "user" to accounts[b.userUuid]?.let { profile(it) })

    private fun banned(a: Account) = obj("type" to "error", "code" to "user_temporary_banned", "message" to a.banMessage)

    private fun notFound() = answer(404, codeOnly("not_found"))

    private fun codeOnly(code: String) = obj("code" to code)

    private fun answer(code: Int, body: JsonObject): MockResponse = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun readBody(request: RecordedRequest): JsonObject = try {
        JsonParser.parseString(request.body.readUtf8()).asJsonObject
    } catch (e: Exception) {
        JsonObject()
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((key, value) in pairs) when (value) {
            null -> o.add(key, JsonNull.INSTANCE)
            is JsonElement -> o.add(key, value)
            is Number -> o.addProperty(key, value)
            is Boolean -> o.addProperty(key, value)
            else -> o.addProperty(key, value.toString())
        }
        return o
    }

    private fun JsonObject.str(key: String): String = try {
        get(key).asString
    } catch (e: Exception) {
        ""
    }

    private fun JsonObject.int(key: String): Int = try {
        get(key).asInt
    } catch (e: Exception) {
        0
    }
}
