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
    public void onStreetsLoaded(String[] labels, String[] ids, boolean[] selections, Route[][] stops, double[] x, double[] y, Exception e);
    public void onLineListLoaded(BusLine[][] routes, Exception e);
    public void onLineLoaded(BusLine route, Exception e);
    public void onArrivalsLoaded(String[] errors, boolean[] hasTimes, String[] routes, int[][] arrivals, Exception e);
    public void onStopsLoaded(Route[] stops, Exception e);
}
