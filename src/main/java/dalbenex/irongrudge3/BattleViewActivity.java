/*
 * Shows one battle: reads its id from the "id" extra, loads it through a BattleDao opened only for
 * that read, and gives it to ScenarioBinder, which binds every field to the view.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.scenarioview.ScenarioBinder;

public class BattleViewActivity extends Activity {

	private long getBattleId() { 
		Bundle extras = getIntent().getExtras();
		// Requires extras; a missing "id" key yields 0 from Bundle.getLong.
		return extras.getLong("id");	
	}
	
	private Battle loadBattle(long battleId) { 
		BattleDao battleDb = new BattleDao(this);
		battleDb.open();
		Battle battle = battleDb.getBattle(battleId);
		battleDb.close();
		return battle;
	}
	
	private void showBattle(Battle battle) { 
		ScenarioBinder scenarioBinder = new ScenarioBinder(this);
		scenarioBinder.setBattle(battle);
		scenarioBinder.bindAll();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.battleview);
				
		// Runs after setContentView so the window fills the width but only wraps its content's
		// height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		setTitle(R.string.title_battleView);
		
		long battleId = getBattleId();
		Battle battle = loadBattle(battleId);
		showBattle(battle);
	}

}
