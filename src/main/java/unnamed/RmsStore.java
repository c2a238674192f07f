package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ModuleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
* Clase que contiene los métodos para abrir y cerrar almacenes RMS.
* @see javax.microedition.rms.RecordStore
* <p><strong>Las escrituras en el RMS se hacen finalmente a través de un
* ByteArrayOutputStream intermedio que almacena los datos de un sólo record. Sólo se
* realiza una escritura (setRecord o addRecord) en el método cerrar.</strong></p>
*/
public final class RmsStore extends ResourceStore implements DataWriter
{
   /** Nombre del recordStore *.*/
   private String storeName;

   /** Número del record correspondiente al contenido de este almacén. */
   private int recordId;

   /**
    * Vector que contiene los nombres de todos los recordStore que están abiertos.
    * @see RecordStore
    */
   private static Vector openNames;
    /**
     * openNames and openStores are parallel. Each open RmsStore adds one entry to both, so a name
     * appears once per open instance. The record store is closed only when its last name entry is
     * gone.
     */
    static
    {
        RmsStore.openNames = new Vector();
    }

    /**
     * Vector que contiene todos los recordStore que están abiertos.
     * @see RecordStore
     */
    private static Vector openStores;
    static
    {
        RmsStore.openStores = new Vector();
    }

    /**
     * RecordStore, para acceder o escribir en los datos.
     * @see RecordStore
     */
    private RecordStore recordStore;

    /** InputStream con los datos sacados del RecordStore */
    private InputStream input;

   /** DataInputStream para obtener los datos uno a uno. */
   private DataInputStream dataInput;

   /**
   * ByteArrayOutputStream que se usará en modo guardar, creándose una vez y siendo llamados
   * sus escritores por cada método de escritura.
   */
    private ByteArrayOutputStream buffer;

    /**
    * DataOutputStream que se usará en modo guardar, creándose una vez y siendo llamados
    * sus escritores por cada método de escritura.
    */
    private DataOutputStream dataOutput;


    /**
     * Crear el almacén RMS con un tipo de datos, un nombre del almacén RMS y un
     * número de record concretos.
     * @param dataType Tipo de datos (ver {@link ResourceStore}).
     * @param storeName Nombre del almacén RMS.
     * @param recordNum Número del record, de 1..n.
     */
    public RmsStore(int dataType, String storeName, int recordNum)
    {
        super(dataType);
        this.storeName = storeName;
        // Counted from 1. It may change in doClose when the store fills and the data moves to a
        // new store.
        this.recordId = recordNum;
    }


    /**
     * Abre el recordStore con el nombre dado en el constructor y comprueba que exista el nº de record pedido
     * @param modo Tipo de apertura de fichero: 0 lectura, 1 escritura.
     * @throws IOException cuando se produce un error al abrir el RMS solicitado o algunos de sus record.
     */
    protected final void doOpen(int modo) throws IOException
    {
        byte[] datos;
        int indexOpen;

        try
        {
            // Mirar si ya está abierto para reutilizarlo.
            if ((indexOpen = RmsStore.openNames.indexOf(this.storeName)) == -1)
            {
                // Abrir el RMS.
                this.recordStore = RecordStore.openRecordStore(this.storeName, modo == 1);
            }
            else
            {
                // Utilizar el mismo RMS ya abierto.
                this.recordStore = (RecordStore) RmsStore.openStores.elementAt(indexOpen);
            }

            Debug.logMessage(3, "AlmacenRMS.abrir2: modo=" + modo + " nombreRecordStore=" + this.storeName + " numRecord=" + this.recordId + " recordStore.getSizeAvailable()=" + this.recordStore.getSizeAvailable());

            // Añadir el nombre de RMS y el store object a
            // las listas de RMSs abiertos en este instante.
            RmsStore.openNames.addElement(this.storeName);
            RmsStore.openStores.addElement(recordStore);

            if (modo == 0)
            {
                // The whole record is loaded into memory. getRecord returns null for a record with
                // no data, such as the placeholders ensureRecord adds. Type 0 reads through
                // dataInput; other types use the raw input.
                if ((datos = this.recordStore.getRecord(this.recordId)) == null)
                {
                    throw new IOException("El record no tiene datos (RecordStore.getRecord ha devuelto null).");
                }

                if (super.resourceType == 0)
                {
                    this.dataInput = new DataInputStream(new ByteArrayInputStream (datos));
                }
                else
                {
                    this.input = new ByteArrayInputStream (datos);
                }
            }
            else if (modo == 1)
            {
                // Crear el único BAOS utilizado por todos los escritores.
                this.buffer = new ByteArrayOutputStream();

                // crear el DOS sobre dicho BAOS.
                if (super.resourceType == 0)
                {
                    this.dataOutput = new DataOutputStream(this.buffer);
                }
            }
        }
        catch (RecordStoreException rse)
        {
            throw new IOException("Error al abrir el almacen RMS (record store=" + this.storeName + ";record=" + this.recordId + "): " + rse);
        }
    }


