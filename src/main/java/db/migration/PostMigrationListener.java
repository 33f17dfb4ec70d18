package db.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Receives an a_2 database handle, the same type VersionedMigration.migrate is given.
 */
public interface PostMigrationListener {
  void onPostMigrate(SupportSQLiteDatabase database);
}
