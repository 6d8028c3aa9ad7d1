package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dalbenex.irongrudge3.model.Scenario;

/**
 * Access to the "scenario" table. Battles refer to scenarios through battle.scenarioId, so a
 * scenario in use by a battle cannot be deleted.
 */
public class ScenarioDao extends Database {

    public ScenarioDao(Context context) {
        super(context);
    }

    public boolean delete(long rowId) {
        // The && short-circuits, so no delete is issued while a battle references the scenario.
        // Returns true only when exactly one row was removed.
        return canDelete(rowId) && 1 == database.delete("scenario", "_id=" + rowId, null);
    }

    /**
     * Returns a Cursor to retrieve all columns of a single row
     *
     * @return Cursor with retrieved columns _id, name
     */
    public Cursor queryById(long rowId) {
        // The cursor is moved to its first row so callers can read columns directly. If no row has
        // that id, getCount() is 0.
        Cursor cursor = database.query(true, "scenario", new String[]{"_id", "name"},
                "_id=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a Cursor to retrieve all columns of all rows
     *
     * @return Cursor with retrieved columns _id, name
     */
    public Cursor queryAll() {
        Cursor cursor = database.query("scenario", new String[]{"_id", "name"},
                null, null, null, null, "name", null);
        return cursor;
    }

    public boolean isNameUnique(Scenario scenario) {
        String[] args;
        String selection;
        // A new scenario (no id) clashes with any row of the same name. A stored scenario leaves
        // out its own row, so keeping its name still counts as unique.
        if (scenario.getId() == null) {
            args = new String[]{scenario.getName()};
            selection = "name=?";
        } else {
            args = new String[]{scenario.getName(), scenario.getId().toString()};
            selection = "name=? AND _id!=?";
        }

        Cursor cursor = database.query(true, "scenario", new String[]{"_id"},
                selection, args, null, null, null, null);
        final int foundCount = cursor.getCount();
        cursor.close();

        return 0 == foundCount;
    }

    public boolean canDelete(long rowId) {
        return noBattlesFor(rowId);
    }

    private Boolean noBattlesFor(long rowId) {
        Cursor cursor = database.query(true, "battle", new String[]{"_id"},
                "scenarioId=" + rowId, null, null, null, null, null);
        final int foundCount = cursor.getCount();
        cursor.close();
        return 0 == foundCount;
    }

    /**
     * Returns a scenario loaded from database
     * Returns null if no row was found matching rowId
     */
    public Scenario load(long rowId) {
        Cursor cursor = queryById(rowId);
        // An empty cursor means no row has this id, so null is returned.
        if (null != cursor && 0 != cursor.getCount()) {
            Scenario scenario = new Scenario();
            scenario.setId(rowId);
            scenario.setName(cursor.getString(cursor.getColumnIndex("name")));
            cursor.close();
            return scenario;
        } else {
            if (null != cursor)
                cursor.close();
            return null;
        }
    }

    /**
     * Saves a scenario to database
     * Updates the scenario record if rowId was already set
     * Else creates a new record and writes its id into the object
     *
     * @param scenario Object with properties (id?) and name
     * @return Returns true if row was saved or created
     */
    public boolean save(Scenario scenario) {

        // Both checks run before anything is written. On failure this returns false and the
        // database is left unchanged.
        if (!scenario.hasName()) {
            return false;
        }
        if (!isNameUnique(scenario)) {
            return false;
        }

        ContentValues values = buildValues(scenario);
        if (null != scenario.getId()) {
            return updateRow(scenario.getId(), values);
        } else {
            long createdRowId = insertRow(values);
            // SQLiteDatabase.insert returns -1 on error. The id is set on the scenario only when
            // the insert succeeds.
            if (0 <= createdRowId) {
                scenario.setId(createdRowId);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean updateRow(long rowId, ContentValues values) {
        // False unless exactly one row changed.
        return 1 == database.update("scenario", values, "_id=" + rowId, null);
    }

    private long insertRow(ContentValues values) {
        return database.insert("scenario", null, values);
    }

    private ContentValues buildValues(Scenario scenario) {
        ContentValues values = new ContentValues();
        values.put("name", scenario.getName());
        return values;
    }

}
