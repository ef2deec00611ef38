package com.obrinia.interfaces

import com.google.gson.JsonObject
import com.obrinia.dataClasses.APIResponseData
import com.obrinia.dataClasses.AddMerchant
import com.obrinia.dataClasses.CityList
import com.obrinia.dataClasses.CountryList
import com.obrinia.dataClasses.DigitalSignature
import com.obrinia.dataClasses.ForgotPassword
import com.obrinia.dataClasses.GetMarketingMaterial
import com.obrinia.dataClasses.GetMerchantList
import com.obrinia.dataClasses.LoginSaveChangedPassword
import com.obrinia.dataClasses.LoginUser
import com.obrinia.dataClasses.LoginValidUser
import com.obrinia.dataClasses.MerchantCategory
import com.obrinia.dataClasses.MerchantSubcategory
import com.obrinia.dataClasses.QuizList
import com.obrinia.dataClasses.StateList
import com.obrinia.dataClasses.TransactionsData
import com.obrinia.dataClasses.UserDetails

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/***
 * Methods implemented for  API request
 */
interface RequestAPI {

    //---------------------------User Details--------------------------------------------------//
    /***
     * API call for validating the user id
     */
    @Headers("Content-Type: application/json")
    @POST("validate-uid")
    fun checkValidUser(@Body uid: JsonObject): Call<LoginValidUser>

    /***
     * API call for user sign in
     */
    @POST("user-login")
    fun userLogin(@Body login: JsonObject): Call<LoginUser>

    /***
     * API call for user forgot password
     */
    @POST("forgot-password")
    fun forgotPassword(@Body uid: JsonObject): Observable<ForgotPassword>

    /***
     * API call for save user forgot changed password
     */
    @POST("save-password")
    fun saveChangedPassword(@Body passwordBody: JsonObject): Call<LoginSaveChangedPassword>

    /***
     * API call for updating FCM token
     */
    @POST("device-token/add")
    fun updateFCMToken(@Body jsonObject: JsonObject): Observable<JsonObject>

    /***
     * API call for changing the user password
     */
    @POST("change-user-password")
    fun changePassword(@Body jsonDetails: JsonObject): Observable<APIResponseData>

    //---------------------------User Details--------------------------------------------------//

    //---------------------------Quiz Call-----------------------------------------------------//

    /***
     * API call for all quiz question list
     */
    @POST("get-quiz-question")
    fun getQuizList(@Query("accessToken") accessToken: String,
                    @Query("uid") uid: Int
    ): Observable<QuizList>

    /***
     * API call for sending the quiz answers
     */
    @POST("update-quiz-data")
    fun sendQuizAns(@Body quizAnswers: JsonObject): Observable<QuizList>

    //---------------------------Quiz Call-----------------------------------------------------//

    //---------------------------Country and States List---------------------------------------//

    /***
     * API call for Get list of all countries API call
     */
    @POST("get-countries")
    fun getCountryList(@Query("accessToken") accessToken: String): Call<CountryList>

    /***
     * API call for Get list of all states API call
     */
    @POST("get-states")
    fun getStateList(@Query("accessToken") accessToken: String,
                     @Query("country_id") countryId: Int
    ): Call<StateList>

    /***
     * API call for Get list of all Cities API call
     */
    @POST("get-cities")
    fun getCityList(@Query("accessToken") accessToken: String,
                    @Query("state_id") stateId: Int
    ): Call<CityList>


    //---------------------------Country and States List---------------------------------------//

    //---------------------------Merchant Registration Api's Calls-----------------------------//

    /***
     * API call for adding a new merchant
     */
    @POST("add-merchant")
    fun addMerchant(@Body jsonObj: JsonObject): Observable<AddMerchant>

    /***
     * API call for get list of all available merchant category
     */
    @POST("get-main-categories")
    fun getMerchantCategories(@Query("accessToken") accessToken: String): Call<MerchantCategory>

    /***
     * API call for get list of all available merchant subcategory
     */
    @POST("get-sub-categories")
    fun getMerchantSubcategory(@Query("accessToken") accessToken: String,
                               @Query("id") id: Int
    ): Call<MerchantSubcategory>

    /***
     * API call for store digital sign
     */
    @POST("save-signature")
    fun storeDigitalSign(@Body signatureBody: JsonObject): Call<DigitalSignature>

    //---------------------------Merchant Registration Api's Calls-----------------------------//


    //---------------------------User Details Api's Calls--------------------------------------//

