// Stand-in for javax.microedition.location.Location (JSR-179) so the MIDlet runs in MicroEmulator;
// only the members GpsLocator calls. A fix without coordinates is invalid.
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
