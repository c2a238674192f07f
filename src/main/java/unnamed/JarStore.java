package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gestor de lectura de archivos contenidos en el JAR.
 */
public final class JarStore extends ResourceStore
{
    /** ruta del archivo dentro del JAR */
    private String path;

    /**
     * Set for every type this class opens. For type 0 it is also the source of the reader.
     */
    private InputStream input;

    private ConfigTextReader reader;

    /**
     * One flag per entry of ServerConfig.serverUrls, at the same index.
     */
    private static boolean validated[];

    /**
     * saveValidated writes only when this is true. initValidated and clearValidated set it, but
     * loadValidated does not.
     */
    private static boolean listLoaded;



    public JarStore(int resourceType, String path)
    {
        super(resourceType);
        this.path = path;
    }


    /**
     * Abre el fichero especificado en el constructor.
     * @param modo Modo de apertura del fichero
     * @exception IOException
     * Si se produce cualquier error de lectura (inexistencia del fichero, permisos,
     * etc) se devolverá una excepción.
     */
    protected final void doOpen(int modo) throws IOException
    {
        // getResourceAsStream returns null rather than throwing when the resource is missing, so
        // the null check turns that into an IOException. Type 0 adds a text reader, and types 1 to
        // 3 give a raw stream.
        Debug.logMessage(5, "AlmacenJAR.abrir2: modo=" + modo + " tipoRecurso=" + super.resourceType + " path=" + this.path);

        switch (super.resourceType)
        {
            case 0:

                // Abrir el recurso.
                this.input = this.getClass().getResourceAsStream(path);

                // Si es nulo, error al abrir el fichero.
                if (this.input == null)
                {
                    throw new IOException("AlmacenJAR.abrir2: el fichero " + this.path + " no existe en el JAR o ha ocurrido un error de entrada salida.");
                }

                // Construir el ConfigTextReader sobre dicho canal de entrada.
                this.reader = new ConfigTextReader(input);

            break;

            case 1:
            case 2:
            case 3:

                // Abrir el recurso.
                this.input = this.getClass().getResourceAsStream(path);

                // Si es nulo, error al abrir el fichero.
                if (this.input == null)
                {
                    throw new IOException("AlmacenJAR.abrir2: el fichero " + this.path + " no existe en el JAR o ha ocurrido un error de entrada salida.");
                }

            break;
        }
    }


    /**
     * Cerrar el fichero.
     */
    protected final void doClose()
    {
        try
        {
            switch (super.resourceType)
            {
                case 0:

                    if (this.reader != null)
                    {
                        this.reader.close();
                        this.reader = null;
                    }

                break;

                case 1:
                case 2:
                case 3:

                    if (this.input != null)
                    {
                        this.input.close();
                        this.input = null;
                    }

                break;
            }
        }
        catch (IOException ioe)
        {
            throw rethrow(ioe);
        }
    }


    public final InputStream getInputStream()
    {
        return this.input;
    }


    public final String readString()
    {
        return this.reader.readText();
    }


    public final int readInt()
    {
        return this.reader.readInt();
    }


    public final boolean readBoolean()
    {
        return this.reader.readBoolean();
    }


    /**
     * Crear un vector de booleanos para saber si los XML de los servidores han sido validados con éxito.
     */
    public static void initValidated()
    {
        // All flags start false, and the list is marked loaded so the next save writes it.
        validated = new boolean[ServerConfig.serverUrls.length];

        for (int s = 0; s < ServerConfig.serverUrls.length; s++)
        {
            validated[s] = false;
        }

        listLoaded = true;

    }


    /**
     * Cargar el vector de booleanos para saber si los XML de los servidores han sido validados con éxito desde el RMS.
     */
    public static void loadValidated()
    {
        RmsStore rmsStore;

        // The array is allocated before reading. If the read fails partway, the remaining servers
        // stay false. Record 2 of MM_CONFIG holds one boolean per server, in server order.
        validated = new boolean[ServerConfig.serverUrls.length];

        rmsStore = null;

        try
        {
            // Abrir el almacen donde se guarda esta lista y leerla.
            rmsStore = new RmsStore(0, "MM_CONFIG", 2);
            rmsStore.open(0);

            for (int s = 0; s < ServerConfig.serverUrls.length; s++)
            {
                validated[s] = rmsStore.readBoolean();
            }
        }
        catch (Throwable thr)
        {
            // Solo se tratan los errores de entrada/salida; el resto se relanza.
            if (!(thr instanceof IOException))
            {
                throw rethrow(thr);
            }
            Debug.logMessage(3, "AlmacenJAR.obtenerListaXMLsValidados: " + thr);
            Debug.logException(3, (IOException) thr);
        }
        finally
        {
            // The store is closed on every path. A close failure that is an IOException is only
            // logged.
            if (rmsStore != null)
            {
                try
                {
                    rmsStore.close();
                }
                catch (Throwable thrX)
                {
                    if (!(thrX instanceof IOException))
                    {
                        throw rethrow(thrX);
                    }
                    Debug.logMessage(3, "AlmacenJAR.obtenerListaXMLsValidados: error al cerrar el almacen: " + thrX);
                    Debug.logException(3, (IOException) thrX);
                }
            }
        }
    }


    /**
     * Guarda el vector de booleanos para saber si los XML de los servidores han sido validados con éxito desde el RMS.
     */
    public static void saveValidated()
    {
        ResourceStore rs;

        rs = null;

        // Skipped until initValidated or clearValidated has run, so an unloaded list never
        // overwrites the stored one.
        if (listLoaded)
        {
            try
            {
                // Abrir el almacen donde se guarda esta lista y escribirla.
                rs = new RmsStore(0, "MM_CONFIG", 2);
                // In write mode nothing reaches the record until close below flushes the buffer.
                rs.open(1);

                for (int s = 0; s < ServerConfig.serverUrls.length; s++)
                {
                    ((DataWriter) rs).writeBoolean(validated[s]);
                }
            }
            catch (Throwable thr)
            {
                // Solo se tratan los errores de entrada/salida; el resto se relanza.
                if (!(thr instanceof IOException))
                {
                    throw rethrow(thr);
                }
                Debug.logMessage(1, "AlmacenJAR.guardarListaXMLsValidados: " + thr);
                Debug.logException(1, (IOException) thr);
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (Throwable thrX)
                    {
                        if (!(thrX instanceof IOException))
                        {
                            throw rethrow(thrX);
                        }
                        Debug.logMessage(3, "AlmacenJAR.guardarListaXMLsValidados: error al cerrar el almacen: " + thrX);
                        Debug.logException(3, (IOException) thrX);
                    }
                }
            }
        }
    }


    public static void clearValidated()
    {
        // Java fills a new boolean array with false, which matches initValidated's explicit loop.
        validated = new boolean[ServerConfig.serverUrls.length];
        listLoaded = true;
    }


    /** Relanza la excepción sin necesidad de declararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
