/*
 * Sends registration requests through OkHttp: fetching the form data, submitting answers with
 * optional JPEG uploads, registering agenda items, and advancing a step with a token. Each method
 * refreshes the account endpoints, builds its URL from userApiUrl plus buildLangQuery, enqueues
 * the call and answers the listener from OkHttp's callback. A success goes to deliverJson or
 * deliverEmpty, and a network failure goes to deliverFailure. Any other response goes to
 * handleError, together with a Runnable built from the same arguments. Only registerAgenda also
 * resends itself on one kind of 503 reply, counting attempts in the shared requestCount field.
 */
package app.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ResponseListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.elnobex.mkonferencja.MKApp;

public class RegistrationApi extends ApiClient {

    public RegistrationApi(Context context) {
        super(context);
    }

    /**
     * Counts registerAgenda responses on this instance since the last one that was not retried. The
     * 503 retry in registerAgenda stops once this reaches 5.
     */
    public int requestCount = 0;

    /**
     * Fetches the registration data from the server.
     */
    public Call fetchRegistrationData(final ResponseListener<JSONObject> callback)
    {
        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        // Refreshed before userApiUrl is read on the next line, so the URL is built from the
        // refreshed endpoints.
        endpoints.refreshEndpoints();

        String url = endpoints.userApiUrl + "/registration/get-data.json" + buildLangQuery();
        Call call = this.get(url);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                final JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    deliverJson(callback, json);
                } else {
                    // The FinishRunnable is built from this client and the same listener, and
                    // handleError receives it alongside the failed response.
                    handleError(response, json, callback, new FinishRunnable(RegistrationApi.this, callback));
                }
            }

            @Override
            public void onFailure(Call request, IOException e) {
                deliverFailure(callback);
            }
        };
        call.enqueue(httpCallback);
        // The Call is returned so the caller can cancel it. The result itself still arrives only
        // through the listener.
        return call;
    }

    public void register(final int registrationId, final JSONArray answers, final JSONArray agendaOff, final JSONArray agendaItems,
                            final ResponseListener<JSONObject> callback)
    {
        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();

        String url = endpoints.userApiUrl + "/registration/" + registrationId + "/register.json" + buildLangQuery();
        MultipartBody.Builder body = new MultipartBody.Builder();

        body.setType(MultipartBody.FORM);

        // Each answer object adds one text field, named by its id and holding its a value.
        if (!AppUtils.isEmpty(answers)) {
            for (int ii = 0; ii < answers.length(); ii++) {
                JSONObject item = answers.optJSONObject(ii);
                body.addFormDataPart(item.optString("id"), item.optString("a"));
            }
        }
        if (!AppUtils.isEmpty(agendaItems)) {
            // All agenda items travel as a single field holding the array's JSON text.
            body.addFormDataPart("agendaItems", agendaItems.toString());
        }

            // Fixed platform and version fields are sent with every registration.
            body.addFormDataPart("device_type", "android");
            body.addFormDataPart("app_version", "1.22.8");

        // attach the image files that still exist on disk
        if (agendaOff != null) {
            for (int ii = 0; ii < agendaOff.length(); ii++) {
                JSONObject item = agendaOff.optJSONObject(ii);
                File file = new File(item.optString("a"));
                if (file.exists()) {
                    String partName = item.optString("id");
                    String fileName = UUID.randomUUID().toString() + ".jpeg";
                    MediaType mediaType = MediaType.parse("image/jpeg");
                    body.addFormDataPart(partName, fileName, RequestBody.create(file, mediaType));
                }
            }
        }

        Call call = this.post(url, body);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                final JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    deliverJson(callback, json);
                } else {
                    // OwnerRecordTask captures every original argument, so handleError gets a task
                    // able to rebuild the same multipart request.
                    handleError(response, json, callback, new OwnerRecordTask(RegistrationApi.this, registrationId, answers, agendaOff, agendaItems, callback));
                }
            }

            @Override
            public void onFailure(Call request, IOException e) {
                deliverFailure(callback);
            }
        };
        call.enqueue(httpCallback);
    }

    public void registerAgenda(final JSONArray offsets, final ResponseListener<JSONObject> callback)
    {

        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();

        String url = endpoints.userApiUrl + "/registration/register.json" + buildLangQuery();
        JSONObject payload = new JSONObject();
        try {
            // On a JSONException the error is only printed, and the request is still sent.
            payload.put("agendaItems", offsets);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call call = this.postJson(url, payload);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                final JSONObject json = readJson(response);
                final boolean retry;
                // Responses arrive on OkHttp threads, so the counter is read and updated under the
                // instance lock. A retry needs status 503, a body whose text contains 910, and
                // fewer than five counted responses. For example, on the fifth such 503 in a row
                // requestCount becomes 5, retry is false, and the counter resets to 0. That fifth
                // reply then goes to handleError, so at most four retries happen.
                synchronized (RegistrationApi.this) {
                    requestCount++;
                    retry = response.code() == 503 && json.toString().contains("910") && requestCount < 5;
                    if (!retry) {
                        requestCount = 0;
                    }
                }
                if (retry) {
                    // Waits 40 to 99 ms (40 plus nextInt(60)) on the callback thread before
                    // resending, adding random jitter between attempts.
                    SecureRandom random = new SecureRandom();
                    try {
                        Thread.sleep(40 + random.nextInt(60));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The retry is a fresh call with the same offsets and listener, so only the
                    // final response reaches the listener.
                    registerAgenda(offsets, callback);
                } else if (response.isSuccessful()) {
                    deliverJson(callback, json);
                } else {
                    handleError(response, json, callback, new OwnerSyncTask(RegistrationApi.this, offsets, callback));
                }
            }

            @Override
            public void onFailure(Call request, IOException e) {
                deliverFailure(callback);
            }
        };
        call.enqueue(httpCallback);
    }

    public void increaseStep(final String token, final ResponseListener<JSONObject> callback) {
        final MKApp app = MKApp.instance;
        ApiEndpoints endpoints = app.getAccountInfo();
        endpoints.refreshEndpoints();

        String url = endpoints.userApiUrl + "/registration/increase-step.json" + buildLangQuery();
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call call = this.postJson(url, payload);
        Callback httpCallback = new Callback() {
            @Override
            public void onResponse(Call request, Response response) {
                final JSONObject json = readJson(response);
                if (response.isSuccessful()) {
                    // The response body is ignored on success. The listener is signalled through
                    // deliverEmpty.
                    deliverEmpty(callback);
                } else {
                    // OwnerNameTask keeps the token, so the same step request can be built again
                    // by whoever runs it.
                    handleError(response, json, callback, new OwnerNameTask(RegistrationApi.this, token, callback));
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
