/*
 * Shows a messenger notification whose large icon is the chat room's avatar. run() starts an
 * asynchronous Glide bitmap load of room.avatar. When the load ends, one of the target callbacks
 * shows the notification, with the decoded bitmap on success or the bundled no-avatar drawable on
 * failure. Glide's into() must be called on the main thread, so run() has to execute there.
 */
package app.sync

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import e.a.a.f.chat.ChatRoom
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.manager.PushMessagingService

class AvatarNotificationTask(
    private val service: PushMessagingService,
    private val room: ChatRoom,
    private val title: String,
    private val message: String,
    private val senderId: String
) : Runnable {
    override fun run() {
        GlideApp
            .with(service)
            .asBitmap()
            .load(room.avatar)
            .into(object : CustomTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) = service.showMessengerNotification(
                    title,
                    message,
                    senderId,
                    room.id,
                    resource
                )

                // The bitmap is handed straight to the notification and nothing here keeps it, so
                // there is nothing to release.
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) =
                    service.showMessengerNotification(
                        title,
                        message,
                        senderId,
                        room.id,
                        AppUtils.drawableResourceToBitmap(
                            service.applicationContext,
                            R.drawable.ic_no_avatar
                        )
                    )
            })
    }
}
