package br.com.zenvenex.tv

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Erp
import java.io.File
import java.time.Duration

/** TvActivity as Robolectric starts it, pointed at the ERP at [origin]. */
class TvRun(origin: String) {
  constructor(erp: Erp) : this("http://127.0.0.1:${erp.port()}")

  val controller = Robolectric.buildActivity(TvActivity::class.java)
  val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tauras-tv", Context.MODE_PRIVATE)

  init {
    prefs.edit().putString("origin", origin).commit()
    controller.setup()
  }

  private val root get() = controller.get().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
  val player get() = (root.getChildAt(0) as PlayerView).player
  val status get() = (root.getChildAt(1) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

  /** The status while it shows, else the playlist that the player holds. */
  fun screen(): String = status ?: player?.let { player ->
    (0 until player.mediaItemCount).joinToString(", ", "Tocando: ", if (player.volume == 0f) " (mudo)" else " (com som)") {
      player.getMediaItemAt(it).localConfiguration!!.uri.lastPathSegment!!
    }
  } ?: ""

  /** Lets the app and the player run, the clock moving on, until [condition] holds. */
  fun until(seconds: Long = 60, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out, the screen shows: ${screen()}" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(20)
    }
  }

  /** The pairing code on screen. */
  fun code() = Regex("\\n(\\d{6})\\n").find(status.orEmpty())?.groupValues?.get(1)

  val files: File get() = controller.get().filesDir

  fun videos() = files.resolve("videos").list()!!.sorted()

  /** Stops and starts the app, so that its next sync runs at once. */
  fun restart() {
    controller.pause().stop().start().resume()
  }

  /** Pairs the code on screen in [erp], then lets the app sync. */
  fun pair(erp: Erp) {
    until { code() != null }
    check(erp.pair(code()))
    restart()
  }

  fun close() {
    controller.pause().stop().destroy()
  }
}

/** A test video. */
fun media(name: String) = File("src/test/resources/media", name)

/** An ERP stand-in on a free port serving [folder], filled with the test videos [names]. */
fun erp(folder: File, vararg names: String, codeMillis: Long = 60_000): Erp {
  for (name in names) media(name).copyTo(folder.resolve(name))
  return Erp(0, folder.toPath(), true, codeMillis)
}

/** What the (only) TV last reported to [this] ERP, with its code and state. */
fun Erp.tv(): JSONObject = JSONArray(tvs()).getJSONObject(0)
