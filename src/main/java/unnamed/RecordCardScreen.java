package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Screen showing an optional image and a list of label/value items, where phone and link items
 * become commands that dial or open a browser. Phase 2 is the item screen and phase 3 the alert
 * shown after an external launch.
 */
public final class RecordCardScreen extends BaseModule {
    // Datos leídos de la descripción del módulo
    private ImageResource imageResource;  // = null;

    // Estado del módulo (datos que cambian en ejecución):
    private int itemCount;
    private int[] itemTypes;            // = null     0: item normal; 1: item de teléfono; 2: item de link
    private String[] itemLabels;        // = null
    private String[] itemValues;        // = null
    private Image image;                // = null
    private Command[] commands;         // = null

    public RecordCardScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Handles phases 2 and 3. Any command not marked as handled goes to the base class, which
     * deals with the rest.
     */
    public final void commandAction(Command c, Displayable d) {
        boolean commandHandled = false;
        switch (phase) {
            case 2:
            // Cursor posicionado sobre el panel de texto (panel de links y/o teléfonos)
            {
                String phoneNumber = null;
                boolean callOK = false;
                // phoneSet stays true unless a link is opened, and it picks which alert texts are
                // shown below.
                boolean phoneSet = true;
                if (c == Main.viewCommand) {
                    // Se ha seleccionado el comando de marcar el único teléfono de la ficha.
                    commandHandled = true;
                    // commands is built in advance with one entry per item, so index i is also
                    // valid for itemTypes and itemValues.
                    for (int i = 0; i < commands.length; i++) {
                        if (itemTypes[i] == 1) {
                            phoneNumber = Main.normalizeNumber(itemValues[i]);
                            break;
                        }
                    }
                } else if (c == Main.menuCommand) {
                    // Se ha seleccionado el comando de ir al único link de la ficha.
                    commandHandled = true;
                    for (int i = 0; i < commands.length; i++) {
                        // An empty link is no address, so it opens nothing.
                        if (itemTypes[i] == 2 && itemValues[i].length() > 0) {
                            phoneSet = false;
                            String link = itemValues[i];
                            if (!link.substring(0, 7).equals("http://") && !link.startsWith("https://")) {
                                callOK = Main.openBrowser("http://" + link);
                            } else {
                                callOK = Main.openBrowser(link);
                            }
                            break;
                        }
                    }
                } else {
                    // Línea o links clicados sobre el panel de texto (panel lateral de links + teléfonos)
                    for (int i = 0; i < commands.length; i++) {
                        // Each item has its own command at the same index in commands, so a match
                        // gives the item to act on.
                        if (c.getLabel() == commands[i].getLabel()) {
                            if (itemTypes[i] == 1) {
                                phoneNumber = Main.normalizeNumber(itemValues[i]);
                            } else if (itemTypes[i] == 2) {
                                phoneSet = false;
                                callOK = Main.openBrowser(itemValues[i]);
                            }
                            commandHandled = true;
                            break;
                        }
                    }
                }
                if (phoneNumber != null) {
                    callOK = Main.openBrowser("tel:" + phoneNumber);
                }
                // The alert only appears when openBrowser reports success. Otherwise the phase stays 2
                // and the item screen remains.
                if (callOK) {
                    final String title;
                    final String message;
                    if (phoneSet) {
                        title = ModuleManager.getSystemText(7);
                        message = ModuleManager.getSystemText(10);
                    } else {
                        title = ModuleManager.getSystemText(11);
                        message = ModuleManager.getSystemText(12);
                    }
                    Main.showMessageBox(title,
                                         message,
                                         ModuleManager.getModuleInfo(2),
                                         ModuleManager.getModuleData(2),
                                         Main.acceptCommands);
                    phase = 3;
                }
            }
            break;

            case 3:
            // Ha lanzado una aplicación externa y ha mostrado el correspondiente mensaje.
            // Al pulsar "Aceptar" se cierra el mensaje
            if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                Main.dismissScreen();
                phase = 2;
            }
            break;
        }

