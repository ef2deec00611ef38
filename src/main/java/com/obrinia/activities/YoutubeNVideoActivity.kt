/*
 * Plays one video in a full-screen WebView by wrapping a player URL, built from the intent's
 * videoUrl extra, in inline iframe HTML, with the videoTitle extra as the toolbar title. onCreate
 * sets the layout, then sets up the toolbar and starts playback. playVideo stores chromeClient,
 * which back handling checks. The inner WebViewClient shares the progressDialog field with the
 * activity, showing it while a page loads and dismissing it when loading ends. The action bar
 * hides in landscape, and the WebView's history is saved and restored with the instance state.
 */
package com.obrinia.activities

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obrinia.R
import com.obrinia.utils.UtilClasses

import kotlinx.android.synthetic.main.activity_youtube_nvideo.*

class YoutubeNVideoActivity : AppCompatActivity() {

    // Assigned in playVideo; onBackPressed does nothing while it is null.
    private var chromeClient: VideoEnabledWebChromeClient? = null
    // Created on the first page start and reused for every later one.
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_youtube_nvideo)

        // Both calls must follow setContentView, because toolbar and webVVideo are synthetic
        // lookups into that layout.
        initActionBar()
        playVideo()

    }

    private fun initActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A missing title becomes an empty string before capitalisation.
        val name = intent.getStringExtra("videoTitle") ?: ""

        supportActionBar?.title = UtilClasses.setCharAtCapital(name)
    }

    // The up arrow takes the same path as the back key, so it also steps back within the WebView
    // first.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun playVideo() {
        // A missing extra gives an empty id, so the URL ends at the trailing slash of its path.
        val videoId = intent.getStringExtra("videoUrl") ?: ""
        val webPlay = "https://player.vimeo.com/video/$videoId"


        val display = windowManager.defaultDisplay
        val screenSize = Point()


        // For example, a 1080×2280 portrait display gives an iframe 2280 wide and 1080 tall.
        display.getSize(screenSize)
        // The iframe takes the screen height as its width and the screen width as its height
        val width = screenSize.y.toString()
        val height = screenSize.x.toString()

        val html = "<!DOCTYPE html><html><body style=\"background:black;margin:0 0 0 0; padding:0 0 0 0;\"> <iframe style=\"background:white;\" width='$width' height='$height' src=\"$webPlay\" frameborder=\"0\" mozallowfullscreen webkitallowfullscreen allowfullscreen></iframe> </body> </html>"

        // An initial scale of 1 lets overview mode and the wide viewport choose the zoom that fits
        // the oversized iframe to the view.
        webVVideo.setInitialScale(1)
        webVVideo.apply {
            val webSettings = settings
            webSettings.javaScriptEnabled = true            // enable javascript
            webSettings.pluginState = WebSettings.PluginState.ON
            webSettings.pluginState = WebSettings.PluginState.ON_DEMAND
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true

            webSettings.domStorageEnabled = true
            webViewClient = VideoWebViewClient()
            // Kept in the field as well as on the WebView so onBackPressed can check it.
            chromeClient = VideoEnabledWebChromeClient()
            webChromeClient = chromeClient
        }

        webVVideo.loadData(html, "text/html", "UTF-8")
    }


    inner class VideoWebViewClient : WebViewClient() {
        /**
         * Deferring to super lets the WebView load the URL itself rather than handing it to
         * another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The default handling cancels the load on an SSL error.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Every page start, redirects included, shows the one dialog made by the first, so
            // onPageFinished dismisses whatever is showing.
            progressDialog = progressDialog ?: UtilClasses.createCustomProgressDialog(this@YoutubeNVideoActivity)
            progressDialog?.show()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The isShowing check makes a finish without a shown dialog a no-op.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    inner class VideoEnabledWebChromeClient : WebChromeClient() {
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            super.onShowCustomView(view, callback)
        }

        override fun onHideCustomView() {
            super.onHideCustomView()
        }
    }

    override fun onBackPressed() {
        // Steps back through the WebView's history first and leaves the activity only when no
        // history remains.
        if (chromeClient != null) {
            if (webVVideo.canGoBack()) {
                webVVideo.goBack()
            } else super.onBackPressed()
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Hiding the action bar in landscape leaves the whole screen to the video.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            supportActionBar?.hide()

        } else {
            supportActionBar?.show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list so it survives recreation.
        webVVideo.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate, so it replaces the history of the page that playVideo already
        // loaded.
        webVVideo.restoreState(savedInstanceState)
    }

}
