/*
 * Shows the site in a WebView with the action bar hidden, and registers the device with the
 * backend when a network is available at launch. onCreate starts RegisterDevice, whose background
 * step gathers the device model, OS version, ANDROID_ID and fixed values, then posts them through
 * ApiGetPostHelper.SendParams to GetPostJSONApi. The reply is ignored. Links whose host ends in
 * the site domain stay in the WebView, and others go to external apps. Back walks the WebView
 * history before leaving the activity.
 */
package com.belrorex.al_watan

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap

class HomeActivity : AppCompatActivity() {
      var telephonyManager: TelephonyManager? = null
    companion object
    {
        // RegisterDevice posts to this endpoint. As a companion var, it is shared by all instances
        // and can be reassigned at runtime.
        var GetPostJSONApi = "https://m.gazette.example/add-update-device"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // supportActionBar is null when the theme has no action bar. The NullPointerException
            // from !! is swallowed so that onCreate continues.
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
           }
        // Registration runs on every onCreate, so re-creating the activity sends it again. When
        // offline, only the toast is shown and nothing is retried.
        if(isNetworkConnected()) {
            RegisterDevice().execute()
        }
        else {
            Toast.makeText(
                this@HomeActivity.applicationContext,
                "No Internet Connection Yet!",
                Toast.LENGTH_SHORT
            ).show()
        }
            setContentView(R.layout.activity_home)
        val webView: WebView = findViewById<WebView>(R.id.webview)
        webView.settings.domStorageEnabled = true
        // These settings let the loaded page run scripts and use DOM storage.
        webView.settings.javaScriptEnabled = true


        webView.loadUrl("https://m.gazette.example?utm_redirect=pwa_app")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs for every finished page, not just the first. It shows the WebView and
                // shrinks the ImageView to 0x0, hides it, and calls requestLayout so the new size
                // takes effect.
                view!!.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageView).layoutParams.height = 0
                findViewById<ImageView>(R.id.imageView).layoutParams.width = 0
                findViewById<ImageView>(R.id.imageView).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageView).requestLayout()
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val host = Uri.parse(url).host
                // This is my web site, so do not override; let my WebView load the page
                if (host != null && host.endsWith("gazette.example")) {
                    return false
                }
                // Other hosts, and URLs with no host at all, go to an external app through
                // ACTION_VIEW; with no app for them the tap does nothing.
                val viewIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    view!!.context.startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                }
                // Returning true stops the WebView from loading the URL itself, whether or not an
                // external app started.
                return true
            }
        }


    }
    override fun onBackPressed() {
        // Back first pops the WebView history; only with no earlier page does the activity finish
        // normally.
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }
    fun getDeviceName(): String {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        // This avoids repeating the maker name, and the match is case-sensitive: MANUFACTURER
        // "samsung" with MODEL "SM-G991B" gives "samsung SM-G991B".
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            manufacturer + " " + model
        }
    }

    fun getAndroidVersion(): String {
        val release: String = Build.VERSION.RELEASE
        val sdkVersion: Int = Build.VERSION.SDK_INT
        // For example, SDK_INT 33 with release "13" gives "Android:33 (13)".
        return "Android:$sdkVersion ($release)"
    }
    fun getVersionNumber(): String {

        val pm = packageManager
        var version: String = ""
        try {
            val pInfo: PackageInfo = pm.getPackageInfo(packageName, 0)
            // When the package lookup throws, the method returns an empty string.
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version

    }
    private fun isNetworkConnected(): Boolean {

        // This is true only when an active network exists and reports itself connected; a null
        // activeNetworkInfo gives false.
        return (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }
    // Registers this device with the backend.
    inner class RegisterDevice : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg voids: Void?): String {
            // The ANDROID_ID read here is sent under the device_imei key.
            val androidId: String = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID)

        val postDataParams = HashMap<String, String>()
        postDataParams["device_model"] = getDeviceName()
        postDataParams["device_osversion"] = getAndroidVersion()
        // device_token, device_type_id and app_version are sent as fixed literal strings.
        postDataParams["device_token"] = "3"
        postDataParams["device_type_id"] = "2"
        postDataParams["device_imei"] = androidId
        postDataParams["app_version"] = "6"
        // This blocking network call runs on the AsyncTask worker thread, off the UI thread; being
        // an inner class lets it call the activity's helpers.
        return ApiGetPostHelper.SendParams(
            GetPostJSONApi,
            "POST",
            postDataParams
        )
        }
        /**
         * The response arrives on the main thread and is discarded.
         */
        override fun onPostExecute(results: String) {
        }
    }


}
