package com.obrinia.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.utils.UtilClasses

class PPTNPDFActivity : AppCompatActivity() {

    private var presentationData = JsonObject()
    private lateinit var webUrl: String
    private var progressDialog: AlertDialog? = null
    private val drivePath = "http://drive.google.com/viewerng/viewer?url="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pptnpdf)

        // Runs before getDataFromIntent so supportActionBar exists when the title is set;
        // otherwise the safe call would skip the title.
        initActionBar()
        //create progress dialog
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        // Must run before showWebView, which reads file_path from the presentationData filled
        // here.
        getDataFromIntent()
        showWebView()
    }

    private fun initActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)); // Use the layout's toolbar as the action bar
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showWebView() {
        if (UtilClasses.isNetworkAvailable(this)) {
            // presentationData must hold a string file_path; a missing key throws. The document
            // URL is encoded as the viewer's url value, keeping only ':' and '/', so its own
            // '?', '&', '#' and spaces stay part of it.
            val fileLink = drivePath.plus(Uri.encode(presentationData["file_path"].asString, ":/"))
            if (fileLink.isNotEmpty()) {
                // Uri.encode has already written spaces as %20, so no space is left to replace.
                webUrl = fileLink.replace(" ", "%20")
                findViewById<WebView>(R.id.webview_microsoft).webViewClient = WebviewClient()
                findViewById<WebView>(R.id.webview_microsoft).settings.javaScriptEnabled = true
                findViewById<WebView>(R.id.webview_microsoft).settings.allowFileAccess = true
                findViewById<WebView>(R.id.webview_microsoft).settings.allowContentAccess = true
                findViewById<WebView>(R.id.webview_microsoft).settings.useWideViewPort = true
                findViewById<WebView>(R.id.webview_microsoft).settings.loadWithOverviewMode = true
                findViewById<WebView>(R.id.webview_microsoft).settings.displayZoomControls = false
                findViewById<WebView>(R.id.webview_microsoft).settings.builtInZoomControls = true
                findViewById<WebView>(R.id.webview_microsoft).loadUrl(webUrl)
            }
        } else {
            // Retry calls showWebView again, so the network check is repeated each time.
            UtilClasses.showSnackbar(
                this,
                findViewById(android.R.id.content),
                getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg)
            ) {
                //function to execute when RETRY button click
                showWebView()
            }
        }
    }

    private fun getDataFromIntent() {
        // MMSelectedData must be a JSON object string holding "name" and "file_path".
        presentationData = Gson().fromJson(intent.getStringExtra("MMSelectedData"), JsonObject::class.java)

        // A missing "name" key returns null here, and asString on it throws.
        val title = presentationData["name"].asString
        // capitalize upper-cases only the first character, so "sales deck" shows as "Sales deck".
        supportActionBar?.title = "${title.capitalize()}"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            // Hiding the bar in landscape leaves the full height to the document.
            ORIENTATION_LANDSCAPE -> {
                //hide the AppBar in landscape
                supportActionBar?.hide()
            }
            else -> {
                //show the AppBar otherwise
                supportActionBar?.show()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed has started finishing the activity; the same WebView is
        // then cleared.
        findViewById<WebView>(R.id.webview_microsoft).clearView()
        findViewById<WebView>(R.id.webview_microsoft).clearCache(true)
        findViewById<WebView>(R.id.webview_microsoft).clearHistory()
        findViewById<WebView>(R.id.webview_microsoft).removeAllViews()
    }

    //Keeps navigation inside the webview and shows a progress dialog while a page loads
    inner class WebviewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Every page start, redirects included, shows the one dialog made in onCreate, so
            // onPageFinished dismisses whatever is showing.
            progressDialog = progressDialog ?: UtilClasses.createCustomProgressDialog(this@PPTNPDFActivity)
            if (progressDialog != null && !(progressDialog?.isShowing!!)) {
                progressDialog?.show()
            }
        }

        /**
         * Every link loads in this same WebView; returning true tells the WebView the load is
         * already handled.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (progressDialog != null) {
                UtilClasses.dismissCustomProgressDialog(progressDialog!!)
            }
        }
    }
}
