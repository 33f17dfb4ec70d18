/*
 * Base for one database schema step: subclasses implement migrate to move the schema from
 * startVersion to endVersion.
 */
package db.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class VersionedMigration {
  public final int startVersion;

  public final int endVersion;

  public VersionedMigration(int startVersion, int endVersion) {
    this.startVersion = startVersion;
    this.endVersion = endVersion;
  }

  public abstract void migrate(SupportSQLiteDatabase db);
}
