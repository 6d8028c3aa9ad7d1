package dalbenex.irongrudge3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import dalbenex.irongrudge3.data.LogDao;

/**
 * View to backup and restore whole data to storage
 */
public class BackupActivity extends Activity {
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; each flow is pick a folder or file first, then
	 * confirm.
	 */
	private static final int SAVE_PICK_FILE = 0;
	private static final int LOAD_PICK_FILE = 1;
	private static final int SAVE_CONFIRM_FILE = 2;
	private static final int LOAD_CONFIRM_FILE = 3;
	
	/**
	 * Target of the pending save or restore; set by the pickers, read by the confirm dialogs and
	 * kept across recreation.
	 */
	private File backupFile;
	
	/**
	 * Perform backup with confirmed destination file
	 * 
	 * @return true on success, else false
	 */
	private boolean performBackup() {
		// Backup copies the database file byte for byte to the chosen file.
		File sourceFile = getDatabaseFile();
		File destFile = backupFile;
		try {
			FileCopier.copyFile(sourceFile, destFile);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return internal storage location of database
	 */
	private File getDatabaseFile() {
		// Database named "data" in app-private storage; backup and restore both use this path.
		return this.getDatabasePath("data");
	}

	/**
	 * create a dialog to confirm load from backup file
	 * 
	 * @return generated dialog
	 */
	private Dialog createLoadConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.backup_load_title);
		builder.setMessage(
				"Load backupfile:\n"
						+ backupFile.getAbsolutePath() + "?")
				.setCancelable(false)
				.setPositiveButton(R.string.basic_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Boolean res = performRestore();
								showLoadResult(res);
							}
						})
				.setNegativeButton(R.string.basic_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * create a dialog to choose backup file to restore
	 * 
	 * @return generated dialog
	 */
	private Dialog createLoadFileDialog() {
		BattleHelper battleHelper = BattleHelper.getInstance(this);
		
		FileChooserDialog fileDialog = new FileChooserDialog(this, R.layout.filedialogload);
		fileDialog.addFileChosenListener(new FileChooserDialog.FileChosenListener() {
			  public void onFileChosen(File chosenFile) {
				  backupFile = chosenFile;
				  // The confirm names the file, so it is built anew for each choice.
				  removeDialog(LOAD_CONFIRM_FILE);
				  showDialog(LOAD_CONFIRM_FILE);
			  }
			});
		fileDialog.setShowOkButton(false);
		fileDialog.setShowFiles(true);
		// This filter matches the .sav extension given to new backups in buildBackupFile.
		fileDialog.setExtensionFilter(".sav");
		fileDialog.setTitle(R.string.backup_load_title);
		// Both pickers start in the shared app folder.
		fileDialog.setCurrentDir(battleHelper.getAppFolder());
		return fileDialog;
	}

	/**
	 * Generate backup file from selected directory, date and app name
	 * 
	 * @param directory destination directory of backup file
	 * @return generated backup file
	 */
	private File buildBackupFile(File directory) {
		// The result of mkdirs is not checked; if the folder cannot be made, the later copy throws
		// and the save is reported as failed.
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// The name is app name, a minute-resolution timestamp and .sav, so two backups to one
		// folder within the same minute get the same name.
		return new File(directory.getAbsolutePath() + "/"
				+ getString(R.string.app_name) + "." + this.timestampString() + ".sav");
	}

	/**
	 * create a dialog to confirm backup
	 * 
	 * @return generated dialog
	 */
	private Dialog createSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.backup_save_title);
		builder.setMessage(
				"Save backupfile:\n"
						+ backupFile.getAbsolutePath() + "?")
				.setCancelable(false)
				.setPositiveButton(R.string.basic_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Boolean res = performBackup();
								showSaveResult(res);
							}
						})
				.setNegativeButton(R.string.basic_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * create a dialog to choose directory for backup
	 * 
	 * @return generated dialog
	 */
	private Dialog createSaveFileDialog() {
		BattleHelper battleHelper = BattleHelper.getInstance(this);
		
		FileChooserDialog fileDialog = new FileChooserDialog(this, R.layout.filedialogsave);
		fileDialog.addFolderConfirmListener(new FileChooserDialog.FolderConfirmListener() {
			  public void onFolderConfirmed(File folder) {
				  backupFile = buildBackupFile(folder);
				  // The confirm names the file, so it is built anew for each choice.
				  removeDialog(SAVE_CONFIRM_FILE);
				  showDialog(SAVE_CONFIRM_FILE);
			  }
			});
		// Save picks a folder and needs the OK button to confirm it; load picks a file directly
		// and so has none.
		fileDialog.setShowOkButton(true);
		fileDialog.setShowFiles(true);
		fileDialog.setExtensionFilter(".sav");
		fileDialog.setTitle(R.string.backup_save_title);
		fileDialog.setCurrentDir(battleHelper.getAppFolder());
		return fileDialog;
	}
	
	/**
	 * @return current timestamp as formated string
	 */
	private String timestampString() {
		Calendar c = new GregorianCalendar();
		// Locale.US keeps the digits ASCII whatever the device locale, so file names stay stable.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
		return df.format(c.getTime());
	}

	/**
	 * show information, if load was successful
	 * 
	 * @param res true on success, else false
	 */
	private void showLoadResult(Boolean res) {
		String msg;
		LogDao logDb;
		if (res) {
			logDb = new LogDao(this);
			logDb.insertLog(LogDao.LogType.BACKUP, "Load from storage succeeded");
			msg = "Load successful";
		} else {
			logDb = new LogDao(this);
			logDb.insertLog(LogDao.LogType.BACKUP, "Load from  storage failed");
			msg = "Load failed";
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * show information, if backup was successful
	 * 
	 * @param res true on success, else false
	 */
	private void showSaveResult(Boolean res) {
		String msg;
		LogDao logDb;
		if (res) {
			logDb = new LogDao(this);
			logDb.insertLog(LogDao.LogType.BACKUP, "Save to storage succeeded");
			msg = "Save successful";
		} else {
			logDb = new LogDao(this);
			logDb.insertLog(LogDao.LogType.BACKUP, "Save to storage failed");
			msg = "Save failed";
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * perform restore with confirmed source file
	 * 
	 * @return true on success, else false
	 */
	private boolean performRestore() {
		File sourceFile = backupFile;
		File destFile = this.getDatabaseFile();
		try {
			// Restore overwrites the database file with the chosen backup; any IOException is
			// reported as failure.
			FileCopier.copyFile(sourceFile, destFile);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * setup basic layout for view
	 */
	private void setupLayout() {
		// Must be requested before setContentView; if the feature is refused, the default title
		// stays.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.backup);
		if (hasCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.window_title);
			TextView tv = (TextView) this.findViewById(R.id.title_text);
			tv.setText(R.string.title_backup);
		}
	}
	
	/**
	 * Called when activity is created, restores a previously selected backup file
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the chosen file after recreation so a confirm dialog rebuilt by the system
        // still has a path.
        if(savedInstanceState != null) {
            String filename = savedInstanceState.getString("BACKUPFILE");
            // An empty stored path is treated as no file chosen.
            if(filename != null && filename.compareTo("") != 0) {
            	backupFile = new File(filename);
            }
        }
        
		setupLayout();
		
		/* save button */
		Button save = (Button) this.findViewById(R.id.savebutton);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(SAVE_PICK_FILE);
			}
		});

		/* load button */
		Button load = (Button) this.findViewById(R.id.loadbutton);
		load.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(LOAD_PICK_FILE);
			}
		});

		/* log button */
		Button log = (Button) this.findViewById(R.id.logbutton);
		log.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BackupActivity.this, BackupLogActivity.class));
			}
		});
    }
    
    /**
     * create requested dialog for backup or restore
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SAVE_PICK_FILE:
			dialog = createSaveFileDialog();
			break;
		case LOAD_PICK_FILE:
			dialog = createLoadFileDialog();
			break;
		case SAVE_CONFIRM_FILE:
			dialog = createSaveConfirmDialog();
			break;
		case LOAD_CONFIRM_FILE:
			dialog = createLoadConfirmDialog();
			break;
		default:
			// Unknown ids produce no dialog.
			dialog = null;
		}
		return dialog;
	}
	
	/** 
     * Store selected backup file path
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
	@Override
    protected void onSaveInstanceState(Bundle state) {
    	// Nothing is stored until a file or folder has been picked.
    	if(backupFile != null) {
    		state.putString("BACKUPFILE", backupFile.getAbsolutePath());
    	}
    	super.onSaveInstanceState(state);
    }

}
