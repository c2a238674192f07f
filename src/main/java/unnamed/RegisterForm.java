/*
 * Collects a contact request in two forms and sends it to a web service. The main menu offers two
 * options, and the chosen index decides whether email or phone is required. A first form then asks
 * for email, phone, name and surname, and a second for subject and body. Each form is checked on
 * select, and a missing value shows an error box over the main menu; accepting it rebuilds the
 * form with the values already entered. Sending shows a progress dialog, and showResult reports
 * success or failure. The phase field tracks the screen, and commandAction dispatches by it,
 * passing unmatched commands to the base class.
 */
package unnamed;

import com.obvidor.mastermold.Main;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

public final class RegisterForm extends BaseModule {
   /**
    * 28 localized strings shared by all instances: 0 to 2 the main menu, 3 to 7 the contact form,
    * 8 to 12 its error box, 13 to 15 the message form, 16 to 18 its error box, 19 and 20 the
    * progress dialog, 21 to 27 the result boxes.
    */
   private static String[] labels;
   private int contactType;
   private TextField emailField;
   private TextField phoneField;
   private TextField nameField;
   private TextField surnameField;
   private TextField subjectField;
   private TextField bodyField;

   public RegisterForm(CompositeModule owner, int id, int[] args) {
      super(owner, id, args);
   }

