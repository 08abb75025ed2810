/*
 * Shows a comment notification with the participant's photo as the large icon. When the
 * participant is null or has no photo, run() shows the notification at once with the bundled
 * no-avatar bitmap. Otherwise it starts an asynchronous Glide bitmap load and shows the
 * notification from the target, with the photo on success or the no-avatar bitmap on failure. A
 * null roomId is passed as 0 in every branch.
 */
package app.sync

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import app.model.Participant
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.manager.PushMessagingService

class PushAvatarTask(
    private val service: PushMessagingService,
    private val participant: Participant?,
    private val title: String,
    private val message: String,
    private val senderId: String,
    private val roomId: Int?
) : Runnable {
    override fun run() {
        // The null check comes first so that participant is smart-cast to non-null for the photo
        // access.
        if (participant == null || TextUtils.isEmpty(participant.photo)) {
            val largeIcon =
                AppUtils.drawableResourceToBitmap(service.applicationContext, R.drawable.ic_no_avatar)
            if (!TextUtils.equals(MKApp.instance!!.accountInfo.slug, senderId))
                service.showCommentNotification(title, message, senderId, roomId ?: 0, largeIcon)
            else
                service.showCommentNotification(title, message, senderId, roomId ?: 0, largeIcon)
        } else
            GlideApp.with(service).asBitmap().load(participant.photo)
                .into(object : CustomTarget<Bitmap>() {

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) = service.showCommentNotification(
                        title,
                        message,
                        senderId,
                        roomId ?: 0, resource
                    )

                    // The bitmap goes straight to the notification and is not kept here, so there
                    // is nothing to release.
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) =
                        service.showCommentNotification(
                            title, message, senderId, roomId ?: 0,
                            AppUtils.drawableResourceToBitmap(
                                service.applicationContext,
                                R.drawable.ic_no_avatar
                            )
                        )
                })
    }
}
