package jobs.agenda;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The texts under one view (a list row), newline-separated. */
final class AppRunTexts {
    private AppRunTexts() {
    }

    static String of(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(of(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
