package unnamed;

/**
 * Línea de autobús de un tramo de una ruta: su nombre y sus dos cabeceras.
 */
public final class LegLine {
    private String lineName;
    private String startName;
    private String endName;

    public LegLine(String lineName, String startName, String endName) {
        this.lineName = lineName;
        this.startName = startName;
        this.endName = endName;
    }

    public final String getLineName() {
        return this.lineName;
    }

    public final String getStartName() {
        return this.startName;
    }

    public final String getEndName() {
        return this.endName;
    }
}
