/*
 * Exercises the pick-list screens reached from BattleCreateActivity (events, scenarios, army lists
 * and opponents) through adding, renaming, picking, saving and deleting. It checks the toasts
 * shown when a name is taken or when an entry still used by a saved battle is deleted. add pushes
 * a list screen's add button and fills the create screen it opens. openCreate and saveFromCreate
 * bracket each test's battle, so the picked entry becomes one in use. The portrait tests write a
 * real image to the file path carried by the gallery or camera intent, then wait through shown for
 * the load task to replace the picture.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.PlayerDao;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.Player;

/** Opponents, events, scenarios and army lists. */
public class ManageTest extends AppTestBase {

    /**
     * Takes any TextView-based field by id, so it serves both name and content fields.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Adds an entry through a list screen's add button and its create screen. */
    private static <T extends Activity> void add(Activity list, Class<T> create, String name) {
        list.findViewById(R.id.addbutton).performClick();
        // The lambda runs on the create screen started by the add click; the create button saves
        // and returns to the list.
        answer(list, create, screen -> {
            type(screen, R.id.nametext, name);
            screen.findViewById(R.id.createbutton).performClick();
        });
    }

    private BattleCreateActivity openCreate() {
        return start(BattleCreateActivity.class);
    }

    private void saveFromCreate(BattleCreateActivity create) {
        create.findViewById(R.id.savebutton).performClick();
    }

    @Test
    public void eventsAreAddedEditedPickedAndKeptWhileUsed() {
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.eventtext).performClick();
        answer(create, EventListActivity.class, events -> {
            add(events, EventCreateActivity.class, "Spring cup");
            add(events, EventCreateActivity.class, "League");
            // A second "League" is refused, and the toast carries event_nameing_error.
            add(events, EventCreateActivity.class, "League");
            assertEquals(app.getString(R.string.event_nameing_error), ShadowToast.getTextOfLatestToast());
            // "League" is on row 0 though added second, and after the rename "Spring cup" moves
            // there, so rows are listed by name.
            assertEquals("League", rowText(events, 0));
            longPress(events, 2, 0);
            answer(events, EventCreateActivity.class, edit -> {
                assertEquals("League", text(edit, R.id.nametext));
                type(edit, R.id.nametext, "Winter league");
                edit.findViewById(R.id.createbutton).performClick();
            });
            assertEquals("Spring cup", rowText(events, 0));
            clickRow(events, 0);
        });
        // The clicked row's name comes back into the battle's event field; saving the battle makes
        // that event one in use.
        assertEquals("Spring cup", text(create, R.id.eventtext));
        saveFromCreate(create);

