/*
 * Tests creating, editing, viewing and deleting a battle, together with the pickers the create
 * screen opens. Data is first written through the DAOs. The create screen is reached from the
 * list's create button, and each picker is answered with pick or answer, which builds the picker,
 * taps a row and hands its result back to the create screen. Battle ids follow save order within
 * each test, so load(3) reads the battle created after two were saved, and load(1) reads the only
 * battle there is.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.LogDao;
import dalbenex.irongrudge3.data.PlayerDao;
import dalbenex.irongrudge3.data.ScenarioDao;
import dalbenex.irongrudge3.model.ArmyList;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.Player;
import dalbenex.irongrudge3.model.Scenario;
import dalbenex.irongrudge3.scenarioview.ScenarioBinder;

/** Create, edit, view and delete a battle, and the pickers it uses. */
public class BattleTest extends AppTestBase {

    /**
     * Reads one battle by id through a DAO that is opened and closed around that single call.
     */
    private Battle load(long id) {
        BattleDao dao = new BattleDao(app);
        dao.open();
        Battle battle = dao.getBattle(id);
        dao.close();
        return battle;
    }

    /**
     * Saves a named player and returns the same object that was passed to the DAO, so battles
     * saved later can use it as their opponent.
     */
    private Player savePlayer(String name) {
        Player player = new Player();
        player.setName(name);
        PlayerDao dao = new PlayerDao(app);
        dao.open();
        dao.save(player);
        dao.close();
        return player;
    }

    /**
     * Reaches the create screen the way a user does, through the list's create button, and builds
     * it from the intent the list started for a result.
     */
    private BattleCreateActivity openCreate() {
        BattleListActivity list = start(BattleListActivity.class);
        list.findViewById(R.id.crebutton).performClick();
        return Robolectric.buildActivity(BattleCreateActivity.class, request(list, BattleCreateActivity.class).intent)
                .setup().get();
    }

