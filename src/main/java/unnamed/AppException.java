package unnamed;

/**
 * Excepción controlada en la aplicación.
 */
public final class AppException extends Exception
{
    /**
     * Crea la excepción con el mensaje indicado.
     * @param msg Mensaje de la excepción.
     */
    public AppException(String msg)
    {
        // A checked exception, so callers must catch or declare it.
        super(msg);
    }
}
