/*
 * Offers four fixed initiative outcomes in a pick list. It returns the chosen one's code under
 * "id" and its label under "name" with RESULT_OK.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class InitiativeActivity extends ListActivity {

	private String[] names;
	private int[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_list);
        setTitle(R.string.title_initiative);
        
        // names and ids are parallel arrays: list position i returns ids[i], so the third entry
        // returns 3. Any new entry must be added to both arrays at the same index.
        names = new String[] {
        		(String)getText(R.string.battle_initiative_wd),
    			(String)getText(R.string.battle_initiative_wc),
    			(String)getText(R.string.battle_initiative_ld),
    			(String)getText(R.string.battle_initiative_lc)
        };
        
        ids = new int[] { 1, 2, 3, 4 };
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.general_row, names);
		setListAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Bundle b = new Bundle();
    	// position indexes ids directly; this is valid because the adapter holds exactly the four
    	// names.
    	b.putInt("id", ids[position]);
    	b.putString("name", names[position]);
    	
    	Intent intent = new Intent();
    	intent.putExtras(b);
    	
    	setResult(RESULT_OK, intent);
        finish();
    }
}
