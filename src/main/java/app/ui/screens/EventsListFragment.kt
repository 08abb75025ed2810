/*
 * Shows a list of event groups and opens an agenda screen for the tapped group. The caller sets
 * `events`, `dayId` and `containerId` before the view is created, because `onViewCreated` reads
 * them once to build the adapter and click handler. View lookups go through a per-fragment cache
 * that is emptied when the view is destroyed.
 */
package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.adapters.GroupAdapter
import app.model.Setting
import pl.mkonferencja.kikeevents.R

class EventsListFragment : Fragment() {
    var events: ArrayList<Setting>? = null
    var dayId = 0
    var containerId = 0

    private var viewsCache: HashMap<Int, View?>? = null

    /**
     * Looks up a view by id in the current root view and memoizes it. Returns null before
     * `onCreateView` has produced a view. A null lookup is stored, but it reads back as null, so
     * the next call searches again.
     */
    fun findCachedView(id: Int): View? {
        if (viewsCache == null) {
            viewsCache = HashMap()
        }
        var view = viewsCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById<View>(id)
            viewsCache!![id] = view
        }

        return view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache keeps views from a destroyed layout from being returned after the
        // fragment's view is recreated.
        if (viewsCache != null) {
            viewsCache!!.clear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val groupAdapter = GroupAdapter(context, events)
        (findCachedView(R.id.listViewEvents) as ListView).adapter = groupAdapter

        (findCachedView(R.id.listViewEvents) as ListView).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
            val group = events?.getOrNull(position)

            // With no attached activity the transaction is null, so every later `ft?.` call is
            // skipped and the tap does nothing.
            val ft = activity?.supportFragmentManager?.beginTransaction()
            ft?.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
            )
            val agendaFragment = AgendaFragment()
            agendaFragment.showFavoritesOnly = false
            agendaFragment.selectedTab = dayId
            // `getOrNull` yields null when `events` is null or the position is out of range, so
            // the agenda can receive a null group.
            agendaFragment.selectedGroup = group

            // The agenda is added on top of this fragment rather than replacing it, and the
            // back-stack entry lets Back remove it and use the two pop animations.
            ft?.add(containerId, agendaFragment, null)
            ft?.addToBackStack("agenda")
            ft?.commit()
        }
    }

}
