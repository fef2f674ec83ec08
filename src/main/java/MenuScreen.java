/*
 * Runs the title and pause menus. open picks a first screen and loads the menu graphics.
 * showScreen rebuilds the rows, title and soft-key actions for a screen number, either by running
 * a small byte script or by acting at once (changing settings, language or canvas state). Each
 * frame, update turns key changes into scrolling, sliding or a chosen action, and paint draws the
 * clouds, logo, banner, title, rows and arrows. All state is static and shared, so init must run
 * before open, and screenWidth, screenHeight and screenGraphics must hold the display before open
 * and paint. showMessage and paintMessage form a separate popup path that reuses wrapText and
 * drawPanel.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// USER INTERFACE - MENUSCREEN
// ============================================================================

public final class MenuScreen implements GameFonts {
	/**
	 * Both are captured when the class initialises, so they point at whatever arrays the engine
	 * held at that moment.
	 */
	private static SpriteSheet[] sprites = GameEngine.spriteSheets;
	private static BitmapFont[] fonts = GameEngine.bitmapFonts;
	/**
	 * Loaded on demand in paint while the banner is visible, and dropped again once it is not.
	 */
	private static Image titleImage = null;
	static int screenHeight;
	static int screenWidth;
	static int centerX;
	static int centerY;
	private static String textBuffer;
	private static GameEngine canvas;
	static Graphics screenGraphics;
	/**
	 * Makes the first call to open behave as mode 1, whatever mode is passed.
	 */
	private static boolean firstOpen = true;
	private static int titleHeight;
	private static int arrowWidth;
	private static int arrowHeight;
	private static int itemHeight;
	private static int textLineHeight;
	private static int titleY;
	private static int menuTop;
	private static int areaBottom;
	/**
	 * Height of the row area between menuTop and areaBottom, used when neither banner nor in-game
	 * layout applies.
	 */
	private static int menuAreaHeight;
	private static int bannerMenuTop;
	private static int bannerMenuHeight;
	private static int ingameMenuTop;
	private static int ingameAreaBottom;
	private static int ingameMenuHeight;
	private static int listTop;
	private static int listBottom;
	private static int wrapWidth;
	private static boolean showBanner;
	private static boolean hasTitle;
	private static boolean horizontalMode;
	private static boolean wrapAround;
	private static boolean inGame;
	private static boolean textMode;
	private static boolean scrollable;
	private static boolean fireOnly;
	private static int selectAction;
	private static int backAction;
	private static int selectLabel;
	private static int backLabel;
	private static int repeatDelay;
	private static byte[] titleText;
	private static ItemList itemTexts;
	private static ItemList itemActions;
	private static int selectedWidth;
	/**
	 * Remembers the selected row for each screen number below 8. open also stores the sound and
	 * vibration settings in slots 6 and 7.
	 */
	static int[] savedSelection;
	static int currentScreen;
	private static int selectedIndex;
	/**
	 * Row count used by navigation and drawing. It can differ from itemTexts.size(), since
	 * showScreen caps a count of six at five.
	 */
	static int itemCount;
	/**
	 * Index of the top visible row. Navigation keeps selectedIndex within firstVisible ..
	 * firstVisible + visibleCount - 1.
	 */
	private static int firstVisible;
	private static int visibleCount;
	private static int rowHeight;
	/**
	 * +1 or -1 while a horizontal item slides in, 0 otherwise. slideFrame counts up from 1 and
	 * both reset when it reaches 8.
	 */
	private static int slideDirection;
	private static int slideFrame;
	/**
	 * 0 when idle. It is set to 1 when an action fires, and update advances it each frame until it
	 * reaches 8, when it returns to 0.
	 */
	private static int transitionFrame;
	private static boolean wasBanner;
	private static int selectedY;
	private static boolean highlightFlag = false;
	private static String messageText = "";
	static int[] waveOffsets;
	/**
	 * Counts down from 23 to 0 and wraps. It is reset whenever the selection changes.
	 */
	private static int blinkTimer;
	private static byte[] scriptMainMenu;
	private static byte[] scriptIngameMenu;
	private static byte[] scriptOptions;
	private static byte[] scriptIngameOptions;
	private static byte[] scriptHelp;
	private static byte[] scriptInfo;
	private static byte[] scriptSound;
	private static byte[] scriptVibration;
	private static byte[] scriptReset;
	private static byte[] scriptHelpPage1;
	private static byte[] scriptHelpPage2;
	private static byte[] scriptAbout;
	private static byte[] scriptHelpPage4;
	private static byte[] scriptHelpPage5;
	private static byte[] scriptExitPrompt;
	private static byte[] scriptSoundPrompt;
	private static byte[] scriptCustomPrompt;
	private static byte[] scriptCustomPromptIngame;
	private static byte[] scriptCustomConfirm;
	private static byte[] scriptResumePrompt;
	private static byte[] scriptStartPrompt;
	/**
	 * The array position is the screen number, so scriptMainMenu is screen 0, scriptIngameMenu is
	 * 1, and so on up to scriptStartPrompt at 20. scriptAbout is empty because showScreen builds
	 * screen 11 in code.
	 */
	private static byte[][] screenScripts;
	/**
	 * Recomputed by updateBackground from animTick modulo 128.
	 */
	static int bobOffset;
	private static int logoX;
	private static int logoY;
	private static int logoRestX;
	private static int logoBaseY;
	private static int animTick;
	/**
	 * Horizontal positions with 8 fractional bits, measured from centerX. Indices 0 to 3 use
	 * sprite 125 and 4 to 5 use sprite 126.
	 */
	private static int[] cloudX;
	private static int[] cloudY;
	private static ItemList wrapTarget;
	private static int wrapFont;
	private static int wrapLineCount;
	/**
	 * Top of the popup text, chosen by the position flags passed to showMessage.
	 */
	static int messageY;
	private static int messageWidth;
	static int messageHeight;
	private static int messageAnimWidth;
	private static int messageAnimHeight;
	private static int messageTick;
	private static boolean messageAnimated;
	private static ItemList messageLines;
	/**
	 * Set by showMessage and cleared by the first paintMessage after it.
	 */
	private static boolean messageFresh;

	static {
		waveOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -1, 0, 2, 4, 5, 4, 2, 0, -2, -4, -5, -4, -2 };
		scriptMainMenu = new byte[] { 1, 3, 19, 17, 31, 19, 19, 2, 19, 20, 4, 19, 25, 5, 22, 0, 21, 23, 26, 18, 24, 27, 16, 17, 1, -1, 18, 4, 40, 2 };
		scriptIngameMenu = new byte[] { 9, 9, 19, 4, 40, 19, 22, 41, 19, 23, 20, 19, 20, 4, 19, 19, 3, 19, 24, 19, 17, 1, -1, 18, 4, 40, 2 };
		scriptOptions = new byte[] { 9, 19, 19, 29, 6, 19, 47, 7, 19, 49, 8, 17, 1, -1, 18, 3, 0, 2 };
		scriptIngameOptions = new byte[] { 9, 19, 19, 29, 6, 19, 47, 7, 17, 1, -1, 18, 3, 0, 2 };
		scriptHelp = new byte[] { 9, 20, 19, 51, 9, 19, 52, 10, 19, 53, 11, 19, 54, 12, 24, 55, 13, 17, 1, -1, 18, 3, 0, 2 };
		scriptInfo = new byte[] { 9, 25, 5, 10, 43, 10, 44, 10, 45, 18, 3, 0, 2 };
		scriptSound = new byte[] { 9, 30, 19, 7, 33, 19, 8, 32, 17, 1, -1, 18, 3, 2, 2 };
		scriptVibration = new byte[] { 9, 33, 19, 7, 35, 19, 8, 34, 17, 1, -1, 18, 3, 2, 2 };
		scriptReset = new byte[] { 9, 49, 10, 36, 17, 8, 36, 18, 7, 2, 4, 2 };
		scriptHelpPage1 = new byte[] { 9, 51, 10, 58, 18, 3, 4, 2 };
		scriptHelpPage2 = new byte[] { 9, 52, 10, 59, 18, 3, 4, 2 };
		scriptAbout = new byte[0];
		scriptHelpPage4 = new byte[] { 9, 54, 10, 64, 18, 3, 4, 2 };
		scriptHelpPage5 = new byte[] { 9, 55, 10, 65, 18, 3, 4, 2 };
		scriptExitPrompt = new byte[] { 9, 28, 10, 37, 17, 8, 37, 18, 7, 0, 4, 2 };
		scriptSoundPrompt = new byte[] { 1, 10, 30, 17, 8, 44, 18, 7, 45, 4, 2 };
		scriptCustomPrompt = new byte[] { 9, 27, 10, 41, 17, 6, 38, 18, 3, 0, 4, 2 };
		scriptCustomPromptIngame = new byte[] { 9, 27, 10, 41, 17, 6, 38, 18, 2, 37, 4, 2 };
		scriptCustomConfirm = new byte[] { 9, 26, 10, 40, 17, 8, 38, 18, 7, 0, 4, 2 };
		scriptResumePrompt = new byte[] { 9, 24, 10, 39, 17, 8, 43, 18, 7, 0, 4, 2 };
		scriptStartPrompt = new byte[] { 9, 23, 10, 39, 17, 8, 42, 18, 7, 0, 4, 2 };
		// Order matters: showScreen's default branch uses the screen number directly as an index
		// here.
		screenScripts = new byte[][] { scriptMainMenu, scriptIngameMenu, scriptOptions, scriptIngameOptions, scriptHelp, scriptInfo,
				scriptSound, scriptVibration, scriptReset, scriptHelpPage1, scriptHelpPage2, scriptAbout, scriptHelpPage4,
				scriptHelpPage5, scriptExitPrompt, scriptSoundPrompt, scriptCustomPrompt, scriptCustomPromptIngame,
				scriptCustomConfirm, scriptResumePrompt, scriptStartPrompt };
		cloudX = new int[6];
		cloudY = new int[6];
		messageFresh = false;
	}

	/**
	 * Must run before open, which writes into savedSelection.
	 */
	static void init(GameEngine gameCanvas) {
		canvas = gameCanvas;
		savedSelection = new int[8];
	}

	/**
	 * Mode 1 is the first start, mode 2 opens the pause menu over a running level, and any other
	 * value returns to the main menu with music.
	 */
	static void open(int mode) {
		itemTexts = new ItemList(2);
		itemActions = new ItemList(0);
		inGame = false;
		// The first call after start always takes the mode-1 path, so language and sound get set
		// up.
		if (firstOpen) {
			mode = 1;
			firstOpen = false;
		}
		int screen;
		if (mode == 1) {
			savedSelection[6] = GameEngine.settings[0];
			savedSelection[7] = GameEngine.settings[2];
			// A negative languageIndex means no language is chosen yet, so index 0 is applied.
			if (GameEngine.languageIndex < 0) {
				screen = 0;
				GameEngine.languageIndex = 0;
				canvas.setLanguage(GameEngine.languageIndex);
				// Sound is switched on with title music where the platform supports it. Otherwise
				// it is forced off and saved as 0.
				if (Platform.soundSupported) {
					GameEngine.settings[0] = 1;
					GameEngine.setSoundEnabled2(true);
					GameEngine.playMusic(0, true);
				} else {
					GameEngine.settings[0] = 0;
					GameEngine.setSoundEnabled2(false);
					runScript(screenScripts[0]);
				}
			} else {
				canvas.setLanguage(GameEngine.languageIndex);
				screen = 0;
				if (Platform.soundSupported) {
					GameEngine.settings[0] = 1;
					GameEngine.setSoundEnabled2(true);
					GameEngine.playMusic(0, true);
				} else {
					GameEngine.settings[0] = 0;
					GameEngine.setSoundEnabled2(false);
					runScript(screenScripts[0]);
				}
			}
		} else if (mode == 2) {
			inGame = true;
			screen = 1;
		} else {
			screen = 0;
			GameEngine.playMusic(0, true);
		}
		// Discards key changes from before the menu opened, so the key that opened it does not
		// also pick a row.
		GameEngine.keysChanged = 0;
		if (!inGame) {
			// Rebuilds the sprite set for the title: it clears transient sprites, marks the
			// configured ids and the title sprite (203 after the cutscene, 1 before), marks the
			// background and drops everything else. It then loads what is pending while the stream
			// stays open across the loads.
			GameScreen.clearTransient();
			GameScreen.markIds(Config.spriteIds, 0);
			if (LevelSelect.cutsceneDone) {
				GameScreen.markRequested(203);
			} else {
				GameScreen.markRequested(1);
			}
			GameScreen.markBackground();
			GameScreen.unloadUnused();
			int pending = GameScreen.countPending();
			GameServices.keepStreamOpen = true;
			for (int i = 0; i < pending; i++) {
				GameScreen.loadNextPending();
			}
			GameServices.keepStreamOpen = false;
			GameServices.closeStream();
		}
		// For a 240x320 display this gives a centre of (120,160) and a wrap width of 210.
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		wrapWidth = screenWidth * 7 / 8;
		if (!inGame) {
			int titleSprite = 1;
			if (LevelSelect.cutsceneDone) {
				titleSprite = 203;
			}
			titleHeight = sprites[titleSprite].getHeight();
			arrowWidth = sprites[8].maxWidth();
			arrowHeight = sprites[8].maxHeight();
			itemHeight = fonts[3].getHeight();
			textLineHeight = fonts[0].getHeight();
			areaBottom = screenHeight;
			// The title sits one eighth of its own height from the top, or at 1 pixel on displays
			// shorter than 128.
			titleY = titleHeight / 8;
			if (screenHeight < 128) {
				titleY = 1;
			}
			// For a height of 320, rows start at 80 with 240 pixels below them. bannerMenuTop
			// pushes rows below the banner, at 5/4 of the title height.
			menuTop = screenHeight / 4;
			menuAreaHeight = areaBottom - menuTop;
			bannerMenuTop = titleHeight * 5 / 4;
			bannerMenuHeight = areaBottom - bannerMenuTop;
			logoRestX = screenWidth / 2;
			logoY = logoBaseY = screenHeight / 2;
			for (int i = 0; i < 6; i++) {
				cloudY[i] = randomCloudY(i);
				// The random value is below 2*screenWidth. Subtracting screenWidth and then
				// shifting left 8 gives a fixed-point x between -screenWidth and screenWidth from
				// the centre.
				cloudX[i] = SpriteEffects.randomBelow(screenWidth << 1) - screenWidth << 8;
			}
		} else {
			// The in-game layout uses titleY, itemHeight and textLineHeight as they were left by
			// an earlier non-in-game open, because they are not computed on this path.
			ingameMenuTop = titleY + itemHeight;
			ingameMenuHeight = (ingameAreaBottom = screenHeight - textLineHeight) - ingameMenuTop;
		}
		showScreen(screen);
	}

	static void close() {
		resetMenu();
		itemTexts = null;
		itemActions = null;
	}

	/**
	 * A negative screen, such as the -1 "no action", is ignored and leaves the current menu
	 * untouched.
	 */
	private static void showScreen(int screen) {
		int previousAction = 0;
		if (screen < 0) {
			return;
		}
		// The chosen row's action is read before resetMenu clears the lists. Screen 30 uses it as
		// the chosen language.
		if (selectedIndex >= 0 && selectedIndex < itemActions.size()) {
			previousAction = itemActions.getInt(selectedIndex);
		}
		resetMenu();
		currentScreen = screen;
		// currentScreen is set before this remap, so in game screen 3 runs script 19 but is still
		// tracked, and saves its selection, as screen 3.
		if (inGame) {
			switch (screen) {
			case 3:
				screen = 19;
				break;
			default:
				break;
			}
		}
		switch (screen) {
		// Screens 0 and 2 switch to their in-game variants 1 and 3 while paused.
		case 0:
			if (inGame) {
				currentScreen = 1;
			}
			runScript(screenScripts[currentScreen]);
			break;
		case 2:
			if (inGame) {
				currentScreen = 3;
			}
			runScript(screenScripts[currentScreen]);
			break;
		// Built in code: title, optional extra text, fixed text, an optional label line, closing
		// text, and Back leading to screen 4.
		case 11:
			setTitle(53);
			if (BoxALMidlet.showAboutExtra) {
				addText(GameServices.getString(447));
			}
			addText(GameServices.getString(60));
			if (GameEngine.menuFlag) {
				textBuffer = "";
				textBuffer = "" + GameEngine.label;
				textBuffer = textBuffer + GameServices.getString(61);
				addText(textBuffer);
			}
			addText(GameServices.getString(63));
			setBack(3, 4);
			break;
		case 25:
			// Only language index 0 is considered. wordTableCode is set to each available language
			// as it is added, and then to the first row's language.
			for (int i = 0; i < 1; i++) {
				if (GameServices.langAvail[i]) {
					GameServices.wordTableCode = (byte) i;
					addItemById(0, i);
				}
			}
			selectedIndex = 0;
			GameServices.wordTableCode = (byte) itemActions.getInt(selectedIndex);
			setSelect(1, 30);
			break;
		case 30:
			// Applies the language picked on screen 25 and continues to screen 15.
			GameEngine.languageIndex = previousAction;
			canvas.setLanguage(GameEngine.languageIndex);
			showScreen(15);
			return;
		// Nothing is rebuilt. update sees screen 31 and changes canvas state to 3 once the logo's
		// exit slide has finished.
		case 31:
			return;
		// Cases 32 to 35 write and save a setting only when it actually changes, then show a
		// notice whose select returns to the options screen.
		case 32:
			if (GameEngine.settings[0] == 0) {
				GameEngine.settings[0] = 1;
				GameEngine.setSoundEnabled2(true);
				GameEngine.saveSettings();
				GameEngine.musicTimer = 0L;
			}
			showNotice(30, 31);
			break;
		case 33:
			if (GameEngine.settings[0] == 1) {
				GameEngine.settings[0] = 0;
				GameEngine.setSoundEnabled2(false);
				GameEngine.saveSettings();
			}
			showNotice(30, 32);
			break;
		case 34:
			if (GameEngine.settings[2] == 0) {
				GameEngine.settings[2] = 1;
				GameEngine.saveSettings();
				GameEngine.vibrateIfEnabled(100);
			}
			showNotice(33, 34);
			break;
		case 35:
			if (GameEngine.settings[2] == 1) {
				GameEngine.settings[2] = 0;
				GameEngine.saveSettings();
			}
			showNotice(33, 35);
			break;
		case 36:
			GameEngine.resetProgress();
			GameEngine.saveSettings();
			showNotice(49, 38);
			break;
		// These leave the menu for another canvas state, stopping sound first.
		case 37:
			canvas.changeState(1);
			GameEngine.stopAllSound();
			return;
		case 38:
			canvas.changeState(7);
			GameEngine.stopAllSound();
			return;
		case 40:
			// With no level loaded (none yet, or releaseAll ran), the main menu shows again.
			if (GameLevel.popupTexts == null) {
				showScreen(0);
				return;
			}
			canvas.changeState(5);
			return;
		case 41:
			GameLevel.restartLevel();
			canvas.changeState(5);
			return;
		case 42:
			GameLevel.releaseAll();
			canvas.changeState(3);
			return;
		case 43:
			GameLevel.releaseAll();
			canvas.changeState(2);
			return;
		// Answers to the sound prompt: 44 turns sound on and starts music, 45 turns it off, and
		// both then build the main menu.
		case 44:
			GameEngine.settings[0] = 1;
			GameEngine.setSoundEnabled2(true);
			GameEngine.playMusic(0, true);
			runScript(screenScripts[0]);
			break;
		case 45:
			GameEngine.settings[0] = 0;
			GameEngine.setSoundEnabled2(false);
			runScript(screenScripts[0]);
			break;
		case 46:
			GameEngine.pendingNewGame = true;
			showScreen(0);
			return;
		case 47:
			GameEngine.pendingContinue = true;
			showScreen(0);
			return;
		case 48:
			GameEngine.pendingQuit = true;
			canvas.changeState(3);
			return;
		default:
			// Any other number must be a valid index into screenScripts (0 to 20).
			runScript(screenScripts[screen]);
			break;
		}
		// A list of exactly six rows is treated as five for navigation and drawing.
		if ((itemCount = itemTexts.size()) == 6) {
			itemCount = 5;
		}
		selectedIndex = 0;
		// Screens below 8 reopen on the row last selected there.
		if (currentScreen < 8) {
			selectedIndex = savedSelection[currentScreen];
		}
		if (selectedIndex >= 0) {
			selectedWidth = fonts[3].measureWidth(itemTexts.getByteArray(selectedIndex));
		}
		int count = itemCount;
		int areaHeight = menuAreaHeight;
		int areaTop = menuTop;
		if (inGame) {
			areaHeight = ingameMenuHeight;
			areaTop = ingameMenuTop;
		} else if (showBanner) {
			areaHeight = bannerMenuHeight;
			areaTop = bannerMenuTop;
		}
		// Text fits when the rows that fit in the area minus 31 pixels exceed the line count. With
		// a height of 240 and lines of 16, 209/16 = 13, so 10 lines show without arrows. Otherwise
		// room for two arrows is taken out.
		if (textMode) {
			rowHeight = textLineHeight;
			if ((areaHeight - 31) / rowHeight > count) {
				visibleCount = count;
				scrollable = false;
			} else {
				scrollable = true;
				visibleCount = (areaHeight -= 2 * arrowHeight) / rowHeight;
			}
		} else if (horizontalMode) {
			visibleCount = 1;
			rowHeight = itemHeight;
			scrollable = count > 1;
		} else {
			rowHeight = itemHeight;
			scrollable = count > 1;
			if ((visibleCount = (areaHeight -= 2 * arrowHeight) / rowHeight) > count) {
				visibleCount = count;
			}
		}
		int listHeight = visibleCount * rowHeight;
		// The list is centred in its area. When arrows are reserved, the offset of arrowHeight
		// moves it below the top arrow.
		if (scrollable) {
			listTop = areaTop + (areaHeight - listHeight) / 2 + arrowHeight;
		} else {
			listTop = areaTop + (areaHeight - listHeight) / 2;
		}
		listBottom = listTop + listHeight;
		firstVisible = 0;
		// Scrolls the window down just enough for a restored selection to be visible.
		while (selectedIndex >= firstVisible + visibleCount) {
			firstVisible++;
		}
		GameEngine.keysChanged = 0;
		// Labels set by the screen's select and back commands, or -1 when none was given.
		canvas.setSoftKeyLabels(selectLabel, backLabel);
	}

	// Each opcode above 8 carries one argument byte, each above 16 a second one; opcode 2 ends the script.
	private static void runScript(byte[] script) {
		int pos = 0;
		byte arg1 = 0;
		byte arg2 = 0;
		byte op;
		do {
			if ((op = script[pos++]) > 8) {
				arg1 = script[pos++];
			}
			if (op > 16) {
				arg2 = script[pos++];
			}
			switch (op) {
			case 1:
				showBanner = true;
				break;
			case 3:
				horizontalMode = true;
				wrapAround = true;
				break;
			case 4:
				fireOnly = true;
				break;
			case 5:
				addText(GameEngine.appName);
				textBuffer = "";
				textBuffer = "" + GameEngine.appVersion;
				textBuffer = textBuffer + "\n\n";
				addText(textBuffer);
				break;
			case 9:
				setTitle(arg1);
				break;
			case 10:
				addText(GameServices.getString(arg1));
				break;
			case 17:
				setSelect(arg1, arg2);
				break;
			case 18:
				setBack(arg1, arg2);
				break;
			case 19:
				addItemById(arg1, arg2);
				break;
			case 23:
				if (GameEngine.menuFlag) {
					addItem(GameEngine.label, arg2);
				}
				break;
			default:
				break;
			}
		} while (op != 2);
	}

	/**
	 * Select label 4 with action 2 returns to the options screen, which becomes screen 3 in game.
	 */
	private static void showNotice(int titleId, int textId) {
		setTitle(titleId);
		addText(GameServices.getString(textId));
		setSelect(4, 2);
	}

	private static void resetMenu() {
		// wasBanner lets paint keep the banner during the transition away from a banner screen.
		wasBanner = showBanner;
		showBanner = false;
		hasTitle = false;
		textMode = false;
		horizontalMode = false;
		wrapAround = true;
		fireOnly = false;
		// An action of -1 means no action, which update ignores.
		selectLabel = -1;
		backLabel = -1;
		selectAction = -1;
		backAction = -1;
		titleText = null;
		itemTexts.clear();
		itemActions.clear();
		itemCount = 0;
		selectedIndex = 0;
		slideDirection = 0;
		slideFrame = 0;
	}

	private static void setTitle(int textId) {
		hasTitle = true;
		String title;
		// Titles 26 and 27 show the engine's label text instead of a string-table entry.
		if (textId != 27 && textId != 26) {
			title = GameServices.getString(textId);
		} else {
			title = GameEngine.label;
		}
		titleText = fonts[3].encodeText(title);
	}

	private static void setSelect(int label, int action) {
		selectLabel = label;
		selectAction = action;
	}

	private static void setBack(int label, int action) {
		backLabel = label;
		backAction = action;
	}

	private static void addItemById(int textId, int action) {
		// Rows with action 7 are left out when the IS_NOT_VIBRATE flag is set.
		if (action == 7 && BoxALMidlet.IS_NOT_VIBRATE) {
			return;
		}
		addItem(GameServices.getString(textId), action);
	}

	private static void addItem(String text, int action) {
		itemTexts.addByteArray(fonts[3].encodeText(text));
		itemActions.addInt(action);
	}

	/**
	 * Each wrapped line gets action -1, so pressing select on text does nothing unless the screen
	 * set a select action.
	 */
	private static void addText(String text) {
		textMode = true;
		wrapText(text, wrapWidth, itemTexts, 0);
		for (int i = 0; i < wrapLineCount; i++) {
			itemActions.addInt(-1);
		}
	}

	static void update() {
		if (!inGame) {
			updateBackground();
			// The target is halfway between the bottom of the title and the top of the list, and
			// the logo drifts 1 pixel per frame towards it. With titleY 10, a 60-pixel title and
			// listTop 130 the target is (70+130)>>1 = 100.
			int target = (showBanner ? titleY + titleHeight : titleY + rowHeight) + listTop >> 1;
			if (logoBaseY < target) {
				logoBaseY++;
			}
			if (logoBaseY > target) {
				logoBaseY--;
			}
			// Screen 31 eases the logo off to the right. Otherwise, while a transition runs, the
			// logo eases in from the left edge.
			if (currentScreen == 31) {
				logoX = SpriteEffects.interpolateEased(logoRestX, logoRestX + screenWidth + centerX, transitionFrame, 8, 2);
			} else if (transitionFrame > 0) {
				logoX = SpriteEffects.interpolateEased(-screenWidth, logoRestX, transitionFrame, 8, 1);
			} else {
				logoX = logoRestX;
			}
			logoY = logoBaseY + SpriteEffects.sineWave(animTick & 0x1f, 32, 8);
			animTick++;
		}
		// Advances the screen transition and the horizontal slide. Each lasts 8 frames and then
		// returns to 0.
		if (transitionFrame != 0 && ++transitionFrame == 8) {
			transitionFrame = 0;
		}
		if (slideDirection != 0 && ++slideFrame == 8) {
			slideDirection = 0;
			slideFrame = 0;
		}
		// On screen 31 no input is handled. The state changes only after the exit slide ends.
		if (currentScreen == 31) {
			if (transitionFrame == 0) {
				GameEngine.stopAllSound();
				canvas.changeState(3);
			}
			return;
		}
		int action = -1;
		int keys = GameEngine.keysChanged;
		if ((GameEngine.keysChanged & 0x400) != 0) {
			action = backAction;
		}
		int selectKeys = fireOnly ? 512 : 131600;
		// Select is checked after back and overwrites it, so select wins when both arrive in one
		// frame. selectAction -1 falls back to the selected row's own action.
		if ((GameEngine.keysChanged & selectKeys) != 0 && (action = selectAction) == -1) {
			action = itemActions.getInt(selectedIndex);
		}
		if (action != -1) {
			// No click sounds on screens 15 and 25.
			if (BoxALMidlet.useAltSelectSound) {
				if (currentScreen != 15 && currentScreen != 25) {
					GameEngine.playEffect(0);
				}
			} else if (!BoxALMidlet.soundMuted && currentScreen != 15 && currentScreen != 25) {
				GameEngine.playEffect(24);
			}
			GameEngine.keysChanged = 0;
			if (currentScreen < 8) {
				savedSelection[currentScreen] = selectedIndex;
			}
			// The selection is saved before showScreen replaces the lists, and transitionFrame 1
			// starts the slide-in of the new screen.
			transitionFrame = 1;
			showScreen(action);
			return;
		}
		int next;
		int prev;
		int nextHeld;
		int prevHeld;
		// Horizontal menus step with a different key mask than vertical lists. keysChanged gives
		// single presses and keysNow gives held keys.
		if (horizontalMode) {
			next = (keys & 0x40002) != 0 ? 1 : 0;
			prev = (keys & 0x10001) != 0 ? 1 : 0;
			nextHeld = (GameEngine.keysNow & 0x40002) != 0 ? 1 : 0;
			prevHeld = (GameEngine.keysNow & 0x10001) != 0 ? 1 : 0;
		} else {
			next = (keys & 0x100008) != 0 ? 1 : 0;
			prev = (keys & 0x4004) != 0 ? 1 : 0;
			nextHeld = (GameEngine.keysNow & 0x100008) != 0 ? 1 : 0;
			prevHeld = (GameEngine.keysNow & 0x4004) != 0 ? 1 : 0;
		}
		if (!textMode) {
			int previous = selectedIndex;
			if (next != 0) {
				// Moves the selection and shifts the visible window with it. With 7 rows and 5
				// visible, prev at row 0 wraps to row 6 and moves firstVisible to 2.
				if (selectedIndex < itemCount - 1) {
					if (++selectedIndex > firstVisible + visibleCount - 1) {
						firstVisible = selectedIndex - visibleCount + 1;
					}
				} else if (wrapAround) {
					selectedIndex = 0;
					firstVisible = 0;
				}
			}
			if (prev != 0) {
				if (selectedIndex > 0) {
					if (--selectedIndex < firstVisible) {
						firstVisible = selectedIndex;
					}
				} else if (wrapAround) {
					selectedIndex = itemCount - 1;
					if (firstVisible < itemCount - visibleCount) {
						firstVisible = itemCount - visibleCount;
					}
				}
			}
			if (selectedIndex != previous) {
				blinkTimer = 0;
				if (horizontalMode) {
					slideDirection = next != 0 ? 1 : -1;
					slideFrame = 1;
				}
				if (selectedIndex >= 0) {
					selectedWidth = fonts[3].measureWidth(itemTexts.getByteArray(selectedIndex));
				}
				// On the language screen, moving the selection switches wordTableCode at once and
				// clears the back label.
				if (currentScreen == 25) {
					GameServices.wordTableCode = (byte) itemActions.getInt(selectedIndex);
					canvas.setSoftKeyLabels(selectLabel, -1);
				}
				highlightFlag = false;
			}
		} else {
			// Text scrolls by one line per press. A held key repeats on the fifth held frame after
			// the press, then every second frame. Up and down share repeatDelay.
			if (next != 0) {
				repeatDelay = 5;
			} else if (nextHeld != 0 && --repeatDelay <= 0) {
				next = 1;
				repeatDelay = 2;
			}
			if (prev != 0) {
				repeatDelay = 5;
			} else if (prevHeld != 0 && --repeatDelay <= 0) {
				prev = 1;
				repeatDelay = 2;
			}
			if (next != 0 && firstVisible < itemCount - visibleCount) {
				firstVisible++;
			}
			if (prev != 0 && firstVisible > 0) {
				firstVisible--;
			}
		}
		if (--blinkTimer < 0) {
			blinkTimer = 23;
		}
	}

	static void paint(Graphics graphics) {
		if (!inGame) {
			GameScreen.drawBackground();
			// Cloud x is converted from fixed point and offset by centerX. The two sprite-126
			// clouds switch frame every 4 ticks.
			for (int i = 0; i < 4; i++) {
				sprites[125].draw(graphics, (cloudX[i] >> 8) + centerX, cloudY[i], i, 0);
			}
			sprites[126].draw(graphics, (cloudX[4] >> 8) + centerX, cloudY[4], animTick >> 2 & 1, 512);
			sprites[126].draw(graphics, (cloudX[5] >> 8) + centerX, cloudY[5], animTick >> 2 & 1, 0);
			if (sprites[201] != null) {
				// The logo is centred on logoX and logoY. Its overlay cycles frames 0,1,2,1 at two
				// steps per three ticks, so animTick 6 gives (12/3)%4 = 0.
				int x = logoX - (sprites[201].getWidth() >> 1);
				int y = logoY - (sprites[201].getHeight() >> 1);
				sprites[201].draw(graphics, x, y, 0, 0);
				int[] frames = new int[] { 0, 1, 2, 1 };
				sprites[202].draw(graphics, x, y, frames[(animTick << 1) / 3 % frames.length], 0);
			}
			SpriteEffects.updateEffects();
		}
		int slideOffset = 0;
		int slideDistance = screenWidth * 3 / 4;
		if (inGame) {
			drawPanel(0, 240, 320);
		}
		// The banner stays drawn during the transition away from a banner screen.
		boolean bannerVisible = showBanner || (wasBanner && transitionFrame > 0);
		if (bannerVisible) {
			try {
				graphics.setClip(0, 0, 240, 320);
				if (titleImage == null) {
					titleImage = Image.createImage("/game_title.png");
				}
				if (titleImage != null) {
					graphics.drawImage(titleImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Releases the banner image when it is not shown, so it is reloaded the next time it is
		// needed.
		if (!bannerVisible && titleImage != null) {
			titleImage = null;
			System.gc();
		}
		if (hasTitle) {
			setFontColor(graphics, GameFonts.mediumFont, 0);
			String[] titles = GameStrings.menuTitles;
			byte[] title = titleText;
			String key = "";
			// The decimal byte values of the encoded title are joined into one string. Its first
			// four characters are dropped and the rest is compared with fixed codes to choose a
			// menuTitles entry, with 0 when none matches.
			for (int i = 0; i < title.length; i++) {
				key = key + title[i];
			}
			String code = key.substring(4, key.length());
			int titleIndex;
			if ("79112116105111110115".equals(code)) {
				titleIndex = 1;
			} else if ("72101108112".equals(code)) {
				titleIndex = 2;
			} else if ("6598111117116".equals(code)) {
				titleIndex = 3;
			} else if ("69120105116327197109101".equals(code)) {
				titleIndex = 4;
			} else if ("691109798108101328311111711010063".equals(code)) {
				titleIndex = 5;
			} else if ("6911097981081013286105981149711610511111063".equals(code)) {
				titleIndex = 6;
			} else if ("82101115101116".equals(code)) {
				titleIndex = 7;
			} else if ("841041013210397109101".equals(code)) {
				titleIndex = 8;
			} else if ("6711111111210111497116105111110".equals(code)) {
				titleIndex = 9;
			} else if ("67111110116114111108115".equals(code)) {
				titleIndex = 10;
			} else if ("80114111103114101115115105111110".equals(code)) {
				titleIndex = 11;
			} else if ("6810110911132118101114115105111110".equals(code)) {
				titleIndex = 12;
			} else if ("8097117115101".equals(code)) {
				titleIndex = 13;
			} else if ("66979910732116111327311510897110100".equals(code)) {
				titleIndex = 14;
			} else if ("81117105116327197109101".equals(code)) {
				titleIndex = 15;
			} else {
				titleIndex = 0;
			}
			graphics.drawString(titles[titleIndex], centerX, titleY, Graphics.TOP | Graphics.HCENTER);
		}
		int y;
		// keep the list clear of the soft key bar
		if ((y = listTop) + (itemHeight >> 1) >= screenHeight - fonts[GameEngine.labelFontIndex()].getHeight()) {
			y -= fonts[GameEngine.labelFontIndex()].getHeight();
		}
		if (textMode) {
			// Text screens draw the string array that KeyCodeLookup gives for the first wrapped
			// line, not the wrapped rows. Rows step by lineSpacing and are clipped above the
			// bottom bar.
			String[] lines = KeyCodeLookup.arrayFromKey(itemTexts.getByteArray(0));
			for (int row = firstVisible; row < firstVisible + visibleCount && row < lines.length + 2; row++) {
				setFontColor(graphics, GameFonts.menuFont, 0);
				if (inGame) {
					graphics.setClip(0, 0, 240, 277);
				} else {
					graphics.setClip(0, 0, 240, 320 - GameFonts.lineSpacing - 4);
				}
				if (row < lines.length) {
					graphics.drawString(lines[row], centerX, y, Graphics.TOP | Graphics.HCENTER);
				}
				graphics.setClip(0, 0, 240, 320 - GameFonts.lineSpacing);
				y += GameFonts.lineSpacing;
			}
		} else if (horizontalMode) {
			// Horizontal menus draw startMenuItems by index. During a slide the neighbour leaving
			// on the opposite side is drawn one slideDistance away (180 on a 240-wide display),
			// and the offset eases to 0 over 8 frames. Item 1 always gets its own colour.
			selectedY = y;
			if (slideDirection != 0) {
				int offset = SpriteEffects.interpolateEased(slideDistance, 0, slideFrame, 8, 4);
				slideOffset = slideDirection * offset;
				if (slideDirection > 0) {
					int other;
					if ((other = selectedIndex - 1) < 0) {
						other = itemCount - 1;
					}
					if (other == 1) {
						setFontColor(graphics, GameFonts.menuFont, 16711680);
					} else {
						setFontColor(graphics, GameFonts.menuFont, 0);
					}
					graphics.drawString(GameStrings.startMenuItems[other], centerX - slideDistance + slideOffset, y + 5, Graphics.TOP | Graphics.HCENTER);
				} else {
					int other;
					if ((other = selectedIndex + 1) >= itemCount) {
						other = 0;
					}
					if (other == 1) {
						setFontColor(graphics, GameFonts.menuFont, 16711680);
					} else {
						setFontColor(graphics, GameFonts.menuFont, 0);
					}
					graphics.drawString(GameStrings.startMenuItems[other], centerX + slideDistance + slideOffset, y + 5, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (selectedIndex == 1) {
				setFontColor(graphics, GameFonts.menuFont, 16711680);
			} else {
				setFontColor(graphics, GameFonts.menuFont, 0);
			}
			graphics.drawString(GameStrings.startMenuItems[selectedIndex], centerX + slideOffset, y + 5, Graphics.TOP | Graphics.HCENTER);
		} else {
			// Each row's encoded text is mapped by KeyCodeLookup to an index into the in-game or
			// title label array. Rows beyond that array are skipped but still take up their
			// height.
			for (int row = firstVisible; row < firstVisible + visibleCount && row < itemCount; row++) {
				if (row == selectedIndex) {
					selectedY = y;
				}
				byte[] text = itemTexts.getByteArray(row);
				String[] labels;
				if (inGame) {
					labels = GameStrings.ingameMenuItems;
				} else {
					labels = GameStrings.subMenuLabels;
				}
				if (row == selectedIndex) {
					setFontColor(graphics, GameFonts.menuFont, 16224770);
				} else {
					setFontColor(graphics, GameFonts.menuFont, 0);
				}
				if (row < labels.length) {
					if (inGame) {
						graphics.drawString(labels[KeyCodeLookup.codeFromIngameMenuKey(text)], centerX, y, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawString(labels[KeyCodeLookup.codeFromKey(text)], centerX, y, Graphics.TOP | Graphics.HCENTER);
					}
				}
				y += rowHeight;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// Arrows appear only on scrollable screens while no transition runs. On menus that wrap
		// around, both arrows show at every position.
		if (scrollable && transitionFrame == 0) {
			boolean showUp;
			if (textMode) {
				showUp = firstVisible > 0;
			} else {
				showUp = selectedIndex > 0 || wrapAround;
			}
			boolean showDown;
			if (textMode) {
				showDown = firstVisible + visibleCount < itemCount;
			} else {
				showDown = selectedIndex < itemCount - 1 || wrapAround;
			}
			if (horizontalMode) {
				if (slideDirection == 0) {
					// The arrow offset is half the selected item's width plus one arrow width,
					// kept between centerX/2 and centerX minus half an arrow. With centerX 120,
					// arrows 10 wide and a 60-wide item, 40 is raised to 60.
					int arrowOffset = (selectedWidth >> 1) + arrowWidth;
					int minOffset = centerX >> 1;
					int maxOffset = centerX - (arrowWidth >> 1);
					if (arrowOffset < minOffset) {
						arrowOffset = minOffset;
					}
					if (arrowOffset > maxOffset) {
						arrowOffset = maxOffset;
					}
					int arrowY;
					if ((arrowY = listTop + listBottom >> 1) >= screenHeight - fonts[GameEngine.labelFontIndex()].getHeight()) {
						arrowY -= fonts[GameEngine.labelFontIndex()].getHeight();
					}
					if (showUp) {
						sprites[8].draw(graphics, centerX - arrowOffset, arrowY, 2, 0);
					}
					if (showDown) {
						sprites[8].draw(graphics, centerX + arrowOffset, arrowY, 3, 0);
					}
				}
			} else {
				if (showUp) {
					sprites[8].draw(graphics, centerX, listTop - (arrowHeight >> 1) - 2, 0, 0);
				}
				if (showDown) {
					sprites[8].draw(graphics, centerX, listBottom + (arrowHeight >> 1), 1, 0);
				}
			}
		}
	}

	// Splits text into lines no wider than maxWidth; spaces break lines when needed, control characters and '|' always do.
	public static void wrapText(String text, int maxWidth, ItemList target, int fontIndex) {
		wrapTarget = target;
		wrapFont = fontIndex;
		wrapLineCount = 0;
		int lineStart = 0;
		int lastBreak = 0;
		int pos = 0;
		int forceBreak = 0;
		while (pos < text.length()) {
			char ch;
			// A space at the start of a line is skipped. A control character or '|' sets
			// forceBreak so the line ends there.
			if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
				if (ch >= ' ' && ch != '|') {
					if (pos == lineStart) {
						pos++;
						lastBreak = pos;
						lineStart = pos;
						continue;
					}
				} else {
					forceBreak = 1;
				}
				int breakPos = pos;
				int width = measureText(fontIndex, text, lineStart, pos);
				// If the line has no space yet, the break moves to the current position, so a word
				// wider than maxWidth is still emitted whole. The loop repeats until the remainder
				// fits.
				while (width > maxWidth) {
					if (lineStart == lastBreak) {
						lastBreak = pos;
					}
					addWrappedLine(text, lineStart, lastBreak);
					lineStart = lastBreak;
					if (text.charAt(lineStart) == ' ') {
						lineStart++;
					}
					lastBreak = pos;
					if (pos > lineStart) {
						width = measureText(fontIndex, text, lineStart, pos);
					} else {
						width = 0;
					}
					if (width == 0) {
						forceBreak = 0;
					}
				}
				// The current separator becomes the latest place to break if the next word
				// overflows.
				lastBreak = breakPos;
				if (forceBreak != 0) {
					addWrappedLine(text, lineStart, pos);
					lastBreak = pos + 1;
					lineStart = pos + 1;
					forceBreak = 0;
				}
			}
			pos++;
		}
		if (pos > lineStart) {
			if (measureText(fontIndex, text, lineStart, pos) > maxWidth && lineStart < lastBreak) {
				addWrappedLine(text, lineStart, lastBreak);
				lineStart = lastBreak + 1;
			}
			if (lineStart < pos) {
				addWrappedLine(text, lineStart, pos);
			}
		}
	}

	private static int measureText(int fontIndex, String text, int start, int end) {
		BitmapFont font = fonts[fontIndex];
		return font.measureWidth(font.encodeText(text.substring(start, end)));
	}

	private static void addWrappedLine(String text, int start, int end) {
		String line = text.substring(start, end);
		// Lines are trimmed and encoded in the font chosen for this wrap.
		wrapTarget.addByteArray(fonts[wrapFont].encodeText(line.trim()));
		wrapLineCount++;
	}

	static void updateBackground() {
		// The background scrolls 5 pixels per frame after the cutscene and 1 before it.
		if (LevelSelect.cutsceneDone) {
			GameScreen.scrollOffset += 5;
		} else {
			GameScreen.scrollOffset++;
		}
		bobOffset = SpriteEffects.sineWave(animTick & 0x7f, 128, 10);
		for (int i = 0; i < 6; i++) {
			// Clouds further below the horizon move faster. With horizonY 100 and a cloud at 150,
			// the step is (50<<8)/100 = 128, half a pixel per frame. A cloud past -screenWidth
			// respawns at the right edge at a new height.
			cloudX[i] -= (cloudY[i] - GameScreen.horizonY << 8) / GameScreen.horizonY;
			if (cloudX[i] >> 8 < -screenWidth) {
				cloudX[i] = screenWidth << 8;
				cloudY[i] = randomCloudY(i);
			}
		}
	}

	private static int randomCloudY(int index) {
		int spacing;
		// Clouds sit in bands of screenHeight/24 below the horizon: bands 1 to 4 for indices 0 to
		// 3, and 6 and 9 for the last two. On a 320-pixel display index 5 lands at horizon + 117
		// plus up to 12.
		int jitter = SpriteEffects.randomBelow(spacing = screenHeight / 24);
		int layer = index + 1;
		if (index == 4) {
			layer = 6;
		}
		if (index == 5) {
			layer = 9;
		}
		return GameScreen.horizonY + layer * spacing + jitter;
	}

	static void resetClip() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fills a box centred on centerX, with a two-pixel light edge on top and right and a dark one
	 * on left and bottom. Heights under three text lines grow equally up and down: 20 with
	 * 12-pixel lines becomes 36 and starts 8 higher. It draws on screenGraphics, not on a passed
	 * Graphics.
	 */
	private static void drawPanel(int y, int width, int height) {
		int minHeight = 3 * textLineHeight;
		if (height < minHeight) {
			y -= minHeight - height >> 1;
			height = minHeight;
		}
		int x = centerX - (width >> 1);
		screenGraphics.setColor(85, 168, 255);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(179, 222, 217);
		screenGraphics.fillRect(x, y - 2, width, 2);
		screenGraphics.fillRect(x + width, y, 2, height);
		screenGraphics.fillRect(x - 1, y - 1, 1, 1);
		screenGraphics.fillRect(x + width, y - 1, 1, 1);
		screenGraphics.setColor(99, 115, 179);
		screenGraphics.fillRect(x - 2, y, 2, height);
		screenGraphics.fillRect(x, y + height, width, 2);
		screenGraphics.fillRect(x - 1, y + height, 1, 1);
		screenGraphics.fillRect(x + width, y + height, 1, 1);
	}

	/**
	 * textId -1 removes the message. Flag 4 places it near the bottom, flag 2 centres it,
	 * otherwise it starts one line down, and flag 8 makes it grow in. Three 12-pixel lines at the
	 * bottom of a 320 display start at 320-36-12-6 = 266.
	 */
	static void showMessage(int textId, int flags) {
		if (textId == -1) {
			messageLines = null;
			return;
		}
		messageLines = new ItemList(2);
		messageWidth = screenWidth * 7 >> 3;
		messageTick = 0;
		messageText = GameServices.getString(textId);
		wrapText(GameServices.getString(textId), messageWidth, messageLines, 0);
		int lineHeight;
		messageHeight = (lineHeight = fonts[0].getHeight()) * messageLines.size();
		if ((flags & 4) != 0) {
			messageY = screenHeight - messageHeight - lineHeight - (lineHeight >> 1);
		} else if ((flags & 2) != 0) {
			messageY = centerY - messageHeight / 2;
		} else {
			messageY = lineHeight;
		}
		messageAnimated = (flags & 8) != 0;
		messageAnimWidth = 0;
		messageAnimHeight = 0;
		messageFresh = true;
	}

	static void hideMessage() {
		messageLines = null;
	}

	static void paintMessage() {
		String message = "";
		if (messageLines == null) {
			return;
		}
		messageTick++;
		// The animated panel grows over 6 ticks, centred vertically on the final box. Text appears
		// only once the full width is reached.
		if (messageAnimated) {
			messageAnimWidth = SpriteEffects.interpolateEased(0, messageWidth, messageTick, 6, 1);
			messageAnimHeight = SpriteEffects.interpolateEased(0, messageHeight, messageTick, 6, 1);
			int panelY = messageY + (messageHeight - messageAnimHeight >> 1);
			if (messageAnimWidth != messageWidth) {
				drawPanel(panelY, messageAnimWidth, messageAnimHeight);
			}
		} else {
			messageAnimWidth = messageWidth;
			messageAnimHeight = messageHeight;
		}
		if (messageAnimWidth == messageWidth) {
			try {
				String text = messageText;
				// The message text is looked up in the English table and the entry at the same
				// index in the other table is shown. If no entry matches, nothing is drawn.
				for (int i = 0; i < GameStrings.gameMessageEn.length; i++) {
					if (text.equals(GameStrings.gameMessageEn[i])) {
						message = GameStrings.gameMessageCh[i];
						break;
					}
					if (i == GameStrings.gameMessageEn.length) {
						message = GameStrings.gameMessageCh[0];
					}
				}
				MainCanvas.primaryScreen.setSize(120, 320);
				// The text colour alternates each second of the system clock.
				if (System.currentTimeMillis() / 1000L % 2L == 0L) {
					MainCanvas.primaryScreen.setColor(16777113);
				} else {
					MainCanvas.primaryScreen.setColor(13421823);
				}
				if (message != "") {
					MainCanvas.primaryScreen.setText(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (messageAnimWidth == messageWidth) {
			int top = messageY;
			int panelY = messageY + (messageHeight - messageAnimHeight >> 1);
			if (message != "") {
				// The panel is sized to the 120-pixel text area plus lineSpacing and to the text
				// area's height, and the text is drawn centred on centerX.
				drawPanel(panelY, 120 + GameFonts.lineSpacing, MainCanvas.primaryScreen.getHeight());
				MainCanvas.primaryScreen.paint(screenGraphics, centerX - 60, top);
			}
		}
		if (messageFresh) {
			messageFresh = false;
		}
	}

	/**
	 * Sets font and colour together, as each draw call in paint needs both.
	 */
	public static void setFontColor(Graphics g, Font font, int color) {
		g.setFont(font);
		g.setColor(color);
	}
}
