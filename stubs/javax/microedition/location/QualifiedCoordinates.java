// Stand-in for javax.microedition.location.QualifiedCoordinates (JSR-179) so the MIDlet runs in MicroEmulator;
// nothing reads the accuracies, so they are not kept.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
    }
}