    @Test
    public void createdBattleIsPrefilledFromTheLatestAndSavedWithEachField() {
        // The earlier battle records Ann's faction and caster. The latest battle sets army size,
        // and the new screen takes its own faction, caster and army size from it.
        Player opponent = savePlayer("Ann");
        Battle earlier = new Battle();
        earlier.setOpponent(opponent);
        earlier.setOpponentFactionId(4L);
        earlier.setOpponentCasterId(42L);
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.save(earlier);
        Battle latest = saveBattle(3L, 31L, 1);
        latest.setArmySize(50);
        dao.save(latest);
        dao.close();

        BattleCreateActivity create = openCreate();
        assertEquals("Blue Faction", text(create, R.id.factiontext));
        assertEquals("Blue Commander", text(create, R.id.castertext));
        assertEquals("50", text(create, R.id.armysizeedit));

        // Picking another faction puts the caster label back to its placeholder, so the caster has
        // to be picked again from the list for the new faction.
        create.findViewById(R.id.factiontext).performClick();
        pick(create, FactionListActivity.class, 1);
        assertEquals("Red Faction", text(create, R.id.factiontext));
        assertEquals(app.getString(R.string.battlecreate_caster), text(create, R.id.castertext));
        create.findViewById(R.id.castertext).performClick();
        pick(create, CasterListActivity.class, 1);
        assertEquals("Red Warden", text(create, R.id.castertext));

        // Choosing Ann also fills the opponent faction and caster from the earlier battle against
        // her.
        create.findViewById(R.id.opponenttext).performClick();
        pick(create, PlayerListActivity.class, 0);
        assertEquals("Ann", text(create, R.id.opponenttext));
        assertEquals("Green Faction", text(create, R.id.opponentfactiontext));
        assertEquals("Green Warden", text(create, R.id.opponentcastertext));

        // The test expects row 8 of the result list to show assassination defeat and to be saved
        // as -1, and row 1 of the initiative list to be saved as 2.
        create.findViewById(R.id.resulttext).performClick();
        pick(create, ResultActivity.class, 8);
        assertEquals(app.getString(R.string.battle_assassination_defeat), text(create, R.id.resulttext));
        create.findViewById(R.id.initiativetext).performClick();
        pick(create, InitiativeActivity.class, 1);
        assertEquals(app.getString(R.string.battle_initiative_wc), text(create, R.id.initiativetext));

        // The date dialog takes a zero-based month. Running the looper lets the dialog's listener
        // update the screen before the save.
        create.findViewById(R.id.datetext).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) create.findViewById(R.id.commentedit)).setText("close game");
        ((EditText) create.findViewById(R.id.killpointsedit)).setText("7");

        // Saving finishes the screen. The new battle is the third one stored, and each expected
        // field comes from one of the picks or entries made above.
        create.findViewById(R.id.savebutton).performClick();
        assertTrue(create.isFinishing());
        Battle saved = load(3);
        assertEquals(Long.valueOf(2), saved.getFactionId());
        assertEquals(Long.valueOf(22), saved.getCasterId());
        assertEquals(Integer.valueOf(50), saved.getArmySize());
        assertEquals("Ann", saved.getOpponent().getName());
        assertEquals(Long.valueOf(42), saved.getOpponentCasterId());
        assertEquals(Integer.valueOf(-1), saved.getResult());
        assertEquals(Integer.valueOf(2), saved.getInitiative());
        assertEquals(Integer.valueOf(7), saved.getKillPoints());
        assertEquals("close game", saved.getComment());
        // Reads the stored date back through a calendar in the default time zone and compares only
        // the year and the day of the month.
        Calendar day = Calendar.getInstance();
        day.setTime(saved.getDate());
        assertEquals(2024, day.get(Calendar.YEAR));
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void longPressSetsAndUnsetsAField() {
        saveBattle(3L, 31L, 1);
        BattleCreateActivity create = openCreate();
        // Builds the caster label's context menu, with set as item 0 and unset as item 1.
        ContextMenuBuilder menu = new ContextMenuBuilder(create);
        create.findViewById(R.id.castertext).createContextMenu(menu);
        assertEquals(app.getString(R.string.battlecreate_context_unset), menu.getItem(1).getTitle());
        // Unset puts the caster placeholder back but keeps the faction.
        create.onContextItemSelected(menu.getItem(1));
        assertEquals(app.getString(R.string.battlecreate_caster), text(create, R.id.castertext));
        assertEquals("Blue Faction", text(create, R.id.factiontext));
        // Set opens the caster picker, with the current faction's id, 3, as the id extra.
        create.onContextItemSelected(menu.getItem(0));
        assertEquals(Long.valueOf(3), request(create, CasterListActivity.class).intent.getExtras().get("id"));
    }

    @Test
    public void unsetOnTheInitiativeLabelClearsTheInitiative() {
        BattleCreateActivity create = openCreate();
        // Initiative can be set through its title label as well as through the text. After unset
        // the text is empty, not a placeholder.
        create.findViewById(R.id.initiativetitle).performClick();
        pick(create, InitiativeActivity.class, 1);
        ContextMenuBuilder menu = new ContextMenuBuilder(create);
        create.findViewById(R.id.initiativetitle).createContextMenu(menu);
        create.onContextItemSelected(menu.getItem(1));
        assertEquals("", text(create, R.id.initiativetext));
    }

    @Test
    public void factionPickerHasHeadersThatCannotBePicked() {
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.factionimage).performClick();
        // Rows 0 and 8 of the faction picker are group headers and are disabled. Row 8's text is
        // the group name.
        FactionListActivity factions = answer(create, FactionListActivity.class, picker -> {
            assertFalse(picker.getListAdapter().isEnabled(0));
            assertFalse(picker.getListAdapter().isEnabled(8));
            assertEquals("Group two", rowText(picker, 8));
            assertTrue(picker.getListAdapter().isEnabled(9));
            clickRow(picker, 9);
        });
        // Row 9 is a real faction whose id comes back as 10, so the returned id is not the row
        // position.
        assertEquals(10L, shadowOf(factions).getResultIntent().getExtras().getLong("id"));
        assertEquals("Brown Faction", text(create, R.id.factiontext));
    }

    @Test
    public void casterPickerTogglesShortAndLongNamesAndRemembersIt() {
        // A battle with faction 2 and no caster or result makes the caster picker open for that
        // faction.
        saveBattle(2L, null, null);
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.casterimage).performClick();
        answer(create, CasterListActivity.class, picker -> {
            assertEquals("Red Commander", rowText(picker, 0));
            // The toggle switches the rows from long to short names and relabels the button. The
            // picked caster still appears by its long name on the create screen.
            picker.findViewById(R.id.toggle_button).performClick();
            assertEquals("Cmdr Red", rowText(picker, 0));
            assertEquals(app.getString(R.string.casterList_togglelong), text(picker, R.id.toggle_button));
            clickRow(picker, 0);
        });
        assertEquals("Red Commander", text(create, R.id.castertext));
        // A new picker for the same faction starts with short names, so the toggle state is kept
        // between openings.
        CasterListActivity again = Robolectric.buildActivity(CasterListActivity.class,
                new android.content.Intent(app, CasterListActivity.class).putExtra("id", 2L)).setup().get();
        assertEquals("Cmdr Red", rowText(again, 0));
    }

    @Test
    public void editSavesTheSameRow() {
        saveBattle(2L, 21L, 0);
        BattleListActivity list = start(BattleListActivity.class);
        // Menu id 2 on a long press opens the create screen in edit mode, showing the edit title
        // and the stored draw result.
        longPress(list, 2, 0);
        BattleCreateActivity edit = follow(list, BattleCreateActivity.class);
        assertEquals(app.getString(R.string.title_battleEdit), text(edit, R.id.title_text));
        assertEquals(app.getString(R.string.battle_draw), text(edit, R.id.resulttext));
        ((EditText) edit.findViewById(R.id.commentedit)).setText("rematch");
        // Saving must update battle 1 in place and keep its caster, and a new list must still hold
        // one row.
        edit.findViewById(R.id.savebutton).performClick();
        assertEquals("rematch", load(1).getComment());
        assertEquals(Long.valueOf(21), load(1).getCasterId());
        assertEquals(1, ((BattleListActivity) start(BattleListActivity.class)).getListAdapter().getCount());
    }

    @Test
    public void viewShowsTheBattleAndItsArmyListLinkOpensThatList() {
        ArmyList own = new ArmyList(21L);
        own.setCode("Red list");
        own.setName("two units of pikes");
        ArmyListDao lists = new ArmyListDao(app);
        lists.open();
        // Another caster's list is saved first, so the view has to show the battle's own list and
        // not the first one stored.
        lists.save(new ArmyList(31L) {{ setCode("first"); setName("other text"); }});
        lists.save(own);
        lists.close();
        Battle battle = saveBattle(2L, 21L, 2);
        battle.setArmyList(own);
        battle.setOpponent(savePlayer("Bo"));
        Scenario scenario = new Scenario();
        scenario.setName("Hold the bridge");
        ScenarioDao scenarios = new ScenarioDao(app);
        scenarios.open();
        scenarios.save(scenario);
        scenarios.close();
        // The opponent, army list and scenario are attached, and the battle is saved again so the
        // stored row holds them.
        battle.setScenario(scenario);
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.save(battle);
        dao.close();

        BattleListActivity list = start(BattleListActivity.class);
        clickRow(list, 0);
        BattleViewActivity view = follow(list, BattleViewActivity.class);
        assertEquals("Red Faction", text(view, R.id.factiontext));
        // The view shows the caster's long name, with the short name in parentheses on the next
        // line.
        assertEquals("Red Commander\n (Cmdr Red)", text(view, R.id.castertext));
        assertEquals("Bo", text(view, R.id.opponenttext));
        assertEquals("Hold the bridge", text(view, R.id.scenariotext));
        assertEquals(app.getString(R.string.battle_scenario_victory), text(view, R.id.resulttext));
        assertEquals("Red list", text(view, R.id.armylisttext));
        // Runs the binder on its own. With an empty battle the opponent header is hidden, and with
        // this battle the header and the name both show.
        ScenarioBinder binder = new ScenarioBinder(view);
        binder.setBattle(new Battle());
        binder.bindAll();
        assertEquals(View.GONE, view.findViewById(R.id.opponentheader).getVisibility());
        binder.setBattle(battle);
        binder.bindAll();
        assertEquals(View.VISIBLE, view.findViewById(R.id.opponentheader).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.opponenttext).getVisibility());

        // The army list link opens its view, which is titled with the list's code and shows the
        // list's name as its content.
        view.findViewById(R.id.armylisttext).performClick();
        ArmyListViewActivity listView = follow(view, ArmyListViewActivity.class);
        assertEquals("two units of pikes", text(listView, R.id.content));
        assertEquals("Red list", listView.getTitle());
    }

    @Test
    public void deleteAfterConfirmRemovesTheRowAndLogsABackupRequest() {
        saveBattle(2L, 21L, 1);
        saveBattle(3L, 31L, 1);
        BattleListActivity list = start(BattleListActivity.class);
        Cursor shown = ((CursorAdapter) list.getListAdapter()).getCursor();
        // Menu id 1 deletes the row at position 0, the newest battle, and only after the dialog is
        // confirmed.
        longPress(list, 1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One row remains, and the cursor shown before the delete is closed because the list
        // swapped in a new one. Battle 1 still has faction 2, so the second battle was the one
        // removed.
        assertEquals(1, list.getListAdapter().getCount());
        assertTrue(shown.isClosed());
        assertEquals(Long.valueOf(2), load(1).getFactionId());
        LogDao log = new LogDao(app);
        log.open();
        // The delete must also leave a backup log entry whose message requests a backup.
        Cursor entries = log.queryLog(LogDao.LogType.BACKUP);
        entries.moveToFirst();
        assertEquals("Request backup", entries.getString(entries.getColumnIndex("message")));
        log.close();
    }
}