    /**
     * Cierra el recordStore abierto en el momento en que se llame a este método.<br/>
     * @throws IOException cuando se produce un error al cerrar el RMS.
     */
    protected final void doClose()
    {
        byte[] datos;

        try
        {
            try
            {
                if (this.mode == 0)
                {
                    // Almacén de lectura, cerrar los streams.
                    if (super.resourceType == 0)
                    {
                        this.dataInput.close();
                        this.dataInput = null;
                    }
                    else
                    {
                        this.input.close();
                        this.input = null;
                    }
                }
                else if (this.mode == 1)
                {
                    // Almacén de escritura: escribir todos los datos que se han
                    // acumulado en el BAOS de una sola vez y cerrar el BAOS.
                    datos = this.buffer.toByteArray();

                    Debug.logMessage(3, "AlmacenRMS.cerrar2: modo escritura tipoDatos=" + super.resourceType + " recordStore=" + this.storeName + " numRecord=" + this.recordId + " getNumRecords()=" + this.recordStore.getNumRecords());

                    try
                    {
                        // addRecord always takes the next free id, so it is used only when recordId
                        // is not yet taken. Example: with next id 3 and recordId 5, ensureRecord
                        // adds empty records 3 and 4, then addRecord writes 5.
                        if (this.recordStore.getNextRecordID() <= this.recordId)
                        {
                            // Antes de añadir records (ya que puede haber huecos), hay que asegurarse de que existen los records anteriores.
                            if (this.recordStore.getNextRecordID() < this.recordId)
                            {
                                ensureRecord(this.storeName, this.recordId - 1);
                            }

                            // Escribir datos en el siguiente record.
                            this.recordStore.addRecord(datos, 0, datos.length);
                        }
                        else
                        {
                            // Reemplazar los datos existentes sobreescribiendo.
                            this.recordStore.setRecord(this.recordId, datos, 0, datos.length);
                        }
                    }
                    catch (RecordStoreFullException rsfe)
                    {
                        // The data moves to a new store named by the next counter. Example:
                        // counter 7 gives store "8", record 1. The counter is saved, and
                        // updateRecord maps the old location to the new one.
                        int[] counters;

                        // Cerrar el almacén lleno si nadie más lo tiene abierto.
                        RmsStore.openNames.removeElement(this.storeName);
                        RmsStore.openStores.removeElement(recordStore);
                        if (RmsStore.openNames.indexOf(this.storeName) == -1)
                        {
                            // Cerrar RMS.
                            recordStore.closeRecordStore();
                        }

                        // El record store está lleno, utilizar otro.
                        // Guardar la antigua ubicación para actualizar la referencia.
                        String oldStoreName = this.storeName;
                        int oldRecordNum = this.recordId;

                        // Crear un nuevo record store.
                        counters = MediaResourceStore.getCounters();
                        this.storeName = String.valueOf(++counters[0]);
                        this.recordId = 1;
                        MediaResourceStore.setCounters(counters[0], 2);

                        this.recordStore = RecordStore.openRecordStore(this.storeName, true);

                        // Añadir los nombres de los almacenes abiertos.
                        RmsStore.openNames.addElement(this.storeName);
                        RmsStore.openStores.addElement(recordStore);

                        // In a brand-new store the next id is 1, so the data is added. If that
                        // name already held records, record 1 is overwritten instead.
                        if (this.recordStore.getNextRecordID() == this.recordId)
                        {
                            // Nuevo record: escribir datos en el siguiente record.
                            this.recordStore.addRecord(datos, 0, datos.length);
                        }
                        else
                        {
                            // Reemplazar los datos existentes sobreescribiendo.
                            this.recordStore.setRecord(this.recordId, datos, 0, datos.length);
                        }

                        // Actualizar la referencia a la nueva ubicación.
                        MediaResourceStore.updateRecord(oldStoreName, oldRecordNum, this.storeName, this.recordId);

                        Debug.logMessage(3, "AlmacenRMS.cerrar2(): el record store actual se ha llenado y se ha creado uno nuevo: nombreRecordStore=" + this.storeName + " numRecord=" + this.recordId);
                    }

                    // The streams are closed only after their bytes have been written to the
                    // record.
                    if (super.resourceType == 0)
                    {
                        this.dataOutput.close();
                        this.dataOutput = null;
                    }

                    this.buffer.close();
                    this.buffer = null;
                }

                Debug.logMessage(5, "AlmacenRMS.cerrar2: modo=" + this.mode + " tipoDatos=" + super.resourceType + " recordStore=" + this.storeName + " numRecord=" + this.recordId + " recordStore.getSizeAvailable()=" + this.recordStore.getSizeAvailable());

                // Quitar el almacén de las listas de abiertos.
                RmsStore.openNames.removeElement(this.storeName);
                RmsStore.openStores.removeElement(recordStore);
                if (RmsStore.openNames.indexOf(this.storeName) == -1)
                {
                    // Cerrar RMS.
                    recordStore.closeRecordStore();
                }

                recordStore = null;
            }
            catch (RecordStoreFullException rsfe)
            {
                Debug.logMessage(1, "AlmacenRMS.cerrar2: modo=" + this.mode + " tipoDatos=" + super.resourceType + " recordStore=" + this.storeName + " numRecord=" + this.recordId);
                Debug.logException(1, rsfe);

                // Los datos no se han escrito: quitar el almacén de las listas de abiertos y avisar del fallo.
                RmsStore.openNames.removeElement(this.storeName);
                RmsStore.openStores.removeElement(recordStore);
                try
                {
                    if (RmsStore.openNames.indexOf(this.storeName) == -1)
                    {
                        recordStore.closeRecordStore();
                    }
                }
                catch (RecordStoreException rse)
                {
                    // Ignorar: se informa del fallo de escritura.
                }

                recordStore = null;
                throw new IOException(rsfe.getMessage());
            }
            catch (RecordStoreException rse)
            {
                throw new IOException(rse.getMessage());
            }
            catch (NullPointerException npe)
            {
                throw new IOException(npe.getMessage());
            }
        }
        catch (IOException ioe)
        {
            throw rethrow(ioe);
        }
    }


