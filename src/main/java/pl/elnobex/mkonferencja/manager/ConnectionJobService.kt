/*
 * Checks for internet access and broadcasts the result. onStartJob starts an IO coroutine and
 * returns true, so the job counts as running until jobFinished. It first resolves a hostname, and
 * only if that fails and a network is active does it try an HTTPS request, where only code 200
 * counts as connected. The result goes out as a local "EVENT_CONNECTION" broadcast with a boolean
 * "status", and while MKApp is not in the background the job asks to be rescheduled and schedules
 * itself again.
 */
package pl.elnobex.mkonferencja.manager

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.elnobex.mkonferencja.MKApp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

class ConnectionJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        "onJobStart".log()

        GlobalScope.launch(Dispatchers.IO) {

            val isSuccess = try {
                // Any successful lookup counts as success; any exception, such as a failed
                // resolution, gives false.
                !InetAddress.getByName("www.google.com").equals("")
            } catch (e: Exception) {
                false
            }

            var hasNetworkAvailable = false

            if (!isSuccess) {
                // The safe cast yields null instead of throwing, which leads to the no-network
                // branch.
                val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val networkInfo = cm?.activeNetworkInfo

                "onJob hasNetworkAvailable: ${networkInfo != null}".log()

                if (networkInfo != null) {
                    var con: HttpURLConnection? = null
                    try {
                        // The HTTP check runs only after the lookup failed.
                        con = URL("https://google.com")
                            .openConnection() as HttpURLConnection
                        con.setRequestProperty("User-Agent", "ConnectionTest")
                        con.setRequestProperty("Connection", "close")
                        // 5000 ms connect timeout.
                        con.connectTimeout = 5 * 1000
                        con.connect()
                        "onJob hasInternetConnected: ${con.responseCode == 200}".log()
                        hasNetworkAvailable = con.responseCode == 200
                    } catch (ex: IOException) {
                        "onJob Error checking internet connection".log()
                        "onJob hasInternetConnected: false".log()
                    } finally {
                        // Runs on success and on error alike.
                        con?.disconnect()
                    }
                } else {
                    "onJob No network available!".log()
                    "onJob hasInternetConnected: false".log()
                }
            } else {
                // The lookup succeeded, so the status is true.
                hasNetworkAvailable = isSuccess
            }

            "onJobFinished $hasNetworkAvailable".log()

            val intent = Intent("EVENT_CONNECTION")
                    .putExtra("status", hasNetworkAvailable)

            // MKApp.instance!! throws if the application instance is null.
            LocalBroadcastManager.getInstance(MKApp.instance!!.applicationContext).sendBroadcast(intent)
            // The second argument asks for a reschedule only while the app is in the foreground.
            jobFinished(params, !MKApp.instance!!.inBackground )

            if (!MKApp.instance!!.inBackground) {
                "onJobReschedule".log()
                // Besides the reschedule flag, this also schedules a new connection job with
                // timeout 10.
                MKApp.instance!!.scheduleConnectionJob(
                        timeout = 10
                )
            }
        }

        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        "onJobStop".log()
        // Returning true asks the system to reschedule a job it stopped early.
        return true // Answers the question: "Should this job be retried?"
    }
}
