/*
 * Wraps one private SharedPreferences file of MKApp under a fixed name. Readers go straight to the
 * file. Each writer builds a fresh editor holding one change and passes it to save, which picks a
 * synchronous or a background write from commitNow.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import pl.elnobex.mkonferencja.MKApp;

/**
 * A named SharedPreferences file of the application. With commitNow set (the "global" store of
 * tokens and the user) every write is committed at once; otherwise writes are applied in the
 * background.
 */
public class PrefsStore {

    public final String name;
    /**
     * True blocks the caller until the change is on disk. False makes the change visible to
     * readers at once and writes it to disk later.
     */
    public final boolean commitNow;
    private final SharedPreferences sharedPreferences;

    public PrefsStore(String name, boolean commitNow) {
        this.name = name;
        this.commitNow = commitNow;
        // The file is opened once, at construction, through MKApp.instance, so the application
        // object must exist before any store is built.
        this.sharedPreferences = MKApp.instance.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns the same instance as getPreferences.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences getPreferences() {
        return sharedPreferences;
    }

    /**
     * Every writer, remove included, goes through here, so no change bypasses the commitNow
     * choice.
     */
    private void save(SharedPreferences.Editor editor) {
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        save(sharedPreferences.edit().putString(key, value));
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        save(sharedPreferences.edit().putInt(key, value));
    }

    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        save(sharedPreferences.edit().putLong(key, value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        save(sharedPreferences.edit().putBoolean(key, value));
    }

    /**
     * Tests whether the key is present, so a stored value that equals a getter's default still
     * counts as set.
     */
    public boolean isSet(String key) {
        return sharedPreferences.contains(key);
    }

    public void remove(String key) {
        save(sharedPreferences.edit().remove(key));
    }
}
