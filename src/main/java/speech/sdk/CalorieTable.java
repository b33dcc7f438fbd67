/*
 * Maps CalorieEntity objects to the calorie SQLite table through column definitions, fixed SQL
 * strings and statement binding. The Object-typed BaseDao overrides cast to CalorieEntity and
 * delegate to typed overloads, so any other model type throws ClassCastException. Each bind method
 * fills the placeholders of one SQL string in order: bindValuesAt with a start of 0 fills
 * getInsertSql, bindId fills getInsertWithIdSql, and bindInsert fills getUpdateSql. loadFromCursor
 * reads columns by name, so their order in the result does not matter.
 */
package speech.sdk;

public final class CalorieTable extends BaseDao {
  public static final Column<Integer> idColumn = new Column<Integer>(CalorieEntity.class, "_id");
  public static final Column<Integer> calorieColumn = new Column<Integer>(CalorieEntity.class, "calorie");
  public static final Column<Integer> flagColumn = new Column<Integer>(CalorieEntity.class, "flag");
  public static final Column<Integer> timeColumn = new Column<Integer>(CalorieEntity.class, "time");
  public static final Column<String> accountColumn = new Column<String>(CalorieEntity.class, "account");

  /**
   * Every column in table order, id first; keep it in step with getCreationSql when adding a
   * column.
   */
  public static final ColumnDef[] allColumns = new ColumnDef[]{idColumn, calorieColumn, flagColumn, timeColumn, accountColumn};

  @Override public Number getId(Object model) {
    return getRowId((CalorieEntity) model);
  }

  @Override public void setId(Object model, Number id) {
    setRowId((CalorieEntity) model, id);
  }

  @Override public void bindId(StatementBinder s, Object model) {
    bindId(s, (CalorieEntity) model);
  }

  @Override public void bindValuesAt(StatementBinder s, Object model, int start) {
    bindValuesAt(s, (CalorieEntity) model, start);
  }

  @Override
  public void loadFromCursor(Cursor2 cursor, Object model) {
    loadFromCursor(cursor, (CalorieEntity) model);
  }

  @Override public boolean exists(Object model, Filter filter) {
    return exists((CalorieEntity) model, filter);
  }

  @Override public Query2 getPrimaryCondition(Object model) {
    return getPrimaryCondition((CalorieEntity) model);
  }

  @Override public void bindInsert(StatementBinder s, Object model) {
    bindInsert(s, (CalorieEntity) model);
  }

  @Override public Object createNewModel() {
    return newEntity();
  }

  public CalorieTable(Database db) {
    super(db);
  }
  @Override public final Class<CalorieEntity> getModelClass() {
    return CalorieEntity.class;
  }

  public final CalorieEntity newEntity() {
    return new CalorieEntity();
  }
  public final void setRowId(CalorieEntity m, Number value) {
    m.rowId = value.intValue();
  }

  public final Number getRowId(CalorieEntity m) {
    return m.rowId;
  }
  @Override public final Mapper<CalorieEntity> createListModelLoader() {
    return new RecordMapper<CalorieEntity>();
  }

  /**
   * Writes the four non-id values at positions start+1 to start+4, so a start of 0 fills 1 to 4
   * and a start of 1, as bindId uses, fills 2 to 5. A null account is bound as SQL NULL, which the
   * account column allows.
   */
  public final void bindValuesAt(StatementBinder s, CalorieEntity m, int start) {
    s.bindLong(start + 1, m.calorie);
    s.bindLong(start + 2, m.flag);
    s.bindLong(start + 3, m.time);
    s.bindStringOrNull(start + 4, m.account);
  }

  public final void bindId(StatementBinder s, CalorieEntity m) {
    s.bindLong(1, m.rowId);
    bindValuesAt(s, m, 1);
  }

  /**
   * Binds six positions: the five SET values with id first, then the id again for the WHERE
   * clause, which is the placeholder layout of getUpdateSql.
   */
  public final void bindInsert(StatementBinder s, CalorieEntity m) {
    s.bindLong(1, m.rowId);
    s.bindLong(2, m.calorie);
    s.bindLong(3, m.flag);
    s.bindLong(4, m.time);
    s.bindStringOrNull(5, m.account);
    s.bindLong(6, m.rowId);
  }

  /**
   * flag and time fall back to 0, like the DEFAULT 0 that CalorieMigration gives those columns
   * when adding them to an older table.
   */
  public final void loadFromCursor(Cursor2 c, CalorieEntity m) {
    m.rowId = c.getInt("_id");
    m.calorie = c.getInt("calorie");
    m.flag = c.getIntOrDefault("flag", 0);
    m.time = c.getIntOrDefault("time", 0);
    m.account = c.getString("account");
  }

  /**
   * Returns false without querying when rowId is 0 or below, which is the value a new entity has
   * before it is saved.
   */
  public final boolean exists(CalorieEntity m, Filter filter) {
    return m.rowId > 0
            && QueryBuilder.selectCountOf().from(CalorieEntity.class).where(getPrimaryCondition(m)).hasData(filter);
  }

  public final Query2 getPrimaryCondition(CalorieEntity m) {
    Query2 q = Query2.create();
    q.and(idColumn.eq(m.rowId));
    return q;
  }
  @Override public final String getTableName() {
  	return "`calorie`";
  }
	@Override public final String getInsertSql() {
	  return "INSERT INTO `calorie`(`calorie`,`flag`,`time`,`account`) VALUES (?,?,?,?)";
	}
	@Override public final String getInsertWithIdSql() {
	  return "INSERT INTO `calorie`(`_id`,`calorie`,`flag`,`time`,`account`) VALUES (?,?,?,?,?)";
	}
	@Override public final String getUpdateSql() {
	  return "UPDATE `calorie` SET `_id`=?,`calorie`=?,`flag`=?,`time`=?,`account`=? WHERE `_id`=?";
	}
	/**
	 * SQLite AUTOINCREMENT ids start at 1, so a stored row always has the positive rowId that
	 * exists requires.
	 */
	@Override public final String getCreationSql() {
	  return "CREATE TABLE IF NOT EXISTS `calorie`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `calorie` INTEGER NOT NULL ON CONFLICT FAIL, `flag` INTEGER NOT NULL ON CONFLICT FAIL, `time` INTEGER NOT NULL ON CONFLICT FAIL, `account` TEXT)";
	}
}
