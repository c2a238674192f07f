package unnamed;

import com.obvidor.mastermold.CachedImage;
import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.MenuEntry;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Clase base para todos los módulos.
 */
public abstract class BaseModule implements EventListener, CommandListener {
    /** Fase en la que se van mostrando los items del módulo. */
    private static final int SHOWING = 1;

    /** Número de valores de cada variante, compartido por la mayoría de posiciones de estado. */
    private static int[]
        SIZE_COMMON = new int[]{6, 6, 5, 5, 6, 6, 5, 5, 4, 4, 4, 4, 8, 8, 6, 6, 8, 8, 6, 5, 3, 3, 2, 2},

        SIZE_SMALL = new int[]{6, 6, 6};

    /** Número de valores de cada variante de cada posición de estado, por tipo de estado. */
    public final static int[][][] stateTable = {
        {{2}, {4, 4}, {3}, {3}, {3}, SIZE_COMMON, {3}, {6}},
        {SIZE_COMMON},
        {{3}},
        {SIZE_SMALL},
        {{2}},
        {{6, 4}, {3, 3}},
        {{6}},
        {{3}, {5}, {3}},
        {SIZE_COMMON, SIZE_SMALL},
        {SIZE_COMMON},
        {{2}},
        {SIZE_COMMON, SIZE_COMMON, {11, 11}},
        {{3}},
        {{7}},
        {{3}},
        {SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, {8}},
        {SIZE_COMMON, SIZE_COMMON, {6}},
        {SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_SMALL, SIZE_COMMON, SIZE_SMALL, {7}, SIZE_COMMON, SIZE_SMALL,
            SIZE_COMMON, SIZE_COMMON},
        {SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, {3}, {7}, SIZE_SMALL},
        {SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_COMMON,
            SIZE_COMMON, SIZE_COMMON},
        {SIZE_COMMON},
        {SIZE_COMMON, SIZE_COMMON, SIZE_COMMON, SIZE_SMALL, SIZE_COMMON, SIZE_COMMON, SIZE_SMALL, SIZE_COMMON,
            SIZE_SMALL},
        {{7}, SIZE_SMALL, SIZE_COMMON, SIZE_SMALL, SIZE_SMALL, SIZE_COMMON, SIZE_COMMON},
        {SIZE_COMMON, {3}},
        {SIZE_COMMON, {3}},
        {SIZE_COMMON, SIZE_COMMON},
    };

    /** Número de posiciones de estado de cada tipo de estado. */
    public final static int[] stateCounts = new int[]{
        stateTable[0].length,
        1,
        1,
        1,
        1,
        2,
        1,
        3,
        2,
        1,
        1,
        3,
        1,
        1,
        1,

        stateTable[15].length,
        stateTable[16].length,
        stateTable[17].length,
        stateTable[18].length,
        stateTable[19].length,
        stateTable[20].length,
        stateTable[21].length,
        stateTable[22].length,
        stateTable[23].length,
        stateTable[24].length,
        stateTable[25].length,
    };

    /** Número de tipos de estado. */
    public final static int stateTypeCount = stateCounts.length;


    /** Tabla de estados cargados actualmente. */
    private static boolean[][] loadedTable = new boolean[stateTypeCount][];

    /** Variante guardada de cada posición de estado. */
    private static int[][] loadedValuesTable = new int[stateTypeCount][stateCounts[11]];

    /** Imágenes guardadas de cada posición de estado. */
    private static CachedImage[][] loadedCachesTable = new CachedImage[stateTypeCount][];

    /** Valores guardados de cada posición de estado. */
    private static int[][][] loadedListsTable = new int[stateTypeCount][][];

    /** Array de flags que indica para cada entrada si ya se ha cargado su valor inicial. */
    private boolean[] loaded;

    /**
     * Variant chosen for each state position. readState stores the record's variant here and
     * writeState writes it back. load() sizes it to stateCounts[getStateType()].
     */
    protected int[] slotIds;

    /**
     * Image for each state position. unload releases only the entries filled by readState. Entries
     * copied from the shared static tables are left untouched.
     */
    protected CachedImage[] slotCaches;

    /**
     * Values for each state position. For a position read by readState, the length is
     * stateTable[stateType][position][variant].
     */
    protected int[][] slotArrays;

    /** Propietario, el es el encargado de volver a mostrar el menu. */
    protected CompositeModule owner;

    /** Identificador del módulo. */
    private int id;

    /** Argumentos usados para cargar el módulo actual. */
    private int[] args;

