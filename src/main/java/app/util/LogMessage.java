package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.sync.ApiEndpoints;
import pl.elnobex.mkonferencja.MKApp;

/** Small shared helpers of the adapters and callbacks. */
public final class LogMessage {

    private LogMessage() {
    }

    /** Inflates the layout with the parent's context. */
    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attachToRoot);
    }

    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Runs a read query on the database; the cursor stands on the first row. */
    public static Cursor query(SQLiteOpenHelper db, String sql, String[] args) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    /** The server endpoints of the app's current account. */
    public static ApiEndpoints appConfigFor(MKApp app) {
        return app.getAccountInfo();
    }
}
