/*
 * Shows the stored battles as a list whose sorting, optional search filter and per-orientation
 * column visibility all come from default shared preferences. refreshList builds a new cursor from
 * BattleDao, filtered through SQL from SearchFilterDao when the filter preference is on, and wraps
 * it in BattleRowAdapter. That adapter fills the date and icon columns itself and hides columns
 * per row, using the same keys and defaults as applyColumnVisibility. Child screens are started
 * for a result: request code 1 (column preferences, statistics) also reapplies column visibility,
 * and every return reloads the list and the filter icon. The context menu stores the chosen row id
 * in selectedRowId, which the delete dialog reads once the user confirms.
 */
package dalbenex.irongrudge3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.LogDao;
import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.SearchFilterDao;

public class BattleListActivity extends ListActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; refreshList and the delete dialog use it for the
	 * activity's whole life.
	 */
	private BattleDao battleDb;
	/**
	 * Row id taken from the long-pressed item in onContextItemSelected. The delete confirmation
	 * reads it at click time, so a dialog reused by showDialog still deletes the latest selection.
	 */
	private long selectedRowId;
	/**
	 * Flipped on each overflow button tap to choose between opening and closing the options menu;
	 * only that button's listener changes it.
	 */
	private boolean overflowMenuOpen = false;
	/**
	 * True only when the custom title could be requested; the filter and overflow buttons belong
	 * to that title layout.
	 */
	private boolean titleFeatureEnabled;

	private boolean isLandscape() {
		final Configuration configuration = getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The filter button shows the selected search icon while the show-filter preference is on, so
	 * it mirrors whether refreshList applies the filter.
	 */
	private void updateFilterIcon() {
		PreferenceSetting showFilterSetting = new PreferenceSetting(this, R.string.perf_showfilter);
		((ImageView) findViewById(R.id.filter_icon))
				.setImageResource(
						showFilterSetting.getBoolean() ? R.drawable.ic_action_search_selected : R.drawable.ic_action_search);
	}

	/**
	 * Preference keys, as string resources, for each column in landscape; index i lines up with
	 * columnViewIds[i] and landscapeColumnDefaults[i].
	 */
	private final int[] landscapeColumnLabels = { R.string.pref_bl_l_date,
			R.string.pref_bl_l_factionimage,
			R.string.pref_bl_l_faction,
			R.string.pref_bl_l_caster,
			R.string.pref_bl_l_opponent,
			R.string.pref_bl_l_opponentfactionimage,
			R.string.pref_bl_l_opponentfaction,
			R.string.pref_bl_l_opponentcaster,
			R.string.pref_bl_l_scenario,
			R.string.pref_bl_l_armysize,
			R.string.pref_bl_l_resultimage,
			R.string.pref_bl_l_commentimage
	};

	/**
	 * Portrait counterparts of the landscape keys, in the same column order.
	 */
	private final int[] portraitColumnLabels = { R.string.pref_bl_p_date,
			R.string.pref_bl_p_factionimage,
			R.string.pref_bl_p_faction,
			R.string.pref_bl_p_caster,
			R.string.pref_bl_p_opponent,
			R.string.pref_bl_p_opponentfactionimage,
			R.string.pref_bl_p_opponentfaction,
			R.string.pref_bl_p_opponentcaster,
			R.string.pref_bl_p_scenario,
			R.string.pref_bl_p_armysize,
			R.string.pref_bl_p_resultimage,
			R.string.pref_bl_p_commentimage
	};

	/**
	 * View ids for the twelve columns, used both in the activity layout and in each row view; the
	 * order must match the key and default arrays.
	 */
	private final int[] columnViewIds = {
			R.id.date,
			R.id.factionimage,
			R.id.faction,
			R.id.caster,
			R.id.opponent,
			R.id.opponentfactionimage,
			R.id.opponentfaction,
			R.id.opponentcaster,
			R.id.scenario,
			R.id.armysize,
			R.id.resultImage,
			R.id.commentImage
	};
	
	/**
	 * Used when a landscape column's key has no stored value; for example the faction name (index
	 * 2) starts hidden while its icon (index 1) is shown.
	 */
	private final boolean[] landscapeColumnDefaults = { true, true, false, true, true, true, false, true, false, true,
			true, true };

	/**
	 * Portrait defaults: unlike landscape, the date (index 0), army size (index 9) and comment
	 * icon (index 11) start hidden.
	 */
	private final boolean[] portraitColumnDefaults = { false, true, false, true, true, true, false, true, false, false,
			true, false, false };

	/**
	 * Rebuilds the list from scratch. It reads the sort and filter preferences and passes the sort
	 * settings to BattleDao before querying. It then swaps in the new cursor and installs a fresh
	 * BattleRowAdapter. It is called on create, after every child result and after a delete.
	 */
	private void refreshList() {

		// get sort order setting from perferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Sort column falls back to "DATE", and the direction to non-descending, when the
		// preferences are unset.
		final String sortOrder = sharedPref.getString(getString(R.string.perf_bl_sorting_column), "DATE");
		final Boolean doReverse = sharedPref.getBoolean(getString(R.string.perf_bl_do_reverse), false);

		// get filter on/off setting from preferences
		Boolean showFilter = sharedPref.getBoolean(getString(R.string.perf_showfilter), false);
		
		//set sort order
		battleDb.setDescending(doReverse);
		battleDb.setSortKey(sortOrder);
		
		Cursor battleCursor;
		if (showFilter) {
		// get filter and use it on search
			final SearchFilterDao filterDb = new SearchFilterDao(this);
			// The filter DAO stays open only long enough to build the SQL string and is closed
			// before the battle query runs.
			filterDb.open();
			final String filterScript = filterDb.buildFilterSql();
			filterDb.close();
			battleCursor = battleDb.queryFiltered(filterScript);
		} else {
			battleCursor = battleDb.queryAll();
		}
		// The previous list's cursor is released, so reloads do not pile up managed cursors.
		if (getListAdapter() != null) {
			stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
		// A managed cursor follows the activity's lifecycle: the activity deactivates it on stop,
		// requeries it on restart and closes it on destroy.
		startManagingCursor(battleCursor);

		// Only the plain text columns are bound here, from[i] to to[i]; the date and icon columns
		// are filled in BattleRowAdapter.getView.
		final String[] from = new String[] { "faction", "casterShort", "opponent", "oFaction", "oCasterShort",
				"scenario", "points" };

		final int[] to = new int[] { R.id.faction, R.id.caster, R.id.opponent, R.id.opponentfaction,
				R.id.opponentcaster, R.id.scenario, R.id.armysize };

		final ListAdapter battles = new BattleRowAdapter(battleCursor, from, to);
		setListAdapter(battles);
	}

	/**
	 * Restores the first visible row and its pixel offset saved by onSaveInstanceState; on first
	 * launch the bundle is null and nothing is changed.
	 */
	private void restoreScrollPosition(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			final int index = savedInstanceState.getInt("listview_index");
			final int offset = savedInstanceState.getInt("listview_offset");
			getListView().setSelectionFromTop(index, offset);
		}
	}

	/**
	 * Tells the backup service that the data changed so a backup gets scheduled, and records the
	 * request through LogDao.
	 */
	private void requestBackup() {
		final BackupManager bm = new BackupManager(this);
		bm.dataChanged();

		LogDao logDb = new LogDao(this);
		logDb.insertLog(LogDao.LogType.BACKUP, "Request backup");
	}

	/**
	 * requestWindowFeature must run before setContentView. When the custom title is unavailable,
	 * the filter and overflow buttons are never wired up.
	 */
	private void initLayout() {
		this.titleFeatureEnabled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.battlelist);

		if (this.titleFeatureEnabled) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_battlelist);
			((TextView) findViewById(R.id.title_text)).setText(R.string.title_battleList);

			setupFilterButton();
			setupOverflowButton();
		}
	}

	private void setupFilterButton() {

		updateFilterIcon();
		
		// The search filter list uses request code 2, so on return the list and icon are refreshed
		// without reapplying column visibility.
		findViewById(R.id.filter_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent searchIntent = new Intent(BattleListActivity.this, SearchFilterListActivity.class);
				startActivityForResult(searchIntent, 2);
			}
		});

	}

	private void setupOverflowButton() {
		final ImageView overflowButton = (ImageView)findViewById(R.id.overflow_icon);
		overflowButton.setImageResource(R.drawable.ic_action_more);
		overflowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if(overflowMenuOpen) {
					closeOptionsMenu();
				} else {
					openOptionsMenu();
				}
				overflowMenuOpen = !overflowMenuOpen;
			}
		});
	}

	/**
	 * Shows or hides the column views of the activity layout for the current orientation. Each key
	 * is the text of a label resource, and an unset key uses the matching default. So in portrait
	 * the date column (index 0) stays GONE until its preference is switched on. GONE rather than
	 * INVISIBLE lets the remaining columns take the freed space.
	 */
	private void applyColumnVisibility() {
		final int[] labels;
		final boolean[] defaults;

		if (isLandscape()) {
			labels = this.landscapeColumnLabels;
			defaults = this.landscapeColumnDefaults;
		} else {
			labels = this.portraitColumnLabels;
			defaults = this.portraitColumnDefaults;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		for (int i = 0; i < labels.length; i++) {
			final boolean visible = sharedPref.getBoolean(getText(labels[i]).toString(), defaults[i]);
			
			if (visible) {
				findViewById(this.columnViewIds[i]).setVisibility(View.VISIBLE);
			} else {
				findViewById(this.columnViewIds[i]).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// if coming from prefs list, apply again (work with show/hide both
		// portrait/landscape)
		if (requestCode == 1) {
			// Request code 1 comes from the two column preference screens and from the statistics
			// swipes; code 2 (create, filter, ordering) skips this step.
			applyColumnVisibility();
		}
		// Every result reloads, even a cancelled one, because the child may have changed battles,
		// sorting or the filter.
		refreshList();
		updateFilterIcon();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The cursor row at the pressed position supplies _id, which is stored for the delete
		// dialog and passed to the edit and view screens.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final Cursor listcursor = (Cursor) getListView().getItemAtPosition(info.position);
		final Long rowId = listcursor.getLong(listcursor.getColumnIndex("_id"));
		this.selectedRowId = rowId;
		// Item ids 1 to 3 are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 1: // delete
			// Only opens the confirmation; the deletion itself runs in the dialog's positive
			// button handler.
			showDialog(1);
			return true;

		case 2: // edit
			final Intent editIntent = new Intent(this, BattleCreateActivity.class);
			// The edit screen takes the id under "rowId", while the view screen takes it under
			// "id".
			editIntent.putExtra("rowId", rowId);
			startActivity(editIntent);
			return true;

		case 3: // view
			final Bundle extras = new Bundle();
			extras.putLong("id", rowId);
			final Intent battleIntent = new Intent(this, BattleViewActivity.class);
			battleIntent.putExtras(extras);
			startActivity(battleIntent);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout, including the custom title, must exist before any findViewById call below.
		initLayout();

		registerForContextMenu(getListView());

		// The DAO must be open before applyColumnVisibility and refreshList run, because
		// refreshList queries it.
		battleDb = new BattleDao(this);
		battleDb.open();

		applyColumnVisibility();

		refreshList();

		// Runs after refreshList so the list has an adapter to position within.
		restoreScrollPosition(savedInstanceState);

		final ImageButton createButton = (ImageButton) findViewById(R.id.crebutton);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent createIntent = new Intent(BattleListActivity.this, BattleCreateActivity.class);
				// Creating a battle returns with request code 2, which reloads the list.
				startActivityForResult(createIntent, 2);
			}
		});

		//create swipe listinener on root layout for the window
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.background);
		// A swipe in either direction opens statistics with request code 1, so column visibility
		// is reapplied on return.
		relativeLayout.setOnTouchListener(new ConsumingSwipeListener() {
			@Override
			public void onSwipeLeft() {
				Intent statIntent = new Intent(BattleListActivity.this, StatisticsActivity.class);
				startActivityForResult(statIntent, 1);
			}
			@Override
			public void onSwipeRight() {
				Intent statIntent = new Intent(BattleListActivity.this, StatisticsActivity.class);
				startActivityForResult(statIntent, 1);
			}
		});

		//create a passive swipe listener on the list to prevent list item click
		ListView listView = getListView();
		listView.setOnTouchListener(new PassiveSwipeListener() {
			@Override
			public void onSwipeLeft() {
				Intent statIntent = new Intent(BattleListActivity.this, StatisticsActivity.class);
				startActivityForResult(statIntent, 1);
			}
			@Override
			public void onSwipeRight() {
				Intent statIntent = new Intent(BattleListActivity.this, StatisticsActivity.class);
				startActivityForResult(statIntent, 1);
			}
		});
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// These ids must match the cases in onContextItemSelected: 3 view, 2 edit, 1 delete.
		menu.add(0, 3, 0, R.string.menu_view);
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 1, 0, R.string.menu_delete);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 1: // delete
			return new AlertDialog.Builder(this)

					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.basic_delete)
					.setMessage(R.string.bv_delete)
					.setPositiveButton(R.string.basic_yes, new DialogInterface.OnClickListener() {

						// Deletes the row chosen most recently in the context menu, asks for a
						// backup because the stored data changed, then reloads the list so the row
						// disappears.
						public void onClick(final DialogInterface dialog, final int whichButton) {
							battleDb.deleteBattle(BattleListActivity.this.selectedRowId);
							requestBackup();
							refreshList();
						}
					}).setNegativeButton(R.string.basic_no, null).show();
		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.battlelistmenu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Closes the DAO opened in onCreate.
		battleDb.close();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {

		// The clicked row's _id is read from the adapter's cursor and sent under the "id" key that
		// BattleViewActivity reads.
		final Cursor listcursor = (Cursor) getListView().getItemAtPosition(position);
		final Long rowId = listcursor.getLong(listcursor.getColumnIndex("_id"));

		final Bundle extras = new Bundle();
		extras.putLong("id", rowId);
		final Intent battleIntent = new Intent(this, BattleViewActivity.class);
		battleIntent.putExtras(extras);
		startActivity(battleIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The ordering screen returns with code 2 and only triggers a reload; both column screens
		// use code 1 so visibility is reapplied.
		switch (item.getItemId()) {
		case R.id.ordering_pref_button:
			startActivityForResult(new Intent(BattleListActivity.this, BattleListOrderingPref.class), 2);
			return true;

		case R.id.portrait_pref_button:
			startActivityForResult(new Intent(BattleListActivity.this, BattleListPortraitPref.class), 1);
			return true;

		case R.id.landscape_pref_button:
			startActivityForResult(new Intent(BattleListActivity.this, BattleListLandscapePref.class), 1);
			return true;

		default:
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Saves the first visible position and the top of its view in pixels. For example, row 5
		// scrolled up by 20 pixels gives index 5 and offset -20. An empty list has no child view,
		// so the offset stays 0.
		final ListView list = getListView();
		final int index = list.getFirstVisiblePosition();
		int offset = 0;
		final View firstElement = list.getChildAt(0);
		if (firstElement != null) {
			offset = firstElement.getTop();
		}
		list.setSelectionFromTop(index, offset);
		outState.putInt("listview_index", index);
		outState.putInt("listview_offset", offset);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the seven text columns through SimpleCursorAdapter, then fills the date, the icons and
	 * the per-row column visibility itself in getView.
	 */
	class BattleRowAdapter extends SimpleCursorAdapter {
		/**
		 * Same cursor handed to the superclass, which moves it to each row's position before the
		 * update methods read it.
		 */
		final Cursor cursor;

		/**
		 * Row being built by the current getView call; the update methods read it, so they are
		 * only valid after getView has set it.
		 */
		View rowView;

		BattleRowAdapter(final Cursor cursor, final String[] from, final int[] to) {
			super(BattleListActivity.this, R.layout.battlelist_row, cursor, from, to);
			this.cursor = cursor;
		}

		private void updateCommentIcon() {
			final ImageView imageView = (ImageView) this.rowView.findViewById(R.id.commentImage);

			// isEmpty starts as !isNull so the string is read only for a non-null comment; null or
			// "" both show a transparent image in place of the comment icon.
			final boolean isNull = this.cursor.isNull(this.cursor.getColumnIndex("comment"));
			boolean isEmpty = !isNull;
			if (isEmpty) {
				isEmpty = this.cursor.getString(this.cursor.getColumnIndex("comment")).equals("");
			}
			if (isNull || isEmpty) {
				imageView.setImageResource(android.R.color.transparent);
			} else {
				imageView.setImageResource(R.drawable.ic_action_comment);
			}
		}

		private void updateDate() {
			final TextView textView = (TextView) this.rowView.findViewById(R.id.date);
			final Long battleDate = this.cursor.getLong(this.cursor.getColumnIndex("date"));
			String dateString;
			// A stored 0 means no date and shows as blank. Any other value is treated as epoch
			// milliseconds and formatted in the locale's short date style.
			if (battleDate == 0) {
				dateString = "";
			} else {
				final Date date = new Date(battleDate);
				final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

				dateString = dateFormat.format(date);
			}
			textView.setText(dateString);
		}

		private void updateFactionIcon() {
			final ImageView imageView = (ImageView) this.rowView.findViewById(R.id.factionimage);
			final Long factionId = this.cursor.getLong(this.cursor.getColumnIndex("factionId"));
			// A faction id of 0 is passed to BattleHelper as null.
			final int factionIcon = BattleHelper.getIconResource(factionId == 0 ? null : factionId);
			imageView.setImageResource(factionIcon);
		}

		private void updateOpponentFactionIcon() {
			final ImageView imageView = (ImageView) this.rowView.findViewById(R.id.opponentfactionimage);
			final Long opponentFactionId = this.cursor.getLong(this.cursor.getColumnIndex("opponentFactionId"));
			final int factionIcon = BattleHelper.getIconResource(opponentFactionId == 0 ? null : opponentFactionId);
			imageView.setImageResource(factionIcon);
		}

		private void updateResultIcon() {
			final ImageView imageView = (ImageView) this.rowView.findViewById(R.id.resultImage);
			// SQL NULL is checked first so a missing result reaches BattleHelper as null rather
			// than as 0.
			final Integer result = this.cursor.isNull(this.cursor.getColumnIndex("result")) ? null
					: this.cursor.getInt(this.cursor.getColumnIndex("result"));
			final int imageResource = BattleHelper.getResultIconResource(result);
			imageView.setImageResource(imageResource);
		}

		/**
		 * Same keys and defaults as applyColumnVisibility, applied to this row's views so the rows
		 * agree with the activity layout.
		 */
		private void updateColumnVisibility() {
			final int[] labels;
			final boolean[] defaults;

			if (isLandscape()) {
				labels = landscapeColumnLabels;
				defaults = landscapeColumnDefaults;
			} else {
				labels = portraitColumnLabels;
				defaults = portraitColumnDefaults;
			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BattleListActivity.this);

			for (int i = 0; i < labels.length; i++) {
				final boolean visible = sharedPref.getBoolean(getText(labels[i]).toString(), defaults[i]);
				
				if (visible) {
					this.rowView.findViewById(columnViewIds[i]).setVisibility(View.VISIBLE);
				} else {
					this.rowView.findViewById(columnViewIds[i]).setVisibility(View.GONE);
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// super.getView must run first, because it inflates or reuses the row, moves the
			// cursor and binds the text columns. The helpers below then adjust that row, with
			// visibility applied last.
			this.rowView = super.getView(position, convertView, parent);

			updateDate();
			updateFactionIcon();
			updateOpponentFactionIcon();
			updateResultIcon();
			updateCommentIcon();
			updateColumnVisibility();

			return this.rowView;
		}
	}

}
