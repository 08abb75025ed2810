/*
 * Plays the video at the "url" intent extra in an endless loop with ExoPlayer, drawn in the
 * layout's PlayerView. onCreate builds the player, a bandwidth meter seeded by country, an HTTP
 * data source that sends an app user agent, and a progressive source wrapped for looping, then
 * starts playback. A listener hides the progress bar once the player is ready. It closes the
 * screen when the error cause mentions 404 and prepares the same looping source again after any
 * other error. onPause only pauses, onDestroy stops and releases the player, and views are looked
 * up through a lazily filled cache keyed by id.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import app.ui.callbacks.ChatActivity2
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R
import java.util.Locale

class VideoActivity : ChatActivity2() {

    /**
     * Nullable because it is only created in onCreate; the listener, onPause and onDestroy all
     * reach it through safe calls.
     */
    var player: ExoPlayer? = null

    override fun finish() {
        super.finish()
        // Runs after super.finish() so the closing screen slides out to the right, also when
        // finish is called from the error listener.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_video)

        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url")

        // The player is built with an adaptive track selector; bitrate estimation, media
        // source and release use the library's own builders.
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        player = ExoPlayer.Builder(this).setTrackSelector(trackSelector).build()

        (getCachedView(R.id.playerView) as PlayerView).setUseController(true)
        (getCachedView(R.id.playerView) as PlayerView).requestFocus()
        (getCachedView(R.id.playerView) as PlayerView).player = player

        // Initial bitrate estimates depend on the network or locale country
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var countryCode: String? = telephonyManager?.networkCountryIso
        if (telephonyManager == null || TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().country
        }
        // Uppercased with a fixed locale, so "pl" becomes "PL" whatever the device language; a
        // null code stays null and turns into an empty string below.
        countryCode = countryCode?.uppercase(Locale.US)

        // Unknown countries get the library's default estimates. The sliding window weighs 2000
        // samples, and the estimate resets when the network type changes.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(applicationContext).setInitialBitrateEstimate(countryCode ?: "")
                .setSlidingWindowMaxWeight(2000).setResetOnNetworkTypeChange(true).build()

        // Stays "?" when the package lookup throws, so the user agent then starts with "MK/?".
        var versionName: String? = "?"
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val userAgent = "MK/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.12.0"

        // The bandwidth meter is passed as the transfer listener, so it sees the bytes loaded
        // through sources from this factory.
        val httpDataSourceFactory = DefaultDataSourceFactory(this, userAgent, bandwidthMeter)
        val extractorsFactory = DefaultExtractorsFactory()

        val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        val mediaItem = MediaItem.fromUri(Uri.parse(url))

        // Loads a single file progressively; the loader checks whether to keep loading every
        // 1048576 bytes (1024 × 1024, one MiB).
        val mediaSource2 = ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setContinueLoadingCheckIntervalBytes(1048576)
                .createMediaSource(mediaItem)

        // Wraps the source so it repeats without end; the error handler prepares this same looping
        // instance again.
        val mediaSource = LoopingMediaSource(mediaSource2)

        // The progress bar is shown right after prepare, and the listener hides it when the state
        // reaches ready.
        player?.prepare(mediaSource)

        (getCachedView(R.id.progressBar) as ProgressBar?)?.visibility = View.VISIBLE

        player?.addListener(object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {

            }

            override fun onPlayerError(error: PlaybackException) {

                // Matches on the text of the cause, so only an error whose cause string includes
                // "404" shows the not-found message and closes the screen.
                if (error.cause.toString().contains("404")) {
                    AppUtils.showMessage(this@VideoActivity, getString(R.string.file_not_found))
                    finish()
                } else {
                    // Restart playback after any other error
                    player?.stop()
                    // The player is still usable after stop, so it can be prepared again with the
                    // same source.
                    player?.prepare(mediaSource)
                    player?.setPlayWhenReady(true)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                // 3 is the ready state
                if (playbackState == 3) {
                    (getCachedView(R.id.progressBar) as ProgressBar?)?.visibility = View.GONE
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onPositionDiscontinuity(reason: Int) {

            }
        })

        // Playback starts as soon as enough is buffered; onPause clears this flag.
        player?.setPlayWhenReady(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is stopped before the player is released.
        player?.stop()
        // stop comes first; after release this player instance cannot be used again.
        player?.release()
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; the buffer and position are kept while the activity lives.
        player?.setPlayWhenReady(false)
    }

    /**
     * Maps view ids to looked-up views and is created on the first call to getCachedView.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the cached view for the id, or else calls findViewById and stores the result. A null
     * result is stored too, but it counts as a miss, so the next call looks it up again.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
