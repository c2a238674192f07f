package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Clase que contiene los metodos para acceder a los recursos en Internet utilizando el protocolo HTTP.
 */
public final class HttpStore extends ResourceStore
{
    /** url con la direccion web */
    private String url;

    /** conexion HTTP */
    private HttpConnection connection;

    /** stream de lectura necesario para la implementación del método {@link #getInputStream()} */
    private InputStream input;

    /** Un lector de texto utilizado para los ficheros XML o de configuración. */
    private ConfigTextReader reader;


    /**
     * Constructor.
     * @param resourceType Tipo de recurso.
     * @param url URL del recurso.
     */
    public HttpStore(int resourceType, String url)
    {
        super(resourceType);
        this.url = url;
    }


    /**
     * Abre recurso en el modo especificado.
     */
    protected final void doOpen(int mode) throws IOException
    {
        String logUrl;

        // No registrar la clave de la URL en el log.
        logUrl = this.url.startsWith("https://maps-api-ssl.google.com") ? this.url.substring(0, this.url.indexOf("&key=")) : this.url;

        Debug.logMessage(5, "AlmacenHTTP.abrir2: modo=" + mode + " tipoRecurso=" + super.resourceType + " url=" + logUrl);

        // Abrir la URL.
        this.connection = (HttpConnection) Connector.open(ServerConfig.redirect(this.url));


        // Type 0 reads through a ConfigTextReader. Types 1 to 4 expose the raw stream through
        // getInputStream. Any other type opens only the connection.
        switch (super.resourceType)
        {
            case 0:

                this.reader = new ConfigTextReader(this.connection.openInputStream());

            break;

            case 1:
            case 2:
            case 3:
            case 4:

                this.input = this.connection.openInputStream();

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
                case 4:

                    if (this.input != null)
                    {
                        this.input.close();
                        this.input = null;
                    }

                break;
            }

            // The connection is closed for every resource type once its stream is released.
            if (this.connection != null)
            {
                connection.close();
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
     * The read methods need the reader, which only resource type 0 creates.
     */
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


    /** Relanza la excepción sin necesidad de declararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