    /**
    * Obtiene un inputStream para leer directamente del recurso como si fuera un fichero.
    * @return Un inputStream para leer del recurso que se haya abierto en modo cargar.
    */
    public final InputStream getInputStream()
    {
        return this.input;
    }


    /**
     * Devuelve el valor de un campo en formato tipo string.
     * @return El valor de un campo en formato tipo string.
     * Lee un string usando el método {@link DataInputStream#readUTF()}.
     * Utility method for reading a string using readUTF.
     */
    public final String readString()
    {
	    String element;
	    try
	    {
		    // Valid only for type 0 in read mode; dataInput is null otherwise. Reads the modified
		    // UTF-8 format that writeString produces.
		    element = this.dataInput.readUTF();
		    Debug.logMessage(5, "AlmacenRMS.leerTexto(): " + element);
	    }
	    catch (IOException e)
	    {
		    throw rethrow(e);
	    }

        return element;
    }


    /**
     * Devuelve el valor de un campo en formato tipo int.
     * @return El valor de un campo en formato tipo int.
     * Lee un entero usando el método {@link DataInputStream#readInt()}.
     * Utility method for reading an integer.
     */
    public final int readInt()
    {
        int element;
        try
        {
            element = this.dataInput.readInt();
            Debug.logMessage(5, "AlmacenRMS.leerEntero(): " + element);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }

        return element;
    }


    /**
     * Devuelve el valor de un campo en formato tipo boolean.
     * @return El valor de un campo en formato tipo boolean.
     */
    public final boolean readBoolean()
    {
        boolean element;

        try
        {
            element = this.dataInput.readBoolean();
            Debug.logMessage(5, "AlmacenRMS.leerEntero(): " + element);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }

        return element;
    }


    public final OutputStream getOutputStream()
    {
        // For type 0 this is the buffer under dataOutput. Bytes written here and through the write
        // methods interleave in call order.
        return this.buffer;
    }


     /**
     * Escribe en un fichero un string en formato string.
     * @param element El string que se va a escribir.
     * Escribe un string usando el método {@link DataOutputStream#writeUTF(String)}.
     * Utility method for writing a string using writeUTF.
     */
   public final void writeString(String element)
   {
       try
       {
           Debug.logMessage(5, "AlmacenRMS.escribirTexto(): " + element);
           // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
           this.dataOutput.writeUTF(element);
       }
       catch (IOException e)
       {
           throw rethrow(e);
       }
   }


    /**
     * Escribe en un fichero <code>element</code> usando {@link DataOutputStream#writeInt(int)}
     * @param element
     */
   public final void writeInt(int element)
   {
        try
        {
            Debug.logMessage(5, "AlmacenRMS.escribirEntero(): " + element);
            this.dataOutput.writeInt(element);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }
   }


