/*
 * Shows the backup entries of the log as a list, each row with a readable date and a message. The
 * log store is opened in onCreate and stays open until onDestroy. Its cursor feeds an adapter that
 * replaces the raw date column with formatted text. The first visible row and its pixel offset are
 * saved with the instance state and reapplied once the list is filled, so the position survives an
 * orientation change.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import dalbenex.irongrudge3.data.LogDao;

/**
 * View to show backup log
 */
public class BackupLogActivity extends ListActivity {

	private LogDao logDb;
	
	/**
	 * helper to show the log
	 */
	class LogCursorAdapter extends SimpleCursorAdapter {
		/**
		 * Same cursor the superclass uses; after super.getView has moved it to the row's position,
		 * bindDate reads that row's date.
		 */
		final Cursor cursor;
		/**
		 * Holds the row view returned by the superclass in getView, just before bindDate reads
		 * from it.
		 */
		View rowView;

		LogCursorAdapter(Cursor cursor, String[] from, int[] to) {
			super(BackupLogActivity.this, R.layout.log_row, cursor, from, to);
			this.cursor = cursor;

		}

		/**
		 * render date column
		 */
		private void bindDate() {
			TextView dateView = (TextView) rowView.findViewById(R.id.date);
			Long date = cursor.getLong(cursor
					.getColumnIndex("date"));
			String res;
			// A stored date of zero shows as empty text instead of the start of the epoch.
			if (date == 0) {
				res = "";
			} else {
				Date d = new Date(date);
				res = DateFormat.getDateInstance(DateFormat.SHORT).format(d)
						+ " "
						+ DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
			}
			dateView.setText(res);
		}

		/**
		 * render complete row
		 */
		@Override
		public View getView(int position, View row, ViewGroup group) {
			// The superclass fills both columns, writing the date as a raw number; bindDate then
			// overwrites that text.
			rowView = super.getView(position, row, group);
			bindDate();
			return rowView;
		}
	}
	
	/**
	 * show log
	 */
	private void showLog() {
		Cursor logCursor = logDb.queryLog(LogDao.LogType.BACKUP);
		startManagingCursor(logCursor);
		String[] from = new String[] { "date", "message" };
		int[] to = new int[] { R.id.date, R.id.message };
		LogCursorAdapter logAdapter = new LogCursorAdapter(
				logCursor, from, to);
		setListAdapter(logAdapter);
	}

	/**
	 * reset scroll position on orientation change
	 * 
	 * @param savedInstanceState scroll position provider
	 */
	private void restoreScroll(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt("listview_index");
			int offset = savedInstanceState.getInt("listview_offset");
			getListView().setSelectionFromTop(index, offset);
		}
	}
	
	/** 
     * Called when activity is created, like on first start of app 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_backuplog);
        logDb = new LogDao(this);
		logDb.open();
		
        showLog();
		// Runs after showLog so the list already has its adapter when the saved position is
		// applied.
		restoreScroll(savedInstanceState);
    }
    
    /** 
     * Called when activity is destroyed 
     * @see android.app.Activity#onDestroy()
     */
	@Override
    protected void onDestroy() {
    	logDb.close();
    	super.onDestroy();
    }
    
    /** 
     * Store current scroll position on orientation change
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
        // Stays zero when the list shows no rows; otherwise it is the first child's top, which is
        // negative when that row is partly scrolled off.
        int offset = 0;
        View v = listView.getChildAt(0);
        if (v != null) {
        	offset = v.getTop();
		}
        listView.setSelectionFromTop(index, offset);
        outState.putInt("listview_index", index);
        outState.putInt("listview_offset", offset);
    	super.onSaveInstanceState(outState);
    }
}
