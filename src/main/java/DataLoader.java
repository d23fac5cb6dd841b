import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's data files and images into the game state. Streams are DataInputStreams of
 * ints, shorts, UTF strings and int arrays (a count, then the values).
 */
public class DataLoader {
	Vector cache = new Vector();
	GameState game;
	GameState gameState;
	Vector queue = new Vector();

	DataLoader(GameState gameState) {
		this.gameState = gameState;
		this.game = gameState;
	}

	/** The image of a resource, or null when it is missing. */
	static Image image(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			System.out.println("no image " + name);
			return null;
		}
	}

	void buildScene() {
		
	}
	void clearTemp() {
		
	}
	/** Ends a load: the temporary lists are dropped. */
	void finish() {
		queue.removeAllElements();
		cache.removeAllElements();
	}
	void finishUnits() {
		
	}
	void initCharacters() {
		
	}
	/**
	 * The fight HUD: the side panels, enemy bars and digit strips, and the three small enemy bar
	 * slots plus the wide one, each free and waiting to drop in.
	 */
	void initHud() {
		gameState.panelIcon = image("hud_panel.png");
		gameState.panelBadge = image("hud_badge.png");
		gameState.slotIcon = image("hud_gauge.png");
		gameState.buttonIcons = image("hud_buttons.png");
		gameState.barFrame = image("hud_bar_frame.png");
		gameState.barTile = image("hud_bar_tile.png");
		gameState.barEnd = image("hud_bar_end.png");
		gameState.smallDigits = image("digits_small.png");
		gameState.largeDigits = image("digits_large.png");
		gameState.icons = new Image[12];
		gameState.icons[11] = image("arrows.png");
		gameState.slotTarget = new int[] {-1, -1, -1, -1};
		gameState.slotTimer = new int[] {30, 30, 30, 30};
		gameState.barY = new int[] {-26, -26, -26, -26};
		gameState.barVelocity = new int[] {20, 20, 20, 20};
		gameState.barOffset = new int[] {-1, -1, -1, -1};
	}
	/** The hero starts the level at full strength. */
	void initLevel() {
		Player player = gameState.player;
		player.hp[1] = player.hp[0];
		player.mp[1] = player.mp[0];
	}
	/** The title screen's images and the help and about texts, then the menu pages' images. */
	void initMenus() {
		gameState.titleBackground = image("title_bg.png");
		gameState.logoImage = image("title_logo.png");
		gameState.titleTextImage = image("title_text.png");
		gameState.menuItemImage = image("title_items.png");
		gameState.menuSelectedImage = image("title_items_on.png");
		gameState.cursorImage = image("cursor.png");
		gameState.promptImage = image("exit_prompt.png");
		gameState.rightKeyImage = image("key_right.png");
		gameState.splashImage = image("exit_splash.png");
		gameState.helpText = lines("/Help");
		gameState.aboutText = lines("/About");
		gameState.textLines = gameState.helpText;
		gameState.lineCount = gameState.helpText.length;
		loadUi();
	}
	/** A text file's lines: a count, then the lines as UTF strings; none when it is missing. */
	private String[] lines(String name) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			String[] lines = new String[readInt(in)];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = readString(in);
			}
			in.close();
			return lines;
		} catch (Exception e) {
			System.out.println("no text " + name);
			return new String[0];
		}
	}
	/** Songs repeat until another one is chosen. */
	void initMusic() {
		gameState.songDelay = -1;
	}
	/** The colours of highlighted rows and of dialog text. */
	void initPalette() {
		gameState.highlightColor = 0xffe080;
	}
	/** The images of the boot sound prompt and of the intro. */
	void initSprites() {
		gameState.soundTitleImage = image("sound_title.png");
		gameState.soundIconImage = image("sound_icon.png");
		gameState.barOnImage = image("bar_on.png");
		gameState.barOffImage = image("bar_off.png");
		gameState.leftKeyImage = image("key_left.png");
		gameState.backKeyImage = image("key_back.png");
		gameState.hintImage = image("hint.png");
		gameState.splashBackground = image("splash_bg.png");
		gameState.soundOffImage = image("sound_off.png");
		gameState.soundFrame1 = image("sound_1.png");
		gameState.soundFrame2 = image("sound_2.png");
		gameState.soundFrame3 = image("sound_3.png");
	}
	/** The fixed tables: menu arrow bobbing, the wave transition's row offsets, wander weights. */
	void initTables() {
		gameState.leftArrowOffsets = new int[] {0, -1, -2, -1};
		gameState.rightArrowOffsets = new int[] {0, 1, 2, 1};
		gameState.waveTable = new int[] {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};
		gameState.dirWeights = new int[] {250, 250, 250, 250};
	}
	void load(int a0) {
		
	}
	void loadData() {
		
	}
	void loadEnemies() {
		
	}
	void loadEvents() {
		
	}
	void loadItems() {
		
	}
	void loadLayers() {
		
	}
	/** Shows a saved hero level on slot 0: the slot gets its name and level and counts as a save. */
	void loadLevel(int level) {
		gameState.saveSlots[0] = "存档";
		gameState.saveLevels[0] = level;
		gameState.hasSave = true;
	}
	/**
	 * The in-game menu's task table /Task: a short count, then per task the name and description
	 * as UTF and the short counter and value that make the task current.
	 */
	void loadMap() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Task"));
			gameState.tasks = new Task[in.readShort()];
			for (int i = 0; i < gameState.tasks.length; i++) {
				gameState.tasks[i] = new Task();
				gameState.tasks[i].name = in.readUTF();
				gameState.tasks[i].description = in.readUTF();
				gameState.tasks[i].counter = in.readShort();
				gameState.tasks[i].value = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("no tasks: " + e);
			gameState.tasks = new Task[0];
		}
	}
	void loadMap(int a0) {
		
	}
	/** Reads slot 0's summary for the load panels and the title: its values, name and level. */
	void loadProfile() {
		SaveData data = SaveData.read(0);
		gameState.saveData = data != null ? data : new SaveData();
		gameState.saveSlots = new String[] {"空存档"};
		gameState.saveLevels = new int[1];
		gameState.hasSave = false;
		if (gameState.saveData.values[1] != 0) {
			loadLevel(gameState.saveData.values[1]);
		}
	}
	void loadScripts() {
		
	}
	void loadSounds() {
		
	}
	void loadTextures() {
		
	}
	/**
	 * What the menu pages and the field prompts draw with: the menu and field painters and the
	 * menu images (once), the text page's line pitch and height, and slot 0's summary when it has
	 * not been read yet (state 700 reads saveData right after the title's initMenus).
	 */
	void loadUi() {
		if (gameState.menuRenderer == null) {
			gameState.menuRenderer = new MenuRenderer(gameState);
			gameState.battleRenderer = new BattleRenderer(gameState);
		}
		if (gameState.backgroundTile == null) {
			gameState.backgroundTile = image("menu_tile.png");
			gameState.borderImage = image("menu_border.png");
			gameState.borderBottomImage = image("menu_border_bottom.png");
			gameState.panelTileImage = image("menu_panel.png");
			gameState.titleImage = image("menu_title.png");
			gameState.menuLabelsImage = image("menu_labels.png");
			gameState.iconsImage = image("menu_icons.png");
			gameState.buttonImage = image("menu_button.png");
			gameState.buttonIconImage = image("menu_button_icon.png");
			gameState.digitsImage = image("menu_digits.png");
			gameState.symbolsImage = image("menu_symbols.png");
			gameState.resultIcon = image("menu_result.png");
			gameState.statusImage = image("menu_status.png");
			gameState.loadImage = image("load_prompt.png");
		}
		if (gameState.fontHeight == 0) {
			gameState.fontHeight = gameState.font.getHeight();
		}
		// the text panel of showTaskDialog holds 180 pixels of lines fontHeight + 2 apart
		gameState.visibleLineCount = 180 / (gameState.fontHeight + 2);
		if (gameState.saveData == null) {
			loadProfile();
		}
	}
	void prepare() {
		
	}
	void prepareTiles() {
		
	}
	int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}
	int[] readIntArray(DataInputStream in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}
	short readShort(DataInputStream in) throws IOException {
		return in.readShort();
	}
	static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}
	void reset() {
		
	}
	void spawnUnit(int a0) {
		
	}
	void start() {
		
	}
}
