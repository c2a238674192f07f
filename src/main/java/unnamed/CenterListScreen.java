package unnamed;

import com.obvidor.mastermold.CachedImage;
import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Two-level browser: a list of categories, then the centres of the chosen category, then one
 * centre's details. Phases are 2 for categories, 3 for centres, 4 for details and 5 for the alert
 * after dialling.
 */
public final class CenterListScreen extends BaseModule {
    // Datos leídos de la descripción del módulo
    private String header;
    private String[] categories;
    
    // Estado del módulo (datos que cambian en ejecución):
    private String[] names;             // = null
    private String[] addresses;         // = null
    private String[] phones;            // = null
    private String[] descriptions;      // = null
    private int selectedCategory;
    private int selectedCenter;

    public CenterListScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    public final void commandAction(Command c, Displayable d) {
        boolean commandHandled = false;
        switch (phase) {
            case 2:
            // Cursor posicionado sobre el menú principal de la sección:
            if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                // Se ha seleccionado una categoría
                commandHandled = true;
                selectedCategory = Main.getSelectedIndex();
                showCenterList(0);
            }
            break;
            
            case 3:
            // Cursor posicionado sobre la lista de centros:
            if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                // Se ha seleccionado un centro
                commandHandled = true;
                selectedCenter = Main.getSelectedIndex();
                Main.showIconList(this,
                                names[selectedCenter],      // Nombre del centro
                                addresses[selectedCenter],  // Dirección del centro
                                phones[selectedCenter],     // Números de teléfono del centro
                                descriptions[selectedCenter],
                                slotCaches[2],
                                slotArrays[2]);
                phase = 4;
            } else if (c == Main.backCommand) {
                // Se ha seleccionado el comando de retroceso
                commandHandled = true;
                // Dropping the centre arrays forces showCenterList to reload them, since the next
                // category chosen may differ.
                names = null;
                addresses = null;
                phones = null;
                descriptions = null;
                showCategoryList(selectedCategory);
            }
            break;

            case 4:
            // Información del centro
            if (c == Main.backCommand) {
                // Se ha seleccionado el comando de retroceso
                commandHandled = true;
                // The arrays are kept here, so showCenterList skips reloading and puts the cursor
                // back on the centre just viewed.
                showCenterList(selectedCenter);
            } else if (c == Main.viewCommand || c == List.SELECT_COMMAND) {
                // Se ha seleccionado marcar teléfono
                String number = Main.normalizeNumber(phones[selectedCenter]);
                // A null number means nothing can be dialled, and the details screen stays in
                // phase 4.
                if (number != null) {
                    boolean callOK = Main.openBrowser("tel:" + number);
                    if (callOK) {
                        CachedImage icon = ModuleManager.getModuleInfo(2);
                        int[] iconData = ModuleManager.getModuleData(2);
                        Main.showMessageBox(ModuleManager.getSystemText(7),
                                             ModuleManager.getSystemText(10),
                                             icon,
                                             iconData,
                                             Main.acceptCommands);
                        // Only a launch reported as successful moves to the alert phase.
                        phase = 5;
                    }
                }
            }
            break;

            case 5:
            // Ha lanzado una aplicación externa y ha mostrado el correspondiente mensaje.
            // Al pulsar "Aceptar" se cierra el mensaje
            if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                Main.dismissScreen();
                // The centre card shows again, so its commands are handled as before the call.
                phase = 4;
            }
            break;
        }

        if (commandHandled == false) {
            super.commandAction(c, d);
        }
    }

    protected final void loadData(int storeType, int language) {
        ResourceStore rms = dataRecord.load(storeType, -1, null);
        ResourceStore strings = textRecord.load(storeType, language, null);
        title = strings.readString();
        subtitle = strings.readString();
        readMenuItems(rms, strings);
        readState(rms);
        // Parámetros propios de este módulo (nombre del recurso y categorías):
        header = rms.readString();
        int categoryCount = rms.readInt();
        categories = new String[categoryCount];
        for (int i = 0; i < categoryCount; i++) {
            categories[i] = rms.readString();
        }
        rms.close();
        strings.close();
    }

    /**
     * Writes the same fields, in the same order, that loadData reads.
     */
    public final void saveData() {
        // Se guardan los datos comunes y los propios del módulo (nombre del recurso y categorías):
        DataWriter rms = (DataWriter) dataRecord.load(1, -1, null);
        DataWriter strings = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        strings.writeString(title);
        strings.writeString(subtitle);
        writeMenuItems(rms, strings);
        writeState(rms);
        rms.writeString(header);
        rms.writeInt(categories.length);
        for (int i = 0; i < categories.length; i++) {
            rms.writeString(categories[i]);
        }
        rms.close();
        strings.close();
    }

    protected final void clearState() {
    }

    protected final void advance() {
        showCategoryList(0);
    }
    
    public final int getStateType() {
        return 16;
    }

    private void showCategoryList(int category) {
        Main.initScreen();
        // A root instance has no owner to go back to, so it offers exit instead of back.
        Main.showMenuScreen(this, subtitle, categories, null, null, null, category, slotIds[0], slotCaches[0], slotArrays[0], owner == null ? Main.languageExitCommands : Main.languageBackCommands);
        phase = 2;
    }

    /**
     * index is the row to preselect. Centres are loaded only when names is null, from the resource
     * named by header.
     */
    private void showCenterList(int index) {
        if (names  == null) {
            try {
                NamedResource rms = new NamedResource(1, header, null);
                ResourceStore r = rms.load(0, -1, null);
                // For each category in order, the resource holds a count followed by four strings
                // per centre: name, address, phones and description. Earlier categories are
                // skipped string by string. Example: with counts 2 and 3 and selectedCategory 1,
                // it skips 8 strings, then reads 12.
                for (int i = 0; i < categories.length; i++) {
                    int count = r.readInt();
                    names = new String[count];
                    addresses = new String[count];
                    phones = new String[count];
                    descriptions = new String[count];
                    if (i == selectedCategory) {
                        for (int j = 0; j < count; j++) {
                            names[j] = r.readString();
                            addresses[j] = r.readString();
                            phones[j] = r.readString();
                            descriptions[j] = r.readString();
                        }
                        break;
                    } else {
                        for (int j = 0; j < count * 4; j++) {
                            r.readString();
                        }
                    }
                }
                r.close();
            } catch (Exception e) {
                Debug.logMessage(1, "ModuloKZGunea.mostrarListaCentros: error al cargar la lista de centros.");
                Debug.logException(1, e);
            }
        }
        Main.initScreen();
        // The title is the subtitle followed by ": " and the category name.
        Main.showMenuScreen(this, subtitle + ": " + categories[selectedCategory], names, null, null, null, index, slotIds[1], slotCaches[1], slotArrays[1], Main.languageBackCommands);
        phase = 3;
    }
}
