/*
 * Shows per-group counts of results from StatisticsDao for the chosen StatisticsGroup, restricted
 * by the SQL that SearchFilterDao builds when the show-filter preference is on. loadRows folds
 * consecutive cursor rows with the same name into one map keyed by result code, adding "name",
 * "_id" and "total"; in portrait it also sums wins and losses, and in percentage mode it rescales
 * the counts. The rows list backs a SimpleAdapter, so each reload refills that same list and
 * notifies the adapter. The custom title holds filter, percentage and overflow buttons, the type
 * button picks the grouping, a long-press saves the row's group as a filter constraint, and the
 * options menu copies the rows to the clipboard as CSV.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.SearchFilterDao;
import dalbenex.irongrudge3.data.StatisticsDao;
import dalbenex.irongrudge3.data.StatisticsDao.StatisticsGroup;
import dalbenex.irongrudge3.model.ConstraintData;

public class StatisticsActivity extends ListActivity {
    /**
     * Request codes that onActivityResult uses to tell the query type screen from the filter list
     * screen.
     */
    private static final int ACTIVITY_QUERYTYPE = 1;
    private static final int ACTIVITY_SEARCHFILTER = 2;

    private SimpleAdapter adapter = null;
    private StatisticsDao statsDb = null;

    private SearchFilterDao filterDb;
    /**
     * Current grouping, set by restoreState or by the query type result, and read by loadRows, the
     * context menu and onSaveInstanceState.
     */
    private StatisticsGroup queryType = null;

    /**
     * One map per group; the adapter holds this same list, so it is cleared and refilled in place
     * and never replaced.
     */
    private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    /**
     * Tracks whether the overflow button opened the options menu, so that a second tap closes it;
     * onOptionsMenuClosed resets it.
     */
    private boolean menuOpen = false;

    /**
     * Writes a header and then one line per row: the quoted name, then the 15 result keys in the
     * order 1 to 7, 0, -1 to -7, with a missing value written as 0. In percentage mode the values
     * are percentages, because addPercentages has already overwritten the counts.
     */
    private void copyDetailedCsv() {
        String toCopy = "Name,A,S,1,2,3,4,T,D,A,S,1,2,3,4,T\n";
        for (HashMap<String, String> entry : rows) {
            toCopy += "\"" + csvField(entry.get("name"), "---") + "\"";
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(1)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(2)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(3)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(4)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(5)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(6)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(7)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(0)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-1)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-2)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-3)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-4)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-5)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-6)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(-7)), "0");
            toCopy += "\n";
            // The clipboard is set again after each row with the text so far, so it ends up
            // holding every row.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(toCopy);
        }
    }

    /**
     * Returns the default for null, and otherwise doubles each double quote, so a"b becomes a""b;
     * only the name field is also wrapped in quotes by the callers.
     */
    private String csvField(final String input, final String defaultValue) {
        return (input == null) ? defaultValue : input.replace("\"", "\"\"");
    }

    /**
     * Writes the name, the "wins" sum, the draw count under key 0 and the "losses" sum; the two
     * sums exist only when loadRows ran in portrait, which is the orientation in which
     * copyToClipboard picks this format.
     */
    private void copySummaryCsv() {
        String toCopy = "Name,W,D,L\n";
        for (HashMap<String, String> entry : rows) {
            toCopy += "\"" + csvField(entry.get("name"), "---") + "\"";
            toCopy += ",";
            toCopy += csvField(entry.get("wins"), "0");
            toCopy += ",";
            toCopy += csvField(entry.get(Integer.toString(0)), "0");
            toCopy += ",";
            toCopy += csvField(entry.get("losses"), "0");
            toCopy += "\n";
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(toCopy);
        }
    }

    /**
     * Replaces every value except total, name and _id with value*100/total using integer division,
     * so 3 out of 8 gives 37; an unparseable value counts as 0, and a missing or unparseable total
     * is treated as 1. Because addWinsAndLosses runs first, "wins" and "losses" become percentages
     * too.
     */
    private void addPercentages(final HashMap<String, String> entry) {
        for (String key : entry.keySet()) {
            String value = entry.get(key);
            // Only existing keys are overwritten, so the map's structure does not change while its
            // key set is being iterated.
            if (key != "total" && key != "name" && key != "_id" && value != null) {
                entry.put(key, ((Integer) (parseIntOrDefault(value, 0) * 100 / parseIntOrDefault(entry.get("total"), 1)))
                        .toString());
            }
        }
    }

    /**
     * Sums keys 1 to 7 into wins and -1 to -7 into losses, with missing or non-numeric values
     * counting as 0. Each sum is stored only when it is positive, so a group with no losses has no
     * "losses" key, and the CSV then writes 0.
     */
    private void addWinsAndLosses(final HashMap<String, String> entry) {
        Integer wins = 0;
        Integer losses = 0;
        wins += parseIntOrDefault(entry.get(Integer.toString(1)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(2)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(3)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(4)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(5)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(6)), 0);
        wins += parseIntOrDefault(entry.get(Integer.toString(7)), 0);

        losses += parseIntOrDefault(entry.get(Integer.toString(-1)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-2)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-3)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-4)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-5)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-6)), 0);
        losses += parseIntOrDefault(entry.get(Integer.toString(-7)), 0);

        if (wins > 0) {
            entry.put("wins", wins.toString());
        }

        if (losses > 0) {
            entry.put("losses", losses.toString());
        }

    }

    private void copyToClipboard() {
        // The format follows the orientation: portrait rows carry the wins and losses sums that
        // the summary reads, and landscape rows show the per-result columns.
        if (isPortrait()) {
            copySummaryCsv();
        } else {
            copyDetailedCsv();
        }

        Toast toast = Toast.makeText(this, R.string.statistics_clipboard, Toast.LENGTH_LONG);
        toast.show();
    }

    private boolean isShowingPercentage() {
        PreferenceSetting setting = new PreferenceSetting(this, R.string.perf_sr_show_as_percentage);
        return setting.getBoolean();
    }

    private boolean isFilterOn() {
        PreferenceSetting setting = new PreferenceSetting(this, R.string.perf_showfilter);
        return setting.getBoolean();
    }

    private boolean isPortrait() {
        int orientation = this.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Rebuilds rows from a fresh query, using the filtered query only while the show-filter
     * preference is on. Rows are grouped by comparing each cursor row's name with the previous
     * one, so the cursor must return all rows of a group consecutively. For example, (Alpha,1,3),
     * (Alpha,-2,1), (Beta,0,2) yield Alpha {1:3, -2:1, total:4} and Beta {0:2, total:2}.
     */
    private void loadRows() {
        Cursor cursor = null;
        if (isFilterOn()) {
            String querystring = this.filterDb.buildFilterSql();
            cursor = this.statsDb.queryGroupFiltered(queryType, querystring);
        } else {
            cursor = this.statsDb.queryGroup(queryType);
        }
        startManagingCursor(cursor);
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // With a null cursor, rows stays empty and the adapter is still notified, so the list
        // shows no rows; an empty cursor reports after-last straight away and adds nothing.
        if (cursor != null) {
            while (cursor.isAfterLast() == false) {
                String groupname = cursor.getString(cursor.getColumnIndex("name"));
                String groupid = cursor.getString(cursor.getColumnIndex("_id"));
                Integer total = 0;
                HashMap<String, String> row = new HashMap<String, String>();
                // Reads result/amount pairs until the cursor runs out or the next row has a
                // different name; that next row is left current for the outer loop, which then
                // starts the next group.
                do {
                    String result = cursor.getString(cursor.getColumnIndex("result"));
                    String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    row.put(result, amount);
                    total += parseIntOrDefault(amount, 0);
                } while (cursor.moveToNext()
                        && cursor.getString(cursor.getColumnIndex("name")).equals(groupname));
                row.put("name", groupname);
                row.put("_id", groupid);
                row.put("total", total.toString());
                // Wins and losses are added before percentages, so in percentage mode they are
                // rescaled along with the other values.
                if (isPortrait()) {
                    addWinsAndLosses(row);
                }
                if (isShowingPercentage()) {
                    addPercentages(row);
                }
                rows.add(row);
            }
            stopManagingCursor(cursor);
            cursor.close();
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Integer.parseInt throws NumberFormatException for both null and non-numeric text, so either
     * case returns the default.
     */
    private int parseIntOrDefault(final String amount, final int defaultValue) {
        Integer value = defaultValue;
        try {
            value = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * On recreation, restores the scroll position and grouping saved by onSaveInstanceState; on a
     * fresh start the grouping is TOTAL.
     */
    private void restoreState(final Bundle savedInstanceState) {
        StatisticsGroup newQueryType;
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("listview_index");
            int top = savedInstanceState.getInt("listview_offset");
            this.getListView().setSelectionFromTop(index, top);
            newQueryType = (StatisticsGroup) savedInstanceState.getSerializable("querytype");

        } else {
            newQueryType = StatisticsGroup.TOTAL;
        }
        this.setQueryType(newQueryType);
    }

    /**
     * Also shows the grouping's label in the R.id.name view.
     */
    private void setQueryType(final StatisticsGroup newQueryType) {
        queryType = newQueryType;

        TextView title = (TextView) findViewById(R.id.name);
        title.setText(this.queryType.getLabelRes());
    }

    private void setupAdapter() {
        // The two arrays pair by index, so "1" fills assasinationvictory, "0" fills draws and "-7"
        // fills timedloss; both have 18 entries, and they must stay the same length and in the
        // same order.
        String[] from = new String[]{"name", "wins", Integer.toString(1), Integer.toString(2),
                Integer.toString(3), Integer.toString(4), Integer.toString(5), Integer.toString(6), Integer.toString(7),
                Integer.toString(0), "losses", Integer.toString(-1), Integer.toString(-2), Integer.toString(-3),
                Integer.toString(-4), Integer.toString(-5), Integer.toString(-6), Integer.toString(-7)};
        int[] to = new int[]{R.id.name, R.id.wins, R.id.assasinationvictory, R.id.scenariovictory, R.id.tiebreaker1victory,
                R.id.tiebreaker2victory, R.id.tiebreaker3victory, R.id.tiebreaker4victory, R.id.timedvictory, R.id.draws,
                R.id.losses, R.id.assasinationloss, R.id.scenarioloss, R.id.tiebreaker1loss, R.id.tiebreaker2loss,
                R.id.tiebreaker3loss, R.id.tiebreaker4loss, R.id.timedloss};
        this.adapter = new SimpleAdapter(this, rows, R.layout.statistics_row, from, to);
        setListAdapter(this.adapter);
    }

    /**
     * Opens the filter list for a result; onActivityResult then reloads the rows and refreshes the
     * icon.
     */
    private void setupFilterButton() {
        updateFilterIcon();

        ImageView filterButton = (ImageView) findViewById(R.id.filter_icon);
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent intent = new Intent(StatisticsActivity.this, SearchFilterListActivity.class);
                startActivityForResult(intent, ACTIVITY_SEARCHFILTER);
            }
        });
    }

    /**
     * The icon depends on the current show-filter preference; it is refreshed after every
     * returning activity, because the filter list screen can toggle that preference.
     */
    private void updateFilterIcon() {
        ImageView filterButton = (ImageView) findViewById(R.id.filter_icon);
        int icon;
        if (isFilterOn()) {
            icon = 2131165309;
        } else {
            icon = 2131165310;
        }

        filterButton.setImageResource(icon);
    }

    private void setupOverflowButton() {
        ImageView overflowButton = (ImageView) findViewById(R.id.overflow_icon);
        overflowButton.setImageResource(2131165311);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // When the flag is already set, the tap only closes the menu; the flag is cleared
                // in onOptionsMenuClosed.
                if (menuOpen) {
                    closeOptionsMenu();
                } else {
                    openOptionsMenu();
                    menuOpen = true;
                }
            }
        });
    }

    private void setupWindow() {
        // requestWindowFeature has to come before setContentView; the filter, percentage and
        // overflow buttons live in the custom title, so they are wired only when that title is
        // granted.
        Boolean hasCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.statistics);
        if (hasCustomTitle) {
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_statistics);
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(R.string.title_statistics);

            this.setupFilterButton();
            this.setupPercentageButton();
            this.setupOverflowButton();
        }
    }

    private void setupPercentageButton() {
        updatePercentageIcon();

        ImageView percentageButton = (ImageView) findViewById(R.id.percentage_icon);
        percentageButton.setOnClickListener(new View.OnClickListener() {
            // The rows are requeried instead of converted, because addPercentages overwrites the
            // raw counts and switching back needs them again.
            public void onClick(final View v) {
                togglePercentage();
                updatePercentageIcon();
                loadRows();
            }
        });
    }

    private void togglePercentage() {
        PreferenceSetting setting = new PreferenceSetting(this, R.string.perf_sr_show_as_percentage);
        setting.toggle();
    }

    private void updatePercentageIcon() {
        ImageView percentageButton = (ImageView) findViewById(R.id.percentage_icon);
        int icon;
        if (isShowingPercentage()) {
            icon = 2131165312;
        } else {
            icon = 2131165313;
        }

        percentageButton.setImageResource(icon);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The grouping changes only when the query type screen returns RESULT_OK with a
        // "querytype" extra; a return from the filter list always reloads, and the filter icon is
        // refreshed after either.
        if (requestCode == ACTIVITY_QUERYTYPE) {
            if (resultCode == RESULT_OK) {
                StatisticsGroup newQueryType = (StatisticsGroup) intent.getExtras().getSerializable("querytype");
                this.setQueryType(newQueryType);
                this.loadRows();
            }
        } else if (requestCode == ACTIVITY_SEARCHFILTER) {
            loadRows();
        }
        updateFilterIcon();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // This handles the only entry the context menu adds, so the item id is not checked.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        HashMap<String, String> row = (HashMap<String, String>) this.getListView().getItemAtPosition(info.position);
        String name = row.get("name");
        String id = row.get("_id");
        ConstraintData constraint = new ConstraintData();
        // Saves the long-pressed group as a filter named "<group label> <is> <name>" with SQL
        // "<alias>._id = <id>", for example alias f and id 12 give "f._id = 12"; the reload
        // applies it only while the show-filter preference is on.
        String constraintName = getString(queryType.getLabelRes()) + " " + getString(R.string.statistics_is) + " " + name;
        String sqlConstraint = queryType.getAlias() + "._id = " + id;
        constraint.setName(constraintName);
        constraint.setSql(sqlConstraint);
        filterDb.save(constraint);
        loadRows();
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window comes first for requestWindowFeature, and both DAOs are opened before
        // restoreState and loadRows use them.
        this.setupWindow();
        this.registerForContextMenu(this.getListView());
        this.statsDb = new StatisticsDao(this);
        this.statsDb.open();
        this.filterDb = new SearchFilterDao(this);
        this.filterDb.open();
        // The group type must be set before loadRows queries it, and the adapter must exist before
        // restoreState scrolls the list and before loadRows notifies it.
        this.setupAdapter();
        restoreState(savedInstanceState);
        this.loadRows();

        ImageButton typeButton = (ImageButton) this.findViewById(R.id.typebutton);

        // Opens the grouping picker for a result that onActivityResult reads.
        typeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(StatisticsActivity.this, QueryTypeActivity.class);
                startActivityForResult(i, ACTIVITY_QUERYTYPE);
            }
        });

        final RelativeLayout background = (RelativeLayout) this.findViewById(R.id.background);
        // Both swipe callbacks on the background finish the activity.
        background.setOnTouchListener(new ConsumingSwipeListener() {
            @Override
            public void onSwipeRight() {
                finish();
            }

            @Override
            public void onSwipeLeft() {
                finish();
            }
        });

        ListView rowcontainer = this.getListView();
        // The list's swipe callbacks also finish the activity, so swiping over the rows closes the
        // screen as well.
        rowcontainer.setOnTouchListener(new PassiveSwipeListener() {
            @Override
            public void onSwipeRight() {
                finish();
            }

            @Override
            public void onSwipeLeft() {
                finish();
            }
        });
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The append entry is offered only when the grouping is not the total grouping, so a
        // filter constraint is saved only for a specific group.
        if (queryType.getLabelRes() != R.string.statistics_total) {
            menu.add(0, 0, 0, R.string.statistics_append);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.statisticsresultmenu, menu);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(final Menu menu) {
        // The menu also closes by picking an item or by back, so the flag is cleared here.
        menuOpen = false;
        super.onOptionsMenuClosed(menu);
    }

    @Override
    protected void onDestroy() {
        this.statsDb.close();
        this.filterDb.close();
        super.onDestroy();
    }

    /**
     * Unhandled items return false so that default handling can continue.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clipboard_button:
                copyToClipboard();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        // Both DAOs are opened again on every resume; they are closed only in onDestroy.
        statsDb.open();
        this.filterDb.open();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the first visible position and the pixel top of its view (0 when the list has no
        // children), so restoreState can call setSelectionFromTop; index 5 with top -20 restores
        // row 5 scrolled up 20 px.
        ListView l = this.getListView();
        int index = l.getFirstVisiblePosition();
        View v = l.getChildAt(0);
        int top = 0;
        if (v != null) {
            top = v.getTop();
        }
        l.setSelectionFromTop(index, top);
        outState.putInt("listview_index", index);
        outState.putInt("listview_offset", top);
        // The grouping is saved so that a recreated activity queries the same group instead of
        // TOTAL.
        outState.putSerializable("querytype", queryType);
        super.onSaveInstanceState(outState);
    }
}