   public final void commandAction(Command command, Displayable displayable) {
      boolean handled = false;
      // Phases: 2 main menu, 3 contact form, 4 contact error box, 5 message form, 6 message error
      // box, 7 sending, 8 success box, 9 failure box.
      switch(this.phase) {
      case 2:
         if(command == Main.languageCommand || command == List.SELECT_COMMAND) {
            // The chosen option (0 or 1) is kept for the whole flow. It decides which of the first
            // two fields is required, reselects the menu entry on return, and is sent as
            // contactType == 0.
            this.contactType = Main.getSelectedIndex();
            this.showRegisterForm(null, null, null, null);
            handled = true;
         }
         break;
      case 3:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showMainMenu(this.contactType);
               handled = true;
            }
         } else {
            boolean proceed = true;
            String message = null;
            boolean complete = true;
            // the first two fields are only required for the matching option
            if(this.contactType == 1 && this.emailField.getString().equals("")) {
               message = labels[9];
               complete = false;
            } else if(this.contactType == 0 && this.phoneField.getString().equals("")) {
               message = labels[10];
               complete = false;
            } else if(this.nameField.getString().equals("")) {
               message = labels[11];
               complete = false;
            } else if(this.surnameField.getString().equals("")) {
               message = labels[12];
               complete = false;
            }

            // The checks stop at the first empty field, so one message is shown at a time. For
            // example, with option 0, phone "600" and an empty name, the phone check passes and
            // labels[11] is used.
            if(!complete) {
               // The main menu is shown under the error box, and phase 4 rebuilds the form when
               // the box is accepted.
               this.showMainMenu(this.contactType);
               Main.showMessageBox(labels[8], message, com.obvidor.mastermold.ModuleManager.getModuleInfo(4), com.obvidor.mastermold.ModuleManager.getModuleData(4), Main.acceptCommands);
               this.phase = 4;
               proceed = false;
            }

            if(proceed) {
               // The message fields are null before the first visit, so the message form opens
               // empty. Afterwards it keeps the previous subject and body.
               this.showMessageForm(this.subjectField == null?null:this.subjectField.getString(), this.bodyField == null?null:this.bodyField.getString());
            }

            handled = true;
         }
         break;
      case 4:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            // The arguments are read from the old fields before showRegisterForm replaces them, so
            // the user's entries survive the rebuild.
            this.showRegisterForm(this.emailField.getString(), this.phoneField.getString(), this.nameField.getString(), this.surnameField.getString());
            handled = true;
         }
         break;
      case 5:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showRegisterForm(this.emailField.getString(), this.phoneField.getString(), this.nameField.getString(), this.surnameField.getString());
               handled = true;
            }
         } else {
            boolean proceed = true;
            String message = null;
            boolean complete = true;
            // Subject and body are both required, whatever the contact option.
            if(this.subjectField.getString().equals("")) {
               message = labels[17];
               complete = false;
            } else if(this.bodyField.getString().equals("")) {
               message = labels[18];
               complete = false;
            }

            if(!complete) {
               this.showMainMenu(this.contactType);
               Main.showMessageBox(labels[16], message, com.obvidor.mastermold.ModuleManager.getModuleInfo(4), com.obvidor.mastermold.ModuleManager.getModuleData(4), Main.acceptCommands);
               this.phase = 6;
               proceed = false;
            }

            if(proceed) {
               // The request is started after the progress screen is shown. The outcome arrives
               // through showResult, which replaces the progress screen.
               this.showMainMenu(this.contactType);
               Main.showProgressDialog(labels[19], labels[20], false, com.obvidor.mastermold.ModuleManager.getModuleInfo(7), com.obvidor.mastermold.ModuleManager.getModuleData(7), Main.cancelCommands);
               this.phase = 7;
               // contactType 0 is passed as true. All six values are sent, even when one of email
               // or phone is empty.
               EmtWebServices.sendSuggestion(this, this.contactType == 0, this.emailField.getString(), this.phoneField.getString(), this.nameField.getString(), this.surnameField.getString(), this.subjectField.getString(), this.bodyField.getString());
            }

            handled = true;
         }
         break;
      case 6:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            this.showMessageForm(this.subjectField.getString(), this.bodyField.getString());
            handled = true;
         }
         break;
      case 7:
         if(command == Main.cancelCommand) {
            EmtWebServices.cancel();
            // Cancel aborts the request, closes the progress dialog and reopens the message form
            // with its values.
            Main.dismissProgress();
            this.showMessageForm(this.subjectField.getString(), this.bodyField.getString());
            handled = true;
         }
         break;
      case 8:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            Main.initScreen();
            // After a successful send the module unloads and control returns to its owner module.
            this.unload();
            Main.showModule(this.owner, false);
         }
         break;
      case 9:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            this.showMessageForm(this.subjectField.getString(), this.bodyField.getString());
            handled = true;
         }
      }

      if(!handled) {
         super.commandAction(command, displayable);
      }

   }

   protected final void loadData(int storeType, int language) {
      // Reads must follow the stored layout: title, subtitle, menu items, state, then the 28 labels.
      ResourceStore base = this.dataRecord.load(storeType, -1, null);
      ResourceStore localized = this.textRecord.load(storeType, language, null);
      this.title = localized.readString();
      this.subtitle = localized.readString();
      this.readMenuItems(base, localized);
      this.readState(base);
      labels = new String[28];

      for(int index = 0; index < 28; ++index) {
         labels[index] = localized.readString();
      }

      base.close();
      localized.close();
      // Language id 0 selects "es". Any other id selects "en".
      EmtWebServices.setCultureInfo(com.obvidor.mastermold.ModuleManager.getCurrentLanguageId() == 0?"es":"en");
      EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
   }

   public final void saveData() {
      DataWriter baseWriter = (DataWriter)this.dataRecord.load(1, -1, null);
      // Written back in the order loadData reads, under store type 1 and the current language.
      DataWriter localizedWriter = (DataWriter)this.textRecord.load(1, com.obvidor.mastermold.ModuleManager.getCurrentLanguageId(), null);
      localizedWriter.writeString(this.title);
      localizedWriter.writeString(this.subtitle);
      this.writeMenuItems(baseWriter, localizedWriter);
      this.writeState(baseWriter);
      for(int index = 0; index < 28; ++index) {
         localizedWriter.writeString(labels[index]);
      }
      baseWriter.close();
      localizedWriter.close();
   }

   protected final void clearState() {
   }

   protected final void advance() {
      // The flow starts on the main menu with the first option selected.
      this.showMainMenu(0);
   }

   private void showMainMenu(int selected) {
      Main.initScreen();
      String[] options = new String[]{labels[1], labels[2]};
      Main.showMenuScreen(this, labels[0], options, null, null, null, selected, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], Main.languageBackCommands);
      this.phase = 2;
   }

   private void showRegisterForm(String email, String phone, String name, String surname) {
      Main.initScreen();
      // A phone number has at most 9 characters.
      this.emailField = new TextField(labels[4], email, 64, TextField.EMAILADDR);
      this.phoneField = new TextField(labels[5], phone, 9, TextField.PHONENUMBER);
      // Name is limited to 32 characters and surname, like email, to 64.
      this.nameField = new TextField(labels[6], name, 32, TextField.ANY);
      this.surnameField = new TextField(labels[7], surname, 64, TextField.ANY);
      Item[] items = new Item[]{this.emailField, this.phoneField, this.nameField, this.surnameField};
      Displayable form = new Form(labels[3], items);
      // Both forms use the language and back commands, and phases 3 and 5 treat select the same as
      // languageCommand.
      form.addCommand(Main.languageCommand);
      form.addCommand(Main.backCommand);
      form.setCommandListener(this);
      Main.getDisplay().setCurrent(form);
      this.phase = 3;
   }

   private void showMessageForm(String subject, String body) {
      Main.initScreen();
      this.subjectField = new TextField(labels[14], subject, 64, TextField.ANY);
      // The body allows up to 2048 characters and the subject 64.
      this.bodyField = new TextField(labels[15], body, 2048, TextField.ANY);
      Item[] items = new Item[]{this.subjectField, this.bodyField};
      Displayable form = new Form(labels[13], items);
      form.addCommand(Main.languageCommand);
      form.addCommand(Main.backCommand);
      form.setCommandListener(this);
      Main.getDisplay().setCurrent(form);
      this.phase = 5;
   }

   public final void showResult(boolean failed, String message, Exception error) {
      // The main menu is shown first so that it lies under whichever result box follows.
      this.showMainMenu(this.contactType);
      if(!failed) {
         Main.showMessageBox(labels[21], message, com.obvidor.mastermold.ModuleManager.getModuleInfo(2), com.obvidor.mastermold.ModuleManager.getModuleData(2), Main.acceptCommands);
         this.phase = 8;
      } else {
         String heading;
         String text;
         // A failure with no exception shows the service's own message under the generic failure
         // heading.
         if(error == null) {
            heading = labels[22];
            text = message;
         } else if(error instanceof SecurityException) {
            heading = labels[24];
            text = labels[25];
         } else if(error instanceof CertificateException) {
            heading = labels[26];
            text = labels[27];
         } else {
            heading = labels[22];
            String detail;
            // empty and low-level network messages are replaced by the generic text
            if((detail = error.getMessage()) == null) {
               text = labels[23];
            } else if(detail.equals("") || error instanceof IOException || error instanceof NetworkException) {
               text = labels[23];
            } else {
               text = detail;
            }
         }

         Main.showMessageBox(heading, text, com.obvidor.mastermold.ModuleManager.getModuleInfo(4), com.obvidor.mastermold.ModuleManager.getModuleData(4), Main.acceptCommands);
         // Phase 9 reopens the message form on accept so the user can try again.
         this.phase = 9;
      }
   }

   public final int getStateType() {
      return 20;
   }
}
