/*
 * A screen module that pages through texts, each page with an optional image, beside up to four
 * navigation icons. loadData reads the title, subtitle, menu items and state, then one scale mode
 * and value list shared by the navigation icons, four icon path fields, a page count and per-page
 * text and image fields. saveData writes these back in the same order. advance shows the first
 * page, and commandAction moves currentPage on next or previous, loads that page's image and
 * redraws. Page images load when shown, and navigation icons load once in loadData for store type
 * 0 only.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PagedTextScreen extends BaseModule {
    private String[] pageTexts;
    /**
     * A zero-based index that commandAction keeps within 0 to pageCount - 1.
     */
    private int currentPage;
    private int pageCount;
    /**
     * An entry is null for a page without an image, and the array is indexed in step with
     * pageTexts.
     */
    private ImageResource[] pageData;
    private ImageResource[] navIconData;
    private Image pageImage;
    private Image[] navIcons;
    private int[] navScaleValues;
    private int navScaleMode;

    public PagedTextScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    protected final void loadData(int storeType, int language) {
        ResourceStore globalReader = this.dataRecord.load(storeType, -1, null);
        ResourceStore localReader = this.textRecord.load(storeType, language, null);
        this.title = localReader.readString();
        this.subtitle = localReader.readString();
        this.readMenuItems(globalReader, localReader);
        this.readState(globalReader);
        // There are always four navigation icon slots, and saveData writes exactly four path fields
        // too.
        this.navIconData = new ImageResource[4];
        this.navIcons = new Image[4];
        this.navScaleMode = globalReader.readInt();
        this.navScaleValues = ModuleManager.parseIntList(globalReader.readString());

        int i;
        String[] iconPaths;
        for(i = 0; i < 4; ++i) {
            iconPaths = ModuleManager.splitStringList(globalReader.readString());
            if(iconPaths.length > 0) {
                // Every navigation icon uses the screen-wide scale mode and values read above.
                this.navIconData[i] = new ImageResource(iconPaths, this.navScaleMode, this.navScaleValues);
            } else {
                this.navIconData[i] = null;
            }
        }

        // This count sizes both per-page arrays.
        pageCount = globalReader.readInt();
        pageTexts = new String[pageCount];
        this.pageData = new ImageResource[pageCount];

        for(i = 0; i < pageCount; ++i) {
            pageTexts[i] = localReader.readString();
            iconPaths = ModuleManager.splitStringList(globalReader.readString());
            // Unlike navigation icons, each page image has its own scale mode and values.
            if(iconPaths.length > 0) {
                int scaleMode = globalReader.readInt();
                int[] scaleValues = ModuleManager.parseIntList(globalReader.readString());
                this.pageData[i] = new ImageResource(iconPaths, scaleMode, scaleValues);
            } else {
                // With no image, the two style fields that follow are skipped with readString,
                // matching the empty strings saveData writes for them.
                globalReader.readString();
                globalReader.readString();
                this.pageData[i] = null;
            }
        }

        globalReader.close();
        localReader.close();
        // Navigation icons load only for store type 0, after both readers are closed. A failing
        // icon is left null and the others still load.
        if(storeType == 0) {
            for(i = 0; i < 4; ++i) {
                try {
                    if(this.navIconData[i] != null) {
                        // All four icons are scaled to the page selector bounds.
                        this.navIcons[i] = this.navIconData[i].loadScaledImage(storeType, language, Main.getPageSelectorBounds());
                    }
                } catch (IOException e) {
                    Debug.logMessage(1, "ModuloPantallaTextoPaginado.cargarDatos2: el icono de navegación con id=" + this.navIconData[i].getResourceId() + " no ha podido cargarse.");
                    Debug.logException(1, e);
                    this.navIcons[i] = null;
                }
            }
        }

    }

    /**
     * Must write in the same order loadData reads: style, nav icon paths, page count, then the
     * per-page fields.
     */
    public final void saveData() {
        DataWriter globalWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter localWriter = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        localWriter.writeString(this.title);
        localWriter.writeString(this.subtitle);
        this.writeMenuItems(globalWriter, localWriter);
        this.writeState(globalWriter);
        globalWriter.writeInt(this.navScaleMode);
        globalWriter.writeIntArray(this.navScaleValues);

        for(int i = 0; i < 4; ++i) {
            if(this.navIconData[i] != null) {
                globalWriter.writeStringArray(this.navIconData[i].getPaths());
                try {
                    this.navIconData[i].saveImage(this.language);
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            } else {
                // An empty string reads back as an empty path list, so that slot is null after
                // loading.
                globalWriter.writeString("");
            }
        }

        globalWriter.writeInt(pageCount);

        // For each page the text goes to the local writer and the image fields to the global one,
        // as loadData reads them.
        for(int i = 0; i < pageCount; ++i) {
            localWriter.writeString(pageTexts[i]);
            if(this.pageData[i] != null) {
                globalWriter.writeStringArray(this.pageData[i].getPaths());
                globalWriter.writeInt(this.pageData[i].getScaleMode());
                globalWriter.writeIntArray(this.pageData[i].getScaleValues());
                try {
                    this.pageData[i].saveImage(this.language);
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            } else {
                // These three empty fields stand for paths, scale mode and scale values, matching
                // loadData's no-image branch.
                globalWriter.writeString("");
                globalWriter.writeString("");
                globalWriter.writeString("");
            }
        }

        globalWriter.close();
        localWriter.close();
    }

    protected final void clearState() {
        if(this.pageData != null) {
            // The loop bound is pageCount, so it must still equal pageData.length here.
            for(int i = 0; i < pageCount; ++i) {
                this.pageData[i] = null;
            }

            this.pageData = null;
        }

        this.pageImage = null;
        this.navIcons = null;
        pageTexts = null;
    }

    protected final void advance() {
        // advance always restarts at page 0, so it needs at least one page.
        currentPage = 0;
        this.pageImage = null;

        try {
            if(this.pageData[currentPage] != null) {
                // A failed load is only logged, and the page is shown without an image.
                this.pageImage = this.pageData[currentPage].loadScaledImage(0, this.language, Main.getPageSelectorSize());
            }
        } catch (IOException e) {
            this.pageImage = null;
            Debug.logMessage(3, "ModuloPantallaTextoPaginado.mostrarModulo2: no se ha podido cargar la imagen de la página " + currentPage + ".");
            Debug.logException(3, e);
        }

        Command[] commands = this.owner == null ? Main.exitCommands : Main.backCommands;
        Main.showPageSelector(this, this.pageImage, this.subtitle, pageTexts[currentPage], currentPage, pageCount, this.navIcons, this.slotCaches[0], this.slotArrays[0], commands);
        this.phase = 2;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        boolean comando_manejado = false;
        switch(this.phase) {
            case 2:
                // lastPage lets the redraw run only when the page really changed. Example: on
                // index 2 of 3 pages, next leaves currentPage at 2, so nothing is redrawn and the
                // command goes to the base class.
                int lastPage = currentPage;
                if(cmd == BaseScreen.nextCommand) {
                    if(currentPage < pageCount - 1) {
                        ++currentPage;
                    }
                } else if(cmd == BaseScreen.previousCommand && currentPage > 0) {
                    --currentPage;
                }

                if((cmd == BaseScreen.nextCommand || cmd == BaseScreen.previousCommand) && currentPage != lastPage) {
                    Main.initScreen();
                    this.pageImage = null;

                    try {
                        // Only the new page's image is loaded, replacing the previous one.
                        if(this.pageData[currentPage] != null) {
                            this.pageImage = this.pageData[currentPage].loadScaledImage(0, this.language, Main.getPageSelectorSize());
                        }
                    } catch (IOException e) {
                        this.pageImage = null;
                        Debug.logMessage(3, "ModuloPantallaTextoPaginado.mostrarModulo2: no se ha podido cargar la imagen de la página " + currentPage + ".");
                        Debug.logException(3, e);
                    }

                    Command[] commands = this.owner == null ? Main.exitCommands : Main.backCommands;
                    Main.showPageSelector(this, this.pageImage, this.subtitle, pageTexts[currentPage], currentPage, pageCount, this.navIcons, this.slotCaches[0], this.slotArrays[0], commands);
                    comando_manejado = true;
                }
        }

        // This covers next or previous at either end and every command outside phase 2.
        if(!comando_manejado) {
            super.commandAction(cmd, displayable);
        }

    }

    public final int getStateType() {
        return 6;
    }
}
