package pl.elnobex.mkonferencja.activities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import app.ui.callbacks.ChatActivity2
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.ui.PlayerView
import f0.c.a.b.a2.k
import f0.c.a.b.b1
import f0.c.a.b.b2.p
import f0.c.a.b.b2.r
import f0.c.a.b.b2.s
import f0.c.a.b.c2.z
import f0.c.a.b.k1
import f0.c.a.b.n0_2
import f0.c.a.b.q0
import f0.c.a.b.r0
import f0.c.a.b.t1.l
import f0.c.a.b.x1.d0_2
import f0.c.a.b.z1.f
import f0.c.b.b.n
import f0.c.b.b.y_2
import f0.h.a.a.i
import pl.mkonferencja.kikeevents.R
import java.util.Collections
import java.util.Locale
import java.util.Objects

class VideoActivity : ChatActivity2() {

    var player: k1? = null

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The layout is set before super.onCreate, so it is already in place when the superclass's
        // onCreate runs.
        setContentView(R.layout.activity_video)

        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url")

        val trackSelectionFactory = f0.c.a.b.z1.d.d_2()
        val trackSelector = f(this, trackSelectionFactory)

        // Each step first passes !o to k.g. o is set to true only after the track selector is
        // stored, right before the player is built from this builder.
        val playerBuilder = k1.b(this)
        k.g(!playerBuilder.o)
        playerBuilder.d_4 = trackSelector
        k.g(!playerBuilder.o)
        playerBuilder.o = true

        player = k1(playerBuilder)

        (getCachedView(R.id.playerView) as PlayerView).setUseController(true)
        (getCachedView(R.id.playerView) as PlayerView).requestFocus()
        (getCachedView(R.id.playerView) as PlayerView).player = player

        // Initial bitrate estimates depend on the network or locale country
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var countryCode: String? = telephonyManager?.networkCountryIso
        // Falls back to the default locale's country when there is no telephony service or the
        // network reports no country.
        if (telephonyManager == null || TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().country
        }
        // Locale.US keeps the upper-casing independent of the device language, so the lookup key
        // stays stable.
        countryCode = countryCode?.toUpperCase(Locale.US)

        // Unknown countries fall back to y_2.j, and an empty list to five 2s. The indices 0 to 4
        // read below need at least five entries.
        var countryGroups: n<*>? = f0.c.a.b.b2.n.n_2.f.get(countryCode)
        if (countryGroups == null) {
            countryGroups = y_2.j
        }
        if (countryGroups.isEmpty()) {
            countryGroups = n.B(2, 2, 2, 2, 2)
        }

        // Key 0 is fixed at 1,000,000. Key 7 reuses the o_2 table and the group index of key 2.
        val initialBitrates = HashMap<Int, Long>(6)
        initialBitrates[0] = 1000000L
        initialBitrates[2] = f0.c.a.b.b2.n.o_2[countryGroups[0] as Int]
        initialBitrates[3] = f0.c.a.b.b2.n.p[countryGroups[1] as Int]
        initialBitrates[4] = f0.c.a.b.b2.n.q[countryGroups[2] as Int]
        initialBitrates[5] = f0.c.a.b.b2.n.r[countryGroups[3] as Int]
        initialBitrates[9] = f0.c.a.b.b2.n.s[countryGroups[4] as Int]
        initialBitrates[7] = f0.c.a.b.b2.n.o_2[countryGroups[0] as Int]

        val bandwidthMeter = f0.c.a.b.b2.n(applicationContext, initialBitrates, 2000, f0.c.a.b.c2.d.a, true)

        // If the package lookup fails, the version stays "?". The user agent then reads "MK/?
        // (Linux;Android <release>) ExoPlayerLib/2.12.0".
        var versionName: String? = "?"
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val userAgent = "MK/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.12.0"

        val httpDataSourceFactory = p(this, userAgent, bandwidthMeter)
        val extractorsFactory = f0.c.a.b.u1.f()

        val loadErrorHandlingPolicy = s()

        val uri = Uri.parse(url)
        k.g(true)
        val playbackProperties: q0.d?
        val mediaId: String?
        if (uri != null) {
            playbackProperties = q0.d(uri, null, null, Collections.emptyList(), null, Collections.emptyList(), null, null, null)
            mediaId = uri.toString()
        } else {
            mediaId = null
            playbackProperties = null
        }
        Objects.requireNonNull(mediaId)

        val mediaItem = q0(mediaId, q0.b(0L, Long.MIN_VALUE, false, false, false, null), playbackProperties, r0(null, null), null)
        Objects.requireNonNull(playbackProperties)
        Objects.requireNonNull(mediaItem.b)

