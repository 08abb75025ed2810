/*
 * Toggles a workshop's checkbox on click while capping the form's selection at three. The outcome
 * is then copied into the form's selected agenda ids, the checkbox and the session's favorite
 * flag, and the form's overlap check runs again.
 */
package app.ui.screens;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import app.model.Session;
import app.sync.AppUtils;
import pl.mkonferencja.kikeevents.R;

public final class WorkshopCheckListener implements View.OnClickListener {
    public final RegistrationFragment form;
    public final CheckBox checkBox;
    public final Session workshop;

    public WorkshopCheckListener(RegistrationFragment form, CheckBox checkBox, Session workshop) {
        this.form = form;
        this.checkBox = checkBox;
        this.workshop = workshop;
    }

    @Override
    public final void onClick(View view) {
        // The new state is computed from the current one because this listener sets the checkbox
        // itself below.
        boolean isChecked = !this.checkBox.isChecked();
        if (isChecked) {
            int count = this.form.registeredCount + 1;
            // For example, with 3 already registered, count 4 is over the limit, so the count
            // stays 3, the box stays unchecked and a snackbar explains why.
            if (count <= 3)
                this.form.registeredCount = count;
            else {
                isChecked = false;
                AppUtils.showSnackbar(this.form.rootView, this.form.getString(R.string.error_workshops_limit), Color.TRANSPARENT, Color.WHITE);
            }
        } else {
            this.form.registeredCount--;
        }

        if (isChecked) this.form.selectedAgendaIds.put(this.workshop.id, true);
        else this.form.selectedAgendaIds.delete(this.workshop.id);

        this.checkBox.setChecked(isChecked);
        this.workshop.favorite = isChecked;
        this.form.disableOverlappingAgenda();
    }
}