    /** Registros del estado del módulo: los datos comunes y los textos de cada idioma. */
    protected ResourceRequest dataRecord, textRecord;

    /** Título. */
    protected String title;

    /** Subtítulo. */
    protected String subtitle;

    /** Items del módulo. */
    protected MenuEntry[] menuItems;

    /** Fase de la ejecución. */
    protected int phase;

    /** Indice del item mostrado actualmente. */
    private int index;

    /** Idioma del estado cargado. */
    protected int language;

    /** Flag que indica si el estado cargado sigue siendo válido. */
    protected boolean valid;

    /**
     * Set by start. When true, a finished load restarts the item display from the first item
     * instead of calling advance().
     */
    private boolean wantsRefresh;


    /**
     * Constructor.
     * @param id Identificador del módulo.
     */
    public BaseModule(CompositeModule owner, int id, int[] args) {
        this.owner = owner;
        this.id = id;
        this.args = args;
        // The first record is built from the id only. The second also carries args.
        dataRecord = new NamedResource(1, String.valueOf(id), null);
        textRecord = new NamedResource(2, String.valueOf(id), args);
        valid = false;
    }

    /**
     * recibe los comandos.
     * @param c Comando.
     * @param d Pantalla.
     */
    public void commandAction(Command c, Displayable d) {
        // While items are being shown, any command steps to the next item. Back and exit are only
        // handled outside this phase.
        switch (phase) {
            case SHOWING:
                if (menuItems != null) {
                    // After the last item, or when there are no items, control passes to
                    // advance().
                    if (index < menuItems.length - 1) {
                        menuItems[++index].show();
                    } else {
                        advance();
                    }
                } else {
                    advance();
                }
                break;
            default:
                boolean processed = false;
                if (c == Main.backCommand) {
                    // Back releases this module's state and items before the owner is shown again.
                    Main.initScreen();
                    unload();
                    Main.showModule(owner, false);
                    processed = true;
                } else if (c == Main.exitCommand) {
                    Main.exitApp();
                    processed = true;
                }
                if (!processed) {
                    Debug.logMessage(1, "Modulo.commandAction(): se ha recibido un comando que no se ha tratado: label=" + c.getLabel() + " type=" + c.getCommandType());
                }
        }
    }

    /**
     * id, failed and errorMessage are not used. Only wantsRefresh and the item list decide
     * between restarting the item display and advance().
     */
    public final void onEvent(int id, boolean failed, String errorMessage) {
        if (wantsRefresh) {
            boolean done = false;
            // If wantsRefresh is set but there are no items, this falls through to advance() as if
            // no refresh were wanted.
            if ((menuItems != null) && (menuItems.length > 0)) {
                index = 0;
                phase = SHOWING;
                menuItems[0].show();
                done = true;
            }
            if (done) {
                return;
            }
        }
        advance();
    }

    /**
     * index is ignored; the value goes straight to the progress indicator.
     */
    public final void onValue(int index, int value) {
        Main.updateProgress(value);
    }

    /**
     * Inicia el módulo cargando su estado.
     */
    public final void start(int language, boolean wantsRefresh) {
        // Stored before load starts because onEvent, which reads it, is the listener this module
        // passes to load.
        this.wantsRefresh = wantsRefresh;
        Main.initScreen();
        load(this, 0, 0, language);
    }

    /**
     * Inicia la carga del estado del módulo.
     */
    public final void load(EventListener listener, int id, int storeType, int language) {
        // Loads again unless the state is marked valid and was loaded for the same language.
        // In that case no thread is started and the listener is notified at once with
        // failed=false.
        if ((!valid) || (this.language != language)) {
            valid = false;
            // All four slot arrays are recreated with length stateCounts[getStateType()].
            // readState indexes them by position, so every stored position must be below this
            // length.
            loaded = new boolean[stateCounts[getStateType()]];
            slotIds = new int[stateCounts[getStateType()]];
            slotCaches = new CachedImage[stateCounts[getStateType()]];
            slotArrays = new int[stateCounts[getStateType()]][];

            // If storeLoaded has run for this state type, every position starts from the shared
            // stored values. readState overwrites only the positions it reads.
            if(loadedCachesTable[getStateType()] != null){
                for(int i = 0; i < stateCounts[getStateType()]; i++){
                    slotIds[i] = loadedValuesTable[getStateType()][i];
                    slotCaches[i] = loadedCachesTable[getStateType()][i];
                    slotArrays[i] = loadedListsTable[getStateType()][i];
                }
            }

            // Loading runs on its own thread, so the listener is not notified from within this
            // call.
            Thread t = new Thread(new ModuleLoader(this, listener, id, storeType, language));
            t.start();
        } else {
            listener.onEvent(id, false, null);
        }
    }

