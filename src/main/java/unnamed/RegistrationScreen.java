/*
 * Runs a multi-step subscription flow on MIDP screens, plus a login form that cancels a
 * subscription. Each show method builds a menu or form, registers this object as listener and
 * records the screen in super.phase. commandAction then branches on that phase to read the choice
 * and open the next screen. Web-service requests report back through the on... callbacks, which
 * show a message box and set a phase whose accept command goes back or leaves the module. The
 * static texts array, the cached lines table and three parallel selection vectors carry state
 * across screens, so loadData must run before any screen is shown.
 */
package unnamed;

import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

/**
 * Implements ServiceCallback so the EmtWebServices requests started here can report back to it.
 * Only onLineListLoaded, onSubmitResult and onLoginResult do any work; the other callbacks are
 * empty.
 */
public final class RegistrationScreen extends BaseModule implements ServiceCallback {

   /**
    * Indexed by dayType, the position picked in the three-item day-type menu, so its order must
    * match texts 65 to 67. addSelectedLine stores the code picked here.
    */
   private static final String[] DAY_TYPES = new String[]{"LA", "SA", "FE"};
   /**
    * Static, so all instances share it and each loadData refills it. Every show method needs it
    * loaded first.
    */
   private static String[] texts = null;
   /**
    * Position picked in the main menu: 0 opens the contact-type menu and 1 the login form. It is
    * kept so the back and error paths reselect it.
    */
   private int menuChoice;
   /**
    * 0 means phone and any other value means e-mail. It sets the contact field's constraints and
    * its empty-field message, and it is sent to newSubscription as the boolean contactType == 0.
    */
   private int contactType;
   /**
    * Row of lines picked in the group menu. Group titles are read as texts[20 + lineGroup].
    */
   private int lineGroup;
   /**
    * Built by showLinePages. showLines uses the label at page as its title, so for a group with
    * more than 20 lines showLinePages must have run for that group first.
    */
   private String[] pageLabels;
   private int page;
   /**
    * Position in the shown list. When the group has more than 20 lines it is relative to the page,
    * and addSelectedLine adds page * 20 to it.
    */
   private int lineIndex;
   private int dayType;
   /**
    * 0 means no time range, so the line is added at once with a null range. Any other choice opens
    * the hour form.
    */
   private int timeMode;
   /**
    * Last position picked in the selection list. Back from the first flag menu reselects it.
    */
   private int selectionIndex;
   /**
    * Flag menu choices; a choice of 0 is sent to newSubscription as true.
    */
   private int firstFlagChoice;
   private int secondFlagChoice;
   /**
    * The form fields are created anew each time their form is shown. Later phases read them to
    * rebuild the form with the values already typed.
    */
   private TextField nameField;
   private TextField pinField;
   private TextField pinConfirmField;
   private TextField contactField;
   private TextField startHourField;
   private TextField endHourField;
   private TextField loginNameField;
   private TextField loginPinField;
   /**
    * Null until onLineListLoaded succeeds, then reused for the life of this instance, so the list
    * is fetched at most once after a success. Row 3 may be empty, in which case the fourth group
    * is hidden.
    */
   private BusLine[][] lines = null;
   /**
    * Parallel vectors: entry i of each describes the same selection, so every add or remove must
    * touch all three. They stay null until the first addSelectedLine, and clearState or back from
    * the selection list resets them to null.
    */
   private Vector selectedLines;
   private Vector selectedDayTypes;
   private Vector selectedTimeRanges;


   public RegistrationScreen(CompositeModule owner, int id, int[] args) {
      super(owner, id, args);
   }

