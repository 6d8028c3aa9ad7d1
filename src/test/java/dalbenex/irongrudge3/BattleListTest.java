/*
 * Tests the battle list screen: what each row shows and the order of the rows, the saved search
 * filter, the settings screens that change sort order and visible columns, and the swipes that
 * lead to statistics. Battles are written through the DAOs before the screen starts. A new list is
 * started after changing a preference or filter directly, while changes made through a settings
 * screen are checked on the list that is already open. Those settings are changed by answering the
 * request that the menu item started, which hands a result back to the open list.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;

import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.PlayerDao;
import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.SearchFilterDao;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.ConstraintData;
import dalbenex.irongrudge3.model.Player;

/** The battle list, its settings, and the swipe to statistics. */
public class BattleListTest extends AppTestBase {

    /**
     * Saves the battle through the base helper first, then saves the opponent so the player has an
     * id, then saves the battle again with the opponent and comment attached.
     */
    private void saveBattle(long factionId, long casterId, String opponentName, int result, String comment) {
        Battle battle = saveBattle(factionId, casterId, result);
        Player opponent = new Player();
        opponent.setName(opponentName);
        PlayerDao players = new PlayerDao(app);
        players.open();
        players.save(opponent);
        players.close();
        battle.setOpponent(opponent);
        battle.setComment(comment);
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.save(battle);
        dao.close();
    }

    /**
     * Builds a new row view from the adapter each time, so it shows what the adapter binds at that
     * moment rather than a recycled view.
     */
    private View row(BattleListActivity list, int position) {
        ListView view = list.getListView();
        return view.getAdapter().getView(position, null, view);
    }

    /**
     * Returns the resource id the image's drawable was created from, so icons are compared by
     * resource and not by pixels.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String opponent(View row) {
        return ((android.widget.TextView) row.findViewById(R.id.opponent)).getText().toString();
    }

    @Test
    public void listShowsBattlesSortedAndFiltered() {
        // Zed has a comment and a positive result. Amy has an empty comment and the result -2.
        saveBattle(2, 21, "Zed", 1, "tight");
        saveBattle(3, 31, "Amy", -2, "");
        BattleListActivity list = start(BattleListActivity.class);
        View newest = row(list, 0);
        // Amy was saved last and shows first, so the default order puts the newest battle at the
        // top.
        assertEquals("Amy", opponent(newest));
        // The row shows the caster's short name.
        assertEquals("Cmdr Blue", ((android.widget.TextView) newest.findViewById(R.id.caster)).getText().toString());
        assertEquals(BattleHelper.getIconResource(3L), image(newest, R.id.factionimage));
        assertEquals(R.drawable.gear_red_s, image(newest, R.id.resultImage));
        // Only the row with a non-empty comment, Zed at row 1, is checked for the comment icon.
        assertEquals(R.drawable.ic_action_comment, image(row(list, 1), R.id.commentImage));
        // The date column is hidden by default.
        assertEquals(View.GONE, newest.findViewById(R.id.date).getVisibility());

        // Turns on the filter setting, then saves one filter whose condition keeps only faction 2.
        // A new list is started so that it sees both.
        new PreferenceSetting(app, R.string.perf_showfilter).setBoolean(true);
        SearchFilterDao filters = new SearchFilterDao(app);
        filters.open();
        ConstraintData red = new ConstraintData();
        red.setSql("F._id = 2");
        filters.save(red);
        filters.close();
        list = start(BattleListActivity.class);
        // Only Zed's battle passes the filter, and the filter icon switches to its selected
        // drawable.
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Zed", opponent(row(list, 0)));
        assertEquals(R.drawable.ic_action_search_selected,
                shadowOf(((ImageView) list.findViewById(R.id.filter_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsScreensChangeSortOrderAndColumnsOnReturn() {
        // Three battles with distinct opponents. By default the last one saved, Kim, is on top.
        saveBattle(2, 21, "Zed", 1, null);
        saveBattle(3, 31, "Amy", 1, null);
        saveBattle(4, 41, "Kim", 1, null);
        BattleListActivity list = start(BattleListActivity.class);
        assertEquals("Kim", opponent(row(list, 0)));

        assertTrue(shadowOf(list).clickMenuItem(R.id.ordering_pref_button));
        // Sorting by opponent name puts Amy first on the list that is already open, so returning
        // from the settings screen must make the list reload.
        answer(list, BattleListOrderingPref.class, pref ->
                ((ListPreference) pref.findPreference(pref.getString(R.string.perf_bl_sorting_column))).setValue("OPPONENT"));
        assertEquals("Amy", opponent(row(list, 0)));
        shadowOf(list).clickMenuItem(R.id.ordering_pref_button);
        // Checking reverse flips the opponent order, so Zed comes first.
        answer(list, BattleListOrderingPref.class, pref ->
                ((CheckBoxPreference) pref.findPreference(pref.getString(R.string.perf_bl_do_reverse))).setChecked(true));
        assertEquals("Zed", opponent(row(list, 0)));

        shadowOf(list).clickMenuItem(R.id.portrait_pref_button);
        // Turning the date on in the portrait settings shows both the header date and the row
        // date.
        answer(list, BattleListPortraitPref.class, pref -> check(pref, R.string.pref_bl_p_date, true));
        assertEquals(View.VISIBLE, list.findViewById(R.id.date).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.date).getVisibility());
        shadowOf(list).clickMenuItem(R.id.landscape_pref_button);
        // Turning the date off in the landscape settings leaves the header date visible, so that
        // setting does not change the portrait layout in use here.
        answer(list, BattleListLandscapePref.class, pref -> check(pref, R.string.pref_bl_l_date, false));
        assertEquals(View.VISIBLE, list.findViewById(R.id.date).getVisibility());
    }

    /**
     * Finds the checkbox by the key string the resource gives and sets it as a user tap would.
     */
    private static void check(PreferenceActivity screen, int labelRes, boolean value) {
        ((CheckBoxPreference) screen.findPreference(screen.getString(labelRes))).setChecked(value);
    }

    /**
     * Feeds events straight to the view's touch listener: down at x 400, a move to 250, and up at
     * 50, all at one height within 20 ms. That is a leftward swipe of 350 pixels.
     */
    static void swipe(View view) {
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
    }

    /**
     * Unlike swipe, this sends the events through dispatchTouchEvent, so the view's own touch
     * handling sees them. It then advances the main looper by a second, so posted tap or
     * long-press callbacks run before the checks.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each call takes one entry off the queue of activities the list has started.
     */
    private static String next(BattleListActivity list) {
        return shadowOf(list).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void swipeOverARowOpensStatisticsAloneWhileATapOpensTheBattle() {
        saveBattle(2, 21, "Zed", 1, null);
        BattleListActivity list = start(BattleListActivity.class);
        // A leftward drag of 280 pixels over the list must start statistics and nothing else, so
        // the row under the finger must not open as well.
        drag(list.getListView(), 300, 20);
        assertEquals(StatisticsActivity.class.getName(), next(list));
        assertNull(shadowOf(list).getNextStartedActivity());
        // A drag with no movement counts as a tap on row 0 and opens the battle view.
        drag(list.getListView(), 100, 100);
        assertEquals(BattleViewActivity.class.getName(), next(list));
    }

    @Test
    public void swipeOpensStatistics() {
        BattleListActivity list = start(BattleListActivity.class);
        // Here the swipe goes to the background view's own listener, and statistics must be
        // started for a result.
        swipe(list.findViewById(R.id.background));
        assertEquals(StatisticsActivity.class.getName(),
                request(list, StatisticsActivity.class).intent.getComponent().getClassName());
    }
}
