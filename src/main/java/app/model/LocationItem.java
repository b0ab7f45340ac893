package app.model;

/**
 * A place attached to an item (ass_location row, or the calendar provider's event location).
 */
public class LocationItem {
    public String title;
    public String rowId;
    public double latitude;
    public double longitude;
    public String date;

    public LocationItem(String title, String rowId, double latitude, double longitude, String date) {
        this.title = title;
        this.rowId = rowId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
    }
}
