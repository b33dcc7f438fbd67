// Stand-in for Google Play services' com.google.android.gms.fitness.data.Session (not served).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {
    private String name;
    private String identifier;
    private String description;
    private String activity;
    private long startTimeMillis;
    private long endTimeMillis;
    private long activeTimeMillis;

    public static class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            session.startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            session.endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit timeUnit) {
            session.activeTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        /**
         * Nothing is checked here: a session with no start time, or with an end before its start,
         * is accepted. Play services rejects these with IllegalStateException.
         */
        public Session build() {
            return session;
        }
    }
}
