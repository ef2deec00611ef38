/*
 * Inflates the terms layout and fills its text view with the merchant terms string parsed as HTML.
 * It has no buttons and no state of its own.
 */
package com.obrinia.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obrinia.R

/**
 * Step 4 of AddMerchantActivity: shows the merchant terms; the activity's button (I Agree) moves
 * on to the signature.
 */
class TermsNconditionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not attached to container here; the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_terms_ncondition, container, false)
        // The terms are HTML text, rendered as ConsultantTnCActivity renders them.
        view.findViewById<TextView>(R.id.tv_merchant_terms).text = Html.fromHtml(getString(R.string.merchant_TNC))
        return view
    }
}
