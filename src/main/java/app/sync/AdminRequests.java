/*
 * Sends account-scoped requests: loading articles and user groups, uploading a photo, posting an
 * article and sending a notification. Each method reads the account from MKApp.instance, calls
 * refreshEndpoints on it, builds a URL from baseUrl or userApiUrl plus the account slug, and
 * enqueues the call through the inherited get, post or postJson. Each response body is parsed with
 * readJson before the status is checked, so the success path and the error path both have it. A
 * successful status ends in deliverJson or deliverEmpty. Any other status goes to handleError with
 * a task built from the same arguments, and an IOException goes to deliverFailure.
 */
package app.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ResponseListener;
import pl.elnobex.mkonferencja.MKApp;

/**
 * Relies on ApiClient for the Context passed to the constructor, for get, post and postJson, and
 * for readJson, the deliver helpers and handleError.
 */
public class AdminRequests extends ApiClient {

    /**
     * On success the listener receives the parsed response JSON unchanged.
     */
    public void getArticles(final ResponseListener<JSONObject> callback) {
        MKApp app = MKApp.instance;
        ApiEndpoints apiEndpoints = app.getAccountInfo();
        apiEndpoints.refreshEndpoints();
        get(apiEndpoints.userApiUrl + "/0/" + Integer.MAX_VALUE + "/articles-integrated.json" + buildLangQuery()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = AdminRequests.this.readJson(response);
                if (response.isSuccessful()) {
                    AdminRequests.this.deliverJson(callback, object);
                } else {
                    // OwnerQueryTask keeps this client and the listener, so handleError can
                    // repeat the same request.
                    AdminRequests.this.handleError(response, object, callback, new OwnerQueryTask(AdminRequests.this, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException cause) {
                // Transport errors such as a timeout or no connection end here without any repeat
                // task, unlike an HTTP error status.
                AdminRequests.this.deliverFailure(callback);
            }
        });
    }

    public void getUserGroups(final ResponseListener<JSONObject> callback) {
        MKApp app = MKApp.instance;
        ApiEndpoints apiEndpoints = app.getAccountInfo();
        apiEndpoints.refreshEndpoints();
        // baseUrl is read after refreshEndpoints has run on the same object, while the slug comes
        // from a second getAccountInfo call.
        String baseUrl = apiEndpoints.baseUrl;
        MKApp app2 = MKApp.instance;
        get(baseUrl + "/api/1/secured/user/" + app2.getAccountInfo().slug + "/user-groups-for-backend.json").enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = AdminRequests.this.readJson(response);
                if (response.isSuccessful()) {
                    AdminRequests.this.deliverJson(callback, object);
                } else {
                    // LoadRunnable gets this client and the listener, which is all a repeat of
                    // this argument-free request can need.
                    AdminRequests.this.handleError(response, object, callback, new LoadRunnable(AdminRequests.this, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException cause) {
                AdminRequests.this.deliverFailure(callback);
            }
        });
    }

    /* target 0 posts to the admin endpoint, anything else to the user endpoint. */
    public void uploadPhoto(final int target, final File photo, final String title, final String videoLink, final int albumId, final ResponseListener<JSONObject> callback) {
        // Every form carries device_type and a fixed app_version next to the caller's title and
        // videoLink.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("device_type", "android");
        multipartBuilder.addFormDataPart("app_version", "1.22.8");
        multipartBuilder.addFormDataPart("title", title);
        multipartBuilder.addFormDataPart("videoLink", videoLink);
        // albumId is sent only when it is 0 or more: albumId 5 adds the part "5", while -1 or any
        // other negative value leaves the part out.
        if (albumId > -1) {
            multipartBuilder.addFormDataPart("albumId", String.valueOf(albumId));
        }
        File file = photo;
        // A missing file is skipped without error, so the upload still goes out with only the text
        // fields; when present, the part is always labelled image/jpeg whatever the file holds.
        if (file.exists()) {
            multipartBuilder.addFormDataPart("photo", file.getName(), RequestBody.Companion.create(file, MediaType.Companion.parse("image/jpeg")));
        }
        String url;
        if (target == 0) {
            ApiEndpoints apiEndpoints = MKApp.instance.getAccountInfo();
            apiEndpoints.refreshEndpoints();
            url = apiEndpoints.baseUrl + "/api/1/admin/secured/" + MKApp.instance.getAccountInfo().slug + "/photo.json";
        } else {
            ApiEndpoints apiEndpoints = MKApp.instance.getAccountInfo();
            apiEndpoints.refreshEndpoints();
            // Both branches read the same slug; only the admin or user path segment differs.
            url = apiEndpoints.baseUrl + "/api/1/secured/user/" + MKApp.instance.getAccountInfo().slug + "/photo.json";
        }
        post(url, multipartBuilder).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = AdminRequests.this.readJson(response);
                if (response.isSuccessful()) {
                    // The body is ignored on success, and the listener gets an empty result.
                    AdminRequests.this.deliverEmpty(callback);
                } else {
                    // SaveRunnable receives all six arguments, target included, so a repeat keeps
                    // the same endpoint choice, photo and album.
                    AdminRequests.this.handleError(response, object, callback, new SaveRunnable(AdminRequests.this, target, photo, title, videoLink, albumId, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException cause) {
                AdminRequests.this.deliverFailure(callback);
            }
        });
    }

    /**
     * Unlike uploadPhoto, the hasPhoto flag alone decides whether the photo part is added, and the
     * file's existence is not checked.
     */
    public void postArticle(final boolean hasPhoto, final File photo, final String title, final String message, final int category, final ResponseListener<JSONObject> callback) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("device_type", "android");
        multipartBuilder.addFormDataPart("app_version", "1.22.8");
        // category goes out as its decimal text, so 3 becomes "3".
        multipartBuilder.addFormDataPart("category", String.valueOf(category));
        multipartBuilder.addFormDataPart("title", title);
        multipartBuilder.addFormDataPart("message", message);
        if (hasPhoto) {
            multipartBuilder.addFormDataPart("photo", photo.getName(), RequestBody.Companion.create(photo, MediaType.Companion.parse("image/jpeg")));
        }
        MKApp app = MKApp.instance;
        ApiEndpoints apiEndpoints = app.getAccountInfo();
        apiEndpoints.refreshEndpoints();
        String baseUrl = apiEndpoints.baseUrl;
        MKApp app2 = MKApp.instance;
        // The article always goes to the admin article endpoint for the current slug.
        post(baseUrl + "/api/1/admin/secured/" + app2.getAccountInfo().slug + "/article.json", multipartBuilder).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = AdminRequests.this.readJson(response);
                if (response.isSuccessful()) {
                    AdminRequests.this.deliverEmpty(callback);
                } else {
                    // OwnerStoreTask captures every argument, hasPhoto included, so a repeat is
                    // built from identical inputs.
                    AdminRequests.this.handleError(response, object, callback, new OwnerStoreTask(AdminRequests.this, hasPhoto, photo, title, message, category, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException cause) {
                AdminRequests.this.deliverFailure(callback);
            }
        });
    }

