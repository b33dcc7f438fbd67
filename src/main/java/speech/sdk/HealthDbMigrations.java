/*
 * Schema and data migrations for the health database. BaseMigration builds an ALTER TABLE ... ADD
 * COLUMN prefix for one table, and four subclasses use it to add integer or text columns to the
 * steps, heart_rate and calorie tables. MigrationFromV5 turns the step rows into one summary row
 * per day, then empties the step, heart rate, calorie and legacy tables and removes extra summary
 * rows that share a day. Every statement runs through the Filter passed to migrate.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HealthDbMigrations {

    /**
     * Subclasses pass the table name once; each add call then appends a column name and type to
     * the stored prefix.
     */
    abstract static class BaseMigration extends DbMigration {
        private final String alterPrefix;

        BaseMigration(String tableName) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ");
            this.alterPrefix = sb.toString();
        }

        /**
         * SQLite needs a non-null default to add a NOT NULL column, so existing rows get 0.
         */
        void addIntegerColumn(@NonNull Filter executor, String columnName) {
            executor.execSql(this.alterPrefix + columnName + " INTEGER NOT NULL DEFAULT 0");
        }

        /**
         * Added as nullable with no default, so existing rows read NULL.
         */
        void addTextColumn(@NonNull Filter executor, String columnName) {
            executor.execSql(this.alterPrefix + columnName + " TEXT");
        }
    }

    public static class StepsColumnMigration extends BaseMigration {
        public StepsColumnMigration() {
            super("steps");
        }

        @Override
        public void migrate(@NonNull Filter executor) {
            addIntegerColumn(executor, StepTable.columnDistance.getAlias().getName());
            addTextColumn(executor, StepTable.columnAccount.getAlias().getName());
        }
    }

    public static class HeartRateMigration extends BaseMigration {
        public HeartRateMigration() {
            super("heart_rate");
        }

        @Override
        public void migrate(@NonNull Filter executor) {
            addIntegerColumn(executor, HeartRateTable.flagColumn.getAlias().getName());
            addTextColumn(executor, HeartRateTable.accountColumn.getAlias().getName());
        }
    }

    public static class CalorieMigration extends BaseMigration {
        public CalorieMigration() {
            super("calorie");
        }

        @Override
        public void migrate(@NonNull Filter executor) {
            addIntegerColumn(executor, CalorieTable.flagColumn.getAlias().getName());
            addTextColumn(executor, CalorieTable.accountColumn.getAlias().getName());
        }
    }

    public static class StepsTableMigration extends BaseMigration {
        public StepsTableMigration() {
            super("steps");
        }

        @Override
        public void migrate(@NonNull Filter executor) {
            addIntegerColumn(executor, StepTable.columnDuration.getAlias().getName());
        }
    }

    public static class MigrationFromV5 extends DbMigration {
        @Override
        public void migrate(@NonNull Filter executor) {
            Logger.log("health.db", "Migrate from version 5");
            // Steps are read and converted before the step table is emptied, so this order must
            // hold.
            migrateSteps(executor);
            QueryBuilder.delete(StepRecord.class).execute(executor);
            QueryBuilder.delete(HeartRateEntity.class).execute(executor);
            QueryBuilder.delete(CalorieEntity.class).execute(executor);
            QueryBuilder.delete(LegacyRecordEntity.class).execute(executor);
            clearRedundantRows(executor);
        }

        private void migrateSteps(Filter executor) {
            // Ascending time order lets the loop find day boundaries by comparing each row with
            // the one before it.
            Collection<StepRecord> stepsCursor = QueryBuilder.select().from(StepRecord.class).orderBy(StepTable.columnTime, true).queryList(executor);
            Logger.logFormat("health.db", "Has %d rows in step table to be migrate.", stepsCursor.size());
            if (!stepsCursor.isEmpty()) {
                int lastTime = 0;
                int calorieBase = getDefaultValue();
                int lastSteps = 0;
                int lastMaxSteps = 0;
                int lastCalorie = 0;
                for (StepRecord row : stepsCursor) {
                    int time = row.time;
                    int steps = row.steps;
                    int maxSteps = row.distance;
                    // A row without a stored distance gets 70 percent of its steps, for example
                    // 1000 steps become 700.
                    if (maxSteps == 0) {
                        maxSteps = (int) (((float) steps) * 0.7f);
                    }
                    // With a base of 0, maxSteps 1000 and duration 800: clampSteps keeps 800,
                    // which lies between 180 and 1515, and estimateCalorie returns 43.
                    int maxCalories = calorieBase + estimateCalorie(maxSteps, clampSteps(maxSteps, row.duration));
                    // A new day begins: write the summary of the previous one.
                    if (lastTime > 0 && !DateUtils.isSameDay(lastTime, time)) {
                        insertSummaryRow(executor, lastTime, lastSteps, lastMaxSteps, lastCalorie);
                    }
                    // Only the last row of each day remains in these variables, so a day's summary
                    // reflects its latest step row.
                    lastTime = time;
                    lastSteps = steps;
                    lastMaxSteps = maxSteps;
                    lastCalorie = maxCalories;
                }
                // The final day's calorie uses the fixed offset in place of the base in lastCalorie.
                int lastCalorie2 = getFixedOffset(lastTime) + (lastCalorie - calorieBase);
                if (lastTime > 0) {
                    insertSummaryRow(executor, lastTime, lastSteps, lastMaxSteps, lastCalorie2);
                }
                // When the newest data is from an earlier day, an empty summary for today is
                // added, with its calorie taken from getFixedOffset.
                int nowTime = (int) TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
                if (nowTime > lastTime && !DateUtils.isSameDay(nowTime, lastTime)) {
                    insertSummaryRow(executor, nowTime, 0, 0, getFixedOffset(nowTime));
                }
            }
        }

        private static int getDefaultValue() {
            return 0;
        }

        /**
         * Values follow the column order time, steps, maxCalories, maxSteps, status; status 2
         * marks migrated rows as already synced.
         */
        private static void insertSummaryRow(Filter executor, int time, int steps, int maxSteps, int maxCalories) {
            QueryBuilder.insert(SummaryEntity.class)
                    .columns(SummaryTable.timeColumn, SummaryTable.stepsColumn, SummaryTable.maxCaloriesColumn, SummaryTable.maxStepsColumn, SummaryTable.statusColumn)
                    .values(time, steps, maxCalories, maxSteps, 2)
                    .execute(executor);
        }

        // Scales the default value by the part of today that lies before the given time.
        private static int getFixedOffset(int stepTime) {
            // Times at or before today's start keep the unscaled default; a time 6 hours after it
            // yields 21600/86400 of the default.
            int defaultValue = getDefaultValue();
            int fixedOffset = defaultValue;
            int rawNow = (int) TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
            int dayStart = DateUtils.getDayStart(rawNow);
            if (stepTime > dayStart) {
                fixedOffset = (int) ((((float) defaultValue) * ((float) (stepTime - dayStart))) / ((float) TimeUnit.DAYS.toSeconds(1)));
            }
            return fixedOffset;
        }


        /**
         * For rawSteps 700: userSteps 0 gives 700/1.25 = 560; userSteps 100 is below 700/5.55 =
         * 126 and becomes 126; anything above 700/0.66 = 1060 becomes 1060.
         */
        private static int clampSteps(int rawSteps, int userSteps) {
            int recoveredRaw = (int) (((double) rawSteps) / 1.25d);
            if (userSteps == 0) {
                return recoveredRaw;
            }
            int min = (int) (((float) rawSteps) / 5.55f);
            if (userSteps < min) {
                return min;
            }
            int max = (int) (((float) rawSteps) / 0.66f);
            if (userSteps > max) {
                return max;
            }
            return userSteps;
        }

        // Calorie estimate from the raw and the clamped value, with a stride factor of 57.
        private static int estimateCalorie(int rawSteps, int userSteps) {
            int STRIDE = 57;
            float k1 = 1.12f * (float) rawSteps;
            float k2 = 0.453f * (float) STRIDE * (float) userSteps;
            // The int cast applies before the division, so the difference is truncated and then
            // integer-divided by 1000; 1000 and 800 give 63840 - 20656.8, truncated to 43183, then
            // 43.
            return (int) (k1 * (float) STRIDE - k2) / 1000;
        }

        /**
         * Walks summaries newest first, keeps the first row of each day and collects the time of
         * every later row on that day; the delete then removes every summary row whose time is in
         * that list.
         */
        private void clearRedundantRows(Filter executor) {
            List<SummaryEntity> rows = QueryBuilder.select().from(SummaryEntity.class).orderBy(SummaryTable.timeColumn, false).queryList(executor);
            List<Integer> redundantRowIds = new ArrayList<>(rows.size() / 2);
            int lastTimeStamp = 0;
            for (SummaryEntity row : rows) {
                int timeStamp = row.time;
                if (DateUtils.isSameDay(lastTimeStamp, timeStamp)) {
                    redundantRowIds.add(row.time);
                } else {
                    lastTimeStamp = timeStamp;
                }
            }
            Logger.logFormat("health.db", "Clear %d redundant rows health recorder.", redundantRowIds.size());
            QueryBuilder.delete(SummaryEntity.class).where(SummaryTable.timeColumn.in(redundantRowIds)).execute(executor);
        }
    }
}
