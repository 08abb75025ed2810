/*
 * Lists participants in a fragment and, when a row is tapped, returns the chosen participant to
 * the calling activity as a result. onCreate picks one of three fragment setups from the "ids" and
 * "filtered" extras and attaches a click listener in only two of them. That listener calls
 * returnSelectedParticipant, which reads the fragment's participants by position, sets RESULT_OK
 * and finishes. finish plays a slide-out animation on every exit, including the home button.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import app.base.BaseActivity
import app.ui.screens.ParticipantsFragment
import app.auth.UserService
import pl.mkonferencja.kikeevents.R

class ParticipantsActivity : BaseActivity() {
    /**
     * Kept so that returnSelectedParticipant can read the rows the fragment shows.
     */
    var participantsFragment: ParticipantsFragment? = null

    override fun finish() {
        super.finish()
        // Runs after super.finish so that the closing slide replaces the default exit transition.
        overridePendingTransition(
            R.anim.slide_from_left_to_center,
            R.anim.slide_from_center_to_right
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participants)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        val participantsJson = intent.getStringExtra("ids")
        val useAlternateSource = intent.getBooleanExtra("filtered", false)
        // With "ids" and "filtered" set to true, the fragment gets the JSON and the alternate
        // source, and rows can be picked. With "ids" alone it becomes a read-only likes list with
        // no click listener. With no "ids" the default list is shown and rows can be picked.
        if (participantsJson != null && useAlternateSource) {
            participantsFragment = ParticipantsFragment().apply {
                this.participantsJson = participantsJson
                this.useAlternateSource = true
                itemClickListener = ParticipantClickListener(0, this@ParticipantsActivity)
            }
        } else if (participantsJson != null) {
            setTitle(getString(R.string.likes))
            participantsFragment = ParticipantsFragment().apply {
                this.participantsJson = participantsJson
            }
        } else {
            participantsFragment = ParticipantsFragment().apply {
                itemClickListener = ParticipantClickListener(1, this@ParticipantsActivity)
            }
        }

        showFragment(participantsFragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun returnSelectedParticipant(participantsPosition: Int) {
        // getOrNull turns an out-of-range position, or a missing fragment or list, into a silent
        // no-op.
        val participant = participantsFragment?.participants?.getOrNull(participantsPosition)
        if (participant == null) return

        // Don't allow selecting yourself
        val userProfile = UserService(applicationContext).userProfile
        if (userProfile != null && userProfile.id == participant.id) return

        val intent = Intent().apply {
            // The caller reads the chosen participant under the "participant" key.
            putExtra("participant", participant)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    class ParticipantClickListener(
            val type: Int,
            val activity: ParticipantsActivity
        ) : AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (type) {
                0 -> {
                    activity.returnSelectedParticipant(position)
                }
                1 -> {
                    activity.returnSelectedParticipant(position)
                }
                else -> throw NullPointerException()
            }
        }
    }
}
