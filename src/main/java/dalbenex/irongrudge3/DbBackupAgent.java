/*
 * Backs up the SQLite database file named "data" through FileBackupHelper and logs each backup and
 * restore through LogDao. FileBackupHelper resolves file names against getFilesDir(), which is
 * overridden here to return the database directory, so "data" points at the database file.
 */
package dalbenex.irongrudge3;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import dalbenex.irongrudge3.data.LogDao;

public class DbBackupAgent extends BackupAgentHelper {

	@Override
	public File getFilesDir() {
		final File db = getDatabasePath("data");
		return db.getParentFile();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		super.onBackup(oldState, data, newState);
		new LogDao(this).insertLog(LogDao.LogType.BACKUP, "Executing backup job");
	}

	@Override
	public void onCreate() {
		final FileBackupHelper dbs = new FileBackupHelper(this, "data");
		// "mydatabase" is the key the helper's data is stored under in the backup set; a restore
		// only matches data saved under the same key.
		addHelper("mydatabase", dbs);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);

		new LogDao(this).insertLog(LogDao.LogType.BACKUP, "Restoring database");
	}
}
