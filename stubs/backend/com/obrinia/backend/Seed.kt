// Stand-in for the app's backend: not part of the app. The seed state of the in-process server
// (FakeBackend) that the tests and the start run.
//
// Users (password "Secret@123" unless noted; "id" is the internal number the app keeps in
// UserDetails, the UID is what the user types):
//   id 1  UID 10000001  Nora Hale   user_role "user"            not a consultant (vie_consultant false)
//   id 2  UID 10000002  Sam Reed    "pc"                        quiz not taken (attempt 0, result "")
//   id 3  UID 10000003  Priya Shah  "consultant_user"           quiz passed (attempt 1, "Pass"), signed
//   id 4  UID 10000004  Leo Grant   "associate_user"            no password yet (validate-uid issues a code)
//   id 5  UID 10000005  Max Fold    "guest"                     consultant with a role RouteActivity refuses
//   id 6  UID 10000006  Ada Moss    "lbc"                       failed twice (attempt 2, "Fail")
// Every role but "user" logs in with vie_consultant true.
// Near location: London, NEAR_LAT / NEAR_LON. "Near me" means within NEAR_ME_MILES (25 miles).
// Geocoding knows the cities: London, Manchester, Edinburgh, Glasgow, Paris, Marseille.
// Categories 1..8 (Books, Clothing, Computers, Consultancy, Events, Gifts, Groceries, Health) in
// ExploreAdapter's cat_* order; sub-category ids are category id * 10 + 1 or 2.
// Merchants (status 0 pending, 1 approved, 2 rejected; is_active 0 approved, 1 active, 2 inactive):
//   1 Chapter One Books   Books      London     1/1  owner 10000003  reviews 5 and 4 (average 4.5)
//   2 Thread & Needle     Clothing   London     1/1  owner 10000003  review 3, one other location
//   3 Byte Repairs        Computers  London     1/0  owner 10000003
//   4 Green Basket        Groceries  London     0    owner 10000003
//   5 North Laptops       Computers  Manchester 1/1  owner 10000003  (far)
//   6 Old Town Gifts      Gifts      Edinburgh  2    owner 10000003  (far)
//   7 Quiet Pages         Books      London     1/2  owner 10000003
//   8 Rive Gauche Livres  Books      Paris      1/1  owner 10000002  (far)
//   9 City Pharmacy       Health     London     1/1  owner 10000002  review 4
//  10 Fit Hub             Health     London     1/1  owner 10000003
// Only approved and active merchants (1/1) are listed by explore, offers and search.
// Quiz: 20 questions of 5 marks; the answers are option positions, sorted. Pass at 80 of 100.
// Wallet: user 3 has three transactions (50 + 30 + 20 = 100 points), user 1 one (40), others none.
package com.obrinia.backend

import com.google.gson.JsonObject

class User(
    val id: Int, val uid: String, var password: String?, var firstName: String, var lastName: String,
    var email: String, var phone: String, var role: String,
    var quizAttempts: Int = 0, var quizResult: String = "", var quizMarks: Int = 0,
    var signature: String? = null, var profileImage: String? = null,
    var shipping: JsonObject = JsonObject(), var billing: JsonObject = JsonObject()
) {
    val isConsultant get() = role != "user"
}

class Category(val id: Int, val name: String)
class SubCategory(val id: Int, val categoryId: Int, val name: String)
class Country(val id: Int, val name: String, val currency: String)
class Region(val id: Int, val countryId: Int, val name: String)
class City(val id: Int, val stateId: Int, val name: String, val latitude: Double, val longitude: Double)

class Merchant(
    val id: Int, val representativeId: String, var name: String, var storeName: String, var email: String,
    var phone: String, var address: String, var zip: String, var website: String?, var categoryId: Int,
    var subCategoryIds: List<Int>, var countryId: Int, var stateId: Int, var cityId: Int,
    var latitude: Double?, var longitude: Double?, var status: Int, var isActive: Int,
    val createdAt: String, var imagePath: String, var signature: String?,
    /** Business and work details as the app sends them (legal_business_name, corporate_*, points_allocation, ...). */
    val details: JsonObject = JsonObject()
)

