/*
 * Settings menu with three entries: a numeric limit, an on or off switch for a search, and the
 * language. The limit and switch are static. They are loaded from a record store on first use and
 * written back after each change, and other code reads them through getStoredLimit and
 * isPanelSearchEnabled, which load them first if needed. Each entry opens its own screen; the
 * phase field tracks which one is up, and commandAction dispatches by it. Choosing a language sets
 * it in the module manager and shows the root module again.
 */
package unnamed;

import com.obvidor.mastermold.CachedImage;
import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends BaseModule {
   /**
    * Set after the first load attempt, whether it succeeded or not, so the record store is read at
    * most once per run.
    */
   private static boolean optionsLoaded = false;
   /**
    * The limit entered in the settings form. It is 200 when the stored options cannot be read.
    */
   private static int storedLimit;
   /**
    * Whether the search is switched on. It is false when loading fails.
    */
   private static boolean panelSearchEnabled;
   private static String[] languageLabels;
   private TextField limitField;
   /**
    * Index chosen in the options menu (0 limit, 1 search switch, 2 language). It is reselected on
    * return to that menu.
    */
   private int choice;

   public SettingsScreen(CompositeModule owner, int id, int[] args) {
      super(owner, id, args);
   }

   public final void commandAction(Command command, Displayable displayable) {
      boolean handled = false;
      // Phases: 2 options menu, 3 limit form, 4 search on or off menu, 5 language menu.
      switch(this.phase) {
      case 2:
         if(command == Main.languageCommand || command == List.SELECT_COMMAND) {
            this.choice = Main.getSelectedIndex();
            Main.initScreen();
            if(this.choice == 0) {
               int limit = storedLimit;
               Main.initScreen();
               // At most 4 characters, so the value parsed on accept stays well inside int range.
               this.limitField = new TextField(languageLabels[4], String.valueOf(limit), 4, TextField.NUMERIC);
               Item[] items = new Item[]{this.limitField};
               Displayable form = new Form(languageLabels[3], items);
               form.addCommand(Main.acceptCommand);
               form.addCommand(Main.cancelCommand);
               form.setCommandListener(this);
               Main.getDisplay().setCurrent(form);
               this.phase = 3;
            } else if(this.choice == 1) {
               Main.initScreen();
               String[] options = new String[]{languageLabels[6], languageLabels[7]};
               // The "on" entry is listed first, so an enabled search preselects index 0 and a
               // disabled one index 1.
               int selected = panelSearchEnabled? 0:1;
               Main.showMenuScreen(this, languageLabels[5], options, null, null, null, selected, this.slotIds[1], this.slotCaches[1], this.slotArrays[1], Main.languageBackCommands);
               this.phase = 4;
            } else if(this.choice == 2) {
               this.showLanguageMenu();
            }

            handled = true;
         }
         break;
      case 3:
         if(command == Main.acceptCommand) {
            Main.initScreen();
            // An empty field leaves the stored limit unchanged and skips saving. For example,
            // "150" sets the limit to 150 and saves both options.
            if(!"".equals(this.limitField.getString())) {
               storedLimit = Integer.parseInt(this.limitField.getString());
               saveOptions();
            }

            this.showOptionsMenu(this.choice);
            handled = true;
         } else if(command == Main.cancelCommand) {
            this.showOptionsMenu(this.choice);
            handled = true;
         }
         break;
      case 4:
         if(command == Main.languageCommand || command == List.SELECT_COMMAND) {
            Main.initScreen();
            boolean previous = panelSearchEnabled;
            // Index 0 means on. The options are saved even when the choice is unchanged, but the
            // search starts or is cancelled only when the value flips, for example from off to on.
            panelSearchEnabled = Main.getSelectedIndex() == 0;
            saveOptions();
            if(panelSearchEnabled != previous) {
               if(panelSearchEnabled) {
                  BluetoothPMV.startSearch(null, false);
               } else {
                  BluetoothPMV.cancelSearch();
               }
            }

            this.showOptionsMenu(this.choice);
            handled = true;
         } else if(command == Main.backCommand) {
            this.showOptionsMenu(this.choice);
            handled = true;
         }
         break;
      case 5:
         if(command != Main.languageCommand && command != List.SELECT_COMMAND) {
            if(command == Main.backCommand) {
               this.showOptionsMenu(this.choice);
               handled = true;
            }
         } else {
            try {
               // The menu index is mapped to a language id through getLanguageIds, which relies on
               // that array being in the same order as the names listed by showLanguageMenu.
               ModuleManager.setCurrentLanguageId(ModuleManager.getLanguageIds()[Main.getSelectedIndex()]);
               Main.showModule(ModuleManager.getRootModule(), true);
               handled = true;
            } catch (Exception e) {
               Debug.logMessage(1, "ModuloConfiguracion.commandAction: error al cambiar el idioma.");
               Debug.logException(1, e);
            }
         }
      }

      if(!handled) {
         super.commandAction(command, displayable);
      }

   }

   protected final void loadData(int storeType, int language) {
      // Read in the order saveData writes: title, subtitle, menu items, state, then the eight
      // labels.
      ResourceStore base = this.dataRecord.load(storeType, -1, null);
      ResourceStore localized = this.textRecord.load(storeType, language, null);
      this.title = localized.readString();
      this.subtitle = localized.readString();
      this.readMenuItems(base, localized);
      this.readState(base);
      languageLabels = new String[8];

      for(int index = 0; index < 8; ++index) {
         languageLabels[index] = localized.readString();
      }

      base.close();
      localized.close();
      // Options are loaded here only if no earlier call has loaded them.
      if(!optionsLoaded) {
         loadOptions();
      }

   }

   public final void saveData() {
      DataWriter baseWriter = (DataWriter)this.dataRecord.load(1, -1, null);
      DataWriter localizedWriter = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
      localizedWriter.writeString(this.title);
      localizedWriter.writeString(this.subtitle);
      this.writeMenuItems(baseWriter, localizedWriter);
      this.writeState(baseWriter);
      // The labels are read back by loadData after the common fields.
      for(int index = 0; index < 8; ++index) {
         localizedWriter.writeString(languageLabels[index]);
      }

      baseWriter.close();
      localizedWriter.close();
   }

   protected final void clearState() {
   }

   protected final void advance() {
      this.showOptionsMenu(0);
   }

   private void showOptionsMenu(int selected) {
      Main.initScreen();
      String[] options = new String[]{languageLabels[0], languageLabels[1], languageLabels[2]};
      Main.showMenuScreen(this, this.subtitle, options, null, null, null, selected, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], Main.languageBackCommands);
      this.phase = 2;
   }

   private void showLanguageMenu() {
      String[] names = ModuleManager.getLanguageNames();
      ImageResource[] resources = ModuleManager.getLanguageResources();
      // icons runs parallel to resources. A null resource, or an icon that fails to load, leaves
      // its slot null, and the menu is still shown.
      Image[] icons = new Image[resources.length];

      int index;
      for(index = 0; index < resources.length; ++index) {
         if(resources[index] == null) {
            icons[index] = null;
         } else {
            try {
               icons[index] = resources[index].loadIcon(0, -1, Main.getIconSize());
            } catch (IOException e) {
               Debug.logMessage(1, (new StringBuffer("Main.mostrarMenuIdiomas: error al cargar el icono con ID ")).append(ModuleManager.joinStringList(resources[index].getPaths())).toString());
               Debug.logException(1, e);
            }
         }
      }

      CachedImage background;
      // The cache returned by getLoadedCache, if there is one, is loaded before the menu appears.
      // A load error is only logged.
      if((background = BaseModule.getLoadedCache(0, 5)) != null) {
         try {
            background.loadImage(0, -1);
         } catch (IOException e) {
            Debug.logMessage(1, "Main.mostrarMenuIdiomas: error al cargar el fondo del menu de selecci\u00f3n de idioma.");
            Debug.logException(1, e);
         }
      }

      index = 0;
      int currentId = ModuleManager.getCurrentLanguageId();
      int[] languageIds = ModuleManager.getLanguageIds();
      int position;
      // preselect the current language, falling back to the first entry
      if(currentId != -1) {
         // The loop stops at the last entry without testing it, and the check below covers that
         // entry. For example, ids {3, 5, 7} with current 7 give 2; current 9 also stops at 2,
         // fails the check and gives 0.
         for(position = 0; position < languageIds.length - 1 && languageIds[position] != currentId; ++position) {
            ;
         }

         index = position;
         if(languageIds[position] != currentId) {
            index = 0;
         }
      }

      // This menu uses the manager's language menu slot data rather than this module's own slots.
      Main.showMenuScreen(this, ModuleManager.getLanguageMenuTitle(), names, null, icons, null, index, ModuleManager.getModuleVariant(5), ModuleManager.getModuleInfo(5), ModuleManager.getModuleData(5), Main.languageBackCommands);
      this.phase = 5;
   }

   private static void loadOptions() {
      try {
         // loadOptions and saveOptions open the same record store, and both handle the int before
         // the boolean.
         RmsStore store = new RmsStore(0, "_EMT_CONFIGURACION", 1);
         store.open(0);
         storedLimit = store.readInt();
         panelSearchEnabled = store.readBoolean();
         store.close();
      } catch (Exception e) {
         Debug.logMessage(1, "ModuloConfiguracion.cargarOpciones(): error al cargar las opciones.");
         Debug.logException(1, e);
         // Any exception while reading falls back to these defaults.
         storedLimit = 200;
         panelSearchEnabled = false;
      }

      optionsLoaded = true;
   }

   private static void saveOptions() {
      try {
         RmsStore store = new RmsStore(0, "_EMT_CONFIGURACION", 1);
         // A failed save is logged and ignored, and the values in memory stay as set.
         store.open(1);
         store.writeInt(storedLimit);
         store.writeBoolean(panelSearchEnabled);
         store.close();
      } catch (Exception e) {
         Debug.logMessage(1, "ModuloConfiguracion.guardarOpciones(): error al guardar las opciones.");
         Debug.logException(1, e);
      }
   }

   /**
    * Static accessor for other code. It loads the options on first use, so callers need not open
    * this screen first.
    */
   public static int getStoredLimit() {
      if(!optionsLoaded) {
         loadOptions();
      }

      return storedLimit;
   }

   public static boolean isPanelSearchEnabled() {
      if(!optionsLoaded) {
         loadOptions();
      }

      return panelSearchEnabled;
   }

   public final int getStateType() {
      return 25;
   }
}
