package br.com.zenvenex.tv

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: runs TvActivity in Robolectric against the ERP at -Dorigin for -Dseconds and prints
 * what the screen shows each time it changes. Run by name only: mvn -q test -Dtest=TvStart
 */
@RunWith(RobolectricTestRunner::class)
class TvStart {
  @Test
  fun run() {
    val tv = TvRun(System.getProperty("origin"))
    val seconds = System.getProperty("seconds", "120").toLong()
    val end = System.currentTimeMillis() + seconds * 1000
    var shown = ""
    tv.until(seconds + 1) {
      if (tv.screen() != shown) println("\n" + tv.screen().also { shown = it })
      System.currentTimeMillis() > end
    }
  }
}
