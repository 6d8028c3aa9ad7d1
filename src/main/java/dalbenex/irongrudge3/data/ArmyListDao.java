package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import dalbenex.irongrudge3.model.ArmyList;

public class ArmyListDao extends Database
{
	public ArmyListDao(Context ctx) {
		super(ctx);
	}
	
	/**
	 * The code is stored in the "name" column and the name in "content". getArmyList reads them
	 * back the same way, so change both together.
	 */
	private ContentValues toValues(ArmyList armyList) {
		ContentValues values = new ContentValues();
		values.put("armyId", armyList.getArmyId());
		values.put("name", armyList.getCode());
		values.put("content", armyList.getName());
		return values;
	}
	
	private long insertRow(ContentValues values)
	{
		return database.insert("armylist", null, values);
	}

	private boolean updateRow(long rowId, ContentValues values)
	{
		return database
				.update("armylist", values, BaseColumns._ID + "=" + rowId, null) == 1;
	}

	/**
	 * Deletion is refused while any battle refers to this list, whether as its own list or as the
	 * opponent's list.
	 */
	public boolean deleteArmyList(long rowId)
	{
		if (!isDeletable(rowId))
			return false;
		
		return database
				.delete("armylist", BaseColumns._ID + "=" + rowId, null) == 1;
	}

	public Cursor queryById(long rowId) {
		Cursor cursor = database.query(true, "armylist", //table
				new String[] { BaseColumns._ID, "armyId", "name", "content" }, //columns
				BaseColumns._ID + "=" + rowId,	//where
				null,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * This matches the armyId column, not the row id, so the cursor can hold several lists.
	 */
	public Cursor queryByArmyId(long armyId) {
		Cursor cursor = database.query(true, "armylist", //table
				new String[] { BaseColumns._ID, "armyId", "name", "content" }, //columns
				"armyId" + "=" + armyId,	//where
				null,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}
	
	/**
	 * For a stored list, its own row is left out, so saving it again under its current code still
	 * passes. The check compares the code, which is kept in the "name" column.
	 */
	public boolean isNameUnique(ArmyList armyList) {
		String where = null;
		String[] whereValues;
		if (armyList.getId() == null) {
			where = "name" + "=?";
			whereValues = new String[] { armyList.getCode() };
		} else {
			where = "name" + "=?" + " AND " + BaseColumns._ID + "!=?";
			whereValues = new String[] { armyList.getCode(), armyList.getId().toString() };
		}
		
		Cursor cursor = database.query(true, "armylist", //table
				new String[] { BaseColumns._ID }, //columns
				where,			//where
				whereValues,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		int count = cursor.getCount();
		cursor.close();
		return count == 0;
	}

	private Boolean isUnusedByBattle(long armyListId) {
		Cursor cursor = database.query(true, "battle", //table
				new String[] { BaseColumns._ID }, //columns
				"armyListId" + "=" + armyListId,	//where
				null,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		int count = cursor.getCount();
		cursor.close();
		return count == 0;
	}

	private Boolean isUnusedByOpponentBattle(long armyListId) {
		Cursor cursor = database.query(true, "battle", //table
				new String[] { BaseColumns._ID }, //columns
				"opponentArmyListId" + "=" + armyListId,	//where
				null,	//where parameters
				null,	//group by
				null, 	//having
				null, 	//order
				null);	//limit

		int count = cursor.getCount();
		cursor.close();
		return count == 0;
	}
	
	public boolean isDeletable(long armyListId) {
		return isUnusedByBattle(armyListId) && isUnusedByOpponentBattle(armyListId);
	}
	
	public ArmyList getArmyList(long id) {
		Cursor cursor = queryById(id);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null)
				cursor.close();
			return null;
		}
		
		// Setting the row id marks the list as stored, so a later save() updates this row
		// instead of inserting a new one.
		ArmyList armyList = new ArmyList(cursor.getLong(cursor.getColumnIndex("armyId")));
		armyList.setId(id);
		armyList.setCode(cursor.getString(cursor.getColumnIndex("name")));
		armyList.setName(cursor.getString(cursor.getColumnIndex("content")));
		cursor.close();
		return armyList;
	}
	
	/**
	 * Returns false without writing when the list is invalid or its code is already used. An
	 * update counts as success only when exactly one row changed.
	 */
	public boolean save(ArmyList armyList) {
		// Validate the army list
		if (!armyList.isValid() || !isNameUnique(armyList))
			return false;
		
		// If this army is already stored
		ContentValues cv = toValues(armyList);
		if (armyList.getId() != null) {
			// Try to update
			return updateRow(armyList.getId(), cv);
		} else {
			// Insert it
			long assignedId = insertRow(cv);
			// insert returns -1 on failure. A successful insert stores the new row id on the list.
			if (assignedId >= 0) {
				// Set row id
				armyList.setId(assignedId);
				return true;
			} else {
				return false;
			}
		}
	}
}
