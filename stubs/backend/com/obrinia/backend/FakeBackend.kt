// Stand-in for the app's backend: not part of the app. A small HTTP server on loopback, run
// in-process by the tests and the start, that serves every endpoint of RequestAPI under /api/ and
// the geocoding path MapboxGeocoding calls, from the in-memory state seeded by Seed.kt.
package com.obrinia.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class FakeBackend {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private var executor: ExecutorService? = null
    private val random = SecureRandom()

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/api/"
    val mapboxToken: String = "pk." + randomHex(24)
    private val filesUrl = baseUrl + "files/"

    // In-memory state, readable by the tests.
    val users = Seed.users(filesUrl)
    val categories = Seed.categories()
    val subCategories = Seed.subCategories()
    val countries = Seed.countries()
    val states = Seed.states()
    val cities = Seed.cities()
    val merchants = Seed.merchants(filesUrl)
    val reviews = Seed.reviews()
    val offers = Seed.offers()
    val questions = Seed.questions()
    val materials = Seed.materials(filesUrl)
    val transactions = Seed.transactions()
    /** Device tokens by internal user id. */
    val deviceTokens = HashMap<Int, MutableSet<String>>()
    /** Access codes by UID, issued by validate-uid (no password yet) and forgot-password; save-password takes each once. */
    val accessCodes = HashMap<String, String>()
    /** Served bytes by file name, at baseUrl + "files/" + name. */
    val files = HashMap<String, ByteArray>()
    /** Bearer tokens (user-details, user-upgrade) and access tokens (the rest) issued at login. */
    val bearerTokens = HashMap<String, User>()
    val accessTokens = HashMap<String, User>()
    private var fileCount = 0

    init {
        val png = Base64.getDecoder().decode(Seed.PNG_BASE64)
        files["seed.png"] = png
        files["guide.pdf"] = "%PDF-1.4\n%%EOF\n".toByteArray()
        files["points.pdf"] = "%PDF-1.4\n%%EOF\n".toByteArray()
        files["pitch.ppt"] = "presentation".toByteArray()
        server.createContext("/") { handle(it) }
    }

    fun start(): FakeBackend {
        executor = Executors.newFixedThreadPool(4)
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
        if (System.getProperty(API_URL) == baseUrl) System.clearProperty(API_URL)
        if (System.getProperty(MAPBOX_TOKEN) == mapboxToken) System.clearProperty(MAPBOX_TOKEN)
    }

    /** Points the app's Retrofit clients and SearchFilterActivity's Mapbox token at this server. */
    fun setSystemProperties(): FakeBackend {
        System.setProperty(API_URL, baseUrl)
        System.setProperty(MAPBOX_TOKEN, mapboxToken)
        return this
    }

    companion object {
        const val API_URL = "obrinia.apiUrl"
        const val MAPBOX_TOKEN = "obrinia.mapboxToken"
        const val INVALID_TOKEN = "Invalid token"

        /** Starts a backend and sets the system properties the app reads. */
        fun startForApp(): FakeBackend = FakeBackend().start().setSystemProperties()
    }

    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun reply(json: JsonObject, code: Int = 200) = Reply(code, json.toString().toByteArray())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path, query(exchange.requestURI.rawQuery), exchange.requestHeaders, body)
            }
        } catch (e: Exception) {
            reply(obj("success" to false, "message" to e.toString(), "error_msg" to e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, headers: Headers, raw: ByteArray): Reply {
        // The endpoint segment captured as group 1 is never used and an /api prefix is also
        // accepted, while Mapbox chooses the data set it searches by that segment.
        Regex("(?:/api)?/geocoding/v5/([^/]+)/(.+)\\.json").matchEntire(path)?.let {
            return geocode(it.groupValues[2], q)
        }
        if (!path.startsWith("/api/")) return reply(obj("message" to "Not found"), 404)
        val p = path.removePrefix("/api/")
        val b = body(raw)
        val bearer = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (method == "GET") return when {
            p == "user-details/false" -> userDetails(bearer)
            p.startsWith("files/") -> file(p.removePrefix("files/"))
            p.startsWith("profile-image/") -> profileImage(p.substringAfter('/').toIntOrNull())
            p.startsWith("wallet-balance/") -> walletBalance(p.substringAfter('/').toIntOrNull())
            p.startsWith("transactions/user/") -> userTransactions(p.substringAfterLast('/').toIntOrNull())
            p.startsWith("validate-email/") -> validateEmail(p.substringAfter('/'))
            else -> reply(obj("message" to "Not found"), 404)
        }
        return when (p) {
            "validate-uid" -> validateUid(b)
            "user-login" -> userLogin(b)
            "forgot-password" -> forgotPassword(b)
            "save-password" -> savePassword(b)
            "device-token/add" -> addDeviceToken(b)
            "change-user-password" -> changePassword(b)
            "get-quiz-question" -> getQuiz(q)
            "update-quiz-data" -> updateQuiz(b)
            "get-countries" -> list(q["accessToken"], "countries", countries.map { obj("id" to it.id, "name" to it.name) })
            "get-states" -> list(q["accessToken"], "states", states.filter { it.countryId == q["country_id"]?.toIntOrNull() }
                .map { obj("id" to it.id, "name" to it.name, "country_id" to it.countryId) })
            "get-cities" -> list(q["accessToken"], "cities", cities.filter { it.stateId == q["state_id"]?.toIntOrNull() }
                .map { obj("id" to it.id, "name" to it.name, "state_id" to it.stateId, "latitude" to it.latitude, "longitude" to it.longitude) })
            "get-main-categories" -> list(q["accessToken"], "category_list", categories.map { obj("id" to it.id, "name" to it.name) })
            "get-sub-categories" -> list(q["accessToken"], "sub_category_list", subCategories.filter { it.categoryId == q["id"]?.toIntOrNull() }
                .map { obj("id" to it.id, "name" to it.name, "parent_id" to it.categoryId) })
            "add-merchant" -> addMerchant(b)
            "save-signature" -> saveSignature(b)
            "update-profile-image" -> updateProfileImage(b)
            "update-user" -> updateUser(b)
            "user-upgrade" -> userUpgrade(bearer, b)
            "uploads" -> upload(b)
            "get-merchants" -> getMerchants(q)
            "get-offers" -> getOffers(q)
            "merchants-list/category" -> categoryMerchants(b)
            "get-all-merchants" -> allMerchants(b)
            "get-merchant-details" -> merchantDetails(q)
            "get-reviews" -> getReviews(q)
            "add-review" -> addReview(b)
            "get-marketing-material" -> marketingMaterial(q)
            else -> reply(obj("message" to "Not found"), 404)
        }
    }

    // ------------------------------------------------------------ users and passwords

    private fun userByUid(uid: String?) = users.find { it.uid == uid?.trim() }

    private fun validateUid(b: JsonObject): Reply {
        val user = userByUid(b.str("uid")) ?: return reply(obj("success" to false, "message" to "This UID is not registered"), 404)
        val code = if (user.password == null) issueCode(user) else ""
        return reply(obj("success" to true, "code" to code, "password_exists" to (user.password != null), "message" to "UID verified"))
    }

    private fun userLogin(b: JsonObject): Reply {
        val user = userByUid(b.str("uid")) ?: return reply(obj("success" to false, "message" to "This UID is not registered"), 404)
        if (user.password == null || user.password != b.str("password"))
            return reply(obj("success" to false, "message" to "Invalid password"), 401)
        val token = randomHex(40)
        val accessToken = randomHex(32)
        bearerTokens[token] = user
        accessTokens[accessToken] = user
        val success = obj("token" to token, "accessToken" to accessToken, "vie_consultant" to user.isConsultant)
        return reply(obj("success" to success, "message" to "Login successful"))
    }

    private fun forgotPassword(b: JsonObject): Reply {
        val user = userByUid(b.str("uid")) ?: return reply(obj("success" to false, "message" to "This UID is not registered"), 404)
        return reply(obj("success" to true, "code" to issueCode(user), "password_exists" to (user.password != null)))
    }

    private fun issueCode(user: User): String {
        val code = (10000000 + random.nextInt(90000000)).toString()
        accessCodes[user.uid] = code
        return code
    }

    private fun savePassword(b: JsonObject): Reply {
        val code = b.str("token")
        val uid = accessCodes.entries.find { it.value == code }?.key
            ?: return reply(obj("success" to false, "message" to "The access token is invalid or already used"), 400)
        val password = b.str("password")
        if (password.isNullOrBlank()) return reply(obj("success" to false, "message" to "The password is required"), 422)
        userByUid(uid)!!.password = password
        accessCodes.remove(uid)
        return reply(obj("success" to true, "message" to "Password saved, please log in"))
    }

    private fun changePassword(b: JsonObject): Reply {
        val user = users.find { it.email.equals(b.str("email"), true) }
        val newPassword = b.str("new_password")
        val error = when {
            user == null -> "User not found"
            user.password == null || user.password != b.str("old_password") -> "The old password is incorrect"
            newPassword.isNullOrBlank() -> "The new password is required"
            else -> null
        }
        if (error != null) return reply(obj("success" to false, "success_msg" to "", "error_msg" to error))
        user!!.password = newPassword
        return reply(obj("success" to true, "success_msg" to "Password changed successfully", "error_msg" to ""))
    }

    private fun userJson(u: User) = obj(
        "id" to u.id, "uid" to u.uid, "first_name" to u.firstName, "last_name" to u.lastName, "email" to u.email,
        "phone" to u.phone, "user_role" to u.role, "shipping_address" to u.shipping, "billing_address" to u.billing
    )

    private fun userDetails(bearer: String?): Reply {
        val user = bearerTokens[bearer] ?: return reply(obj("success" to false, "message" to "Unauthenticated."), 401)
        return reply(obj("success" to true, "message" to "", "user" to userJson(user)))
    }

    private fun userUpgrade(bearer: String?, b: JsonObject): Reply {
        val user = bearerTokens[bearer] ?: return reply(obj("success" to false, "message" to "Unauthenticated."), 401)
        fun address(kind: String) = obj(
            "address" to b.str("${kind}_address"), "city" to b.str("${kind}_city"), "state" to b.str("${kind}_state"),
            "zip" to b.str("${kind}_zip"), "country" to b.str("${kind}_country"), "phone" to (b.str("phone") ?: user.phone)
        )
        user.shipping = address("shipping")
        user.billing = address("billing")
        b.str("user_role")?.let { user.role = it }
        return reply(obj("success" to userJson(user), "message" to "User upgraded"))
    }

    private fun updateUser(b: JsonObject): Reply {
        val user = users.find { it.email.equals(b.str("email"), true) }
            ?: return reply(obj("success" to false, "error_msg" to "User not found"))
        val first = b.str("first_name")
        val last = b.str("last_name")
        val phone = b.str("phone")
        if (first.isNullOrBlank() || last.isNullOrBlank() || phone.isNullOrBlank())
            return reply(obj("success" to false, "error_msg" to "First name, last name and phone are required"))
        user.firstName = first
        user.lastName = last
        user.phone = phone
        return reply(obj("success" to true, "success_msg" to "Profile updated successfully", "user" to userJson(user)))
    }

    private fun addDeviceToken(b: JsonObject): Reply {
        val user = users.find { it.id == b.int("user_id") }
        val token = b.str("device_token")
        if (user == null || token.isNullOrBlank()) return reply(obj("success" to false, "error_msg" to "Unknown user or empty token"))
        deviceTokens.getOrPut(user.id) { LinkedHashSet() }.add(token)
        return reply(obj("success" to true, "success_msg" to "Device token saved"))
    }

    private fun validateEmail(email: String): Reply {
        val used = users.any { it.email.equals(email, true) } || merchants.any { it.email.equals(email, true) }
        return reply(obj("success" to used, "message" to if (used) "This email is already registered" else "This email is available"))
    }

    // ------------------------------------------------------------ quiz

    private fun quizJson(u: User, success: Boolean = true, error: String = "") = obj(
        "success" to success, "error_msg" to error, "attempt" to u.quizAttempts, "result" to u.quizResult,
        "marks" to u.quizMarks,
        "question_list" to questions.map {
            obj("id" to it.id, "question" to it.question, "options" to it.options, "answers" to it.answers, "mark" to it.mark)
        }
    )

    private fun quizError() = obj(
        "success" to false, "error_msg" to INVALID_TOKEN, "question_list" to JsonArray(), "attempt" to 0, "result" to ""
    )

    private fun getQuiz(q: Map<String, String>): Reply {
        val user = accessTokens[q["accessToken"]]
        if (user == null || user.uid != q["uid"]) return reply(quizError())
        return reply(quizJson(user))
    }

    /** Marks are the sum of the marks of the questions sent as correct, out of all marks; pass at 80 of 100. */
    private fun updateQuiz(b: JsonObject): Reply {
        val user = accessTokens[b.str("accessToken")]
        if (user == null || user.uid != b.str("uid")) return reply(quizError())
        if (user.quizAttempts >= 3) return reply(quizJson(user, false, "No quiz attempts left"))
        val correct = b.ints("correct_question").toSet()
        val total = questions.sumOf { it.mark }
        val marks = questions.filter { it.id in correct }.sumOf { it.mark } * 100 / total
        user.quizAttempts++
        user.quizMarks = marks
        user.quizResult = if (marks >= 80) "Pass" else "Fail"
        return reply(quizJson(user))
    }

    private fun saveSignature(b: JsonObject): Reply {
        val user = accessTokens[b.str("accessToken")] ?: return reply(obj("success" to false, "error_msg" to INVALID_TOKEN))
        val path = store(b.str("signature"), "signature") ?: return reply(obj("success" to false, "error_msg" to "Invalid signature image"))
        user.signature = path
        return reply(obj("success" to true, "error_msg" to ""))
    }

    // ------------------------------------------------------------ files

    /** Decodes a data URI (or plain base64), keeps the bytes and returns the URL they are served at. */
    private fun store(data: String?, prefix: String): String? {
        if (data.isNullOrBlank()) return null
        val bytes = try {
            Base64.getMimeDecoder().decode(data.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (bytes.isEmpty()) return null
        val ext = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "png"
            bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
            bytes.size > 3 && String(bytes, 0, 4) == "%PDF" -> "pdf"
            else -> "bin"
        }
        val name = "$prefix-${++fileCount}.$ext"
        files[name] = bytes
        return filesUrl + name
    }

    private fun file(name: String): Reply {
        val bytes = files[name] ?: return reply(obj("message" to "Not found"), 404)
        val type = when (name.substringAfterLast('.')) {
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            "ppt" -> "application/vnd.ms-powerpoint"
            else -> "application/octet-stream"
        }
        return Reply(200, bytes, type)
    }

    private fun upload(b: JsonObject): Reply {
        accessTokens[b.str("accessToken")] ?: return reply(obj("success" to false, "error_msg" to INVALID_TOKEN))
        val type = b.str("type") ?: "file"
        val path = store(b.str("image"), type) ?: return reply(obj("success" to false, "error_msg" to "The file could not be read"))
        return reply(obj("success" to true, "error_msg" to "", "type" to type, "path" to path))
    }

    private fun updateProfileImage(b: JsonObject): Reply {
        val user = accessTokens[b.str("access_token")]
        if (user == null || user.id != b.int("user_id")) return reply(obj("success" to false, "error_msg" to INVALID_TOKEN))
        val path = store(b.str("image"), "profile") ?: return reply(obj("success" to false, "error_msg" to "The image could not be read"))
        user.profileImage = path
        return reply(obj("success" to true, "success_msg" to "Profile image updated", "profile" to obj("path" to path, "thumb_path" to path)))
    }

    private fun profileImage(id: Int?): Reply {
        val path = users.find { it.id == id }?.profileImage
            ?: return reply(obj("success" to false, "error_msg" to "No profile image"))
        return reply(obj("success" to true, "profile" to obj("user_id" to id, "path" to path, "thumb_path" to path)))
    }

    // ------------------------------------------------------------ wallet

    private fun walletBalance(id: Int?): Reply {
        if (users.none { it.id == id }) return reply(obj("success" to false, "error_msg" to "User not found"))
        val points = transactions.filter { it.userId == id }.sumOf { it.pointRedeemed.toInt() }
        return reply(obj("success" to true, "current_balance" to points.toString()))
    }

    private fun userTransactions(id: Int?): Reply {
        if (users.none { it.id == id }) return reply(obj("success" to false, "error_msg" to "User not found", "transactions" to JsonArray()))
        val list = transactions.filter { it.userId == id }.sortedByDescending { it.createdAt }.map { t ->
            val m = merchants.find { it.id == t.merchantId }
            obj(
                "id" to t.id, "category_id" to (m?.categoryId ?: 0), "bill_amount" to t.billAmount,
                "point_redeemed" to t.pointRedeemed, "amount_received" to t.amountReceived, "product_purchase" to t.product,
                "created_at" to t.createdAt, "merchant" to obj("id" to t.merchantId, "store_name" to (m?.storeName ?: ""))
            )
        }
        return reply(obj("success" to true, "error_msg" to "", "transactions" to list))
    }

    // ------------------------------------------------------------ lists behind an access token

    private fun list(token: String?, key: String, items: List<JsonObject>): Reply {
        if (accessTokens[token] == null) return reply(obj("success" to false, "error_msg" to INVALID_TOKEN, key to JsonArray()))
        return reply(obj("success" to true, "error_msg" to "", key to items))
    }

    private fun marketingMaterial(q: Map<String, String>): Reply {
        val ok = accessTokens[q["accessToken"]] != null
        fun of(type: Int) = if (!ok) JsonArray() else el(materials.filter { it.type == type }.map {
            obj(
                "id" to it.id, "type" to it.type, "name" to it.name, "created_at" to it.createdAt,
                if (type == 1) "video_url" to it.url else "file_path" to it.url
            )
        })
        return reply(obj(
            "success" to ok, "error_msg" to if (ok) "" else INVALID_TOKEN,
            "marketing_material" to obj("video" to of(1), "pdf" to of(2), "ppt" to of(3))
        ))
    }

    // ------------------------------------------------------------ merchants

    private fun average(m: Merchant): String {
        val ratings = reviews.filter { it.merchantId == m.id }.map { it.rating }
        return if (ratings.isEmpty()) "0" else String.format(Locale.US, "%.1f", ratings.average())
    }

    private fun merchantJson(m: Merchant, distanceKm: Double? = null): JsonObject {
        val city = cities.find { it.id == m.cityId }
        val region = states.find { it.id == m.stateId }
        val country = countries.find { it.id == m.countryId }
        val d = m.details
        fun place(key: String, names: (Int) -> String?) = d.int(key)?.let(names)
        val json = obj(
            "id" to m.id, "representative_id" to m.representativeId, "name" to m.name, "store_name" to m.storeName,
            "merchant_email" to m.email, "phone_number" to m.phone, "store_contactNumber" to m.phone,
            "category_id" to m.categoryId, "parent_category" to categories.find { it.id == m.categoryId }?.name,
            "merchant_profile" to m.imagePath, "main_path" to m.imagePath, "thumb_path" to m.imagePath,
            "latitude" to m.latitude?.toString(), "longitude" to m.longitude?.toString(),
            "status" to m.status, "is_active" to m.isActive, "created_at" to m.createdAt,
            "approval_date" to m.createdAt.takeIf { m.status == 1 }, "reject_date" to m.createdAt.takeIf { m.status == 2 },
            "activate_date" to m.createdAt.takeIf { m.status == 1 && m.isActive == 1 },
            "deactivate_date" to m.createdAt.takeIf { m.status == 1 && m.isActive == 2 },
            "zip" to m.zip, "corporate_zip" to d.str("corporate_zip"),
            "country" to country?.name, "state" to region?.name, "city" to city?.name,
            "corporate_country" to place("corporate_country") { id -> countries.find { it.id == id }?.name },
            "corporate_state" to place("corporate_state") { id -> states.find { it.id == id }?.name },
            "corporate_city" to place("corporate_city") { id -> cities.find { it.id == id }?.name },
            "average" to average(m)
        )
        if (distanceKm != null) json.addProperty("distance", String.format(Locale.US, "%.2f", distanceKm))
        return json
    }

    private fun reviewJson(r: Review): JsonObject {
        val u = users.find { it.id == r.userId }
        return obj(
            "id" to r.id, "user_id" to r.userId.toString(), "merchant_id" to r.merchantId, "rating" to r.rating,
            "review" to r.review, "status" to 1, "created_at" to r.createdAt, "first_name" to u?.firstName, "last_name" to u?.lastName
        )
    }

    private fun merchantDetailJson(m: Merchant, viewer: User): JsonObject {
        val json = merchantJson(m)
        for ((k, v) in m.details.entrySet()) if (!json.has(k)) json.add(k, v)
        val subs = subCategories.filter { it.id in m.subCategoryIds }
        val merchantReviews = reviews.filter { it.merchantId == m.id }.sortedByDescending { it.id }
        json.add("sub_categories", el(subs.map { it.name }))
        json.add("services", el(subs.map { obj("id" to it.id, "service_name" to it.name) }))
        json.add("reviews", el(merchantReviews.map { reviewJson(it) }))
        json.add("user_reviews", el(merchantReviews.filter { it.userId == viewer.id }.map { reviewJson(it) }))
        json.add("image_files", el(listOf(obj(
            "id" to m.id, "merchant_id" to m.id, "file_type" to "image", "path" to m.imagePath, "thumb_path" to m.imagePath,
            "created_at" to m.createdAt, "updated_at" to m.createdAt
        ))))
        if (!json.has("business_locations")) json.add("business_locations", JsonArray())
        val more = obj(
            "merchant_id" to String.format("MR%04d", m.id), "address" to m.address, "website_url" to m.website,
            "signature" to m.signature, "date_accept_terms" to m.createdAt, "is_deleted" to 0, "updated_at" to m.createdAt,
            "sponsored" to 0, "store_contact_number" to m.phone, "deactivate_reason" to null,
            "currency" to countries.find { it.id == m.countryId }?.currency
        )
        for ((k, v) in more.entrySet()) json.add(k, v)
        return json
    }

    private fun getMerchants(q: Map<String, String>): Reply {
        if (accessTokens[q["accessToken"]] == null)
            return reply(obj("success" to false, "error_msg" to INVALID_TOKEN, "merchant_list" to JsonArray()))
        val list = merchants.filter { it.representativeId == q["representative_id"] }.sortedByDescending { it.id }
        return reply(obj("success" to true, "error_msg" to "", "merchant_list" to list.map { merchantJson(it) }))
    }

    private fun merchantDetails(q: Map<String, String>): Reply {
        val user = accessTokens[q["access_token"]] ?: return reply(obj("success" to false, "error_msg" to INVALID_TOKEN))
        val m = merchants.find { it.id == q["merchant_id"]?.toIntOrNull() }
            ?: return reply(obj("success" to false, "error_msg" to "Merchant not found"))
        return reply(obj("success" to true, "error_msg" to "", "merchant" to merchantDetailJson(m, user)))
    }

    /** Stores the merchant as pending, owned by representative_id, at its city's coordinates. */
    private fun addMerchant(b: JsonObject): Reply {
        val owner = userByUid(b.str("representative_id"))
        val city = cities.find { it.id == b.int("city") }
        val email = b.str("corporate_email") ?: ""
        val error = when {
            owner == null -> "Unknown representative"
            b.str("store_name").isNullOrBlank() || b.str("name").isNullOrBlank() -> "Store name and name are required"
            categories.none { it.id == b.int("main_category_id") } -> "Unknown category"
            city == null || states.none { it.id == b.int("state") && it.id == city.stateId } -> "Unknown city or state"
            email.isNotEmpty() && (users.any { it.email.equals(email, true) } || merchants.any { it.email.equals(email, true) }) ->
                "This email is already registered"
            else -> null
        }
        if (error != null) return reply(obj("success" to false, "error_msg" to error))
        val details = JsonObject()
        for (k in listOf(
            "legal_business_name", "business_registration_number", "operating_business_name", "primary_contact_name",
            "title", "primary_contact_number", "corporate_email", "corporate_address", "corporate_country", "corporate_state",
            "corporate_city", "corporate_zip", "business_registration_file", "is_other_business_locations_available",
            "points_allocation", "working_hours"
        )) b.get(k)?.let { details.add(k, it) }
        val m = Merchant(
            (merchants.maxOfOrNull { it.id } ?: 0) + 1, owner!!.uid, b.str("name")!!, b.str("store_name")!!, email,
            b.str("phone_number") ?: "", b.str("address") ?: "", b.str("zip") ?: "", b.str("website_url"),
            b.int("main_category_id")!!, b.ints("sub_category_id"), states.first { it.id == city!!.stateId }.countryId,
            city!!.stateId, city.id, city.latitude, city.longitude, 0, 0, now(), b.str("image") ?: "", b.str("signature"), details
        )
        merchants.add(m)
        return reply(obj("success" to true, "error_msg" to "", "merchant_id" to m.id))
    }

    private fun distanceKm(lat: Double, lon: Double, m: Merchant): Double? {
        val mLat = m.latitude ?: return null
        val mLon = m.longitude ?: return null
        val r = Math.toRadians(1.0)
        val h = sin((mLat - lat) * r / 2).pow(2) + cos(lat * r) * cos(mLat * r) * sin((mLon - lon) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** Approved and active merchants matching the filters, nearest first, with their distance in km. */
    private fun listed(lat: Double, lon: Double, category: Int, subs: Set<Int>, keywords: String, nearOnly: Boolean) =
        merchants.filter { m ->
            val words = listOf(m.storeName, m.name, categories.find { it.id == m.categoryId }?.name, cities.find { it.id == m.cityId }?.name) +
                subCategories.filter { it.id in m.subCategoryIds }.map { it.name }
            m.status == 1 && m.isActive == 1 && (category == 0 || m.categoryId == category) &&
                (subs.isEmpty() || m.subCategoryIds.any { it in subs }) &&
                (keywords.isBlank() || words.any { it != null && it.contains(keywords.trim(), true) })
        }.mapNotNull { m -> distanceKm(lat, lon, m)?.let { Pair(m, it) } }
            .filter { !nearOnly || it.second <= Seed.NEAR_ME_MILES / 0.621371 }
            .sortedBy { it.second }

    private fun location(b: JsonObject): Pair<Double, Double>? {
        val lat = b.dbl("latitude") ?: return null
        val lon = b.dbl("longitude") ?: return null
        return Pair(lat, lon)
    }

    /** Explore and search: consultant_merchants are the ones user_id onboarded, merchants the others. */
    private fun categoryMerchants(b: JsonObject): Reply {
        val (lat, lon) = location(b) ?: return reply(obj("success" to false, "error_msg" to "Location is required"))
        val f = b.getAsJsonObject("filters") ?: JsonObject()
        val found = listed(lat, lon, f.int("category") ?: 0, f.ints("sub_category").toSet(), b.str("keywords") ?: "", f.bool("distance"))
        val (own, others) = found.partition { it.first.representativeId == b.str("user_id") }
        return reply(obj(
            "success" to true, "error_msg" to "",
            "merchants" to others.map { merchantJson(it.first, it.second) },
            "consultant_merchants" to own.map { merchantJson(it.first, it.second) }
        ))
    }

    /** View all: type "consultant" lists the merchants user_id onboarded, any other type the rest. */
    private fun allMerchants(b: JsonObject): Reply {
        val (lat, lon) = location(b) ?: return reply(obj("success" to false, "error_msg" to "Location is required"))
        val found = listed(lat, lon, b.getAsJsonObject("filters")?.int("category") ?: 0, emptySet(), "", false)
            .filter { (it.first.representativeId == b.str("user_id")) == (b.str("type") == "consultant") }
        return reply(obj("success" to true, "error_msg" to "", "merchant_list" to found.map { merchantJson(it.first, it.second) }))
    }

    /** Offers of approved, active merchants of the category within the near-me distance, still running. */
    private fun getOffers(q: Map<String, String>): Reply {
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return reply(obj("success" to false, "error_msg" to "Location is required", "offers" to JsonArray()))
        val near = listed(lat, lon, q["category_id"]?.toIntOrNull() ?: 0, emptySet(), "", true).map { it.first.id }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val list = offers.filter { it.merchantId in near && it.toDate >= today }.map { o ->
            obj(
                "id" to o.id, "title" to o.title, "image" to filesUrl + "seed.png", "from_date" to o.fromDate, "to_date" to o.toDate,
                "merchant_id" to o.merchantId, "merchant" to obj("store_name" to merchants.find { it.id == o.merchantId }?.storeName)
            )
        }
        return reply(obj("success" to true, "error_msg" to "", "offers" to list))
    }

    // ------------------------------------------------------------ reviews

    private fun getReviews(q: Map<String, String>): Reply {
        if (accessTokens[q["access_token"]] == null) return reply(obj("success" to false, "error_msg" to INVALID_TOKEN))
        val id = q["merchant_id"]?.toIntOrNull()
        if (merchants.none { it.id == id }) return reply(obj("success" to false, "error_msg" to "Merchant not found"))
        return reply(obj("success" to true, "error_msg" to "",
            "reviews" to reviews.filter { it.merchantId == id }.sortedByDescending { it.id }.map { reviewJson(it) }))
    }

    private fun addReview(b: JsonObject): Reply {
        val user = accessTokens[b.str("access_token")]
        val m = merchants.find { it.id == b.int("merchant_id") }
        val rating = b.int("rating") ?: 0
        val error = when {
            user == null || user.id != b.int("user_id") -> INVALID_TOKEN
            m == null -> "Merchant not found"
            rating !in 1..5 -> "Please give a rating from 1 to 5"
            else -> null
        }
        if (error != null) return reply(obj("success" to false, "error_msg" to error))
        reviews.add(Review((reviews.maxOfOrNull { it.id } ?: 0) + 1, user!!.id, m!!.id, rating, b.str("review") ?: "", now()))
        return reply(obj("success" to true, "success_msg" to "Review added", "average" to average(m)))
    }

    // ------------------------------------------------------------ geocoding

    /** Forward geocoding of a place name against the seed cities; 401 for a token this server did not issue. */
    private fun geocode(query: String, q: Map<String, String>): Reply {
        if (q["access_token"] != mapboxToken) return reply(obj("message" to "Not Authorized - Invalid Token"), 401)
        val text = query.trim()
        // Matches are only the seed cities whose name contains the trimmed text or is contained in
        // it, ignoring case, and all of them come back with relevance 1.0. Mapbox forward
        // geocoding searches its own place data worldwide, ranks features by a varying relevance
        // and returns at most limit of them, five by default. Options such as limit, proximity,
        // types and country therefore change nothing here. Empty text gives no features.
        val features = cities.filter { text.isNotEmpty() && (it.name.contains(text, true) || text.contains(it.name, true)) }.map { c ->
            val region = states.find { it.id == c.stateId }
            val country = countries.find { it.id == region?.countryId }
            val center = el(listOf(c.longitude, c.latitude))
            obj(
                "id" to "place.${c.id}", "type" to "Feature", "place_type" to listOf("place"), "relevance" to 1.0,
                "properties" to JsonObject(), "text" to c.name, "place_name" to "${c.name}, ${region?.name}, ${country?.name}",
                "center" to center, "geometry" to obj("type" to "Point", "coordinates" to center)
            )
        }
        return reply(obj(
            "type" to "FeatureCollection", "query" to text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() },
            "features" to features, "attribution" to "Seed cities of the test backend"
        ))
    }

    // ------------------------------------------------------------ helpers

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun randomHex(chars: Int): String {
        val bytes = ByteArray(chars / 2)
        random.nextBytes(bytes)
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    private fun body(raw: ByteArray): JsonObject = try {
        JsonParser.parseString(String(raw, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    } catch (e: Exception) {
        JsonObject()
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { add(it.first, el(it.second)) } }

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
        else -> JsonPrimitive(v.toString())
    }

    private fun JsonObject.value(k: String) = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(k: String): String? = value(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.int(k: String): Int? = str(k)?.trim()?.toDoubleOrNull()?.toInt()
    private fun JsonObject.dbl(k: String): Double? = str(k)?.trim()?.toDoubleOrNull()
    private fun JsonObject.bool(k: String): Boolean = str(k)?.toBoolean() ?: false
    private fun JsonObject.ints(k: String): List<Int> =
        (value(k) as? JsonArray)?.mapNotNull { if (it.isJsonPrimitive) it.asString.trim().toDoubleOrNull()?.toInt() else null } ?: emptyList()
}
