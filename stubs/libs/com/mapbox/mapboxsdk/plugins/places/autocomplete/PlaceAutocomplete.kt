// Stand-in for the Mapbox places plugin's PlaceAutocomplete: its picker UI belongs to the native
// Maps SDK that cannot run here. IntentBuilder makes an Intent with the action ACTION_PICK_PLACE
// carrying the token and options as extras; whatever answers it returns the picked place as
// CarmenFeature.toJson() under EXTRA_PLACE in the result Intent, which getPlace reads back.
package com.mapbox.mapboxsdk.plugins.places.autocomplete

import android.app.Activity
import android.content.Intent
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions

object PlaceAutocomplete {

    const val ACTION_PICK_PLACE = "com.mapbox.mapboxsdk.plugins.places.PICK_PLACE"
    const val EXTRA_ACCESS_TOKEN = "com.mapbox.mapboxsdk.plugins.places.accessToken"
    const val EXTRA_BACKGROUND_COLOR = "com.mapbox.mapboxsdk.plugins.places.backgroundColor"
    const val EXTRA_LIMIT = "com.mapbox.mapboxsdk.plugins.places.limit"
    const val EXTRA_VIEW_MODE = "com.mapbox.mapboxsdk.plugins.places.viewMode"
    const val EXTRA_PLACE = "com.mapbox.mapboxsdk.plugins.places.carmenFeature"

    /** The place picked, read from the picker's result Intent. */
    @JvmStatic
    fun getPlace(data: Intent?): CarmenFeature {
        val json = data?.getStringExtra(EXTRA_PLACE)
            ?: throw IllegalArgumentException("The result Intent holds no picked place")
        return CarmenFeature.fromJson(json)
    }

    class IntentBuilder {
        private val intent = Intent(ACTION_PICK_PLACE)

        fun accessToken(accessToken: String): IntentBuilder = apply {
            intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        }

        fun placeOptions(placeOptions: PlaceOptions): IntentBuilder = apply {
            intent.putExtra(EXTRA_BACKGROUND_COLOR, placeOptions.backgroundColor)
            intent.putExtra(EXTRA_LIMIT, placeOptions.limit)
            intent.putExtra(EXTRA_VIEW_MODE, placeOptions.viewMode)
        }

        fun build(activity: Activity): Intent = Intent(intent).setPackage(activity.packageName)
    }
}