class Review(val id: Int, val userId: Int, val merchantId: Int, val rating: Int, val review: String, val createdAt: String)
class Offer(val id: Int, val merchantId: Int, val title: String, val fromDate: String, val toDate: String)
class Question(val id: Int, val question: String, val options: List<String>, val answers: List<Int>, val mark: Int = 5)
/** type: 1 video (url is the video id), 2 PDF, 3 presentation (url is the file). */
class Material(val id: Int, val type: Int, val name: String, val url: String, val createdAt: String)
class Transaction(
    val id: Int, val userId: Int, val merchantId: Int, val billAmount: String, val pointRedeemed: String,
    val amountReceived: String, val product: String, val createdAt: String
)

object Seed {
    const val PASSWORD = "Secret@123"
    const val NEAR_LAT = 51.5074
    const val NEAR_LON = -0.1278
    const val NEAR_ME_MILES = 25.0

    /** A 1x1 grey PNG served for every seed picture. */
    const val PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYOXMmAAOaAcwPZWQaAAAAAElFTkSuQmCC"

    fun users(files: String): MutableList<User> {
        fun u(id: Int, first: String, last: String, role: String, password: String? = PASSWORD) =
            User(id, "1000000$id", password, first, last, "${first.lowercase()}.${last.lowercase()}@example.com",
                "07123456$id$id", role).apply {
                shipping = address("$id High Street", phone)
                billing = address("$id High Street", phone)
            }
        return mutableListOf(
            u(1, "Nora", "Hale", "user").apply { profileImage = files + "seed.png" },
            u(2, "Sam", "Reed", "pc"),
            u(3, "Priya", "Shah", "consultant_user").apply {
                quizAttempts = 1; quizResult = "Pass"; quizMarks = 90
                signature = files + "seed.png"; profileImage = files + "seed.png"
            },
            u(4, "Leo", "Grant", "associate_user", null),
            u(5, "Max", "Fold", "guest"),
            u(6, "Ada", "Moss", "lbc").apply { quizAttempts = 2; quizResult = "Fail"; quizMarks = 60 }
        )
    }

    private fun address(street: String, phone: String) = JsonObject().apply {
        addProperty("address", street); addProperty("city", "London"); addProperty("state", "England")
        addProperty("zip", "10001"); addProperty("country", "United Kingdom"); addProperty("phone", phone)
    }

    fun categories() = mutableListOf(
        Category(1, "Books"), Category(2, "Clothing"), Category(3, "Computers"), Category(4, "Consultancy"),
        Category(5, "Events"), Category(6, "Gifts"), Category(7, "Groceries"), Category(8, "Health")
    )

    fun subCategories(): MutableList<SubCategory> {
        val names = listOf(
            "Fiction", "Textbooks", "Menswear", "Womenswear", "Laptops", "Repairs", "Legal", "Finance",
            "Weddings", "Concerts", "Flowers", "Toys", "Organic", "Bakery", "Pharmacy", "Fitness"
        )
        return names.mapIndexed { i, n -> SubCategory((i / 2 + 1) * 10 + i % 2 + 1, i / 2 + 1, n) }.toMutableList()
    }

    fun countries() = mutableListOf(Country(1, "United Kingdom", "GBP"), Country(2, "France", "EUR"))

    fun states() = mutableListOf(
        Region(1, 1, "England"), Region(2, 1, "Scotland"), Region(3, 2, "Ile-de-France"), Region(4, 2, "Provence")
    )

    fun cities() = mutableListOf(
        City(1, 1, "London", 51.5074, -0.1278), City(2, 1, "Manchester", 53.4808, -2.2426),
        City(3, 2, "Edinburgh", 55.9533, -3.1883), City(4, 2, "Glasgow", 55.8642, -4.2518),
        City(5, 3, "Paris", 48.8566, 2.3522), City(6, 4, "Marseille", 43.2965, 5.3698)
    )

