package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.model.ArmyList;

/**
 * View to create or edit army list
 */
public class ArmyListCreateActivity extends Activity {

	/**
	 * Set once in onCreate, either new for the given army or loaded by row id; saveArmyList relies
	 * on it being set.
	 */
	private ArmyList armyList;

	/**
	 * Saves new or edited army list in db
	 */
	private void saveArmyList() {
		// The field mapping must mirror loadForEdit: nametext holds the code and contenttext holds
		// the name.
		TextView nametext = (TextView) this.findViewById(R.id.nametext);
		String name = nametext.getText().toString();
		armyList.setCode(name);

		TextView contenttext = (TextView) this.findViewById(R.id.contenttext);
		String content = contenttext.getText().toString();
		armyList.setName(content);

		ArmyListDao armyListDb = new ArmyListDao(this);
		armyListDb.open();
		// The DAO is closed before acting on the result; false keeps the screen open so the user
		// can change the input.
		Boolean valid = armyListDb.save(armyList);
		armyListDb.close();
		if (valid) {
			finish();
		} else {
			Toast.makeText(this, R.string.armylist_nameing_error,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * particular initialization for creating new army list
	 * 
	 * @param extras
	 *            intent-extras
	 */
	private void initForNew(Bundle extras) {
		setTitle(R.string.title_armylistCreate);
		// armyId comes from the list screen; getLong yields 0 if the key is absent.
		armyList = new ArmyList(extras.getLong("armyId"));
	}
	
	/**
	 * Handler for create button
	 */
	private void bindCreateButton() {
		Button addButton = (Button) findViewById(R.id.createbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveArmyList();
			}
		});

	}
	
	/**
	 * particular initialization for editing existing army list 
	 * 
	 * @param extras
	 *            intent-extras
	 */
	private void loadForEdit(Bundle extras) {
		setTitle(R.string.title_armylistEdit);
		ArmyListDao armyListDb = new ArmyListDao(this);
		armyListDb.open();
		armyList = armyListDb.getArmyList(extras.getLong("rowId"));
		armyListDb.close();

		TextView nametext = (TextView) this.findViewById(R.id.nametext);
		nametext.setText(armyList.getCode());
		
		TextView contenttext = (TextView) this.findViewById(R.id.contenttext);
		contenttext.setText(armyList.getName());
	}
	
	/** 
     * Called when activity is created, like on first start of app 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.armylistcreate);
        
        Bundle extras = getIntent().getExtras(); 
		// A missing or zero rowId means create mode, since getLong returns 0 for an absent key;
		// callers that pass only armyId land here.
		if (extras.getLong("rowId") == 0) {
			initForNew(extras);
		} else {
			loadForEdit(extras);
		}
		
		bindCreateButton();
    }
    

}
