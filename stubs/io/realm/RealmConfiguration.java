// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.io.File;

/** Names a store (one in-memory store per file name) and carries its schema version and migration. */
public class RealmConfiguration {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean deleteRealmIfMigrationNeeded;
    private final Realm.Transaction initialData;
    private final File directory;

    private RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
        deleteRealmIfMigrationNeeded = b.deleteRealmIfMigrationNeeded;
        initialData = b.initialData;
        directory = b.directory;
    }

    public String getRealmFileName() { return name; }

    public String getPath() { return new File(directory, name).getPath(); }

    public File getRealmDirectory() { return directory; }

    public long getSchemaVersion() { return schemaVersion; }

    public RealmMigration getMigration() { return migration; }

    public boolean shouldDeleteRealmIfMigrationNeeded() { return deleteRealmIfMigrationNeeded; }

    Realm.Transaction getInitialDataTransaction() { return initialData; }

    public boolean isReadOnly() { return false; }

    @Override
    public String toString() { return "RealmConfiguration(" + name + ", schemaVersion " + schemaVersion + ")"; }

    public static class Builder {
        private String name = DEFAULT_REALM_NAME;
        private long schemaVersion = 0;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;
        private Realm.Transaction initialData;
        /**
         * Realm defaults to the app's files directory; this stub uses a relative folder and never
         * creates it.
         */
        private File directory = new File("realm-in-memory");

        /**
         * Unlike Realm, this Builder needs no prior Realm.init call.
         */
        public Builder() {
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            name = filename;
            return this;
        }

        public Builder directory(File directory) {
            // Realm also rejects a path that is an existing file or a directory it cannot create
            // or write; this stub checks only for null.
            if (directory == null) throw new IllegalArgumentException("Non-null 'dir' required.");
            this.directory = directory;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            initialData = transaction;
            return this;
        }

        // Accepted and ignored: the stand-in is always in memory and has no file, key or threads rules.
        public Builder inMemory() { return this; }

        /**
         * Realm throws for a key that is null or not 64 bytes long; this stub accepts any key.
         */
        public Builder encryptionKey(byte[] key) { return this; }

        public Builder allowWritesOnUiThread(boolean allow) { return this; }

        public Builder allowQueriesOnUiThread(boolean allow) { return this; }

        public Builder compactOnLaunch() { return this; }

        public Builder modules(Object baseModule, Object... additionalModules) { return this; }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
