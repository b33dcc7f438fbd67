package speech.sdk;

/**
 * The health database (HealthDbMigrations): its tables and, by the version they lead to, its
 * migrations. Registers itself and its tables with the holder that creates it.
 */
public final class DatabaseRegistrar2 extends Database {
    public DatabaseRegistrar2(DatabaseHolder holder) {
        holder.putDatabase(HealthDbMigrations.class, this);
        addTable(holder, new SummaryTable(this));
        addTable(holder, new SectionTable(this));
        addTable(holder, new StepTable(this));
        addTable(holder, new CalorieTable(this));
        addTable(holder, new HeartRateTable(this));
        addTable(holder, new LegacyRecordTable(this));
        addMigration(2, new HealthDbMigrations.StepsColumnMigration());
        addMigration(2, new HealthDbMigrations.HeartRateMigration());
        addMigration(2, new HealthDbMigrations.CalorieMigration());
        addMigration(3, new HealthDbMigrations.StepsTableMigration());
        addMigration(6, new HealthDbMigrations.MigrationFromV5());
    }

    @Override
    public String getName() {
        return "health";
    }

    @Override
    public int getVersion() {
        return 6;
    }
}
