/*
 * Loads the preference screen from the battlelist_portrait_pref resource; BattleListActivity
 * starts it with request code 1, reapplying column visibility afterwards.
 */
package dalbenex.irongrudge3;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BattleListPortraitPref extends PreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_settings);

		//load prefereces from xml file
		addPreferencesFromResource(R.layout.battlelist_portrait_pref);
	}

}
