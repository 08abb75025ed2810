/*
 * Downloads survey, question and answer records newer than stored version numbers, stores them in
 * the local database, and submits finished survey answers. fetchSurveys builds its URL from three
 * stored version values, and a 200 reply goes through saveSurveys. saveSurveys parses each record
 * with parseSurvey, parseQuestion or parseAnswer inside one database transaction. Each parser also
 * raises a Tag to the highest version it has seen and names the config key it belongs to, and that
 * Tag is then passed to saveConfigEntry. Records with status d are deleted instead of saved, and
 * ids listed in mySurveys are removed. submitSurvey posts the answers and removes the survey
 * locally on success or on error 1042.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ResponseListener;
import app.model.Question;
import app.model.Quiz;
import app.model.Tag;
import app.model.Tournament;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pl.elnobex.mkonferencja.MKApp;

public class SurveyApi extends ApiClient {

    public SurveyApi(Context context) {
        super(context);
    }

    /**
     * Fetch the surveys newer than the stored versions and save them.
     */
    public Call fetchSurveys(final ResponseListener<JSONObject> callback)
    {
        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();

        String url = endpoints.userApiUrl;
        // The versions go into the path in a fixed order: survey, question, answer. For example,
        // versions 12, 40 and 88 give userApiUrl/12/40/88/surveys.json?lang=...
        url += "/" + getConfigInt("SURVEY_VERSION");
        url += "/" + getConfigInt("QUESTION_VERSION");
        url += "/" + getConfigInt("ANSWER_VERSION");
        // The lang parameter is filled from the account's language.
        url += "/surveys.json?lang=" + MKApp.instance.getAccountInfo().language;

        Call call = this.get(url);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    // isSuccessful is true for any 2xx code, but only a 200 is saved. Any other
                    // success code, for example 204, reaches the listener with json set to null.
                    if (response.code() == 200) {
                        saveSurveys(json);
                    } else {
                        json = null;
                    }

                    deliverJson(callback, json);
                } else {
                    // OwnerFilterTask is built from this client and the listener and handed to
                    // handleError with the failed response.
                    handleError(response, json, callback, new OwnerFilterTask(SurveyApi.this, callback));
                }
            }

            @Override
            public void onFailure(Call request, IOException e) {
                deliverFailure(callback);
            }
        };
        call.enqueue(httpCallback);
        return call;
    }

    public void saveSurveys(JSONObject response)
    {
        final JSONArray completed = response.optJSONArray("mySurveys"); // ids
        final JSONArray surveys = response.optJSONArray("surveys");
        final JSONArray questions = response.optJSONArray("questions");
        final JSONArray answers = response.optJSONArray("answers");

        // A transaction is opened here only if at least one of the three arrays has entries.
        // Otherwise, only the completed ids are handled in the branch below.
        if (!AppUtils.isEmpty(surveys) || !AppUtils.isEmpty(questions) || !AppUtils.isEmpty(answers)) {

            final MKApp app = MKApp.instance;
            final DatabaseHelper db = app.getDataStorage();

            // All writes share one transaction. Any exception is reported silently to ACRA,
            // setTransactionSuccessful is skipped, and endTransaction then rolls back every change
            // made so far.
            db.getWritableDatabase().beginTransaction();
            try {
                if (!AppUtils.isEmpty(surveys)) {
                    Tag config = new Tag();
                    // A survey whose survey_<id> key isSet in the publicConfig store is neither
                    // saved nor deleted here.
                    PrefsStore downloaded = new PrefsStore("publicConfig", false);

                    for (int ii = 0; ii < surveys.length(); ii++) {
                        Tournament m = parseSurvey(surveys.optJSONObject(ii), config);
                        if (!downloaded.isSet("survey_" + m.id)) {
                            // Only a status of exactly d deletes the stored survey; any other
                            // status saves the parsed record.
                            if (m.photo.compareTo("d") == 0) {
                                db.deleteSurvey(m.id);
                            } else {
                                db.saveSurvey(m);
                            }
                        }
                    }
                    // By now the Tag holds SURVEY_VERSION and the highest version read from these
                    // surveys, if that was above its starting id.
                    saveConfigEntry(config);
                }

                if (!AppUtils.isEmpty(questions)) {
                    Tag config = new Tag();

                    for (int ii = 0; ii < questions.length(); ii++) {
                        Quiz m = parseQuestion(questions.optJSONObject(ii), config);
                        if (m.description.compareTo("d") == 0) {
                            db.deleteQuestion(m.id);
                        } else {
                            db.saveQuestion(m);
                        }
                    }
                    // Same Tag handling as for surveys, here carrying QUESTION_VERSION.
                    saveConfigEntry(config);
                }
                if (!AppUtils.isEmpty(answers)) {
                    Tag config = new Tag();

                    for (int ii = 0; ii < answers.length(); ii++) {
                        Question m = parseAnswer(answers.optJSONObject(ii), config);
                        if (m.hint.compareTo("d") == 0) {
                            db.deleteAnswer(m.id);
                        } else {
                            db.saveAnswer(m);
                        }
                    }
                    saveConfigEntry(config);
                }
                // remove completed surveys
                if (null != completed) {
                    // Completed ids are deleted after the saves above. A survey that was both sent
                    // in surveys and listed as completed therefore ends up removed.
                    for (int ii = 0; ii < completed.length(); ii++) {
                        db.deleteSurvey(completed.optInt(ii));
                    }
                }
                db.getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            } finally {
                db.getWritableDatabase().endTransaction();
            }
        } else if (null != completed) {
            MKApp app = MKApp.instance;
            DatabaseHelper db = app.getDataStorage();

            db.getWritableDatabase().beginTransaction();
            try {
                // remove completed surveys
                for (int ii = 0; ii < completed.length(); ii++) {
                    db.deleteSurvey(completed.optInt(ii));
                }

                db.getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.getWritableDatabase().endTransaction();
            }
        }
    }

    public final Question parseAnswer(JSONObject object, Tag config)
    {
        Question m = new Question();

        m.id = object.optInt("id");
        // JSON and model names do not line up: question_id goes into position, position into type,
        // and answer into text.
        m.position = object.optInt("question_id");
        m.text = AppUtils.optString(object, "answer");
        m.type = object.optInt("position");
        m.hint = AppUtils.optString(object, "status"); // used to mark deleted answers

        // config
        int version = object.optInt("version");
        // Keeps the running maximum. Starting from 0 and reading versions 3, 7 and 5 leaves
        // config.id at 7.
        if (config.id < version) {
            config.id = version;
        }
        // The name is overwritten on every call, so the Tag carries the key of whichever parser
        // filled it.
        config.name = "ANSWER_VERSION";
        return m;
    }

    public final Quiz parseQuestion(JSONObject object, Tag config)
    {
        Quiz m = new Quiz();

        m.id = object.optInt("id");
        m.sessionId = object.optInt("survey_id");
        m.title = AppUtils.optString(object, "question");
        // The question fields map onto the Quiz model: question_type goes to timeLimit, scale_from
        // and scale_to to points and maxAttempts, and scale_step to correctCount.
        m.timeLimit = object.optInt("question_type");
        m.roundNumber = object.optInt("position");
        m.points = object.optInt("scale_from");
        m.maxAttempts = object.optInt("scale_to");
        m.correctCount = object.optInt("scale_step");
        m.finished = object.optBoolean("isRequired");
        m.minPoints = object.optInt("minAnswers");
        m.maxPoints = object.optInt("maxAnswers");
        // optInt returns 0 when scale_step is missing, so both a missing step and a step of 0
        // become 1.
        if (m.correctCount == 0) {
            m.correctCount = 1;
        }
        m.description = AppUtils.optString(object, "status"); // used to mark deleted questions

        // config
        int version = object.optInt("version");
        if (config.id < version) {
            config.id = version;
        }
        config.name = "QUESTION_VERSION";
        return m;

    }

    public final Tournament parseSurvey(JSONObject object, Tag config)
    {
        Tournament m = new Tournament();

        m.id = object.optInt("id");
        m.name = AppUtils.optString(object, "name");
        // The start_ts and end_ts values are kept as ints in startYear and maxTeams.
        m.startYear = object.optInt("start_ts");
        m.maxTeams = object.optInt("end_ts");
        m.description = AppUtils.optString(object, "description");
        m.categoryId = object.optInt("position");

        // The booleans are stored as 1 or 0 in int fields: in_list goes into duration and
        // published into teamsCount.
        m.duration = object.optBoolean("in_list") ? 1 : 0;
        m.teamsCount = object.optBoolean("published") ? 1 : 0;
        m.photo = AppUtils.optString(object, "status"); // used to mark deleted surveys
        m.prizes = AppUtils.optString(object, "tag");
        // agenda_item_id is stored in the status field, while the textual status goes into photo.
        m.status = object.optInt("agenda_item_id");

        // config
        int version = object.optInt("version");
        if (config.id < version) {
            config.id = version;
        }
        config.name = "SURVEY_VERSION";
        return m;
    }

    /**
     * Submit answers to a survey.
     */
    public void submitSurvey(final int surveyId, final int duration, final String answers,
                                    final ResponseListener<JSONObject> callback)
    {
        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();

        // survey url
        String url = endpoints.userApiUrl + "/" + surveyId + "/survey.json?lang=" +
                     MKApp.instance.getAccountInfo().language;

        // params
        JSONObject params = new JSONObject();
        try {
            // answers is put as a String, so it is sent as one JSON string value, not as a nested
            // array or object.
            params.put("answers", answers);

            params.put("device_type", "android");
            params.put("app_version", "1.22.8");
            params.put("duration", duration);
        } catch (JSONException e) { }

        Call call = this.postJson(url, params);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    MKApp app = MKApp.instance;
                    DatabaseHelper db = app.getDataStorage();
                    // The survey is deleted locally before the listener is told of the success.
                    db.deleteSurvey(surveyId);

                    deliverJson(callback, json);
                } else {
                    // If the error body's text contains 1042 anywhere, the survey is deleted
                    // locally as well. handleError is still called afterwards.
                    if (json.toString().contains("1042")) {
                        // error 1042: remove the survey locally
                        MKApp app = MKApp.instance;
                        DatabaseHelper db = app.getDataStorage();
                        db.deleteSurvey(surveyId);
                    }
                    // OwnerResizeTask keeps the survey id, duration, answers and listener, so the
                    // same submission can be built again.
                    handleError(response, json, callback, new OwnerResizeTask(SurveyApi.this, surveyId, duration, answers, callback));
                }
            }

            @Override
            public void onFailure(Call request, IOException e) {
                deliverFailure(callback);
            }
        };
        call.enqueue(httpCallback);
    }
}
