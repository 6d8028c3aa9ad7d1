/*
 * Tests the backup screen through Robolectric. Saving copies the database into the app folder
 * under a timestamped name, and loading a chosen file replaces the battles now stored. Each
 * confirmation dialog names the file picked last. The helpers confirm, files and choose act on
 * whichever dialog was shown most recently, so a test must click through the dialogs in the order
 * the screen opens them. The file chooser is also driven directly, to check its extension filter
 * and its folder walking. The log screen is checked for newest-first order, and the backup agent
 * is checked for its path.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import dalbenex.irongrudge3.data.LogDao;

/** Backup to and restore from a file, the backup log, and Android's backup agent. */
public class BackupTest extends AppTestBase {

    /**
     * Presses the positive button of the most recent alert dialog, then runs the main looper so
     * that work posted by the click, such as the result toast, is done before the next assertion.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Both the save and the load button open a chooser dialog that holds this list, so this reads
     * the chooser shown last.
     */
    private static ListView files() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
    }

    /**
     * Entries are plain file or folder names. A name that is not listed clicks nothing and leaves
     * the dialog as it was, and a repeated name would be clicked each time it appears.
     */
    private static void choose(String name) {
        ListView list = files();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Starts a fresh list on each call, so the count reflects the database as it is now rather
     * than a cursor loaded earlier.
     */
    private int battleCount() {
        return start(BattleListActivity.class).getListAdapter().getCount();
    }

    @Test
    public void saveCopiesTheDatabaseToAFileAndLoadCopiesItBack() {
        // One battle exists when the backup is written; the load later in this test must bring the
        // count back to this one.
        saveBattle(2L, 21L, 1);
        BackupActivity backup = start(BackupActivity.class);
        backup.findViewById(R.id.savebutton).performClick();
        // OK in the save chooser opens a confirmation alert, which confirm accepts.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        confirm();
        assertEquals("Save successful", ShadowToast.getTextOfLatestToast());
        File folder = BattleHelper.getInstance(app).getAppFolder();
        // Exactly one file must be in the app folder, with an eight-digit and a four-digit stamp
        // between the base name and the extension.
        String[] saved = folder.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches("Battle Log\\.\\d{8}-\\d{4}\\.sav"));

        // A second battle added after the save makes the count two, so a count of one after
        // loading shows that the file replaced the database instead of being merged into it.
        saveBattle(3L, 31L, 1);
        assertEquals(2, battleCount());
        backup.findViewById(R.id.loadbutton).performClick();
        choose(saved[0]);
        confirm();
        assertEquals("Load successful", ShadowToast.getTextOfLatestToast());
        assertEquals(1, battleCount());
    }

    @Test
    public void eachConfirmNamesTheNewlyChosenFile() throws Exception {
        File folder = BattleHelper.getInstance(app).getAppFolder();
        // The subfolder gives the save chooser a folder to move into. The first save is cancelled
        // at its confirmation so that a leftover choice from it would show up in the next message.
        File inner = new File(folder, "inner");
        inner.mkdirs();
        BackupActivity backup = start(BackupActivity.class);
        backup.findViewById(R.id.savebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Moving into inner before OK must make the confirmation name a path under inner, so the
        // message has to come from the current choice and not from the first dialog.
        backup.findViewById(R.id.savebutton).performClick();
        choose("inner");
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Save backupfile:\n" + inner.getAbsolutePath() + "/"));

        // Two load attempts pick different files, and the first is cancelled. The second message
        // must name b.sav, so a stale selection from the cancelled attempt would fail this check.
        new File(folder, "a.sav").createNewFile();
        new File(folder, "b.sav").createNewFile();
        backup.findViewById(R.id.loadbutton).performClick();
        choose("a.sav");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        backup.findViewById(R.id.loadbutton).performClick();
        choose("b.sav");
        message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Load backupfile:\n" + new File(folder, "b.sav").getAbsolutePath() + "?", message);
    }

    @Test
    public void fileChooserFiltersByExtensionAndWalksFolders() throws Exception {
        // A private folder holds a lower-case and an upper-case match, a text file, and a
        // subfolder with its own match.
        File root = new File(app.getCacheDir(), "chooser");
        new File(root, "inner").mkdirs();
        for (String name : new String[] {"a.sav", "B.SAV", "notes.txt", "inner/c.sav"}) {
            new File(root, name).createNewFile();
        }
        FileChooserDialog dialog = new FileChooserDialog(app, R.layout.filedialogload);
        final File[] chosen = new File[1];
        dialog.addFileChosenListener(file -> chosen[0] = file);
        dialog.setShowFiles(true);
        // The filter is given in upper case, yet the expected set below holds both a.sav and
        // B.SAV, so matching is expected to ignore case.
        dialog.setExtensionFilter(".SAV");
        dialog.setCurrentDir(root);
        // A folder that does not exist is set after root, and the listed entries are still root's,
        // so a missing folder must leave the current one in place.
        dialog.setCurrentDir(new File(root, "missing"));
        dialog.show();
        ListView list = dialog.findViewById(R.id.filelist);
        HashSet<Object> entries = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getItemAtPosition(i));
        }
        // The parent entry, both saves and the folder are expected, but not notes.txt. Comparing
        // as sets leaves row order out of the check.
        assertEquals(new HashSet<Object>(Arrays.asList("..", "a.sav", "B.SAV", "inner")), entries);

        // Looks up the row for inner by name, since the assertions above don't fix the row order.
        // If a name were listed twice, the last match would win.
        int inner = -1;
        for (int i = 0; i < list.getCount(); i++) {
            inner = "inner".equals(list.getItemAtPosition(i)) ? i : inner;
        }
        list.performItemClick(null, inner, inner);
        assertEquals(new File(root, "inner").getAbsolutePath(),
                ((TextView) dialog.findViewById(R.id.foldername)).getText().toString());
        // Inside inner the parent entry is row 0, so row 1 is c.sav, its only file. Clicking a
        // file must pass it to the listener and close the dialog.
        assertEquals("..", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);
        assertEquals(new File(root, "inner/c.sav"), chosen[0]);
        assertFalse(dialog.isShowing());

        // The save layout without setShowFiles lists two entries for root. That count matches the
        // parent entry plus inner, with the three files left out.
        FileChooserDialog folders = new FileChooserDialog(app, R.layout.filedialogsave);
        folders.setCurrentDir(root);
        folders.show();
        assertEquals(2, ((ListView) folders.findViewById(R.id.filelist)).getCount());
    }

    @Test
    public void logButtonOpensTheLogNewestFirst() throws Exception {
        LogDao log = new LogDao(app);
        log.insertLog(LogDao.LogType.BACKUP, "first");
        // The pause keeps the two log timestamps apart, so the newest-first order below cannot
        // depend on a tie.
        Thread.sleep(5);
        log.insertLog(LogDao.LogType.BACKUP, "second");
        BackupActivity backup = start(BackupActivity.class);
        backup.findViewById(R.id.logbutton).performClick();
        BackupLogActivity logScreen = follow(backup, BackupLogActivity.class);
        ListView list = logScreen.getListView();
        // Row 0 must hold the second message. Its date text must look like numbers joined by
        // slashes, then a time with two-digit minutes.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("second", ((TextView) row.findViewById(R.id.message)).getText().toString());
        String date = ((TextView) row.findViewById(R.id.date)).getText().toString();
        assertTrue(date, date.matches("\\d+/\\d+/\\d+ .*\\d+:\\d\\d.*"));
        assertEquals(2, list.getCount());
    }

    /**
     * Android's backup service drives onBackup and onRestore with its own data streams, which
     * don't run here: this checks that the manifest names the agent and that its helper resolves
     * "data" to the database file, and leaves the transfer itself out.
     */
    @Test
    public void backupAgentIsNamedAndPointsAtTheDatabase() {
        // A saved battle makes sure the database file exists and is not empty before its path is
        // compared.
        saveBattle(2L, 21L, 1);
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals(DbBackupAgent.class.getName(), info.backupAgentName);
        DbBackupAgent agent = Robolectric.setupBackupAgent(DbBackupAgent.class);
        // The equality requires the agent's getFilesDir to give the folder that holds the
        // database.
        File database = new File(agent.getFilesDir(), "data");
        assertEquals(app.getDatabasePath("data"), database);
        assertTrue(database.length() > 0);
    }
}
