/*
 * Sends a configured text to a phone number as an SMS when the device provides the wireless
 * messaging classes. advance shows an intro text block (phase 2), select opens a number entry
 * (phase 3), and accept shows a confirmation alert. Phase 4 then handles every later alert: a
 * too-short-number error, the sending alert, and the success or failure reported back through
 * SmsSender's commands. Accepting the final alert returns to the number entry or, after a
 * successful send, leaves the screen. loadData and saveData move the same fields in the same
 * order, and loadData must run before advance, which reads the texts it loads.
 */
package unnamed;

import com.obvidor.mastermold.CachedImage;
import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The texts, message and alert fields are static and shared by all instances; imageResource, image
 * and confirming belong to each instance.
 */
public final class ShareScreen extends BaseModule {
    // set once a message has been sent; the next accept leaves this screen
    private static boolean messageSent = false;
    // whether the wireless messaging classes are available
    private static boolean messagingAvailable = false;
    /**
     * Row 0 holds the intro title and two texts, row 1 the two texts shown when messaging is
     * unavailable, and row 2 the title and text of the success alert.
     */
    private static String[][] screenTexts;
    /**
     * Body of the SMS.
     */
    private static String message;
    /**
     * Title, text, variant, image and data of the alert last opened; refreshed each time an alert
     * is shown.
     */
    private static String alertTitle;
    private static String alertText;
    private static int alertVersion;
    private static CachedImage alertImage;
    private static int[] alertData;
    private ImageResource imageResource;
    private Image image;
    // true while the confirmation alert is shown, the only alert on which FIRE means send
    private boolean confirming;

    public ShareScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Phases: 2 for the intro, 3 for the number entry, 4 for any alert. Because every alert shares
     * phase 4, the command received tells which alert is being answered.
     */
    public final void commandAction(Command command, Displayable displayable) {
        boolean handled = false;

        switch(super.phase) {
            case 2:
                if(command == Main.selectCommand) {
                    Main.initScreen();
                    // Slot 1 belongs to the number entry and slot 0 to the intro text block.
                    Main.showNumberEntry(this, ModuleManager.getSystemText(15), ModuleManager.getSystemText(16), -1, 0, 13, super.slotCaches[1], super.slotArrays[1], Main.acceptCancelCommands);
                    super.phase = 3;
                    handled = true;
                }
                break;
            case 3:
                if (command == Main.cancelCommand) {
                    Main.initScreen();
                    // Rebuilds the intro with Exit when there is no owner and Back when there is
                    // one, as advance does when messaging is available.
                    Command[] appropriateCommands = (super.owner == null ? Main.exitSelectCommands : Main.backSelectCommands);
                    Main.showTextBlock(this, screenTexts[0][0], screenTexts[0][1], screenTexts[0][2], image, super.slotCaches[0], super.slotArrays[0], appropriateCommands);
                    super.phase = 2;
                    handled = true;
                } else if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    alertTitle = ModuleManager.getSystemText(17);
                    alertText = ModuleManager.getSystemText(18);
                    alertVersion = ModuleManager.getModuleVariant(3);
                    alertImage = ModuleManager.getModuleInfo(3);
                    alertData = ModuleManager.getModuleData(3);
                    // The confirmation offers cancel, which returns to the number entry, and
                    // select, which sends.
                    Main.showMessageBox(alertTitle, alertText, alertImage, alertData, Main.cancelSelectCommands);
                    confirming = true;
                    super.phase = 4;
                    handled = true;
                }
                break;
            case 4:
                if (command == Main.cancelCommand) {
                    // Returns to phase 3 without rebuilding the number entry.
                    Main.dismissScreen();
                    super.phase = 3;
                    handled = true;
                } else if (command == Main.selectCommand || (command == List.SELECT_COMMAND && confirming)) {
                    confirming = false;
                    // Numbers with fewer than 9 characters are rejected with an error alert.
                    // Accepting that alert returns to phase 3, because messageSent is still false.
                    String phoneNumber = Main.getNumberEntryValue();
                    Main.dismissScreen();

                    if (phoneNumber.length() < 9) {
                        alertTitle = ModuleManager.getSystemText(19);
                        alertText = ModuleManager.getSystemText(20);
                        alertVersion = ModuleManager.getModuleVariant(4);
                        alertImage = ModuleManager.getModuleInfo(4);
                        alertData = ModuleManager.getModuleData(4);
                        Main.showMessageBox(alertTitle, alertText, alertImage, alertData, Main.acceptCommands);
                        super.phase = 4;
                    } else {
                        System.out.println(phoneNumber);
                        alertTitle = ModuleManager.getSystemText(21);
                        alertText = ModuleManager.getSystemText(22);
                        alertVersion = ModuleManager.getModuleVariant(2);
                        alertImage = ModuleManager.getModuleInfo(2);
                        alertData = ModuleManager.getModuleData(2);
                        // The sending alert has no commands; the result arrives as
                        // SmsSender.successCommand or errorCommand and is handled in this same
                        // phase.
                        Main.showMessageBox(alertTitle, alertText, alertImage, alertData, null);
                        // The sender receives this screen as well as the number and message.
                        new SmsSender(this, phoneNumber, ShareScreen.message);
                        super.phase = 4;
                    }
                    handled = true;
                } else if (command == SmsSender.successCommand) {
                    Main.dismissScreen();
                    alertTitle = screenTexts[2][0];
                    alertText = screenTexts[2][1];
                    alertVersion = ModuleManager.getModuleVariant(2);
                    alertImage = ModuleManager.getModuleInfo(2);
                    alertData = ModuleManager.getModuleData(2);
                    Main.showMessageBox(alertTitle, alertText, alertImage, alertData, Main.acceptCommands);
                    messageSent = true;
                    super.phase = 4;
                    handled = true;
                } else if (command == SmsSender.errorCommand) {
                    Main.dismissScreen();
                    alertTitle = ModuleManager.getSystemText(23);
                    alertText = ModuleManager.getSystemText(24);
                    alertVersion = ModuleManager.getModuleVariant(4);
                    alertImage = ModuleManager.getModuleInfo(4);
                    alertData = ModuleManager.getModuleData(4);
                    // A failed send leaves messageSent false, so accepting this alert returns to
                    // the number entry for another try.
                    Main.showMessageBox(alertTitle, alertText, alertImage, alertData, Main.acceptCommands);
                    super.phase = 4;
                    handled = true;
                } else if (command == Main.acceptCommand) {
                    // Accept answers the length error, the send error or the success alert.
                    Main.dismissScreen();
                    if (!messageSent) {
                        super.phase = 3;
                    } else {
                        messageSent = false;
                        // With an owner, a back command is forwarded to BaseModule; without one,
                        // advance reopens the intro.
                        if (super.owner != null) {
                            super.commandAction(Main.backCommand, displayable);
                        } else {
                            advance();
                        }
                    }
                    handled = true;
                }
                break;
            default:
                break;
        }

