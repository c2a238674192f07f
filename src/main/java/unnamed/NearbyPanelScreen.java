/*
 * Runs a Bluetooth flow that searches for a nearby panel and then offers a two-item menu: request
 * arrival estimates, or activate audio. advance starts the search, and BluetoothPMV reports back
 * through the three on…Response callbacks. Each callback shows a screen and sets super.phase, and
 * commandAction switches on that phase to decide what a key press means. The labels array is only
 * filled in loadData, so loadData must run before advance or any callback. Commands not consumed
 * here are passed to BaseModule.commandAction, sometimes rewritten to backCommand.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class NearbyPanelScreen extends BaseModule {
    private static String[] labels;
    /**
     * Menu index last picked in phase 3, kept so that going back from the estimates text reselects
     * the same item.
     */
    private int choice;

    public NearbyPanelScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * handled stays false for every path that should also reach the base class; some paths swap
     * cmd for backCommand first, so the base class sees a back.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        boolean handled = false;
        // phase 3 is the option list; 5 and 8 wait for a request started from it
        switch (super.phase) {
            case 0:
            case 1:
            default:
                break;
            case 2:
                // A cancel during the search stops it and removes the progress dialog, then passes
                // on as a back instead of being consumed.
                if (cmd == Main.cancelCommand) {
                    BluetoothPMV.cancelSearch();
                    Main.dismissProgress();
                    cmd = Main.backCommand;
                }
                break;
            case 3:
                // Only the language command or a list selection picks an option; back and anything
                // else fall through to the base class.
                if (cmd != Main.languageCommand && cmd != List.SELECT_COMMAND) {
                    break;
                }
                this.choice = Main.getSelectedIndex();
                // Index 0 requests arrival estimates (phase 5) and index 1 activates audio (phase
                // 8). The phase is set before the request starts, so a cancel while it runs lands
                // in case 5 or 8. Any other index leaves phase 3 but still counts as handled.
                switch (this.choice) {
                    case 0:
                        Main.showProgressDialog(labels[8], labels[9], false,
                                ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                        super.phase = 5;
                        BluetoothPMV.requestArrivalEstimates(this);
                        break;
                    case 1:
                        Main.showProgressDialog(labels[13], labels[14], false,
                                ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                        super.phase = 8;
                        BluetoothPMV.activateAudio(this);
                        break;
                }
                handled = true;
                break;
            case 4:
            // Phases 4 and 10 show a message with no way forward, so accepting it dismisses the
            // box and ends up as a back in the base class.
            case 10:
                if (cmd == Main.acceptCommand || cmd == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    cmd = Main.backCommand;
                }
                break;
            case 5:
            case 8:
                // Aborts the pending request and returns to the option list phase without
                // rebuilding the menu.
                if (cmd == Main.cancelCommand) {
                    BluetoothPMV.cancelCommands();
                    Main.dismissProgress();
                    super.phase = 3;
                    handled = true;
                }
                break;
            case 6:
                // Back from the estimates text rebuilds the menu with the earlier choice
                // preselected.
                if (cmd == Main.backCommand) {
                    goToOption(this.choice);
                    handled = true;
                }
                break;
            case 7:
            case 9:
                // Accepting a failure message from either request returns to the option list
                // instead of leaving the module.
                if (cmd == Main.acceptCommand || cmd == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    super.phase = 3;
                    handled = true;
                }
                break;
        }
        if (!handled) {
            super.commandAction(cmd, displayable);
        }
    }

    public final int getStateType() { return 24; }

    protected final void loadData(int storeType, int language) {
        // The state store is loaded with language -1 and the text store with the chosen language;
        // both must be read in exactly this order.
        ResourceStore stateStore = super.dataRecord.load(storeType, -1, null);
        ResourceStore menuCache = super.textRecord.load(storeType, language, null);
        super.title = menuCache.readString();
        super.subtitle = menuCache.readString();
        readMenuItems(stateStore, menuCache);
        readState(stateStore);
        // The labels are static, so every instance shares the last set read. They follow the
        // title, subtitle, menu items and state in the menu stream; 19 entries, indices 0 to 18.
        labels = new String[19];
        for (int i = 0; i < labels.length; i++) labels[i] = menuCache.readString();
        stateStore.close();
        menuCache.close();
    }

    public final void saveData() {
        // Both records are reopened with store type 1, and the text record uses the current
        // language id.
        DataWriter stateWriter = (DataWriter) super.dataRecord.load(1, -1, null);
        DataWriter menuWriter = (DataWriter) super.textRecord.load(
                1, ModuleManager.getCurrentLanguageId(), null);
        // Writes title, subtitle, menu items, state and labels in the order loadData reads them.
        menuWriter.writeString(super.title);
        menuWriter.writeString(super.subtitle);
        writeMenuItems(stateWriter, menuWriter);
        writeState(stateWriter);
        for (int i = 0; i < labels.length; i++) menuWriter.writeString(labels[i]);
        stateWriter.close();
        menuWriter.close();
    }

    protected final void clearState() {}

    protected final void advance() {
        // Without Bluetooth support, or when startSearch throws, the same message (labels 17 and
        // 18) is shown in phase 10. The progress dialog and phase 2 are set only after startSearch
        // returns.
        if (TextUtils.soportaBluetooth()) {
            Main.setCurrentModule(this);
            try {
                BluetoothPMV.startSearch(this, true);
                Main.showProgressDialog(labels[0], labels[1], false,
                        ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                super.phase = 2;
            } catch (Exception ex) {
                Main.showMessageBox(labels[17], labels[18],
                        ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
                super.phase = 10;
                Debug.logMessage(1, "ModuloPMV.buscarPanelCercano() error al buscar el panel cercano.");
                Debug.logException(1, ex);
            }
        } else {
            Main.showMessageBox(labels[17], labels[18],
                    ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 10;
        }
    }

    /**
     * Always ends in phase 3, with option as the highlighted index of the two-item menu built from
     * labels 3 and 4.
     */
    private void goToOption(int option) {
        Main.initScreen();
        String[] items = new String[] { labels[3], labels[4] };
        Main.showMenuScreen(this, super.subtitle, items, null, null, null, option,
                super.slotIds[0], super.slotCaches[0], super.slotArrays[0], Main.languageBackCommands);
        super.phase = 3;
    }

    public final void onPanelSearchResponse(boolean found) {
        Debug.logMessage(3, "ModuloPMV.responseBuscarPanelCercano encontradoPMV=" + found);
        // A found panel opens the menu on its first item; otherwise phase 4's message leads out of
        // the module.
        if (found) {
            goToOption(0);
        } else {
            Main.showMessageBox(labels[6], labels[7],
                    ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 4;
        }
    }

    public final void onArrivalEstimatesResponse(String data) {
        Debug.logMessage(3, "ModuloPMV.responseObtenerTextoEstimacionesLlegada estimacionesLlegada=" + data);
        Main.dismissProgress();
        // A null result counts as failure (phase 7); any other string is shown as text under
        // labels[10] in phase 6.
        if (data != null) {
            Main.initScreen();
            Main.showTextBlock(this, labels[10], data, null, null,
                    super.slotCaches[1], super.slotArrays[1], Main.backCommands);
            super.phase = 6;
        } else {
            Main.showMessageBox(labels[11], labels[12],
                    ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 7;
        }
    }

    public final void onAudioActivationResponse(boolean success) {
        Debug.logMessage(3, "ModuloPMV.responseActivarAudioPMV exito=" + success);
        Main.dismissProgress();
        // Success shows no new screen and just returns to phase 3; failure shows a message in
        // phase 9.
        if (success) {
            super.phase = 3;
        } else {
            Main.showMessageBox(labels[15], labels[16],
                    ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 9;
        }
    }
}
