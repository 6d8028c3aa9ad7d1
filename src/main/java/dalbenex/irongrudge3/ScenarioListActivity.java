/*
 * Shows the rows from ScenarioDao.queryAll in a list, using a cursor adapter that puts each row's
 * "name" column into a row text view. One ScenarioDao is opened in onCreate and closed in
 * onDestroy, and it serves list reloads, deletes and loading the tapped scenario. Adding and
 * editing both start ScenarioCreateActivity for a result. Any returning result triggers a reload,
 * so saved changes appear in the list.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import dalbenex.irongrudge3.data.ScenarioDao;
import dalbenex.irongrudge3.model.Scenario;

/**
 * Lists scenarios. Tapping one returns it to the caller as the "scenario" extra. Long-pressing opens
 * edit or delete.
 */
public class ScenarioListActivity extends ListActivity {
	
	/**
	 * Opened in onCreate before the first reloadList and closed in onDestroy; every query, delete
	 * and load in this screen goes through it.
	 */
	private ScenarioDao database;
	
	private void startCreateScenario() {
		// Request code 0 is never checked; onActivityResult reloads for every returning screen.
		startActivityForResult(new Intent(this, ScenarioCreateActivity.class), 0);
	}
	
	private void reloadList() {
		Cursor cursor = database.queryAll();
		// The previous list's cursor is released, so reloads do not pile up managed cursors.
		if (getListAdapter() != null) {
			stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
		// The activity deactivates and requeries a managed cursor with its lifecycle.
		startManagingCursor(cursor);
		
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.text };
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.general_row, cursor, from, to);
		setListAdapter(adapter);
	}
	
	private void bindAddButton() {
		Button addButton = (Button)findViewById(R.id.addbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateScenario();
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads whether the create screen saved or was backed out of, since resultCode is not
		// inspected.
		reloadList();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The item at a position is the adapter's cursor moved to that row, so the "_id" read next
		// belongs to the pressed row.
		Cursor cursor = (Cursor)getListView().getItemAtPosition(info.position);
		
		int idx = cursor.getColumnIndex("_id");
		Long rowId = cursor.getLong(idx);
		
		// menu ids as added in onCreateContextMenu: 1 = delete, 2 = edit
		switch (item.getItemId()) {
		case 1:
			// When canDelete refuses, the row stays and a toast explains why; the list is reloaded
			// only after an actual delete.
			if (database.canDelete(rowId)) {
				database.delete(rowId);
				reloadList();
			} else {
				Toast.makeText(this, R.string.scenario_delete_error, Toast.LENGTH_LONG).show();
			}
			return true;
		case 2:
			Intent intent = new Intent(this, ScenarioCreateActivity.class);
			// The "rowId" extra makes the create screen load and edit this scenario instead of
			// starting a new one.
			intent.putExtra("rowId", rowId);
			startActivityForResult(intent, 0);
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenariolist);
        setTitle(R.string.title_scenarioList);
        
        // Without this, long presses on rows would not reach onCreateContextMenu.
        registerForContextMenu(getListView());
        
        bindAddButton();
        
        // Must be opened before reloadList, which queries it.
        database = new ScenarioDao(this);
        database.open();
        
        reloadList();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
    	super.onCreateContextMenu(menu, view, info);
    	// Edit is added before delete, so it is listed first; the ids must match the switch in
    	// onContextItemSelected.
    	menu.add(0, 2, 0, R.string.menu_edit);
    	menu.add(0, 1, 0, R.string.menu_delete);
    }
    
    @Override
    protected void onDestroy() {
    	database.close();
    	super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
    	
    	int idx = cursor.getColumnIndex("_id");
    	Long rowId = cursor.getLong(idx);
    	
    	// The caller receives the whole loaded scenario under "scenario", not just its row id.
    	Scenario scenario = database.load(rowId);
    	Intent data = new Intent();
    	data.putExtra("scenario", scenario);
    	
    	// RESULT_OK is set only here, so leaving the list without tapping a row returns the
    	// default canceled result.
    	setResult(RESULT_OK, data);
        finish();
    }

}
