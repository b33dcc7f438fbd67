/*
 * Maps SectionEntity rows to the `section` SQLite table for the generic BaseDao, which takes the
 * SQL strings, column names and binders from here and calls them in its own order. bindId and
 * bindInsert share one parameter layout: the id first, then time, steps, exercise and status.
 * bindInsert adds the id again at 6.
 */
package speech.sdk;

/**
 * Table of SectionEntity: the steps and exercise minutes of each 30-minute window.
 */
public final class SectionTable extends BaseDao<SectionEntity> {
  /**
   * Column handles for building queries. Their names must match getCreationSql, and the id column
   * is "_id".
   */
  public static final Column<Integer> idColumn = new Column<>(SectionEntity.class, "_id");
  public static final Column<Integer> timeColumn = new Column<>(SectionEntity.class, "time");
  public static final Column<Integer> stepsColumn = new Column<>(SectionEntity.class, "steps");
  public static final Column<Integer> exerciseColumn = new Column<>(SectionEntity.class, "exercise");
  public static final Column<Integer> statusColumn = new Column<>(SectionEntity.class, "status");

  public SectionTable(Database db) {
    super(db);
  }

  @Override public Class<SectionEntity> getModelClass() {
    return SectionEntity.class;
  }

  @Override public SectionEntity createNewModel() {
    return new SectionEntity();
  }

  @Override public Number getId(SectionEntity m) {
    return m.id;
  }

  /**
   * Ids arrive as a Number and are narrowed with intValue.
   */
  @Override public void setId(SectionEntity m, Number id) {
    m.id = id.intValue();
  }

  @Override public String getTableName() {
    return "`section`";
  }

  @Override public String getInsertSql() {
    return "INSERT INTO `section`(`time`,`steps`,`exercise`,`status`) VALUES (?,?,?,?)";
  }

  @Override public String getInsertWithIdSql() {
    return "INSERT INTO `section`(`_id`,`time`,`steps`,`exercise`,`status`) VALUES (?,?,?,?,?)";
  }

  @Override public String getUpdateSql() {
    return "UPDATE `section` SET `_id`=?,`time`=?,`steps`=?,`exercise`=?,`status`=? WHERE `_id`=?";
  }

  @Override public String getCreationSql() {
    // ON CONFLICT FAIL on each NOT NULL column makes a null value fail the statement.
    return "CREATE TABLE IF NOT EXISTS `section`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL ON CONFLICT FAIL, `steps` INTEGER NOT NULL ON CONFLICT FAIL, `exercise` INTEGER NOT NULL ON CONFLICT FAIL, `status` INTEGER NOT NULL ON CONFLICT FAIL)";
  }

  /**
   * start is the index just before the first value. With start 1, time goes to 2 and status to 5.
   * With start 0, time goes to 1 and status to 4, matching the four placeholders of getInsertSql.
   */
  @Override public void bindValuesAt(StatementBinder s, SectionEntity m, int start) {
    s.bindLong(start + 1, m.time);
    s.bindLong(start + 2, m.steps);
    s.bindLong(start + 3, m.exercise);
    s.bindLong(start + 4, m.status);
  }

  @Override public void bindId(StatementBinder s, SectionEntity m) {
    s.bindLong(1, m.id);
    bindValuesAt(s, m, 1);
  }

  @Override public void bindInsert(StatementBinder s, SectionEntity m) {
    bindId(s, m);
    // Parameter 6 repeats the id, so all six placeholders of a statement shaped like getUpdateSql
    // are bound, the last one for its WHERE.
    s.bindLong(6, m.id);
  }

  @Override public void loadFromCursor(Cursor2 c, SectionEntity m) {
    m.id = c.getInt("_id");
    // Missing or null values read as 0 rather than failing; only _id is read with plain getInt.
    m.time = c.getIntOrDefault("time", 0);
    m.steps = c.getIntOrDefault("steps", 0);
    m.exercise = c.getIntOrDefault("exercise", 0);
    m.status = c.getIntOrDefault("status", 0);
  }

  @Override public boolean exists(SectionEntity m, Filter filter) {
    // An id of 0 or less counts as not saved, so no count query runs for it.
    return m.id > 0
        && QueryBuilder.selectCountOf().from(SectionEntity.class).where(getPrimaryCondition(m)).hasData(filter);
  }

  @Override public Query2 getPrimaryCondition(SectionEntity m) {
    return Query2.create().and(idColumn.eq(m.id));
  }
}
