package unnamed;

/**
 * Error de red o del servicio web al que se ha llamado.
 */
public final class NetworkException extends Exception {
}
