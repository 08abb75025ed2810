/*
 * Turns a fired reminder broadcast into a posted notification. The "type" extra picks the branch:
 * "meeting" takes the meeting branch, and any other value, or no value, takes the agenda branch.
 * Each branch sets the title, the text, the splash action, the id and the notification id. Both
 * then feed one splash intent, wrapped in a one-shot PendingIntent whose request code is the
 * notification id, and that notification id is also the one posted to NotificationManager.
 */
package pl.elnobex.mkonferencja.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.sync.DateFormats
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.mkonferencja.kikeevents.R

/**
 * Reminders scheduled with AlarmManager: "meeting" (MeetingsFragment, request code 400000 + meeting
 * id, fired 15 minutes before the start) and "agenda" (SettingsFragment, request code = agenda item
 * id). Each shows a notification on the "general" channel that opens the splash with slug, action
 * and id extras, the way push notifications do.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val slug = intent.getStringExtra("slug")
        val title: String?
        val text: String?
        val action: String
        val id: Int
        val notificationId: Int
        if (intent.getStringExtra("type") == "meeting") {
            id = intent.getIntExtra("meetingId", 0)
            title = intent.getStringExtra("title")
            text = context.getString(R.string.meeting)
            action = "meeting.meeting.VIEW"
            // Meeting ids are offset by 400000 so they stay apart from agenda notifications, which
            // use the raw agenda id when it is below 400000; for example, meeting 12 posts as
            // 400012.
            notificationId = 400000 + id
        } else {
            id = intent.getIntExtra("agendaId", 0)
            title = intent.getStringExtra("agendaTitle")
            // A missing agendaStart reads as 0, and the final flag is true only when a time zone
            // extra was passed.
            text = DateFormats.formatTimestampInZone(intent.getStringExtra("timeZone"), intent.getIntExtra("agendaStart", 0),
                    DateFormats.shortDayTime, intent.getStringExtra("timeZone") != null)
            action = "agenda.VIEW"
            notificationId = id
        }
        val start = Intent(context, SplashActivity::class.java)
        start.putExtra("slug", slug)
        start.putExtra("action", action)
        // The id is sent as a String extra, so the splash must read it with getStringExtra; for
        // example, id 12 arrives as "12".
        start.putExtra("id", id.toString())
        // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK
        // replaces any task already running.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pendingIntent = PendingIntent.getActivity(context, notificationId, start,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later, the "general" channel must already exist or the notification is
        // not shown.
        val notification = NotificationCompat.Builder(context, "general")
                .setSmallIcon(R.drawable.ic_push_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(notificationId, notification)
    }
}
