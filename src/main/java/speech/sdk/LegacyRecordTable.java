/*
 * Maps LegacyRecordEntity to the backquoted record table for BaseDao. It supplies the SQL texts,
 * binds the id and time to their placeholders, and fills entities back from cursor columns.
 */
package speech.sdk;

/**
 * Table of LegacyRecordEntity, the records of the schema before version 6.
 */
public final class LegacyRecordTable extends BaseDao<LegacyRecordEntity> {
  public static final Column<Integer> idColumn = new Column<>(LegacyRecordEntity.class, "_id");
  public static final Column<Integer> timeColumn = new Column<>(LegacyRecordEntity.class, "time");

  public LegacyRecordTable(Database db) {
    super(db);
  }

  @Override public Class<LegacyRecordEntity> getModelClass() {
    return LegacyRecordEntity.class;
  }

  @Override public LegacyRecordEntity createNewModel() {
    return new LegacyRecordEntity();
  }

  @Override public Number getId(LegacyRecordEntity m) {
    return m.id;
  }

  @Override public void setId(LegacyRecordEntity m, Number id) {
    m.id = id.intValue();
  }

  @Override public String getTableName() {
    return "`record`";
  }

  /**
   * time is the only placeholder here, so the id comes from AUTOINCREMENT.
   */
  @Override public String getInsertSql() {
    return "INSERT INTO `record`(`time`) VALUES (?)";
  }

  @Override public String getInsertWithIdSql() {
    return "INSERT INTO `record`(`_id`,`time`) VALUES (?,?)";
  }

  @Override public String getUpdateSql() {
    return "UPDATE `record` SET `_id`=?,`time`=? WHERE `_id`=?";
  }

  @Override public String getCreationSql() {
    return "CREATE TABLE IF NOT EXISTS `record`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL ON CONFLICT FAIL)";
  }

  @Override public void bindValuesAt(StatementBinder s, LegacyRecordEntity m, int start) {
    // time goes at index start + 1: start 0 fills the single slot of getInsertSql, and start 1
    // fills slot 2 of the two-slot statements.
    s.bindLong(start + 1, m.time);
  }

  @Override public void bindId(StatementBinder s, LegacyRecordEntity m) {
    s.bindLong(1, m.id);
    bindValuesAt(s, m, 1);
  }

  @Override public void bindInsert(StatementBinder s, LegacyRecordEntity m) {
    bindId(s, m);
    // Binds id at 1, time at 2 and id again at 3, the layout of getUpdateSql, where the last id
    // selects the row.
    s.bindLong(3, m.id);
  }

  @Override public void loadFromCursor(Cursor2 c, LegacyRecordEntity m) {
    m.id = c.getInt("_id");
    // time falls back to 0 when the cursor has no value for it.
    m.time = c.getIntOrDefault("time", 0);
  }

  @Override public boolean exists(LegacyRecordEntity m, Filter filter) {
    // An id of 0 or less counts as not stored and returns false without querying.
    return m.id > 0
        && QueryBuilder.selectCountOf().from(LegacyRecordEntity.class).where(getPrimaryCondition(m)).hasData(filter);
  }

  @Override public Query2 getPrimaryCondition(LegacyRecordEntity m) {
    return Query2.create().and(idColumn.eq(m.id));
  }
}
