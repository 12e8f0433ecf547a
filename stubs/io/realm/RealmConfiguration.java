// Stand-in for io.realm.RealmConfiguration (Realm Java 10): the settings the app gives its databases.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RealmConfiguration {
    /** Renamed path (the database is kept in memory under this name). */
    public final String c_3;
    final String name;
    final byte[] key;
    final long schemaVersion;
    final List<Object> modules;
    final Object migration;
    final boolean allowWritesOnUiThread;
    /**
     * Real Realm lets the builder change this setting; here it is always true, and the builder has
     * no setter for it.
     */
    final boolean allowQueriesOnUiThread = true;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.c_3 = "memory:" + builder.name;
        this.key = builder.key;
        this.schemaVersion = builder.schemaVersion;
        this.modules = Collections.unmodifiableList(new ArrayList<>(builder.modules));
        this.migration = builder.migration;
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    public String getRealmFileName() {
        return name;
    }

    /**
     * Real Realm returns the absolute path of the database file; here the path is the name
     * prefixed with "memory:".
     */
    public String getPath() {
        return c_3;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public byte[] getEncryptionKey() {
        return key;
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private final List<Object> modules = new ArrayList<>();
        private Object migration;
        private boolean allowWritesOnUiThread;

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            this.key = key;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modules.clear();
            modules.add(baseModule);
            modules.addAll(Arrays.asList(additionalModules));
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder migration(t0_2 migration) {
            this.migration = migration;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            this.allowWritesOnUiThread = allow;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
