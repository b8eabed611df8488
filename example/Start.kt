import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import com.pelvilor.windshield.GlassWidget
import com.pelvilor.windshield.Phone
import com.pelvilor.windshield.R
import com.pelvilor.windshield.SetupActivity
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Switch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part, as a phone would, and nothing more. Run with
 * `mvn -B test -Pstart`; it writes target/start/wallpaper.png and target/start/widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-440dpi")
class Start {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val out = File("target/start").apply { mkdirs() }

    @Test fun start() {
        // The records, as the page would put them: a place, an open flight, zodiac settings.
        val page = Records.Bridge(app)
        val now = System.currentTimeMillis()
        page.put(Records.keys()[0], """{"loc":{"name":"Zurich","lat":47.37,"lon":8.54,"tz":"Europe/Zurich"},
            "session":{"takeoff":${now - 95 * 60_000}},"zodiac":"tropical","wheel":"hoop","houses":"placidus"}""")

        // The wallpaper: its engine on a phone's screen, shown for a few seconds.
        val phone = Phone()
        val engine = Phone.engine(phone)
        idle(3)
        save(phone.bitmap, "wallpaper.png")
        engine.onDestroy()

        // One widget placed on the home screen, and its update.
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(GlassWidget::class.java, R.layout.glass_widget)
        idle(1)
        val still = widgets.getViewFor(id).findViewById<ImageView>(R.id.glass)!!.drawable as BitmapDrawable
        save(still.bitmap, "widget.png")

        // The app's own screen.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        println("setup screen loaded: " + shadowOf(setup.window.decorView.findViewOfType<WebView>()).lastLoadedUrl)

        // The same wallpaper with the glass switch off: the page path.
        Switch.set(app, false)
        val pagePhone = Phone()
        val pageEngine = Phone.engine(pagePhone)
        idle(1)
        // The page sits in a Presentation on the wallpaper's virtual display.
        val shown = ShadowDialog.getLatestDialog().window!!.decorView.findViewOfType<WebView>()
        println("wallpaper page loaded: " + shadowOf(shown).lastLoadedUrl)
        pageEngine.onDestroy()
    }

    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun save(b: Bitmap, name: String) {
        File(out, name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote " + File(out, name).path + " (" + b.width + "x" + b.height + ")")
    }

    private inline fun <reified T> android.view.View.findViewOfType(): T? {
        if (this is T) return this
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).findViewOfType<T>()?.let { return it }
        return null
    }
}
