/*
 * Looks up army row ids for a faction and caster with a raw SQL query; a null faction returns null
 * instead of a cursor.
 */
package dalbenex.irongrudge3.data;

import android.content.Context;
import android.database.Cursor;

public class ArmyQuery extends Database
{
	public ArmyQuery(Context ctx) {
		super(ctx);
	}

	// Find the ids of all army entries for the faction and caster
	public Cursor queryArmyIds(Long factionId, Long casterId)
	{
		if (factionId == null)
			return null;
		
		String casterStatement;
		// SQL equality never matches NULL, so a missing caster needs "is null" to find armies
		// without one.
		if (casterId == null)
			casterStatement = "is null";
		else
			casterStatement = "= " + casterId;
		
		String query = " Select A._id"
			 + " FROM army a"
			 + " WHERE a.factionId = " + factionId
			 + " AND a.casterId " + casterStatement;
		
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}
	
}
