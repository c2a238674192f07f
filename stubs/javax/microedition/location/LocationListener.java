// Stand-in for javax.microedition.location.LocationListener (JSR-179) so the MIDlet runs in MicroEmulator;
// GpsLocator implements it.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
