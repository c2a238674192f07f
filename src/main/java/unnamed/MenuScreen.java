/*
 * A menu screen module whose items each pair a label with a phone number or a web address.
 * loadData reads the title, subtitle, inherited menu items and state, then an item count, two icon
 * sets sharing one scale mode, and each item's label, action type and value; saveData writes the
 * same fields in the same order. advance shows the list, and commandAction dials or opens the
 * chosen item and then shows a message box whose accept exits the app. Phase 2 is the list and
 * phase 3 the message box.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuScreen extends BaseModule {
    private String[] labels;
    /**
     * Each value also indexes iconData, which has two entries, so only 0 and 1 are usable.
     */
    private short[] actionTypes;
    private String[] actionValues;
    private ImageResource[] iconData;
    private Image[] icons;
    private int itemCount;
    /**
     * Kept between advance calls, so the list reopens on the row last chosen.
     */
    private int selectedIndex = 0;

    public MenuScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Reads the global and local stores field by field. This order must match saveData exactly, or
     * every later field is read from the wrong position.
     */
    protected final void loadData(int storeType, int language) {
        // Fields that don't depend on language come from the global store (language -1) and texts
        // from the local one. The two streams are read interleaved, so each read must target the
        // right stream.
        ResourceStore globalReader = this.dataRecord.load(storeType, -1, null);
        ResourceStore localReader = this.textRecord.load(storeType, language, null);
        this.title = localReader.readString();
        this.subtitle = localReader.readString();
        this.readMenuItems(globalReader, localReader);
        this.readState(globalReader);
        // This count sizes all four per-item arrays below.
        this.itemCount = globalReader.readInt();
        // Two icon sets share the single scale mode and scale values read just after them.
        String[][] iconPaths = new String[2][];
        iconPaths[0] = ModuleManager.splitStringList(globalReader.readString());
        iconPaths[1] = ModuleManager.splitStringList(globalReader.readString());
        int scaleMode = globalReader.readInt();
        int[] scaleValues = ModuleManager.parseIntList(globalReader.readString());
        this.iconData = new ImageResource[iconPaths.length];

        for(int i = 0; i < iconPaths.length; ++i) {
            // An empty path list leaves that icon set null, so items of that action type get no
            // icon.
            if(iconPaths[i].length > 0) {
                this.iconData[i] = new ImageResource(iconPaths[i], scaleMode, scaleValues);
            } else {
                this.iconData[i] = null;
            }
        }

        this.labels = new String[this.itemCount];
        this.actionTypes = new short[this.itemCount];
        this.actionValues = new String[this.itemCount];
        this.icons = new Image[this.itemCount];
        int imageMaxWidth = Main.getIconSize();

        for(int i = 0; i < this.itemCount; ++i) {
            this.labels[i] = localReader.readString();
            this.actionTypes[i] = (short)globalReader.readInt();
            this.actionValues[i] = localReader.readString();
            // action type 0 is a phone number, type 1 a web address
            if(this.actionTypes[i] == 1 && !this.actionValues[i].startsWith("http://") && !this.actionValues[i].startsWith("https://")) {
                this.actionValues[i] = "http://" + this.actionValues[i];
            }

            // Icons load only for store type 0, and for other store types every icon stays null. A
            // failed load leaves only that item without an icon.
            if(this.iconData[this.actionTypes[i]] != null && storeType == 0) {
                try {
                    this.icons[i] = this.iconData[this.actionTypes[i]].loadIcon(storeType, language, imageMaxWidth);
                } catch (IOException e) {
                    Debug.logMessage(1, "ModuloMenu.cargarDatos2: el icono con id=" + this.iconData[this.actionTypes[i]].getResourceId() + " no ha podido cargarse.");
                    Debug.logException(1, e);
                    this.icons[i] = null;
                }
            } else {
                this.icons[i] = null;
            }
        }

        globalReader.close();
        localReader.close();
    }

    /**
     * Writes state back through file type 1, in the same field order loadData reads it.
     */
    public final void saveData() {
        // Store type 1 is cast to DataWriter, so load must return a writer for that type.
        DataWriter globalWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter localWriter = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        localWriter.writeString(this.title);
        localWriter.writeString(this.subtitle);
        this.writeMenuItems(globalWriter, localWriter);
        this.writeState(globalWriter);
        globalWriter.writeInt(this.itemCount);
        // the style of the last present icon set is stored for all of them
        int lastIcon = -1;

        for(int i = 0; i < this.iconData.length; ++i) {
            if(this.iconData[i] != null) {
                // The paths go out as a single field, which loadData reads back with readString
                // and splits.
                globalWriter.writeStringArray(this.iconData[i].getPaths());
                lastIcon = i;
                try {
                    this.iconData[i].saveImage(this.language);
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            } else {
                // An empty string reads back as an empty path list, so loadData leaves that set
                // null.
                globalWriter.writeString("");
            }
        }

        if(lastIcon >= 0) {
            globalWriter.writeInt(this.iconData[lastIcon].getScaleMode());
            globalWriter.writeIntArray(this.iconData[lastIcon].getScaleValues());
        } else {
            // With no icon sets, -1 and an empty list still fill the two style fields that
            // loadData always reads.
            globalWriter.writeInt(-1);
            globalWriter.writeString("");
        }

        // Per-item fields alternate between the two writers in the same order loadData reads them.
        for(int i = 0; i < this.itemCount; ++i) {
            localWriter.writeString(this.labels[i]);
            globalWriter.writeInt(this.actionTypes[i]);
            localWriter.writeString(this.actionValues[i]);
        }

        globalWriter.close();
        localWriter.close();
    }

    protected final void clearState() {
        // The null checks make clearState do nothing when called before loadData or a second time.
        if(this.labels != null && this.actionTypes != null && this.actionValues != null) {
            for(int i = 0; i < this.itemCount; ++i) {
                this.labels[i] = null;
                this.actionValues[i] = null;
            }

            this.labels = null;
            this.actionTypes = null;
            this.actionValues = null;
        }

        if(this.icons != null) {
            for(int i = 0; i < this.icons.length; ++i) {
                this.icons[i] = null;
            }

            this.icons = null;
        }

    }

    protected final void advance() {
        String[] rows = new String[this.itemCount];
        for(int i = 0; i < this.itemCount; ++i) {
            // Example: label "Office" with value "555 0100" gives the row "Office\n555 0100".
            rows[i] = this.labels[i] + "\n" + this.actionValues[i];
        }
        // A module with no owner gets exit commands, and a nested one gets back commands.
        Command[] commands = this.owner == null ? Main.exitCommands : Main.backCommands;
        Main.showMenuScreen(this, this.subtitle, rows, null, this.icons, this.actionTypes, this.selectedIndex, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], commands);
        this.phase = 2;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        boolean comando_manejado = false;
        boolean isPhone = true;
        switch(this.phase) {
            case 2:
                // Any of these four commands acts on the row currently selected in the list.
                if(cmd == Main.selectCommand || cmd == Main.viewCommand || cmd == Main.menuCommand || cmd == List.SELECT_COMMAND) {
                    this.selectedIndex = Main.getSelectedIndex();
                    boolean telefonoLlamado;
                    // Type 0 dials through a tel: URI, and any other type opens the stored value
                    // as given.
                    if(this.actionTypes[this.selectedIndex] == 0) {
                        // A number that normalises to null can't be dialled, as in the centre list.
                        String numero = Main.normalizeNumber(this.actionValues[this.selectedIndex]);
                        telefonoLlamado = numero != null && Main.openBrowser("tel:" + numero);
                    } else {
                        isPhone = false;
                        telefonoLlamado = Main.openBrowser(this.actionValues[this.selectedIndex]);
                    }

                    comando_manejado = true;
                    // The command counts as handled either way, but the message box and phase 3
                    // follow only when the request succeeded.
                    if(telefonoLlamado) {
                        String msgTitle;
                        String msgBody;
                        if(isPhone) {
                            msgTitle = ModuleManager.getSystemText(7);
                            msgBody = ModuleManager.getSystemText(10);
                        } else {
                            msgTitle = ModuleManager.getSystemText(11);
                            msgBody = ModuleManager.getSystemText(12);
                        }

                        Main.showMessageBox(msgTitle, msgBody, ModuleManager.getModuleInfo(3), ModuleManager.getModuleData(3), Main.acceptCancelCommands);
                        this.phase = 3;
                    }
                }
                break;
            case 3:
                // Accept leaves comando_manejado false, so after exitApp the command is also
                // passed to the base class. Cancel returns to the list in phase 2.
                if(cmd == Main.acceptCommand || cmd == List.SELECT_COMMAND) {
                    Main.exitApp();
                } else if(cmd == Main.cancelCommand) {
                    Main.dismissScreen();
                    this.phase = 2;
                    comando_manejado = true;
                }
        }

        // Commands not handled for the current phase go on to BaseModule.
        if(!comando_manejado) {
            super.commandAction(cmd, displayable);
        }

    }

    public final int getStateType() {
        return 9;
    }
}
