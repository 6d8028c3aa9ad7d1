/*
 * Writes and reads log entries with the type stored as the enum ordinal, so reordering LogType
 * constants would change which stored rows match. insertLog opens and closes the connection
 * itself; queryLog needs the caller to have opened it.
 */
package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

public class LogDao extends Database
{
	public static enum LogType {
		BACKUP;
	};

	public LogDao(Context ctx) {
		super(ctx);
	}

	public Cursor queryLog(LogType type)
	{
		return database.query("log", // table, 
				new String[] { BaseColumns._ID, "date", "message" }, // columns, 
				"type=" + type.ordinal(), // selection
				null, // args, 
				null, // groupBy, 
				null, // having, 
				"date DESC", // sortOrder, 
				null); // limit
	}

	public boolean insertLog(LogType type, String message)
	{
		// Opened here and closed below, so callers must not rely on a connection they opened
		// before this call.
		open();
		ContentValues cv = new ContentValues();
		java.util.Date currentDate = new java.util.Date();
		cv.put("date", currentDate.getTime());
		cv.put("type", type.ordinal());
		cv.put("message", message);

		boolean result = database.insert("log", null, cv) >= 0;
		close();
		return result;
	}
}