        EventListActivity events = start(EventListActivity.class);
        longPress(events, 1, 0);
        // The event the saved battle uses cannot be deleted; the next long press removes the
        // unused one, leaving one row.
        assertEquals(app.getString(R.string.event_delete_error), ShadowToast.getTextOfLatestToast());
        longPress(events, 1, 1);
        assertEquals(1, events.getListAdapter().getCount());
    }

    @Test
    public void scenariosAreAddedEditedPickedAndKeptWhileUsed() {
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.scenariotext).performClick();
        answer(create, ScenarioListActivity.class, scenarios -> {
            add(scenarios, ScenarioCreateActivity.class, "Bridge");
            // The duplicate "Bridge" is refused with scenario_nameing_error before "Hill" is
            // added.
            add(scenarios, ScenarioCreateActivity.class, "Bridge");
            assertEquals(app.getString(R.string.scenario_nameing_error), ShadowToast.getTextOfLatestToast());
            add(scenarios, ScenarioCreateActivity.class, "Hill");
            longPress(scenarios, 2, 1);
            answer(scenarios, ScenarioCreateActivity.class, edit -> {
                type(edit, R.id.nametext, "Ridge");
                edit.findViewById(R.id.createbutton).performClick();
            });
            // Renaming "Hill" to "Ridge" keeps it on row 1, after "Bridge".
            assertEquals("Ridge", rowText(scenarios, 1));
            clickRow(scenarios, 1);
        });
        assertEquals("Ridge", text(create, R.id.scenariotext));
        saveFromCreate(create);

        ScenarioListActivity scenarios = start(ScenarioListActivity.class);
        longPress(scenarios, 1, 1);
        // "Ridge" is used by the saved battle, so its delete is refused; deleting "Bridge" leaves
        // "Ridge" as the only row.
        assertEquals(app.getString(R.string.scenario_delete_error), ShadowToast.getTextOfLatestToast());
        longPress(scenarios, 1, 0);
        assertEquals(1, scenarios.getListAdapter().getCount());
        assertEquals("Ridge", rowText(scenarios, 0));
    }

    @Test
    public void armyListsBelongToFactionAndCasterAndAreKeptWhileUsed() {
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.armylisttext).performClick();
        // Before a faction and caster are picked, the army-list field starts no screen.
        assertNull(shadowOf(create).getNextStartedActivity());
        create.findViewById(R.id.factiontext).performClick();
        pick(create, FactionListActivity.class, 2);
        create.findViewById(R.id.castertext).performClick();
        pick(create, CasterListActivity.class, 0);

        create.findViewById(R.id.armylisttext).performClick();
        answer(create, ArmyListListActivity.class, lists -> {
            lists.findViewById(R.id.addbutton).performClick();
            answer(lists, ArmyListCreateActivity.class, screen -> {
                type(screen, R.id.nametext, "Blue 50");
                type(screen, R.id.contenttext, "caster, three squads");
                screen.findViewById(R.id.createbutton).performClick();
            });
            // The long press opens the saved list for editing with its content text filled in.
            longPress(lists, 2, 0);
            answer(lists, ArmyListCreateActivity.class, edit -> {
                assertEquals("caster, three squads", text(edit, R.id.contenttext));
                type(edit, R.id.contenttext, "caster, four squads");
                edit.findViewById(R.id.createbutton).performClick();
            });
            clickRow(lists, 0);
        });
        assertEquals("Blue 50", text(create, R.id.armylisttext));
        saveFromCreate(create);

        BattleDao dao = new BattleDao(app);
        dao.open();
        Battle saved = dao.getBattle(1);
        dao.close();
        // The saved battle's army list reports the edited content text through getName, not "Blue
        // 50".
        assertEquals("caster, four squads", saved.getArmyList().getName());
        // The list screen shows only lists for the armyId in its intent: one for 31, none for 30.
        // The one shown is in use, so its delete is refused.
        ArmyListListActivity lists = startWith(
                ArmyListListActivity.class, new Intent().putExtra("armyId", 31L));
        longPress(lists, 1, 0);
        assertEquals(app.getString(R.string.armylist_delete_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lists.getListAdapter().getCount());
        assertEquals(0, startWith(ArmyListListActivity.class, new Intent().putExtra("armyId", 30L))
                .getListAdapter().getCount());
    }

    /** Waits for the image load task to replace the view's current picture. */
    private static Bitmap shown(ImageView view, Drawable before) {
        // Polls at most 500 times, 10 ms apart with an idle between, so roughly five seconds,
        // until the drawable differs from before. It then casts whatever is shown to a
        // BitmapDrawable. An interrupt becomes a test failure.
        for (int i = 0; i < 500 && view.getDrawable() == before; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Native graphics make Bitmap creation, PNG compression and getPixel work on real pixel data,
     * which the portrait checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opponentsGetAPortraitAndAreKeptWhileUsed() throws Exception {
        BattleCreateActivity create = openCreate();
        create.findViewById(R.id.opponenttext).performClick();
        answer(create, PlayerListActivity.class, players -> {
            add(players, PlayerCreateActivity.class, "Ann");
            players.findViewById(R.id.addbutton).performClick();
            answer(players, PlayerCreateActivity.class, screen -> {
                ImageView portrait = screen.findViewById(R.id.portrait);
                // A new player starts with the boy picture.
                assertEquals(R.drawable.boy, shadowOf(portrait.getDrawable()).getCreatedFromResId());
                assertTrue(screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.choose_gallery)));
                // The gallery intent is an ACTION_PICK carrying an EXTRA_OUTPUT Uri; the test
                // writes the picked image straight to that path.
                Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_PICK, gallery.getAction());
                File picked = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
                // 200×200 pixels in one opaque colour; for PNG the quality argument of 100 is
                // ignored, as the format is lossless.
                Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                image.eraseColor(0xFF3366CC);
                try (FileOutputStream out = new FileOutputStream(picked)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // The current drawable is kept so shown can tell when the result has been loaded
                // in its place.
                Drawable before = portrait.getDrawable();
                shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, null);
                Bitmap round = shown(portrait, before);
                // Shifting the pixel right by 24 bits leaves its alpha: the corner is fully
                // transparent while the centre keeps the colour, so the portrait is shown cut to a
                // round shape.
                assertEquals(0, round.getPixel(0, 0) >>> 24);
                assertEquals(0xFF3366CC, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
                type(screen, R.id.nametext, "Ann");
                screen.findViewById(R.id.createbutton).performClick();
                // "Ann" is taken, so the save is refused with player_nameing_error and the screen
                // stays open; with "Bo" it finishes.
                assertEquals(app.getString(R.string.player_nameing_error), ShadowToast.getTextOfLatestToast());
                type(screen, R.id.nametext, "Bo");
                screen.findViewById(R.id.createbutton).performClick();
                assertTrue(screen.isFinishing());
            });
            assertEquals("Bo", rowText(players, 1));
            clickRow(players, 1);
        });
        assertEquals("Bo", text(create, R.id.opponenttext));
        saveFromCreate(create);

        PlayerDao dao = new PlayerDao(app);
        dao.open();
        // Bo is the second player saved, hence id 2, and its stored image path must point at an
        // existing file.
        Player bo = dao.load(2);
        dao.close();
        assertTrue(new File(bo.getImagePath()).exists());

        PlayerListActivity players = start(PlayerListActivity.class);
        // Bo is used by the saved battle, so deleting it is refused; the next long press opens Bo
        // for editing instead.
        longPress(players, 1, 1);
        assertEquals(app.getString(R.string.player_delete_error), ShadowToast.getTextOfLatestToast());
        longPress(players, 2, 1);
        PlayerCreateActivity edit = follow(players, PlayerCreateActivity.class);
        assertEquals("Bo", text(edit, R.id.nametext));
        // Unsetting the image puts the boy picture back, and saving then removes the file at Bo's
        // old path.
        edit.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.unset_image));
        assertEquals(R.drawable.boy, shadowOf(((ImageView) edit.findViewById(R.id.portrait)).getDrawable())
                .getCreatedFromResId());
        edit.findViewById(R.id.createbutton).performClick();
        assertFalse(new File(bo.getImagePath()).exists());
        // Ann is unused and is deleted, leaving Bo alone in the list.
        longPress(players, 1, 0);
        assertEquals(1, players.getListAdapter().getCount());
    }

    @Test
    public void aPickedPortraitOutlivesRecreationAndAnUnchangedSave() throws Exception {
        ActivityController<PlayerCreateActivity> screen = Robolectric.buildActivity(PlayerCreateActivity.class).setup();
        // The camera intent hands out an EXTRA_OUTPUT path; creating an empty file there stands
        // for the photo taken.
        screen.get().onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.take_photo));
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        File picked = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(picked.createNewFile());
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        // The file must survive recreating the screen after the result arrives, and saving then
        // stores it as the player's image.
        screen.recreate();
        assertTrue(picked.exists());
        type(screen.get(), R.id.nametext, "Cy");
        screen.get().findViewById(R.id.createbutton).performClick();

        // rowId 1 is Cy, the only player this test saves. Saving without changes after a
        // recreation must keep the file.
        ActivityController<PlayerCreateActivity> edit = Robolectric.buildActivity(PlayerCreateActivity.class,
                new Intent(app, PlayerCreateActivity.class).putExtra("rowId", 1L)).setup().recreate();
        edit.get().findViewById(R.id.createbutton).performClick();
        assertTrue(picked.exists());
    }
}