   /**
    * Dispatches on super.phase, the screen or dialog last opened. On lists and forms,
    * languageCommand and List.SELECT_COMMAND both confirm, and backCommand goes to the previous
    * screen with its earlier choice reselected. Dialog phases react only to accept, or to cancel
    * for progress dialogs. Any command left unhandled goes to BaseModule.commandAction.
    */
   public final void commandAction(Command command, Displayable displayable) {
      boolean handled = false;
      switch(super.phase) {
      case 2:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            break;
         }
         // An index other than 0 or 1 opens nothing but still counts as handled.
         this.menuChoice = Main.getSelectedIndex();
         switch(this.menuChoice) {
         case 0:
            this.showContactTypeMenu(0);
            break;
         case 1:
            this.showLoginForm(null, null);
            break;
         default:
            break;
         }
         handled = true;
         break;
      case 3:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showMainMenu(this.menuChoice);
               handled = true;
            }
            break;
         }
         this.contactType = Main.getSelectedIndex();
         this.showRegistrationForm(null, null, null, null);
         handled = true;
         break;
      case 4: {
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showContactTypeMenu(this.contactType);
               handled = true;
            }
            break;
         }
         // Checks run in order and only the first failure is reported. For example, an empty name
         // together with mismatched PINs shows only texts[14].
         String error = null;
         if(this.nameField.getString().equals("")) {
            error = texts[14];
         } else if(this.pinField.getString().equals("")) {
            error = texts[15];
         } else if(!this.pinField.getString().equals(this.pinConfirmField.getString())) {
            error = texts[16];
         } else if(this.contactField.getString().equals("")) {
            error = texts[this.contactType == 0 ? 17 : 18];
         }

         // On error the contact menu is shown under the message box, and phase 5 is set after the
         // box opens. Accepting then rebuilds the form with the typed values.
         if(error != null) {
            this.showContactTypeMenu(this.contactType);
            Main.showMessageBox(texts[13], error, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 5;
         } else if(this.lines == null) {
            this.showContactTypeMenu(this.contactType);
            Main.showProgressDialog(texts[11], texts[12], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
            super.phase = 6;
            EmtWebServices.fetchLinesList(this);
         } else {
            this.showLineGroups(0);
         }

         handled = true;
         break;
      }
      case 5:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         // Closes the message box and rebuilds the form from the old field values, so the user's
         // input is kept.
         Main.dismissScreen();
         this.showRegistrationForm(this.nameField.getString(), this.pinField.getString(), this.pinConfirmField.getString(), this.contactField.getString());
         handled = true;
         break;
      case 6:
         if(command == Main.cancelCommand) {
            // Cancelling aborts the request, closes the progress dialog and returns to the form
            // with its values.
            EmtWebServices.cancel();
            Main.dismissProgress();
            this.showRegistrationForm(this.nameField.getString(), this.pinField.getString(), this.pinConfirmField.getString(), this.contactField.getString());
            handled = true;
         }
         break;
      // Reached after onLineListLoaded reports a failure. Accepting returns to the filled-in form.
      case 7:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         Main.dismissScreen();
         this.showRegistrationForm(this.nameField.getString(), this.pinField.getString(), this.pinConfirmField.getString(), this.contactField.getString());
         handled = true;
         break;
      case 8:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               // selectedLines is null until the first line is added, so back goes to the form.
               // After that it returns to the selection list.
               if(this.selectedLines == null) {
                  this.showRegistrationForm(this.nameField.getString(), this.pinField.getString(), this.pinConfirmField.getString(), this.contactField.getString());
               } else {
                  this.showSelectedLines(this.selectionIndex);
               }
               handled = true;
            }
            break;
         }
         this.lineGroup = Main.getSelectedIndex();
         // Groups with more than 20 lines get an extra page menu. The same test decides back
         // navigation in phase 10 and the index arithmetic in addSelectedLine.
         if(this.lines[this.lineGroup].length > 20) {
            this.showLinePages(0);
         } else {
            this.showLines(0);
         }
         handled = true;
         break;
      case 9:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showLineGroups(this.lineGroup);
               handled = true;
            }
            break;
         }
         this.page = Main.getSelectedIndex();
         this.showLines(0);
         handled = true;
         break;
      case 10:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               if(this.lines[this.lineGroup].length > 20) {
                  this.showLinePages(this.page);
               } else {
                  this.showLineGroups(this.lineGroup);
               }
               handled = true;
            }
            break;
         }
         this.lineIndex = Main.getSelectedIndex();
         this.showDayTypes(0);
         handled = true;
         break;
      case 11:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showDayTypes(this.dayType);
               handled = true;
            }
            break;
         }
         this.timeMode = Main.getSelectedIndex();
         if(this.timeMode == 0) {
            this.addSelectedLine();
            this.showSelectedLines(0);
         } else {
            // The hour form opens prefilled with 8 and 22.
            this.showHourForm(8, 22);
         }
         handled = true;
         break;
      case 12:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showTimeModes(this.timeMode);
               handled = true;
            }
            break;
         }
         // On failure validateHours shows its own message box and sets phase 13, so nothing else
         // happens here.
         if(this.validateHours()) {
            this.addSelectedLine();
            this.showSelectedLines(0);
         }
         handled = true;
         break;
      case 13:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         Main.dismissScreen();
         // Parsing cannot fail here, because validateHours replaced any unparseable entry with "8"
         // or "22" before setting phase 13. An entry of 24 comes back as 0.
         this.showHourForm(Integer.parseInt(this.startHourField.getString()), Integer.parseInt(this.endHourField.getString()));
         handled = true;
         break;
      case 14: {
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               // Back from the selection list discards all selections and returns to the
               // registration form.
               this.selectedLines = this.selectedDayTypes = this.selectedTimeRanges = null;
               this.showRegistrationForm(this.nameField.getString(), this.pinField.getString(), this.pinConfirmField.getString(), this.contactField.getString());
               handled = true;
            }
            break;
         }
         this.selectionIndex = Main.getSelectedIndex();
         // The menu layout comes from showSelectedLines: positions 0 to size-1 are lines, then an
         // add entry while size < 3, then a continue entry. For example, with size 2, position 2
         // adds a line and 3 continues; with size 3, position 3 continues; with size 0, the only
         // entry adds.
         int size = this.selectedLines.size();
         if(size <= 0) {
            this.showLineGroups(0);
         } else if(this.selectionIndex < size) {
            // picking an already selected line removes it
            this.selectedLines.removeElementAt(this.selectionIndex);
            this.selectedDayTypes.removeElementAt(this.selectionIndex);
            this.selectedTimeRanges.removeElementAt(this.selectionIndex);
            this.showSelectedLines(this.selectionIndex);
         } else if(size < 3) {
            if(this.selectionIndex == size) {
               this.showLineGroups(0);
            } else {
               this.showFirstFlagMenu(0);
            }
         } else {
            this.showFirstFlagMenu(0);
         }
         handled = true;
         break;
      }
      case 15:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showSelectedLines(this.selectionIndex);
               handled = true;
            }
            break;
         }
         this.firstFlagChoice = Main.getSelectedIndex();
         this.showSecondFlagMenu(0);
         handled = true;
         break;
      case 16: {
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showFirstFlagMenu(this.firstFlagChoice);
               handled = true;
            }
            break;
         }
         this.secondFlagChoice = Main.getSelectedIndex();
         // Flattens the parallel vectors into arrays for the request. A null entry in timeRanges
         // marks a line chosen without a time range.
         String[] lineCodes = new String[this.selectedLines.size()];

         for(int index = 0; index < this.selectedLines.size(); ++index) {
            lineCodes[index] = ((BusLine)this.selectedLines.elementAt(index)).getId();
         }

         String[] dayTypes = new String[this.selectedDayTypes.size()];
         this.selectedDayTypes.copyInto(dayTypes);
         String[][] timeRanges = new String[this.selectedTimeRanges.size()][];

         for(int index = 0; index < this.selectedTimeRanges.size(); ++index) {
            timeRanges[index] = (String[])this.selectedTimeRanges.elementAt(index);
         }

         Main.showProgressDialog(texts[48], texts[49], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
         // Phase 17 lets cancel abort the request, and the result arrives in onSubmitResult.
         super.phase = 17;
         EmtWebServices.newSubscription(this, this.nameField.getString(), this.pinField.getString(), this.contactType == 0, this.contactField.getString(), lineCodes, dayTypes, timeRanges, this.firstFlagChoice == 0, this.secondFlagChoice == 0);
         handled = true;
         break;
      }
      case 17:
         if(command == Main.cancelCommand) {
            EmtWebServices.cancel();
            Main.dismissProgress();
            this.showSecondFlagMenu(this.secondFlagChoice);
            handled = true;
         }
         break;
      case 18:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         // After a successful subscription the dialog closes, the module unloads and control
         // returns to the owner module.
         Main.dismissScreen();
         Main.initScreen();
         super.unload();
         handled = true;
         Main.showModule(super.owner, false);
         break;
      case 19:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         // Accepting a submit error returns to the second flag menu, so the request can be sent
         // again without re-entering lines.
         Main.dismissScreen();
         this.showSecondFlagMenu(this.secondFlagChoice);
         handled = true;
         break;
      case 20: {
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showMainMenu(this.menuChoice);
               handled = true;
            }
            break;
         }
         // Only emptiness is checked, name first. Any failure shows the main menu under the
         // message box.
         String error = null;
         if(this.loginNameField.getString().equals("")) {
            error = texts[57];
         } else if(this.loginPinField.getString().equals("")) {
            error = texts[58];
         }

         if(error != null) {
            this.showMainMenu(this.menuChoice);
            Main.showMessageBox(texts[56], error, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 21;
         } else {
            // The typed name and PIN go to dropSubscription, and the result arrives in
            // onLoginResult.
            this.showMainMenu(this.menuChoice);
            Main.showProgressDialog(texts[59], texts[60], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
            super.phase = 22;
            EmtWebServices.dropSubscription(this, this.loginNameField.getString(), this.loginPinField.getString());
         }

         handled = true;
         break;
      }
      case 21:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         Main.dismissScreen();
         this.showLoginForm(this.loginNameField.getString(), this.loginPinField.getString());
         handled = true;
         break;
      case 22:
         if(command == Main.cancelCommand) {
            EmtWebServices.cancel();
            Main.dismissProgress();
            this.showLoginForm(this.loginNameField.getString(), this.loginPinField.getString());
            handled = true;
         }
         break;
      case 23:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         // After a successful drop the module unloads and returns to its owner, the same as phase
         // 18.
         Main.dismissScreen();
         Main.initScreen();
         super.unload();
         handled = true;
         Main.showModule(super.owner, false);
         break;
      case 24:
         if(command != Main.acceptCommand && command != List.SELECT_COMMAND) {
            break;
         }
         Main.dismissScreen();
         this.showLoginForm(this.loginNameField.getString(), this.loginPinField.getString());
         handled = true;
         break;
      case 25:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showLines(this.lineIndex);
               handled = true;
            }
            break;
         }
         // The chosen day type is kept, and the time-mode menu opens at its first item.
         this.dayType = Main.getSelectedIndex();
         this.showTimeModes(0);
         handled = true;
         break;
      default:
         break;
      }

      if(!handled) {
         super.commandAction(command, displayable);
      }

   }

   /**
    * Besides filling title, subtitle, menu items, state and texts, it sets the language and
    * platform strings that EmtWebServices sends with its requests.
    */
   protected final void loadData(int storeType, int language) {
      // Reads follow the layout saveData writes: title, subtitle, menu items, then state. After that
      // the text store holds exactly 70 strings, read in the order the texts indices rely on.
      ResourceStore menuStore = super.dataRecord.load(storeType, -1, null);
      ResourceStore textStore = super.textRecord.load(storeType, language, null);
      super.title = textStore.readString();
      super.subtitle = textStore.readString();
      super.readMenuItems(menuStore, textStore);
      super.readState(menuStore);
      texts = new String[70];

      for(int index = 0; index < 70; ++index) {
         texts[index] = textStore.readString();
      }

      menuStore.close();
      textStore.close();
      // Language id 0 selects Spanish for the web services; any other id selects English.
      EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0 ? "es" : "en");
      EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
   }

   /**
    * Opening the stores with type 1 must yield writers, as the casts require. texts must already
    * be filled by loadData, or writing texts[index] fails.
    */
   public final void saveData() {
      // Writes the same layout loadData reads, the 70 texts included.
      DataWriter menuWriter = (DataWriter)super.dataRecord.load(1, -1, null);
      DataWriter textWriter = (DataWriter)super.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
      textWriter.writeString(super.title);
      textWriter.writeString(super.subtitle);
      super.writeMenuItems(menuWriter, textWriter);
      super.writeState(menuWriter);
      for(int index = 0; index < 70; ++index) {
         textWriter.writeString(texts[index]);
      }
      menuWriter.close();
      textWriter.close();
   }

   protected final void clearState() {
      // Forgets any line selections; the lines table and the form fields are kept.
      this.selectedLines = this.selectedDayTypes = this.selectedTimeRanges = null;
   }

   protected final void advance() {
      // Entry point of the flow: the main menu with its first item selected.
      this.showMainMenu(0);
   }

   private void showMainMenu(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[0], texts[1]};
      // Each menu uses its own slot index, 0 to 9, in the super.slot arrays, and each show method
      // sets its own phase number for commandAction.
      Main.showMenuScreen(this, super.subtitle, items, null, null, null, selected, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], Main.languageBackCommands);
      super.phase = 2;
   }

   private void showContactTypeMenu(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[3], texts[4]};
      Main.showMenuScreen(this, texts[2], items, null, null, null, selected, super.slotIds[1], super.slotCaches[1], super.slotArrays[1], Main.languageBackCommands);
      super.phase = 3;
   }

   /**
    * Null arguments give empty fields on the first display. Later calls pass back the values
    * already typed.
    */
   private void showRegistrationForm(String name, String pin, String pinConfirm, String contact) {
      Main.initScreen();
      boolean byPhone = this.contactType == 0;

      // The PIN is limited to 4 characters and a phone number to 9.
      this.nameField = new TextField(texts[6], name, 46, TextField.ANY);
      this.pinField = new TextField(texts[7], pin, 4, TextField.NUMERIC | TextField.PASSWORD);
      this.pinConfirmField = new TextField(texts[8], pinConfirm, 4, TextField.NUMERIC | TextField.PASSWORD);
      if(byPhone) {
         this.contactField = new TextField(texts[9], contact, 9, TextField.PHONENUMBER);
      } else {
         this.contactField = new TextField(texts[10], contact, 64, TextField.EMAILADDR);
      }

      Item[] items = new Item[]{this.nameField, this.pinField, this.pinConfirmField, this.contactField};
      // The form's commands are handled by commandAction in phase 4.
      Displayable form = new Form(texts[5], items);
      form.addCommand(Main.languageCommand);
      form.addCommand(Main.backCommand);
      form.setCommandListener(this);
      Main.getDisplay().setCurrent(form);
      super.phase = 4;
   }

   private void showLineGroups(int selected) {
      Main.initScreen();
      String[] items;
      // the fourth group is only offered when it has lines
      if(this.lines[3].length > 0) {
         // With the fourth group shown, menu index 3 maps to lines[3] and its title to texts[23].
         items = new String[]{texts[20], texts[21], texts[22], texts[23]};
      } else {
         items = new String[]{texts[20], texts[21], texts[22]};
      }

      Main.showMenuScreen(this, texts[19], items, null, null, null, selected, super.slotIds[2], super.slotCaches[2], super.slotArrays[2], Main.languageBackCommands);
      super.phase = 8;
   }

   private void showLinePages(int selected) {
      Main.initScreen();
      // lines are split into pages of 20, each labelled by its first and last line
      int length = this.lines[this.lineGroup].length;
      // Worked example: 45 lines give pageCount 3. The loop labels the full pages "id0 - id19" and
      // "id20 - id39", and the remainder of 5 labels the last page "id40 - id44". With 41 lines
      // the last page holds one line and is labelled with that id alone. With 40 lines the
      // remainder is 0 and the loop fills both pages.
      int pageCount = length % 20 == 0 ? length / 20 : length / 20 + 1;

      this.pageLabels = new String[pageCount];

      for(int index = 0; index < length / 20; ++index) {
         this.pageLabels[index] = new StringBuffer(String.valueOf(this.lines[this.lineGroup][index * 20].getId())).append(" - ").append(this.lines[this.lineGroup][index * 20 + 19].getId()).toString();
      }

      if(length % 20 == 1) {
         this.pageLabels[pageCount - 1] = this.lines[this.lineGroup][(pageCount - 1) * 20].getId();
      } else if(length % 20 > 1) {
         this.pageLabels[pageCount - 1] = new StringBuffer(String.valueOf(this.lines[this.lineGroup][(pageCount - 1) * 20].getId())).append(" - ").append(this.lines[this.lineGroup][length - 1].getId()).toString();
      }

      Main.showMenuScreen(this, texts[20 + this.lineGroup], this.pageLabels, null, null, null, selected, super.slotIds[3], super.slotCaches[3], super.slotArrays[3], Main.languageBackCommands);
      super.phase = 9;
   }

   private void showLines(int selected) {
      Main.initScreen();
      String title;
      String[] items;
      int length = this.lines[this.lineGroup].length;
      if(length > 20) {
         // Page labels use line ids, while the list items below use line names.
         title = this.pageLabels[this.page];
         int first = this.page * 20;
         // The last page is clamped to the end of the group. For example, page 2 of 45 lines
         // covers indices 40 to 44, five items.
         int last = first + 19 >= length ? length - 1 : first + 19;
         int itemIndex = 0;
         items = new String[last - first + 1];

         for(int index = first; index <= last; ++index) {
            items[itemIndex++] = this.lines[this.lineGroup][index].getName();
         }
      } else {
         // A group of 20 lines or fewer is listed whole under its group title.
         title = texts[20 + this.lineGroup];
         items = new String[length];

         for(int index = 0; index < length; ++index) {
            items[index] = this.lines[this.lineGroup][index].getName();
         }
      }

      Main.showMenuScreen(this, title, items, null, null, null, selected, super.slotIds[4], super.slotCaches[4], super.slotArrays[4], Main.languageBackCommands);
      super.phase = 10;
   }

   private void showDayTypes(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[65], texts[66], texts[67]};
      Main.showMenuScreen(this, texts[64], items, null, null, null, selected, super.slotIds[5], super.slotCaches[5], super.slotArrays[5], Main.languageBackCommands);
      super.phase = 25;
   }

   private void showTimeModes(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[29], texts[30]};
      Main.showMenuScreen(this, texts[28], items, null, null, null, selected, super.slotIds[6], super.slotCaches[6], super.slotArrays[6], Main.languageBackCommands);
      super.phase = 11;
   }

   private void showHourForm(int startHour, int endHour) {
      Main.initScreen();
      // Limited to two characters.
      this.startHourField = new TextField(texts[32], String.valueOf(startHour), 2, TextField.NUMERIC);
      // The fields take the given numbers as text. commandAction passes 8 and 22 the first time
      // and the parsed old values after an error.
      this.endHourField = new TextField(texts[33], String.valueOf(endHour), 2, TextField.NUMERIC);
      Item[] items = new Item[]{this.startHourField, this.endHourField};
      Displayable form = new Form(texts[31], items);
      form.addCommand(Main.languageCommand);
      form.addCommand(Main.backCommand);
      form.setCommandListener(this);
      Main.getDisplay().setCurrent(form);
      super.phase = 12;
   }

   /**
    * Each field is parsed first; an unparseable field is reset to "8" or "22" and gets the message
    * for its field. Range and order checks run only while no error has been recorded. Example:
    * start "abc", end "5" reports texts[35] and resets start to "8". Example: start 7, end 24
    * passes because endHour stays 24 > 7, but the field now reads "0", so addSelectedLine stores
    * {"7", "0"}.
    */
   private boolean validateHours() {
      String error = null;
      int startHour = -1;
      int endHour = -1;

      try {
         startHour = Integer.parseInt(this.startHourField.getString());
      } catch (NumberFormatException exception) {
         error = texts[35];
         this.startHourField.setString("8");
      }

      try {
         endHour = Integer.parseInt(this.endHourField.getString());
      } catch (NumberFormatException exception) {
         if(error == null) {
            error = texts[36];
         }

         this.endHourField.setString("22");
      }

      // hour 24 is shown as 0
      if(startHour == 24) {
         this.startHourField.setString("0");
      }

      if(error == null && (startHour < 0 || startHour > 24)) {
         error = texts[35];
      }

      if(endHour == 24) {
         this.endHourField.setString("0");
      }

      if(error == null && (endHour < 0 || endHour > 24)) {
         error = texts[36];
      }

      if(error == null && endHour <= startHour) {
         error = texts[37];
      }

      if(error == null) {
         return true;
      }

      // On failure the time-mode menu is shown under the message box. Phase 13 is set after the
      // box opens, so accepting rebuilds the hour form.
      this.showTimeModes(this.timeMode);
      Main.showMessageBox(texts[34], error, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      super.phase = 13;
      return false;
   }

   private void showSelectedLines(int selected) {
      Main.initScreen();
      int size = this.selectedLines.size();
      String[] items;
      // at most three lines; the trailing entries add a line and continue
      if(size <= 0) {
         items = new String[1];
         items[0] = texts[40];
      } else if(size < 3) {
         items = new String[size + 2];
         items[size] = texts[40];
         items[size + 1] = texts[41];
      } else {
         items = new String[size + 1];
         items[size] = texts[41];
      }

      for(int index = 0; index < size; ++index) {
         // Each selected line is listed as texts[39] followed by its name.
         items[index] = new StringBuffer(String.valueOf(texts[39])).append(((BusLine)this.selectedLines.elementAt(index)).getName()).toString();
      }

      Main.showMenuScreen(this, texts[38], items, null, null, null, selected, super.slotIds[7], super.slotCaches[7], super.slotArrays[7], Main.languageBackCommands);
      super.phase = 14;
   }

   /**
    * The vectors are created on first use. The group is tested against 20 lines, the same way
    * showLines did, to rebuild the array index; for example, page 1 with lineIndex 3 gives index
    * 23.
    */
   private void addSelectedLine() {
      if(this.selectedLines == null) {
         this.selectedLines = new Vector();
      }

      if(this.selectedDayTypes == null) {
         this.selectedDayTypes = new Vector();
      }

      if(this.selectedTimeRanges == null) {
         this.selectedTimeRanges = new Vector();
      }

      BusLine line;
      if(this.lines[this.lineGroup].length > 20) {
         line = this.lines[this.lineGroup][this.page * 20 + this.lineIndex];
      } else {
         line = this.lines[this.lineGroup][this.lineIndex];
      }

      this.selectedLines.addElement(line);
      this.selectedDayTypes.addElement(DAY_TYPES[this.dayType]);
      if(this.timeMode == 0) {
         this.selectedTimeRanges.addElement(null);
         return;
      }

      // Stores the field strings as validateHours left them, so an hour entered as 24 is stored as
      // "0".
      String[] range = new String[]{this.startHourField.getString(), this.endHourField.getString()};
      this.selectedTimeRanges.addElement(range);
   }

   private void showFirstFlagMenu(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[43], texts[44]};
      Main.showMenuScreen(this, texts[42], items, null, null, null, selected, super.slotIds[8], super.slotCaches[8], super.slotArrays[8], Main.languageBackCommands);
      super.phase = 15;
   }

   private void showSecondFlagMenu(int selected) {
      Main.initScreen();
      String[] items = new String[]{texts[46], texts[47]};
      Main.showMenuScreen(this, texts[45], items, null, null, null, selected, super.slotIds[9], super.slotCaches[9], super.slotArrays[9], Main.languageBackCommands);
      super.phase = 16;
   }

   /**
    * Null arguments give empty fields. Error and cancel paths pass back what was typed.
    */
   private void showLoginForm(String name, String pin) {
      Main.initScreen();
      this.loginNameField = new TextField(texts[54], name, 46, TextField.ANY);
      this.loginPinField = new TextField(texts[55], pin, 4, TextField.NUMERIC | TextField.PASSWORD);
      Item[] items = new Item[]{this.loginNameField, this.loginPinField};
      Displayable form = new Form(texts[53], items);
      form.addCommand(Main.languageCommand);
      form.addCommand(Main.backCommand);
      form.setCommandListener(this);
      Main.getDisplay().setCurrent(form);
      super.phase = 20;
   }

   /**
    * On success the table is cached in lines, the progress dialog is closed, and the group menu
    * opens at its first item. On failure, a SecurityException gets texts 26 and 27. Any other
    * exception gets title texts[24] and either texts[25] for an IOException or the exception's own
    * message. Phase 7 then returns to the form on accept.
    */
   public final void onLineListLoaded(BusLine[][] loadedLines, Exception exception) {
      if(loadedLines != null) {
         this.lines = loadedLines;
         Main.dismissProgress();
         this.showLineGroups(0);
         return;
      }

      String title;
      String message;
      if(exception instanceof SecurityException) {
         title = texts[26];
         message = texts[27];
      } else {
         title = texts[24];
         // No CertificateException branch exists here, so a certificate failure takes this
         // IOException branch.
         if(exception instanceof IOException) {
            message = texts[25];
         } else {
            message = exception.getMessage();
         }
      }

      Main.showMessageBox(title, message, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      super.phase = 7;
   }

   /**
    * On success the message returned by the service is shown with the module 2 icon, and phase 18
    * leaves the module on accept. On failure, a null exception means the service rejected the
    * request, and its message is shown under texts[51]. Phase 19 returns to the second flag menu.
    */
   public final void onSubmitResult(boolean failed, String message, Exception exception) {
      if(!failed) {
         Main.showMessageBox(texts[50], message, ModuleManager.getModuleInfo(2), ModuleManager.getModuleData(2), Main.acceptCommands);
         super.phase = 18;
         return;
      }

      String title;
      String text;
      if(exception == null) {
         title = texts[51];
         text = message;
      } else if(exception instanceof SecurityException) {
         title = texts[26];
         text = texts[27];
      } else if(exception instanceof CertificateException) {
         title = texts[68];
         text = texts[69];
      } else {
         title = texts[51];
         if(exception instanceof IOException) {
            text = texts[52];
         } else {
            text = exception.getMessage();
         }
      }

      Main.showMessageBox(title, text, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      super.phase = 19;
   }

   /**
    * Mirrors onSubmitResult, but with phases 23 and 24 and titles 61 to 63. A rejection without an
    * exception still uses texts[51] as its title, the same title as a rejected submission.
    */
   public final void onLoginResult(boolean failed, String message, Exception exception) {
      if(!failed) {
         Main.showMessageBox(texts[61], message, ModuleManager.getModuleInfo(2), ModuleManager.getModuleData(2), Main.acceptCommands);
         super.phase = 23;
         return;
      }

      String title;
      String text;
      if(exception == null) {
         title = texts[51];
         text = message;
      } else if(exception instanceof SecurityException) {
         title = texts[26];
         text = texts[27];
      } else if(exception instanceof CertificateException) {
         title = texts[68];
         text = texts[69];
      } else {
         title = texts[62];
         if(exception instanceof IOException) {
            text = texts[63];
         } else {
            text = exception.getMessage();
         }
      }

      Main.showMessageBox(title, text, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      super.phase = 24;
   }

   /**
    * This screen starts no stop, street, single-line or arrival requests, so these callbacks do
    * nothing.
    */
   public final void onStopsLocated(Route[] routes, double latitude, double longitude, Exception exception) {}

   public final void onStreetsLoaded(String[] names, String[] descriptions, boolean[] flags, Route[][] routes, double[] latitudes, double[] longitudes, Exception exception) {}

   public final void onLineLoaded(BusLine line, Exception exception) {}

   public final void onArrivalsLoaded(String[] names, boolean[] flags, String[] descriptions, int[][] times, Exception exception) {}

   public final void onStopsLoaded(Route[] routes, Exception exception) {}

   public final int getStateType() {
      return 19;
   }
}
