package dalbenex.irongrudge3;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.model.ArmyList;

/**
 * View to select one, create a new or manage existing army lists
 */
public class ArmyListListActivity extends ListActivity {
		
	/**
	 * Opened in onCreate and kept open for the activity's lifetime; closed only in onDestroy.
	 */
	private ArmyListDao armyListDb;
	/**
	 * Every list query and every newly created army list is scoped to this army.
	 */
	private Long armyId;
	
	/**
	 * Opens new activity to create a new army list
	 */
	private void startCreate() {
		Intent intent = new Intent(this, ArmyListCreateActivity.class);
		intent.putExtra("armyId", armyId);
		// The request code is not checked; onActivityResult reloads after any return, including a
		// cancelled edit.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Reload all existing army lists
	 */
	private void reloadList() {
		Cursor armyListCursor = armyListDb.queryByArmyId(armyId);
		// The previous list's cursor is released, so reloads do not pile up managed cursors.
		if (getListAdapter() != null) {
			stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
		// The activity manages the cursor so it follows the activity lifecycle instead of being
		// closed here.
		startManagingCursor(armyListCursor);
		// Only the name column is shown, but the cursor must also expose _id, which the click
		// handlers read.
		String[] from = new String[]{"name"};
		int[] to = new int[]{R.id.text};
		SimpleCursorAdapter armyListAdapter = new SimpleCursorAdapter(this, R.layout.general_row, armyListCursor, from, to);
		setListAdapter(armyListAdapter);
	}
	
	/**
	 * Handler for add button
	 */
	private void bindAddButton() {
		Button addButton = (Button) findViewById(R.id.addbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCreate();
			}
		});

	}
	
    /** 
     * only for react on edit activity calls 
     * @see android.app.ListActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	reloadList();
    }

    /**
	 * react on context menu clicks, long click on list item
	 * 
	 * @param item
	 *            clicked item
	 * @return true if item is processed, else calls superclass
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The item is the adapter's cursor moved to the pressed row, so _id is read for that
		// position.
		Cursor cursor = (Cursor) getListView().getItemAtPosition(info.position);
		Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

		// Ids must match those added in onCreateContextMenu: 2 edits, 1 deletes.
		switch (item.getItemId()) {
		case 2: // Edit army list
			Intent intent = new Intent(this, ArmyListCreateActivity.class);
			intent.putExtra("rowId", rowId);
			startActivityForResult(intent, 0);
			return true;
		case 1: // Delete army list
			// Rows the DAO reports as not deletable are kept and only a message is shown.
			if (armyListDb.isDeletable(rowId)) {
				armyListDb.deleteArmyList(rowId);
				reloadList();
			} else {
				Toast.makeText(this, R.string.armylist_delete_error,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
    
    /** 
     * Called when activity is created, like on first start of app 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.armylistlist);
        setTitle(R.string.title_armylistList);
        registerForContextMenu(getListView());
        
        bindAddButton();
        
        armyListDb = new ArmyListDao(this);
		armyListDb.open();
		
		
		Bundle extras = getIntent().getExtras(); 
		// Must be read before reloadList, which filters by this id.
		armyId = extras.getLong("armyId");
        
		reloadList();
    }
    
    /** 
     * Bind context menu to listitems
     * @see android.app.ListActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_edit);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_delete);
	}

    
	/** 
     * Called when activity is destroyed 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	armyListDb.close();
    	super.onDestroy();
    }

	/** 
     * Reaction on simple list item click, returns the selected army list to the caller
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The full ArmyList is returned to the caller as an Intent extra, so ArmyList must be
    	// storable in an Intent.
    	Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
		Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		ArmyList armyList = armyListDb.getArmyList(rowId);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("armylist", armyList);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
    }
    
}
