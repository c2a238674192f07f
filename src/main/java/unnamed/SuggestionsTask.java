package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/*
 * Tarea de envio de sugerencias al web service suggestions().
 */
final class SuggestionsTask
implements Runnable {

    /**
     * Unlike the stop tasks, its finally block closes only its own stream and connection, so it
     * does not call cancel() when it ends.
     */
    private final String email;
    private final String phone;
    private final String name;
    private final String lastName;
    private final String preferredChannel;
    private final String subject;
    private final String text;
    private final RegisterForm listener;

    SuggestionsTask(String email,
            String phone,
            String name,
            String lastName,
            String preferredChannel,
            String subject,
            String text,
            RegisterForm listener) {
        this.email = email;
        this.phone = phone;
        this.name = name;
        this.lastName = lastName;
        this.preferredChannel = preferredChannel;
        this.subject = subject;
        this.text = text;
        this.listener = listener;
    }

    @Override
    public final void run() {
        KXmlParser parser;
        String url;
        String message;
        String result;
        String detail;
        HttpConnection conn = null;
        InputStream in = null;

        try {
            // Iniciar la conexion.
            url = "https://api.transit.example:8443/Clientes/dmzsuscripciones/clientes.asmx/Suggestions?idClient=YOUR_CLIENT_ID&passKey=YOUR_PASS_KEY&clientType=viajero&email=" +
                    TextUtils.urlEncode(this.email) +
                    "&phone=" + TextUtils.urlEncode(this.phone) +
                    "&name=" + TextUtils.urlEncode(this.name) +
                    "&lastName=" + TextUtils.urlEncode(this.lastName) +
                    "&preferredChannel=" + this.preferredChannel +
                    "&subject=" + TextUtils.urlEncode(this.subject) +
                    "&text=" + TextUtils.urlEncode(this.text) +
                    "&statistics=" + EmtWebServices.getStatistics() +
                    "&cultureInfo=" + EmtWebServices.getCultureInfo();
            // The connection is published before the read, so cancel() can close it and unblock
            // the read. preferredChannel is sent without URL encoding.
            EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url)));
            Debug.logMessage(5, "WebServicesEMT.suggestions() URL: " + url);

            // Obtener un parseador XML.
            parser = new KXmlParser();
            parser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");
            parser.nextTag(); // <xml>
            // The expected order is codigo, descripcion, detalle. codigo "0" means the service
            // accepted the suggestion.
            parser.nextTag(); // <codigo>

            // Leer la respuesta devuelta por el servidor.
            result = parser.nextText();
            parser.nextTag(); // <descripcion>
            message = parser.nextText();
            parser.nextTag(); // <detalle>

            // Agregar el detalle devuelto por el servidor a la respuesta.
            detail = parser.nextText();
            // A non-empty detalle is appended after a blank line.
            if (detail.length() > 0) {
                message += "\n\n" + detail;
            }

            // No devolver nada si la operacion ha sido cancelada.
            if (EmtWebServices.isCancelled()) {
                // The first argument passed to showResult is true for any code other than "0". The
                // same true value is sent when an exception occurs.
                return;
            }

            // Devolver la respuesta obtenida del servidor.
            listener.showResult(!result.equals("0"), message, null);
        } catch (Exception e) {
            // Ignorar los errores si la operacion ha sido cancelada.
            if (EmtWebServices.isCancelled()) {
                return;
            }

            Debug.logMessage(1, "WebServicesEMT.suggestions(): error al acceder al web service.");
            Debug.logException(1, e);
            // Devolver un error como resultado de la operacion.
            listener.showResult(true, null, e);
        } finally {
            // Cerrar el stream y la conexion en todos los casos.
            EmtWebServices.close(in, conn);
        }
    }
}
