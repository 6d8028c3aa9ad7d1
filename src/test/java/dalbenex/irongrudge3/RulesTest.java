/*
 * Tests rules that need no screens: how Battle setters clear links that depend on an earlier one
 * and how a Battle round-trips through a Parcel. It also covers BattleHelper's texts, colours,
 * icons and names, BattleDao's row order under sort keys and the reverse flag, and the DAO
 * refusals for bad names and for deleting entries still in use. order reads the id column of each
 * row after setting a sort key and direction; the base class's saveBattle seeds the battles the
 * later tests sort and link.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Parcel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.EventDao;
import dalbenex.irongrudge3.model.ArmyList;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.Event;
import dalbenex.irongrudge3.model.Player;
import dalbenex.irongrudge3.model.Scenario;

/** The rules the screens rest on: battle links, helper texts, sort order, names and refusals. */
public class RulesTest extends AppTestBase {

    @Test
    public void changingAnEarlierLinkClearsTheLaterOnesAndParcelsKeepEveryField() {
        Battle battle = new Battle();
        battle.setFactionId(2L);
        battle.setCasterId(21L);
        battle.setArmyList(new ArmyList(21L));
        // Setting the same faction again keeps caster 21; only a different value clears what
        // follows it.
        battle.setFactionId(2L);
        assertEquals(Long.valueOf(21), battle.getCasterId());
        // A new caster drops the army list, and a new faction drops both caster and army list.
        battle.setCasterId(22L);
        assertNull(battle.getArmyList());
        battle.setArmyList(new ArmyList(22L));
        battle.setFactionId(3L);
        assertNull(battle.getCasterId());
        assertNull(battle.getArmyList());
        battle.setOpponentFactionId(4L);
        battle.setOpponentCasterId(41L);
        // The opponent side follows the same chain: a new opponent caster keeps the faction, a new
        // faction clears the caster.
        battle.setOpponentCasterId(42L);
        assertEquals(Long.valueOf(4), battle.getOpponentFactionId());
        battle.setOpponentFactionId(5L);
        assertNull(battle.getOpponentCasterId());

        ArmyList list = new ArmyList(51L);
        list.setId(7L);
        list.setCode("c");
        list.setName("text");
        battle.setOpponentArmyList(list);
        Player player = new Player();
        player.setId(3L);
        player.setName("Ann");
        player.setImagePath("/p.png");
        battle.setOpponent(player);
        Scenario scenario = new Scenario();
        scenario.setId(4L);
        scenario.setName("Hill");
        battle.setScenario(scenario);
        battle.setDate(new Date(86400000L));
        battle.setResult(0);
        battle.setInitiative(3);
        battle.setComment("ok");
        // This army list is set after the faction change, so it survives, but it has no id; the
        // copy must keep that null id.
        battle.setArmyList(new ArmyList(31L));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(battle, 0);
        // Rewinding to position 0 is needed before reading, or readParcelable would start after
        // the written data.
        parcel.setDataPosition(0);
        Battle copy = parcel.readParcelable(Battle.class.getClassLoader());
        assertEquals(Long.valueOf(3), copy.getFactionId());
        assertNull(copy.getCasterId());
        assertEquals(Long.valueOf(5), copy.getOpponentFactionId());
        assertEquals(Long.valueOf(7), copy.getOpponentArmyList().getId());
        assertEquals("text", copy.getOpponentArmyList().getName());
        assertNull(copy.getArmyList().getId());
        assertEquals("/p.png", copy.getOpponent().getImagePath());
        assertEquals("Hill", copy.getScenario().getName());
        assertEquals(new Date(86400000L), copy.getDate());
        assertEquals(Integer.valueOf(0), copy.getResult());
        assertEquals(Integer.valueOf(3), copy.getInitiative());
        assertEquals("ok", copy.getComment());
        // Event and army size are never set, so they stay null through the parcel.
        assertNull(copy.getEvent());
        assertNull(copy.getArmySize());
    }

