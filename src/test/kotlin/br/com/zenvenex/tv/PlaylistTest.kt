package br.com.zenvenex.tv

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Erp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var erp: Erp
  private lateinit var tv: TvRun

  private fun paired(vararg names: String) {
    erp = erp(folder.root, *names)
    tv = TvRun(erp)
    tv.pair(erp)
  }

  private fun stored() = JSONObject(tv.files.resolve("playlist.json").readText())

  @After
  fun close() {
    tv.close()
    erp.stop()
  }

  @Test
  fun syncDownloadsPlaysReportsAndDropsWhatTheErpRemoves() {
    paired("red.mp4", "blue.mp4")
    tv.until { tv.screen() == "Tocando: blue.mp4, red.mp4 (mudo)" }
    assertEquals(listOf("blue.mp4", "red.mp4"), tv.videos())
    val playlist = stored()
    val revision = playlist.getString("revision")
    assertEquals(2, playlist.getJSONArray("videos").length())
    tv.until { tv.prefs.getString("ack", "") == revision }
    tv.restart()
    tv.until { erp.tv().getString("revision") == revision }
    assertEquals("", erp.tv().getString("error"))
    folder.root.resolve("red.mp4").delete()
    tv.restart()
    tv.until { tv.videos() == listOf("blue.mp4") }
  }

  @Test
  fun emptyPlaylistShowsPairedAndIsReported() {
    paired()
    tv.until { tv.status == "Lanche TV\nAparelho vinculado.\nAtive ou envie vídeos pelo ERP." }
    tv.restart()
    tv.until { erp.tv().getString("revision") == stored().getString("revision") }
  }

  @Test
  fun storedPlaylistPlaysAtStartOnlyWhileItsFilesAreIntact() {
    paired("red.mp4", "blue.mp4")
    tv.until { tv.screen() == "Tocando: blue.mp4, red.mp4 (mudo)" }
    erp.stop()
    tv.restart()
    tv.until { tv.screen() == "Tocando: blue.mp4, red.mp4 (mudo)" }
    tv.files.resolve("videos/red.mp4").appendText("x")
    tv.restart()
    tv.until { tv.status.orEmpty().endsWith("Tentando novamente automaticamente…") }
    assertEquals(0, tv.player!!.mediaItemCount)
  }

  @Test
  fun unlinkedInTheErpDropsThePlaylistAndVideos() {
    paired("red.mp4")
    tv.until { tv.screen() == "Tocando: red.mp4 (mudo)" }
    erp.unlink(erp.tv().getString("code"))
    tv.restart()
    tv.until { tv.status == "Aparelho desvinculado.\nPressione Voltar para gerar um novo código." }
    assertFalse(tv.files.resolve("playlist.json").exists())
    assertEquals(listOf<String>(), tv.videos())
  }

  @Test
  fun refusedVideosAreNeitherKeptNorPlayedAndTheErrorIsReported() {
    val cases = mapOf<String, (File) -> Unit>(
      "TV Box não suporta este vídeo. Use MP4 H.264 em 1080p." to { media("hevc.mp4").copyTo(it) },
      "O arquivo não contém uma faixa de vídeo." to { media("sound.mp4").copyTo(it) },
      "Tamanho de vídeo inválido." to { it.writeText("12345") },
      "Sequência excede 100 vídeos." to { video -> repeat(101) { video.resolveSibling("v$it.mp4").writeText("x") } },
    )
    erp = erp(folder.root)
    tv = TvRun(erp)
    for ((message, fill) in cases) {
      folder.root.listFiles()!!.forEach { it.delete() }
      fill(folder.root.resolve("video.mp4"))
      if (message == cases.keys.first()) tv.pair(erp) else tv.restart()
      tv.until { erp.tv().getString("error") == message && tv.status == "Lanche TV\n$message\nTentando novamente automaticamente…" }
      assertEquals(listOf<String>(), tv.videos())
    }
  }

  @Test
  fun videoThatCanNoLongerBePlayedIsShownAndReported() {
    paired("red.mp4")
    tv.until { tv.player!!.isPlaying }
    tv.files.resolve("videos/red.mp4").delete()
    tv.until { tv.status == "Não foi possível reproduzir o vídeo.\nEnvie um MP4 H.264 pelo ERP." }
    tv.until { erp.tv().getString("error") == "Vídeo incompatível: use MP4 H.264, 1080p e áudio AAC." }
  }
}
