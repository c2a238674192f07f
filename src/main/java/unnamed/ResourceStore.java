package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.IOException;
import java.io.InputStream;

/**
 * Clase mas general para el acceso de un recurso en el lado cliente.
 *
 * Abstract class that represents a resource store.
 *
 * <p>The generic ResourceStore class defines all known generic methods for accessing the data
 * stored in a file, RMS or any other place.</p>
 */
public abstract  class ResourceStore
{
    /**
     * Subclasses switch on this value to decide how they open, read and close the resource.
     */
    protected int resourceType;

    /** almacena el modo en el que se abrio el archivo */
    protected int mode;

    /** almacena false si esta cerrado el archivo */
    private boolean opened;


    /**
     * Constructor que guarda el tipo de recurso y pone el recurso a cerrado
     * @param resourceType
     */
    public ResourceStore(int resourceType)
    {
        this.resourceType = resourceType;
        this.opened = false;
    }


    /**
     * Abre el recurso en el modo indicado.
     * @param mode Modo de apertura.
     */
    public final void open(int mode)
    {
        // Opening twice raises an IOException, which is rethrown undeclared. Mode and opened are
        // set only after doOpen succeeds, so a failed open leaves the store closed.
        try
        {
            if (!this.opened)
            {
                this.doOpen(mode);
                this.mode = mode;
                this.opened = true;
            }
            else
            {
                throw new IOException("No se ha podido abrir el almac\u00e9n porque ya estaba abierto.");
            }
        }
        // Las excepciones se relanzan sin envolverlas.
        catch (IOException ioe)
        {
            throw rethrow(ioe);
        }
    }


    /**
     * Abre el recurso segun el tipo. Este método debe lanzar
     * IOException si se produce cualquier tipo de error inherente al abrir
     * el fichero (archivo inexistente, permisos, etc).
     */
    protected abstract void doOpen(int mode) throws IOException;


    /**
     * Cierra un recurso.
     * @throws IOException Si no se ha podido cerrar el almacen.
     */
    public final void close()
    {
        // A second close only logs a warning and does not throw.
        if (this.opened)
        {
            this.doClose();
            this.opened = false;
        }
        else
        {
            Debug.logMessage(1, "Warning: Almacen.cerrar(): el almacen ya estaba cerrado.");
        }
    }


    /** Cierra el recurso segun el tipo. */
    protected abstract void doClose();


    /**
     * Obtiene un inputStream para leer directamente del recurso como si fuera un fichero.
     * @return Un inputStream para leer del recurso que se haya abierto en modo cargar.
     */
    public abstract InputStream getInputStream();


    /**
     * Devuelve el valor de un campo en formato tipo string.
     * @return El valor de un campo en formato tipo string.
     *
     * Read a string from the opened resource as a string.
     */
    public abstract String readString();


    /**
    * Devuelve el valor de un campo en formato tipo int.
    * @return El valor de un campo en formato tipo int.
    */
    public abstract int readInt();


    /**
    * Devuelve el valor de un campo en formato tipo boolean.
    * @return El valor de un campo en formato tipo boolean.
    */
    public abstract boolean readBoolean();


    /**
     * Devuelve el valor de un campo almacenado en hexadecimal.
     * @return El valor del campo como entero.
     */
    public final int readHex()
    {
        // Leer el valor en formato hexadecimal.
        return Integer.parseInt(this.readString().toLowerCase(), 16);
    }


    /** Relanza la excepción sin necesidad de declararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Never returns normally; callers write "throw rethrow(...)" so the compiler sees the
        // branch end.
        throw (T) thrown;
    }
}
