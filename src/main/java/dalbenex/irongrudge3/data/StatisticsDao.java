package dalbenex.irongrudge3.data;

import android.content.Context;
import android.database.Cursor;

import dalbenex.irongrudge3.R;

/**
 * Builds and runs the win/loss statistics queries over battles.
 */
public class StatisticsDao extends Database {

    public StatisticsDao(Context context) {
        super(context);
    }

    /**
     * Enum describing the possible statistics groups
     * Holds mapping to the combined sql query aliases
     */
    public enum StatisticsGroup {
        TOTAL("Total", "", R.string.statistics_total),
        FACTION("Faction", "F", R.string.statistics_faction),
        CASTER("Caster", "C", R.string.statistics_caster),
        ARMYLIST("Armylist", "L", R.string.statistics_armylist),
        OPPONENT("Player", "O", R.string.statistics_opponent),
        OPPONENTFACTION("Faction", "OF", R.string.statistics_opponentfaction),
        OPPONENTCASTER("Caster", "OC", R.string.statistics_opponentcaster),
        OPPONENTARMYLIST("Armylist", "OL", R.string.statistics_opponentarmylist),
        SCENARIO("Scenario", "S", R.string.statistics_scenario),
        EVENT("Event", "E", R.string.statistics_event);

        private final String table;
        private final String alias;
        private final int labelResId;

        StatisticsGroup(String table, String alias, int labelResId) {
            this.table = table;
            this.alias = alias;
            this.labelResId = labelResId;
        }

        public int getLabelRes() {
            return labelResId;
        }

        public String getAlias() {
            return alias;
        }
    }

    /**
     * Builds a user unfriendly sql query for retrieving the result statistics for a StatisticsGroup
     *
     * @param statisticsGroup Group used to define the scope of the query result
     * @param filter Additional sql conditions appended to the where clause, may be null
     * @return User unfriendly sql query for retrieving the result statistics
     */
    private String buildQuery(StatisticsGroup statisticsGroup, String filter) {
        // A null filter is treated the same as no filter.
        if (filter == null) {
            filter = "";
        }
        // Special case TOTAL
        String sql = "";
        // TOTAL has no alias, so it yields one row per result value, each with _id 0 and name
        // 'TOTAL'.
        if (statisticsGroup == StatisticsGroup.TOTAL) {
            sql = "SELECT " +
                    "  0 as _id, " +
                    "  'TOTAL' as name, " +
                    "  B.result, " +
                    "  count(B.result) as amount " +
                    "FROM battle B " +
                    "  LEFT JOIN army A ON A._id = B.armyId " +
                    "  LEFT JOIN caster C ON C._id = A.casterId " +
                    "  LEFT JOIN faction F ON F._id = A.factionId " +
                    "  LEFT JOIN armylist L ON L._id = B.armylistId " +
                    "  LEFT JOIN player O ON O._id = B.opponentId " +
                    "  LEFT JOIN army OA ON OA._id = B.opponentArmyId " +
                    "  LEFT JOIN caster OC ON OC._id = OA.casterId " +
                    "  LEFT JOIN faction OF ON OF._id = OA.factionId " +
                    "  LEFT JOIN armylist OL ON OL._id = B.opponentarmylistId " +
                    "  LEFT JOIN scenario S ON S._id = B.scenarioId " +
                    "  LEFT JOIN event E ON E._id = B.eventId " +
                    "WHERE B.result is not null " + filter + " " +
                    "GROUP BY B.result ";
        } else {
            // Every join is always present, so the filter may refer to any alias whatever the
            // group. The LEFT JOINs keep battles with missing links, and the "name is not null"
            // condition then drops those for the grouped alias. The filter text is placed straight
            // after that condition, so it has to start with a connective such as " AND ". Example:
            // one caster with two wins and one loss gives two rows, with amount 2 and 1.
            sql = "SELECT " +
                    statisticsGroup.alias + "._id, " +
                    statisticsGroup.alias + ".name, " +
                    "  B.result, " +
                    "  count(B.result) as amount " +
                    "FROM battle B " +
                    "  LEFT JOIN army A ON A._id = B.armyId " +
                    "  LEFT JOIN caster C ON C._id = A.casterId " +
                    "  LEFT JOIN faction F ON F._id = A.factionId " +
                    "  LEFT JOIN armylist L ON L._id = B.armylistId " +
                    "  LEFT JOIN player O ON O._id = B.opponentId " +
                    "  LEFT JOIN army OA ON OA._id = B.opponentArmyId " +
                    "  LEFT JOIN caster OC ON OC._id = OA.casterId " +
                    "  LEFT JOIN faction OF ON OF._id = OA.factionId " +
                    "  LEFT JOIN armylist OL ON OL._id = B.opponentarmylistId " +
                    "  LEFT JOIN scenario S ON S._id = B.scenarioId " +
                    "  LEFT JOIN event E ON E._id = B.eventId " +
                    "WHERE B.result is not null " +
                    "  AND " + statisticsGroup.alias + ".name is not null " + filter + " " +
                    "GROUP BY " + statisticsGroup.alias + ".name," +
                    "B.result ";
        }
        return sql;
    }

    /**
     * Runs a query on the related group and returns the result statistics
     *
     * @param statisticsGroup Group used to define the scope of the query result
     * @return Cursor holding resultset of executed query
     */
    public Cursor queryGroup(StatisticsGroup statisticsGroup) {
        return queryGroupFiltered(statisticsGroup, "");
    }


    public Cursor queryNames(StatisticsGroup statisticsGroup) {
        // The table name comes only from the enum constant.
        String sql = "SELECT _id, name FROM " + statisticsGroup.table + " ORDER BY name";
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Runs a query on the related group and returns the result statistics
     *
     * @param statisticsGroup Group used to define the scope of the query result
     * @param statisticsFilter Filter used to define the statistics filter
     * @return Cursor holding resultset of executed query
     */
    public Cursor queryGroupFiltered(StatisticsGroup statisticsGroup, String statisticsFilter) {
        String sql = buildQuery(statisticsGroup, statisticsFilter);
        Cursor cursor = database.rawQuery(sql, null);
        // The cursor is moved to its first row so callers can read it directly.
        cursor.moveToFirst();
        return cursor;
    }
}
