/*
 * Lists the saved search filters by name from a SearchFilterDao and lets the user add one through
 * SearchFilterCreateActivity, delete one from a long-press context menu, or delete all of them
 * after a yes/no dialog. The DAO is opened in onCreate and closed in onDestroy. Every change, and
 * every return from the create screen, ends in loadFilters, which swaps a freshly queried cursor
 * into a new adapter. When the window grants a custom title, that title carries a toggle button
 * that flips the show-filter preference and relabels itself to match.
 */
package dalbenex.irongrudge3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.SearchFilterDao;

public class SearchFilterListActivity extends ListActivity {
    /**
     * Opened in onCreate before the first query, used by every reload and delete, and closed in
     * onDestroy.
     */
    private SearchFilterDao searchFilterDao = null;
    /**
     * Dialog id passed to showDialog by the delete button and matched in onCreateDialog.
     */
    private static final int DIALOG_DELETE_FILTER = 20;
    private static final int ACTIVITY_CREATE_FILTER = 0;

    /**
     * Item id of the single context menu entry, matched in onContextItemSelected.
     */
    private static final int CONTEXT_DELETE = 10;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        loadFilters();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The adapter is a SimpleCursorAdapter, so the item at a position is its cursor moved to
        // that row, and the "_id" read next belongs to the long-pressed filter.
        Cursor cursor = (Cursor) this.getListView().getItemAtPosition(info.position);
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        switch (item.getItemId()) {
            case CONTEXT_DELETE:
                searchFilterDao.delete(id);
                loadFilters();
                break;
        }
        // The superclass result is returned even after the delete has been handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setupTitle has to run before any content is set, because it calls requestWindowFeature;
        // the content it sets is then replaced by searchfilterlist, whose add and delete buttons
        // the following calls look up, and the DAO is opened before loadFilters queries it.
        super.onCreate(savedInstanceState);
        this.setupTitle(R.string.title_searchfilterList);
        this.setContentView(R.layout.searchfilterlist);
        this.registerForContextMenu(getListView());
        this.setupAddButton();
        this.setupDeleteButton();
        this.searchFilterDao = new SearchFilterDao(this);
        this.searchFilterDao.open();
        this.loadFilters();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.createDeleteContextMenuItem(menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_DELETE_FILTER:
                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.basic_delete)
                        .setMessage(R.string.searchfilter_delete)
                        .setPositiveButton(R.string.basic_yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // Removes every saved filter, not just the selected one, and then
                                // requeries so the list shows as empty.
                                searchFilterDao.deleteAll();
                                loadFilters();
                            }
                        }).setNegativeButton(R.string.basic_no, null).show();
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        searchFilterDao.close();
        super.onDestroy();
    }

    private void createDeleteContextMenuItem(final ContextMenu menu) {
        menu.add(0, CONTEXT_DELETE, 0, R.string.menu_delete);
    }

    /**
     * Queries all filters again on each call and maps the "name" column onto R.id.text of
     * general_row, one list row per filter.
     */
    private void loadFilters() {
        Cursor searchfilters = searchFilterDao.queryAll();
        // The previous list's cursor is released, so reloads do not pile up managed cursors.
        if (getListAdapter() != null) {
            stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
            ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        }
        // Hands the new cursor to the activity so that it follows the activity lifecycle until the
        // next reload releases it.
        startManagingCursor(searchfilters);
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.text};
        SimpleCursorAdapter filters = new SimpleCursorAdapter(this, R.layout.general_row, searchfilters, from, to);
        setListAdapter(filters);
    }

    private void openCreateFilter() {
        Intent intent = new Intent(this, SearchFilterCreateActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_FILTER);
    }

    private void setupAddButton() {
        Button addbutton = (Button) findViewById(R.id.addbutton);
        addbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                openCreateFilter();
            }
        });
    }

    private void setupDeleteButton() {
        Button deleteButton = (Button) findViewById(R.id.deletebutton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                showDialog(DIALOG_DELETE_FILTER);
            }
        });
    }

    private void setupTitle(final int titleResId) {
        // Returns whether the custom title was granted, and must be called before setContentView;
        // without it the plain window title is used instead.
        boolean hasCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        TextView title;
        this.setContentView(R.layout.general_list);
        if (hasCustomTitle) {
            // The title text and the toggle button are looked up inside the custom title layout
            // set here.
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.caster_title);
            title = (TextView) this.findViewById(R.id.title);
            title.setText(titleResId);
            setupToggleButton();

            // The title's grandparent view has the height in its layout params set to wrap
            // content.
            View titlegap = (View) title.getParent().getParent();
            ViewGroup.LayoutParams gapparams = titlegap.getLayoutParams();
            gapparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            this.setTitle(titleResId);
        }
    }

    private void setupToggleButton() {
        // A click flips the stored preference first and then relabels the button, so the label
        // always matches the new value.
        View.OnClickListener toggleListener = new View.OnClickListener() {
            public void onClick(final View v) {
                toggleFilter();
                updateToggleText();
            }
        };
        // Sets the initial label from the stored preference before any click happens.
        updateToggleText();
        View toggle = this.findViewById(R.id.toggle_button);
        toggle.setOnClickListener(toggleListener);
    }

    private void toggleFilter() {
        PreferenceSetting showFilterSetting = new PreferenceSetting(this, R.string.perf_showfilter);
        showFilterSetting.toggle();
    }

    /**
     * The label names the action that comes next: with the show-filter preference on, the "toggle
     * off" string is shown, and otherwise the "toggle on" string.
     */
    private void updateToggleText() {
        PreferenceSetting showFilterSetting = new PreferenceSetting(this, R.string.perf_showfilter);
        int resId = R.string.searchfilter_toggle_on;
        if (showFilterSetting.getBoolean().booleanValue()) {
            resId = R.string.searchfilter_toggle_off;
        }
        Button toggleButton = (Button) this.findViewById(R.id.toggle_button);
        toggleButton.setText(resId);
    }
}
