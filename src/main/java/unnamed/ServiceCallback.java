package unnamed;

/**
 * Interfaz que declara los métodos que deben implementar los objetos que vayan a recibir los resultados de los consultas
 * de los web services.
 */
public interface ServiceCallback {
    /**
     * In the tasks that call back here, e is null on success. On failure the result arguments are
     * null and e holds the error.
     */
    public void onStopsLocated(Route[] stops, double longitude, double latitude, Exception e);
    public void onStreetsLoaded(String[] names, String[] descriptions, boolean[] crossings, Route[][] stops, double[] x, double[] y, Exception e);
    public void onLineListLoaded(BusLine[][] lines, Exception e);
    public void onLineLoaded(BusLine line, Exception e);
    public void onArrivalsLoaded(String[] lines, boolean[] heads, String[] destinations, int[][] arrivals, Exception e);
    public void onStopsLoaded(Route[] stops, Exception e);
}
