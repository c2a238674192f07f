package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Paradas favoritas del usuario, guardadas en un record store con un registro por parada
 * (identificador, nombre, nombre corto, coordenadas y url).
 */
public final class Favorites {

    private static final String STORE_NAME = "_EMT_FAVORITOS";

    public static void add(Route stop) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, stop.getId());
            writeString(out, stop.getName());
            writeString(out, stop.getShortName());
            out.writeDouble(stop.getLatitude());
            out.writeDouble(stop.getLongitude());
            writeString(out, stop.getUrl());
            out.close();
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
            Debug.logMessage(1, "Favoritos.agregar(): error al guardar la parada.");
            Debug.logException(1, e);
        } finally {
            close(store);
        }
    }

    public static void remove(String id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record ids are never reused, so the loop runs over every id handed out so far.
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                Route stop = read(store, recordId);
                if (stop != null && stop.getId().equals(id)) {
                    store.deleteRecord(recordId);
                }
            }
        } catch (Exception e) {
            Debug.logMessage(1, "Favoritos.eliminar(): error al borrar la parada.");
            Debug.logException(1, e);
        } finally {
            close(store);
        }
    }

    public static boolean contains(String id) {
        if (id == null) {
            return false;
        }
        Route[] stops = getAll();
        for (int i = 0; i < stops.length; i++) {
            if (id.equals(stops[i].getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Las paradas en el orden en que se guardaron; un array vacío si no hay ninguna o si el
     * record store no se puede leer.
     */
    public static Route[] getAll() {
        Vector stops = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                Route stop = read(store, recordId);
                if (stop != null) {
                    stops.addElement(stop);
                }
            }
        } catch (Exception e) {
            Debug.logMessage(1, "Favoritos.obtenerTodas(): error al leer las paradas.");
            Debug.logException(1, e);
        } finally {
            close(store);
        }
        Route[] list = new Route[stops.size()];
        stops.copyInto(list);
        return list;
    }

    /*
     * Lee la parada del registro indicado; null si el registro se ha borrado.
     */
    private static Route read(RecordStore store, int recordId) throws Exception {
        byte[] record;
        try {
            record = store.getRecord(recordId);
        } catch (InvalidRecordIDException e) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        String id = readString(in);
        String name = readString(in);
        String shortName = readString(in);
        double x = in.readDouble();
        double y = in.readDouble();
        String url = readString(in);
        in.close();
        // The stop's lines are not kept.
        return new Route(id, name, shortName, x, y, url, (Vector) null);
    }

    // null se guarda como un indicador sin texto.
    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Ignorar.
            }
        }
    }
}
