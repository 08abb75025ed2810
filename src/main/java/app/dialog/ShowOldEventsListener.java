/*
 * Saves a switch change for a SortEventsSheet and then asks the sheet's listener to re-sort.
 */
package app.dialog;

import android.widget.CompoundButton;

import app.sync.PrefsStore;

public final class ShowOldEventsListener implements CompoundButton.OnCheckedChangeListener {
    public final SortEventsSheet owner;
    public final PrefsStore prefs;

    public ShowOldEventsListener(SortEventsSheet owner, PrefsStore prefs) {
        this.owner = owner;
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The stored flag is the inverse of the checked state, so checking the box saves false
        // under events_show_old.
        prefs.putBoolean("events_show_old", !b);
        if (owner.listener != null) {
            owner.listener.onSortChanged();
        }
    }
}
