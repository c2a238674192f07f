// Stand-in for javax.microedition.location.LocationProvider (JSR-179) so the MIDlet runs in MicroEmulator;
// only the members GpsLocator calls. Fixes come from the system property gps.position ("lat,lon";
// "invalid" or any value not of that form gives an invalid fix; "none" gives no provider; unset gives
// 40.42,-3.70), delivered from another thread one second after setLocationListener and then every
// interval seconds, until the listener is set to null or reset() is called (both allowed from inside
// locationUpdated).
package javax.microedition.location;

public class LocationProvider {
    private static final double DEFAULT_LATITUDE = 40.42;
    private static final double DEFAULT_LONGITUDE = -3.70;

    private LocationListener listener;
    // Bumped by every setLocationListener and reset, so an older delivery thread stops.
    private int generation;

    LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return "none".equals(System.getProperty("gps.position")) ? null : new LocationProvider();
    }

    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        final int run;
        synchronized (this) {
            this.listener = listener;
            run = ++generation;
        }
        if (listener == null) {
            return;
        }
        final long period = (interval > 0 ? interval : 1) * 1000L;
        new Thread() {
            public void run() {
                long delay = 1000L;
                while (true) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    LocationListener target;
                    synchronized (LocationProvider.this) {
                        if (run != generation) {
                            return;
                        }
                        target = LocationProvider.this.listener;
                    }
                    // Called outside the lock, so the listener may stop this provider from inside.
                    target.locationUpdated(LocationProvider.this, readLocation());
                    delay = period;
                }
            }
        }.start();
    }

    public void reset() {
        synchronized (this) {
            listener = null;
            generation++;
        }
    }

    private static Location readLocation() {
        String value = System.getProperty("gps.position");
        if (value == null) {
            return new Location(new QualifiedCoordinates(DEFAULT_LATITUDE, DEFAULT_LONGITUDE, 0.0f, Float.NaN, Float.NaN));
        }
        try {
            int comma = value.indexOf(',');
            double latitude = Double.parseDouble(value.substring(0, comma).trim());
            double longitude = Double.parseDouble(value.substring(comma + 1).trim());
            return new Location(new QualifiedCoordinates(latitude, longitude, 0.0f, Float.NaN, Float.NaN));
        } catch (RuntimeException e) {
            return new Location(null);
        }
    }
}
