package dalbenex.irongrudge3.data;

import android.content.Context;
import android.database.Cursor;

/**
 * Read-only access to the "faction" table. There is no save or delete here.
 */
public class FactionDao extends Database {

    public FactionDao(Context context) {
        super(context);
    }

    /**
     * Returns a Cursor to retrieve all columns of a single row
     * @return Cursor with retrieved columns _id, name
     */
    public Cursor queryById(long rowId) {
        Cursor cursor = database.query(true, "faction", new String[]{"_id", "name"},
                "_id=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a Cursor to retrieve all non-header factions
     * @return Cursor with retrieved columns _id, name
     */
    public Cursor queryVisible() {
        // Rows with header = 1 are left out. Rows are ordered by the "sorting" column, not by
        // name.
        Cursor cursor = database.query("faction", new String[]{"_id", "name"},
                "header != 1", null, null, null, "sorting", null);
        return cursor;
    }

    /**
     * Returns a Cursor to retrieve all columns of all factions
     * @return Cursor with retrieved columns _id, name, header, depth
     */
    public Cursor queryAll() {
        // Header rows are included, with header and depth, in the same "sorting" order.
        Cursor cursor = database.query("faction", new String[]{"_id", "name", "header", "depth"},
                null, null, null, null, "sorting", null);
        return cursor;
    }

}
