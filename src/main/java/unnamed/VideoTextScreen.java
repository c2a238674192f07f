/*
 * A screen module that shows a heading, a description and a video. loadData reads the title,
 * subtitle, menu items and state, then three video path-list fields, then the heading and
 * description. saveData writes the same order, with three empty fields when there are no video
 * references. The player is created once in loadData, for store type 0 only, and advance hands it
 * to Main.showMediaPlayer. clearState closes the media player through Main before dropping the
 * references.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import javax.microedition.media.Player;

public final class VideoTextScreen extends BaseModule {
    private String heading;
    private String description;
    private VideoPlayerFactory videoRefs;
    private Player player;

    public VideoTextScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    protected final void loadData(int storeType, int language) {
        ResourceStore globalReader = this.dataRecord.load(storeType, -1, null);
        ResourceStore localReader = this.textRecord.load(storeType, language, null);
        this.title = localReader.readString();
        this.subtitle = localReader.readString();
        this.readMenuItems(globalReader, localReader);
        this.readState(globalReader);
        // Exactly three path-list fields are read, and saveData must write three as well.
        String[][] videoPaths = new String[3][];

        for(int i = 0; i < 3; ++i) {
            videoPaths[i] = ModuleManager.splitStringList(globalReader.readString());
        }

        if(videoPaths.length > 0) {
            this.videoRefs = new VideoPlayerFactory(videoPaths);
        } else {
            this.videoRefs = null;
        }

        this.heading = localReader.readString();
        this.description = localReader.readString();
        globalReader.close();
        localReader.close();

        try {
            if(this.videoRefs != null && storeType == 0) {
                // The player is created at the size Main.getVideoBounds gives.
                this.player = this.videoRefs.createPlayer(storeType, language, Main.getVideoBounds());
            }
        } catch (IllegalArgumentException e) {
            // This catch must stay before the general Exception catch, which would otherwise take
            // IllegalArgumentException as well. Every failure path leaves player null.
            Debug.logMessage(1, "ModuloPantallaTextoVideo.cargarDatos2: el video con ids=" + ModuleManager.joinStringList(this.videoRefs.getSources()[0]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[1]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[2]) + " no ha podido cargarse. Probablemente no se pudo encontrar el video en el Path especificado");
            Debug.logException(1, e);
            this.player = null;
        } catch (Exception e) {
            Debug.logMessage(1, "ModuloPantallaTextoVideo.cargarDatos2: el video con ids=" + ModuleManager.joinStringList(this.videoRefs.getSources()[0]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[1]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[2]) + " no ha podido cargarse.");
            Debug.logException(1, e);
            this.player = null;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so only this separate catch handles
            // it.
            Debug.logMessage(1, "ModuloPantallaTextoVideo.cargarDatos2: no hay suficiente memoria disponible para cargar el video con ids=" + ModuleManager.joinStringList(this.videoRefs.getSources()[0]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[1]) + ";" + ModuleManager.joinStringList(this.videoRefs.getSources()[2]) + ".");
            Debug.logMessage(1, "OutOfMemoryError no es una exception sino un error. Se puede capturar, pero no tiene una pila que podamos volcar aqui.");
            this.player = null;
        }

    }

    public final void saveData() {
        DataWriter globalWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter localWriter = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        localWriter.writeString(this.title);
        localWriter.writeString(this.subtitle);
        this.writeMenuItems(globalWriter, localWriter);
        this.writeState(globalWriter);
        if(this.videoRefs != null) {
            String[][] videoPaths = this.videoRefs.getSources();

            // Each source list is written as one field, and a null list as an empty string.
            for(int i = 0; i < videoPaths.length; ++i) {
                if(videoPaths[i] != null) {
                    globalWriter.writeStringArray(videoPaths[i]);
                } else {
                    globalWriter.writeString("");
                }
            }

            // Media is copied only when video references exist.
            this.videoRefs.copyMedia(this.language);
        } else {
            // Three empty fields keep the count read back by loadData at three.
            globalWriter.writeString("");
            globalWriter.writeString("");
            globalWriter.writeString("");
        }

        // Heading and description follow the video fields, as loadData reads them.
        localWriter.writeString(this.heading);
        localWriter.writeString(this.description);
        globalWriter.close();
        localWriter.close();
    }

    protected final void clearState() {
        this.heading = null;
        this.description = null;
        // The platform media player is closed before the player reference is dropped.
        Main.closeMediaPlayer();
        this.player = null;
        this.videoRefs = null;
    }

    protected final void advance() {
        Main.showMediaPlayer(this, this.subtitle, this.heading, this.description, this.player, this.slotCaches[0], this.slotArrays[0]);
        // Phase 2 marks the media screen as shown.
        this.phase = 2;
    }

    public final int getStateType() {
        return 14;
    }
}
