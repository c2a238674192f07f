package unnamed;

import java.util.Vector;

/**
 * A Route gets its stops in one of two ways: resolved in the Vector constructor, or as ids that
 * are looked up later in resolveStops(). Only those two places build stopNames.
 */
public final class Route {
    private String id;
    private String name;
    private String shortName;
    private double latitude;
    private double longitude;
    private String url;
    private BusLine[] stops;
    /** Identificadores de las paradas de la ruta. */
    private String[] stopIds;
    /** Nombres de las paradas de la ruta, separados por comas y espacios. */
    private String stopNames;
    
    private boolean circular;
    private int order;

    public Route(String id, String name, String shortName, double latitude, double longitude, String url, Vector stops) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
              
        // A null Vector gives an empty array, so after this constructor stops is never null.
        if (stops == null)
            this.stops = new BusLine[0];
        else {
            this.stops = new BusLine[stops.size()];
            stops.copyInto(this.stops);
        }
        // Names are joined with ", " and the last one has no separator, so A, B, C gives "A, B,
        // C". With no stops the text comes from WhereAmIScreen.getText(41).
        if (this.stops.length > 0) {
        	this.stopNames = "";
	        for (int i = 0; i < this.stops.length - 1; i++)
	            stopNames += this.stops[i].getName() + ", ";
	        stopNames += this.stops[this.stops.length - 1].getName();
        } else
        	this.stopNames = WhereAmIScreen.getText(41);
    }

    /**
     * Constructor con los identificadores de las paradas; las paradas se resuelven después con resolveStops().
     */
    public Route(String id, String name, String shortName, double latitude, double longitude, String url, String[] stopIds) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
        // Here stops and stopNames stay null until resolveStops() runs.
        this.stopIds = stopIds;
    }

    public Route(String id, String name, double latitude, double longitude, boolean circular, int order) {
        // The (Vector) cast chooses the first constructor, which turns the null into an empty
        // stops array.
        this(id, name, null, latitude, longitude, null, (Vector) null);
          
        this.circular = circular;
        this.order = order;
    }
    
    /**
     * Resuelve las paradas a partir de una lista de BusLine.
     */
    public final void resolveStops(Vector existingStops) {
        // This needs the stopIds constructor. Stops follow stopIds order, the first stop in
        // existingStops with the same id is taken, and an id with none there is left out.
        Vector found = new Vector();
        for (int i = 0; i < this.stopIds.length; i++) {
            // Ids are compared as ints, so "07" matches "7". An id that is not numeric throws
            // NumberFormatException.
            int stopId = Integer.parseInt(this.stopIds[i]);
            for (int stop = 0; stop < existingStops.size(); stop++) {
                if (Integer.parseInt(((BusLine) existingStops.elementAt(stop)).getId()) == stopId){
                    found.addElement(existingStops.elementAt(stop));
                    break;
                }
            }
        }
        this.stops = new BusLine[found.size()];
        found.copyInto(this.stops);
        // Unlike the constructor, an empty stop list gives "" here.
        this.stopNames = "";
        if (stops.length > 0) {
	        for (int i = 0; i < this.stops.length - 1; i++)
	            stopNames += this.stops[i].getName() + ", ";
	        stopNames += this.stops[this.stops.length - 1].getName();
        }
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final String getUrl() {
        return this.url;
    }

    public final BusLine[] getStops() {
        return this.stops;
    }
    
    public final String getStopNames() {
        return this.stopNames;
    }
    
    public final String getShortName(){
    	return this.shortName;
    }
    
    public final boolean isCircular(){
    	return this.circular;
    }
    
    public final int getOrder(){
    	return this.order;
    }
}
