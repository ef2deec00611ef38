/*
 * Lets a ProgressBar slide to a new value during a transition. The framework calls the capture
 * methods before and after the change, and each stores the bar's progress under one key.
 * createAnimator compares the two values and returns an animator that drives the progress property
 * from old to new. Views that are not ProgressBars record nothing and get no animation.
 */
package com.obrinia.customViews

import android.animation.Animator
import android.animation.ObjectAnimator
import android.transition.Transition
import android.transition.TransitionValues
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * Animates a ProgressBar's progress from its old to its new value, for
 * TransitionManager.beginDelayedTransition before progress is set.
 */
class ProgressTransition : Transition() {

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    private fun captureValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        if (view is ProgressBar) {
            transitionValues.values[PROPERTY_PROGRESS] = view.progress
        }
    }

    override fun createAnimator(
        sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?
    ): Animator? {
        // A null side means the view appeared or disappeared in this transition, so nothing is
        // animated.
        if (startValues == null || endValues == null) return null
        val progressBar = endValues.view as? ProgressBar ?: return null
        val start = startValues.values[PROPERTY_PROGRESS] as? Int ?: return null
        val end = endValues.values[PROPERTY_PROGRESS] as? Int ?: return null
        if (start == end) return null
        // The bar is shown at the old value until the animation runs.
        progressBar.progress = start
        // ObjectAnimator finds setProgress through the property name "progress" and calls it on
        // every frame.
        return ObjectAnimator.ofInt(progressBar, "progress", start, end)
    }

    /**
     * Declaring the key lets the framework compare start and end values by it.
     */
    override fun getTransitionProperties(): Array<String> = arrayOf(PROPERTY_PROGRESS)

    companion object {
        private const val PROPERTY_PROGRESS = "obrinia:progressTransition:progress"
    }
}
