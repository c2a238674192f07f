// Stand-in for javax.microedition.location.LocationException (JSR-179) so the MIDlet runs in MicroEmulator;
// TextUtils.soportaGPS probes it by name.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
