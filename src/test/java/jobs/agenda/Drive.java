package jobs.agenda;

import android.widget.ListView;
import launcher.AppRun;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.mkonferencja.kikeevents.R;

/** Drives the app from its start to a drawer module of the first conference (kike-summit). */
final class Drive {
    private Drive() {
    }

    /** From the start: event code if asked, the conference in the switcher, then the main screen. */
    static MainActivity main() {
        AppRun.launch();
        for (int i = 0; i < 20 && AppRun.current().findViewById(R.id.listViewEvents) == null; i++) {
            android.view.View guid = AppRun.current().findViewById(R.id.buttonGuid);
            if (guid != null && guid.hasOnClickListeners()) {
                AppRun.type(R.id.editTextGuid, "3983");
                guid.performClick();
            }
            AppRun.settle(10_000);
        }
        ListView list = AppRun.view(R.id.listViewEvents);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.settle(10_000);
        return (MainActivity) AppRun.current();
    }

    /** Picks the drawer module of this type, as the drawer does, and settles. */
    static MainActivity module(int type) {
        MainActivity main = (MainActivity) AppRun.current();
        main.onMenuItemSelected(main.findModule(type));
        AppRun.settle(10_000);
        return main;
    }
}
