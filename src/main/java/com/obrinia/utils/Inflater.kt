package com.obrinia.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates layout for a child of this ViewGroup, not attached to it. context may be null (some
 * adapters hold a Context?); the parent's own context is used then.
 */
fun ViewGroup.inflater(context: Context?, layout: Int): View =
    LayoutInflater.from(context ?: this.context).inflate(layout, this, false)
