/*
 * Plays a looping queue of locally cached videos full-screen on a TV box and keeps that queue in
 * step with a remote TV API. On start the player is built, and the last stored playlist is
 * replayed from disk if every file still checks out. A single-thread scheduled worker then polls
 * the device endpoint: an unpaired device shows a pairing code, while a paired one downloads
 * missing videos, writes the playlist atomically, swaps the player queue on the main thread and
 * reports the acknowledged revision and last error. Worker and UI share volatile fields and
 * SharedPreferences, and posted UI work runs only while the activity is started.
 */
package br.com.zenvenex.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TvActivity : Activity() {
  private val origin = "https://erp.lanche.example"
  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread serializes sync, cache validation, downloads and file deletion, so these tasks
   * never run at the same time against the cache directory.
   */
  private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  private val prefs by lazy { getSharedPreferences("tauras-tv", MODE_PRIVATE) }
  private val cache: File by lazy { File(filesDir, "videos").apply { mkdirs() } }
  /**
   * Holds the last fully downloaded playlist JSON; AtomicFile keeps the previous version readable
   * if a write is interrupted.
   */
  private val manifest: AtomicFile by lazy { AtomicFile(File(filesDir, "playlist.json")) }
  private lateinit var root: FrameLayout
  private lateinit var videoView: PlayerView
  private lateinit var status: TextView
  private var player: ExoPlayer? = null
  private var ticker: ScheduledFuture<*>? = null
  /**
   * True between onStart and onStop; the worker and posted callbacks read it to drop work once the
   * activity has stopped.
   */
  @Volatile private var resumed = false
  /**
   * Revision loaded into the player; empty means nothing is playing yet, which decides whether
   * status messages cover the screen.
   */
  @Volatile private var currentRevision = ""
  private var screenCode = ""
  /**
   * Sent to the server in every PATCH and shown in the menu; cleared once a frame renders.
   */
  @Volatile private var lastError = ""
  private var menuOpen = false

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Sticky immersive mode hides the status and navigation bars and lets them auto-hide again
    // after a swipe.
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_FULLSCREEN or
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    )
    root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    videoView = PlayerView(this).apply { useController = false }
    root.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    status = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 28f
      gravity = Gravity.CENTER
      setPadding(40, 40, 40, 40)
      setBackgroundColor(Color.rgb(15, 15, 15))
    }
    root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    setContentView(root)
    // The token is made once and kept across launches; only the "Novo vínculo" menu action
    // replaces it.
    if (prefs.getString("token", null) == null) newToken()
    showStatus("Lanche TV\nConectando…")
  }

  private fun newToken() {
    // 32 random bytes become 64 lowercase hex characters (byte 0x0a gives "0a"); ack is reset so
    // no revision from the old token is reported.
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    prefs.edit().putString("token", bytes.joinToString("") { "%02x".format(it) })
      .putString("ack", "")
      .apply()
  }

  override fun onStart() {
    super.onStart()
    resumed = true
    player = ExoPlayer.Builder(this).build().also { exoPlayer ->
      videoView.player = exoPlayer
      exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
      exoPlayer.addListener(object : Player.Listener {
        override fun onRenderedFirstFrame() {
          status.visibility = View.GONE
          lastError = ""
          // The ack is stored only when a frame is actually shown, so PATCH reports what is on
          // screen, not merely what was downloaded.
          prefs.edit().putString("ack", currentRevision).apply()
        }

        override fun onPlayerError(error: PlaybackException) {
          lastError = "Vídeo incompatível: use MP4 H.264, 1080p e áudio AAC."
          // With several items the failing one is skipped after 2 s; a single item is retried
          // after 30 s. Both check resumed so no retry runs after onStop.
          if (exoPlayer.mediaItemCount > 1) {
            main.postDelayed({ if (resumed) { exoPlayer.seekToNextMediaItem(); exoPlayer.prepare(); exoPlayer.play() } }, 2_000)
          } else {
            showStatus("Não foi possível reproduzir o vídeo.\nEnvie um MP4 H.264 pelo ERP.")
            main.postDelayed({ if (resumed) { exoPlayer.prepare(); exoPlayer.play() } }, 30_000)
          }
        }
      })
    }
    // Cleared so both the stored playlist and the first sync are treated as new and applied.
    currentRevision = ""
    // Start playing the last stored playlist if all its files are still intact.
    worker.execute {
      // A missing or unparsable manifest simply leaves the connecting message up until sync runs.
      val cached = runCatching {
        JSONObject(manifest.openRead().use { it.reader().buffered().readText() })
      }.getOrNull() ?: return@execute
      // validateCache throws on the first bad file, and then nothing is applied and sync downloads
      // again.
      runCatching { validateCache(cached) }.onSuccess { onUi { applyPlaylist(cached) } }
    }
    // The first sync runs at once, later ones 30 s after the previous one ends, so a long download
    // never overlaps the next run.
    ticker = worker.scheduleWithFixedDelay({ sync() }, 0, 30, TimeUnit.SECONDS)
  }

  override fun onStop() {
    resumed = false
    // cancel(false) lets a running sync finish; its posted UI work is then dropped because resumed
    // is false.
    ticker?.cancel(false)
    ticker = null
    videoView.player = null
    player?.release()
    player = null
    super.onStop()
  }

  override fun onDestroy() {
    // shutdownNow interrupts a running sync; the download loop notices and sync returns without
    // reporting.
    worker.shutdownNow()
    main.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  /**
   * Blocks posted from the worker are skipped if the activity stopped before they run.
   */
  private fun onUi(block: () -> Unit) = main.post { if (resumed) block() }

  private fun showStatus(text: String) {
    status.text = text
    status.visibility = View.VISIBLE
  }

  private fun connect(path: String, method: String = "GET"): HttpURLConnection {
    // Restricts all requests to the TV API under the origin (the "origin" preference, else the fixed one).
    require(path.startsWith("/api/tv/"))
    // The "origin" preference overrides the built-in host. Redirects are not followed, so a 3xx
    // response comes back as an error status.
    return (URL("${prefs.getString("origin", origin)}$path").openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 15_000
      readTimeout = 45_000
      instanceFollowRedirects = false
      setRequestProperty("Authorization", "Bearer ${prefs.getString("token", "")}")
    }
  }

  /**
   * One endpoint carries device state: GET reads it, POST is sent after a 410 or unknown 403, and
   * PATCH reports revision and error. Any non-2xx status throws HttpError with the code.
   */
  private fun json(method: String, body: JSONObject? = null): JSONObject {
    val connection = connect("/api/tv/device", method)
    try {
      body?.let {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
      }
      if (connection.responseCode !in 200..299) throw HttpError(connection.responseCode)
      return JSONObject(connection.inputStream.use { it.reader().buffered().readText() })
    } finally {
      connection.disconnect()
    }
  }

  private class HttpError(val status: Int) : Exception("Servidor respondeu $status")

  private fun sync() {
    if (!resumed) return
    try {
      val snapshot = try {
        json("GET")
      } catch (error: HttpError) {
        // Only 403 and 410 are handled here. A 403 with a stored manifest means the device was
        // unlinked; otherwise POST fetches a fresh state, for example the first run getting a
        // pairing code.
        if (error.status != 403 && error.status != 410) throw error
        // A previously paired device that is now rejected has been unlinked: drop its playlist and videos.
        if (error.status == 403 && manifest.baseFile.exists()) {
          manifest.delete()
          cache.listFiles()?.forEach { it.delete() }
          prefs.edit().putString("ack", "").apply()
          onUi { player?.stop(); currentRevision = ""; showStatus("Aparelho desvinculado.\nPressione Voltar para gerar um novo código.") }
          return
        }
        json("POST")
      }
      if (!snapshot.optBoolean("paired")) {
        screenCode = snapshot.optString("code")
        onUi { showStatus("LANCHE TV\n\n$screenCode\n\nNo ERP: Ajustes → TVs do salão\nInforme este código para vincular.\n\nO código vale por 15 minutos.") }
        return
      }
      // A snapshot without "videos", such as a POST reply, is refetched; if it is still unpaired
      // this run ends quietly.
      val playlist = if (snapshot.has("videos")) snapshot else json("GET").also { if (!it.optBoolean("paired")) return }
      // Unchanged revision: only a heartbeat carrying the stored ack and last error.
      if (playlist.getString("revision") == currentRevision) {
        json("PATCH", JSONObject().put("revision", prefs.getString("ack", "")).put("error", lastError))
        return
      }
      val videos = playlist.getJSONArray("videos")
      if (videos.length() > 100) throw Exception("Sequência excede 100 vídeos.")
      for (i in 0 until videos.length()) {
        val video = videos.getJSONObject(i)
        val file = File(cache, CacheFiles.filename(video.getString("id")))
        val bytes = video.getLong("bytes")
        // Each size must be from 12 bytes to 104857600 bytes; a 200 MB entry aborts the whole
        // sync.
        require(bytes in 12..100 * 1024 * 1024) { "Tamanho de vídeo inválido." }
        if (!CacheFiles.valid(file, bytes, video.getString("sha256"))) {
          // The file size plus 50 MB must be free: an 80 MB video needs 130 MB usable.
          if (cache.usableSpace < bytes + 50 * 1024 * 1024) throw Exception("TV Box sem espaço para atualizar. Libere espaço no aparelho.")
          // Progress is shown only when nothing plays; otherwise downloads run behind the current
          // video.
          if (currentRevision.isEmpty()) onUi { showStatus("Baixando vídeos…\n${i + 1} de ${videos.length()}") }
          download(video, file)
        }
      }
      if (playlist.getString("revision") != currentRevision) {
        // The manifest is written only after every video has passed validation, so a stored
        // playlist never points at a missing download.
        val stream = manifest.startWrite()
        try {
          stream.write(playlist.toString().toByteArray())
          manifest.finishWrite(stream)
        } catch (error: Exception) {
          manifest.failWrite(stream)
          throw error
        }
        // Switch to the new playlist, then remove cached files it no longer references.
        onUi { applyPlaylist(playlist); worker.execute {
          val active = (0 until videos.length()).map { CacheFiles.filename(videos.getJSONObject(it).getString("id")) }.toSet()
          cache.listFiles()?.forEach { if (it.name !in active) it.delete() }
        } }
      }
      // The ack may still name the previous revision until the new one renders its first frame.
      json("PATCH", JSONObject().put("revision", prefs.getString("ack", "")).put("error", lastError))
    } catch (error: Exception) {
      // An interrupt from shutdownNow ends the run without recording or reporting an error.
      if (Thread.currentThread().isInterrupted) return
      // HTTP failures get a generic message; other messages are cut to 180 characters.
      lastError = if (error is HttpError) "Falha de conexão com o ERP." else (error.message ?: "Não foi possível atualizar os vídeos.").take(180)
      onUi { if (currentRevision.isEmpty()) showStatus("Lanche TV\n$lastError\nTentando novamente automaticamente…") }
      // Best effort: if the server is unreachable this report is dropped.
      runCatching { json("PATCH", JSONObject().put("revision", prefs.getString("ack", "")).put("error", lastError)) }
    }
  }

  private fun validateCache(playlist: JSONObject) {
    val videos = playlist.getJSONArray("videos")
    for (i in 0 until videos.length()) {
      val video = videos.getJSONObject(i)
      require(CacheFiles.valid(File(cache, CacheFiles.filename(video.getString("id"))), video.getLong("bytes"), video.getString("sha256")))
    }
  }

  private fun download(video: JSONObject, destination: File) {
    val path = "/api/tv/media/${video.getString("id")}"
    // The video's url must equal its media path, so downloads only go through connect to the API.
    require(video.getString("url") == path)
    val connection = connect(path)
    // Data lands in a .part file that finally always deletes; after a successful rename that
    // delete finds nothing.
    val temporary = File(cache, destination.name + ".part")
    try {
      if (connection.responseCode != 200) throw HttpError(connection.responseCode)
      connection.inputStream.use { input -> temporary.outputStream().use { output ->
        val buffer = ByteArray(64 * 1024)
        var written = 0L
        var finished = false
        // The loop ends on interrupt or end of stream; only the latter sets finished.
        while (!Thread.currentThread().isInterrupted) {
          val count = input.read(buffer)
          if (count < 0) {
            finished = true
            break
          }
          written += count
          // Stops as soon as more bytes arrive than declared.
          if (written > video.getLong("bytes")) throw Exception("Download excedeu o tamanho previsto.")
          output.write(buffer, 0, count)
        }
        if (!finished) throw InterruptedException()
      } }
      if (!CacheFiles.valid(temporary, video.getLong("bytes"), video.getString("sha256"))) throw IllegalArgumentException("Download incompleto. Será tentado novamente.")
      // Make sure the box can actually decode the video track before accepting the file.
      val probe = MediaExtractor()
      try {
        probe.setDataSource(temporary.absolutePath)
        var hasVideoTrack = false
        for (i in 0 until probe.trackCount) {
          val format = probe.getTrackFormat(i)
          if (format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")) {
            hasVideoTrack = true
            // A null decoder means the box has no regular codec for this track format.
            if (MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) == null) {
              throw IllegalArgumentException("TV Box não suporta este vídeo. Use MP4 H.264 em 1080p.")
            }
          }
        }
        if (!hasVideoTrack) throw IllegalArgumentException("O arquivo não contém uma faixa de vídeo.")
      } finally {
        probe.release()
      }
      // Rename happens only after size, hash and decoder checks, so the destination name only ever
      // holds a checked file.
      if (!temporary.renameTo(destination)) throw Exception("Não foi possível salvar o vídeo.")
    } finally {
      connection.disconnect()
      temporary.delete()
    }
  }

  private fun applyPlaylist(playlist: JSONObject) {
    // Without a player (activity stopped) the playlist is not applied and currentRevision stays as
    // it was.
    val exoPlayer = player ?: return
    currentRevision = playlist.getString("revision")
    // muted defaults to true when the field is absent.
    exoPlayer.volume = if (playlist.optBoolean("muted", true)) 0f else 1f
    val media = playlist.getJSONArray("videos")
    if (media.length() == 0) {
      exoPlayer.clearMediaItems()
      showStatus("Lanche TV\nAparelho vinculado.\nAtive ou envie vídeos pelo ERP.")
      // An empty playlist is acknowledged immediately because no frame will render.
      prefs.edit().putString("ack", currentRevision).apply()
      return
    }
    // Queue order follows the JSON array and loops through REPEAT_MODE_ALL.
    val queue = (0 until media.length()).map { MediaItem.fromUri(Uri.fromFile(File(cache, CacheFiles.filename(media.getJSONObject(it).getString("id"))))) }
    exoPlayer.setMediaItems(queue)
    status.visibility = View.GONE
    exoPlayer.prepare()
    exoPlayer.play()
  }

  @Deprecated("Android TV remote back")
  override fun onBackPressed() = openMenu()

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      openMenu()
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  private fun openMenu() {
    // Repeated Back or Menu presses cannot stack dialogs; the flag resets on dismiss.
    if (menuOpen) return
    menuOpen = true
    AlertDialog.Builder(this)
      .setTitle("Lanche TV")
      .setMessage("A sequência é configurada em Ajustes → TVs do salão no ERP.\n$lastError")
      .setPositiveButton("Continuar") { _, _ -> }
      .setNeutralButton("Sair") { _, _ -> finish() }
      .setNegativeButton("Novo vínculo") { _, _ ->
        AlertDialog.Builder(this)
          .setTitle("Gerar novo vínculo?")
          .setMessage("Os vídeos baixados neste aparelho serão removidos. Será necessário vincular novamente no ERP.")
          .setPositiveButton("Gerar") { _, _ ->
            ticker?.cancel(false)
            // Runs on the worker so it waits for any in-flight sync before deleting files and
            // replacing the token.
            worker.execute {
              manifest.delete()
              cache.listFiles()?.forEach { it.delete() }
              newToken()
              lastError = ""
              onUi { player?.clearMediaItems(); currentRevision = ""; showStatus("Gerando código…") }
              // Restarted through onUi, so polling resumes with the new token only if the activity
              // is still started.
              onUi { ticker?.cancel(false); ticker = worker.scheduleWithFixedDelay({ sync() }, 0, 30, TimeUnit.SECONDS) }
            }
          }
          .setNegativeButton("Voltar", null)
          .show()
      }
      .setOnDismissListener { menuOpen = false }
      .show()
  }
}
