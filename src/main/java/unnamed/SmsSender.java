package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Herramienta para enviar simples mensajes sms.
 */
public final class SmsSender implements Runnable
   {
   public SmsSender()
      {

      } // Fin constructor vacío

   /**
    * Prefijo que se coloca tras el esquema "sms://" y antes del número
    * destino.
    */
   private String smsPrefix;
   {
   smsPrefix = "";
   }

   /**
    * Tiene la misión de enviar los mensajes de texto.
    * @return true si el mensaje se envió, false si se produjo algún error.
    */
   private boolean doSendTextMessage(String id, String txt)
      {
      MessageConnection smsconn = null;
      TextMessage msg = null;
      boolean sent = true;

      String addr = new StringBuffer("sms://")
                    .append(smsPrefix)
                    .append(id).toString();


      // Any exception, including a failed cast or a denied permission, reports false. Close errors
      // below are ignored and never change the result.
      try
         {
         // MessageConnection es un tipo de "Connection" para mensajería SMS.
         smsconn = (MessageConnection) Connector.open(addr);
         msg = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);

         // Llenar el texto de información
         msg.setPayloadText(txt);

         // Enviar finalmente el mensaje
         smsconn.send(msg);
         }
      catch(Exception e)
         {
         // No ha podido enviarse el mensaje
         sent = false;
         }
      finally
         {
         if (smsconn!=null)
            {
            try
               {
               smsconn.close();
               }
            catch(IOException  e)
               {}
            }
         }
      return sent;
      } // Fin doSendTextMessage()


   /*
    * Teléfono y texto del SMS que se debe enviar.
    */
   private String phone;
   private String messageText;

   private CommandListener listener;
   {
   // Instance initializers run before the constructor body, so the listener assigned in the
   // constructor is kept.
   listener = null;
   }

   /**
    * Guarda los parámetros necesarios para un envío y arranca el hilo
    * que realizará el envío.
    */
   public SmsSender(CommandListener listener, String phoneNumber, String text)
      {
      this.listener = listener;
      phone = phoneNumber;
      messageText = text;

      // Arrancar el hilo que realizará el envío del mensaje
      Thread th = new Thread(this);
      // Sending starts at construction on a new thread, so the constructor returns before the
      // message is sent.
      th.start();
      } // Fin constructor

   /**
    * Envía el mensaje y notifica al oyente con successCommand si se envió
    * o con errorCommand si no se envió con éxito.
    */
   public final void run()
      {
      boolean success = doSendTextMessage(phone,messageText);

      if (listener!=null)
         {
         if (success)
            {
            // Called on the sending thread with a null Displayable. Listeners tell the outcomes
            // apart by comparing with the shared successCommand and errorCommand.
            listener.commandAction(successCommand,null);
            }
         else
            {
            listener.commandAction(errorCommand,null);
            }
         }
      } // Fin run

   public static final Command successCommand = new Command("Success",Command.OK,1);
   public static final Command errorCommand = new Command("Error",Command.OK,1);


   } // Fin SmsSender
