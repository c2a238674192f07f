package unnamed;

/**
 * Línea de autobús tal como la devuelven los web services: identificador, nombre, las dos
 * cabeceras, la dirección y, si los trae, los horarios por tipo de día.
 */
public final class BusLine {
    private String id;
    private String name;
    private String firstTerminus;
    private String secondTerminus;
    private boolean forward;
    /** Tipos de día; null si la línea no trae horarios. */
    private String[] dayTypes;
    /**
     * Four tables indexed [day type][direction]; each (day type, direction) cell of the timetable
     * is built from the four values at that position.
     */
    private String[][][] times;

    public BusLine(String id, String name, String firstTerminus, String secondTerminus, boolean forward) {
        this.id = id;
        this.name = name;
        this.firstTerminus = firstTerminus;
        this.secondTerminus = secondTerminus;
        this.forward = forward;
    }

    public BusLine(String id, String name, String firstTerminus, String secondTerminus, boolean forward,
            String[] dayTypes, String[][] times1, String[][] times2, String[][] times3, String[][] times4) {
        this(id, name, firstTerminus, secondTerminus, forward);
        this.dayTypes = dayTypes;
        this.times = new String[][][] {times1, times2, times3, times4};
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getFirstTerminus() {
        return this.firstTerminus;
    }

    public final String getSecondTerminus() {
        return this.secondTerminus;
    }

    public final boolean isForward() {
        return this.forward;
    }

    public final String[] getDayTypes() {
        return this.dayTypes;
    }

    /**
     * Horarios de la línea, uno por tipo de día y dirección (columna 0: primera cabecera), o null
     * si la línea no trae horarios. Cada horario es "t1 - t2" + separator + "t3 - t4".
     */
    public final String[][] getTimetable(String separator) {
        if (this.dayTypes == null) {
            return null;
        }
        String[][] timetable = new String[this.times[0].length][];
        for (int i = 0; i < timetable.length; i++) {
            timetable[i] = new String[this.times[0][i].length];
            for (int j = 0; j < timetable[i].length; j++) {
                timetable[i][j] = this.times[0][i][j] + " - " + this.times[1][i][j] + separator
                        + this.times[2][i][j] + " - " + this.times[3][i][j];
            }
        }
        return timetable;
    }
}
