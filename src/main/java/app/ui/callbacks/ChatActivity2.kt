/*
 * Base activity that overlays a room chat on screens launched with a non-negative roomId extra,
 * keeping a ChatFragment added but hidden and showing it when the floating chat button is tapped.
 * A local "refresh-messages" broadcast carrying a newer lastMessage timestamp sets hasNewMessage,
 * which shows the badge and keeps it pulsing. Hiding the chat with back, or any back stack change
 * after the button has been used, clears the flag again. Guests tapping the button get a
 * login-required dialog instead of the chat. Without a roomId the chat view is hidden, but the
 * receiver is still registered in onCreate and removed in onDestroy.
 */
package app.ui.callbacks

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.UserService
import app.base.BaseActivity
import app.dialog.LoginRequiredDialog
import app.ui.screens.ChatFragment
import app.util.AppUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R

open class ChatActivity2 : BaseActivity() {

    /**
     * Newest message timestamp seen so far; broadcasts with an equal or older value are ignored,
     * and a missing extra reads as 0, so it never counts as new.
     */
    private var lastMessageTime: Long = 0
    private var hasNewMessage = false
    /**
     * Looked up by tag in onCreate first, so a fragment the manager already holds after recreation
     * is reused instead of adding a second one.
     */
    private var chatFragment: ChatFragment? = null

    private val chatButton: FloatingActionButton? by lazy {
        findViewById<View>(R.id.buttonChat) as? FloatingActionButton
    }

    private val chatCountView: TextView? by lazy {
        findViewById<View>(R.id.textViewChatCount) as? TextView
    }

    private val chatView: View? by lazy {
        findViewById(R.id.viewChat)
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val time = intent.getLongExtra("lastMessage", 0)
            if (time > lastMessageTime) {
                lastMessageTime = time
                hasNewMessage = true
                updateChatBadge()
            }
        }
    }

    private var roomId = -1

    /**
     * The badge never shows a count, only its presence. While hasNewMessage stays true, the end
     * callback of the second scale step calls this method again, so the badge pulses in a loop of
     * two 200 ms steps until the flag is cleared.
     */
    private fun updateChatBadge() {
        chatCountView?.text = ""
        if (!hasNewMessage) {
            chatCountView?.visibility = View.GONE
        } else {
            chatCountView?.visibility = View.VISIBLE

            // pulse the badge: scale up, then back to normal size
            AppUtils.animateScale(chatCountView, 1.1f, 1.1f, 200) {
                AppUtils.animateScale(chatCountView, 1.0f, 1.0f, 200) { updateChatBadge() }
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onBackPressed() {
        // While the chat fragment is visible, back hides the chat and clears the badge instead of leaving the
        // activity.
        if (this.chatFragment?.isVisible == true) {
            hasNewMessage = false
            updateChatBadge()

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left)
                hide(chatFragment!!)
                commit()
            }
        } else {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userService = UserService(this)
        roomId = intent.getIntExtra("roomId", -1)
        // A negative or missing roomId turns the chat off for this screen.
        if (roomId >= 0) {
            chatButton?.let {
                AppUtils.setTint(it, accentColor)
            }
            chatFragment = supportFragmentManager.findFragmentByTag("ChatFragment") as? ChatFragment
            // The fragment is created up front only for logged-in users; for guests it is created
            // on the first tap after they have logged in.
            if (chatFragment == null && userService.isLoggedIn()) {
                chatFragment = ChatFragment.newInstance(roomId)
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left)
                    add(R.id.container, chatFragment!!, "ChatFragment")
                    hide(chatFragment!!)
                    addToBackStack("ChatFragment")
                    commit()
                }
            }
            chatButton?.setOnClickListener {
                if (!userService.isLoggedIn()) {
                    LoginRequiredDialog.newInstance(object : LoginRequiredDialog.LoginListener {
                        // openLogin2 runs in the activity's lifecycle scope, so it is cancelled if
                        // the activity is destroyed first.
                        override fun onLogin() {
                            lifecycleScope.launch { openLogin2() }
                        }
                    }).show(supportFragmentManager, "DialogLoginRequired")
                } else {
                    // Covers users who were guests during onCreate and have logged in since.
                    if (chatFragment == null) {
                        chatFragment = ChatFragment.newInstance(roomId)
                        supportFragmentManager.beginTransaction().apply {
                            add(R.id.container, chatFragment!!, "ChatFragment")
                            hide(chatFragment!!)
                            addToBackStack("ChatFragment")
                            commit()
                        }
                    }
                    supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left)
                        show(chatFragment!!)
                        commit()
                    }
                    // Any later back stack change, such as popping the chat entry, clears the
                    // new-message flag and hides the badge.
                    supportFragmentManager.addOnBackStackChangedListener {
                        hasNewMessage = false
                        updateChatBadge()
                    }
                }
            }
        } else {
            chatView?.visibility = View.GONE
        }
        updateChatBadge()
        // Registered whatever the roomId; onDestroy unregisters this same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, IntentFilter("refresh-messages"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
    }
}
