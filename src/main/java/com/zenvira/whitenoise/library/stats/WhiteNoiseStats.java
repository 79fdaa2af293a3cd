/*
 * Holds the plain data record for one scene's play statistics, which WhiteNoiseDatabase stores as
 * one row and reads back. The record has no behaviour beyond setting flag bits, checking the two
 * required fields and formatting itself for logs.
 */
package com.zenvira.whitenoise.library.stats;

import java.util.Locale;

/**
 * Listening statistics records.
 */
public class WhiteNoiseStats {

    /** One play record of a scene: plays, total and still-to-upload minutes, and its session. */
    public static class StatsItem {
        public String id;
        public String name;
        public String date;
        public String updated;
        public int type;
        public int color;
        public int flags;
        public int rating;
        public long plays;
        public long total;
        public long upload;
        public long minutes;

        /**
         * Sets the bits of flag with OR, so adding the same flag twice changes nothing and the
         * flags already set are kept.
         */
        public void addFlag(int flag) {
            flags |= flag;
        }

        /** A record needs the scene id and the time it was updated. */
        public boolean valid() {
            // Empty strings count as missing, the same as null.
            return id != null && id.length() > 0 && updated != null && updated.length() > 0;
        }

        public String describe() {
            // Locale.US keeps the numbers in ASCII digits; a null name or date prints as "null".
            return String.format(Locale.US, "%s (%s) plays: %d total: %d upload: %d minutes: %d date: %s", name, id, plays, total, upload, minutes, date);
        }
    }
}
