package db.migration;

import f0.a_2;

public abstract class VersionedMigration {
  public final int startVersion;

  public final int endVersion;

  /**
   * Both versions are stored as given. Nothing here checks that endVersion exceeds startVersion.
   */
  public VersionedMigration(int startVersion, int endVersion) {
    this.startVersion = startVersion;
    this.endVersion = endVersion;
  }

  public abstract void migrate(a_2 db);
}
