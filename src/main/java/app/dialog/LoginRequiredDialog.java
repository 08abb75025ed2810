package app.dialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.mkonferencja.kikeevents.R;

/**
 * Small informative dialog about that some functions may only be used when logged in.
 */
public class LoginRequiredDialog extends BottomSheetDialogFragment {
    /**
     * Called when the login button is pressed, just before the sheet is dismissed.
     */
    public static interface LoginListener {
        void onLogin();
    }

    public LoginListener listener;

    /**
     * The listener is kept only in a field, not in the arguments bundle, so a fragment recreated
     * by the system starts with a null listener.
     */
    public static LoginRequiredDialog newInstance(LoginListener listener) {
        LoginRequiredDialog fragment = new LoginRequiredDialog();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login_required, container, false);
        View buttonLogin = view.findViewById(R.id.buttonDialogLogin);
        buttonLogin.setOnClickListener(new LoginClickListener(this));
        return view;
    }
}
