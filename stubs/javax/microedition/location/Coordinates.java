// Stand-in for javax.microedition.location.Coordinates (JSR-179) so the MIDlet runs in MicroEmulator;
// only the members GpsLocator calls.
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
