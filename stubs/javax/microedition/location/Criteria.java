// Stand-in for javax.microedition.location.Criteria (JSR-179) so the MIDlet runs in MicroEmulator;
// only the members GpsLocator calls. The stand-in provider meets any criteria.
package javax.microedition.location;

public class Criteria {
    private boolean costAllowed = true;

    public Criteria() {
    }

    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }
}
