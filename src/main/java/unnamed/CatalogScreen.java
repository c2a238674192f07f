/*
 * Presents a remote news feed as a list with a detail view for each entry. advance shows a
 * progress dialog and requests the feed, and onItemsLoaded either stores five parallel arrays and
 * lists each entry as its date and title, or shows an error box. Selecting an entry requests its
 * image, and showDetail shows the date, body and image with a command that opens the entry's link
 * in the browser. The phase field records which screen is up, and commandAction dispatches each
 * command by it, passing unmatched commands to the base class.
 */
package unnamed;

import com.obvidor.mastermold.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CatalogScreen extends BaseModule implements RssListener {
   /**
    * titles, bodies, dates, imageUrls and links are parallel arrays indexed by list position.
    */
   private static String[] labels;
   private String[] titles;
   private String[] bodies;
   private String[] dates;
   private String[] imageUrls;
   private String[] links;
   /**
    * Position in the list of the entry being viewed. It indexes the parallel arrays and reselects
    * the entry when the list is shown again.
    */
   private int selectedIndex;
   private Command actionCommand;
   private Command[] commands;

   public CatalogScreen(CompositeModule owner, int id, int[] args) {
      super(owner, id, args);
   }

   public final void commandAction(Command command, Displayable displayable) {
      boolean handled = false;
      // Phases: 2 feed loading, 3 list, 4 load error box, 5 detail, 6 image loading, 8 browser
      // notice. A command not matched in its case goes to the base handler.
      switch(this.phase) {
      case 2:
         if(command == Main.cancelCommand) {
            EmtWebServices.cancel();
            Main.dismissProgress();
            // Cancel aborts the feed request and is rewritten as back, so the base handler below
            // receives a back command.
            command = Main.backCommand;
         }
         break;
      case 3:
         if(command == Main.languageCommand || command == List.SELECT_COMMAND) {
            this.selectedIndex = Main.getSelectedIndex();
            // The image request answers through showDetail. Phase 6 lets cancel abort it.
            Main.showProgressDialog(labels[6], labels[7], false, com.obvidor.mastermold.ModuleManager.getModuleInfo(7), com.obvidor.mastermold.ModuleManager.getModuleData(7), Main.cancelCommands);
            this.phase = 6;
            EmtWebServices.fetchNewsImage(this, this.imageUrls[this.selectedIndex]);
            handled = true;
         }
         break;
      case 4:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            // There is no list to return to after a load error, so the accepted box becomes a back
            // command for the base handler.
            command = Main.backCommand;
         }
         break;
      case 5:
         if(command == this.actionCommand) {
            // When openBrowser returns true a notice is shown, and phase 8 exits the application
            // on accept. Otherwise the detail screen stays up.
            if(Main.openBrowser(this.links[this.selectedIndex])) {
               Main.showMessageBox(com.obvidor.mastermold.ModuleManager.getSystemText(11), com.obvidor.mastermold.ModuleManager.getSystemText(12), com.obvidor.mastermold.ModuleManager.getModuleInfo(2), com.obvidor.mastermold.ModuleManager.getModuleData(2), Main.acceptCommands);
               this.phase = 8;
            }

            handled = true;
         } else if(command == Main.backCommand) {
            this.showList(this.selectedIndex);
            handled = true;
         }
         break;
      case 6:
         if(command == Main.cancelCommand) {
            // Cancelling the image request returns to the list with the same entry selected
            // instead of opening the detail.
            EmtWebServices.cancel();
            this.showList(this.selectedIndex);
            handled = true;
         }
         break;
      case 7:
         if(command == Main.acceptCommand || command == List.SELECT_COMMAND) {
            Main.dismissScreen();
            this.showList(this.selectedIndex);
            handled = true;
         }
         break;
      case 8:
         if(command == Main.acceptCommand) {
            Main.exitApp();
            handled = true;
         }
      }

      if(!handled) {
         super.commandAction(command, displayable);
      }

   }

   protected final void loadData(int storeType, int language) {
      // Reads must match the order saveData writes: title, subtitle, menu items and state, then
      // the nine labels.
      ResourceStore base = this.dataRecord.load(storeType, -1, null);
      ResourceStore localized = this.textRecord.load(storeType, language, null);
      this.title = localized.readString();
      this.subtitle = localized.readString();
      this.readMenuItems(base, localized);
      this.readState(base);
      labels = new String[9];

      for(int index = 0; index < 9; ++index) {
         labels[index] = localized.readString();
      }

      // The detail screen offers this command first and back second.
      this.actionCommand = new Command(labels[8], Command.SCREEN, 2);
      this.commands = new Command[2];
      this.commands[0] = this.actionCommand;
      this.commands[1] = Main.backCommand;
      base.close();
      localized.close();
      // Language id 0 sends "es" to the service and any other id sends "en". The device platform
      // property is passed along too.
      EmtWebServices.setCultureInfo(com.obvidor.mastermold.ModuleManager.getCurrentLanguageId() == 0?"es":"en");
      EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
   }

   public final void saveData() {
      // Writes under store type 1 in the order loadData reads, using the current language for the
      // localized record.
      DataWriter baseWriter = (DataWriter)this.dataRecord.load(1, -1, null);
      DataWriter localizedWriter = (DataWriter)this.textRecord.load(1, com.obvidor.mastermold.ModuleManager.getCurrentLanguageId(), null);
      localizedWriter.writeString(this.title);
      localizedWriter.writeString(this.subtitle);
      this.writeMenuItems(baseWriter, localizedWriter);
      this.writeState(baseWriter);
      for(int index = 0; index < 9; ++index) {
         localizedWriter.writeString(labels[index]);
      }
      baseWriter.close();
      localizedWriter.close();
   }

   protected final void clearState() {
   }

   protected final void advance() {
      Main.setCurrentModule(this);
      Main.showProgressDialog(labels[0], labels[1], false, com.obvidor.mastermold.ModuleManager.getModuleInfo(7), com.obvidor.mastermold.ModuleManager.getModuleData(7), Main.cancelCommands);
      // Phase 2 is set before the request starts so that a cancel during loading is matched.
      this.phase = 2;
      EmtWebServices.fetchNewsFeed(this);
   }

   private void showList(int selected) {
      Main.initScreen();
      String[] items = new String[this.titles.length];

      for(int index = 0; index < items.length; ++index) {
         // Each entry is the date, a line break, then the title. For example, "A" and "B"
         // give "A\nB". dates must be at least as long as titles.
         items[index] = (new StringBuffer(String.valueOf(this.dates[index]))).append("\n").append(this.titles[index]).toString();
      }

      Main.showMenuScreen(this, this.subtitle, items, null, null, null, selected, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], Main.languageBackCommands);
      this.phase = 3;
   }

   public final void onItemsLoaded(String[] titles, String[] bodies, String[] dates, String[] imageUrls, String[] links, Exception error) {
      // A null titles array signals failure. On success the list opens on the first entry.
      if(titles != null) {
         this.titles = titles;
         this.bodies = bodies;
         this.dates = dates;
         this.imageUrls = imageUrls;
         this.links = links;
         this.showList(0);
      } else {
         String heading;
         String text;
         // A SecurityException gets labels 4 and 5. Every other failure, including a null error,
         // shows labels 2 and 3.
         if(error instanceof SecurityException) {
            heading = labels[4];
            text = labels[5];
         } else {
            heading = labels[2];
            text = labels[3];
         }

         Main.showMessageBox(heading, text, com.obvidor.mastermold.ModuleManager.getModuleInfo(4), com.obvidor.mastermold.ModuleManager.getModuleData(4), Main.acceptCommands);
         this.phase = 4;
      }
   }

   public final void showDetail(Image image) {
      Main.initScreen();
      // The date, a blank line, then the body of the selected entry. The title is used as
      // the heading.
      String text = (new StringBuffer(String.valueOf(this.dates[this.selectedIndex]))).append("\n\n").append(this.bodies[this.selectedIndex]).toString();
      Main.showTextBlock(this, this.titles[this.selectedIndex], null, text, image, this.slotCaches[1], this.slotArrays[1], this.commands);
      // Phase 5 takes the action command to open the link, or back to return to the list at the
      // same entry.
      this.phase = 5;
   }

   public final int getStateType() {
      return 23;
   }
}
