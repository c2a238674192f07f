package unnamed;

import java.io.OutputStream;

/**
* Interface con métodos para escribir datos en un recurso.
* Define all known generic methods for writing the data stored in a file, RMS or any other
* place.
*/
public interface DataWriter
{
    /**
     * Return an output stream used to write directly in the resource as a file.
     * @return An output stream used to write in the resource.
     */
    public OutputStream getOutputStream();


    /**
     * Cierra el recurso.
     */
    public void close();


    /**
     * Escribe en un fichero un string en formato string.
     * @param element El string que se va a escribir.
     */
    public void writeString(String element);


    /**
     * Escribe en un fichero un número entero.
     * @param element El entero que se va a escribir.
     */
    public void writeInt(int element);


    /**
     * Escribe en un fichero un valor booleano.
     * @param element El booleano que se va a escribir.
     */
    public void writeBoolean(boolean element);


    /**
     * Escribe en un fichero un array de enteros.
     * @param arrayInteger El array que se va a escribir.
     */
    public abstract void writeIntArray(int arrayInteger[]);


    /**
     * Escribe en un fichero un array de string.
     * @param arrayString que contiene el array de string que se va a escribir.
     */
    public abstract void writeStringArray(String arrayString[]);


    /**
     * Escribe en un fichero un numero en Hexadecimal.
     * @param element El int que se va a escribir.
     */
    public abstract void writeHex(int element);
}
