package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.model.ArmyList;

/**
 * View to show the content of an army list
 */
public class ArmyListViewActivity extends Activity {

    /** 
     * Called when activity is created, like on first start of app 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.armylistview);
		Bundle extras = getIntent().getExtras();
		
		ArmyListDao armyListDb = new ArmyListDao(this);
		armyListDb.open();
		// Read-only display: the title shows the code and the body text shows the name; the DAO is
		// closed right after the single read.
		ArmyList armyList = armyListDb.getArmyList(extras.getLong("rowId"));
		armyListDb.close();

		TextView content = (TextView) this
				.findViewById(R.id.content);
		content.setText(armyList.getName());
		setTitle(armyList.getCode());
	}

}
