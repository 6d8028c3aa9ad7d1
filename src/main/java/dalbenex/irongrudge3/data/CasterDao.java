/*
 * Reads caster rows, either one by id or all those linked to a faction through the army table,
 * sorted by short name; each cursor is moved to its first row and needs open() to have run.
 */
package dalbenex.irongrudge3.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

public class CasterDao extends Database {
	public CasterDao(Context ctx) {
		super(ctx);
	}

	public Cursor getCaster(long id) {
		Cursor cursor = database.query(true, "caster", //table
				new String[] { BaseColumns._ID, "name", "shortname" }, //columns
				BaseColumns._ID + "=" + id,	//where
				null,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}
	
	public Cursor queryByFaction(long factionId)
	{
		// The inner join drops casters with no army row for this faction, and a caster with
		// several such rows appears once for each.
		String query =    " Select C._id, C.name, C.shortname"
						+ " FROM caster c"
						+ " INNER JOIN army a ON a.casterId = c._id"
						+ " WHERE a.factionId = " + factionId
						+ " ORDER BY c.shortname";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}
}