        if (commandHandled == false) {
            super.commandAction(c, d);
        }
    }

    /**
     * Reads the module description. The order of reads must match the writes in saveData, field by
     * field.
     */
    protected final void loadData(int storeType, int language) {
        ResourceStore rms = dataRecord.load(storeType, -1, null);
        ResourceStore strings = textRecord.load(storeType, language, null);
        title = strings.readString();
        subtitle = strings.readString();
        readMenuItems(rms, strings);
        readState(rms);
        // Parámetros propios de este módulo (imagen e items de la ficha):
        String[] paths = ModuleManager.splitStringList(rms.readString());
        // When there is no image, the two strings that follow are still consumed, so the item data
        // after them is read from the right position.
        if (paths.length > 0) {
            int scaleMode = rms.readInt();
            int[] scaleValues = ModuleManager.parseIntList(rms.readString());
            imageResource = new ImageResource(paths, scaleMode, scaleValues);
        } else {
            rms.readString();
            rms.readString();
            imageResource = null;
        }
        itemCount = rms.readInt();
        itemTypes = new int[itemCount];
        itemLabels = new String[itemCount];
        itemValues = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemTypes[i] = rms.readInt();
            itemLabels[i] = strings.readString();
            if (itemTypes[i] == 2) {
                itemValues[i] = expandPlaceholders(strings.readString());
                if (itemValues[i].length() > 0) {
                    if (itemValues[i].length() < 7) {
                        itemValues[i] = "http://" + itemValues[i];
                    } else if (!itemValues[i].substring(0, 7).equals("http://") && !itemValues[i].startsWith("https://")) {
                        itemValues[i] = "http://" + itemValues[i];
                    }
                }
            } else {
                itemValues[i] = strings.readString();
            }
        }
        rms.close();
        strings.close();
        try {
            if (imageResource != null) {
                // The image is loaded and scaled only for store type 0. For other store types the field
                // keeps its previous value.
                if (storeType == 0) {
                    image = imageResource.loadScaledImage(storeType, language, Main.getSkinArea(slotIds[0]));
                }
            }
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloFicha.cargarDatos2: la imagen con id=" +
                                ModuleManager.joinStringList(imageResource.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, e);
            image = null;
        }
    }

    public final void saveData() {
        // Guardamos el estado y los datos (imagen, items y subpantallas):
        DataWriter rms = (DataWriter) dataRecord.load(1, -1, null);
        DataWriter strings = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        strings.writeString(title);
        strings.writeString(subtitle);
        writeMenuItems(rms, strings);
        writeState(rms);
        // Parámetros propios de este módulo (imagen e items de la ficha):
        if (imageResource != null) {
            rms.writeStringArray(imageResource.getPaths());
            rms.writeInt(imageResource.getScaleMode());
            rms.writeIntArray(imageResource.getScaleValues());
            try {
                imageResource.saveImage(language);
            } catch (IOException e) {
                Debug.logException(1, e);
            }
        } else {
            // Three strings take the slots of paths, scale mode and scale values, so loadData
            // reads three values in either case and stays aligned.
            rms.writeString("");    // Escribimos un array vacío:
            rms.writeString("");    // == new String[]{}
            rms.writeString("");
        }
        rms.writeInt(itemCount);
        for (int i = 0; i < itemCount; i++) {
            rms.writeInt(itemTypes[i]);
            strings.writeString(itemLabels[i]);
            strings.writeString(itemValues[i]);
        }
        rms.close();
        strings.close();
    }
    
    protected final void clearState() {
        image = null;
        if (itemTypes != null && itemLabels != null && itemValues != null) {
            for (int i = 0; i < itemCount; i++) {
                itemLabels[i] = null;
                itemValues[i] = null;
            }
            itemTypes = null;
            itemLabels = null;
            itemValues = null;
            commands = null;
        }
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commands[i] = null;
            }
        }
    }
    
    protected final void advance() {
        // Creamos un array de comandos identificando los elementos del array "itemValues" que tienen alguna acción asociada:
        int commandCount = 1;   // El 1 corresponde al comando "atras" o "salir".
        int phoneCount = 0;
        int linkCount = 0;
        // commands keeps one entry per item, in the same order as itemTypes and itemValues. Plain
        // items get an empty-label placeholder so commandAction can use the same index.
        commands = new Command[itemValues.length];
        for (int i = 0; i < commands.length; i++) {
            if (itemTypes[i] == 1) {
                commands[i] = new Command(itemValues[i], Command.OK, 3);
                commandCount++;
                phoneCount++;
            } else if (itemTypes[i] == 2) {
                commands[i] = new Command(itemValues[i], Command.OK, 3);
                commandCount++;
                linkCount++;
            } else {
                commands[i] = new Command("", Command.OK, 3);
            }
        }

        // Example: item types {0, 1, 2, 2} give commandCount 4. These are exit or back,
        // viewCommand for the only phone, and two commands labelled with the link values.
        Command[] localCommands = new Command[commandCount];
        int pos = 0;
        if (owner == null) localCommands[pos++] = Main.exitCommand; else localCommands[pos++] = Main.backCommand;
        for (int i = 0; i < commands.length; i++) {
            if (itemTypes[i] == 1) {
                // A single phone or link uses the shared viewCommand or menuCommand.
                // commandAction resolves it by searching for the first item of that type.
                if (phoneCount == 1) {
                    localCommands[pos++] = Main.viewCommand;
                } else {
                    localCommands[pos++] = new Command(itemValues[i], Command.OK, 3);
                }
            } else if (itemTypes[i] == 2) {
                if (linkCount == 1) {
                    localCommands[pos++] = Main.menuCommand;
                } else {
                    localCommands[pos++] = new Command(itemValues[i], Command.OK, 3);
                }
            }
        }

        Main.showColoredList(this, subtitle, itemLabels, itemValues, image, slotIds[0], slotCaches[0], slotArrays[0], localCommands);
        phase = 2;
    }
    
    public final int getStateType() {
        return 3;
    }
}
