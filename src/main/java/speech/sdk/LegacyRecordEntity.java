package speech.sdk;

/**
 * Row of the record table of the schema before version 6, emptied by MigrationFromV5.
 */
class LegacyRecordEntity {
  int id;
  int time;
}
