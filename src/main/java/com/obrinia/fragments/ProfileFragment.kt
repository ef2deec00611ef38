/*
 * Shows the signed-in user's profile inside MerchantListingActivity. The name, email and id come
 * from the JSON stored under "UserDetails" in the default shared preferences, and the photo is
 * fetched from the server. Tapping the photo offers gallery or camera; the picked image comes back
 * through onActivityResult, is JPEG-compressed, Base64-encoded into a data URI and posted, and
 * uploadImageSuccessResponse then shows the local bitmap. List rows open the QR, transaction and
 * password screens, or log out by clearing preferences and the Realm store before starting login.
 * Only the profile-image fetch is held in composite, which is cleared with the view.
 */
package com.obrinia.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.activities.ChangePasswordActivity
import com.obrinia.activities.LoginActivity
import com.obrinia.activities.MerchantListingActivity
import com.obrinia.activities.ProfileEditActivity
import com.obrinia.activities.QRGeneratorActivity
import com.obrinia.activities.WalletTransactionActivity
import com.obrinia.adapters.ProfileAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.application.ObriNiaApplication
import com.obrinia.models.RealmController
import com.obrinia.utils.UtilClasses

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Serves as its own click listener for the photo and edit text, and as the item-click listener for
 * the profile list.
 */
class ProfileFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * gallery from camera results.
     */
    private val galleryIResult = 1
    private val cameraIResult = 2
    /**
     * Row positions in the ProfileAdapter list, compared with the tapped position in onItemClick;
     * position 0 opens the QR screen.
     */
    private val logoutPosition = 3
    private val transactionPosition = 1
    private val changePassPosition = 2
    private var qrCodePosition = 0

    private lateinit var viewFragment: View
    /**
     * Last picked or captured image, kept so uploadImageSuccessResponse can show it once the
     * server reports success.
     */
    private var bitmap: Bitmap? = null

    /**
     * Assigned in initializeViewNClicks only when context is non-null; shown by
     * setUserProfileImage and dismissed in both upload callbacks.
     */
    private lateinit var progressDialog: AlertDialog
    private val composite = CompositeDisposable()

    /**
     * Order matters: views and progressDialog must exist before the text is filled in and the
     * fetch starts, since getUserProfileImage uses viewFragment for its snackbar.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        viewFragment = inflater.inflate(R.layout.fragment_profile, container, false)

        initializeViewNClicks()

        setUserDetailFromSharedPreference()

        getUserProfileImage()

        return viewFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView loads the image again when the view is made again.
        composite.clear()
    }

    private fun initializeViewNClicks() {
        context?.let {
            progressDialog = UtilClasses.createCustomProgressDialog(it)
        }

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val ivRefreshIcon = (activity as MerchantListingActivity).findViewById<ImageView>(R.id.actionbar_refresh_icon)
        ivRefreshIcon?.visibility = View.GONE

        val listView = viewFragment.findViewById<ListView>(R.id.listView_profileItems)
        val adapter = context?.let { ProfileAdapter(it) }
        listView.adapter = adapter

        viewFragment.findViewById<CircleImageView>(R.id.user_profile_photo).setOnClickListener(this)
        viewFragment.findViewById<TextView>(R.id.tv_editProfile).setOnClickListener(this)
        viewFragment.findViewById<ListView>(R.id.listView_profileItems).onItemClickListener = this
    }

    /**
     * Expects UserDetails to hold a JSON object with string fields first_name, last_name, email
     * and uid.
     */
    private fun setUserDetailFromSharedPreference() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val userDataStr = preferences.getString("UserDetails","")

        val userData = Gson().fromJson(userDataStr, JsonObject::class.java)
        val firstName = userData["first_name"].asString
        val lastName = userData["last_name"].asString
        val userEmail = userData["email"].asString
        val userId = userData["uid"].asString

        // capitalize upper-cases only the first character of the joined string, so "jane doe"
        // becomes "Jane doe".
        viewFragment.findViewById<TextView>(R.id.tv_userProfileName).text = "$firstName $lastName".capitalize()
        viewFragment.findViewById<TextView>(R.id.tv_userProfileEmail).text = userEmail
        viewFragment.findViewById<TextView>(R.id.tv_userProfileID).text = userId
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.user_profile_photo -> openImageSelectorDialog()
            // The edit screen sends the email shown here, read from the stored UserDetails.
            R.id.tv_editProfile -> startActivity(Intent(context, ProfileEditActivity::class.java)
                .putExtra("email", viewFragment.findViewById<TextView>(R.id.tv_userProfileEmail).text.toString()))
        }
    }

    /**
     * Positions are checked against the four fields in turn; any other position does nothing.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, posion: Int, id: Long) {
        when {
            posion == qrCodePosition -> {
                startActivity(Intent(context, QRGeneratorActivity::class.java))
            }
            posion == changePassPosition -> {
                startActivity(Intent(context, ChangePasswordActivity::class.java))
            }

            posion == transactionPosition -> {
                startActivity(Intent(context, WalletTransactionActivity::class.java))
            }

            posion == logoutPosition -> {
                showLogOutAlert()
            }
        }
    }

    /**
     * The item index matches the order of pictureDialogItems: 0 is gallery, 1 is camera. With no
     * context, no dialog appears.
     */
    private fun openImageSelectorDialog() {
        val alertDialog = context?.let { AlertDialog.Builder(it) }
        alertDialog?.setTitle(getString(R.string.ImagePickerTitle))
        val pictureDialogItems = arrayOf(getString(R.string.ImagePickerGalleryText),
            getString(R.string.ImagePickerCameraText))
        alertDialog?.setItems(pictureDialogItems) { dialog, which ->
            when(which){
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }

        alertDialog?.show()
    }

    /**
     * The positive button is labelled Cancel and only dismisses; the negative button carries the
     * logout action. Being cancelable, the dialog can also be closed with back.
     */
    private fun showLogOutAlert() {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(R.string.logout)
            builder.setMessage(R.string.logout_msg)
            builder.setCancelable(true)

            builder.setPositiveButton(getString(android.R.string.cancel)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.setNegativeButton(getString(R.string.logout)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                performLogout(it)
            }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Clears every default shared preference, including the UserDetails and AccessToken this
     * fragment reads, then the Realm data, then opens LoginActivity and finishes the host activity
     * so it leaves the back stack.
     */
    internal fun performLogout(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // clean shared objects
        preferences.edit().clear().apply()

        // clean realm db
        RealmController(ObriNiaApplication()).with().clearRealmDB()

        // redirect to login page
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }

    /*/
    | PROFILE IMAGE CODE
    */
    private fun takePhotoFromCamera() {
        // Without an output URI, the camera app returns only a small thumbnail Bitmap in the
        // "data" extra, which onActivityResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, cameraIResult)
    }

    private fun choosePhotoFromGallery() {
        // The chosen image's content URI returns as data.data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(intent, galleryIResult)
    }

    /**
     * resultCode is not read, so a cancelled pick is skipped only when data is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == galleryIResult) {
            if (data != null) {
                val contentURI: Uri? = data.data
                try {
                    // Decodes the full image through the content resolver; an IOException is only
                    // logged and nothing is uploaded.
                    bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, contentURI)
                    uploadBlobImage(bitmap, contentURI)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            if (requestCode == cameraIResult) {
                if (data != null) {
                    try {
                        // The thumbnail is saved into MediaStore so that insertImage's returned
                        // URI string can serve as the content URI for the extension lookup.
                        bitmap = data.extras?.get("data") as Bitmap
                        val bytes = ByteArrayOutputStream()
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                        val contentURI: Uri = Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                context?.contentResolver,
                                bitmap, "Title", null))

                        uploadBlobImage(bitmap, contentURI)

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * With a null URI nothing is sent. The extension is wrapped in File, whose string form is the
     * same text, so a path ending ".jpg" yields "data:image/jpg;base64,…".
     */
    private fun uploadBlobImage(bitmap: Bitmap?, containtUri: Uri?) {
        containtUri?.let {
            val bytes = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            val base64Data = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
            val fileExtension = File(getFileExtensionFromURI(containtUri))

            val encodedStr = "data:image/$fileExtension;base64,$base64Data"
            setUserProfileImage(encodedStr)
        }
    }

    /**
     * Prefers the DATA column path from a content query and falls back to the URI's own path when
     * the query returns null. The extension is the text after the last dot: "/x/photo.png" gives
     * "png". With no dot, lastIndexOf returns -1 and substring(0) returns the whole path. It
     * returns "" only when neither path is available.
     */
    private fun getFileExtensionFromURI(contentURI: Uri): String {
        val cursor = context?.contentResolver?.query(contentURI, null, null, null, null)
        if (cursor == null) {
            val result: String? = contentURI.path
            if (result != null) {
                val nameEnd = result.lastIndexOf(".")
                return result.substring(nameEnd + 1)
            }
        } else {
            // Reads only the first row of the cursor.
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val filePath: String? = cursor.getString(idx)
            cursor.close()
            if (filePath != null) {
                val nameEnd = filePath.lastIndexOf(".")
                return filePath.substring(nameEnd + 1)
            }
        }
        return ""
    }

    /**
     * The user id falls back to 0 when none is stored, and the token falls back to R.string.empty.
     * The request runs on the io scheduler and its result is delivered on the main thread.
     */
    private fun setUserProfileImage(imageBlob: String) {
        progressDialog.show()

        context?.let {
            val userId = UtilClasses.getUserIdFromSharedPreference(it)
            val prefUser = userId ?: 0

            val preferences = PreferenceManager.getDefaultSharedPreferences(it)
            val token = preferences.getString("AccessToken", getString(R.string.empty)) ?: getString(R.string.empty)

            val parms = JsonObject()
            parms.addProperty("user_id", prefUser)
            parms.addProperty("access_token", token)
            parms.addProperty("image", imageBlob)

            val umbrellaApi = OtherAPICalls().getAPIService()
            val setImageCall: Observable<JsonObject> = umbrellaApi.setUserProfileImage(parms)
            setImageCall.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ data: JsonObject ->
                    uploadImageSuccessResponse(data)
                }) { error: Throwable ->
                    error.printStackTrace()
                    // On failure the dialog is closed and the error logged; the user sees no
                    // message.
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                }
        }
    }

    /**
     * Reads "success" and then profile.path from the fetch response, and loads that path into the
     * round photo view.
     */
    private fun imageSuccessResponse(jsonObject: JsonObject) {
        if(!jsonObject.isJsonNull) {
            val isSuccess = jsonObject["success"].asBoolean

            if(isSuccess) {
                val profile = jsonObject["profile"].asJsonObject

                if(!profile.isJsonNull) {
                    val thumbPath = profile["thumb_path"].asString
                    val originalPath = profile["path"].asString

                    setProfileImage(originalPath, viewFragment.findViewById(R.id.user_profile_photo))
                }
            }
        }
    }

    /**
     * Skipping both the network and memory caches means a photo replaced on the server under the
     * same path is downloaded again instead of being served from a cached copy.
     */
    private fun setProfileImage(imgPath: String, imageView: ImageView) {
        val requestCreator = Picasso.get().load(imgPath).placeholder(R.drawable.category_placeholder)
            .networkPolicy(NetworkPolicy.NO_CACHE)
            .memoryPolicy(MemoryPolicy.NO_CACHE)

        requestCreator.into(imageView)
    }

    /**
     * The dialog is dismissed first so it closes whatever the response says. On success the local
     * bitmap is shown rather than a reload from the server, and the success alert closes itself
     * after 2000 ms if still showing.
     */
    internal fun uploadImageSuccessResponse(jsonObject: JsonObject) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        if(!jsonObject.isJsonNull) {
            val isSuccess = jsonObject["success"].asBoolean

            if(isSuccess) {
                val message = jsonObject["success_msg"].asString
                bitmap?.let { viewFragment.findViewById<CircleImageView>(R.id.user_profile_photo).setImageBitmap(it) }

                context?.let {
                    val dialog = UtilClasses.showSuccessAlertDialog(it, "SUCCESS", message)
                    Timer("success", false).schedule(2000) {
                        if(dialog.isShowing)
                            dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * With no network, a snackbar's retry button calls this method again. Otherwise the image is
     * fetched by user id, with 0 when none is stored; errors are only logged, and the subscription
     * goes into composite.
     */
    private fun getUserProfileImage() {
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                val errorMsg = getString(R.string.noNetworkErrorMsg)
                val btnText = getString(R.string.retryMsg)
                UtilClasses.showSnackbar(it, viewFragment, errorMsg, btnText) { getUserProfileImage() }
            } else {
                val userId = UtilClasses.getUserIdFromSharedPreference(it)
                val prefUser = userId ?: 0

                val umbrellaApi = OtherAPICalls().getAPIService()
                val getImageCall: Observable<JsonObject> = umbrellaApi.getUserProfileImage(prefUser)
                composite.add(getImageCall.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ data: JsonObject ->
                        imageSuccessResponse(data)
                    }) { error: Throwable ->
                        error.printStackTrace()
                    })
            }
        }
    }
}
