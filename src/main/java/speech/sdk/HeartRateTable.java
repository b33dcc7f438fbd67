/*
 * Maps HeartRateEntity onto the heart_rate table for BaseDao: SQL text for create, insert and
 * update, parameter binding, cursor loading and an id-based primary condition. The three bind
 * methods fill different statements: bindValuesAt with start 0 fills the four parameters of
 * getInsertSql, bindId the five of getInsertWithIdSql, and bindInsert the six of getUpdateSql.
 */
package speech.sdk;

/**
 * Table of HeartRateEntity, the heart rates of the schema before version 6.
 */
public final class HeartRateTable extends BaseDao<HeartRateEntity> {
  public static final Column<Integer> idColumn = new Column<>(HeartRateEntity.class, "_id");
  public static final Column<Integer> heartRateColumn = new Column<>(HeartRateEntity.class, "heart_rate");
  public static final Column<Integer> flagColumn = new Column<>(HeartRateEntity.class, "flag");
  /**
   * Holds seconds, as HeartRateStore converts to and from milliseconds.
   */
  public static final Column<Integer> timeColumn = new Column<>(HeartRateEntity.class, "time");
  public static final Column<String> accountColumn = new Column<>(HeartRateEntity.class, "account");

  public HeartRateTable(Database db) {
    super(db);
  }

  @Override public Class<HeartRateEntity> getModelClass() {
    return HeartRateEntity.class;
  }

  @Override public HeartRateEntity createNewModel() {
    return new HeartRateEntity();
  }

  @Override public Number getId(HeartRateEntity m) {
    return m.id;
  }

  @Override public void setId(HeartRateEntity m, Number id) {
    // intValue drops the high bits of an id beyond int range.
    m.id = id.intValue();
  }

  @Override public String getTableName() {
    return "`heart_rate`";
  }

  @Override public String getInsertSql() {
    return "INSERT INTO `heart_rate`(`heart_rate`,`flag`,`time`,`account`) VALUES (?,?,?,?)";
  }

  @Override public String getInsertWithIdSql() {
    return "INSERT INTO `heart_rate`(`_id`,`heart_rate`,`flag`,`time`,`account`) VALUES (?,?,?,?,?)";
  }

  @Override public String getUpdateSql() {
    return "UPDATE `heart_rate` SET `_id`=?,`heart_rate`=?,`flag`=?,`time`=?,`account`=? WHERE `_id`=?";
  }

  @Override public String getCreationSql() {
    // A null in a NOT NULL ON CONFLICT FAIL column fails the statement; only account may be null.
    return "CREATE TABLE IF NOT EXISTS `heart_rate`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `heart_rate` INTEGER NOT NULL ON CONFLICT FAIL, `flag` INTEGER NOT NULL ON CONFLICT FAIL, `time` INTEGER NOT NULL ON CONFLICT FAIL, `account` TEXT)";
  }

  /**
   * start is the number of parameters bound before: start 0 fills 1 to 4, start 1 fills 2 to 5.
   */
  @Override public void bindValuesAt(StatementBinder s, HeartRateEntity m, int start) {
    s.bindLong(start + 1, m.heartRate);
    s.bindLong(start + 2, m.flag);
    s.bindLong(start + 3, m.time);
    s.bindStringOrNull(start + 4, m.account);
  }

  @Override public void bindId(StatementBinder s, HeartRateEntity m) {
    // The id at 1 and the four values at 2 to 5.
    s.bindLong(1, m.id);
    bindValuesAt(s, m, 1);
  }

  @Override public void bindInsert(StatementBinder s, HeartRateEntity m) {
    bindId(s, m);
    // After bindId's five SET values, parameter 6 is the WHERE `_id`.
    s.bindLong(6, m.id);
  }

  @Override public void loadFromCursor(Cursor2 c, HeartRateEntity m) {
    m.id = c.getInt("_id");
    // A null column reads as 0.
    m.heartRate = c.getIntOrDefault("heart_rate", 0);
    m.flag = c.getIntOrDefault("flag", 0);
    m.time = c.getIntOrDefault("time", 0);
    m.account = c.getString("account");
  }

  @Override public boolean exists(HeartRateEntity m, Filter filter) {
    // An id of 0 or less counts as never saved, so no query runs; otherwise a row with this id
    // must exist.
    return m.id > 0
        && QueryBuilder.selectCountOf().from(HeartRateEntity.class).where(getPrimaryCondition(m)).hasData(filter);
  }

  @Override public Query2 getPrimaryCondition(HeartRateEntity m) {
    return Query2.create().and(idColumn.eq(m.id));
  }
}
