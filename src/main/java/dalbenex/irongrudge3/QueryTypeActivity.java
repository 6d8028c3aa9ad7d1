/*
 * Offers a fixed menu of statistics groupings and returns the one chosen. Labels and
 * StatisticsGroup values sit in parallel arrays, so the tapped list position selects both the text
 * shown and the enum value sent back. The result is a Bundle with the enum under "querytype" and
 * RESULT_OK, after which the screen closes.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dalbenex.irongrudge3.data.StatisticsDao.StatisticsGroup;

public class QueryTypeActivity extends ListActivity {

	private String[] names;
	private StatisticsGroup[] types;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_list);
        setTitle(R.string.title_setQueryType);
        
        // Each label must sit at the same index as its group in types; a new grouping has to be
        // added to both arrays in the same place.
        names = new String[] {
        	(String)getText(R.string.statistics_total),
        	(String)getText(R.string.statistics_faction),
        	(String)getText(R.string.statistics_caster),
        	(String)getText(R.string.statistics_armylist),
        	(String)getText(R.string.statistics_opponent),
        	(String)getText(R.string.statistics_opponentfaction),
        	(String)getText(R.string.statistics_opponentcaster),
        	(String)getText(R.string.statistics_opponentarmylist),
        	(String)getText(R.string.statistics_scenario),
        	(String)getText(R.string.statistics_event)
        };
        
        // Same order as names: index 0 is TOTAL and index 9 is EVENT, so tapping the last row
        // returns EVENT.
        types = new StatisticsGroup[] {
        	StatisticsGroup.TOTAL,
        	StatisticsGroup.FACTION,
        	StatisticsGroup.CASTER,
        	StatisticsGroup.ARMYLIST,
        	StatisticsGroup.OPPONENT,
        	StatisticsGroup.OPPONENTFACTION,
        	StatisticsGroup.OPPONENTCASTER,
        	StatisticsGroup.OPPONENTARMYLIST,
        	StatisticsGroup.SCENARIO,
        	StatisticsGroup.EVENT
        };
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.general_row, names);
		setListAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Bundle b = new Bundle();
    	// Enum constants are Serializable, so the caller reads the value back with
    	// getSerializable("querytype"). position is valid here because the adapter holds exactly
    	// the ten names.
    	b.putSerializable("querytype", types[position]);
    	
    	Intent intent = new Intent();
    	intent.putExtras(b);
    	
    	setResult(RESULT_OK, intent);
        finish();
    }
}
