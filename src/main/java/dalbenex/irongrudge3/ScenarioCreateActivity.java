package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dalbenex.irongrudge3.data.ScenarioDao;
import dalbenex.irongrudge3.model.Scenario;

/**
 * Creates a scenario, or edits one when the intent carries any extras; the id then comes from
 * "rowId".
 */
public class ScenarioCreateActivity extends Activity {

	private Scenario scenarioModel;
	
	private void saveScenario() {
		String newName = ((TextView) findViewById(R.id.nametext)).getText().toString();
		scenarioModel.setName(newName);
		final ScenarioDao scenarioDb = new ScenarioDao(ScenarioCreateActivity.this);
		scenarioDb.open();
		// When save returns false the screen stays open and shows the naming error.
		Boolean ok = scenarioDb.save(scenarioModel);
		scenarioDb.close();
		if(ok) { 
			finish();
		} else {
			Toast.makeText(ScenarioCreateActivity.this, R.string.scenario_nameing_error, Toast.LENGTH_LONG).show();				
		}
	}
	
	private void setupCreateButton() {
		final Button savebutton = (Button) findViewById(R.id.createbutton);
		savebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				saveScenario();				
			}
		});
	}
	
	private void setupNameKeyListener() {
		final TextView nametext = (TextView) findViewById(R.id.nametext);
		nametext.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// attempt to save if "enter" key is pressed
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
					(keyCode == KeyEvent.KEYCODE_ENTER)) {
					saveScenario();
				}
				// Returning false leaves the key event to the text view as well.
				return false;
			} 

		});
		
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenariocreate);
		setTitle(R.string.title_scenarioCreate);

		setupCreateButton();
		
		setupNameKeyListener();

		// A new Scenario for create mode; edit mode replaces it with the loaded one.
		scenarioModel = new Scenario();

		//check to see if were creating or editing
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			//editing scenario so prefil
			setTitle(R.string.title_scenarioEdit);

			ScenarioDao scenarioDb = new ScenarioDao(this);
			scenarioDb.open();
			// getLong gives 0 when extras exist but hold no "rowId".
			Long scenarioId = extras.getLong("rowId");
			scenarioModel = scenarioDb.load(scenarioId);
			scenarioDb.close();
			
			((TextView)findViewById(R.id.nametext)).setText(scenarioModel.getName());
		} else {
			setTitle(R.string.title_scenarioCreate);
		}
	}	
	
}
