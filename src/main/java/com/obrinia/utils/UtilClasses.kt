/*
 * Android helpers for this app: permission checks and requests, dialog and snackbar builders,
 * keyboard hiding, image loading, date reformatting, a network check, and reading the stored user
 * id. The few instance methods need a UtilClasses object, while the companion functions are called
 * without one. The functions keep no state of their own. The two user-id readers share the default
 * SharedPreferences key "UserDetails". The spinner dialog writes its choices into a caller-owned
 * SparseArray, which the caller reads in its positive callback. getLastKnownLocation falls back to
 * setupPermissions, so a caller without location access gets null plus a permission request.
 */
package com.obrinia.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.dataClasses.SpinnerData
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class UtilClasses {

	/**
	 * Returns true only when both storage write and camera are granted;
	 * checkCallingOrSelfPermission also counts the permissions of a process calling in over IPC,
	 * not just this app's own.
	 */
	fun checkWriteExternalPermission(context: Context): Boolean {
		val permission = "android.permission.WRITE_EXTERNAL_STORAGE"
		val storageResult = context.checkCallingOrSelfPermission(permission)
		val permCam = "android.permission.CAMERA"
		val cameraResult = context.checkCallingOrSelfPermission(permCam)
		return storageResult == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED
	}

	/**
	 * Opens the system details screen for this package, where the user can grant permissions
	 * refused earlier; with a null context no activity is started.
	 */
	fun openPermissionSettings(context: Context?) {
		val intent = Intent()
		intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
		val uri = Uri.fromParts("package", context?.packageName, null)
		intent.data = uri
		context?.startActivity(intent)
	}

	/**
	 * Corner radius and stroke width are in pixels, not dp, so the look varies with screen
	 * density; no fill color is set on the shape, so only the green outline draws.
	 */
	fun setButtonRoundedGradient(context: Context, button: AppCompatButton) {
		val shape = GradientDrawable()
		shape.shape = GradientDrawable.RECTANGLE
		shape.cornerRadius = 20f
		shape.setStroke(2, Color.GREEN)
		button.background = shape
	}

	/**
	 * Turns a Unicode code point into a String; code points above U+FFFF become a surrogate pair,
	 * so 0x1F600 gives a two-char string, and an invalid code point makes Character.toChars throw.
	 */
	fun getEmojiByUnicode(unicode: Int): String {
		return String(Character.toChars(unicode))
	}


	companion object {

		/**
		 * The view must be attached to a window, since its window token tells the input method
		 * which window's keyboard to hide.
		 */
		fun hideSoftKeyboard(context: Context, view: View) {
			val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
		}

		/**
		 * Only the first character is uppercased, with the default locale, so "hello world"
		 * becomes "Hello world"; an empty string returns "" instead of failing on substring.
		 */
		fun setCharAtCapital(textString: String): String {
			if (textString.isNotEmpty()) {
				return textString.substring(0, 1).toUpperCase() + textString.substring(1)
			} else {
				return ""
			}
		}

		/**
		 * Shown before returning and has no buttons, so the caller must keep the returned dialog
		 * to dismiss it; outside touches are ignored, but the back key can still cancel it.
		 */
		fun showSuccessAlertDialog(context: Context, successTitle: String, successMsg: String): AlertDialog {
			val builder = AlertDialog.Builder(context)
			val v: View = LayoutInflater.from(context).inflate(R.layout.custom_alert_success, null)
			val tvTitle: TextView = v.findViewById(R.id.successAlertTitle)
			tvTitle.text = successTitle
			val tvMsg: TextView = v.findViewById(R.id.successAlertMsg)
			tvMsg.text = successMsg
			val alertDialog = builder.create()
			// A transparent window background lets the inflated layout's own shape be the visible
			// frame.
			alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
			alertDialog.setView(v)
			alertDialog.setCanceledOnTouchOutside(false)
			alertDialog.show()
			return alertDialog
		}

		/**
		 * A plain title and message with an OK button that only dismisses; the dialog is already
		 * showing when returned.
		 */
		fun showFailureAlertDialog(context: Context, title: String, message: String): AlertDialog {
			val builder = AlertDialog.Builder(context)
			builder.setTitle(title)
			builder.setMessage(message)
				.setPositiveButton(
					android.R.string.ok
				) { dialogInterface, _ ->
					dialogInterface.dismiss()
				}
			val alertDialog = builder.create()
			alertDialog.show()
			return alertDialog
		}


		/**
		 * Collects each of the five permissions not yet granted and asks for them all in one
		 * request, so the answer arrives in the activity's onRequestPermissionsResult under
		 * UtilVariables.PERMISSION_REQUEST_CODE; when all are granted nothing is requested.
		 */
		fun setupPermissions(context: Context, activity: Activity) {
			val permissionCamera = ContextCompat.checkSelfPermission(context,
				Manifest.permission.CAMERA)
			val permissionReadIStorage = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE)
			val permissionWriteStorage = ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			val permissionCoarseLocation = ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION)
			val permissionFineLocation =
				ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION)


			val listPermissionsNeeded: MutableList<String> = ArrayList()
			if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.CAMERA)
			}
			if (permissionReadIStorage != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
			}
			if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			}
			if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
			}
			if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
			}

			if (!listPermissionsNeeded.isEmpty()) {
				if (listPermissionsNeeded.size > 0) {
					ActivityCompat.requestPermissions(activity,
						listPermissionsNeeded.toTypedArray(),
						UtilVariables.PERMISSION_REQUEST_CODE)
				}
			}
		}


		/**
		 * Compresses to JPEG at the top quality setting, which is still lossy and drops alpha;
		 * Base64.DEFAULT wraps lines, and the text is about 4/3 the byte size.
		 */
		fun convertBitmapToBase64(bitmap: Bitmap): String {
			val byteArrayOutputStream = ByteArrayOutputStream()
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
			return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
		}

		/**
		 * Built but not shown: the caller calls show() and later dismissCustomProgressDialog, and
		 * outside touches cannot close it meanwhile.
		 */
		fun createCustomProgressDialog(context: Context): AlertDialog {
			val builder = AlertDialog.Builder(context)
			val v: View = LayoutInflater.from(context).inflate(R.layout.custom_progressbar, null)
			val alertDialog = builder.create()
			alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
			alertDialog.setView(v)
			alertDialog.setCanceledOnTouchOutside(false)
			return alertDialog
		}

		fun dismissCustomProgressDialog(progressDialog: AlertDialog) {
			progressDialog.dismiss()
		}

		/**
		 * apply() updates the in-memory preferences at once and writes to disk in the background.
		 */
		fun removeSpecificSharedPreference(context: Context, sharedKey: String) {
			val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
			val editor = sharedPref.edit()
			editor.remove(sharedKey)
			editor.apply()
		}

		/**
		 * True only when the active network reports connected; a missing service or no active
		 * network gives false.
		 */
		fun isNetworkAvailable(context: Context): Boolean {
			var result = false
			val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
			if (connectivityManager is ConnectivityManager) {
				val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
				result = networkInfo?.isConnected ?: false
			}
			return result
		}

		/**
		 * Lists spinnerData.second, whose indexes must line up with the ids in spinnerData.first.
		 * Each choice is stored in mapSparse under its list index as SpinnerData(id, label). The
		 * caller reads mapSparse inside positiveBtnClick, since this function returns before the
		 * user picks.
		 */
		fun showSingleSelectionSpinner(context: Context?,
		                               spinnerData: Pair<ArrayList<Int>, ArrayList<String>>,
		                               mapSparse: SparseArray<SpinnerData>,
		                               positiveBtnClick: () -> Unit,
		                               isFromSignleSelection: Boolean) {
			val mDataArray = spinnerData.second.toTypedArray()
			val checkedItems = BooleanArray(mDataArray.size)
			var i = 0
			val size = checkedItems.size
			while (i < size) {
				checkedItems[i] = false
				i++
			}
			// Clearing first means earlier picks never carry over; every item starts unchecked.
			mapSparse.clear()


			// Declared before the builder so the item listeners can reach the positive button;
			// they fire only after the dialog is created, when alert is already set.
			var alert: AlertDialog? = null
			if (context == null)
				throw NullPointerException()
			val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
			// Single choice: each tap clears the map and stores just that item, so tapping index 2
			// leaves only {2: SpinnerData(first[2], second[2])}, and Submit becomes enabled.
			if (isFromSignleSelection) {
				builder.setTitle(context.getString(R.string.subcategoryAlertTitle))
					.setSingleChoiceItems(mDataArray, -1) { dialog, which ->
						mapSparse.clear()
						// The 'which' argument contains the index position of the selected item
						val id = spinnerData.first[which]
						val label = spinnerData.second[which]
						val spinnerItem = SpinnerData(id, label)
						mapSparse.put(which, spinnerItem)
						alert?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
					}

			} else {
				builder.setTitle(context.getString(R.string.subcategoryAlertTitle))
					.setMultiChoiceItems(mDataArray, checkedItems)
					{ dialog, which, isChecked ->
						if (isChecked) {
							val id = spinnerData.first[which]
							val label = spinnerData.second[which]
							val spinnerItem = SpinnerData(id, label)
							mapSparse.put(which, spinnerItem)
						} else {
							mapSparse.remove(which);
						}
						// Submit tracks the map size: checking 0 and 3 then unchecking 3 leaves
						// {0} and Submit enabled; unchecking 0 too empties the map and disables
						// it.
						alert?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = mapSparse.size() != 0
					}
			}
			// The submit callback runs before the dismiss; the negative button has no listener, so
			// it only closes the dialog.
			builder.setPositiveButton(context.getString(R.string.alertSubmit).toUpperCase()) { dialog, _ ->
				positiveBtnClick()
				dialog.dismiss()
			}
				.setNegativeButton(context.getString(R.string.alertCancel).toUpperCase(), null)
			alert = builder.create()
			alert.show()
			// Done after show() because the dialog's buttons exist only once shown; mapSparse was
			// just cleared, so Submit starts disabled.
			alert.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = mapSparse.size() != 0
		}

		/**
		 * Reuses the failure layout with its icon hidden and shows it at once. The positive button
		 * runs the callback and then dismisses, while the negative button only dismisses. Outside
		 * touches are ignored.
		 */
		fun customDialogWithButtons(context: Context,
		                            title: String,
		                            message: String,
		                            positiveBtnText: String,
		                            positiveBtnClick: () -> Unit,
		                            negativeBtnText: String) {
			val builder = AlertDialog.Builder(context)
			val v: View = LayoutInflater.from(context).inflate(R.layout.custom_alert_failure, null)
			val ivFailure = v.findViewById<ImageView>(R.id.iv_alertFail)
			ivFailure.visibility = View.GONE
			val tvFailTitle = v.findViewById<TextView>(R.id.failAlertTitle)
			tvFailTitle.text = title
			val tvFailMsg = v.findViewById<TextView>(R.id.failAlertMsg)
			tvFailMsg.text = message
			val btnDone = v.findViewById<AppCompatButton>(R.id.positiveAlertFailBtn)
			btnDone.text = positiveBtnText
			val btnCancel = v.findViewById<AppCompatButton>(R.id.negativeAlertFailBtn)
			btnCancel.text = negativeBtnText
			val alertDialog = builder.create()
			alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
			alertDialog.setView(v)
			//Done Button Click Listener
			v.findViewById<AppCompatButton>(R.id.positiveAlertFailBtn).setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					positiveBtnClick()
					alertDialog.dismiss()
				}
			})
			//Cancel Button Click Listener
			v.findViewById<AppCompatButton?>(R.id.negativeAlertFailBtn)
				.setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						alertDialog.dismiss()
					}
				})
			alertDialog.setCanceledOnTouchOutside(false)
			alertDialog.show()
		}

		/**
		 * An indefinite snackbar whose uppercased action runs the retry and then dismisses. If
		 * building it throws, for example when the view has no suitable parent, the same message
		 * appears in customDialogWithButtons with the retry text and "No".
		 */
		fun showSnackbar(context: Context, view: View, message: String, buttonText: String, retryFunction: () -> Unit) {
			try {
				val snack = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
				snack.setAction(buttonText.toUpperCase(), View.OnClickListener {
					retryFunction()
					snack.dismiss()
				})
				snack.show()
			} catch (ex: Exception) {
				ex.printStackTrace()
				customDialogWithButtons(context,
					"Failed",
					message,
					context.getString(R.string.retryMsg),
					retryFunction,
					"No")
			}
		}


		/**
		 * Needs both fine and coarse location. If either is missing, it requests permissions and
		 * returns null, so the caller must try again after the grant. Otherwise it checks every
		 * provider, even disabled ones, and keeps the fix with the smallest accuracy radius: an 8
		 * m gps fix beats a 40 m network fix. It returns null when no provider has a cached fix.
		 */
		@SuppressLint("MissingPermission")
		fun getLastKnownLocation(context: Context, activity: Activity): Location? {
			val mLocationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			val providers = mLocationManager.allProviders
			if (ActivityCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Keep the most accurate last known fix across all providers
				var bestLocation: Location? = null
				for (provider in providers) {
					// Providers with no cached fix are skipped, not compared.
					val location: Location = mLocationManager.getLastKnownLocation(provider) ?: continue
					if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
						bestLocation = location
					}
				}
				return bestLocation
			} else {
				setupPermissions(context, activity)
			}
			return null
		}

		/**
		 * Reads year-month-day and writes day plus short English month name. Parsing reads from
		 * the start and ignores trailing text, so input with a time suffix still works. Text not
		 * matching the pattern throws ParseException.
		 */
		fun convertDateToFormat(date: String):String{
			val sdfOld = SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH)
			val sdfNew = SimpleDateFormat("dd MMM",Locale.ENGLISH)
			return sdfNew.format(sdfOld.parse(date))
		}

		/**
		 * Prefers "thumb_path" and falls back to "main_path", with the placeholder shown while
		 * loading and on error. A key holding a non-string JSON value makes asString throw, which
		 * the catch only logs, leaving the ImageView unchanged.
		 */
		fun showPicassoImage(context: Context, merchantDetails: JsonObject?, imageView: ImageView) {
			try {
				val thumbPath = merchantDetails?.get("thumb_path")?.asString ?: context.getString(R.string.empty)
				if (thumbPath.isNotEmpty()) {
					Picasso.get()
						.load(thumbPath)
						.error(R.drawable.category_placeholder)
						.placeholder(R.drawable.category_placeholder)
						.into(imageView)
				} else {
					val mainPath = merchantDetails?.get("main_path")?.asString ?: context.getString(R.string.empty)
					Picasso.get()
						.load(mainPath)
						.error(R.drawable.category_placeholder)
						.placeholder(R.drawable.category_placeholder)
						.into(imageView)
				}
			} catch (ex: Exception) {
				ex.printStackTrace()
			}
		}

		/**
		 * Parses the stored "UserDetails" JSON and reads its "id" as an Int; null means nothing is
		 * stored under that key.
		 */
		fun getUserIdFromSharedPreference(context: Context): Int? {
			val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
			val sharedPreferenceString: String? = sharedPref.getString("UserDetails", "")
			return if ((sharedPreferenceString?.length ?: 0) > 0) {
				val loginResponse = Gson().fromJson(sharedPreferenceString, JsonObject::class.java)
				loginResponse["id"].asInt
			} else null
		}
		/**
		 * Same lookup as getUserIdFromSharedPreference, but it yields a non-null Int for callers
		 * that cannot handle null.
		 */
		fun getUserId(context: Context): Int {
			val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
			val sharedPreferenceString: String? = sharedPref.getString("UserDetails", "")

			// Returns 0 when no user details are stored.
			if (!sharedPreferenceString.isNullOrEmpty()) {
				val loginResponse = Gson().fromJson(sharedPreferenceString, JsonObject::class.java)
				return loginResponse["id"].asInt
			}else{
				return 0
			}
		}
	}


}
