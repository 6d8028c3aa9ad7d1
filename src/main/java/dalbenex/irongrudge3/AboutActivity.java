package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;

/**
 * View to show some information about app
 */
public class AboutActivity extends Activity {
	/** 
     * Called when activity is created, like on first start of app 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Static screen: nothing is loaded, only the about layout and its title are shown.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.title_about);
	}

}
