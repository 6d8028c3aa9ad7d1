/*
 * Drives the search-filter screens under Robolectric and reads the saved filters back through
 * SearchFilterDao, to check both the screen flow and the SQL fragment each filter stores. select
 * and itemText work the spinners on a SearchFilterCreateActivity, and stored reads one column of
 * every saved filter row. sqlFor chains them into one create-and-save round and returns the newest
 * stored SQL. The second test relies on the rows piling up in save order, since it reads the
 * eighth row's name after nine saves.
 */
package dalbenex.irongrudge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import dalbenex.irongrudge3.data.PreferenceSetting;
import dalbenex.irongrudge3.data.SearchFilterDao;
import dalbenex.irongrudge3.model.ConstraintData;

/** Search filters, and the SQL that each kind of field gives. */
public class FilterTest extends AppTestBase {

    /**
     * Idles after setting the position, so that whatever the selection change posts has run before
     * the next step reads or changes the screen.
     */
    private static void select(SearchFilterCreateActivity create, int spinnerId, int position) {
        ((Spinner) create.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private static String itemText(SearchFilterCreateActivity create, int spinnerId) {
        return ((Spinner) create.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Opens its own DAO, copies the named column of each row in queryAll order and closes it
     * again. Callers take index 0 for the first saved filter and the last index for the newest.
     */
    private List<String> stored(String column) {
        SearchFilterDao dao = new SearchFilterDao(app);
        dao.open();
        Cursor cursor = dao.queryAll();
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        dao.close();
        return values;
    }

    @Test
    public void filtersAreAddedToggledAndDeleted() {
        BattleListActivity battles = start(BattleListActivity.class);
        battles.findViewById(R.id.filter_icon).performClick();
        SearchFilterListActivity list = answer(battles, SearchFilterListActivity.class, filters -> {
            filters.findViewById(R.id.addbutton).performClick();
            answer(filters, SearchFilterCreateActivity.class, create -> {
                // Idling first lets the create screen fill its spinners, so the operator spinner
                // can be checked for its default "is".
                idle();
                assertEquals("is", itemText(create, R.id.operator_spinner));
                Spinner values = create.findViewById(R.id.value_spinner);
                // The second-to-last value entry is the one the row text below reports as "All of
                // group one", stored as an id list.
                values.setSelection(values.getCount() - 2);
                create.findViewById(R.id.statistics_addConstraint).performClick();
            });
            assertEquals("Faction is All of group one", rowText(filters, 0));
            // After the toggle the button shows the off label, yet the perf_showfilter preference
            // read once the screen has closed is true.
            filters.findViewById(R.id.toggle_button).performClick();
            assertEquals(app.getString(R.string.searchfilter_toggle_off), text(filters, R.id.toggle_button));
        });
        assertTrue(new PreferenceSetting(app, R.string.perf_showfilter).getBoolean());
        assertEquals("F._id in (2,3,4,5,6,7,8)", stored("sql").get(0));

        SearchFilterDao dao = new SearchFilterDao(app);
        dao.open();
        // The repeated "B.points > 10" is saved twice and each save returns true, yet the expected
        // buildFilterSql string holds it once: each distinct fragment gets one " AND " prefix, in
        // the order saved.
        for (String sql : new String[] {"B.points > 10", "B.result is null", "B.points > 10"}) {
            ConstraintData data = new ConstraintData();
            data.setSql(sql);
            assertTrue(dao.save(data));
        }
        assertEquals(" AND F._id in (2,3,4,5,6,7,8) AND B.points > 10 AND B.result is null", dao.buildFilterSql());
        dao.close();

        list = Robolectric.buildActivity(SearchFilterListActivity.class).setup().get();
        longPress(list, 10, 1);
        assertEquals(2, list.getListAdapter().getCount());
        list.findViewById(R.id.deletebutton).performClick();
        // The delete only happens once the confirmation dialog's positive button is clicked;
        // idling then lets the list refresh down to zero rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getListAdapter().getCount());
    }

    /** Chooses field and operator, types or picks the value, and returns the SQL that is stored. */
    private String sqlFor(int field, int operator, String typed, int valuePosition) {
        SearchFilterCreateActivity create = start(SearchFilterCreateActivity.class);
        idle();
        select(create, R.id.field_spinner, field);
        select(create, R.id.operator_spinner, operator);
        // A field that takes typed text must leave the add button disabled until text is entered.
        if (typed != null) {
            assertFalse(create.findViewById(R.id.statistics_addConstraint).isEnabled());
            ((EditText) create.findViewById(R.id.value_edittext)).setText(typed);
        }
        // Pass -1 to skip the value spinner, as for typed fields and for operators such as the one
        // giving "E._id is null" that take no value.
        if (valuePosition >= 0) {
            select(create, R.id.value_spinner, valuePosition);
        }
        create.findViewById(R.id.statistics_addConstraint).performClick();
        // Taking the last element relies on queryAll listing filters in the order they were saved.
        List<String> sql = stored("sql");
        return sql.get(sql.size() - 1);
    }

    @Test
    public void eachKindOfFieldGivesItsSql() {
        // The same field gives plain equality with operator 0 and, with operator 1, a negation
        // that also admits null rows.
        assertEquals("C._id = 31", sqlFor(1, 0, null, 0));
        assertEquals("(C._id != 32 or C._id is null)", sqlFor(1, 1, null, 1));
        assertEquals("B.points < 35", sqlFor(9, 2, "35", -1));
        assertEquals("B.result in (1,2,3,4,5,6,7)", sqlFor(10, 0, null, 0));
        assertEquals("(B.result not in (0) or B.result is null)", sqlFor(10, 1, null, 8));
        assertEquals("B.initiative in (2,4)", sqlFor(12, 0, null, 2));
        // The typed apostrophe is doubled, the text is wrapped in % wildcards and compared with
        // NOCASE; the negation again lets null comments through.
        assertEquals("(B.comment not like '%it''s%' COLLATE NOCASE or B.comment is null)", sqlFor(13, 1, "it's", -1));
        assertEquals("E._id is null", sqlFor(11, 3, null, -1));
        // The date value is a number that is not fixed here, so only the shape "B.date > digits"
        // is matched.
        String date = sqlFor(7, 0, null, -1);
        assertTrue(date, date.matches("B\\.date > \\d+"));
        // Index 7 is the eighth save, field 11 with operator 3, whose SQL was "E._id is null".
        assertEquals("Event is not set", stored("name").get(7));
    }
}
