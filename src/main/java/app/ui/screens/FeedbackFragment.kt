/*
 * Shows the feedback form and attaches FeedbackClickListener to the send and clear-email buttons;
 * the listener calls back into findCachedView, showProgress and appStore. Views are looked up once
 * and kept in a map keyed by view id. The map is emptied when the view is destroyed or onPauseHook
 * runs, so views from an old layout are not reused. The send button starts disabled and is enabled
 * only while the message field holds text.
 */
package app.ui.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import com.google.android.material.button.MaterialButton
import app.base.BaseFragment
import app.util.UiUtils
import pl.mkonferencja.kikeevents.R

class FeedbackFragment : BaseFragment() {
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    /**
     * A stored null counts as a miss, so the lookup is retried on the next call; while the
     * fragment has no view, every lookup yields null.
     */
    internal fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cachedView = viewCache!![viewId]
        if (cachedView == null) {
            cachedView = view?.findViewById(viewId)
            viewCache!![viewId] = cachedView
        }
        return cachedView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnSend = findCachedView(R.id.buttonSendFeedback) as MaterialButton
        btnSend.isEnabled = false

        // falls back to opaque black when no app config is loaded
        UiUtils.setButtonColor(findCachedView(R.id.buttonSendFeedback) as MaterialButton, appPrefs?.accentColor ?: 0xFF000000.toInt())

        val sendButton = findCachedView(R.id.buttonSendFeedback) as MaterialButton
        sendButton.setOnClickListener(
            FeedbackClickListener(0, this)
        )

        val clearButton = findCachedView(R.id.buttonClearFeedbackEmail) as ImageButton
        clearButton.setOnClickListener(FeedbackClickListener(1, this))

        val txtFeedback = findCachedView(R.id.editTextFeedback) as EditText?
        txtFeedback?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val btn = findCachedView(R.id.buttonSendFeedback) as MaterialButton
                // Example: typing one character gives length 1 and enables the button; deleting it
                // back to length 0 disables it again.
                btn.isEnabled = (s?.length ?: 0) > 0
            }
        })
    }

    override fun onPauseHook() {
        viewCache?.clear()
    }
}
