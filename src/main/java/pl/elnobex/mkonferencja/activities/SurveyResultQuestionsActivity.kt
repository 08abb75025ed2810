/*
 * Lists the questions of one survey passed in by intent and opens the chart screen for the tapped
 * question. The survey arrives as a parcelable under the SurveysItem simple-name key. Its
 * questions feed SurveyQuestionsAdapter directly, and no network request is made here. Back and up
 * navigation both go through finish, which plays the slide-to-right exit animation.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import app.adapters.SurveyQuestionsAdapter
import app.model.QuestionsItem
import app.model.SurveysItem
import app.ui.decoration.DividerItemDecoration

class SurveyResultQuestionsActivity : BaseActivity() {

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_results)
        // Pull-to-refresh is turned off because the list comes entirely from the intent extra and
        // has nothing to reload.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.questions)

        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.addItemDecoration(
            DividerItemDecoration(this)
        )
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.layoutManager = mLayoutManager

        // The extra must be present; the cast fails if it is missing.
        val survey = intent.getParcelableExtra<Parcelable>(SurveysItem::class.simpleName) as SurveysItem
        val adapter = SurveyQuestionsAdapter(
            survey.questions,
            object : SurveyQuestionsAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    val entry = this@SurveyResultQuestionsActivity
                    entry.let {
                        val intent = Intent(it, SurveyResultChartActivity::class.java).apply {
                            // Both extras use the keys SurveyResultChartActivity reads: the
                            // question text under "name" and the question itself under the
                            // QuestionsItem simple name. position indexes survey.questions, the
                            // same list given to the adapter.
                            putExtra("name", survey.questions!![position].question)
                            putExtra(QuestionsItem::class.simpleName, survey.questions!![position] as Parcelable)
                        }
                        it.startActivity(intent, null)
                        // Paired with the animations in finish: the new screen slides in from the
                        // right while this one slides off to the left.
                        it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                }
            })
        findViewById<RecyclerView>(R.id.recyclerViewSurveys)?.setAdapter(adapter)
    }
}