    /**
     * @param element
     * @see #writeInt
     */
    public final void writeBoolean(boolean element)
    {
        try
        {
            Debug.logMessage(5, "AlmacenRMS.escribirBooleano(): " + element);
            this.dataOutput.writeBoolean(element);
        }
        catch (IOException e)
        {
            throw rethrow(e);
        }
    }


    /**
     * Escribe en un fichero un array de enteros.
     * @param dataEntera
     */
    public final void writeIntArray(int dataEntera[])
    {
        // The array is stored as a single string, which readers split back with
        // ModuleManager.parseIntList.
        this.writeString(ModuleManager.joinIntList(dataEntera));
    }


    public final void writeStringArray(String dataString[])
    {
        this.writeString(ModuleManager.joinStringList(dataString));
    }


    /**
     * Escribe en un fichero un int con formato como numero Hexadecimal
     * @param element
     */
    public final void writeHex(int element)
    {
        // Example: 255 gives "ff". A negative value keeps its sign, such as -1 giving "-1", so
        // readHex parses it back.
        this.writeString(Integer.toString(element, 16));
    }


    /**
     * @return Indica si el RMS especificado existe o no. Comprobar si un almacen RMS existe de forma rápida.
     */
    public static boolean exists(String rmsName)
    {
        String[] datosString;

        // listRecordStores returns null when no record stores exist, not an empty array.
        if ((datosString = RecordStore.listRecordStores()) == null)
        {
            return false;
        }

        for (int i = 0; i < datosString.length; i++)
        {
            if (datosString[i].equals(rmsName))
            {
                // En la lista, luego existe.
                return true;
            }
        }

        // No lo ha encontrado.
        return false;
    }


    /**
     * Crea el número de record especificado si no existe, dejándolo vacío.
     * @param storeName
     * @param recordId
     */
    public static void ensureRecord(String storeName, int recordId)
    {
        RecordStore rs = null;

        try
        {
            // The store is created if missing. Empty records are added until the next id passes
            // recordId. Example: next id 3 and recordId 4 adds records 3 and 4. Existing records
            // stay unchanged.
            // A store an RmsStore holds open is used and left open, as doOpen shares it.
            int open = RmsStore.openNames.indexOf(storeName);
            rs = open == -1 ? RecordStore.openRecordStore(storeName, true) : (RecordStore) RmsStore.openStores.elementAt(open);

            // Mientras el siguiente record no sea el que me interesa se añadiran.
            while (rs.getNextRecordID() <= recordId)
            {
                rs.addRecord(null, 0, 0);
            }

            if (open == -1) rs.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            throw rethrow(rse);
        }
    }


    /**
     * Borra un número de record del RMS especificado.
     * @param rmsName
     * @param recordId
     */
    public static void deleteRecord(String rmsName, int recordId)
    {
        try
        {
            // A missing store is created empty first, then deleteRecord fails with a
            // RecordStoreException, which is rethrown.
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);
            rs.deleteRecord(recordId);
            rs.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            throw rethrow(rse);
        }
    }


    /**
     * Borrar el RecordStore especificado, forzando su posible cierre por si estuviera abierto.
     * Si el almacén no se encuentra al abrirlo, se registra el fallo.
     * @param rmsName Nombre del RMS.
     */
    public static void deleteStore(String rmsName)
    {
        if (exists(rmsName))
        {
            try
            {
                try
                {
                    // The store can vanish between exists and this open. That case is logged and
                    // not thrown.
                    RecordStore rs = RecordStore.openRecordStore(rmsName, false);

                    // Intentar forzar el cierre del RecordStore con varios close.
                    try
                    {
                        // Each open must be matched by a close before deleteRecordStore can
                        // succeed. Up to 10 closes are tried, and the loop stops early once the
                        // store reports it is no longer open.
                        for (int i = 0; i < 10; i++)
                        {
                            rs.closeRecordStore();
                        }
                    }
                    catch (RecordStoreNotOpenException rsnoe)
                    {
                        // Ignorar.
                    }

                    // Borrar completamente el record store.
                    RecordStore.deleteRecordStore(rmsName);
                }
                catch (RecordStoreNotFoundException rsnfe)
                {
                    Debug.logMessage(1, "AlmacenRMS.borrarRMS: el record store " + rmsName + " no existe.");
                    Debug.logException(1, rsnfe);
                }
            }
            catch (RecordStoreException rse)
            {
                throw rethrow(rse);
            }
        }
    }


    /** Relanza la excepción sin necesidad de declararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