    fun merchants(files: String): MutableList<Merchant> {
        val cityArea = mapOf(1 to Pair(1, 1), 2 to Pair(1, 1), 3 to Pair(1, 2), 5 to Pair(2, 3))
        fun m(
            id: Int, owner: Int, store: String, category: Int, subs: List<Int>, city: Int,
            lat: Double, lon: Double, status: Int, active: Int
        ): Merchant {
            val (country, state) = cityArea.getValue(city)
            val mail = store.lowercase().filter { it.isLetter() } + "@example.com"
            val merchant = Merchant(
                id, "1000000$owner", "Owner $id", store, mail, "0207946${id.toString().padStart(4, '0')}",
                "$id Market Road", "1000$id", "https://www.example.com/m$id", category, subs, country, state, city,
                lat, lon, status, active, String.format("2024-%02d-15 10:00:00", id), files + "seed.png", files + "seed.png"
            )
            merchant.details.apply {
                addProperty("legal_business_name", "$store Ltd")
                addProperty("business_registration_number", "REG$id$id$id")
                addProperty("operating_business_name", store)
                addProperty("primary_contact_name", "Owner $id")
                addProperty("title", "Manager")
                addProperty("primary_contact_number", merchant.phone)
                addProperty("corporate_email", mail)
                addProperty("corporate_address", merchant.address)
                addProperty("corporate_country", country)
                addProperty("corporate_state", state)
                addProperty("corporate_city", city)
                addProperty("corporate_zip", merchant.zip)
                addProperty("business_registration_file", files + "seed.png")
                addProperty("about_us", "$store serves its neighbourhood.")
                add("points_allocation", JsonObject().apply {
                    listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
                        .forEach { addProperty(it, "10%") }
                })
            }
            return merchant
        }
        val list = mutableListOf(
            m(1, 3, "Chapter One Books", 1, listOf(11), 1, 51.5101, -0.1340, 1, 1),
            m(2, 3, "Thread & Needle", 2, listOf(21, 22), 1, 51.5155, -0.1419, 1, 1),
            m(3, 3, "Byte Repairs", 3, listOf(32), 1, 51.5033, -0.1195, 1, 0),
            m(4, 3, "Green Basket", 7, listOf(71), 1, 51.4975, -0.1357, 0, 0),
            m(5, 3, "North Laptops", 3, listOf(31), 2, 53.4794, -2.2453, 1, 1),
            m(6, 3, "Old Town Gifts", 6, listOf(61, 62), 3, 55.9500, -3.1900, 2, 0),
            m(7, 3, "Quiet Pages", 1, listOf(12), 1, 51.5200, -0.1000, 1, 2),
            m(8, 2, "Rive Gauche Livres", 1, listOf(11), 5, 48.8530, 2.3499, 1, 1),
            m(9, 2, "City Pharmacy", 8, listOf(81), 1, 51.5080, -0.0900, 1, 1),
            m(10, 3, "Fit Hub", 8, listOf(82), 1, 51.5300, -0.1200, 1, 1)
        )
        list[1].details.add("business_locations", com.google.gson.JsonArray().apply {
            add(JsonObject().apply {
                addProperty("address", "12 Market Street"); addProperty("city", "Manchester")
                addProperty("state", "England"); addProperty("country", "United Kingdom")
            })
            add(JsonObject().apply {
                addProperty("address", "4 Quay Road"); addProperty("city", "Leeds")
                addProperty("state", ""); addProperty("country", "United Kingdom")
            })
        })
        return list
    }

    fun reviews() = mutableListOf(
        Review(1, 1, 1, 5, "Great selection of novels", "2024-05-01 12:00:00"),
        Review(2, 2, 1, 4, "Friendly staff", "2024-05-03 12:00:00"),
        Review(3, 1, 2, 3, "Good, a bit pricey", "2024-05-04 12:00:00"),
        Review(4, 3, 9, 4, "Quick service", "2024-05-05 12:00:00")
    )

