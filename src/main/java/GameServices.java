/*
 * Provides static services for a MIDP game: screen sizing, save data kept in a record store, key
 * code remapping, localized strings, sound playback, and reading a resource archive split into
 * lettered chunks. Save data goes through a header record whose slot entries hold the record ids
 * of the saved data. Strings come from a built-in table for ids 0..14 and from a per-language word
 * table for higher ids. The archive is either copied whole into memory or streamed in 1024-byte
 * blocks, as chosen by BoxALMidlet.PCMMEMLOAD. State lives in static fields, so loadHeader must
 * run before loadEntry, loadBabble before looking up high string ids, and setSoundFiles before any
 * sound plays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds the shared services in static members; the instance methods are empty hooks that a screen
 * subclass can fill in, and the first constructed instance sets the screen size.
 */
public class GameServices {
	/**
	 * Set by the first constructor call; later constructions see it non-null and skip all setup.
	 */
	private static GameServices instanceServices = null;
	static int gameScreenHeight = 0;
	static int gameScreenWidth = 0;
	/**
	 * The clip size is reset to the full game screen by updateLayout.
	 */
	static int clipHeight = 0;
	static int clipWidth = 0;
	static int fxInit = 0;
	static long fxTime = 0L;
	/**
	 * Cues sounded in alert mode: even sound indices use the first, odd indices the second.
	 */
	static AlertType evenSoundAlert = AlertType.INFO;
	static AlertType oddSoundAlert = AlertType.INFO;
	static boolean fxEnabled = false;
	static boolean enableMusic = false;
	/**
	 * Cached copy of the header record: bytes 0..5 are the marker, bytes 6..7 a little-endian slot
	 * count, then 4 bytes per slot holding a record id. It is null until read from the store or
	 * built by allocateSlots.
	 */
	private static byte[] recordStoreHeader = null;
	/**
	 * Set by writeSlotInt so that saveData knows the header must be written back to the store.
	 */
	private static boolean dirtyFlagForSaving = false;
	/**
	 * The open store, or null when closed; saveData, loadData and allocateSlots open it and close
	 * it again.
	 */
	private static RecordStore iRecordStore = null;
	private static int iRecordStoreCount = 0;
	// Marks that the header record id is not known yet.
	private static int headerRecordId = 1879048191;
	static int colorBackground2 = 12632256;
	private static int color_saturation = 255;
	/**
	 * FONT_SPACING_VERTICAL is derived by updateLayout from the screen height.
	 */
	private static BitmapFont gameScreen = null;
	private static int FONT_SPACING_VERTICAL = 12;
	private static String City_Code = null;
	private static String Language_Code = null;
	private static SpriteSheet spriteCache = null;
	private static boolean InitializationFlag = false;
	/**
	 * Device key code tables read by mapKeyCode; while actionKeyCodes is null, key codes pass
	 * through unchanged.
	 */
	static int[] actionKeyCodes = null;
	static int[] KeyCodesAlphanumeric = null;
	static int[] KeyCodesNumeric = null;
	/**
	 * Filled by detectLanguage: which entries of languageList may be offered, and how many of
	 * them.
	 */
	static boolean[] langAvail;
	private static int nLanguages;
	/**
	 * Raw word table bytes read by loadBabble; WORDTABLEIS reads them, and wordTableCode is the
	 * language index used both as the column of builtInStrings and for choosing the word table
	 * resource.
	 */
	private static byte[] wordTableData;
	static byte wordTableCode = 0;
	private static DataInputStream WORDTABLEIS;
	static int frameNumberLogicMonotonic = 0;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Master sound switch, checked by playSound and playClip; it starts false, so nothing plays
	 * until setSoundEnabled(true).
	 */
	private static boolean enableSounds = false;
	/**
	 * One player slot per entry of soundFile, sized by setSoundFiles.
	 */
	private static Player[] fxPlayer = null;
	/**
	 * Index of the last one-shot clip started, or -1; preload mode uses it to skip reloading the
	 * same sound and to stop the previous one.
	 */
	private static int lastSoundIndex = -1;
	private static String[] soundFile = null;
	/**
	 * Index of the current looping sound, or -1; stopLooping, pauseSound and resumeSound act on
	 * it.
	 */
	private static int playingSnd = -1;
	static final AlertType[] alertTypeList = new AlertType[] {AlertType.INFO, AlertType.WARNING,
		AlertType.ERROR, AlertType.ALARM, AlertType.CONFIRMATION};

	static {
		// A short MIDI tune; built here but not kept anywhere.
		final byte[] toneMidi = new byte[96];
		toneMidi[0] = 0x4D;
		toneMidi[1] = 0x54;
		toneMidi[2] = 0x68;
		toneMidi[3] = 0x64;
		toneMidi[7] = 0x06;
		toneMidi[9] = 0x01;
		toneMidi[11] = 0x02;
		toneMidi[13] = 0x78;
		toneMidi[14] = 0x4D;
		toneMidi[15] = 0x54;
		toneMidi[16] = 0x72;
		toneMidi[17] = 0x6B;
		toneMidi[21] = 0x19;
		toneMidi[23] = (byte)0xFF;
		toneMidi[24] = 0x58;
		toneMidi[25] = 0x04;
		toneMidi[26] = 0x04;
		toneMidi[27] = 0x02;
		toneMidi[28] = 0x18;
		toneMidi[29] = 0x08;
		toneMidi[31] = (byte)0xFF;
		toneMidi[32] = 0x59;
		toneMidi[33] = 0x02;
		toneMidi[37] = (byte)0xFF;
		toneMidi[38] = 0x51;
		toneMidi[39] = 0x03;
		toneMidi[40] = 0x09;
		toneMidi[41] = 0x27;
		toneMidi[42] = (byte)0xC0;
		toneMidi[44] = (byte)0xFF;
		toneMidi[45] = 0x2F;
		toneMidi[47] = 0x4D;
		toneMidi[48] = 0x54;
		toneMidi[49] = 0x72;
		toneMidi[50] = 0x6B;
		toneMidi[54] = 0x29;
		toneMidi[56] = (byte)0xFF;
		toneMidi[57] = 0x21;
		toneMidi[58] = 0x01;
		toneMidi[61] = (byte)0xC0;
		toneMidi[62] = 0x73;
		toneMidi[64] = (byte)0xB0;
		toneMidi[65] = 0x07;
		toneMidi[66] = 0x7F;
		toneMidi[68] = (byte)0x90;
		toneMidi[69] = 0x42;
		toneMidi[70] = 0x64;
		toneMidi[72] = 0x43;
		toneMidi[73] = 0x64;
		toneMidi[75] = 0x45;
		toneMidi[76] = 0x64;
		toneMidi[78] = 0x3F;
		toneMidi[79] = 0x64;
		toneMidi[80] = 0x2C;
		toneMidi[81] = 0x3F;
		toneMidi[84] = 0x42;
		toneMidi[87] = 0x43;
		toneMidi[90] = 0x45;
		toneMidi[93] = (byte)0xFF;
		toneMidi[94] = 0x2F;
	}

