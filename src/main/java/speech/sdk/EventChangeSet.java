package speech.sdk;

import java.util.List;

/**
 * Edits made on the watch to the phone's calendar: moved events (old and new times) and changed
 * reminders (old and new minutes).
 */
public class EventChangeSet {
    public static class EventChange {
        public long eventId;
        public long lastStartTime;
        public long lastEndTime;
        public String lastDuration;
        public long updateStartTime;
        public long updateEndTime;
    }

    public static class ReminderChange {
        public int reminderId;
        public int lastMinutes;
        public int updateMinutes;
    }

    private List<EventChange> eventChanges;
    private List<ReminderChange> reminderChanges;

    public List<EventChange> getEventChanges() {
        return eventChanges;
    }

    public void setEventChanges(List<EventChange> eventChanges) {
        this.eventChanges = eventChanges;
    }

    public List<ReminderChange> getReminderChanges() {
        return reminderChanges;
    }

    public void setReminderChanges(List<ReminderChange> reminderChanges) {
        this.reminderChanges = reminderChanges;
    }
}