        val drmConfiguration = mediaItem.b.c
        val drmSessionManager: f0.c.a.b.t1.s
        // A DRM manager is built only when the configuration and its b value exist and z.a_4 is at
        // least 18. Every other case uses t1.s.a_4.
        if (drmConfiguration != null && drmConfiguration.b != null && z.a_4 >= 18) {
            val drmCallback = f0.c.a.b.t1.z(drmConfiguration.b.toString(), drmConfiguration.f, r(n0_2.a, null))
            // Each key and value must be non-null. Puts are made under drmCallback.d's own lock.
            for ((key, value) in drmConfiguration.c) {
                Objects.requireNonNull(key)
                Objects.requireNonNull(value)
                synchronized(drmCallback.d) {
                    drmCallback.d.put(key, value)
                }
            }
            val uuid = drmConfiguration.a
            Objects.requireNonNull(uuid)
            val sessionTypes = f0.c.a.e.a.X0(drmConfiguration.g)
            // Every session type must be 1 or 2.
            for (type in sessionTypes) {
                k.c(type == 2 || type == 1)
            }
            // The manager gets its own clone of sessionTypes.
            val manager = DefaultDrmSessionManager(uuid, l.a, drmCallback, HashMap<String, String>(), drmConfiguration.d,
                    sessionTypes.clone(), drmConfiguration.e, s(), 300000L, null)
            val keySetId = drmConfiguration.h
            // v and w are set only while manager.m is empty. The key set id is copied, so later
            // changes to the configuration's array do not reach the manager.
            k.g(manager.m.isEmpty())
            manager.v = 0
            manager.w = keySetId?.copyOf()
            drmSessionManager = manager
        } else {
            drmSessionManager = f0.c.a.b.t1.s.a_4
        }

        val mediaSource2 = d0_2(mediaItem, httpDataSourceFactory, extractorsFactory, drmSessionManager, loadErrorHandlingPolicy, 1048576)

        val mediaSource = f0.c.a.b.x1.s(mediaSource2)

        // The source is prepared once here. The progress bar stays visible until the listener sees
        // state 3.
        player?.P(mediaSource)

        (getCachedView(R.id.progressBar) as ProgressBar?)?.visibility = View.VISIBLE

        player?.t(object : b1.a {
            override fun h(isLoading: Boolean) {

            }

            override fun p(error: ExoPlaybackException) {

                // Any cause whose text contains "404" closes the screen with a message. A null
                // cause prints as "null" and so takes the restart path.
                if (error.cause.toString().contains("404")) {
                    i.e1(this@VideoActivity, getString(R.string.file_not_found))
                    finish()
                } else {
                    // Restart playback after any other error
                    player?.X(false)
                    // There is no retry count, so an error that keeps recurring keeps re-preparing
                    // the same source.
                    player?.P(mediaSource)
                    player?.d(true)
                }
            }

            override fun g(playWhenReady: Boolean, playbackState: Int) {

                // 3 is the ready state
                if (playbackState == 3) {
                    (getCachedView(R.id.progressBar) as ProgressBar?)?.visibility = View.GONE
                }
            }

            override fun o(reason: Int) {

            }
        })

        // Playback starts as soon as the player is ready.
        player?.d(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is stopped before the release steps below.
        player?.X(false)
        val exoPlayer = player
        if (exoPlayer != null) {
            exoPlayer.Z()
            exoPlayer.m_2.a(false)
            val receiverHolder = exoPlayer.o
            // The i flag guards the unregister, so it runs at most once. Unregistering a receiver
            // twice throws.
            if (!receiverHolder.i) {
                receiverHolder.a.unregisterReceiver(receiverHolder.e)
                receiverHolder.i = true
            }
            val wakeLock = exoPlayer.p
            wakeLock.d = false
            wakeLock.a()
            val wifiLock = exoPlayer.q
            wifiLock.d = false
            wifiLock.a()
            val audioFocus = exoPlayer.n_2
            audioFocus.c = null
            audioFocus.a()

            val playerImpl = exoPlayer.c
            Objects.requireNonNull(playerImpl)
            val hash = Integer.toHexString(System.identityHashCode(playerImpl))
            val registeredModules = synchronized(n0_2::class.java) { n0_2.c }
            Log.i("ExoPlayerImpl", "Release " + hash + " [ExoPlayerLib/2.12.0] [" + z.e + "] [" + registeredModules + "]")

            // Ask the playback thread to release and wait until it has done so
            val internalPlayer = playerImpl.g
            // Waits on the internal player's monitor until B is set. released is also true when B
            // was already set or the thread is no longer alive.
            val released = synchronized(internalPlayer) {
                if (!internalPlayer.B && internalPlayer.m.isAlive) {
                    internalPlayer.l_2.c(7)
                    // An interrupt during the wait is remembered and re-raised after the loop. The
                    // wait still completes and the thread's interrupt status is kept.
                    var interrupted = false
                    while (!internalPlayer.B) {
                        try {
                            (internalPlayer as java.lang.Object).wait()
                        } catch (e: InterruptedException) {
                            interrupted = true
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    internalPlayer.B
                } else {
                    true
                }
            }
            if (!released) {
                playerImpl.N(f0.c.a.b.c.a)
            }
            // Drops every pending callback and message on e.
            playerImpl.e.removeCallbacksAndMessages(null)
            val analyticsCollector = playerImpl.o
            if (analyticsCollector != null) {
                playerImpl.q.b(analyticsCollector)
            }
            val idleState = playerImpl.y.g(1)
            playerImpl.y = idleState
            val resetState = idleState.a(idleState.b)
            playerImpl.y = resetState
            resetState.n = resetState.p
            playerImpl.y.o = 0L

            exoPlayer.Q()
            val surface = exoPlayer.r
            if (surface != null) {
                // The surface is released only when s is set. The reference is cleared either way.
                if (exoPlayer.s) {
                    surface.release()
                }
                exoPlayer.r = null
            }
            if (exoPlayer.G) {
                throw NullPointerException()
            }
            exoPlayer.C = Collections.emptyList()
        }
    }

    override fun onPause() {
        super.onPause()
        player?.d(false)
    }

    var viewCache: HashMap<Int, View?>? = null

    /**
     * Caches findViewById results by id. A null result is stored but counts as a miss, so a
     * missing view is looked up again on each call.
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
