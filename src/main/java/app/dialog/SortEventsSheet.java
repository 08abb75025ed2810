/*
 * Bottom sheet that shows the saved event sort order and the hide-old-events option, and writes
 * changes back through listeners that hold the same PrefsStore. The order is stored as the
 * position of the checked child in the radio group, with 0, the first child, as the default.
 */
package app.dialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.sync.PrefsStore;

import pl.mkonferencja.kikeevents.R;

public class SortEventsSheet extends BottomSheetDialogFragment {
    public SortListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_events_sort, container, false);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupSort);
        PrefsStore prefs = new PrefsStore("publicConfig", false);
        RadioButton activeButton = (RadioButton) radioGroup.getChildAt(prefs.getInt("events_order", 0));
        activeButton.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new SortOrderListener(this, prefs));

        AppCompatCheckBox oldEventsCheck = view.findViewById(R.id.checkBoxHideOldEvents);
        // The checkbox means hide, so it is checked when events_show_old is false. With nothing
        // stored, old events are shown and the box starts unchecked.
        oldEventsCheck.setChecked(!prefs.getBoolean("events_show_old", true));
        oldEventsCheck.setOnCheckedChangeListener(new ShowOldEventsListener(this, prefs));

        return view;
    }

    public interface SortListener {
        void onSortChanged();
    }


}
