package br.com.zenvenex.tv

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launchShowsConnectingAndStoresToken() {
    val activity = Robolectric.buildActivity(TvActivity::class.java).create().get()
    val root = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    assertEquals("Lanche TV\nConectando…", (root.getChildAt(1) as TextView).text.toString())
    val token = activity.getSharedPreferences("tauras-tv", Context.MODE_PRIVATE).getString("token", null)
    assertTrue(token, token!!.matches(Regex("[0-9a-f]{64}")))
    val info = activity.packageManager.getApplicationInfo(activity.packageName, 0)
    assertEquals(R.drawable.tv_icon, info.icon)
    assertEquals(R.drawable.tv_banner, info.banner)
  }
}
