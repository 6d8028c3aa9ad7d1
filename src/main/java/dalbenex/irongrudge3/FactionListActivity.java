/*
 * Shows factions as a sectioned list and returns the id of the one tapped. Cursor rows whose
 * "header" column is 1 are headings and cannot be selected; their "depth" chooses between a
 * top-level header layout and a sub-header layout. The same depth also sets the left indent of
 * every row. The inner adapter keeps one shared cursor and moves it to a position before reading
 * any column, so its helpers read whatever row was moved to last.
 */
package dalbenex.irongrudge3;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dalbenex.irongrudge3.data.FactionDao;

public class FactionListActivity extends ListActivity {

	private FactionDao database;
	
	private void reloadList() {
		Cursor cursor = database.queryAll();
		// reloadList runs only from onCreate here, so there is no earlier cursor to release.
		startManagingCursor(cursor);
		
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.text };
		
		// getView is overridden and binds the name itself, so from and to only satisfy the
		// superclass constructor.
		SimpleCursorAdapter adapter = new FactionCursorAdapter(this, R.layout.general_row, cursor, from, to);
		setListAdapter(adapter);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_list);
        setTitle(R.string.title_factionList);
        
        database = new FactionDao(this);
        database.open();
        
        reloadList();
    }
    
    @Override
    protected void onDestroy() {
    	database.close();
    	super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
    	
    	int idx = cursor.getColumnIndex("_id");
    	// The adapter disables header rows, so only faction rows reach this handler.
    	Long rowId = cursor.getLong(idx);
    	
    	Bundle b = new Bundle();
    	// Only the row id goes back, as a long under "id".
    	b.putLong("id", rowId);
    	
    	Intent intent = new Intent();
    	intent.putExtras(b);
    	
    	setResult(RESULT_OK, intent);
        finish();
    }
    
    class FactionCursorAdapter extends SimpleCursorAdapter {
    	
    	/**
    	 * The same cursor the adapter was built with, kept so it can be moved to any position on
    	 * demand.
    	 */
    	final Cursor cursor;
    	final Context context;

		public FactionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			cursor = c;
			this.context = context;
		}

		@Override
		public boolean isEnabled(int position) {
			// Moving the shared cursor here is harmless because getView moves it again before
			// binding.
			cursor.moveToPosition(position);
			
			int idx = cursor.getColumnIndex("header");
			// A header value of 1 marks a heading; any other value, such as 0, makes the row
			// selectable.
			Long header = cursor.getLong(idx);
			
			// header rows are not selectable
			return !header.equals((long)1);
		}

		@Override
		public int getViewTypeCount() {
			// Must match the range 0 to 2 that getItemViewType returns, so ListView recycles a
			// view only into a row with the same layout.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			cursor.moveToPosition(position);
			
			Integer idx = cursor.getColumnIndex("header");
			Long header = cursor.getLong(idx);
			
			// 0 = top level header, 1 = sub header, 2 = faction row
			if (header.equals((long)1)) {
				// readDepth uses the current cursor row, which is valid because the cursor was
				// moved just above.
				int depth = readDepth();
				
				// A header at depth 0 uses the top-level layout; a header at any greater depth
				// uses the sub-header layout.
				return (depth == 0) ? 0 : 1;
			} else {
				return 2;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			cursor.moveToPosition(position);
			View v = convertView;
			
			// A recycled convertView already has the right layout, because ListView hands back
			// only views of the same view type.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				
				int id;
				int type = getItemViewType(position);
				
				if (type == 0) {
					id = R.layout.general_row_header;
				} else if (type == 1) {
					id = R.layout.general_row_subheader;
				} else {
					id = R.layout.general_row;
				}
				
				v = vi.inflate(id, null);
			}
			
			// The cursor sits on this position again at this point, since getItemViewType moved it
			// to the same row.
			bindName(v);
			// Padding is set on every bind because a recycled view keeps the indent of its
			// previous row.
			applyDepthPadding(v);
			
			return v;
		}
		
		private void applyDepthPadding(View v) {
			// Indent is 5dp plus 15dp per depth level: depth 0 gives 5dp and depth 2 gives 35dp,
			// which is 53 px at density 1.5.
			int left = dpToPixels(5 + 15 * readDepth());
			int top = v.getPaddingTop();
			int right = v.getPaddingRight();
			int bottom = v.getPaddingBottom();
			
			v.setPadding(left, top, right, bottom);
		}
		
		private void bindName(View v) {
			TextView nameText = (TextView)v.findViewById(R.id.text);
			nameText.setText(readName());
		}
		
		private String readName() {
			int idx = cursor.getColumnIndex("name");
			return cursor.getString(idx);
		}
		
		private int dpToPixels(int dp) {
			float density = getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncation rounds to the nearest pixel: 5dp at density 1.5 is 7.5,
			// which becomes 8.
			return (int)(dp * density + 0.5f);
		}
		
		private int readDepth() {
			int idx = cursor.getColumnIndex("depth");
			return cursor.getInt(idx);
		}
    }

}
