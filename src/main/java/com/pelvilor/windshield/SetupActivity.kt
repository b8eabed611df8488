package com.pelvilor.windshield

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView

/**
 * The app's own screen, opened by the widget and as the wallpaper's settings: the page with its
 * records bridge (`FCWN`), which can only switch the face and open the preview from an Activity.
 */
class SetupActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = Web.make(this, false)
        setContentView(web)
        Web.open(web)
    }

    /** Asks for what the glass checks and lacks: camera (Mirror, AR), audio (visualizer), location (the page). */
    override fun onStart() {
        super.onStart()
        val lack = WANT.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (lack.isNotEmpty()) requestPermissions(lack.toTypedArray(), 1)
    }

    override fun onResume() { super.onResume(); web.onResume() }

    override fun onPause() { web.onPause(); super.onPause() }

    override fun onDestroy() { web.destroy(); super.onDestroy() }

    /** Back walks the page's history first, then leaves. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    private companion object {
        val WANT = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
