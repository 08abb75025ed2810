/*
 * Shows agenda sessions in a RecyclerView and swaps in new lists through a diff, so only the rows
 * that changed are redrawn. It also drives sign-up for a session from the adapter's callbacks.
 * onViewCreated builds the adapter, attaches itemListener and then passes agendaItems through
 * updateAgendaItems, which also toggles the empty-list label and stops the refresh spinner. Views
 * are looked up through findCachedView, whose map is cleared in onDestroyView and onPauseHook so
 * it does not outlive the layout it came from. Sign-up first checks login and capacity, then asks
 * for confirmation or a quantity.
 */
package app.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.AgendaAdapter
import app.auth.UserService
import app.base.BaseFragment
import app.dialog.RangeInputDialog
import app.meeting.list.diff.SlotDiffCallback
import app.model.Session
import app.sync.ApiClient2
import app.sync.TransferListener
import app.ui.decoration.DividerItemDecoration
import app.util.AppUtils
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity

open class AgendaDetailFragment : BaseFragment() {
    /**
     * Last list given to updateAgendaItems, or null if it has not run yet; a null argument is
     * stored as an empty list.
     */
    var agendaItems: ArrayList<Session>? = null
    var adapter: AgendaAdapter? = null
    /**
     * When true, an empty list shows the empty-favorites text instead of the general empty text.
     */
    var favoritesOnly: Boolean = false
    /**
     * Read only when the adapter is built in onViewCreated, so changing it later does not affect
     * an existing adapter.
     */
    var displayMode = 0
    var viewCache: HashMap<Int, View>? = null

    companion object {
        const val NO_FLAGS = 0

        /**
         * Shows the in-progress message before the request starts; AgendaRegisterCallback gets the
         * fragment, session and id to handle the outcome.
         */
        fun registerAgendaItem(fragment: AgendaDetailFragment, item: Session, id: Int) {
            fragment.showMessageRes(R.string.in_progress)
            ApiClient2(fragment.requireContext()).registerForAgendaItem(item.id, id, AgendaRegisterCallback(fragment, item, id))
        }
    }

