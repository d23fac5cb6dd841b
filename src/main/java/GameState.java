import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends TextMetrics {
	/** The help and about pages' text lines, read by DataLoader.initMenus. */
	String[] helpText;
	String[] aboutText;
	/** The canvas the game draws on. */
	GameCanvas canvas;
	/** The colour set by setColor, kept for the text helpers. */
	private int color;
	private int clipX, clipY, clipW = 240, clipH = 320;

	GameState(GameCanvas canvas) {
		this.canvas = canvas;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		listMenu = new ListMenu(this);
		soundScreen = new SoundSettingsScreen(this);
		context = new GameContext(this);
	}

	int abilityLevel;
	boolean[] activeFlags;
	short actorCount;
	int[] actorFlags = new int[33];
	short[] actorParams = new short[2];
	Unit[] actors;
	short[] actorStats = new short[11];
	ActorType[] actorTypes;
	int adaptInterval;
	boolean aiming;
	int aimTimer;
	AiProfile[] aiProfiles;
	AnimationTable animations;
	int animTick;
	String[] attributeNames;
	Object[] attributes;
	Image backgroundTile;
	Image backKeyImage;
	Image bannerSheet;
	Image barEnd;
	Image barFrame;
	Image barOffImage;
	int[] barOffset;
	Image barOnImage;
	Image barTile;
	int[] barVelocity;
	int[] barY;
	int baseY;
	Object battle;
	BattleRenderer battleRenderer;
	int boardSize;
	Image borderBottomImage;
	Image borderImage;
	short bossA;
	short bossB;
	int bossEvent;
	short bossL;
	int[][] bossLinks;
	short bossM;
	short bossN;
	int bossUnit;
	int boxHeight;
	int boxWidth;
	int boxX;
	int boxY;
	Graphics bufferGraphics;
	Image bufferImage;
	boolean busy;
	Image buttonIconImage;
	Image buttonIcons;
	Image buttonImage;
	int cameraX;
	int cameraY;
	int clampMaxX;
	int clampMaxY;
	int clampMinX;
	int clampMinY;
	boolean clipDirty;
	int collidingAnimation;
	int comboCount;
	int comboLevel;
	int comboTimer;
	int conditionState;
	GameContext context;
	ScriptContext[] contexts;
	int[] counters = new int[64];
	boolean cueChanged;
	Frame currentFrame;
	String currentLine;
	Image cursorImage;
	int defaultScrollX;
	int defaultScrollY;
	String defaultSong;
	int deviceType;
	DialogBox dialog;
	int dialogAlign;
	int dialogBaseId;
	boolean dialogFlag;
	short dialogHeight;
	int dialogLine;
	int dialogPosition;
	int dialogStep;
	StringBuffer dialogText;
	short dialogTextY;
	short dialogWidth;
	short dialogX;
	short dialogY;
	int digitFrame;
	int[] digitIds;
	Image digitsImage;
	int[] dirWeights;
	int[] dropSprites;
	Effect[] effects;
	EnemyUnit[] enemies;
	EnemyState[] enemyStates;
	Vector entries;
	int fadeCounter;
	boolean fadeInPending;
	boolean fadeOutPending;
	int fadeStep;
	int fadeTimer;
	int firstCol;
	int firstRow;
	int firstVisibleLine;
	boolean[] flags = new boolean[16];
	int flashType;
	Vector floatingTexts;
	int fontHeight;
	int fps;
	int fpsFrames;
	long fpsTime;
	int frame;
	int frameCount;
	int frameCounter;
	int[] frameDurations;
	short frameH;
	int frameIndex;
	Frame[] frameOffsets;
	int[] frameTicks;
	short frameW;
	short frameX;
	short frameY;
	boolean gameOver;
	Graphics graphics;
	int gridHeight;
	int gridWidth;
	boolean hasFrame;
	boolean hasSave;
	int highlightColor = 0xffffff;
	Image hintImage;
	int holdTicks;
	int[] holdTimers = new int[19];
	int hoverY;
	Image[] icons;
	Image iconsImage;
	int idleSteps;
	Graphics images;
	boolean inGame;
	boolean inputLocked;
	int introTicks;
	int itemCount;
	int itemCursor;
	boolean keyActive;
	int keyDelay;
	boolean keyHeld;
	boolean[] keyLocks;
	boolean[] keysHeld = new boolean[19];
	int keyState;
	boolean[] keysTriggered = new boolean[19];
	Image largeDigits;
	int lastActor;
	int lastCol;
	int lastRow;
	int lastTargetId;
	int layerCount;
	Layout layout;
	int layoutIndex;
	byte leaderIndex;
	int[] leftArrowOffsets;
	Image leftKeyImage;
	static int leftSoftKey = -6;
	int level;
	int lineCount;
	int lineGap;
	ListMenu listMenu;
	Image loadImage;
	boolean loading;
	LoadPlan loadPlan;
	boolean loadPromptVisible;
	boolean locked;
	Image logoImage;
	int logoOffset;
	int mainCursor;
	int mapCols;
	int mapColsInit;
	MapScreen mapScreen;
	int mapType;
	int mapX;
	int mapY;
	int markerColor;
	int markerHeight;
	int markerWidth;
	int markerX;
	int markerY;
	int maxColumn;
	int maxRow;
	int maxScrollX;
	int maxScrollY;
	MenuController menu;
	int menuIndex;
	Image menuItemImage;
	String[] menuItems;
	Image menuLabelsImage;
	static int menuLeftSoftKey = -6;
	int menuMode;
	boolean menuOpen;
	MenuRenderer menuRenderer;
	static int menuRightSoftKey = -7;
	Image menuSelectedImage;
	int menuState;
	int titlePage;
	int menuTicks;
	MenuView menuView;
	int messageAlign;
	String[] messageLines = new String[0];
	int messageMargin = 24;
	Vector messages;
	int messageType;
	int messageX;
	int minColumn;
	int minRow;
	int minScrollX;
	int minScrollY;
	int mode;
	int musicMode;
	Npc[] npcs;
	short[][] occupancy;
	int[] overlayIds;
	int pageIndex;
	boolean painting;
	Image panelBadge;
	int panelH;
	Image panelIcon;
	Image panelTileImage;
	int panelW;
	int panelX;
	int panelY;
	PathAliases pathAliases;
	boolean paused;
	PauseMenu pauseMenu;
	int pendingActor;
	int pendingChoice;
	boolean pendingExit;
	int pendingIndex;
	boolean pendingLevelUp;
	Object pendingMenu;
	Player player;
	int playerId;
	boolean playing;
	int[] portraitIds;
	PortraitTable portraits;
	int poseId;
	int previousState;
	Profession[] professions;
	int progress;
	Image promptImage;
	short[] queue;
	int queueCount;
	int queuedAction;
	int queueHead;
	int queueSize;
	Random random = new Random();
	boolean ready;
	boolean repaintNeeded;
	Image resultIcon;
	int resultScore;
	int revealStep;
	int[] rightArrowOffsets;
	Image rightKeyImage;
	static int rightSoftKey = -7;
	int rowCount;
	int rowGap;
	int rowHeight;
	SaveData saveData;
	int[][] savedCells;
	int[] saveLevels;
	boolean savePromptVisible;
	int saveResult;
	String[] saveSlots;
	int sceneId;
	int scoreValue;
	int screenHeight;
	int screenWidth;
	byte[] scriptDone;
	int[] scriptIndex;
	ScriptRunner scriptRunner;
	int scrollLimit;
	int scrollMode;
	int scrollSpeed;
	int scrollTicks;
	int scrollY;
	int selectedAction;
	int selectedIndex;
	int shakeTimer;
	short[] shortParams = new short[3];
	boolean showMarker;
	boolean showMessage;
	int slideOffset;
	int slotCursor;
	Image slotIcon;
	int[][] slotIconRects;
	int slotMax;
	String[] slotNames;
	int[] slotTarget;
	int[] slotTimer;
	Image smallDigits;
	boolean softkeysHidden;
	int songDelay;
	String songName;
	int soundChoice;
	Image soundFrame1;
	Image soundFrame2;
	Image soundFrame3;
	Image soundIconImage;
	Image soundOffImage;
	SoundSettingsScreen soundScreen;
	int soundStep;
	Image soundTitleImage;
	ActorSpawn[] spawnEntries;
	int[] spawnIds;
	boolean spawnPending;
	int spawnTick;
	Image splashBackground;
	Image splashImage;
	int splashTimer;
	SpriteInfo[] spriteInfos;
	SpriteTable spriteTable;
	int stage;
	StageScreen stageScreen;
	String stageSong;
	int stageType;
	int startDelay;
	int startX;
	int startXInit;
	int state;
	Image statusImage;
	String statusText;
	boolean stopSearch;
	int subCursor;
	int subState;
	Image symbolsImage;
	boolean[] targetActive;
	boolean[] targetFlags;
	int[] targetIds;
	byte[] targetKind;
	int[] targetSpeed;
	int[] targetX;
	int[] targetY;
	int[] taskIds;
	Task[] tasks;
	EnemyUnit[] templates;
	short[] terrain;
	String[] textLines;
	int textMarginX;
	int textMarginY;
	int tick;
	int tileCols;
	int[] tileData;
	int tileRows;
	int timeLimit;
	Timing timing;
	Image titleBackground;
	Image titleImage;
	boolean titleReady;
	Image titleTextImage;
	int[] trackedActors;
	int[] trackedTypes;
	int[] trackedTypesAlt;
	Image transitionImage;
	TransitionEffects transitions;
	Trigger[] triggers;
	PlayerTurnController turnController;
	int turnCount;
	int turnResult;
	boolean tutorialMarked;
	int tutorialStep;
	int[][] tutorialSteps;
	UnitTable unitTable;
	UnitTemplate[] unitTemplates;
	boolean[] unlocked;
	int viewBottom;
	int viewHeight;
	int viewLeft;
	int viewMaxX;
	int viewMaxY;
	int viewMinX;
	int viewMinY;
	int viewRight;
	int viewTop;
	int viewWidth;
	int visibleLineCount;
	long waitDuration;
	long waitUntil;
	Vector walkers;
	short[] walkMap;
	int waveStep;
	int[] waveTable;
	int waveTick;
	void activate(int a0) {
		
	}
	void advanceFrame() {
		
	}
	/** A copy of the array with the value added at the end. */
	static int[] append(int[] values, int value) {
		int[] out = new int[values.length + 1];
		System.arraycopy(values, 0, out, 0, values.length);
		out[values.length] = value;
		return out;
	}
	static int[] appendValue(int[] values, int value) {
		return append(values, value);
	}
	void assignSlot(int a0, Player a1) {
		
	}
	/** Starts a painted frame: counts the animation tick, and a finished loading bar restarts. */
	void beginFrame() {
		animTick++;
		if (state != 200 && state != 1000) {
			progress = 0;
		}
	}
	/**
	 * Reads slot 0 back into the game: the hero's map, cell, facing, level and experience, the story
	 * step, counters and script states, and the stage's saved cells and active units, so that the
	 * stage load that follows (state 200) puts the hero where the save was made.
	 */
	void beginGame() {
		SaveData data = SaveData.read(0);
		if (data == null) {
			return;
		}
		saveData = data;
		playerId = data.values[0];
		level = data.values[6];
		if (player == null) {
			player = new Player(this);
		}
		player.level = data.values[1];
		player.viewY = data.values[2];
		player.viewX = data.values[3];
		player.direction = (byte) data.values[4];
		player.experience = data.values[5];
		System.arraycopy(data.counters, 0, counters, 0, Math.min(counters.length, data.counters.length));
		if (data.scriptDone.length > 0) {
			scriptDone = data.scriptDone;
		}
		savedCells = data.cells;
		activeFlags = data.activeFlags;
	}
	/** Applies the /Var header: the start column is the player's first x, the grid width its map's. */
	void build() {
		gridWidth = mapCols;
		onResize();
	}
	boolean canAct() {
		return false;
	}
	boolean canMove(int a0, int a1, int a2, int a3, int a4) {
		return false;
	}
	/** The field save prompt's "yes": saves into the slot; false when the save failed. */
	boolean canSelect(int slot) {
		return saveSlot(slot);
	}
	void centerCamera(boolean a0, int a1, int a2) {
		
	}
	/** True with a chance of percent in 100. */
	boolean chance(int percent) {
		return nextRandom(100) < percent;
	}
	/** Frees the sound prompt and intro images, which are not shown again. */
	void clearTransient() {
		soundTitleImage = null;
		soundIconImage = null;
		barOnImage = null;
		barOffImage = null;
		backKeyImage = null;
		splashBackground = null;
		soundOffImage = null;
		soundFrame1 = null;
		soundFrame2 = null;
		soundFrame3 = null;
	}
	/** The number written in the text, 0 when it holds none. */
	static int digitsOf(String text) {
		int value = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				value = value * 10 + (c - '0');
			}
		}
		return value;
	}
	/** The table slot of a facing: 2 up is 0, 8 down is 1, 4 left is 2 and 6 right is 3. */
	static int directionIndex(int direction) {
		switch (direction) {
			case 2:
				return 0;
			case 8:
				return 1;
			case 4:
				return 2;
			default:
				return 3;
		}
	}
	static int directionSlot(int direction) {
		return directionIndex(direction);
	}
	static int dirIndex(int direction) {
		return directionIndex(direction);
	}
	void drawAnimation(Graphics a0, int a1, int a2, int a3) {
		
	}
	void drawAnimation(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawBorderedString(String text, int x, int y, int textColor, int outlineColor) {
		drawOutlinedString(text, x, y, textColor, outlineColor, 20);
	}
	void drawBorderedText(String text, int x, int y, int textColor, int outlineColor, int anchor) {
		drawOutlinedString(text, x, y, textColor, outlineColor, anchor);
	}
	/**
	 * A box filled with fillColor inside a border of borderColor; with shadow, a shadowColor copy
	 * lies one pixel down and right. Corners are rounded by arcWidth x arcHeight.
	 */
	void drawBox(int x, int y, int w, int h, int borderColor, int fillColor, int shadowColor, boolean shadow, int arcWidth, int arcHeight) {
		if (shadow) {
			setColor(shadowColor);
			graphics.fillRoundRect(x + 1, y + 1, w, h, arcWidth, arcHeight);
		}
		setColor(fillColor);
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
		setColor(borderColor);
		graphics.drawRoundRect(x, y, w - 1, h - 1, arcWidth, arcHeight);
	}
	/** The dialog box's frame; style 2 (plain text) has no portrait edge, the others a double border. */
	void drawDialogFrame(int x, int y, int w, int h, int style) {
		drawBox(x, y, w, h, 0x82623c, 0xc4ac88, 0, style != 2, 4, 4);
		if (style != 2) {
			setColor(0x82623c);
			graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
	}
	void drawFrame(Graphics a0, int a1, int a2, int a3) {
		
	}
	void drawFrame(Frame a0, int a1, int a2, int a3) {
		
	}
	void drawFrame(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	/** Draws frame number frame of a strip of w x h frames laid out left to right, row by row. */
	void drawFrame(int x, int y, int w, int h, int frame, Image image) {
		if (image != null) {
			int columns = Math.max(1, image.getWidth() / w);
			drawRegion(frame % columns * w, frame / columns * h, w, h, x, y, image);
		}
	}
	void drawFrameTransformed(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy, int transform) {
		if (image != null && sx + w <= image.getWidth() && sy + h <= image.getHeight()) {
			g.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
		}
	}
	void drawImage(Image image, int x, int y) {
		drawImage(image, x, y, 20);
	}
	void drawImage(Image image, int x, int y, int anchor) {
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}
	/** Draws frame number frame of the image's w x h strip at (x, y). */
	void drawImageFrame(Image image, int frame, int x, int y, int w, int h) {
		drawFrame(x, y, w, h, frame, image);
	}
	/** Draws the image and its mirror image side by side, meeting at x. */
	void drawImageMirrored(Image image, int x, int y) {
		if (image != null) {
			drawRegionTransformed(0, 0, image.getWidth(), image.getHeight(), x - image.getWidth(), y, image, 0);
			drawRegionTransformed(0, 0, image.getWidth(), image.getHeight(), x, y, image, 2);
		}
	}
	void drawImageRegion(int sx, int sy, int w, int h, int x, int y, Image image) {
		drawRegion(sx, sy, w, h, x, y, image);
	}
	/** The left soft key's label in the bottom left corner. */
	void drawLeftSoftKey(String label, int textColor) {
		setColor(textColor);
		drawString(label, 2, screenHeight - lineHeight - 2, 20);
	}
	void drawLeftSoftkey(String label, int textColor) {
		drawLeftSoftKey(label, textColor);
	}
	/**
	 * Draws value with the digit strip (frames 0-9 of w x h) from x to the right; spacing -1 packs
	 * the digits one pixel closer. Returns the width drawn.
	 */
	int drawNumber(Image digits, int value, int x, int y, int w, int h, int spacing) {
		String text = String.valueOf(Math.abs(value));
		for (int i = 0; i < text.length(); i++) {
			drawFrame(x + i * (w + spacing), y, w, h, text.charAt(i) - '0', digits);
		}
		return text.length() * (w + spacing);
	}
	/** Text in textColor over a one-pixel outline of outlineColor; x 999 centres it. */
	void drawOutlinedString(String text, int x, int y, int textColor, int outlineColor, int anchor) {
		setColor(outlineColor);
		drawString(text, x - 1, y, anchor);
		drawString(text, x + 1, y, anchor);
		drawString(text, x, y - 1, anchor);
		drawString(text, x, y + 1, anchor);
		setColor(textColor);
		drawString(text, x, y, anchor);
	}
	/** The loading screen: black with a bar that fills as progress rises to 100. */
	void drawOverlay() {
		setAlpha(false);
		setColor(0);
		fillRect(0, 0, screenWidth, screenHeight);
		progress = Math.min(100, progress + 20);
		setColor(0xffffff);
		graphics.drawRect(40, screenHeight >> 1, screenWidth - 80, 6);
		fillRect(40, screenHeight >> 1, (screenWidth - 80) * progress / 100, 6);
		drawString("\u8f7d\u5165\u4e2d", screenWidth >> 1, (screenHeight >> 1) - lineHeight - 4, 17);
	}
	void drawPart(Enemy a0, Frame a1, int a2, int a3, int a4) {
		
	}
	/** Limits drawing to the rectangle; the full screen lifts the limit again. */
	void drawRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		graphics.setClip(x, y, w, h);
		clipDirty = true;
	}
	/** Draws the w x h part of the image at (sx, sy) with its top left at (x, y). */
	void drawRegion(int sx, int sy, int w, int h, int x, int y, Image image) {
		drawRegionTransformed(sx, sy, w, h, x, y, image, 0);
	}
	void drawRegionTransformed(int sx, int sy, int w, int h, int x, int y, Image image, int transform) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		w = Math.min(w, image.getWidth() - sx);
		h = Math.min(h, image.getHeight() - sy);
		if (sx >= 0 && sy >= 0 && w > 0 && h > 0) {
			graphics.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
		}
	}
	/** The right soft key's label in the bottom right corner. */
	void drawRightSoftKey(String label, int textColor) {
		setColor(textColor);
		drawString(label, screenWidth - 2, screenHeight - lineHeight - 2, 24);
	}
	void drawRightSoftkey(String label, int textColor) {
		drawRightSoftKey(label, textColor);
	}
	void drawSprite(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawString(String text, int x, int y, int anchor) {
		if (x == 999) {
			x = screenWidth >> 1;
			anchor = anchor & ~(4 | 8) | 1;
		}
		graphics.drawString(text, x, y, anchor);
	}
	/** Text in colour over a one-pixel outline of the second colour, anchored top left. */
	void drawString(String text, int x, int y, int textColor, int outlineColor) {
		drawOutlinedString(text, x, y, textColor, outlineColor, 20);
	}
	/** The task page's text: the lines of the shown task (showMessage) from (x, y) down. */
	void drawTaskList(int x, int y, int width) {
		for (int i = 0; i < messageLines.length; i++) {
			drawString(messageLines[i], x, y + i * (fontHeight + 2), 13022110, 0);
		}
	}
	/**
	 * Breaks the text into rows no wider than width, at line breaks and where a row is full, for
	 * the scrolling page: its rows start below the page and leave it at the top.
	 */
	void drawText(String text, int width) {
		textLines = wrap(text, width);
		lineCount = textLines.length;
		menuItems = textLines;
		itemCount = lineCount;
		rowHeight = lineHeight;
		rowGap = 2;
		scrollY = dialogTextY;
		scrollLimit = dialogY - rowHeight;
		scrollSpeed = 1;
		scrollMode = 0;
		revealStep = 0;
	}

	/** The rows of the text, each no wider than width. */
	String[] wrap(String text, int width) {
		Vector rows = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				rows.addElement(text.substring(start, i));
				start = i + 1;
			} else if (textWidth(text.substring(start, i + 1)) > width && i > start) {
				rows.addElement(text.substring(start, i));
				start = i;
			}
		}
		String[] out = new String[rows.size()];
		rows.copyInto(out);
		return out;
	}
	void drawText(String text, int x, int y, int textColor, int outlineColor) {
		drawOutlinedString(text, x, y, textColor, outlineColor, 20);
	}
	void drawTile(int x, int y, int w, int h, int frame, Image image) {
		drawFrame(x, y, w, h, frame, image);
	}
	static void drawTransformed(Graphics g, Image image, int x, int y, int transform) {
		if (image != null) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
		}
	}
	void drawValue(int x, int y, int value, int anchor) {
		drawString(String.valueOf(value), x, y, anchor);
	}
	void endStage(boolean a0) {
		
	}
	static void fill(short[] values, short value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}
	static void fill(byte[] values, byte value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}
	void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}
	void finishTransition() {
		
	}
	int getCount(int a0) {
		return 0;
	}
	int getDialogResult() {
		return 0;
	}
	int getStat(int a0) {
		return 0;
	}
	boolean hasStat(int a0, int a1) {
		return false;
	}
	/** Leaves the boot screens for the title: the title starts on its press-any-key page. */
	void hideMenu() {
		stage = 0;
		titlePage = 0;
		titleReady = true;
	}
	/** The colour of highlighted text and rows. */
	int highlightColor() {
		return highlightColor;
	}
	/** Creates the hero; the stage loader places it. */
	void initActors() {
		player = new Player(this);
	}
	/** One attribute slot per name read from /Att. */
	void initAttributes() {
		attributes = new Object[attributeNames.length];
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = attributeNames[i];
		}
	}
	/** Fresh level data: an empty save summary and no tasks taken. */
	void initLevelData() {
		saveData = new SaveData();
		saveData.values = new int[4];
	}
	/** Sets up the in-game menu's help page: the help text, shown from its first line. */
	void initMenu() {
		if (helpText != null) {
			textLines = helpText;
			lineCount = helpText.length;
		}
		firstVisibleLine = 0;
	}
	void initTurn() {
		
	}
	Frame loadFrame(int a0) {
		return null;
	}
	void loadMap(int a0) {
		
	}
	/** The indices of the current tasks: those whose story counter holds the task's value. */
	int[] loadTaskIds() {
		int[] ids = new int[0];
		for (int i = 0; tasks != null && i < tasks.length; i++) {
			if (counters[tasks[i].counter] == tasks[i].value) {
				ids = append(ids, i);
			}
		}
		return ids;
	}
	void moveActor(int a0, int a1, Enemy a2, boolean a3) {
		
	}
	void moveBy(int a0, int a1, Enemy a2, boolean a3) {
		
	}
	void moveTo(int a0, int a1) {
		
	}
	void moveTo(int a0, int a1, int a2) {
		
	}
	/** A random number from 0 to bound - 1. */
	int nextRandom(int bound) {
		return bound <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % bound;
	}
	void onDeath(Enemy a0) {
		
	}
	/** The view follows the canvas size. */
	void onResize() {
		viewWidth = screenWidth;
		viewHeight = screenHeight;
	}
	/**
	 * Grows the box (boxX, boxY, boxWidth, boxHeight) from its centre toward the rectangle, a third
	 * of the rest each call, or at once; true once it has its full size.
	 */
	boolean openBox(int x, int y, int w, int h, boolean animate) {
		if (animate && (boxWidth < w || boxHeight < h)) {
			boxWidth = Math.min(w, boxWidth + Math.max(1, (w - boxWidth + 2) / 3));
			boxHeight = Math.min(h, boxHeight + Math.max(1, (h - boxHeight + 2) / 3));
		} else {
			boxWidth = w;
			boxHeight = h;
		}
		boxX = x + (w - boxWidth >> 1);
		boxY = y + (h - boxHeight >> 1);
		return boxWidth == w && boxHeight == h;
	}
	void placeActor(Enemy a0, int a1) {
		
	}
	void placePlayer(Player a0, int a1) {
		
	}
	void prepareScene() {
		
	}
	/** Leaving the in-game menu for the field where the hero was: free play, no prompt open. */
	void prepareStart() {
		sceneId = 401;
		savePromptVisible = false;
		loadPromptVisible = false;
		idleSteps = 0;
	}
	void processInput() {
		
	}
	/** A random number from low to high, both included. */
	int random(int low, int high) {
		return low + nextRandom(high - low + 1);
	}
	int randomInt(int low, int high) {
		return random(low, high);
	}
	void rebuildMap() {
		
	}
	void refreshActor(int a0) {
		
	}
	/** The load (or save) panel, each frame: fire or the left soft key asks the yes/no question. */
	void refreshMenu() {
		// on the title (state 100) MapScreen takes these keys itself
		if (state == 600 && (keysTriggered[18] || keysTriggered[12])) {
			subState = 1;
			itemCursor = 0;
		}
	}
	void refreshPlayer(Player a0, int a1) {
		
	}
	void refreshStatus() {
		
	}
	void refreshUnits() {
		
	}
	void refreshView() {
		
	}
	void releaseActor(Enemy a0, int a1) {
		
	}
	void releaseKey() {
		
	}
	/** A copy of the array without the entry at index. */
	static int[] removeAt(int[] values, int index) {
		int[] out = new int[values.length - 1];
		System.arraycopy(values, 0, out, 0, index);
		System.arraycopy(values, index + 1, out, index, values.length - index - 1);
		return out;
	}
	/** A copy of the table without the row at index. */
	static int[][] removeAt(int[][] rows, int index) {
		int[][] out = new int[rows.length - 1][];
		System.arraycopy(rows, 0, out, 0, index);
		System.arraycopy(rows, index + 1, out, index, rows.length - index - 1);
		return out;
	}
	void removeMonster(EnemyUnit a0) {
		
	}
	static int[][] removeRow(int[][] rows, int index) {
		return removeAt(rows, index);
	}
	/** Drops what a run leaves behind: pending keys, pause, open boxes and the scene. */
	void reset() {
		for (int i = 0; i < keysHeld.length; i++) {
			keysHeld[i] = false;
			keysTriggered[i] = false;
			holdTimers[i] = 0;
		}
		paused = false;
		menuOpen = false;
		showMessage = false;
		sceneId = 401;
		turnResult = -1;
		progress = 0;
	}
	void resetClip(boolean keep) {
		setAlpha(keep);
	}
	void resetFlow() {
		
	}
	/** Starts or ends a visit to the in-game menu: every page, cursor and scroll back at the top. */
	void resetGame() {
		subState = 0;
		subCursor = 0;
		itemCursor = 0;
		pageIndex = 0;
		frame = 0;
		firstVisibleLine = 0;
		taskIds = null;
		showMessage = false;
	}
	/** Back to the first story step, with no counters set. */
	void resetLevel() {
		level = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
	}
	void resetMovement() {
		
	}
	/** Back to the game's font. */
	void resetTextStyle(String text, int style) {
		graphics.setFont(font);
	}
	void resetWorld() {
		
	}
	int rollDirection(int[] a0) {
		return 0;
	}
	/**
	 * Saves the game into a slot of the RecordStore (see SaveData) and shows it on the slot;
	 * false when the write failed.
	 */
	boolean saveSlot(int slot) {
		// before the first stage (a fresh start at the title) there is no game to save
		if (player == null) {
			return false;
		}
		SaveData data = new SaveData();
		data.values = new int[] {playerId, Math.max(1, player.level), player.row, player.col,
				player.direction, player.experience, level};
		data.counters = counters;
		if (scriptDone != null) {
			data.scriptDone = scriptDone;
		}
		if (layout != null && layout.cellValues != null) {
			data.cells = layout.cellValues;
		}
		if (activeFlags != null) {
			data.activeFlags = activeFlags;
		}
		if (!data.write(slot)) {
			return false;
		}
		new DataLoader(this).loadProfile();
		return true;
	}
	void scrollBy(int a0, int a1) {
		
	}
	/** Down on a list page: the next current task on the task page, else the text one line on. */
	void selectNext() {
		if (state == 600 && menuState == 0) {
			if (taskIds != null && pageIndex < taskIds.length - 1) {
				pageIndex++;
				showMessage(tasks[taskIds[pageIndex]].name + "\uff1a" + tasks[taskIds[pageIndex]].description, 186);
			}
		} else if (firstVisibleLine < lineCount - visibleLineCount) {
			firstVisibleLine++;
		}
	}
	/** Up on a list page: the previous current task on the task page, else the text one line back. */
	void selectPrevious() {
		if (state == 600 && menuState == 0) {
			if (taskIds != null && pageIndex > 0) {
				pageIndex--;
				showMessage(tasks[taskIds[pageIndex]].name + "\uff1a" + tasks[taskIds[pageIndex]].description, 186);
			}
		} else if (firstVisibleLine > 0) {
			firstVisibleLine--;
		}
	}
	/** Resets the clip to the full screen before a full-screen fill; true keeps the last limit. */
	void setAlpha(boolean keep) {
		if (keep) {
			graphics.setClip(clipX, clipY, clipW, clipH);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	void setAnimation(int a0, Enemy a1) {
		
	}
	void setColor(int rgb) {
		color = rgb;
		if (graphics != null) {
			graphics.setColor(rgb);
		}
	}
	void setLevel(int level) {
		this.level = level;
	}
	void setLevel(Player a0, int a1) {
		
	}
	void setPose(int a0, Player a1) {
		
	}
	void setScrollX(int a0) {
		
	}
	void setScrollY(int a0) {
		
	}
	void setSkill(Player a0, int a1) {
		
	}
	/** Bold or plain text from here on. */
	void setTextMode(boolean bold) {
		setTextStyle("", bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
	}
	/** Draws the following text in the small system font of the style (Font.STYLE_*). */
	void setTextStyle(String text, int style) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
	}
	void setValue(int a0, int a1) {
		
	}
	void setView(boolean a0, int a1, int a2) {
		
	}
	void showAt(int a0, int a1) {
		
	}
	void showEffect(int a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	/** Starts the intro splash after the sound choice. */
	void showMenu() {
		introTicks = 0;
	}
	void showMenu(boolean a0) {
		
	}
	/** Opens the message box with the text broken into rows of the width. */
	void showMessage(String text, int width) {
		messageLines = wrap(text, width);
		messageMargin = Math.max(4, screenWidth - width >> 1);
		showMessage = true;
		boxWidth = 0;
		boxHeight = 0;
	}
	void spawnEffect(int a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void startEffect(int a0, Enemy a1) {
		
	}
	int textWidth(String text) {
		return font.stringWidth(text);
	}
	void tick() {
		
	}
	void triggerEvent(int a0, Enemy a1) {
		
	}
	void updateMenu() {
		
	}
}
