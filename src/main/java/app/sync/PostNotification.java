package app.sync;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Contact;
import app.model.Tag;
import pl.elnobex.mkonferencja.MKApp;

/**
 * Stores the notification items a response carries alongside its own data, the same way the
 * notifications fetch does: status "d" deletes the row, anything else replaces it, and the
 * notifications version advances to the largest one seen. A response without
 * "notification_items" changes nothing.
 */
public class PostNotification extends ApiClient {

    public PostNotification(Context context) {
        super(context);
    }

    public void store(JSONObject json) {
        JSONArray items = json == null ? null : json.optJSONArray("notification_items");
        if (AppUtils.isEmpty(items)) {
            return;
        }
        DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
        Tag version = new Tag();
        for (int i = 0; i < items.length(); i++) {
            Contact notification = ApiClient2.parseNotification(null, items.optJSONObject(i), version);
            // parseNotification stores the status in email.
            if ("d".equals(notification.email)) {
                dataStorage.deleteNotification(notification.id);
            } else {
                dataStorage.saveNotification(notification);
            }
        }
        saveConfigEntry(version);
    }
}
