/*
 * Lists the casters of the faction whose id arrives in the "id" extra and returns the chosen
 * caster to the caller. A shared preference decides whether short or full names are bound. The
 * title's toggle button flips that preference, relabels itself and rebuilds the adapter. Tapping a
 * row returns its _id under "id" with RESULT_OK and closes the screen.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dalbenex.irongrudge3.data.CasterDao;
import dalbenex.irongrudge3.data.PreferenceSetting;

public class CasterListActivity extends ListActivity {

	private CasterDao casterDb;

	private void updateToggleButton() {
		// change toggle button based on setting
		((Button) findViewById(R.id.toggle_button)).setText(
				new PreferenceSetting(this, R.string.perf_bl_show_as_short).getBoolean() ? R.string.casterList_togglelong
						: R.string.casterList_toggleshort);
	}

	private Cursor getCasterCursor() {
		final Bundle extras = getIntent().getExtras();
		// Bundle.getLong returns 0 when the "id" key is absent.
		final Long factionId = extras.getLong("id");

		return casterDb.queryByFaction(factionId);
	}

	private void loadCasters() {
		final Cursor casterCursor = getCasterCursor();
		startManagingCursor(casterCursor);

		// if settings set to display short names, do that
		final String[] from = new PreferenceSetting(this, R.string.perf_bl_show_as_short).getBoolean() ? new String[] { "shortname" }
				: new String[] { "name" };
		final int[] to = new int[] { R.id.text };

		final SimpleCursorAdapter casters = new SimpleCursorAdapter(this, R.layout.general_row, casterCursor, from, to);
		setListAdapter(casters);
	}

	// if possible(device has custom title feature) setup button otherwise use
	// standard titlebar
	private void setupTitle(int titleId) {

		// request if title feature is avaliable
		final boolean titleFeatureEnabled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.general_list);

		if (titleFeatureEnabled) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.caster_title);
			final TextView title = (TextView) findViewById(R.id.title);
			title.setText(titleId);

			setupToggleButton();

			// set wrap height of the title container manually
			((View) title.getParent().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			setTitle(titleId);
		}
	}

	private void setupToggleButton() {
		// adjust button behaviour
		updateToggleButton();
		findViewById(R.id.toggle_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {

				// Order matters: the preference is flipped first so the label and the reloaded
				// list both read the new value.
				toggleShortNames();
				updateToggleButton();

				// reload casters from db
				loadCasters();
			}
		});
	}

	private void toggleShortNames() {
		final PreferenceSetting setting = new PreferenceSetting(this, R.string.perf_bl_show_as_short);
		setting.toggle();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTitle(R.string.title_casterList);

		casterDb = new CasterDao(this);
		casterDb.open();

		loadCasters();

	}

	@Override
	protected void onDestroy() {
		casterDb.close();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {

		final Cursor listcursor = (Cursor) getListView().getItemAtPosition(position);
		final Long rowId = listcursor.getLong(listcursor.getColumnIndex("_id"));

		final Bundle extras = new Bundle();
		extras.putLong("id", rowId);

		final Intent resultData = new Intent();
		resultData.putExtras(extras);
		// The caller receives the caster's row id under "id" in the result intent.
		setResult(Activity.RESULT_OK, resultData);
		finish();
	}
}