	/**
	 * Archive resources are named baseName followed by a chunk letter, for example baseName + "A",
	 * then "B", each chunk holding 65536 bytes.
	 */
	private static String baseName = null;
	private static int chunkIndex = 0;
	/**
	 * chunkOffset counts the bytes already consumed from the current chunk resource, and
	 * chunkSuffix is that chunk's letter.
	 */
	private static int chunkOffset = 0;
	private static char chunkSuffix = 'A';
	/**
	 * Input stream of the current chunk in stream mode.
	 */
	private static InputStream archiveStream;
	/**
	 * Holds one 1024-byte block; in stream mode it holds the archive bytes starting at streamPos.
	 */
	private static byte[] streamBuffer = null;
	/**
	 * Archive offset of streamBuffer's first byte in stream mode.
	 */
	private static int streamPos = -1;
	/**
	 * True once stream mode is set up; refillBuffer then only rewinds archivePos.
	 */
	private static boolean streamOpen = false;
	/**
	 * The whole archive when PCMMEMLOAD is set, with archivePos as the read cursor in both modes.
	 */
	public static byte[] archiveData = null;
	public static int archivePos = 0;
	public static boolean pcmLoadedFlag = false;
	/**
	 * Scratch arrays reused by readShort and readUnsignedByte.
	 */
	private static byte[] twoBytes = new byte[2];
	private static byte[] oneByte = new byte[1];
	/**
	 * When true, closeStreamUnlessKept keeps the stream and buffer so that later entries don't
	 * reopen chunks.
	 */
	static boolean keepStreamOpen = false;
	/**
	 * Guards loadHeader so that the archive header is parsed only once.
	 */
	private static boolean resourcesLoaded = false;
	/**
	 * Archive header values filled by loadHeader: total length, entry count, palette count, and
	 * the offset and type byte of each entry.
	 */
	public static int archiveLength = -1;
	public static int entryCount = -1;
	public static int paletteCount = -1;
	public static int[] entryOffsets = null;
	public static byte[] entryTypes = null;
	/**
	 * Set by loadEntry to where an entry's data starts in the returned array, and to its length.
	 */
	static int entryStart;
	static int entryLength;
	/**
	 * The order here defines the language index: it selects the builtInStrings column and the
	 * suffix of the word table resource.
	 */
	public static final String[] languageList = new String[] { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
	/**
	 * Rows are string ids 0..14 and columns are languages in languageList order, so getString(2)
	 * with wordTableCode 3 gives "Esci".
	 */
	private static String[][] builtInStrings = new String[][] {
		{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},
		{"Select", "S\u00e9lect.", "Ausw.", "Selez.", "Selec."},
		{"Exit", "Quitter", "Beenden", "Esci", "Salir"},
		{"Back", "Retour", "Zur\u00fcck", "Indietro", "Atr\u00e1s"},
		{"Continue", "Continuer", "Weiter", "Continua", "Continuar"},
		{"Retry", "Retenter", "Erneut versuchen", "Riprova", "Reintentar"},
		{"Buy", "Acheter", "Kaufen", "Compra", "Comprar"},
		{"No", "Non", "Nein", "No", "No"},
		{"Yes", "Oui", "Ja", "S\u00ec", "S\u00ed"},
		{"Pause", "Pause", "Pause", "Pausa", "Pausa"},
		{"Aim", "Viser", "Zielen", "Obiettivo", "Apuntar"},
		{"Cancel Aim", "Annuler ", "Abbrechen", "Cancella", "Cancelar"},
		{"Throw", "Lancer", "Werfen", "Lancia", "Lanzar"},
		{"Loading", "Chargement", "L\u00e4dt", "Caricamento", "Cargando"},
		{"Game Suspended - Press any key to resume",
			"Partie interrompue - Appuie sur une touche pour reprendre le jeu.",
			"Spiel unterbrochen - Dr\u00fccke beliebige Taste, um fortzufahren",
			"Partita Sospesa - Premi un tasto per riprendere",
			"En pausa - Pulsa cualquier tecla para reanudar"}};

	/**
	 * Only the first construction does work: it registers the instance, makes the screens, sizes
	 * the game screen and derives the layout.
	 */
	public GameServices() {
		if (GameServices.instanceServices == null) {
			GameServices.instanceServices = this;
			MainCanvas.createScreens();
			final Canvas canvas = MainCanvas.instance;
			// Landscape-right uses the fixed canvas dimensions swapped; otherwise, unless any
			// orientation is allowed, the canvas's current size is taken, and with
			// ORIENTATION_ALLOW_ANY the sizes are left as they were.
			if (BoxALMidlet.ORIENTATION_LANDSCAPE_RIGHT) {
				GameServices.gameScreenWidth = BoxALMidlet.CANVAS_FIXED_HEIGHT_VALUE;
				GameServices.gameScreenHeight = BoxALMidlet.CANVAS_FIXED_WIDTH_VALUE;
			}
			else if (!BoxALMidlet.ORIENTATION_ALLOW_ANY) {
				GameServices.gameScreenHeight = canvas.getHeight();
				GameServices.gameScreenWidth = canvas.getWidth();
			}
			// Halving makes, for example, 240x320 into 120x160, and the back buffer is created at
			// that reduced size.
			if (BoxALMidlet.HALF_SCREEN) {
				GameServices.gameScreenWidth >>= 1;
				GameServices.gameScreenHeight >>= 1;
				MainCanvas.backBuffer = Image.createImage(GameServices.gameScreenWidth, GameServices.gameScreenHeight);
			}
			// Must follow the size assignments, since the spacing and clip are derived from them.
			updateLayout();
		}
	}

	/**
	 * Vertical font spacing is one sixteenth of the screen height, at least 8: height 320 gives
	 * 20, while height 100 gives 6, raised to 8. The clip is then set to the full screen.
	 */
	static void updateLayout() {
		if ((FONT_SPACING_VERTICAL = gameScreenHeight >> 4) < 8) {
			FONT_SPACING_VERTICAL = 8;
		}
		clipHeight = gameScreenHeight;
		clipWidth = gameScreenWidth;
	}

	/**
	 * These instance hooks have empty bodies; a subclass supplies the behavior.
	 */
	void setActive(final boolean released) {
	}

	void onKeyDown(final int keyCode) {
	}

	void onKeyUp(final int keyCode) {
	}

	void update() {
		// override to perform logic on the screen.
	}

	void render(final Graphics backBufferGraphics) {    // Override to draw the screen.
	}

	void show() {
	}

	void hide() {
	}

	/**
	 * With exitOnDestroy set, the URL is handed to MainCanvas and the main loop is stopped,
	 * without a platform request. Otherwise platformRequest is tried: if it throws, the method
	 * returns false and the game keeps running; if not, the loop is stopped and platformRequest's
	 * result is returned (true means the MIDlet must exit before the request is served).
	 */
	static boolean openUrl(final String url) {
		if (BoxALMidlet.exitOnDestroy) {
			MainCanvas.exitUrl = url;
			MainCanvas.running = false;
			return true;
		}
		boolean requested;
		try {
			requested = BoxALMidlet.midletInstance.platformRequest(url);
		}
		catch (Exception ex) {
			return false;
		}
		MainCanvas.running = false;
		return requested;
	}

	/**
	 * Display.vibrate takes the duration in milliseconds; nothing happens when IS_NOT_VIBRATE is
	 * set.
	 */
	static void vibrate(final int duration) {
		if (!BoxALMidlet.IS_NOT_VIBRATE) {
			MainCanvas.getDisplay().vibrate(duration);
		}
	}

	static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the record id stored for a slot in the save header, -1 for a
	 * slot that doesn't exist, or 0 if no header is available.
	 */
	private static int readSlotInt(final int slot) {
		// Starts at 0 so that OR-ing in each byte builds the value.
		int recordId = 0;
		if (GameServices.recordStoreHeader == null) {
			readSaveHeader();
		}
		// Still null after the read means that the store couldn't be opened or holds no header
		// record.
		if (GameServices.recordStoreHeader == null) {
			return 0;
		}
		// Slots past the count are rejected: with a count of 1, only slot 0 gets through.
		if (slot >= getSlotCount()) {
			return -1;
		}
		// A slot's record id is stored little-endian at bytes 8 + 4 * slot. Slot 0 uses bytes 8..11;
		// bytes FF FF FF FF read back as -1, meaning the slot is empty.
		int i = slot << 2;
		i += 8;  // we use eight bytes at the start of the buffer to descibe he save data formats, etc., so skip those.
		// Byte j is shifted left by 8*j: the bytes 05 01 00 00 give 5 + 256 = 261.
		for (int j = 0; j < 4; ++j) {
			recordId |= (GameServices.recordStoreHeader[i + j] & 0xFF) << (j << 3);
		}
		return recordId;
	}

	/**
	 * Stores a record id for a slot in the save header, or returns false
	 * for a slot that doesn't exist.
	 */
	private static boolean writeSlotInt(final int slot, final int recordId) {
		if (recordStoreHeader == null) {
			readSaveHeader();
		}
		if (GameServices.recordStoreHeader == null) {
			return false;
		}
		if (slot >= getSlotCount()) {
			return false;
		}
		// Inverse of readSlotInt: 261 is stored as 05 01 00 00, and -1 as FF FF FF FF.
		int i = slot << 2;
		i += 8;  // we use eight bytes at the start of the buffer to describe he save data formats, etc., so skip those.
		for (int j = 0; j < 4; ++j) {
			GameServices.recordStoreHeader[i + j] = (byte)(recordId >> (j << 3) & 0xFF);
		}
		// Only the cached header changes here; the store gets it when saveData sees this flag and
		// calls storeHeader.
		GameServices.dirtyFlagForSaving = true;
		return true;
	}

	/**
	 * Returns the number of slots described by the save header.
	 */
	private static int getSlotCount() {
		if (recordStoreHeader == null) {
			readSaveHeader();
		}
		if (GameServices.recordStoreHeader == null) {
			return 0;
		}
		// A little-endian 16-bit count at bytes 6..7: 01 00 gives 1. Reading it may open the store
		// through readSaveHeader.
		return (GameServices.recordStoreHeader[6] & 0xFF) + ((GameServices.recordStoreHeader[7] & 0xFF) << 8);
	}

	/**
	 * Creates a save header with a single slot unless one already exists.
	 */
	static boolean allocateSlots(final int count) {
		// A header that already has a slot needs nothing more.
		if (getSlotCount() >= 1) {
			return true;
		}
		new StringBuffer().append("allocateSaveSlots(").append(1).append(")").toString();
		openRecordStore();
		if (iRecordStore == null) {
			return false;
		}
		// Eight bytes of marker and slot count are followed by one 4-byte slot; count is ignored.
		// Bytes 0..5 must match the marker readSaveHeader searches for.
		recordStoreHeader = new byte[12];
		recordStoreHeader[0] = 72;
		recordStoreHeader[1] = 111;
		recordStoreHeader[2] = 97;
		recordStoreHeader[3] = 108;
		recordStoreHeader[4] = 72;
		recordStoreHeader[5] = 100;
		GameServices.recordStoreHeader[6] = 1;
		GameServices.recordStoreHeader[7] = 0;
		// Every slot starts as FF FF FF FF, which readSlotInt reads as -1, an empty slot.
		for (int i = 8; i < GameServices.recordStoreHeader.length; ++i) {
			GameServices.recordStoreHeader[i] = -1;
		}
		// Because the header record id is still unknown, storeHeader adds the header as a new
		// record and remembers its id.
		storeHeader();
		closeRecordStore();
		return true;
	}

	/**
	 * Writes the data to the first slot, or deletes it when the data is null.
	 * Returns true if the record store was updated ok.
	 */
	static boolean saveData(final int slot, final byte[] data) {
		new StringBuffer().append("static boolean saveData(").append(0).append(", ").append(data).append(")").toString();
		openRecordStore();
		// getSlotCount loads the header if needed; with no header or no slots, nothing is written.
		if (0 >= getSlotCount()) {
			new StringBuffer().append("Trying to write to save slot ").append(0).append(", but not that many slots allocated!").toString();
			return false;
		}
		if (iRecordStore == null) {
			return false;
		}
		// -1 means that the slot has no data record yet.
		final int recordId = readSlotInt(0);
		boolean saved = true;
		try {
			// Empty slot with data: a new record is added and its id put in the slot. Empty slot
			// with null data: nothing happens.
			if (recordId == -1) {
				if (data != null) {
					writeSlotInt(0, GameServices.iRecordStore.addRecord(data, 0, data.length));
				}
			}
			else if (data == null) {
				GameServices.iRecordStore.deleteRecord(recordId);
				writeSlotInt(0, -1);
			}
			else {
				// A filled slot with data is overwritten in place, so its record id stays the
				// same.
				GameServices.iRecordStore.setRecord(recordId, data, 0, data.length);
			}
			// The header is written back only when a slot's record id changed, which happens on
			// add or delete.
			if (GameServices.dirtyFlagForSaving) {
				storeHeader();
			}
		}
		catch (Exception ex) {
			saved = false;
			new StringBuffer().append("Trying to write slot ").append(0).append(", EXCEPTION ").append(ex).toString();
		}
		closeRecordStore();
		return saved;
	}

	/**
	 * Loads the data of the first slot, or null if there is none.
	 */
	static byte[] loadData(final int slot) {
		byte[] record = null;
		new StringBuffer().append("static byte[] loadData(").append(0).append(")").toString();
		openRecordStore();
		if (0 >= getSlotCount()) {
			new StringBuffer().append("Trying to read slot ").append(0).append(", but not that many slots allocated!").toString();
			return null;
		}
		if (iRecordStore == null) {
			return null;
		}
		// -1 marks an empty slot, which leaves the result null.
		final int recordId = readSlotInt(0);
		if (recordId == -1) {
			new StringBuffer().append("Trying to read slot ").append(0).append(", but no save data").toString();
		}
		if (recordId != -1) {
			try {
				// A failed read leaves record null, so callers get null for both an empty slot and
				// an error.
				record = GameServices.iRecordStore.getRecord(recordId);
			}
			catch (Throwable t) {
				new StringBuffer().append("Trying to read slot ").append(0).append(", EXCEPTION ").append(t).toString();
			}
		}
		closeRecordStore();
		return record;
	}

	/**
	 * The field is cleared only after a successful close; if closing throws, the old reference
	 * stays and openRecordStore won't reopen.
	 */
	private static void closeRecordStore() {
		try {
			if (iRecordStore != null) {
				GameServices.iRecordStore.closeRecordStore();
			}
			iRecordStore = null;
		}
		catch (Exception ex) {
			new StringBuffer().append("closeRecStore FAILED ").append(ex).toString();
		}
	}

	/**
	 * An already open store is reused; the store is created if it doesn't exist, and a failure
	 * leaves the field null for callers to check.
	 */
	private static void openRecordStore() {
		if (iRecordStore == null) {
			try {
				if ((GameServices.iRecordStore = RecordStore.openRecordStore("GoGoSave", true)) != null) {
					// The record count is taken only when the store opens; readSaveHeader relies
					// on it to detect an empty store.
					GameServices.iRecordStoreCount = iRecordStore.getNumRecords();
					new StringBuffer().append("openRecStore iRecordStoreCount = ").append(GameServices.iRecordStoreCount).toString();
				}
			}
			catch (Exception ex) {
				new StringBuffer().append("openRecStore FAILED = ").append(ex).toString();
			}
		}
	}

	/**
	 * Returns true when a header record was found; the cached header is cleared first, so every
	 * failure path leaves it null.
	 */
	private static boolean readSaveHeader() {
		openRecordStore();
		GameServices.recordStoreHeader = null;
		try {
			if (iRecordStore == null) {
				return false;
			}
			// An empty store can't hold a header, so there is nothing to search.
			if (iRecordStoreCount <= 0) {
				new StringBuffer().append("readSaveHeader - iRecordStoreCount - is ").append(GameServices.iRecordStoreCount).toString();
				return false;
			}
			// While the header's record id is unknown, all records are scanned and the first one
			// that begins with the marker bytes is taken, along with its id.
			if (headerRecordId == 1879048191) {
				final RecordEnumeration enumerateRecords = iRecordStore.enumerateRecords(null, null, false);
				int nextRecordId;
				byte[] record;
				do {
					if (!enumerateRecords.hasNextElement()) {
						enumerateRecords.destroy();
						return false;
					}
					nextRecordId = enumerateRecords.nextRecordId();
					if ((record = iRecordStore.getRecord(nextRecordId)).length > 4 && record[0] == 72 && record[1] == 111 && record[2] == 97 && record[3] == 108 && record[4] == 72 && record[5] == 100) {
						GameServices.headerRecordId = nextRecordId;
						recordStoreHeader = record;
					}
				} while (recordStoreHeader == null);
				enumerateRecords.destroy();
			}
			else {
				// Once the id is known, the header is fetched directly, with no scan.
				recordStoreHeader = iRecordStore.getRecord(GameServices.headerRecordId);
			}
			if (recordStoreHeader != null) {
				for (int i = 0; i < recordStoreHeader.length; ++i) {
					new StringBuffer().append("recordStoreHeader[").append(i).append("]=").append(recordStoreHeader[i]).toString();
				}
				return true;
			}
			return true;
		}
		catch (Exception ex) {
			new StringBuffer().append("readSaveHeader() - FAILED ").append(ex).toString();
			return false;
		}
	}

	/**
	 * The header is added as a new record the first time and overwritten in place afterwards. A
	 * null header makes the add or set throw, which is caught and gives false.
	 */
	private static boolean storeHeader() {
		openRecordStore();
		try {
			if (recordStoreHeader != null) {
				for (int i = 0; i < recordStoreHeader.length; ++i) {
					new StringBuffer().append("recordStoreHeader[").append(i).append("]=").append(recordStoreHeader[i]).toString();
				}
			}
			if (iRecordStore == null) {
				return false;
			}
			if (headerRecordId == 1879048191) {
				headerRecordId = iRecordStore.addRecord(recordStoreHeader, 0, recordStoreHeader.length);
			}
			else {
				iRecordStore.setRecord(headerRecordId, recordStoreHeader, 0, recordStoreHeader.length);
			}
			return true;
		}
		catch (Exception ex) {
			new StringBuffer().append("storeRMSHeader() - FAILED ").append(ex).toString();
			return false;
		}
	}

	static void fillBackground(final Graphics graphics) {
	}

	/**
	 * Translates device key codes into the standard codes. The action table is checked first, then
	 * the alphanumeric table, then the numeric table; the first match wins, and a code that
	 * matches none is returned unchanged.
	 */
	static int mapKeyCode(final int keyCode) {
		if (GameServices.actionKeyCodes == null) {
			return keyCode;
		}
		for (int i = 0; i < GameServices.actionKeyCodes.length; ++i) {
			new StringBuffer().append("[").append(i).append("]=").append(GameServices.actionKeyCodes[i]).toString();
		}
		// Fixed indices of actionKeyCodes are mapped to the standard negative codes -1..-7, so
		// actionKeyCodes needs at least 9 entries.
		if (keyCode == GameServices.actionKeyCodes[1]) {
			return -1;
		}
		if (keyCode == GameServices.actionKeyCodes[6]) {
			return -2;
		}
		if (keyCode == GameServices.actionKeyCodes[2]) {
			return -3;
		}
		if (keyCode == GameServices.actionKeyCodes[5]) {
			return -4;
		}
		if (keyCode == GameServices.actionKeyCodes[8]) {
			return -5;
		}
		if (keyCode == GameServices.actionKeyCodes[3]) {
			return -6;
		}
		if (keyCode == GameServices.actionKeyCodes[4]) {
			return -7;
		}
		// Entries 0..9 are the digit keys and entries 10 and 11 are star and pound, so a table
		// needs 12 entries. If entry 3 matches, the result is KEY_NUM0 + 3, the code of key '3'.
		if (GameServices.KeyCodesAlphanumeric != null) {
			for (int j = 0; j < GameServices.KeyCodesAlphanumeric.length - 2; ++j) {
				if (GameServices.KeyCodesAlphanumeric[j] == keyCode) {
					return j + Canvas.KEY_NUM0;
				}
			}
			if (GameServices.KeyCodesAlphanumeric[10] == keyCode) {
				return Canvas.KEY_STAR;
			}
			if (GameServices.KeyCodesAlphanumeric[11] == keyCode) {
				return Canvas.KEY_POUND;
			}
		}
		// The numeric table is read with the same layout and is only checked when the alphanumeric
		// table gave no match.
		if (GameServices.KeyCodesNumeric != null) {
			for (int k = 0; k < GameServices.KeyCodesNumeric.length - 2; ++k) {
				if (GameServices.KeyCodesNumeric[k] == keyCode) {
					return k + Canvas.KEY_NUM0;
				}
			}
			if (GameServices.KeyCodesNumeric[10] == keyCode) {
				return Canvas.KEY_STAR;
			}
			if (GameServices.KeyCodesNumeric[11] == keyCode) {
				return Canvas.KEY_POUND;
			}
			return keyCode;
		}
		return keyCode;
	}

	/**
	 * Converts a standard key code into a game action. The codes -6 and -7 become 3 and 4 before
	 * the layout check, so they hold in every layout.
	 */
	static final int gameAction(final int keyCode) {
		if (keyCode == -6) {
			return 3;
		}
		if (keyCode == -7) {
			return 4;
		}
		// When layoutIndex is anything other than 0x11D7, a fixed table is used that matches
		// mapKeyCode's output: -1 is up, -2 down, -3 left, -4 right, -5 fire. Any other key gives
		// 0.
		if (MainCanvas.layoutIndex != 0x11D7) {
			// Digit keys 2, 4, 5, 6 and 8 double the directions and fire.
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
			case -4:
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			case -3:
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
			case -2:
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
			case -1:
			case Canvas.KEY_NUM2:
				return Canvas.UP;
			case Canvas.KEY_POUND:
				return Canvas.GAME_D;
			case Canvas.KEY_STAR:
				return Canvas.GAME_C;
			default:
				return 0;
			}
		}
		// In the 0x11D7 layout the canvas's own mapping is used; createScreens runs first so that
		// MainCanvas.instance is set.
		MainCanvas.createScreens();
		return MainCanvas.instance.getGameAction(keyCode);
	}