    val itemListener: TransferListener = object : TransferListener {
        override fun onProgress(agendaItem: Session, value: Long, favorite: Boolean) {
            // Runs in lifecycleScope, so the coroutine is cancelled when the fragment's lifecycle
            // ends.
            lifecycleScope.launch { ChangeFavoriteCoroutine(this@AgendaDetailFragment, favorite, agendaItem).invokeSuspend() }
        }

        override fun onComplete(item: Session) {
            if (!UserService(activity).isLoggedIn) {
                AppUtils.showInfo(this@AgendaDetailFragment, getString( R.string.alert_chat_must_be_login))
                return
            }
            // A session counts as full once the participants reach the maximum.
            if (item.maxParticipants <= item.participantsCount) {
                AppUtils.showInfo(this@AgendaDetailFragment, getString(R.string.alert_activity_limit))
                return
            }
            // A per-register limit of 0 or 1 needs only a yes/no confirmation; a limit of, for
            // example, 3 opens RangeInputDialog with 3 passed in.
            if (item.amountLimitPerRegister <= 1) {
                val chooseListener = RefreshAction(this@AgendaDetailFragment, item)
                AppUtils.showChoiceDialog(
                    this@AgendaDetailFragment,
                    message = getString(R.string.alert_sing_in_activity),
                    negative = getString(R.string.cancel),
                    positive = getString(R.string.sign_in),
                    positiveListener = chooseListener
                )
            } else {
                // Does nothing when the fragment is detached, because the dialog needs the
                // activity's fragment manager.
                activity?.let { activity ->
                    val list = PartnerSelectCallback(this@AgendaDetailFragment, item)
                    val numberListener = RangeInputDialog.create(list, item.amountLimitPerRegister)
                    numberListener.show(activity.supportFragmentManager, "Dialog")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_complex_agenda_detail, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    // Looks up views by id once and keeps them for later calls
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache.getOrPut(id) {
            // This return leaves findCachedView without storing anything, so a missing root view
            // or id is looked up again on the next call instead of being cached.
            view?.findViewById(id) ?: return null
        }
    }

    fun updateAgendaItems(items: ArrayList<Session>?) {
        // When detached, it returns before agendaItems is assigned, so the stored list stays as it
        // was.
        if (activity == null) return

        val newItems = items ?: arrayListOf()
        agendaItems = newItems

        if (adapter != null) {
            val oldItems = adapter!!.items
            // oldItems is the adapter's own list, so the diff must be computed before clear()
            // empties it; otherwise the diff would compare the new contents with themselves.
            val diff = DiffUtil.calculateDiff(SlotDiffCallback(oldItems, newItems))
            adapter!!.items.clear()
            adapter!!.items.addAll(newItems)
            diff.dispatchUpdatesTo(adapter!!)
        }

        // For example, a null argument became an empty list above, so the label is shown with the
        // favorites or the general text.
        if ((agendaItems?.size ?: 0) == 0) {
            (findCachedView( R.id.empty) as TextView?)?.visibility = View.VISIBLE
            if (favoritesOnly) {
                (findCachedView( R.id.empty) as TextView?)?.text = this.getString( R.string.empty_favorites)
            } else {
                (findCachedView( R.id.empty) as TextView?)?.text = this.getString( R.string.empty)
            }
        } else {
            (findCachedView( R.id.empty) as TextView?)?.visibility = View.GONE
        }

        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.swipeRefreshLayoutAgenda) as SwipeRefreshLayout?)?.setEnabled(false)
        (findCachedView(R.id.empty) as TextView?)?.setText(R.string.empty_agenda)
        (findCachedView(R.id.listViewComplexAgenda) as RecyclerView).setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(this.context)
        (findCachedView(R.id.listViewComplexAgenda) as RecyclerView).setLayoutManager(layoutManager)
        (findCachedView(R.id.listViewComplexAgenda) as RecyclerView).addItemDecoration(DividerItemDecoration(activity))
        val app = MKApp.instance!!
        // Each color comes from the app config when it is present, and from resources otherwise.
        val primaryColor = if (app.appConfig != null) {
            app.appConfig!!.primaryColor
        } else {
            ContextCompat.getColor(app, R.color.primary)
        }
        val accentColor = if (app.appConfig != null) {
            app.appConfig!!.accentColor
        } else {
            ContextCompat.getColor(app, R.color.accent2)
        }
        // Grouping falls back to 0 when there are no prefs or no stored agendaType.
        val groupMode = appPrefs?.agendaType ?: 0
        adapter = AgendaAdapter(primaryColor, accentColor, groupMode, displayMode) { item: Session? ->
            if (item != null && this@AgendaDetailFragment.activity != null) {
                val intent = Intent(this@AgendaDetailFragment.requireActivity(), AgendaDetailActivity::class.java)
                intent.putExtra("tag_agenda_item", item)
                this@AgendaDetailFragment.startActivity(intent, null)
                // Checked again after startActivity, because the fragment may have lost its
                // activity in the meantime.
                if (this@AgendaDetailFragment.activity != null) {
                    @Suppress("DEPRECATION")
                    this@AgendaDetailFragment.activity!!.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
        }
        (findCachedView(R.id.listViewComplexAgenda) as RecyclerView?)?.setAdapter(adapter)
        if (favoritesOnly) {
            (findCachedView( R.id.empty) as TextView?)?.text = this.getString( R.string.empty_favorites)
        }
        adapter?.listener = itemListener
        // Loads any items set before the view existed into the new adapter, which is already
        // attached to the RecyclerView, so the diff updates reach the list.
        updateAgendaItems(agendaItems)
    }

    public override fun onPauseHook() {
        viewCache?.clear()
    }
}
