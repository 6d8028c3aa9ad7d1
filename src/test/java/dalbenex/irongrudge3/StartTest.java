/*
 * Exercises the start screen's links, the news-hiding checkbox and the seeded database through
 * AppTestBase helpers: start launches an activity, and follow checks which screen the splash
 * opened next and returns it for further asserts.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import dalbenex.irongrudge3.data.ArmyQuery;
import dalbenex.irongrudge3.data.CasterDao;
import dalbenex.irongrudge3.data.FactionDao;

/** The start screen, news, about and legal; and the seed data. */
public class StartTest extends AppTestBase {

    @Test
    public void startScreenOpensNewsThenItsLinksOpenTheirScreens() {
        SplashActivity splash = start(SplashActivity.class);
        // With nothing hidden, opening news is the splash's first launch, before any click.
        follow(splash, NewsActivity.class);

        splash.findViewById(R.id.logo).performClick();
        BattleListActivity list = follow(splash, BattleListActivity.class);
        // No battles are saved in this test, so the list is empty.
        assertEquals(0, list.getListAdapter().getCount());

        splash.findViewById(R.id.gearimage2).performClick();
        follow(splash, BackupActivity.class);
        // The backup screen is reached both from the gear image and from the options menu.
        assertTrue(shadowOf(splash).clickMenuItem(R.id.backup_button));
        follow(splash, BackupActivity.class);

        splash.findViewById(R.id.abouttext).performClick();
        assertEquals(app.getString(R.string.title_about), follow(splash, AboutActivity.class).getTitle());
        splash.findViewById(R.id.legal).performClick();
        assertEquals(app.getString(R.string.title_legalinfo), follow(splash, LegalInfoActivity.class).getTitle());
    }

    @Test
    public void hidingNewsKeepsTheStartScreenFromOpeningThem() {
        NewsActivity news = start(NewsActivity.class);
        CheckBox hide = news.findViewById(R.id.hidenewscheckbox);
        hide.performClick();
        // Once hide is checked, a newly started splash records no started activity.
        assertNull(shadowOf(start(SplashActivity.class)).getNextStartedActivity());

        hide.performClick();
        // Clicking again unchecks it, so news counts as unseen once more.
        assertTrue(NewsActivity.hasUnseenNews(app));
        // a recreated start screen does not reopen news
        assertNull(shadowOf(Robolectric.buildActivity(SplashActivity.class)
                .setup(new android.os.Bundle()).get()).getNextStartedActivity());
    }

    @Test
    public void seedDataGivesFactionsCastersAndArmies() {
        FactionDao factions = new FactionDao(app);
        factions.open();
        Cursor all = factions.queryAll();
        Cursor visible = factions.queryVisible();
        assertEquals(17, all.getCount());
        // Two of the seventeen seeded factions are left out of the visible query.
        assertEquals(15, visible.getCount());
        factions.close();

        CasterDao casters = new CasterDao(app);
        casters.open();
        // Each listed faction id must have casters, and armies both without a caster filter (null)
        // and for the caster in column 0 of the cursor's current row; isAfterLast being false
        // means the army cursor has a row.
        for (long faction : new long[] {2, 8, 10, 14, 15, 17}) {
            Cursor c = casters.queryByFaction(faction);
            assertTrue(c.getCount() > 0);
            ArmyQuery armies = new ArmyQuery(app);
            armies.open();
            assertFalse(armies.queryArmyIds(faction, null).isAfterLast());
            assertFalse(armies.queryArmyIds(faction, c.getLong(0)).isAfterLast());
            armies.close();
        }
        casters.close();
    }
}