	public static String getString(final int id) {
		return lookupString(id);
	}

	/**
	 * Marks which languages the C2M-LangList property lists. It returns that language's index when
	 * exactly one is listed, and -1 otherwise. For "en-US,fr-FR", en-GB (through en-US) and fr-FR
	 * are marked, nLanguages becomes 2, and the result is -1.
	 */
	public static int detectLanguage() {
		collectGarbage();
		final int length = GameServices.languageList.length;
		collectGarbage();
		GameServices.langAvail = new boolean[length];
		collectGarbage();
		GameServices.nLanguages = 0;
		int i = -1;
		String langList;
		// getAppProperty returns "" for a missing property, so this test always passes. An en-US
		// entry also enables en-GB.
		if ((langList = getAppProperty("C2M-LangList")) != null) {
			for (int j = 0; j < length; ++j) {
				if (langList.indexOf(languageList[j]) >= 0 || (languageList[j].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0) || (languageList[j].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0)) {
					GameServices.langAvail[j] = true;
					i = j;
					++GameServices.nLanguages;
				}
			}
		}
		if (nLanguages == 1) {
			return i;
		}
		// If none are listed, every language is made available and the caller must choose.
		if (nLanguages == 0) {
			nLanguages = length;
			for (int k = 0; k < length; ++k) {
				GameServices.langAvail[k] = true;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Matches a locale (the device's microedition.locale when null) against languageList, ignoring
	 * case. An exact match gives the index. A match on only the first two letters gives the index
	 * with bit 0x8000 set, so "fr-CA" gives 1 | 0x8000 = 0x8001. No match gives -1.
	 */
	private static int findLocaleIndex(String locale) {
		int index = -1;
		try {
			if (locale == null) {
				locale = System.getProperty("microedition.locale");
			}
		}
		catch (Exception ex) {
			locale = null;
		}
		if (locale != null) {
			for (int i = 0; i < languageList.length; ++i) {
				if (languageList[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
					// Exact match on the locale.
					index = i;
					break;
				}
			}
			if (index == -1) {
				for (int j = 0; j < languageList.length; ++j) {
					if (languageList[j].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
						// Same language with a different country, flagged in the high bit.
						return j | 0x8000;
					}
				}
				return index;
			}
			return index;
		}
		return index;
	}

	public static void loadBabble(final String name, final String s, int language) {
		try {
			// A negative language means use the device locale; an unknown locale falls back to index 0.
			if (language < 0 && (language = findLocaleIndex(null)) == -1) {
				language = 0;
			}
			// The mask strips the language-only flag from findLocaleIndex: 0x8001 becomes 1.
			GameServices.wordTableCode = (byte)(language & 0x7FFF);
			// The resource name is name, a dot and the language code; for language 1 and name
			// "text" that is "text.fr-FR".
			final InputStream resourceAsStream = openResource(new StringBuffer().append(name).append(".").append(languageList[GameServices.wordTableCode]).toString());
			new StringBuffer().append(" is = getResourceAsStream(").append(name).append(".").append(languageList[GameServices.wordTableCode]).append(");").toString();
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			final int length;
			// The file begins with a 4-byte big-endian length (DataInputStream.readInt), followed
			// by that many bytes of table.
			GameServices.wordTableData = new byte[length = dataInputStream.readInt()];
			int read = 0;
			// read may return fewer bytes than asked, so it repeats until the whole table is in.
			while ((read += dataInputStream.read(GameServices.wordTableData, read, length - read)) < length) {
			}
			dataInputStream.close();
		}
		catch (Throwable t) {
			new StringBuffer().append("ERROR: Couldn't load babble file.").append(t).toString();
		}
		// Without data (the first load failed) none is created, so lookupString then fails inside its
		// own try and returns null.
		if (GameServices.wordTableData != null) {
			// A ByteArrayInputStream marks position 0 when it is created, so lookupString's
			// reset() returns to the start of the table.
			GameServices.WORDTABLEIS = new DataInputStream(new ByteArrayInputStream(GameServices.wordTableData));
		}
		collectGarbage();
	}

	/**
	 * Ids 0..14 come from builtInStrings in the current language. Higher ids index the word table
	 * loaded by loadBabble. Any failure, such as no table loaded or an id out of range, gives
	 * null.
	 */
	public static String lookupString(int id) {
		try {
			if (id <= 14) {
				return GameServices.builtInStrings[id][GameServices.wordTableCode];
			}
			id = id - 15;
			WORDTABLEIS.reset();
			// Read the string's offset from the table, then jump to it.
			WORDTABLEIS.skip(id << 2);
			WORDTABLEIS.skip(WORDTABLEIS.readInt());
			WORDTABLEIS.skip(2L);
			String s = WORDTABLEIS.readUTF();
			// Only the first '#' is replaced: "Get #now" becomes "Get " followed by
			// ADVERSION_TEXT, then "now".
			if (BoxALMidlet.IS_AD_VERSION && s.indexOf("#") >= 0) {
				s = s.substring(0, s.indexOf("#")).concat(BoxALMidlet.ADVERSION_TEXT).concat(s.substring(s.indexOf("#") + 1));
			}
			return s;
		}
		catch (Throwable t) {
			new StringBuffer().append("Couldn't find word ").append(id).append(" ").append(t).toString();
			return null;
		}
	}

	/**
	 * Missing properties come back as "", so callers never see null.
	 */
	private static String getAppProperty(final String key) {
		final String appProperty;
		if ((appProperty = BoxALMidlet.midletInstance.getAppProperty(key)) == null) {
			return "";
		}
		return appProperty;
	}

	/**
	 * The rectangle is anchored at 0,0; only width and height shape it.
	 */
	static void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setClip(0, 0, width, height);
	}

	/**
	 * Fills from the origin; x and y don't shift the rectangle.
	 */
	static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Replaces the sound list and makes a new empty player slot for each name. Without
	 * preLoadSound, every named sound is loaded now and then stopped. With it, loading waits until
	 * playClip needs the sound.
	 */
	static void setSoundFiles(final String[] soundFile) {
		GameServices.soundFile = soundFile;
		GameServices.fxPlayer = new Player[soundFile.length];
		if (!BoxALMidlet.preLoadSound) {
			for (int i = 0; i < soundFile.length; ++i) {
				if (soundFile[i] != null) {
					loadSound(i);
				}
			}
			stopAllSounds();
		}
	}

	/**
	 * Builds a player for soundFile[index] from a resource at the root path. The extension picks
	 * the content type (.mid, .wav, .mp3, .amr); any other extension returns without a player,
	 * leaving the slot as it was.
	 */
	private static void loadSound(final int index) {
		new StringBuffer().append("LoadSound(").append(index).append(")").toString();
		try {
			String path = new StringBuffer().append("/").append(soundFile[index]).toString();
			new StringBuffer().append("soundfile = ").append(path).toString();
			int type = -1;
			if (path.endsWith(".mid")) {
				type = 1;
			}
			if (path.endsWith(".wav")) {
				type = 4;
			}
			if (path.endsWith(".mp3")) {
				type = 5;
			}
			if (path.endsWith(".amr")) {
				type = 6;
			}
			if (type == -1) {
				return;
			}
			String contentType;
			switch (type) {
			case 1: {
				contentType = "audio/midi";
				break;
			}
			case 4: {
				contentType = "audio/x-wav";
				break;
			}
			case 5: {
				contentType = "audio/mpeg";
				break;
			}
			case 6: {
				contentType = "audio/amr";
				break;
			}
			default: {
				contentType = null;
				break;
			}
			}
			InputStream resourceAsStream;
			if ((resourceAsStream = openResource(path)) == null) {
				new StringBuffer().append("is==null from ").append(path).toString();
			}
			// A player still in the slot (reloaded on demand) is closed before it is replaced.
			if (GameServices.fxPlayer[index] != null) {
				GameServices.fxPlayer[index].close();
			}
			GameServices.fxPlayer[index] = Manager.createPlayer(resourceAsStream, contentType);
			new StringBuffer().append("fxPlayer[").append(index).append("] = ").toString();
			// With REALIZE_ON_LOAD the player is realized now; otherwise MMAPI realizes it when it
			// is prefetched or started.
			if (!BoxALMidlet.REALIZE_ON_LOAD) {
				return;
			}
			GameServices.fxPlayer[index].realize();
		}
		catch (Exception ex) {
			new StringBuffer().append("load error ").append(ex).toString();
		}
	}

	/**
	 * All sounds are stopped first, so disabling silences whatever is playing.
	 */
	static void setSoundEnabled(final boolean enabled) {
		stopAllSounds();
		GameServices.enableSounds = enabled;
	}

	/**
	 * One-shot playback: loop count 1, not treated as a looping sound.
	 */
	static void playSfx(final int index) {
		playSound(index, 1, false);
	}

	/**
	 * Plays a sound by tone, alert, a separate thread or directly, as the midlet is configured.
	 */
	private static void playSound(final int index, final int loopCount, final boolean looping) {
		if (!GameServices.enableSounds) {
			return;
		}
		new StringBuffer().append("playSound soundindex=").append(index).toString();
		// Looping sounds need useMusicSounds, and one-shots need useFxSound.
		if (!BoxALMidlet.useMusicSounds && looping) {
			return;
		}
		if (!BoxALMidlet.useFxSound && !looping) {
			return;
		}
		// Tone and alert modes skip looping sounds and choose between two cues by whether the
		// index is even or odd.
		if (BoxALMidlet.toneMode) {
			if (looping) {
				return;
			}
			if (index % 2 == 0) {
				// Even indices sound note 40 for 200 ms at volume 80, and odd indices note 50 for
				// 120 ms at volume 70, both subject to playTone's limits.
				playTone(40, 200, 80);
				return;
			}
			playTone(50, 120, 70);
			return;
		}
		if (BoxALMidlet.USE_ALERT_SOUNDS) {
			if (looping) {
				return;
			}
			if (index % 2 == 0) {
				evenSoundAlert.playSound(Display.getDisplay(BoxALMidlet.midletInstance));
				return;
			}
			oddSoundAlert.playSound(Display.getDisplay(BoxALMidlet.midletInstance));
			return;
		}
		// With IS_DELAY_SOUND, the request is handed to a SoundTask on a new thread so that the
		// caller doesn't wait on the player.
		if (BoxALMidlet.IS_DELAY_SOUND) {
			final SoundTask soundTask = new SoundTask();
			soundTask.soundId = index;
			soundTask.loopCount = loopCount;
			soundTask.looping = looping;
			new Thread(soundTask).start();
			return;
		}
		// Otherwise the clip starts on the caller's thread.
		playClip(index, loopCount, looping);
	}

	/**
	 * This is the actual method of starting a sound playing.
	 */
	static void playClip(final int index, final int loopCount, final boolean looping) {
		if (!GameServices.enableSounds) {
			return;
		}
		// -1 means no sound was chosen.
		if (index == -1) {
			return;
		}
		try {
			// Preload mode loads players on demand. FORCE_SOUND_LOAD reloads on every play;
			// otherwise a reload happens only when the sound differs from the last one-shot.
			// STOP_PREVIOUS_ON_LOAD first stops that previous clip, which in this mode also closes
			// its player.
			if (BoxALMidlet.preLoadSound) {
				if (BoxALMidlet.FORCE_SOUND_LOAD) {
					if (BoxALMidlet.STOP_PREVIOUS_ON_LOAD && GameServices.lastSoundIndex >= 0) {
						stopClip(GameServices.lastSoundIndex);
					}
					loadSound(index);
				}
				else if (GameServices.lastSoundIndex != index) {
					if (BoxALMidlet.STOP_PREVIOUS_ON_LOAD && GameServices.lastSoundIndex >= 0) {
						stopClip(GameServices.lastSoundIndex);
					}
					loadSound(index);
				}
			}
			// The volume is set before the null check, and setVolume's own catch absorbs a missing
			// player.
			setVolume(index, 100);
			// A sound that failed to load or has an unknown extension silently plays nothing.
			if (GameServices.fxPlayer[index] == null) {
				return;
			}
			if (BoxALMidlet.useBufferBeforeStart) {
				GameServices.fxPlayer[index].prefetch();
			}
			// Under MMAPI, a loop count of -1 loops without end; with loopAllSound it is replaced
			// by 500 repeats.
			if (BoxALMidlet.loopAllSound && loopCount == -1) {
				GameServices.fxPlayer[index].setLoopCount(500);
			}
			else {
				GameServices.fxPlayer[index].setLoopCount(loopCount);
			}
			GameServices.fxPlayer[index].start();
			// One-shots are recorded in lastSoundIndex and loops in playingSnd, so stopLooping and
			// pause or resume act only on the latest loop.
			if (!looping) {
				GameServices.lastSoundIndex = index;
			}
			if (!looping) {
				return;
			}
			GameServices.playingSnd = index;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			new StringBuffer().append("playSound(").append(index).append(") error: ").append(ex).toString();
		}
	}

	/**
	 * lastSoundIndex is cleared whichever clip is stopped. With volume control the clip is muted
	 * before stopping. In preload mode the player is also closed and its slot emptied, so the next
	 * play reloads it; otherwise the player is kept for reuse. If stop throws, the later steps are
	 * skipped.
	 */
	private static void stopClip(final int index) {
		if (GameServices.fxPlayer[index] == null) {
			return;
		}
		try {
			GameServices.lastSoundIndex = -1;
			if (BoxALMidlet.useVolumeControl) {
				setVolume(index, 0);
			}
			GameServices.fxPlayer[index].stop();
			if (BoxALMidlet.DEALLOCATE_ON_END_STOP) {
				GameServices.fxPlayer[index].deallocate();
			}
			if (!BoxALMidlet.preLoadSound) {
				return;
			}
			if (GameServices.fxPlayer[index] != null) {
				GameServices.fxPlayer[index].close();
				GameServices.fxPlayer[index] = null;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Nothing to stop before setSoundFiles. The loop is stopped first, which clears playingSnd,
	 * then every slot.
	 */
	static void stopAllSounds() {
		if (GameServices.fxPlayer == null) {
			return;
		}
		stopLooping();
		for (int i = 0; i < GameServices.fxPlayer.length; ++i) {
			new StringBuffer().append("stopSound(").append(i).append(");").toString();
			stopClip(i);
		}
	}

	/**
	 * Example: with maxVolume 80, a level of 100 is set as 80 and a level of 0 stays 0.
	 */
	static void setVolume(final int index, final int level) {
		if (BoxALMidlet.useVolumeControl) {
			try {
				VolumeControl volumeControl;
				if ((volumeControl = (VolumeControl)GameServices.fxPlayer[index].getControl("javax.microedition.media.control.VolumeControl")) == null) {
					return;
				}
				// Levels are capped at maxVolume, and this only happens when
				// useVolumeControl is set.
				if (level < BoxALMidlet.maxVolume) {
					volumeControl.setLevel(level);
				}
				else {
					volumeControl.setLevel(BoxALMidlet.maxVolume);
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Marked as a looping sound, so it is gated by useMusicSounds and recorded in playingSnd, but
	 * with loop count 1 it plays through once.
	 */
	static void playLoop(final int index) {
		playSound(index, 1, true);
	}

	/**
	 * Passes loop count -1 and true as the looping flag, so playClip either loops without end or,
	 * with loopAllSound, repeats 500 times.
	 */
	static void playBackground(final int index, final boolean looping) {
		playSound(index, -1, true);
	}

	/**
	 * playingSnd is reset even when the stop fails.
	 */
	static void stopLooping() {
		try {
			if (GameServices.playingSnd != -1) {
				stopClip(GameServices.playingSnd);
			}
			GameServices.playingSnd = -1;
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Stops the current loop but keeps playingSnd, so resumeSound can start it again; under MMAPI
	 * a stopped player resumes from where it stopped.
	 */
	public static void pauseSound() {
		if (GameServices.playingSnd != -1) {
			try {
				GameServices.fxPlayer[GameServices.playingSnd].stop();
			}
			catch (Exception ex) {}
		}
	}

	public static void resumeSound() {
		if (GameServices.playingSnd != -1) {
			try {
				GameServices.fxPlayer[GameServices.playingSnd].start();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Play the specified note for the specified duration.
	 */
	private static void playTone(int note, int duration, int volume) {
		// The note is clamped to minToneNote..maxToneNote; if these cross, the lower bound
		// wins because it is applied last.
		if (note > BoxALMidlet.maxToneNote) {
			note = BoxALMidlet.maxToneNote;
		}
		if (note < BoxALMidlet.minToneNote) {
			note = BoxALMidlet.minToneNote;
		}
		// The duration has only a lower limit and the volume only an upper one: with maxToneVolume
		// 50, a volume of 80 plays at 50. Tone failures are ignored.
		if (duration < BoxALMidlet.minToneDuration) {
			duration = BoxALMidlet.minToneDuration;
		}
		if (volume > BoxALMidlet.maxToneVolume) {
			volume = BoxALMidlet.maxToneVolume;
		}
		try {
			Manager.playTone(note, duration, volume);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Example: seekArchive(100) leaves archivePos at 100. In stream mode the blocks are fetched
	 * later by readStream.
	 */
	public static void seekArchive(final int offset) {
		// refillBuffer resets archivePos to 0 first, so offset is an absolute offset from the start of the
		// data, not a relative skip.
		refillBuffer();
		GameServices.archivePos += offset;
	}

	/**
	 * In memory mode the whole archive is loaded on the first call, and later calls only rewind.
	 * In stream mode the first call only primes the block cursor, and later calls rewind until
	 * closeStream clears streamOpen.
	 */
	private static void refillBuffer() {
		if (streamOpen) {
			archivePos = 0;
			return;
		}
		if (!BoxALMidlet.PCMMEMLOAD && streamOpen) {
			archivePos = 0;
			return;
		}
		if (BoxALMidlet.PCMMEMLOAD) {
			if (archiveData == null) {
				if (streamBuffer == null) {
					streamBuffer = new byte[1024];
				}
				chunkIndex = 0;
				chunkOffset = 0;
				chunkSuffix = 'A';
				InputStream resourceAsStream = openResource(new StringBuffer().append(baseName).append(chunkSuffix).toString());
				int lengthKnown = 0;
				// Placeholder length that lets the loop run for the first block, which carries the
				// real length.
				archiveLength = 6;
				try {
					// Memory mode reads every chunk resource (baseName + 'A', 'B', ...) in
					// 1024-byte blocks, moving to the next resource every 65536 bytes, until
					// archiveLength bytes are copied into archiveData.
					for (GameServices.archivePos = 0; archivePos < archiveLength; archivePos += 1024) {
						// After 64 blocks of 1024 bytes the current chunk is used up and the next
						// lettered resource is opened.
						if (chunkOffset == 65536) {
							++chunkIndex;
							chunkOffset = 0;
							++chunkSuffix;
							resourceAsStream.close();
							resourceAsStream = openResource(new StringBuffer().append(baseName).append(chunkSuffix).toString());
						}
						// A missing chunk ends the copy, and the rest of archiveData stays zero.
						if (resourceAsStream == null) {
							break;
						}
						// read may return fewer bytes than asked, so this loops until the block is
						// full or the chunk ends.
						for (int got = 0, r; got < 1024 && (r = resourceAsStream.read(streamBuffer, got, 1024 - got)) > 0; got += r) {
						}
						if (lengthKnown == 0) {
							// The first three bytes hold the total length.
							GameServices.archiveLength = GameServices.toUnsigned(streamBuffer[0]) + (GameServices.toUnsigned(streamBuffer[1]) << 8) + (GameServices.toUnsigned(streamBuffer[2]) << 16);
							lengthKnown = 1;
							GameServices.archiveData = new byte[GameServices.archiveLength];
						}
						// The last block may be partial: with a length of 1500, the second block
						// copies only 476 bytes.
						final int min = Math.min(1024, GameServices.archiveLength - GameServices.archivePos);
						System.arraycopy(streamBuffer, 0, GameServices.archiveData, GameServices.archivePos, min);
						chunkOffset += 1024;
					}
					resourceAsStream.close();
				}
				catch (Exception ex) {
					ex.getMessage();
				}
			}
		}
		else {
			// No resource is opened here; these values make the first read move forward into chunk
			// A.
			streamPos = -1024;
			chunkIndex = -1;
			chunkOffset = 65536;
			chunkSuffix = '@';
			streamOpen = true;
			if (GameServices.streamBuffer == null) {
				GameServices.streamBuffer = new byte[1024];
			}
			try {
				if (archiveStream != null && streamBuffer != null) {
					archiveStream.read(streamBuffer);
				}
			}
			catch (Exception ex) {}
		}
		GameServices.archivePos = 0;
	}

	/**
	 * Little-endian unsigned 16-bit value: the bytes 34 12 give 0x1234.
	 */
	public static int readShort() {
		readStream(twoBytes);
		return (0x000000FF & twoBytes[0]) | (0x000000FF & twoBytes[1]) << 8;
	}

	/**
	 * Reads one byte per element as an unsigned value from 0 to 255, so FF becomes 255; it doesn't
	 * read 2-byte shorts.
	 */
	public static short[] fillShorts(final short[] shorts) {
		final byte[] bytes = new byte[shorts.length];
		readStream(bytes);
		for (int i = 0; i < shorts.length; ++i) {
			shorts[i] = (short)(bytes[i] & 0xFF);
		}
		return shorts;
	}

	/**
	 * A null array reads nothing and is returned as null.
	 */
	public static byte[] readBytes(final byte[] array) {
		if (array != null) {
			readStream(array);
		}
		return array;
	}

	private static short[] readShortArray(final int count) {
		return fillShorts(new short[count]);
	}

	public static int readUnsignedByte() {
		readStream(oneByte);
		return 0x000000FF & oneByte[0];
	}

	/**
	 * Copies bytes at archivePos into the array and advances archivePos. In memory mode it copies straight
	 * from archiveData and silently leaves the array unfilled once archivePos has reached archiveLength. In
	 * stream mode streamBuffer holds the 1024 bytes starting at streamPos.
	 */
	private static void readStream(final byte[] array) {
		int remaining = array.length;
		int offset = 0;
		if (BoxALMidlet.PCMMEMLOAD) {
			if (archivePos >= archiveLength) {
				return;
			}
			// Memory mode copies straight from the whole archive; the cursor check only looks at
			// where the read starts.
			System.arraycopy(archiveData, archivePos, array, 0, remaining);
			archivePos += remaining;
			return;
		}
		// bufferPos is archivePos's offset into streamBuffer; 1024 or more means the wanted bytes lie past
		// the buffered block.
		int bufferPos = archivePos - streamPos;
		if (bufferPos < 0) {
			// Reading backwards: reopen the stream from the start.
			final int savedPos = GameServices.archivePos;
			closeStream();
			// closeStream cleared streamOpen, so refillBuffer primes stream mode again with
			// streamPos at -1024. For a saved position of 10, bufferPos becomes 1034, and the
			// forward path reopens chunk A and reads up to the target.
			refillBuffer();
			GameServices.archivePos = savedPos;
			bufferPos = savedPos - streamPos;
		}
		int min;
		do {
			if (bufferPos >= 1024) {
				int i;
				// Moving forward past the end of a 65536-byte chunk resource skips whole chunks
				// and opens the next resource by bumping the name suffix. Right after stream
				// setup, archivePos 0 gives bufferPos = 1024 and i = 65536, so this moves the suffix from '@'
				// to 'A' and opens baseName + "A".
				if ((i = chunkOffset + bufferPos - 1024) >= 65536) {
					// The archive offset where the current chunk starts. Example: streamPos 64512,
					// chunkOffset 65536 and archivePos 65600 give bufferPos 1088 and i 65600.
					// chunkStart becomes 0, then one pass moves it to 65536 with suffix 'B',
					// leaving streamPos 64512 and bufferPos 1088.
					int chunkStart = streamPos - chunkOffset + 1024;
					do {
						i -= 65536;
						chunkStart += 65536;
						++chunkIndex;
						++chunkSuffix;
					}
					while (i >= 65536);
					streamPos = chunkStart - 1024;
					bufferPos = archivePos - streamPos;
					chunkOffset = 0;
					try {
						if (archiveStream != null) {
							archiveStream.close();
						}
					}
					catch (Exception ex) {}
					archiveStream = openResource(new StringBuffer().append(baseName).append(chunkSuffix).toString());
				}
				// Blocks are read forward, and passed-over ones are discarded, until the target
				// falls inside streamBuffer. In the example, one block is read, giving streamPos
				// 65536 and bufferPos 64.
				do {
					try {
						for (int got = 0, r; got < 1024 && (r = archiveStream.read(streamBuffer, got, 1024 - got)) > 0; got += r) {
						}
						streamPos += 1024;
						chunkOffset += 1024;
						bufferPos -= 1024;
					}
					catch (Exception ex) {}
				}
				while (bufferPos >= 1024);
			}
			// A read can cross a block boundary: with bufferPos at 1020 and 8 bytes wanted, 4
			// bytes are copied, the loop fetches the next block, and the other 4 bytes come from
			// its start.
			min = Math.min(remaining, 1024 - bufferPos);
			System.arraycopy(streamBuffer, bufferPos, array, offset, min);
			bufferPos += min;
			offset += min;
			archivePos += min;
		}
		while ((remaining -= min) > 0);
	}

	/**
	 * Called after loadHeader and loadEntry; with keepStreamOpen set, the current chunk and block
	 * stay ready for the next read.
	 */
	public static void closeStreamUnlessKept() {
		if (!keepStreamOpen) {
			closeStream();
		}
	}

	/**
	 * Clearing streamOpen makes the next refillBuffer prime stream mode again. archiveData isn't
	 * touched, so memory mode keeps its loaded archive.
	 */
	public static void closeStream() {
		if (archiveStream != null) {
			try {
				archiveStream.close();
			}
			catch (Exception ex) {}
		}
		archiveStream = null;
		streamBuffer = null;
		streamOpen = false;
		collectGarbage();
	}

	/**
	 * Example: the byte -1 becomes 255.
	 */
	static short toUnsigned(final byte value) {
		return (short)(value & 0xFF);
	}

	/**
	 * Keeps the low 8 bits: 253 becomes -3, and 200 becomes -56.
	 */
	static byte toByte(final int value) {
		return (byte)value;
	}

	static InputStream openResource(final String name) {
		// name.getClass() is String's class, so a name without a leading "/" is looked up relative
		// to String's package. A missing resource gives null.
		return name.getClass().getResourceAsStream(name);
	}

	/**
	 * Runs once per session. It sets the chunk base name and primes reading, then parses the
	 * archive header and the entry table starting at offset 0.
	 */
	static void loadHeader(final String baseName) {
		if (GameServices.resourcesLoaded) {
			return;
		}
		GameServices.resourcesLoaded = true;
		GameServices.baseName = baseName;
		refillBuffer();
		// Header layout: a 3-byte little-endian length, a 2-byte entry count, a palette count byte, then
		// 4 bytes per entry.
		final short[] array = readShortArray(6);
		// Each short holds one unsigned byte: 00 10 02 gives 135168, and the count bytes 05 00
		// give 5 entries.
		GameServices.archiveLength = array[0] + (array[1] << 8) + (array[2] << 16);
		GameServices.entryCount = array[3] + (array[4] << 8);
		GameServices.paletteCount = array[5];
		GameServices.entryOffsets = new int[GameServices.entryCount];
		GameServices.entryTypes = new byte[GameServices.entryCount];
		for (int i = 0; i < GameServices.entryCount; ++i) {
			final short[] shorts = fillShorts(new short[4]);
			// Each entry is a 3-byte little-endian offset followed by a type byte; the type byte
			// FD is stored as -3.
			entryOffsets[i] = shorts[0] + (shorts[1] << 8) + (shorts[2] << 16);
			entryTypes[i] = toByte(shorts[3]);
		}
		GameServices.resourcesLoaded = true;
		GameServices.closeStreamUnlessKept();
	}

	/**
	 * Types -4..-1 are returned as they are, and any other value gives 1, so 7 and -5 both become
	 * 1. Without a loaded header the result is 0.
	 */
	static int entryType(final int id) {
		if (GameServices.entryTypes == null) {
			return 0;
		}
		return (GameServices.entryTypes[id] < 0 && GameServices.entryTypes[id] >= -4) ? GameServices.entryTypes[id] : 1;
	}

	/**
	 * Only entries of type -3 or -4 are loaded; any other type gives null.
	 */
	static byte[] loadEntry(final int id) {
		switch (entryType(id)) {
		case -4:
		case -3: {
			// The entry begins with a 4-byte header; bytes 1..3 are a little-endian data length,
			// so xx 00 02 00 gives 512. entryStart then moves past that header.
			seekArchive(GameServices.entryStart = GameServices.entryOffsets[id]);
			final short[] shortArray = readShortArray(4);
			GameServices.entryStart += 4;
			GameServices.entryLength = shortArray[1] + (shortArray[2] << 8) + (shortArray[3] << 16);
			// In memory mode the whole archiveData buffer is returned and the caller must use
			// entryStart and entryLength. In stream mode the result is a fresh copy and entryStart
			// is 0.
			if (BoxALMidlet.PCMMEMLOAD) {
				closeStreamUnlessKept();
				return GameServices.archiveData;
			}
			// Reads the entryLength bytes that follow the entry header into a new array.
			final byte[] bytes = readBytes(new byte[GameServices.entryLength]);
			GameServices.entryStart = 0;
			closeStreamUnlessKept();
			return bytes;
		}
		default: {
			return null;
		}
		}
	}

	static final void collectGarbage() {
		// The heap is collected only when ENABLE_FORCE_GC_ (key 3) is set.
		if (!BoxALMidlet.ENABLE_FORCE_GC_) {
			return;
		}
		System.gc();
	}
}
