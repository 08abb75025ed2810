/*
 * Base for list adapters: it holds the Context and supplies getSettings, which returns the
 * app-wide AppConfig from MKApp or, when that is null, a new AppConfig built from the context. Its
 * adapter methods describe an empty list (count 0, null item and view), so subclasses override
 * them.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.sync.AppConfig;

import pl.elnobex.mkonferencja.MKApp;

public class BaseItemAdapter extends BaseAdapter {

    public final Context context;

    public BaseItemAdapter(Context context) {
        this.context = context;
    }

    public AppConfig getSettings() {
        final AppConfig config = MKApp.instance.getAppConfig();
        return config != null ? config : new AppConfig(context, null);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
