package unnamed;

import java.util.Vector;

/**
 * A Route gets its lines in one of two ways: resolved in the Vector constructor, or as ids that
 * are looked up later in resolveLines(). Only those two places build lineNames.
 */
public final class Route {
    private String id;
    private String name;
    private String shortName;
    private double latitude;
    private double longitude;
    private String url;
    private BusLine[] lines;
    /** Identificadores de las líneas de la parada. */
    private String[] lineIds;
    /** Nombres de las líneas de la parada, separados por comas y espacios. */
    private String lineNames;
    
    private boolean circular;
    private int order;

    public Route(String id, String name, String shortName, double latitude, double longitude, String url, Vector lines) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
              
        // A null Vector gives an empty array, so after this constructor lines is never null.
        if (lines == null)
            this.lines = new BusLine[0];
        else {
            this.lines = new BusLine[lines.size()];
            lines.copyInto(this.lines);
        }
        // Names are joined with ", " and the last one has no separator, so A, B, C gives "A, B,
        // C". With no lines the text comes from WhereAmIScreen.getText(41).
        if (this.lines.length > 0) {
        	this.lineNames = "";
	        for (int i = 0; i < this.lines.length - 1; i++)
	            lineNames += this.lines[i].getName() + ", ";
	        lineNames += this.lines[this.lines.length - 1].getName();
        } else
        	this.lineNames = WhereAmIScreen.getText(41);
    }

    /**
     * Constructor con los identificadores de las líneas; las líneas se resuelven después con resolveLines().
     */
    public Route(String id, String name, String shortName, double latitude, double longitude, String url, String[] lineIds) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
        // Here lines and lineNames stay null until resolveLines() runs.
        this.lineIds = lineIds;
    }

    public Route(String id, String name, double latitude, double longitude, boolean circular, int order) {
        // The (Vector) cast chooses the first constructor, which turns the null into an empty
        // lines array.
        this(id, name, null, latitude, longitude, null, (Vector) null);
          
        this.circular = circular;
        this.order = order;
    }
    
    /**
     * Resuelve las líneas a partir de una lista de BusLine.
     */
    public final void resolveLines(Vector allLines) {
        // This needs the lineIds constructor. Lines follow lineIds order, the first line in
        // allLines with the same id is taken, and an id with none there is left out.
        Vector found = new Vector();
        for (int i = 0; i < this.lineIds.length; i++) {
            // Ids are compared as ints, so "07" matches "7". An id that is not numeric throws
            // NumberFormatException.
            int lineId = Integer.parseInt(this.lineIds[i]);
            for (int line = 0; line < allLines.size(); line++) {
                if (Integer.parseInt(((BusLine) allLines.elementAt(line)).getId()) == lineId){
                    found.addElement(allLines.elementAt(line));
                    break;
                }
            }
        }
        this.lines = new BusLine[found.size()];
        found.copyInto(this.lines);
        // Unlike the constructor, an empty line list gives "" here.
        this.lineNames = "";
        if (lines.length > 0) {
	        for (int i = 0; i < this.lines.length - 1; i++)
	            lineNames += this.lines[i].getName() + ", ";
	        lineNames += this.lines[this.lines.length - 1].getName();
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

    public final BusLine[] getLines() {
        return this.lines;
    }
    
    public final String getLineNames() {
        return this.lineNames;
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
