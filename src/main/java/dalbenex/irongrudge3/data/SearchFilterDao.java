/*
 * Stores named SQL condition fragments in the searchfilter table and chains them into one clause.
 * save inserts a ConstraintData's name and sql unless a row with the same sql already exists.
 * buildFilterSql reads every row through queryAll and joins the sql values for appending after an
 * existing WHERE condition.
 */
package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dalbenex.irongrudge3.model.ConstraintData;

public class SearchFilterDao extends Database {

    public SearchFilterDao(Context context) {
        super(context);
    }

    /**
     * Returns a Cursor to retrieve all columns of all rows
     *
     * @return Cursor with retrieved columns _id, name, sql
     */
    public Cursor queryAll() {
        return database.query("searchfilter",
                new String[]{"_id", "name", "sql"},
                null, null, null, null, "_id", null);
    }

    /**
     * Each fragment is prefixed with " AND " in _id order. Rows with sql "x" then "y" give " AND x
     * AND y". With no rows, nothing is appended.
     */
    public String buildFilterSql() {
        String filterSql = "";
        Cursor cursor = queryAll();
        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                filterSql += " AND " + cursor.getString(cursor.getColumnIndex("sql"));
            }
            cursor.close();
        }
        return filterSql;
    }

    public boolean save(ConstraintData constraint) {
        ContentValues values = buildValues(constraint);
        // Duplicates are detected by the sql column alone, and an existing match still counts as
        // success.
        if (exists(values)) {
            return true;
        } else {
            return insertRow(values);
        }
    }


    private ContentValues buildValues(ConstraintData filter) {
        ContentValues values = new ContentValues();
        values.put("name", filter.getName());
        values.put("sql", filter.getSql());
        return values;
    }

    private boolean insertRow(ContentValues values) {
        // insert returns -1 on failure, so any non-negative row id counts as success.
        return 0 <= database.insert("searchfilter", null, values);
    }

    private boolean exists(ContentValues values) {
        Cursor cursor = database.query("searchfilter",
                new String[]{"_id"},
                "sql=?", new String[]{values.getAsString("sql")},
                null, null, null);
        // moveToFirst is false on an empty result, meaning no matching row.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public boolean delete(long rowId) {
        return 1 == database.delete("searchfilter", "_id=" + rowId, null);
    }

    public boolean deleteAll() {
        // The "1=1" clause matches every row, so this returns false when the table was already
        // empty.
        return 0 < database.delete("searchfilter", "1=1", null);
    }

}
