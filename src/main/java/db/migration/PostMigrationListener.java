package db.migration;

import f0.a_2;

/**
 * Receives an a_2 database handle, the same type VersionedMigration.migrate is given.
 */
public interface PostMigrationListener {
  void onPostMigrate(a_2 database);
}
