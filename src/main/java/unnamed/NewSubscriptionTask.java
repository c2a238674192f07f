package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/**
 * Envía al web service los datos de suscripción del usuario.
 */
final class NewSubscriptionTask implements Runnable {
    /** Valor NIC del usuario. */
    private final String nic;
    /** Número PIN. */
    private final String pin;
    /** Canal preferido por el usuario para recibir notificaciones. */
    private final String preferredChannel;
    /** Correo electrónico del usuario. */
    private final String email;
    /** Número de teléfono del usuario. */
    private final String phone;
    /** Valor de la preferencia del usuario para notificaciones diurnas. */
    private final String otherInfDiurnal;
    /** Valor de la preferencia del usuario para notificaciones nocturnas. */
    private final String otherInfNocturnal;
    /** Cadena con formato XML con información sobre las líneas que sigue el usuario. */
    private final String xmlLines;
    /** Pantalla que se notificará con el resultado de la consulta. */
    private final RegistrationScreen listener;

    NewSubscriptionTask(String nic, String pin, String preferredChannel, String email, String phone,
            String otherInfDiurnal, String otherInfNocturnal, String xmlLines, RegistrationScreen listener) {
        this.nic = nic;
        this.pin = pin;
        this.preferredChannel = preferredChannel;
        this.email = email;
        this.phone = phone;
        this.otherInfDiurnal = otherInfDiurnal;
        this.otherInfNocturnal = otherInfNocturnal;
        this.xmlLines = xmlLines;
        this.listener = listener;
    }

    /**
     * Runs on its own thread. If EmtWebServices.isCancelled(), the result and any error are dropped.
     */
    public final void run() {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            // NIC, PIN, email, phone and xmlLines are URL-encoded. preferredChannel and the two
            // otherInf values are appended as given, so they must already be URL-safe. idToken and
            // udid are sent empty.
            final String url = new StringBuffer()
                    .append("https://services.example:8443").append("/Clientes/dmzsuscripciones/clientes.asmx/NewSubscription")
                    .append("?idClient=").append("YOUR_CLIENT_ID")
                    .append("&passKey=").append("YOUR_PASS_KEY")
                    .append("&clientType=viajero")
                    .append("&idToken=")
                    .append("&udid=")
                    .append("&NIC=").append(TextUtils.urlEncode(nic))
                    .append("&PIN=").append(TextUtils.urlEncode(pin))
                    .append("&preferredChannel=").append(preferredChannel)
                    .append("&email=").append(TextUtils.urlEncode(email))
                    .append("&phone=").append(TextUtils.urlEncode(phone))
                    .append("&otherInfDiurnal=").append(otherInfDiurnal)
                    .append("&otherInfNocturnal=").append(otherInfNocturnal)
                    .append("&xmlLines=").append(TextUtils.urlEncode(xmlLines))
                    .append("&statistics=").append(EmtWebServices.getStatistics())
                    .append("&cultureInfo=").append(EmtWebServices.getCultureInfo())
                    .toString();
            EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url)));
            // Se registra la URL sin los parámetros para no dejar el PIN ni credenciales en el log
            Debug.logMessage(5, "WebServicesEMT.newSubscription() URL: " + url.substring(0, url.indexOf('?')));
            final KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");
            // The response is read in a fixed order: root, error code, message, second message.
            xmlParser.nextTag();
            xmlParser.nextTag();
            final String errorCode = xmlParser.nextText();
            xmlParser.nextTag();
            String message = xmlParser.nextText();
            xmlParser.nextTag();
            final String message2 = xmlParser.nextText();
            // A non-empty second message is appended after a blank line; "A" and "B" give
            // "A\n\nB".
            if (message2.length() > 0) {
                message = message + "\n\n" + message2;
            }
            if (!EmtWebServices.isCancelled()) {
                // Any code other than "0" is reported as an error, and the message is still
                // passed.
                listener.onSubmitResult(!errorCode.equals("0"), message, null);
            }
        } catch (Exception e) {
            if (EmtWebServices.isCancelled()) {
                return;
            }
            // Registrar la excepción y enviar al callback el error
            Debug.logMessage(1, "WebServicesEMT.newSubscription(): error al acceder al web service.");
            Debug.logException(1, e);
            // On failure, the error flag is true, the message is null, and the exception is
            // passed.
            listener.onSubmitResult(true, null, e);
        } finally {
            // Cerrar el stream y la conexion en todos los casos.
            EmtWebServices.close(in, conn);
        }
    }
}
