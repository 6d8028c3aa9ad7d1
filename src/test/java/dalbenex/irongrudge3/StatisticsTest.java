/*
 * Seeds five battles before each test, then drives StatisticsActivity through grouping,
 * percentage, filter, clipboard and swipe actions in portrait and landscape, and queries
 * StatisticsDao directly. Rows are read as maps from the list adapter, and exported text is read
 * from the system clipboard.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.StatisticsDao;
import dalbenex.irongrudge3.data.StatisticsDao.StatisticsGroup;

/** Statistics per grouping, percentages, filters, CSV. */
public class StatisticsTest extends AppTestBase {

    @Before
    public void battles() {
        // The assertions below count results 1, 1 and 7 as wins and -2 as a loss, so the total row
        // shows 3 wins and 1 loss, with the 0 battle in neither.
        saveBattle(2L, 21L, 1);
        saveBattle(2L, 22L, 1);
        saveBattle(2L, 21L, -2);
        saveBattle(3L, 31L, 0);
        saveBattle(3L, 31L, 7);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(StatisticsActivity stats, int position) {
        return (Map<String, String>) stats.getListAdapter().getItem(position);
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void groupedCountsPercentagesFilterAndCsv() {
        StatisticsActivity stats = start(StatisticsActivity.class);
        assertEquals(app.getString(R.string.statistics_total), text(stats, R.id.name));
        assertEquals(1, stats.getListAdapter().getCount());
        assertEquals("3", row(stats, 0).get("wins"));
        assertEquals("1", row(stats, 0).get("losses"));

        stats.findViewById(R.id.typebutton).performClick();
        // Position 1 in the query type list selects grouping by faction.
        pick(stats, QueryTypeActivity.class, 1);
        assertEquals(app.getString(R.string.statistics_faction), text(stats, R.id.name));
        assertEquals("Blue Faction", row(stats, 0).get("name"));
        // Faction rows key their columns by result value: Blue Faction has one battle with result
        // 0, Red Faction two with result 1.
        assertEquals("1", row(stats, 0).get("0"));
        assertEquals("Red Faction", row(stats, 1).get("name"));
        assertEquals("2", row(stats, 1).get("1"));

        stats.findViewById(R.id.percentage_icon).performClick();
        // Percentages are truncated: Red Faction won 2 of 3, giving 66, and its one -2 gives 33,
        // while total stays the raw count 3.
        assertEquals("66", row(stats, 1).get("wins"));
        assertEquals("33", row(stats, 1).get("-2"));
        assertEquals("3", row(stats, 1).get("total"));
        assertEquals(R.drawable.ic_action_percent_on,
                shadowOf(((ImageView) stats.findViewById(R.id.percentage_icon)).getDrawable()).getCreatedFromResId());

        // a long press on a row adds "group is X" as a search filter; turning filters on applies it
        longPress(stats, 0, 1);
        new PreferenceSetting(app, R.string.perf_showfilter).toggle();
        stats.findViewById(R.id.filter_icon).performClick();
        // The filter list screen must show the saved filter as its first row before the list
        // narrows to Red Faction alone.
        answer(stats, SearchFilterListActivity.class, list ->
                assertEquals("Faction is Red Faction", rowText(list, 0)));
        assertEquals(1, stats.getListAdapter().getCount());
        assertEquals("Red Faction", row(stats, 0).get("name"));

        assertTrue(shadowOf(stats).clickMenuItem(R.id.clipboard_button));
        // In percentage mode the CSV carries percentages, so Red Faction exports 66, 0, 33 under
        // W, D, L, with its name quoted.
        assertEquals("Name,W,D,L\n\"Red Faction\",66,0,33\n", clipboard());

        // BattleListTest's swipe gesture on the list finishes the activity.
        BattleListTest.swipe(stats.getListView());
        assertTrue(stats.isFinishing());
    }

    @Test
    public void portraitRowGivesTheGroupNameItsWidth() {
        StatisticsActivity stats = start(StatisticsActivity.class);
        TextView name = stats.getListView().getChildAt(0).findViewById(R.id.name);
        assertEquals("TOTAL", name.getText().toString());
        assertTrue(name.getWidth() > 0);
    }

    @Test
    public void landscapeCopiesEveryKindOfResultAndFilterNarrowsTheQuery() {
        // Landscape qualifiers give a CSV with a column per result kind and row maps without a
        // wins key.
        RuntimeEnvironment.setQualifiers("land");
        StatisticsActivity stats = start(StatisticsActivity.class);
        shadowOf(stats).clickMenuItem(R.id.clipboard_button);
        assertEquals("Name,A,S,1,2,3,4,T,D,A,S,1,2,3,4,T\n\"TOTAL\",2,0,0,0,0,0,1,1,0,1,0,0,0,0,0\n", clipboard());
        assertNull(row(stats, 0).get("wins"));

        StatisticsDao dao = new StatisticsDao(app);
        dao.open();
        // The filter is passed as an SQL fragment that starts with AND and names the battle table
        // by its alias B.
        Cursor casters = dao.queryGroupFiltered(StatisticsGroup.CASTER,
                " AND B.result > 0");
        assertEquals(3, casters.getCount());
        assertEquals("Blue Commander", casters.getString(casters.getColumnIndex("name")));
        Cursor all = dao.queryGroup(StatisticsGroup.CASTER);
        assertEquals(5, all.getCount());
        dao.close();
    }
}
