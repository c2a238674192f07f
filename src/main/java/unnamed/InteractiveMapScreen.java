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
 * Map image with selectable buttons at given positions. Each enabled button opens its description
 * either as a full screen (phase 4) or as an alert (phase 3). Phase 2 is the map itself.
 */
public final class InteractiveMapScreen extends BaseModule {
    // Datos leídos de la descripción del módulo
    private ImageResource imageResource;  // = null;
    private boolean highlighted;        // = false;

    // Estado del módulo (datos que cambian en ejecución):
    private int itemCount;
    private String[] labels;            // = null
    private String[] descriptions;      // = null
    private int[] xPositions;           // = null
    private int[] yPositions;           // = null
    private int[] readX, readY;         // coordinates as read (before scaling), written back by saveData
    private boolean[] enabled;          // = null
    private int selectedIndex;          // = 0
    private Image mapImage;             // = null
    private Command[][] commandSets = new Command[2][];

    public InteractiveMapScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    public final void commandAction(Command c, Displayable d) {
        boolean commandHandled = false;
        switch (phase) {
            case 2:
            phase = 2;
            // Cursor posicionado sobre el mapa interactivo
            if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                // Se ha seleccionado algún botón del mapa
                selectedIndex = Main.getSelectedIndex();
                // A disabled button leaves the command unhandled, so it goes to the base class.
                if (enabled[selectedIndex]) {
                    Main.initScreen();
                    // slotIds[1] picks how the description is presented. Any other value only
                    // clears the screen and stays in phase 2.
                    switch (slotIds[1]) {
                        case 0:
                        Main.showTextBlock(this, labels[selectedIndex], descriptions[selectedIndex], null, null, slotCaches[1], slotArrays[1], Main.backCommands);
                        phase = 4;
                        break;

                        case 1:
                        Main.showMessageBox(labels[selectedIndex], descriptions[selectedIndex], slotCaches[1], slotArrays[1], Main.backCommands);
                        phase = 3;
                        break;
                    }
                    commandHandled = true;
                }
            }
            break;

            case 3:
            // Mostrando el mensaje informativo de la opción seleccionada:
            if (c == Main.backCommand || c == List.SELECT_COMMAND) {
                Main.initScreen();
                // The alert was shown over the map, so popping the screen returns to it.
                Main.dismissScreen();
                phase = 2;
                commandHandled = true;
            }
            break;

            case 4:
            // Mostrando la información asociada a la opción seleccionada:
            if (c == Main.backCommand || c == List.SELECT_COMMAND) {
                Main.initScreen();
                // The map is redrawn with selectedIndex, so the cursor returns to the button just
                // opened.
                Main.showMarkerScreen(this, labels, xPositions, yPositions, enabled, mapImage, selectedIndex, highlighted, slotIds[0], slotCaches[0], slotArrays[0], commandSets);
                phase = 2;
                commandHandled = true;
            }
            break;
        }

