/*
 * Builds a label and an input view per question in onCreate and keeps each input in inputs by
 * question id. sendSurvey then reads the inputs back through valuesOf, so both depend on the same
 * question list and on the input kind that timeLimit selects. Validation stops at the first
 * failing question, shows a toast and sends nothing.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import app.model.Quiz
import app.sync.SurveyApi
import app.ui.callbacks.SurveySendCallback
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

/**
 * Answering one survey (extra "surveyId"), opened from the survey list, an agenda item, a push or a
 * scanned survey tag. The questions come from the local survey tables; question types: 1 single
 * choice, 2 multiple choice (minPoints..maxPoints answers), 3 scale from points to maxAttempts by
 * correctCount, 4 free text; finished marks a required question. The answers go to
 * SurveyApi.submitSurvey as a JSON array of {question_id, answer} with the time spent in seconds;
 * SurveySendCallback reports the result and closes the screen.
 */
class SurveyActivity : BaseActivity() {

    private var surveyId = 0
    /**
     * Counted from when this instance is constructed, so each new instance of the activity starts
     * its own time.
     */
    private val startedAt = System.currentTimeMillis()
    private var questions = ArrayList<Quiz>()
    /** The input view of each question, by question id. */
    private val inputs = HashMap<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A missing extra gives 0, which is then looked up like any other id.
        surveyId = intent.getIntExtra("surveyId", 0)
        val storage = MKApp.instance!!.dataStorage
        val survey = storage.getSurvey(surveyId)
        // For an unknown id the send-error text is shown and the screen closes before any question
        // view is built.
        if (survey == null) {
            Toast.makeText(this, getString(R.string.survey_send_error), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        title = survey.name
        findViewById<TextView>(R.id.textViewSurveyDescription).text = survey.description
        questions = storage.loadSurveyQuestions(surveyId)

        val container = findViewById<LinearLayout>(R.id.linearSurveyQuestions)
        for (question in questions) {
            val label = TextView(this)
            label.text = if (question.finished) question.title + " *" else question.title
            label.setPadding(0, 24, 0, 8)
            container.addView(label)
            // The view kind chosen here decides how valuesOf reads the answer back: a RadioGroup
            // for 1 and 3, a LinearLayout of CheckBoxes for 2, and an EditText for any other
            // value.
            val input: View = when (question.timeLimit) {
                1 -> RadioGroup(this).also { group ->
                    for (answer in question.questions ?: ArrayList()) {
                        val button = RadioButton(this)
                        // The generated id lets checkedRadioButtonId find the chosen button, and
                        // tag holds the answer id that is sent.
                        button.id = View.generateViewId()
                        button.text = answer.text
                        button.tag = answer.id
                        group.addView(button)
                    }
                }
                2 -> LinearLayout(this).also { box ->
                    box.orientation = LinearLayout.VERTICAL
                    for (answer in question.questions ?: ArrayList()) {
                        val check = CheckBox(this)
                        check.text = answer.text
                        check.tag = answer.id
                        box.addView(check)
                    }
                }
                3 -> RadioGroup(this).also { group ->
                    group.orientation = RadioGroup.HORIZONTAL
                    // The scale runs from points to maxAttempts inclusive, in steps of
                    // correctCount but at least 1 so the loop ends. For example, points 1,
                    // maxAttempts 10 and correctCount 3 give 1, 4, 7 and 10. If points is above
                    // maxAttempts, the group has no buttons.
                    var value = question.points
                    while (value <= question.maxAttempts) {
                        val button = RadioButton(this)
                        button.id = View.generateViewId()
                        button.text = value.toString()
                        button.tag = value
                        group.addView(button)
                        value += Math.max(question.correctCount, 1)
                    }
                }
                else -> EditText(this)
            }
            // A duplicate question id replaces the earlier entry, so both questions read the later
            // view.
            inputs[question.id] = input
            container.addView(input)
        }

        val send = findViewById<MaterialButton>(R.id.buttonSurveySend)
        send.setBackgroundColor(accentColor)
        send.setOnClickListener { sendSurvey() }
    }

    /** The chosen values of one question: answer ids, the scale value or the text. */
    private fun valuesOf(question: Quiz): List<Any> {
        // A question with no stored input gives no values and counts as unanswered.
        val input = inputs[question.id] ?: return emptyList()
        val values = ArrayList<Any>()
        // RadioGroup extends LinearLayout, so its branch must stay before the LinearLayout one. An
        // unchecked group reports id -1, findViewById finds nothing and no value is added.
        when (input) {
            is RadioGroup -> input.findViewById<RadioButton?>(input.checkedRadioButtonId)?.let { values.add(it.tag) }
            is EditText -> input.text.toString().trim().let { if (it.isNotEmpty()) values.add(it) }
            is LinearLayout -> for (i in 0 until input.childCount) {
                // Every child of a type 2 box is a CheckBox, as built in onCreate.
                val check = input.getChildAt(i) as CheckBox
                if (check.isChecked) values.add(check.tag)
            }
        }
        return values
    }

    private fun sendSurvey() {
        val answers = JSONArray()
        for (question in questions) {
            val values = valuesOf(question)
            if (question.finished && values.isEmpty()) {
                Toast.makeText(this, getString(R.string.act_survey_required, question.title), Toast.LENGTH_LONG).show()
                return
            }
            // A multiple-choice question that was answered must keep within its answer limits.
            if (question.timeLimit == 2 && values.isNotEmpty() &&
                    (values.size < question.minPoints || (question.maxPoints > 0 && values.size > question.maxPoints))) {
                // For example, with minPoints 2 and maxPoints 3, one or four ticks fail here and
                // two or three pass. No ticks passes unless the question is required. A maxPoints
                // of 0 means no upper limit.
                Toast.makeText(this, getString(R.string.act_survey_answer_count, question.title, question.minPoints, question.maxPoints), Toast.LENGTH_LONG).show()
                return
            }
            // Optional questions left unanswered are left out of the array.
            if (values.isEmpty()) continue
            val entry = JSONObject()
            entry.put("question_id", question.id)
            // Multiple choice sends an array of answer ids. Other types send their single value:
            // an answer id, the scale number or the trimmed text.
            entry.put("answer", if (question.timeLimit == 2) JSONArray(values) else values[0])
            answers.put(entry)
        }
        // Whole seconds rounded down; for example, 95400 ms gives 95.
        val duration = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        showProgress(R.string.sending)
        SurveyApi(this).submitSurvey(surveyId, duration, answers.toString(), SurveySendCallback(this, surveyId))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes the screen without sending any answers.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** Ends the survey screen, reporting RESULT_OK to the screen that opened it. */
        @JvmStatic
        fun closeSurvey(activity: SurveyActivity) {
            // The result is set before finish so that the opening screen receives RESULT_OK.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
