/*
 * Shows the news page with a checkbox to hide it. Hiding stores the current version name in a
 * preference. hasUnseenNews reports news as unseen until the stored value matches the running
 * version, so news come back after every version change.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import dalbenex.irongrudge3.data.PreferenceSetting;

public class NewsActivity extends Activity {
	
	private void setupHideCheckbox() {
		CheckBox cb = (CheckBox)findViewById(R.id.hidenewscheckbox);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// remember the version whose news were hidden
				PreferenceSetting ps = new PreferenceSetting(NewsActivity.this, R.string.pref_news_hide);
				// Checking stores the current version; unchecking stores null, which makes
				// hasUnseenNews return true again.
				ps.setString(isChecked ? getString(R.string.versionName) : null);
			}
		});
	}
	
	public static boolean hasUnseenNews(Context context) {
		PreferenceSetting ps = new PreferenceSetting(context, R.string.pref_news_hide);
		
		// Returns true when nothing is stored, because equals(null) is false, and also when the
		// stored version differs from the current one.
		return !context.getString(R.string.versionName).equals(ps.getString());
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        setTitle(R.string.title_news);
        
        setupHideCheckbox();
    }
}
