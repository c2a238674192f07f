/*
 * Holds the result of a route search: header id, line names, sections, line ids, segments and a
 * polyline URL, read through getters.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import java.util.Vector;

/**
 * Result of a route search, holding the header data, sections, line ids, segments and a polyline
 * URL. Several constructor arguments are only logged.
 */
public final class RouteData {

    private String routeId;
    private String lineNames;
    private Vector sections;
    /**
     * Package-visible with no getter, so other classes in the package read it directly.
     */
    String[] lineIds;
    private Route[][] segments;
    private String polylineUrl;

    public RouteData(String idDescripcion, String idLineas, String descriptionDate, String descriptionInitTime, String descriptionEstimateTimeArrival, String transfers, String lineNames, Vector sections, String[] lineIds, Route[][] segments, String urlPolylineSeccionesPie) {
        // The id comes from idLineas; idDescripcion is only logged.
        this.routeId = idLineas;
        this.lineNames = lineNames;
        this.sections = sections;
        this.lineIds = lineIds;
        this.segments = segments;
        this.polylineUrl = urlPolylineSeccionesPie;
        // sections must not be null, because this log line calls its toString().
        Debug.logMessage(5, "RouteData: IdDescripcion=" + idDescripcion + " IdLineas=" + idLineas + " DescriptionDate=" + descriptionDate + " DescriptionInitTime=" + descriptionInitTime + " DescriptionEstimateTimeArrival=" + descriptionEstimateTimeArrival + " Transfers=" + transfers + " LongJourney=" + lineNames + " Sectiones=" + sections.toString() + " urlPolylineSeccionesPie=" + urlPolylineSeccionesPie);
    }

    public final String getHeader() {
        // Line names are followed directly by label 41, with no separator between them.
        return this.routeId + "\n" + this.lineNames +RouteFinderScreen.labelFor(41);
    }

    public final Vector getSections() {
        return this.sections;
    }

    public final Route[][] getSegments() {
        return this.segments;
    }

    public final String getPolylineUrl() {
        return this.polylineUrl;
    }
}
