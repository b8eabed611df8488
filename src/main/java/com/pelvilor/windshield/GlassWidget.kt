package com.pelvilor.windshield

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import com.pelvilor.windshield.glass.Held
import kotlin.math.max
import kotlin.math.min

/** Home-screen widget showing a still of the held glass; a tap opens setup. */
class GlassWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        draw(c, m, ids)
    }

    override fun onAppWidgetOptionsChanged(
        c: Context,
        m: AppWidgetManager,
        widgetId: Int,
        newOptions: Bundle,
    ) {
        // Only the resized widget needs repainting.
        draw(c, m, intArrayOf(widgetId))
    }

    companion object {
        private const val MAX_PX = 400

        /** Delay before a requested refresh is drawn; later requests restart it. */
        private const val WAIT_MS = 1000L

        private val main = Handler(Looper.getMainLooper())
        private var due: Context? = null
        /**
         * Reads and clears due before drawing, so a run with nothing due does nothing and only the
         * latest context is used.
         */
        private val run = Runnable { due?.let { c -> due = null; now(c) } }

        /** Debounced: all widgets are redrawn once requests stop for WAIT_MS. */
        @JvmStatic
        fun refresh(c: Context) {
            // Kept in a static field, so the application context is stored rather than the
            // caller's, which may be short-lived.
            due = c.applicationContext
            // Removing first restarts the wait: calls at 0 and 600 ms give one draw at 1600 ms.
            main.removeCallbacks(run)
            main.postDelayed(run, WAIT_MS)
        }

        private fun now(c: Context) {
            val m = AppWidgetManager.getInstance(c)
            // Skips quietly if the widget ids can't be read.
            val ids = try {
                m.getAppWidgetIds(ComponentName(c, GlassWidget::class.java))
            } catch (e: RuntimeException) { return }
            // With no widgets placed, nothing is drawn.
            if (ids.isNotEmpty()) draw(c, m, ids)
        }

        private fun draw(c: Context, m: AppWidgetManager, ids: IntArray) {
            val den = c.resources.displayMetrics.density
            // One timestamp for the whole pass, so every widget's still shows the same moment.
            val t = System.currentTimeMillis()
            // One intent shared by all widgets; request code 0 with FLAG_UPDATE_CURRENT reuses the
            // same record.
            val open = PendingIntent.getActivity(
                c, 0, Intent(c, SetupActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            for (id in ids) {
                try {
                    val opt = m.getAppWidgetOptions(id)
                    // Square side: the smaller reported size, at least 40dp, capped at MAX_PX.
                    val dp = max(40, min(
                        opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110),
                        opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110),
                    ))
                    // E.g. 110dp at density 2.75 gives 302px; at density 4 it gives 440, capped to
                    // 400.
                    val px = min(MAX_PX, (dp * den).toInt())

                    m.updateAppWidget(id, RemoteViews(c.packageName, R.layout.glass_widget).apply {
                        setImageViewBitmap(R.id.glass, Held.still(c, px, den, t))
                        setOnClickPendingIntent(R.id.glass, open)
                    })
                } catch (e: RuntimeException) {
                    // A failed still skips only this widget.
                    Log.w("Windshield", "widget: no still", e)
                }
            }
        }
    }
}
