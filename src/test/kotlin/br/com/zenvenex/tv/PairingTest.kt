package br.com.zenvenex.tv

import android.app.AlertDialog
import android.os.Looper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Erp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

@RunWith(RobolectricTestRunner::class)
class PairingTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var erp: Erp
  private lateinit var tv: TvRun

  @After
  fun close() {
    tv.close()
    erp.stop()
  }

  @Test
  fun firstLaunchShowsTheErpCodeAndRegistersAgainOnceItExpires() {
    erp = erp(folder.root, codeMillis = 1_000)
    tv = TvRun(erp)
    tv.until { tv.code() != null }
    val first = tv.code()
    assertEquals(first, erp.tv().getString("code"))
    Thread.sleep(1_000)
    tv.restart()
    tv.until { tv.code() != null && tv.code() != first }
    assertEquals(tv.code(), erp.tv().getString("code"))
  }

  @Test
  fun newPairingFromTheMenuDropsTheVideosAndShowsANewCode() {
    erp = erp(folder.root, "red.mp4")
    tv = TvRun(erp)
    tv.pair(erp)
    tv.until { tv.screen() == "Tocando: red.mp4 (mudo)" }
    val token = tv.prefs.getString("token", null)
    tv.controller.get().onBackPressed()
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // The app stops and starts again while a sync still holds the worker, before the new pairing runs.
    fun field(name: String) = TvActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(tv.controller.get())
    val busy = CountDownLatch(1)
    (field("worker") as ScheduledExecutorService).execute { busy.await() }
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    tv.restart()
    val started = field("ticker") as ScheduledFuture<*>
    busy.countDown()
    tv.until { tv.code() != null }
    // The sync schedule that the restart started is kept or cancelled, never left running beside another.
    assertTrue(started === field("ticker") || started.isCancelled)
    assertNotEquals(token, tv.prefs.getString("token", null))
    assertFalse(tv.files.resolve("playlist.json").exists())
    assertEquals(listOf<String>(), tv.videos())
    assertEquals(tv.code(), JSONArray(erp.tvs()).getJSONObject(1).getString("code"))
  }
}
