package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dalbenex.irongrudge3.model.Event;

/**
 * Access to the "event" table. Battles refer to events through battle.eventId, so an event can
 * only be deleted while no battle uses it.
 */
public class EventDao extends Database {

    public EventDao(Context context) {
        super(context);
    }

    public boolean delete(long rowId) {
        // The && short-circuits, so no delete is issued while a battle references the event.
        // Returns true only when exactly one row was removed.
        return canDelete(rowId) && 1 == database.delete("event", "_id=" + rowId, null);
    }

    /**
     * Returns a Cursor to retrieve all columns of a single row
     *
     * @return Cursor with retrieved columns _id, name
     */
    public Cursor queryById(long rowId) {
        // The cursor is moved to its first row so callers can read columns directly. If no row has
        // that id, getCount() is 0.
        Cursor cursor = database.query(true, "event", new String[]{"_id", "name"},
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
        Cursor cursor = database.query("event", new String[]{"_id", "name"},
                null, null, null, null, "name", null);
        return cursor;
    }

    public boolean isNameUnique(Event event) {
        String[] args;
        String selection;
        // A new event (no id) clashes with any row of the same name. A stored event leaves out its
        // own row, so saving it again under its unchanged name still counts as unique.
        if (event.getId() == null) {
            args = new String[]{event.getName()};
            selection = "name=?";
        } else {
            args = new String[]{event.getName(), event.getId().toString()};
            selection = "name=? AND _id!=?";
        }

        Cursor cursor = database.query(true, "event", new String[]{"_id"},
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
                "eventId=" + rowId, null, null, null, null, null);
        final int foundCount = cursor.getCount();
        cursor.close();
        return 0 == foundCount;
    }

    /**
     * Returns an event loaded from database
     * Returns null if no row was found matching rowId
     */
    public Event load(long rowId) {
        Cursor cursor = queryById(rowId);
        // An empty cursor means no row has this id, so null is returned.
        if (null != cursor && 0 != cursor.getCount()) {
            Event event = new Event();
            event.setId(rowId);
            event.setName(cursor.getString(cursor.getColumnIndex("name")));
            cursor.close();
            return event;
        } else {
            if (null != cursor)
                cursor.close();
            return null;
        }
    }

    /**
     * Saves an event to database
     * Updates the event record if rowId was already set
     * Else creates a new record and writes its id into the object
     *
     * @param event Object with properties (id?) and name
     * @return Returns true if row was saved or created
     */
    public boolean save(Event event) {

        // Both checks run before anything is written. On failure this returns false and the
        // database is left unchanged.
        if (!event.hasName()) {
            return false;
        }
        if (!isNameUnique(event)) {
            return false;
        }

        ContentValues values = buildValues(event);
        if (null != event.getId()) {
            return updateRow(event.getId(), values);
        } else {
            long createdRowId = insertRow(values);
            // SQLiteDatabase.insert returns -1 on error. The new id is written into the object
            // only when the insert succeeds.
            if (0 <= createdRowId) {
                event.setId(createdRowId);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean updateRow(long rowId, ContentValues values) {
        // False unless exactly one row changed, for example when the id no longer exists.
        return 1 == database.update("event", values, "_id=" + rowId, null);
    }

    private long insertRow(ContentValues values) {
        return database.insert("event", null, values);
    }

    private ContentValues buildValues(Event event) {
        ContentValues values = new ContentValues();
        values.put("name", event.getName());
        return values;
    }

}
