/*
 * Shows an HTML text screen in one of two modes, chosen by the "titleKey" extra. With no title, it
 * shows the terms-acceptance flow: a default title and an agree button that moves on to
 * DigitalSignatureActivity. With a title, the screen is read-only, with up navigation and no
 * button.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obrinia.R
import kotlinx.android.synthetic.main.activity_consultant_tn_c.*

class ConsultantTnCActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consultant_tn_c)
        setSupportActionBar(toolbar)

        var title: String? = intent.getStringExtra("titleKey")
        if (title.isNullOrBlank()) {
            title = getString(R.string.mavie_terms_conditions_for_vieconsultant)
            btn_agree.visibility = View.VISIBLE
        } else {
            // Only the about-us screen gets its text size set, to 16 sp.
            if (title == getString(R.string.about_us_text)) {
                tvContent.textSize = 16f
            }
            btn_agree.visibility = View.GONE
            setUpActionBar()

        }

        supportActionBar?.title = title
        var content: String? = intent.getStringExtra("contentKey")
        if (content.isNullOrBlank()) {
            content = getString(R.string.merchant_TNC)
        }

        // Html.fromHtml renders the tags in the content, so the extra or fallback string can carry
        // formatting.
        tvContent.text = Html.fromHtml(content)
        btn_agree.setOnClickListener(this)
    }

    private fun setUpActionBar() {
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_agree -> {
                startActivity(Intent(this,DigitalSignatureActivity::class.java))
                // Finishing removes this screen from the back stack, so Back from the signature
                // screen does not return here.
                finish()
            }
        }
    }
}
