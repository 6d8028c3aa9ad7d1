/*
 * Loads the preference screen from the battlelist_pref resource; BattleListActivity starts it with
 * code 2 and rereads its sorting preferences on return.
 */
package dalbenex.irongrudge3;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BattleListOrderingPref extends PreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
				
		setTitle(R.string.title_settings);

		//load prefereces from xml file
		addPreferencesFromResource(R.layout.battlelist_pref);
	}
}
