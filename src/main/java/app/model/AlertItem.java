/*
 * Immutable value for one alert row, handed from the database to the alert screens. All four
 * fields are strings, the id included, and nothing here checks them for null or format.
 */
package app.model;

/** One failed login: the alert row's id, the intruder photo's path, the time and the PIN that was tried. */
public class AlertItem {
    private final String id;
    private final String path;
    private final String dateTime;
    private final String pin;

    public AlertItem(String id, String path, String dateTime, String pin) {
        this.id = id;
        this.path = path;
        this.dateTime = dateTime;
        this.pin = pin;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getPin() {
        return pin;
    }
}
