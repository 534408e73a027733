// Stand-in for the Batch push SDK (com.batch.android.Batch): no push service is reached; it records what is set
// (the config, the small notification icon, the saved user identifier) for tests to read.
package com.batch.android;

import android.graphics.Bitmap;

public final class Batch {
    private static Config config;

    private Batch() {}

    public static void setConfig(Config config) { Batch.config = config; }

    /** Test-only: the config set. */
    public static Config getConfig() { return config; }

    public static final class Push {
        private static int smallIconResourceId;

        private Push() {}

        public static void setSmallIconResourceId(int resId) { smallIconResourceId = resId; }
        public static void setLargeIcon(Bitmap icon) {}

        /** Test-only: what was set. */
        public static int getSmallIconResourceId() { return smallIconResourceId; }
    }

    public static final class User {
        private static String identifier;

        private User() {}

        public static Editor editor() { return new Editor(); }

        /** Test-only: the identifier last saved through editor().setIdentifier(..).save(). */
        public static String getIdentifier() { return identifier; }

        public static final class Editor {
            private String pending;
            private boolean set;

            public Editor setIdentifier(String identifier) {
                pending = identifier;
                set = true;
                return this;
            }

            public void save() { if (set) User.identifier = pending; }
        }
    }
}
