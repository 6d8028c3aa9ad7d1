/*
 * Shows the legal information layout under its title; there is no state or interaction.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;

public class LegalInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legalinfo);
        setTitle(R.string.title_legalinfo);
    }
}
