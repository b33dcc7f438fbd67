/*
 * Maps StepRecord objects to the `steps` SQLite table. It defines the columns, builds the create,
 * insert and update SQL, binds record fields to statement placeholders and reads them back from
 * cursors. Binding relies on placeholder positions matching the column order in each SQL string. A
 * column change must therefore be made in the SQL builders, bindFieldsAt, bindUpdateValues,
 * readRecord and the column list together.
 */
package speech.sdk;

/**
 * Class Table StepTable.
 */
public final class StepTable extends BaseDao<StepRecord> {

  /** Column steps. */
  public static final Column<Integer> columnSteps;
  /** Column flag. */
  public static final Column<Integer> columnFlag;
  /** Column _id. */
  public static final Column<Integer> columnId;
  /** Column time. */
  public static final Column<Integer> columnTime;
  /** Column record_time. */
  public static final Column<Integer> columnRecordTime;
  /** Column distance. */
  public static final Column<Integer> columnDistance;
  /** Column account. */
  public static final Column<String> columnAccount;
  /** Column duration. */
  public static final Column<Integer> columnDuration;

  static {
    columnId = new Column<>(StepRecord.class, "_id");
    columnSteps = new Column<>(StepRecord.class, "steps");
    columnFlag = new Column<>(StepRecord.class, "flag");
    columnTime = new Column<>(StepRecord.class, "time");
    columnRecordTime = new Column<>(StepRecord.class, "record_time");
    columnDistance = new Column<>(StepRecord.class, "distance");
    columnAccount = new Column<>(StepRecord.class, "account");
    columnDuration = new Column<>(StepRecord.class, "duration");
  }

  /**
   * This array must stay below the static block, because static initializers run in textual order
   * and the column fields would still be null before it.
   */
  public static final ColumnDef[] columns =
      { columnId, columnSteps, columnFlag, columnTime,
          columnRecordTime, columnDistance, columnAccount, columnDuration };

  public StepTable(final Database db) {
    super(db);
  }

  @Override
  public final Class<StepRecord> getRecordClass() {
    return StepRecord.class;
  }

  /**
   * Creates a new StepRecord.
   *
   * @return StepRecord
   */
  public final StepRecord createRecord() {
    return new StepRecord();
  }

  public final void setId(final StepRecord record, final Number id) {
    record.id = id.intValue();
  }

  public final Number getId(final StepRecord record) {
    return record.id;
  }

  @Override
  public final String getTableName() {
    // The backquoted name is reused by every SQL builder in this class.
    return "`steps`";
  }

  @Override
  public final String getInsertSql() {
    // _id is left out, so its seven placeholders start at steps and SQLite's AUTOINCREMENT assigns
    // the key.
    final StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ");
    sb.append(getTableName());
    sb.append("(");
    sb.append("`steps`,");
    sb.append("`flag`,");
    sb.append("`time`,");
    sb.append("`record_time`,");
    sb.append("`distance`,");
    sb.append("`account`,");
    sb.append("`duration`");
    sb.append(") VALUES (?,?,?,?,?,?,?)");
    return sb.toString();
  }

  @Override
  public final String getInsertSqlWithId() {
    // The id is given explicitly, which makes eight placeholders: _id first, then the seven
    // fields.
    final StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ");
    sb.append(getTableName());
    sb.append("(");
    sb.append("`_id`,");
    sb.append("`steps`,");
    sb.append("`flag`,");
    sb.append("`time`,");
    sb.append("`record_time`,");
    sb.append("`distance`,");
    sb.append("`account`,");
    sb.append("`duration`");
    sb.append(") VALUES (?,?,?,?,?,?,?,?)");
    return sb.toString();
  }

