package db.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Receives a SupportSQLiteDatabase handle, the same type VersionedMigration.migrate is given.
 */
public interface PostMigrationListener {
  void onPostMigrate(SupportSQLiteDatabase database);
}