    /**
     * Elimina el estado y los items del módulo.
     */
    public final void unload() {
        title = null;
        subtitle = null;
        // Requires a previous load(), because loaded and the slot arrays are only created there.
        // Only positions filled by readState have their images released.
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i]) {
                    slotCaches[i].release();
                    slotCaches[i] = null;
                    slotArrays[i] = null;
            }
        }
        slotCaches = null;
        slotArrays = null;
        if (menuItems != null) {
            for (int i= 0; i < menuItems.length; i++) {
                menuItems[i].release();
                menuItems[i] = null;
            }
            menuItems = null;
        }
        clearState(); //Eliminar sus referencias
        System.gc(); //Fuerza la reclamación de la memoria liberada
        // Cleared so the next load() reloads instead of reusing state.
        valid = false;
    }

    /**
     * Devuelve un nuevo módulo del tipo pedido.
     * @param type Tipo de módulo.
     * @param args Argumentos del estado.
     */
    public static BaseModule create(CompositeModule owner, int type, int id, int[] args) {
        // Type numbers 1 to 25 map to module classes. Any other number throws AppException.
        switch (type) {
        case 1: return new IconMenu(owner, id, args);
        case 2: return new TextImageScreen(owner, id, args);
        case 3: return new RecordCardScreen(owner, id, args);
        case 4: return new ImageNavScreen(owner, id, args);
        case 5: return new InteractiveMapScreen(owner, id, args);
        case 6: return new PagedTextScreen(owner, id, args);
        case 7: return new ShareScreen(owner, id, args);
        case 8: return new LinkListModule(owner, id, args);
        case 9: return new MenuScreen(owner, id, args);
        case 10: return new MapMenu(owner, id, args);
        case 11: return new NestedListModule(owner, id, args);
        case 12: return new ImageTextScreen(owner, id, args);
        case 13: return new SelectMenu(owner, id, args);
        case 14: return new VideoTextScreen(owner, id, args);
        case 15: return new BusRouteScreen(owner, id, args);
				case 16: return new CenterListScreen(owner, id, args);
				case 17: return new WhereAmIScreen(owner, id, args);
				case 18: return new RouteFinderScreen(owner, id, args);
				case 19: return new RegistrationScreen(owner, id, args);
				case 20: return new RegisterForm(owner, id, args);
				case 21: return new LineBrowserScreen(owner, id, args);
				case 22: return new StopMapScreen(owner, id, args);
				case 23: return new CatalogScreen(owner, id, args);
				case 24: return new NearbyPanelScreen(owner, id, args);
				case 25: return new SettingsScreen(owner, id, args);
        default: throw ModuleManager.rethrowUnchecked(new AppException("Tipo de módulo desconocido (tipo= " + type + ")."));
        }
    }

    /**
     * Reads items in the order writeMenuItems writes them. resources holds the per-item fields;
     * labels holds one label per item, in item order.
     */
    protected final void readMenuItems(ResourceStore resources, ResourceStore labels){
        menuItems = new MenuEntry[resources.readInt()];

        for (int i = 0; i < menuItems.length; i++) {
            //Leer positions
            final String[] itemSrc = ModuleManager.splitStringList(resources.readString());
            final String itemName = labels.readString();
            final int itemDisplayTicks = resources.readInt();
            final ImageResource itemBgi;
            // With no image, writeMenuItems writes two empty strings in place of scale mode and
            // scale values. They are read as strings and dropped.
            if (itemSrc.length == 0) {
                // Sin imagen: se saltan los dos campos vacíos
                resources.readString();
                resources.readString();
                itemBgi = null;
            } else {
                itemBgi = new ImageResource(itemSrc, resources.readInt(), ModuleManager.parseIntList(resources.readString()));
            }
            final int itemWidth = resources.readInt();
            final int itemTextColor = resources.readHex();
            final int itemBgColor = resources.readHex();

            menuItems[i] = new MenuEntry(itemBgi, itemName, itemDisplayTicks, this, itemWidth, itemTextColor, itemBgColor);
        }
    };

    /**
     * Per-item layout: image paths, display ticks, scale mode and scale values (or two empty
     * strings), width, text colour, background colour. Labels go to bw separately. Item images are saved under the current
     * language.
     */
    protected final void writeMenuItems(DataWriter br, DataWriter bw){
        br.writeInt(menuItems.length);
        for (int i = 0; i < menuItems.length; i++) {
            //Save image
            final ImageResource itemBgi = menuItems[i].getSource();
            if (itemBgi == null) {
                br.writeString("");
            } else {
                br.writeStringArray(itemBgi.getPaths());
            }
            bw.writeString(menuItems[i].getLabel());
            br.writeInt(menuItems[i].getDisplayTicks());
            if (itemBgi == null) {
                br.writeString("");
                br.writeString("");
            } else {
               br.writeInt(itemBgi.getScaleMode());
               br.writeIntArray(itemBgi.getScaleValues());
               try {
                   itemBgi.saveImage(language);
               } catch (IOException e) {
                   Debug.logException(1, e);
               }
            }
            br.writeInt(menuItems[i].getWidth());
            br.writeHex(menuItems[i].getTextColor());
            br.writeHex(menuItems[i].getBgColor());
        }
    }

    /**
     * DataReader para los state
     * @param rs
     */
    protected final void readState(ResourceStore rs){
        // The record count comes first, as written by writeState. Zero records leaves the slots as
        // load() set them.
        int size = rs.readInt();

        for (int i = 0; i < size; i++) {
            CachedImage cachedImage;

            //Leer positions
            int position = rs.readInt();
            int variant = rs.readInt();
            String[] paths = ModuleManager.splitStringList(rs.readString());
            int flags;
            ImageResource backgroundSrc;
            // Three empty strings stand for flags, scale mode and scale values when there is no
            // image. flags then defaults to 0.
            if (paths.length == 0) {
                // Sin imagen: se saltan los tres campos vacíos
                flags = 0;
                rs.readString();
                rs.readString();
                rs.readString();
                backgroundSrc = null;
            } else {
                flags = rs.readInt();
                backgroundSrc = new ImageResource(paths, rs.readInt(), ModuleManager.parseIntList(rs.readString()));
            }
            int color = rs.readHex();
            cachedImage = new CachedImage(backgroundSrc, flags, color);

            // The value count depends on state type, position and variant. For example, state type
            // 5, position 0, variant 1 gives stateTable[5][0][1] = 4 values. position must be
            // below stateCounts for the type, and the variant below that position's row length.
            int[] fields = new int[stateTable[getStateType()][position][variant]];
            for (int j = 0; j < fields.length; j++) {
                fields[j] = rs.readHex();
            }
            slotIds[position] = variant;
            slotCaches[position] = cachedImage;
            slotArrays[position] = fields;
            // Marks the position as read by this module, so unload releases its image and
            // writeState saves it.
            loaded[position] = true;
        }
    };

    /**
     * DataWriter para los states
     * @param bw
     */
    protected final void writeState(DataWriter bw){
        // Records are counted first so the reader knows how many follow. Only positions read by
        // readState are written; values copied from the shared tables are not.
        int stateCount = stateCounts[getStateType()];
        int count = 0;
        for(int i = 0; i < stateCount; i++)
            if(loaded[i]) count++;

        bw.writeInt(count);
        for(int i = 0; i < stateCount; i++){
            if(loaded[i]){
                bw.writeInt(i);
                bw.writeInt(slotIds[i]);
                CachedImage cachedImage = slotCaches[i];
                ImageResource backgroundSrc = cachedImage.getSource();
                // Four empty strings: the paths plus the three placeholders that readState skips.
                if (backgroundSrc == null) {
                    bw.writeString("");
                    bw.writeString("");
                    bw.writeString("");
                    bw.writeString("");
                } else {
                    bw.writeStringArray(backgroundSrc.getPaths());
                    bw.writeInt(cachedImage.getFlags());
                    bw.writeInt(backgroundSrc.getScaleMode());
                    bw.writeIntArray(backgroundSrc.getScaleValues());
                    try {
                        backgroundSrc.saveImage(language);
                    } catch (IOException e) {
                        Debug.logException(1, e);
                    }
                }
                bw.writeHex(cachedImage.getColor());

                for (int j = 0; j < slotArrays[i].length; j++) {
                    bw.writeHex(slotArrays[i][j]);
                }
            }
        }
    }


    /**
     * Guarda los primeros valores de los primeros indices.
     * @param type Tipo de modulo.
     * @param index Indice del estado.
     * @param variant Variante inicial del estado.
     * @param cache Imagen inicial del estado.
     * @param values Valores iniciales del estado.
     */
    public static void storeLoaded(int type, int index, int variant, CachedImage cache, int[] values){
        // Rows for a state type are created on the first store, sized stateCounts[type]. index
        // must be below that size.
        if(loadedTable[type] == null){
            loadedTable[type] = new boolean[stateCounts[type]];
            loadedValuesTable[type] = new int[stateCounts[type]];
            loadedCachesTable[type] = new CachedImage[stateCounts[type]];
            loadedListsTable[type] = new int[stateCounts[type]][];
        }
        loadedTable[type][index] = true;
        loadedValuesTable[type][index] = variant;
        loadedCachesTable[type][index] = cache;
        loadedListsTable[type][index] = values;
    }

    /**
     * Indica que estados ya se han cargado y cuales no.
     * @param type Tipo de modulo.
     * @return boolean[] Estados cargados.
     */
    public static boolean[] getLoadedFlags(int type){
        // Returns null until storeLoaded has been called for that type.
        return loadedTable[type];
    }

    /**
     * Extrae los valores guardados de un indice de un estado concreto.
     * @param type Tipo de modulo.
     * @param index Indice del estado.
     * @return int Valor guardado.
     */
    public static int getLoadedValue(int type, int index){
        return loadedValuesTable[type][index];
    }

    /**
     * Extrae los valores guardados de un indice de un estado concreto.
     * @param type Tipo de modulo.
     * @param index Indice del estado.
     * @return CachedImage Valor guardado.
     */
    public static CachedImage getLoadedCache(int type, int index){
        return loadedCachesTable[type][index];
    }

    /**
     * Extrae los valores guardados de un indice de un estado concreto.
     * @param type Tipo de modulo.
     * @param index Indice del estado.
     * @return int[] Valor guardado.
     */
    public static int[] getLoadedList(int type, int index){
        return loadedListsTable[type][index];
    }

    /**
     * Devuelve el identificador del módulo.
     */
    public final int getId() {
        return id;
    }

    /**
     * Devuelve los argumentos usados para cargar el módulo actual.
     */
    public final int[] getArgs() {
        return args;
    }

    /**
     * Devuelve el propietario actual.
     */
    public final CompositeModule getOwner() {
        return owner;
    }

    /**
     * Invalida el estado cargado para que se recargue; el argumento no se usa.
     */
    public final void setValid(boolean valid) {
        this.valid = false;
    }

    /**
     * Equality uses only the id, so two modules with the same id and different args are equal.
     */
    public boolean equals(Object b){
        if(!(b instanceof BaseModule)){
            return false;
        }
        // Typecast to BaseModule so that we can compare data members
        BaseModule c = (BaseModule)b;
        // Compare the data members and return accordingly
        if(id == c.getId()) return true;
        return false;
    }

    /**
     * Expande las etiquetas especiales en <code>s</code> por sus equivalentes implementados por la aplicación
     * @param s Cadena a procesar.
     * @return Cadena ya expandida.
     */
    protected static String expandPlaceholders(String s) {
        int index;
        // Only the first @WIDTH and the first @HEIGTH are replaced; 6 and 7 are the token lengths.
        // Example: "w=@WIDTH" with touchRegions[3][0] = 240 becomes "w=240".
        if ((index = s.indexOf("@WIDTH")) >= 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(s.substring(0, index));
            sb.append(String.valueOf(BaseScreen.touchRegions[3][0]));
            sb.append(s.substring(index + 6));
            s = sb.toString();
        }
        if ((index = s.indexOf("@HEIGTH")) >= 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(s.substring(0, index));
            sb.append(String.valueOf(BaseScreen.touchRegions[3][1]));
            sb.append(s.substring(index + 7));
            s = sb.toString();
        }
        return s;
    }

    /**
     * Implementación vacía; no debería ejecutarse nunca.
     */
    public void onLocation(double lat, double lon, boolean httperror) {
        Debug.logMessage(1, "Modulo.ubicacionObtenida(): este metodo vac\u00edo no deberia ejecutarse nunca.");
    }

    /**
     * Implementación vacía; no debería ejecutarse nunca.
     */
    public void onQrRead(Message msg) {
        Debug.logMessage(1, "Modulo.codigoQRLeido(): este metodo vac\u00edo no deberia ejecutarse nunca.");
    }

    /**
     * Continúa con la ejecución.
     */
    protected abstract void advance();

    protected abstract void loadData(int storeType, int language);

    /**
     * Guarda el estado del módulo.
     */
    public abstract void saveData();

    protected abstract void clearState();

    abstract public int getStateType();

}