    /**
     * Builds a JSON body rather than a multipart form and sends it with postJson.
     */
    public void sendNotification(final String title, final String message, final boolean pinned, final int date, final JSONArray groups, final JSONArray tags, final ResponseListener<JSONObject> callback) {
        JSONObject jSONObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null title or message is
            // simply absent from the body.
            jSONObject.put("title", title);
            jSONObject.put("message", message);
            // A date of 0 or below is left out of the body instead of being sent.
            if (date > 0) {
                jSONObject.put("date", date);
            }
            // pinned is sent as the push field, 1 for true and 0 for false.
            jSONObject.put("push", pinned ? 1 : 0);
            // Null and empty arrays are both omitted: pinned true, date 0 and empty groups and
            // tags give a body with only title, message and push.
            if (groups != null && groups.length() > 0) {
                jSONObject.put("groups", groups);
            }
            if (tags != null && tags.length() > 0) {
                jSONObject.put("tags", tags);
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever keys
            // were put before it.
            e.printStackTrace();
        }
        MKApp app = MKApp.instance;
        ApiEndpoints apiEndpoints = app.getAccountInfo();
        apiEndpoints.refreshEndpoints();
        String baseUrl = apiEndpoints.baseUrl;
        MKApp app2 = MKApp.instance;
        postJson(baseUrl + "/api/1/admin/secured/" + app2.getAccountInfo().slug + "/notification.json", jSONObject).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = AdminRequests.this.readJson(response);
                if (response.isSuccessful()) {
                    AdminRequests.this.deliverEmpty(callback);
                } else {
                    // OwnerUpdateTask receives the original arguments rather than the built
                    // JSONObject.
                    AdminRequests.this.handleError(response, object, callback, new OwnerUpdateTask(AdminRequests.this, title, message, pinned, date, groups, tags, callback));
                }
            }

            @Override
            public void onFailure(Call call, IOException cause) {
                AdminRequests.this.deliverFailure(callback);
            }
        });
    }

    /**
     * The Context goes straight to ApiClient, and this class keeps no fields of its own.
     */
    public AdminRequests(Context context) {
        super(context);
    }
}
