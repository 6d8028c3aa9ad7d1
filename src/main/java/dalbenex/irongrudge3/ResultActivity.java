/*
 * Offers a fixed list of battle outcomes and returns the one chosen. The list position selects
 * both a numeric result code, returned under "id", and its label, returned under "name". Both go
 * back with RESULT_OK, after which the screen closes.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ResultActivity extends ListActivity {
	
	private String[] names;
	private int[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_list);
        setTitle(R.string.title_result);
        
        // Fifteen labels, in the same order as the ids below: a victory and the defeat of the same
        // kind share a magnitude, for example assassination as 1 and -1 and timed as 7 and -7.
        names = new String[] {
        		(String)getText(R.string.battle_assassination_victory),
    			(String)getText(R.string.battle_scenario_victory),
    			(String)getText(R.string.battle_first_tiebreaker_victory),
    			(String)getText(R.string.battle_second_tiebreaker_victory),
    			(String)getText(R.string.battle_third_tiebreaker_victory),
    			(String)getText(R.string.battle_fourth_tiebreaker_victory),
      			(String)getText(R.string.battle_timed_victory),
      			(String)getText(R.string.battle_draw),
      			(String)getText(R.string.battle_assassination_defeat),
    			(String)getText(R.string.battle_scenario_defeat),
    			(String)getText(R.string.battle_first_tiebreaker_defeat),
    			(String)getText(R.string.battle_second_tiebreaker_defeat),
    			(String)getText(R.string.battle_third_tiebreaker_defeat),
    			(String)getText(R.string.battle_fourth_tiebreaker_defeat),
    			(String)getText(R.string.battle_timed_defeat)
        };
        
        // positive ids are victories, negative ids defeats, 0 a draw
        ids = new int[] { 1, 2, 3, 4, 5, 6, 7, 0, -1, -2, -3, -4, -5, -6, -7 };
        
		// The list shows only names, so a tapped position indexes names and ids alike.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.general_row, names);
		setListAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Bundle b = new Bundle();
    	// Both the code and its label go back, so the caller needs no lookup of its own.
    	b.putInt("id", ids[position]);
    	b.putString("name", names[position]);
    	
    	Intent intent = new Intent();
    	intent.putExtras(b);
    	
    	setResult(RESULT_OK, intent);
        finish();
    }

}
