package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;

import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.model.Battle;

/**
 * Drives the screens as a user would: start, click, hand a picker's result back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context app;

    @Before
    public void freshHelper() throws Exception {
        // BattleHelper keeps the first context it sees; each test has a new application.
        Field instance = BattleHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T startWith(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Builds the screen that the caller started last, checking that it is of the given type. */
    protected static <T extends Activity> T follow(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static IntentForResult request(Activity caller, Class<?> type) {
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Opens the screen the caller requested, lets the action run, and returns its result. */
    protected static <T extends Activity> T answer(Activity caller, Class<T> type, Action<T> action) {
        IntentForResult started = request(caller, type);
        T callee = Robolectric.buildActivity(type, started.intent).setup().get();
        action.run(callee);
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        return callee;
    }

    /** Opens a picker list, taps a row, and hands the choice back. */
    protected static <T extends ListActivity> T pick(Activity caller, Class<T> type, final int position) {
        return answer(caller, type, picker -> clickRow(picker, position));
    }

    protected static void clickRow(ListActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    protected static String rowText(ListActivity activity, int position) {
        ListView list = activity.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    /** A long press on a list row, then the context menu item with the given id. */
    protected static boolean longPress(Activity activity, int itemId, final int position) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        return activity.onContextItemSelected(item);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Battle saveBattle(Long factionId, Long casterId, Integer result) {
        Battle battle = new Battle();
        battle.setFactionId(factionId);
        battle.setCasterId(casterId);
        battle.setResult(result);
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.save(battle);
        dao.close();
        return battle;
    }

    protected interface Action<T> {
        void run(T activity);
    }
}
