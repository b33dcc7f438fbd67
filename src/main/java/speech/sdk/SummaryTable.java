/*
 * Maps SummaryEntity to the `summary` table for BaseDao. It supplies fixed SQL strings and binders
 * that place the entity's five value fields and its id into those statements' one-based
 * parameters. It also provides a cursor loader for reading rows back and an id-based primary
 * condition that exists uses.
 */
package speech.sdk;

/**
 * Table of SummaryEntity: one row of distance and calorie totals per day.
 */
public final class SummaryTable extends BaseDao<SummaryEntity> {
  public static final Column<Integer> idColumn = new Column<>(SummaryEntity.class, "_id");
  public static final Column<Integer> timeColumn = new Column<>(SummaryEntity.class, "time");
  public static final Column<Integer> stepsColumn = new Column<>(SummaryEntity.class, "steps");
  public static final Column<Integer> maxCaloriesColumn = new Column<>(SummaryEntity.class, "max_calories");
  public static final Column<Integer> maxStepsColumn = new Column<>(SummaryEntity.class, "max_steps");
  public static final Column<Integer> statusColumn = new Column<>(SummaryEntity.class, "status");

  public SummaryTable(Database db) {
    super(db);
  }

  @Override public Class<SummaryEntity> getModelClass() {
    return SummaryEntity.class;
  }

  @Override public SummaryEntity createNewModel() {
    return new SummaryEntity();
  }

  @Override public Number getId(SummaryEntity m) {
    return m.id;
  }

  @Override public void setId(SummaryEntity m, Number id) {
    // Narrows the row id to int, so an id above Integer.MAX_VALUE would wrap.
    m.id = id.intValue();
  }

  @Override public String getTableName() {
    return "`summary`";
  }

  @Override public String getInsertSql() {
    return "INSERT INTO `summary`(`time`,`steps`,`max_calories`,`max_steps`,`status`) VALUES (?,?,?,?,?)";
  }

  @Override public String getInsertWithIdSql() {
    return "INSERT INTO `summary`(`_id`,`time`,`steps`,`max_calories`,`max_steps`,`status`) VALUES (?,?,?,?,?,?)";
  }

  @Override public String getUpdateSql() {
    return "UPDATE `summary` SET `_id`=?,`time`=?,`steps`=?,`max_calories`=?,`max_steps`=?,`status`=? WHERE `_id`=?";
  }

  @Override public String getCreationSql() {
    // Every value column is NOT NULL with ON CONFLICT FAIL, so binding NULL makes that statement
    // fail with an error. _id is assigned by AUTOINCREMENT when it is left out.
    return "CREATE TABLE IF NOT EXISTS `summary`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL ON CONFLICT FAIL, `steps` INTEGER NOT NULL ON CONFLICT FAIL, `max_calories` INTEGER NOT NULL ON CONFLICT FAIL, `max_steps` INTEGER NOT NULL ON CONFLICT FAIL, `status` INTEGER NOT NULL ON CONFLICT FAIL)";
  }

  /**
   * Fills parameters start+1 through start+5 in column order: time, steps, max_calories,
   * max_steps, status. A start of 0 fits the five-parameter insert.
   */
  @Override public void bindValuesAt(StatementBinder s, SummaryEntity m, int start) {
    s.bindLong(start + 1, m.time);
    s.bindLong(start + 2, m.steps);
    s.bindLong(start + 3, m.maxCalories);
    s.bindLong(start + 4, m.maxSteps);
    s.bindLong(start + 5, m.status);
  }

  @Override public void bindId(StatementBinder s, SummaryEntity m) {
    // The id goes to parameter 1 and the values to 2 through 6, which matches both the
    // insert-with-id and the first six parameters of the update.
    s.bindLong(1, m.id);
    bindValuesAt(s, m, 1);
  }

  @Override public void bindInsert(StatementBinder s, SummaryEntity m) {
    bindId(s, m);
    // Parameter 7 repeats the id for the update's WHERE `_id`=?, so this call fills all seven of
    // the update's placeholders.
    s.bindLong(7, m.id);
  }

  @Override public void loadFromCursor(Cursor2 c, SummaryEntity m) {
    m.id = c.getInt("_id");
    m.time = c.getIntOrDefault("time", 0);
    m.steps = c.getIntOrDefault("steps", 0);
    m.maxCalories = c.getIntOrDefault("max_calories", 0);
    m.maxSteps = c.getIntOrDefault("max_steps", 0);
    m.status = c.getIntOrDefault("status", 0);
  }

  @Override public boolean exists(SummaryEntity m, Filter filter) {
    // An id of 0 or less counts as not stored and skips the count query.
    return m.id > 0
        && QueryBuilder.selectCountOf().from(SummaryEntity.class).where(getPrimaryCondition(m)).hasData(filter);
  }

  @Override public Query2 getPrimaryCondition(SummaryEntity m) {
    return Query2.create().and(idColumn.eq(m.id));
  }
}