  @Override
  public final String getUpdateSql() {
    final StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ");
    sb.append(getTableName());
    sb.append(" SET ");
    // _id is rewritten with placeholder 1 and matched with placeholder 9, so bindUpdateValues
    // binds the id twice.
    sb.append("`_id`=?,");
    sb.append("`steps`=?,");
    sb.append("`flag`=?,");
    sb.append("`time`=?,");
    sb.append("`record_time`=?,");
    sb.append("`distance`=?,");
    sb.append("`account`=?,");
    sb.append("`duration`=?");
    sb.append(" WHERE ");
    sb.append("`_id`=?");
    return sb.toString();
  }

  @Override
  public final Mapper<StepRecord> createMapper() {
    return new RecordMapper<>();
  }

  public final void bindFieldsAt(StatementBinder s, StepRecord model, int index) {
    // index is the slot before the first field because binder positions are 1-based; with index 1,
    // steps lands at 2 and duration at 8.
    s.bindInt(index + 1, model.steps);
    s.bindInt(index + 2, model.flag);
    s.bindInt(index + 3, model.time);
    s.bindInt(index + 4, model.recordTime);
    s.bindInt(index + 5, model.distance);
    s.bindString(index + 6, model.account);
    s.bindInt(index + 7, model.duration);
  }

  public final void bindInsertValues(StatementBinder inserter, StepRecord model) {
    // These eight bindings fit the placeholder layout of getInsertSqlWithId.
    inserter.bindInt(1, model.id);
    bindFieldsAt(inserter, model, 1);
  }

  public final void bindUpdateValues(StatementBinder updater, StepRecord model) {
    updater.bindInt(1, model.id);
    updater.bindInt(2, model.steps);
    updater.bindInt(3, model.flag);
    updater.bindInt(4, model.time);
    updater.bindInt(5, model.recordTime);
    updater.bindInt(6, model.distance);
    updater.bindString(7, model.account);
    updater.bindInt(8, model.duration);
    updater.bindInt(9, model.id);
  }

  public final void readRecord(Cursor2 c, StepRecord record) {
    // _id, steps and account are read directly, while the other integer columns go through
    // getIntOrDefault with a default of 0.
    record.id = c.getInt("_id");
    record.steps = c.getInt("steps");
    record.flag = c.getIntOrDefault("flag", 0);
    record.time = c.getIntOrDefault("time", 0);
    record.recordTime = c.getIntOrDefault("record_time", 0);
    record.distance = c.getIntOrDefault("distance", 0);
    record.account = c.getString("account");
    record.duration = c.getIntOrDefault("duration", 0);
  }

  public final boolean matchesRecord(StepRecord instance, Filter query) {
    // An id of zero or below is treated as not yet stored, and the method returns false without
    // querying.
    if (instance.id <= 0) {
      return false;
    }
    return QueryBuilder.selectCount()
        .from(StepRecord.class)
        .where(buildIdQuery(instance))
        .hasData(query);
  }

  public final Query2 buildIdQuery(StepRecord instance) {
    final Query2 group = Query2.newGroup();
    group.and(columnId.eq(instance.id));
    return group;
  }

  @Override
  public final String getCreateTableSql() {
    final StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE IF NOT EXISTS ");
    sb.append(getTableName());
    sb.append("(");
    sb.append("`_id` INTEGER PRIMARY KEY AUTOINCREMENT,");
    // Under ON CONFLICT FAIL, a NULL here aborts the statement with an error while keeping rows it
    // already changed; account alone may be NULL.
    sb.append(" `steps` INTEGER NOT NULL ON CONFLICT FAIL,");
    sb.append(" `flag` INTEGER NOT NULL ON CONFLICT FAIL,");
    sb.append(" `time` INTEGER NOT NULL ON CONFLICT FAIL,");
    sb.append(" `record_time` INTEGER NOT NULL ON CONFLICT FAIL,");
    sb.append(" `distance` INTEGER NOT NULL ON CONFLICT FAIL,");
    sb.append(" `account` TEXT,");
    sb.append(" `duration` INTEGER NOT NULL ON CONFLICT FAIL");
    sb.append(")");
    return sb.toString();
  }
}