        if(!handled) {
            super.commandAction(command, displayable);
        }

    }

    /**
     * Read order must match the write order in saveData(). Title and texts come from the text
     * store; menu items, state and image settings come from the data store.
     */
    protected final void loadData(int storeType, int language) {
        ResourceStore dataStore = super.dataRecord.load(storeType, -1, null);
        ResourceStore textStore = super.textRecord.load(storeType, language, null);
        super.title = textStore.readString();
        super.readMenuItems(dataStore, textStore);
        super.readState(dataStore);
        // The image paths are stored as one string split into a list; the scale mode and values
        // follow them.
        String[] paths = ModuleManager.splitStringList(dataStore.readString());
        // With no image paths, the two image fields after them are still read so the stream stays
        // aligned. saveData() writes three empty strings for this case.
        if(paths.length > 0) {
            int scaleMode = dataStore.readInt();
            int[] scaleValues = ModuleManager.parseIntList(dataStore.readString());
            this.imageResource = new ImageResource(paths, scaleMode, scaleValues);
        } else {
            dataStore.readString();
            dataStore.readString();
            this.imageResource = null;
        }

        // After the menu items, the text store holds the message and then the seven screen texts,
        // row by row.
        message = textStore.readString();
        screenTexts = new String[3][];
        screenTexts[0] = new String[3];
        screenTexts[0][0] = textStore.readString();
        screenTexts[0][1] = textStore.readString();
        screenTexts[0][2] = textStore.readString();
        screenTexts[1] = new String[2];
        screenTexts[1][0] = textStore.readString();
        screenTexts[1][1] = textStore.readString();
        screenTexts[2] = new String[2];
        screenTexts[2][0] = textStore.readString();
        screenTexts[2][1] = textStore.readString();
        dataStore.close();
        textStore.close();

        try {
            // The image is loaded only for store type 0 with an image configured; otherwise the image
            // field is left as it was.
            if (this.imageResource == null || storeType != 0) {
                return;
            }

            this.image = this.imageResource.loadScaledImage(storeType, language, Main.getTextBlockSize());
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloPasalo.cargarDatos2: la imagen con id=" + ModuleManager.joinStringList(this.imageResource.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, e);
            this.image = null;
        }

    }

    /**
     * Writes the same fields in the same order that loadData reads them. The text store is
     * keyed by the current language id.
     */
    public final void saveData() {
        DataWriter dataWriter = (DataWriter)super.dataRecord.load(1, -1, null);
        DataWriter textWriter = (DataWriter)super.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        textWriter.writeString(super.title);
        super.writeMenuItems(dataWriter, textWriter);
        super.writeState(dataWriter);
        if(this.imageResource == null) {
            dataWriter.writeString("");
            dataWriter.writeString("");
            dataWriter.writeString("");
        } else {
            dataWriter.writeStringArray(this.imageResource.getPaths());
            dataWriter.writeInt(this.imageResource.getScaleMode());
            dataWriter.writeIntArray(this.imageResource.getScaleValues());
            try {
                // The image is saved under BaseModule's language, while the text record uses the
                // current language id.
                this.imageResource.saveImage(super.language);
            } catch (IOException e) {
                Debug.logException(1, e);
            }
        }

        textWriter.writeString(message);
        textWriter.writeString(screenTexts[0][0]);
        textWriter.writeString(screenTexts[0][1]);
        textWriter.writeString(screenTexts[0][2]);
        textWriter.writeString(screenTexts[1][0]);
        textWriter.writeString(screenTexts[1][1]);
        textWriter.writeString(screenTexts[2][0]);
        textWriter.writeString(screenTexts[2][1]);
        dataWriter.close();
        textWriter.close();
    }

    /**
     * Drops the texts and image. advance and the phase 2 and 3 handlers read screenTexts, so
     * loadData has to run again before the screen is shown.
     */
    protected final void clearState() {
        if(screenTexts != null) {
            for(int row = 0; row < screenTexts.length; ++row) {
                if(screenTexts[row] != null) {
                    for(int column = 0; column < screenTexts[row].length; ++column) {
                        screenTexts[row][column] = null;
                    }

                    screenTexts[row] = null;
                }
            }

            screenTexts = null;
        }

        this.imageResource = null;
        this.image = null;
        message = null;
    }

    /**
     * Checks for the Wireless Messaging API classes. Class.forName throws when they are absent,
     * and messagingAvailable then stays false.
     */
    protected final void advance() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            Class.forName("javax.wireless.messaging.TextMessage");
            messagingAvailable = true;
        } catch (Exception e) {
            messagingAvailable = false;
        }

        // The four branches cover owner present or absent and messaging available or not. An owner
        // gives Back and no owner gives Exit, and select is added only with messaging. Without
        // messaging, the row 1 texts replace the intro's second and third texts.
        if(super.owner == null && messagingAvailable) {
            Command[] commands = Main.exitSelectCommands;
            Main.showTextBlock(this, screenTexts[0][0], screenTexts[0][1], screenTexts[0][2], this.image, super.slotCaches[0], super.slotArrays[0], commands);
        } else if(super.owner != null && messagingAvailable) {
            Command[] commands = Main.backSelectCommands;
            Main.showTextBlock(this, screenTexts[0][0], screenTexts[0][1], screenTexts[0][2], this.image, super.slotCaches[0], super.slotArrays[0], commands);
        } else if(super.owner != null && !messagingAvailable) {
            Command[] commands = Main.backCommands;
            Main.showTextBlock(this, screenTexts[0][0], screenTexts[1][0], screenTexts[1][1], this.image, super.slotCaches[0], super.slotArrays[0], commands);
        } else {
            Command[] commands = Main.exitCommands;
            Main.showTextBlock(this, screenTexts[0][0], screenTexts[1][0], screenTexts[1][1], this.image, super.slotCaches[0], super.slotArrays[0], commands);
        }

        // Phase 2 is set in every case, but without messaging no select command is offered to open
        // the number entry.
        super.phase = 2;
    }

    public final int getStateType() {
        return 7;
    }
}
