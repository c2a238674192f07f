/*
 * Obtains a single GPS fix for one BaseModule at a time through the JSR-179 location API.
 * requestLocation claims the static listener slot, gets a provider that may incur cost, and
 * registers the single shared instance for updates. locationUpdated passes a valid fix's latitude
 * and longitude to the waiting module and then calls stopLocation, which detaches and resets the
 * provider and frees the slot. An invalid fix is reported as -1, -1 with the error flag, and the
 * slot stays claimed so updates keep arriving.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class GpsLocator implements LocationListener {
  private static LocationProvider locationProvider;
  private static GpsLocator gps;
  private static BaseModule listener;

  /**
   * Returns false when another module holds the slot or no provider can be obtained; in the second
   * case the slot is cleared again.
   */
  public static boolean requestLocation(BaseModule screen) {
    System.out.println("GPS.obtenerUbicacion: moduloListener=" + screen + " GPS.moduloListener=" + listener);
    // The same module asking again keeps its claim and succeeds without registering twice.
    if (screen == listener) {
      return true;
    } else if (screen == listener || listener == null) {
      listener = screen;
      System.out.println("gps=" + gps);
      if (gps == null) {
        gps = new GpsLocator();
      }

      System.out.println("gps=" + gps);

      try {
        System.out.println("1");
        Criteria criteria = new Criteria();
        System.out.println("2");
        criteria.setCostAllowed(true);
        locationProvider = LocationProvider.getInstance(criteria);
        System.out.println("locationProvider=" + locationProvider);

        // A null provider means none meets the criteria.
        if (locationProvider == null) {
          listener = null;
          return false;
        } else {
          // Asks for updates every 50 seconds, with a 10-second timeout, accepting fixes up to 5
          // seconds old.
          locationProvider.setLocationListener(gps, 50, 10, 5);
          System.out.println("3");
          return true;
        }
      } catch (Exception exception) {
        Debug.logMessage(1, "GPS: error al obtener el LocationProvider.");
        Debug.logException(1, exception);
        listener = null;
        return false;
      }
    } else {
      Debug.logMessage(1, "GPS.obtenerUbicacion(): otro modulo ya esta esperando una ubicacion: " + screen);
      return false;
    }
  }

  public final void locationUpdated(LocationProvider locationProvider, Location location) {
    if (listener != null) {
      Debug.logMessage(3, "GPS.locationUpdated() isValid=" + location.isValid() + " locationProvider=" + locationProvider);
      if (location.isValid() && locationProvider != null) {
        Coordinates coordinates = location.getQualifiedCoordinates();
        BaseModule target = listener;
        double latitude = coordinates.getLatitude();
        double longitude = coordinates.getLongitude();
        coordinates.getAltitude();
        target.onLocation(latitude, longitude, false);
        // Stopping after the first valid fix makes each request one-shot, and it frees the slot
        // for another module.
        stopLocation();
        Debug.logMessage(3, "GPS.locationUpdated() longitud=" + coordinates.getLongitude() + " latitud=" + coordinates.getLatitude());
      } else {
        Debug.logMessage(1, "GPS.locationProvider: se ha obtenido una ubicacion invalida.");
        listener.onLocation(-1.0, -1.0, true);
      }

    }
  }

  /**
   * With no provider registered, this only clears the listener slot.
   */
  public static void stopLocation() {
    if (locationProvider != null) {
      locationProvider.setLocationListener(null, 0, 0, 0);
      locationProvider.reset();
      locationProvider = null;
    }
    listener = null;

  }

  public final void providerStateChanged(LocationProvider locationProvider, int newState) {
    Debug.logMessage(1, "GPS.providerStateChanged: newState=" + newState + "(AVAILABLE=" + 1 + " OUT_OF_SERVICE=" + 3 + " TEMPORARILY_UNAVAILABLE=" + 2 + ")");
  }
}
