import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
            "session":{"takeoff":${now - 95 * 60_000}},"birth":{"date":"1990-05-01"},"zodiac":"trop","wheel":"true","houses":"plac"}""")

        // The wallpaper: its engine on a phone's screen, shown for a few seconds.
        val phone = Phone()
        val engine = Phone.engine(phone)
        idle(3)
        // A touch on the glass brings up its words: compass letters, labels, the clock's figures.
        val t = SystemClock.uptimeMillis()
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40f, 40f, 0))
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40f, 40f, 0))
        idle(2)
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
        println("setup screen loaded: " + shadowOf(shown(setup.window)).lastLoadedUrl)

        // The same wallpaper with the glass switch off: the page path.
        Switch.set(app, false)
        val pagePhone = Phone()
        val pageEngine = Phone.engine(pagePhone)
        // The page asks for a scaled surface; the system hands it over.
        pagePhone.asked?.let { pageEngine.onSurfaceChanged(pagePhone, 0, it[0], it[1]) }
        idle(1)
        // The page sits in a Presentation on the wallpaper's virtual display.
        println("wallpaper page loaded: " + shadowOf(shown(ShadowDialog.getLatestDialog().window!!)).lastLoadedUrl)
        pageEngine.onDestroy()
    }

    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun save(b: Bitmap, name: String) {
        File(out, name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote " + File(out, name).path + " (" + b.width + "x" + b.height + ")")
    }

    /** The view a window shows: the app sets a WebView as the content of both. */
    private fun shown(w: android.view.Window) =
        w.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
}
