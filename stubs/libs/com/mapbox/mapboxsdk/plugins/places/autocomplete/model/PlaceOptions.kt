// Stand-in for the Mapbox places plugin's PlaceOptions: the plugin's picker UI belongs to the
// native Maps SDK that cannot run here. Holds the picker settings the app chooses.
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model

class PlaceOptions private constructor(
    val backgroundColor: Int,
    val limit: Int,
    val viewMode: Int
) {

    class Builder internal constructor() {
        private var backgroundColor = 0
        private var limit = 0

        fun backgroundColor(color: Int): Builder = apply { backgroundColor = color }

        fun limit(limit: Int): Builder = apply { this.limit = limit }

        fun build(viewMode: Int): PlaceOptions = PlaceOptions(backgroundColor, limit, viewMode)
    }

    companion object {
        const val MODE_CARDS = 2

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
