/*
 * Wraps a single boolean or string entry in the app's default shared preferences, with the key
 * resolved from the string resource keyResId on every call. Each read and write fetches the
 * default SharedPreferences again, so instances hold no cached value.
 */
package dalbenex.irongrudge3.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceSetting {

    private final Context context;
    private final Integer keyResId;

    public PreferenceSetting(Context context, Integer keyResId) {
        this.context = context;
        this.keyResId = keyResId;
    }

    public Boolean toggle() {
        return toggleWithDefault(false);
    }

    /**
     * Reads the stored value, falling back to defaultValue when the key is absent, then stores and
     * returns its negation. With an absent key and default false, true is stored and returned.
     */
    public Boolean toggleWithDefault(boolean defaultValue) {
        boolean oldValue = getBooleanWithDefault(defaultValue);
        setBoolean(!oldValue);
        return !oldValue;
    }

    public Boolean getBoolean() {
        return getBooleanWithDefault(false);
    }

    public Boolean getBooleanWithDefault(boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        Boolean value = preferences.getBoolean(context.getString(keyResId), defaultValue);
        return value;
    }

    public String getString() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Returns null when the key has never been set.
        String value = preferences.getString(context.getString(keyResId), null);
        return value;
    }

    public void setBoolean(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getString(keyResId), value);
        // commit writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public void setString(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(keyResId), value);
        editor.commit();
    }
}