        if (commandHandled == false) {
            super.commandAction(c, d);
        }
    }

    protected final void loadData(int storeType, int language) {
        // Each load starts with the first button selected.
        selectedIndex = 0;
        ResourceStore rms = dataRecord.load(storeType, -1, null);
        ResourceStore strings = textRecord.load(storeType, language, null);
        // highlighted comes first and there is no subtitle. saveData writes in the same order.
        highlighted = rms.readBoolean();
        title = strings.readString();
        readMenuItems(rms, strings);
        readState(rms);
        // Parámetros propios de este módulo (imagen del mapa y sus opciones):
        String[] paths = ModuleManager.splitStringList(rms.readString());
        if (paths.length > 0) {
          int scaleMode = rms.readInt();
          int[] scaleValues = ModuleManager.parseIntList(rms.readString());
          imageResource = new ImageResource(paths, scaleMode, scaleValues);

        } else {
          rms.readString();
          rms.readString();
          imageResource = null;
        }
        // The image is loaded before the items because the coordinate scaling below needs its
        // scaled size.
        try {
            if (imageResource != null) {
                if (storeType == 0) {
                    mapImage = imageResource.loadScaledImage(storeType, language, Main.getHeaderRegion());
                }
            }
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloMapaInteractivo.cargarDatos2: la imagen con id=" +
                                ModuleManager.joinStringList(imageResource.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, e);
            mapImage = null;
        }
        itemCount = rms.readInt();
        labels = new String[itemCount];
        descriptions = new String[itemCount];       // Textos informativos de cada uno de los items
        xPositions = new int[itemCount];
        yPositions = new int[itemCount];
        enabled = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            labels[i] = strings.readString();
            xPositions[i] = rms.readInt();
            yPositions[i] = rms.readInt();
            // Cada una de las opciones del mapa puede no tener efecto asociado:
            enabled[i] = rms.readBoolean();
            descriptions[i] = strings.readString();
        }
        // Scaling happens only when an image was loaded and has a scaled size. Otherwise the
        // coordinates stay as read.
        readX = xPositions;
        readY = yPositions;
        if (mapImage != null && imageResource.getScaledSize() != null) {
            xPositions = new int[itemCount];
            yPositions = new int[itemCount];
            // Ya que se han cargado las coordenadas de los botones del mapa interactivo a partir de las dimensiones
            // originales de la imagen original, tenemos que ajustar estas coordenadas a las dimensiones de la imagen escalada.
            int srcW = imageResource.getImageSize()[0];
            int srcH = imageResource.getImageSize()[1];
            int dstW = imageResource.getScaledSize()[0];
            int dstH = imageResource.getScaledSize()[1];
            for (int i = 0; i < itemCount; i++) {
                // Multiplying before dividing keeps integer precision. For example, x = 150 on a
                // 300-wide source scaled to 240 gives 150 * 240 / 300 = 120.
                xPositions[i] = readX[i] * dstW / srcW;
                yPositions[i] = readY[i] * dstH / srcH;
            }
        }
        rms.close();
        strings.close();
    }

    public final void saveData() {
        // Guardamos el estado y los datos (imagen, opciones y subpantallas):
        DataWriter rms = (DataWriter) dataRecord.load(1, -1, null);
        DataWriter strings = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        rms.writeBoolean(highlighted);
        strings.writeString(title);
        writeMenuItems(rms, strings);
        writeState(rms);
        // Parámetros propios de este módulo (imagen del mapa y sus opciones):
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
            rms.writeString("");    // Escribimos un array vacío:
            rms.writeString("");    // == new String[]{}
            rms.writeString("");
        }
        rms.writeInt(itemCount);
        for (int i = 0; i < itemCount; i++) {
            strings.writeString(labels[i]);
            rms.writeInt(readX[i]);
            rms.writeInt(readY[i]);
            rms.writeBoolean(enabled[i]);
            strings.writeString(descriptions[i]);
        }
        rms.close();
        strings.close();
    }
    
    protected final void clearState() {
        for (int i = 0; i < itemCount; i++) {
            labels[i] = null;
            descriptions[i] = null;
        }
        labels = null;
        descriptions = null;
        xPositions = null;
        yPositions = null;
        enabled = null;
        imageResource = null;
        mapImage = null;
    }

    protected final void advance() {
        // Without an owner the screen is top level, so both command sets offer exit instead of
        // back. Both sets are passed to showMarkerScreen.
        if (owner == null) {
            commandSets[0] = Main.languageExitCommands;
            commandSets[1] = Main.exitCommands;
        } else {
            commandSets[0] = Main.languageBackCommands;
            commandSets[1] = Main.backCommands;
        }
        Main.showMarkerScreen(this, labels, xPositions, yPositions, enabled, mapImage, selectedIndex, highlighted, slotIds[0], slotCaches[0], slotArrays[0], commandSets);
        phase = 2;
    }
    
    public final int getStateType() {
        return 5;
    }
}