    @GET("user-details/false")
    @Headers("Accept: application/json")
    fun userDetails(
        @Header("Authorization") authToken: String
    ): Observable<UserDetails>

    /***
     * API call to upload user profile image
     */
    @POST("update-profile-image")
    fun setUserProfileImage(@Body jsonObject: JsonObject): Observable<JsonObject>

    /***
     * API call to get user profile image
     */
    @GET("profile-image/{merchant_id}")
    fun getUserProfileImage(@Path("merchant_id") merchantId: Int): Observable<JsonObject>

    /***
     * API call to update user details
     */
    @POST("update-user")
    fun updateUserDetails(@Body userDetails: JsonObject): Observable<JsonObject>

    //---------------------------User Details Api's Calls--------------------------------------//

    //---------------------------Payment Gateway Api's Calls----------------------------------------------//

    /***
     * API call to get user wallet balance
     */
    @GET("wallet-balance/{userId}")
    fun getUserWBalance(@Path("userId") userId: Int): Observable<JsonObject>

    /***
     * API call to get user all transaction details
     */
    @GET("transactions/user/{userId}")
    fun getUserTDetails(@Path("userId") userId: Int): Observable<TransactionsData>

    /***
     * API call on user upgrading
     */
    @POST("user-upgrade")
    fun userUpgrade(@Header("Authorization") authToken: String,
                    @Body fileObject: JsonObject
    ): Observable<JsonObject>

    /***
     * API call for uploading files
     */
    @POST("uploads")
    fun uploadFiles(@Body fileObject: JsonObject
    ): Observable<JsonObject>



    //---------------------------Payment Gateway Api's Calls----------------------------------------------//

    //---------------------------Merchant add, edit and list Api's calls----------------------------------------------//

    /***
     * API call for get list of all available merchant for user
     */
    @POST("get-merchants")
    fun getMerchantList(@Query("accessToken") accessToken: String,
                        @Query("representative_id") uid: Int
    ): Observable<GetMerchantList>

    //---------------------------Merchant add, edit and list Api's calls----------------------------------------------//

    //---------------------------Merchant offers Api's calls----------------------------------------------//

    /***
     * API call to get the offers list of a category near a location
     */
    @POST("get-offers")
    fun getOffersList(@Query("category_id") categoryId: Int,
                      @Query("latitude") latitude: Double,
                      @Query("longitude") longitude: Double
    ): Observable<JsonObject>

    //---------------------------Merchant offers Api's calls----------------------------------------------//


    //---------------------------Category merchants list Api's calls--------------------------------------//

    /***
     * API call to get user category & nearby merchant
     */
    @POST("merchants-list/category")
    fun getCategoryMerchants(@Body merchantObject: JsonObject
    ): Observable<JsonObject>

    /***
     * API call to get all merchants of a category
     */
    @POST("get-all-merchants")
    fun getCategoryAllMerchants(@Body merchantJson: JsonObject
    ): Observable<JsonObject>



    //---------------------------Category merchants list Api's calls--------------------------------------//

    //---------------------------Merchant details and reviews list Api's calls----------------------------------------//

    /***
     * API call for get merchant details information
     */
    @POST("get-merchant-details")
    fun getMerchantDetails(@Query("access_token") accessToken: String, @Query("merchant_id") merchantId: Int): Observable<JsonObject>

    /***
     * API call for get merchant reviews
     */
    @POST("get-reviews")
    fun getAllReview(@Query("access_token") accessToken: String, @Query("merchant_id") merchantId: Int): Observable<JsonObject>

    /***
     * API call for send merchant review
     */
    @POST("add-review")
    fun addReview(@Body addReview: JsonObject): Observable<JsonObject>


    //---------------------------Merchant details and reviews list Api's calls----------------------------------------//

    //---------------------------Marketing material list Api's calls----------------------------------------//

    /***
     * API call to get all marketing material
     */
    @POST("get-marketing-material")
    fun getMarketingMaterial(@Query("accessToken") accessToken: String): Observable<GetMarketingMaterial>

    //---------------------------Marketing material list Api's calls----------------------------------------//


    //---------------------------Login and Forgot Password validation api call----------------------------------------//

    /***
     * API call for check user exist or not
     */
    @GET("validate-email/{merchant_email}")
    fun checkUserExist(@Path("merchant_email") merchantEmail: String): Observable<JsonObject>

    //---------------------------Login and Forgot Password validation api call----------------------------------------//

}
