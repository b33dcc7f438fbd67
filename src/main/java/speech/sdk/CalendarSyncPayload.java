package speech.sdk;

/**
 * The whole calendar for a newer watch, as one JSON message: the events JSON and the reminders
 * JSON of the events that have alarms.
 */
public class CalendarSyncPayload {
    private String events;
    private String attendees;

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public String getAttendees() {
        return attendees;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }
}
