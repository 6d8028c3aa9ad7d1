/*
 * Shows a dialog that lists the folders, and optionally the files, of a directory, letting the
 * user walk the tree and then pick a file or confirm the current folder. Call the setters and
 * register listeners before show, because show inflates the layout, loads the entries and wires
 * the click handlers from those settings. Each move to another folder rebuilds the entries array,
 * whose indexes match the list adapter's positions, so a click position maps straight back to a
 * name. Chosen files and confirmed folders reach callers only through the two listener lists.
 */
package dalbenex.irongrudge3;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileChooserDialog extends Dialog {
	private final Context context;
	private final int layoutResId;
	/**
	 * The directory being listed. It changes only through setCurrentDir, which accepts only
	 * directories that exist.
	 */
	private File currentDir;
	
	private final ListenerList<FileChosenListener> fileChosenListeners = new ListenerList<>();
	private final ListenerList<FolderConfirmListener> folderConfirmListeners = new ListenerList<>();
	
	private boolean showFiles;
	
	private String extensionFilter;
	/**
	 * Names shown in the list, rebuilt by loadEntries; row i of the ListView is entries[i].
	 */
	private String[] entries;
	private boolean showOkButton;
	
	/**
	 * The layout id is only stored here and is inflated later, in show.
	 */
	public FileChooserDialog(Context context, int layoutResId) {
		super(context);
		
		this.context = context;
		
		// Start at external storage root
		setCurrentDir(Environment.getExternalStorageDirectory());
		setTitle(currentDir.getPath());
		
		// Use specific layout
		this.layoutResId = layoutResId;
	}
	
	private void notifyFolderConfirmed(final File folder) {
		folderConfirmListeners.notifyEach(new ListenerList.ElementAction<FolderConfirmListener>() {
			@Override
			public void accept(FolderConfirmListener listener) {
				listener.onFolderConfirmed(folder);
			}
		});
	}
	
	private void notifyFileChosen(final File file) {
		fileChosenListeners.notifyEach(new ListenerList.ElementAction<FileChosenListener>() {
			@Override
			public void accept(FileChosenListener listener) {
				listener.onFileChosen(file);
			}
		});
	}
	
	private File resolveChild(String name) {
		// ".." resolves to the parent directory; any other name is a child of the current one.
		return name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name);
	}
	
	private void loadEntries() {
		List<String> entryList = new ArrayList<String>();
		
		// A directory that no longer exists lists nothing, which leaves the entries array empty.
		if (currentDir.exists()) {
			// ".." is offered only below a root, since a root has no parent to go to.
			if (currentDir.getParentFile() != null)
				entryList.add("..");
			
			// Filter on the current specification
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Unreadable entries are dropped first. With files hidden, only directories
					// remain; otherwise directories always show and files must end with the
					// filter. For example, the filter ".db" keeps "Backup.DB", because the name is
					// lowercased before the match.
					if (!sel.canRead())
						return false;
					
					if (!showFiles)
						return sel.isDirectory();
					
					boolean endsWithExtension = extensionFilter == null || filename.toLowerCase(Locale.US).endsWith(extensionFilter);
					return endsWithExtension || sel.isDirectory();
				}
			};
			
			// list returns null when the path is not a directory or an I/O error occurs, which
			// leaves only "..".
			String[] items = currentDir.list(filter);
			if (items != null)
				Collections.addAll(entryList, items);
		}

		entries = entryList.toArray(new String[0]);
	}
	
	private void refreshList() {
		loadEntries();
		
		// Set the new list
		ListView listView = (ListView) findViewById(R.id.filelist);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.general_row, entries));
		
		TextView path = (TextView) findViewById(R.id.foldername);
		path.setText(currentDir.getAbsolutePath());
	}
	
	public void addFolderConfirmListener(FolderConfirmListener folderConfirmListener) {
		folderConfirmListeners.add(folderConfirmListener);
	}
	
	public void addFileChosenListener(FileChosenListener fileChosenListener) {
		fileChosenListeners.add(fileChosenListener);
	}
	
	public void setExtensionFilter(String extension) {
		extensionFilter = (extension != null ? extension.toLowerCase(Locale.US) : null);
	}
	
	/**
	 * A directory that does not exist is ignored, and the previous one is kept.
	 */
	public void setCurrentDir(File directory) {
		if (directory.exists())
			currentDir = directory;
	}
	
	public void setShowOkButton(boolean showOkButton) {
		this.showOkButton = showOkButton;
	}
	
	@Override
	public void show() {
		// The content view must be set before refreshList, which looks up the list and the folder
		// label.
		setContentView(layoutResId);
		refreshList();
		
		ListView filelist = (ListView) findViewById(R.id.filelist);
		filelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemName = entries[position];
	    		File itemFile = resolveChild(itemName);
	    		
	    		// Directories, ".." included, are entered. A file is passed on, and the dialog
	    		// closed, only when a file listener is registered; otherwise the tap does nothing.
	    		if (itemFile.isDirectory()) {
	    			setCurrentDir(itemFile);
	    			refreshList();
	    		} else if (fileChosenListeners.size() > 0) {
	    			notifyFileChosen(itemFile);
	    			dismiss();
	    		}
			}
		});
		
		// Without showOkButton, the button gets no click handler.
		if (showOkButton) {
			Button okButton = (Button) findViewById(R.id.okbutton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyFolderConfirmed(currentDir);
					dismiss();
				}
			});
		}
		
		super.show();
	}
	
	public void setShowFiles(boolean showFiles) {
		this.showFiles = showFiles;
	}
	
	public interface FolderConfirmListener {
		void onFolderConfirmed(File folder);
	}

	public interface FileChosenListener {
		void onFileChosen(File file);
	}
}