    fun offers() = mutableListOf(
        Offer(1, 1, "10% off all novels", "2024-01-01", "2030-12-31"),
        Offer(2, 8, "Book of the month", "2024-01-01", "2030-12-31"),
        Offer(3, 9, "Free health check", "2024-01-01", "2030-12-31")
    )

    fun questions(): MutableList<Question> {
        val q = listOf(
            Triple("A newly added merchant starts with which status?", listOf("Pending", "Approved", "Rejected"), listOf(0)),
            Triple("Which details are needed to register a merchant?", listOf("Store name", "Business registration number", "Favourite colour", "Contact number"), listOf(0, 1, 3)),
            Triple("Who signs the merchant agreement?", listOf("The merchant", "Nobody", "A customer"), listOf(0)),
            Triple("Where are earned points shown?", listOf("The wallet", "The quiz", "The alerts"), listOf(0)),
            Triple("Which of these are merchant statuses?", listOf("Pending", "Approved", "Rejected", "Archived"), listOf(0, 1, 2)),
            Triple("How many quiz attempts does a consultant get?", listOf("One", "Three", "Unlimited"), listOf(1)),
            Triple("What is uploaded for the business?", listOf("Registration file", "A video", "Nothing"), listOf(0)),
            Triple("How can merchants be found?", listOf("Text search", "Category filter", "Distance", "Guessing"), listOf(0, 1, 2)),
            Triple("Where is a merchant rated?", listOf("Write review", "Wallet", "Change password"), listOf(0)),
            Triple("Reviews use a scale of:", listOf("1 to 5 stars", "1 to 100", "Yes or no"), listOf(0)),
            Triple("Marketing material includes:", listOf("Videos", "PDF documents", "Presentations", "Tax returns"), listOf(0, 1, 2)),
            Triple("An approved merchant can be:", listOf("Active only", "Inactive only", "Active or inactive"), listOf(2)),
            Triple("What is the pass mark of this quiz?", listOf("50", "80", "100"), listOf(1)),
            Triple("Which contact details are kept for a merchant?", listOf("Phone number", "Email", "The consultant's home"), listOf(0, 1)),
            Triple("Working hours are set per:", listOf("Day of the week", "Year", "Minute"), listOf(0)),
            Triple("What does the QR code hold?", listOf("The user ID", "The wallet balance", "A review"), listOf(0)),
            Triple("Which searches use a location?", listOf("Explore", "Search near me", "Change password"), listOf(0, 1)),
            Triple("A forgotten password is reset with:", listOf("An access code", "The old password", "The merchant's phone"), listOf(0)),
            Triple("Push alerts are listed under:", listOf("Alerts", "Wallet", "Quiz"), listOf(0)),
            Triple("How can a user log out?", listOf("From the drawer", "From the profile", "From the quiz"), listOf(0, 1))
        )
        return q.mapIndexed { i, (text, options, answers) -> Question(i + 1, text, options, answers) }.toMutableList()
    }

    fun materials(files: String) = mutableListOf(
        Material(1, 1, "Welcome to the programme", "123456789", "2024-02-01 09:00:00"),
        Material(2, 2, "Merchant onboarding guide", files + "guide.pdf", "2024-02-02 09:00:00"),
        Material(3, 2, "Points and rewards", files + "points.pdf", "2024-02-03 09:00:00"),
        Material(4, 3, "Sales presentation", files + "pitch.ppt", "2024-02-04 09:00:00")
    )

    fun transactions() = mutableListOf(
        Transaction(1, 3, 1, "500.00", "50", "450.00", "Novels", "2024-06-01 10:00:00"),
        Transaction(2, 3, 2, "300.00", "30", "270.00", "Jacket", "2024-06-02 10:00:00"),
        Transaction(3, 3, 9, "200.00", "20", "180.00", "Vitamins", "2024-06-03 10:00:00"),
        Transaction(4, 1, 1, "400.00", "40", "360.00", "Textbook", "2024-06-04 10:00:00")
    )
}
