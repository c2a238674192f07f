package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/**
 * Da de baja en el web service la suscripción del usuario.
 */
final class DropSubscriptionTask implements Runnable {
    /** Valor NIC del usuario. */
    private final String nic;
    /** Número PIN del usuario. */
    private final String pin;
    /** Pantalla que se notificará con el resultado de la consulta. */
    private final RegistrationScreen listener;

    DropSubscriptionTask(String nic, String pin, RegistrationScreen listener) {
        this.nic = nic;
        this.pin = pin;
        this.listener = listener;
    }

    /**
     * Same flow as NewSubscriptionTask, but the result goes to onLoginResult. If cancelled,
     * nothing is reported.
     */
    public final void run() {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            // NIC and PIN are URL-encoded. The remaining parameters are fixed or come from
            // EmtWebServices.
            final String url = new StringBuffer()
                    .append("https://services.example:8443").append("/Clientes/dmzsuscripciones/clientes.asmx/DropSubscription")
                    .append("?idClient=").append("YOUR_CLIENT_ID")
                    .append("&passKey=").append("YOUR_PASS_KEY")
                    .append("&clientType=viajero")
                    .append("&NIC=").append(TextUtils.urlEncode(nic))
                    .append("&PIN=").append(TextUtils.urlEncode(pin))
                    .append("&statistics=").append(EmtWebServices.getStatistics())
                    .append("&cultureInfo=").append(EmtWebServices.getCultureInfo())
                    .toString();
            EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url)));
            // Se registra la URL sin los parámetros para no dejar el PIN ni credenciales en el log
            Debug.logMessage(5, "WebServicesEMT.dropSubscription() URL: " + url.substring(0, url.indexOf('?')));
            final KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");
            // Fixed order: root, error code, message, second message.
            xmlParser.nextTag();
            xmlParser.nextTag();
            final String errorCode = xmlParser.nextText();
            xmlParser.nextTag();
            String message = xmlParser.nextText();
            xmlParser.nextTag();
            final String errMessage2 = xmlParser.nextText();
            if (errMessage2.length() > 0) {
                message = message + "\n\n" + errMessage2;
            }
            if (!EmtWebServices.isCancelled()) {
                // Only code "0" counts as success.
                listener.onLoginResult(!errorCode.equals("0"), message, null);
            }
        } catch (Exception e) {
            if (EmtWebServices.isCancelled()) {
                return;
            }
            // Registrar la excepción y enviar al callback el error
            Debug.logMessage(1, "WebServicesEMT.dropSubscription(): error al acceder al web service.");
            Debug.logException(1, e);
            // On failure, the error flag is true, the message is null, and the exception is
            // passed.
            listener.onLoginResult(true, null, e);
        } finally {
            // Cerrar el stream y la conexion en todos los casos.
            EmtWebServices.close(in, conn);
        }
    }
}