    @Test
    public void helperGivesResultAndInitiativeTextsColoursAndIcons() {
        BattleHelper helper = BattleHelper.getInstance(app);
        // These cases show the fallbacks: result 8 has no text, a null initiative gives an empty
        // string, result 12 still maps to the draw colour, result -8 gets a transparent icon and
        // faction 9 the unknown icon.
        assertEquals(app.getString(R.string.battle_second_tiebreaker_defeat), helper.getResultText(-4));
        assertEquals(app.getString(R.string.battle_timed_victory), helper.getResultText(7));
        assertNull(helper.getResultText(8));
        assertEquals(app.getString(R.string.battle_initiative_ld), helper.getInitiativeText(3));
        assertEquals(app.getString(R.string.battle_initiative_lc), helper.getInitiativeText(4));
        assertEquals("", helper.getInitiativeText(null));
        assertEquals(Integer.valueOf(app.getColor(R.color.defeat)), helper.getResultColor(-7));
        assertEquals(Integer.valueOf(app.getColor(R.color.draw)), helper.getResultColor(12));
        assertEquals(Integer.valueOf(R.drawable.gear_green_c), BattleHelper.getResultIconResource(7));
        assertEquals(Integer.valueOf(R.drawable.gear_yellow), BattleHelper.getResultIconResource(0));
        assertEquals(Integer.valueOf(android.R.color.transparent), BattleHelper.getResultIconResource(-8));
        assertEquals(R.drawable.faction_unknown, BattleHelper.getIconResource(9L));
        assertEquals(R.drawable.faction_2, BattleHelper.getIconResource(2L));
        assertEquals("Cyan Faction", helper.getFactionName(8L));
        assertEquals("Wdn Teal", helper.getCasterShortName(132L));
        // An army id is found from the first argument alone; with only the second argument set,
        // the result is null.
        assertEquals(Long.valueOf(130), helper.findArmyId(13L, null));
        assertNull(helper.findArmyId(null, 131L));
    }

    private List<Long> order(String key, boolean reverse) {
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.setSortKey(key);
        dao.setDescending(reverse);
        Cursor cursor = dao.queryAll();
        List<Long> ids = new ArrayList<>();
        // Reading before any move works only because queryAll returns a cursor already on its
        // first row; the check on a second queryAll below relies on the same.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        dao.close();
        return ids;
    }

    @Test
    public void sortKeysAndTheReverseFlagOrderTheBattles() {
        // Each triple gives the first saveBattle argument, the date in milliseconds and the
        // result, and army size is date/10. Saved in order they become ids 1, 2 and 3 with dates
        // 100, 300 and 200.
        long[][] battles = {{3, 100, 2}, {2, 300, -1}, {4, 200, 0}};
        BattleDao dao = new BattleDao(app);
        dao.open();
        for (long[] values : battles) {
            Battle battle = saveBattle(values[0], null, (int) values[2]);
            battle.setDate(new Date(values[1]));
            battle.setArmySize((int) values[1] / 10);
            dao.save(battle);
        }
        dao.close();
        // DATE unreversed puts the newest first: 300, 200, 100 gives ids 2, 3, 1; reversed gives
        // 1, 3, 2.
        assertEquals(List.of(2L, 3L, 1L), order("DATE", false));
        dao.open();
        // Closing one query does not affect the next; a fresh queryAll still starts on id 2.
        dao.queryAll().close();
        assertEquals(2L, dao.queryAll().getLong(0));
        dao.close();
        assertEquals(List.of(1L, 3L, 2L), order("DATE", true));
        // An unknown key gives the same order as DATE.
        assertEquals(List.of(2L, 3L, 1L), order("UNKNOWN", false));
        assertEquals(List.of(2L, 3L, 1L), order("MY_FACTION", true));
        // POINTS orders by army size 10, 20, 30, giving ids 1, 3, 2; RESULT orders -1, 0, 2,
        // giving 2, 3, 1.
        assertEquals(List.of(1L, 3L, 2L), order("POINTS", false));
        assertEquals(List.of(2L, 3L, 1L), order("RESULT", false));
    }

    @Test
    public void namesMustBeUniqueAndUsedEntriesAreKept() {
        EventDao events = new EventDao(app);
        events.open();
        Event cup = new Event();
        cup.setName("Cup");
        assertTrue(events.save(cup));
        // Saving the same event again succeeds, as its name only matches its own row; an empty
        // name is refused.
        assertTrue(events.save(cup));
        Event empty = new Event();
        empty.setName("");
        assertFalse(events.save(empty));
        events.close();

        ArmyListDao lists = new ArmyListDao(app);
        lists.open();
        ArmyList list = new ArmyList(21L);
        list.setCode("A");
        assertTrue(lists.save(list));
        ArmyList twin = new ArmyList(31L);
        twin.setCode("A");
        // A code already used is refused even under another army id, and a list with no code is
        // refused too.
        assertFalse(lists.save(twin));
        assertFalse(lists.save(new ArmyList(31L)));
        lists.close();

        Battle battle = saveBattle(2L, 21L, 1);
        battle.setOpponentArmyList(list);
        battle.setEvent(cup);
        BattleDao dao = new BattleDao(app);
        dao.open();
        dao.save(battle);
        dao.close();
        lists.open();
        // With the list set as the battle's opponent list and the cup as its event, both deletes
        // return false.
        assertFalse(lists.deleteArmyList(list.getId()));
        lists.close();
        events.open();
        assertFalse(events.delete(cup.getId()));
        events.close();
    }
}
