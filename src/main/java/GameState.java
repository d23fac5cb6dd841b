import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends TextMetrics {
	/**
	 * Fight action codes: the state an action puts an actor in and the index of the animation
	 * table (see tablesOf) that holds the action; the tables' names do not tell their use.
	 */
	static final int STAND = 0, WALK = 1, SKILL = 2, HURT = 3, ATTACK = 5, SPECIAL = 6, DEATH = 7;
	/** The hero's skills from the fight data: held key code (14-25), its table, opening level. */
	short[][] skills;
	/** Per held key 1 to 12 (code 14 to 25), the hero's table its skill plays; -1 none. */
	byte[] skillTables;
	/** The game-over page's text and the word floated at a level-up. */
	String gameOverText = "";
	String levelUpText = "";
	/** Frame images of the field, by the image index of frameParts. */
	Image[] frameImages;
	/** Per frame id: image index, source x, y, width and height, then the draw offset x and y. */
	short[][] frameParts;
	/** Per cell of the map: its ground frame id, -1 for none. */
	short[] ground;
	/** Per cell of the map: 1 where a wall blocks. */
	short[] walls;
	/** How many of each item the hero carries. */
	int[] itemCounts = new int[64];
	/** The help and about pages' text lines, read by DataLoader.initMenus. */
	String[] helpText;
	String[] aboutText;
	/** The canvas the game draws on. */
	GameCanvas canvas;
	/** The player of sound effects, beside the music player menuView. */
	MenuView soundPlayer;
	/**
	 * These are the limits setAlpha(true) restores; they hold until the first setClip.
	 */
	private int clipX, clipY, clipW = 240, clipH = 320;

	GameState(GameCanvas canvas) {
		this.canvas = canvas;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		listMenu = new ListMenu(this);
		soundScreen = new SoundSettingsScreen(this);
		context = new GameContext(this);
		soundPlayer = new MenuView(this);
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
	boolean mapChangePending;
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
	/** The presses of this frame: KeyInput.poll latches them from keysTriggered each frame. */
	boolean[] keyDown = new boolean[19];
	Image largeDigits;
	int lastActor;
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
	int currentMap;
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
	int pendingMap;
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
	Image soundTitleImage;
	ActorSpawn[] spawnEntries;
	int[] spawnIds;
	boolean spawnPending;
	int spawnTick;
	Image splashBackground;
	Image splashImage;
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
	/** The view's top left corner on the map: where the field is drawn from and scrolls. */
	int cameraX;
	int cameraY;
	int viewBottom;
	int viewHeight;
	int viewLeft;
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
	/**
	 * Starts the hero's fight action for a code: minus a digit is that key pressed (-5 attack,
	 * -2/-4/-6/-8 a step that way), 14 to 25 a key held past four updates (13 + the key: 1-9, 10
	 * for 0, 11 for *, 12 for #). Held 0 (23) with the energy gauge at its threshold is the
	 * special move; other held keys play the skill bound to them (setSkill). Only a standing or
	 * walking hero, or one whose state-4 drain is over, takes a new action.
	 */
	void activate(int code) {
		Player p = player;
		// Every other state (an attack, skill, hurt and so on) must end before a new action can
		// start.
		if (p.actionState != STAND && p.actionState != WALK && p.actionState != 4) {
			return;
		}
		// a running tutorial (counter 47) moves on when the hero does the action its step names
		if (counters[47] > 0 && counters[47] != 10 && tutorialStep < tutorialSteps[counters[47]].length
				&& tutorialSteps[counters[47]][tutorialStep] == code) {
			tutorialStep++;
			tutorialMarked = true;
		}
		int table = -1;
		if (code == -2 || code == -4 || code == -6 || code == -8) {
			// The walk animation restarts only when the hero turns or starts walking; holding the
			// same direction keeps it running.
			if (p.actionState != WALK || p.direction != -code) {
				p.direction = (byte) -code;
				p.pendingState = WALK;
				setAnimation(p.walkAnimations[directionIndex(p.direction)], p);
			}
			int step = p.speed;
			// Worked example: speed 3 and code -4 give (-3, 0). The step is checked against walls
			// and the arena (inArena true).
			moveBy(code == -4 ? -step : code == -6 ? step : 0, code == -2 ? -step : code == -8 ? step : 0, p, true);
			centerCamera(true, 0, 0);
		} else if (code == -5) {
			table = ATTACK;
		} else if (code == 23 && p.energy[1] >= p.energyThreshold) {
			p.energy[1] -= p.energyThreshold;
			p.specialPhase = 1;
			table = SPECIAL;
		} else if (code >= 14 && code <= 25 && skillTables != null) {
			// A key with no skill gives -1, and the table >= 0 test below then ignores it.
			table = skillTables[code - 14];
		}
		if (table >= 0) {
			p.pendingState = (byte) table;
			setAnimation(tablesOf(p)[table][directionIndex(p.direction)], p);
		}
	}
	/** One animation step of the hero in a fight (scene 401 past story step 3). */
	void advanceFrame() {
		if (level > 3 && sceneId == 401) {
			player.updateAnimation();
		}
	}
	/** A copy of the array with the value added at the end. */
	static int[] append(int[] values, int value) {
		int[] out = new int[values.length + 1];
		System.arraycopy(values, 0, out, 0, values.length);
		out[values.length] = value;
		return out;
	}
	/**
	 * Starts a painted frame: effect parts draw on this frame's graphics too, the animation tick
	 * counts, and a finished loading bar restarts.
	 */
	void beginFrame() {
		bufferGraphics = graphics;
		animTick++;
		// Loading states 200 and 1000 keep their progress; elsewhere the bar starts from 0 again.
		if (state != 200 && state != 1000) {
			progress = 0;
		}
	}
	/**
	 * Reads slot 0 back into the game: the hero's map, cell, facing, level and experience, the story
	 * step, counters and script states, and the stage's saved cells and active units, so that the
	 * stage load that follows (state 200) puts the hero where the save was made. The field's load
	 * prompt closes and a lost game is over.
	 */
	void beginGame() {
		loadPromptVisible = false;
		gameOver = false;
		SaveData data = SaveData.read(0);
		if (data == null) {
			return;
		}
		saveData = data;
		currentMap = data.values[0];
		level = data.values[6];
		player.level = data.values[1];
		player.startRow = data.values[2];
		player.startCol = data.values[3];
		// Slot fields are read in the order saveSlot writes them: 0 map, 1 level, 2 row, 3 column,
		// 4 facing, 5 experience, 6 story step.
		player.direction = (byte) data.values[4];
		player.experience = data.values[5];
		// Only as many counters as both arrays hold are copied; the rest keep their values.
		System.arraycopy(data.counters, 0, counters, 0, Math.min(counters.length, data.counters.length));
		// An empty list in the save leaves the current script states as they are.
		if (data.scriptDone.length > 0) {
			scriptDone = data.scriptDone;
		}
		savedCells = data.cells;
		activeFlags = data.activeFlags;
	}
	/** Applies the /Var header: the grid width is its map's. */
	void build() {
		gridWidth = mapCols;
		onResize();
	}
	/** False while the special move's cut-in runs (hero state 6 before its hit) or the game is over. */
	boolean canAct() {
		return !gameOver && !(player.actionState == SPECIAL && player.specialPhase < 3);
	}
	/**
	 * True when (x + dx, y + dy) lies on the map on a cell that is not a wall (walk map 1); for
	 * kind 0, a step in the arena (moveBy), it must also lie in the fight arena that spawning set
	 * (ScriptRunner 0x09).
	 */
	boolean canMove(int x, int y, int dx, int dy, int kind) {
		x += dx;
		y += dy;
		// The arena applies only once one is set (max above min). Its bounds are inclusive.
		if (kind == 0 && clampMaxX > clampMinX && (x < clampMinX || x > clampMaxX || y < clampMinY || y > clampMaxY)) {
			return false;
		}
		// With no walk map every step is allowed, but only after the arena check above.
		if (walkMap == null || gridWidth <= 0) {
			return true;
		}
		int col = x / cellWidth;
		int row = y / cellHeight;
		// x and y are checked for >= 0 because integer division rounds toward zero: x = -5 still
		// gives column 0.
		return x >= 0 && y >= 0 && col < gridWidth && row < gridHeight && walkMap[row * gridWidth + col] != 1;
	}
	/** The field save prompt's "yes": saves into the slot; false when the save failed. */
	boolean canSelect(int slot) {
		return saveSlot(slot);
	}
	/** Centres the view on the hero (30 px above its feet) or on (x, y), inside the scroll bounds. */
	void centerCamera(boolean onPlayer, int x, int y) {
		if (onPlayer) {
			x = player.posX;
			y = player.posY - 30;
		}
		// On a map smaller than the view, the outer max wins and pins the view at minScroll.
		// Worked example: map 200 wide, view 240 gives min(-40, ...) = -40, then max(0, -40) = 0.
		moveTo(Math.max(minScrollX, Math.min(maxScrollX - viewWidth, x - (viewWidth >> 1))),
				Math.max(minScrollY, Math.min(maxScrollY - viewHeight, y - (viewHeight >> 1))));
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
				// Every digit counts, wherever it stands: "a1b2" gives 12. Non-digits are skipped,
				// not treated as an end.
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
				// Any value other than 2, 8 or 4 (6 included) maps to slot 3.
				return 3;
		}
	}
	/** Draws animation anim at (x, y), at the frame its frame durations reach on the paint tick. */
	void drawAnimation(Graphics g, int anim, int x, int y) {
		if (anim < 0 || animations == null || anim >= animations.frames.length) {
			return;
		}
		short[] frames = animations.frames[anim];
		int total = 0;
		for (int i = 0; i < frames.length; i++) {
			// Each frame lasts at least one tick, so a zero duration still shows. Worked example:
			// durations 2, 0, 3 give a total of 6.
			total += Math.max(1, frameDurations[frames[i]]);
		}
		// An animation with no frames gives a total of 0 and draws nothing. Worked example:
		// durations 2, 0, 3 and tick 7 give t = 1, which falls in frame 0.
		int t = total > 0 ? animTick % total : 0;
		for (int i = 0; i < frames.length; i++) {
			t -= Math.max(1, frameDurations[frames[i]]);
			if (t < 0) {
				drawFrame(g, frames[i], x, y);
				return;
			}
		}
	}
	/** Draws frame number frame of animation anim at (x, y). */
	void drawAnimation(Graphics g, int anim, int frame, int x, int y) {
		if (anim >= 0 && animations != null && anim < animations.frames.length && frame >= 0 && frame < animations.frames[anim].length) {
			drawFrame(g, animations.frames[anim][frame], x, y);
		}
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
		// The outline is drawn at w - 1 by h - 1 so it covers exactly the w x h pixels of the
		// fill.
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
	/** Draws frame id of the frame table, its offset taken from (x, y). */
	void drawFrame(Graphics g, int id, int x, int y) {
		if (g == null || frameParts == null || id < 0 || id >= frameParts.length) {
			return;
		}
		short[] f = frameParts[id];
		Image image = frameImages[f[0]];
		// Parts with no width or height are skipped.
		if (image != null && f[3] > 0 && f[4] > 0) {
			g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x + f[5], y + f[6], 20);
		}
	}
	/** The hero's strike with a box of its frame (see drawPart). */
	void drawFrame(Frame box, int layer, int ox, int oy) {
		drawPart(player, box, layer, ox, oy);
	}
	/** Draws frame number frame of animation anim at (x, y). */
	void drawFrame(Graphics g, int anim, int frame, int x, int y) {
		drawAnimation(g, anim, frame, x, y);
	}
	/** Draws frame number frame of a strip of w x h frames laid out left to right, row by row. */
	void drawFrame(int x, int y, int w, int h, int frame, Image image) {
		if (image != null) {
			// At least one column, so an image narrower than a frame does not divide by zero.
			// Worked example: a 100 px wide image with w 10 has 10 columns, and frame 13 is read
			// from (30, h).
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
	/**
	 * Draws value with the digit strip (frames 0-9 of w x h) from x to the right; spacing -1 packs
	 * the digits one pixel closer. Returns the width drawn.
	 */
	int drawNumber(Image digits, int value, int x, int y, int w, int h, int spacing) {
		// The sign is dropped: a negative value draws as its magnitude. Each digit's character
		// minus '0' is its frame.
		String text = String.valueOf(Math.abs(value));
		for (int i = 0; i < text.length(); i++) {
			drawFrame(x + i * (w + spacing), y, w, h, text.charAt(i) - '0', digits);
		}
		// Worked example: 3 digits of width 7 at spacing -1 take 18 px.
		return text.length() * (w + spacing);
	}
	/** Text in textColor over a one-pixel outline of outlineColor; x 999 centres it. */
	void drawOutlinedString(String text, int x, int y, int textColor, int outlineColor, int anchor) {
		if (x == 999) {
			x = screenWidth >> 1;
			// The anchor's LEFT (4) and RIGHT (8) bits are cleared and HCENTER (1) is set; the
			// vertical bits stay.
			anchor = anchor & ~(4 | 8) | 1;
		}
		// The four offset copies are drawn first so the text lies on top of its outline.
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
		// Each paint adds 20, so the bar is full after five paints.
		progress = Math.min(100, progress + 20);
		setColor(0xffffff);
		graphics.drawRect(40, screenHeight >> 1, screenWidth - 80, 6);
		fillRect(40, screenHeight >> 1, (screenWidth - 80) * progress / 100, 6);
		drawString("\u8f7d\u5165\u4e2d", screenWidth >> 1, (screenHeight >> 1) - lineHeight - 4, 17);
	}
	/**
	 * Strikes with an attack box of the owner's current frame: layer 0 is the body's own frame,
	 * layer 1 a part at (ox, oy) from the owner. A box with no width strikes nothing. The hero's
	 * boxes hit the enemies, an enemy's the hero, wherever they overlap the body (see hit).
	 */
	void drawPart(Enemy owner, Frame box, int layer, int ox, int oy) {
		if (box == null || box.w <= 0) {
			return;
		}
		int x = owner.posX + ox + box.x;
		int y = owner.posY + oy + box.y;
		if (owner == player) {
			for (int i = 0; enemies != null && i < enemies.length; i++) {
				if (enemies[i].active && overlaps(enemies[i], x, y, box.w, box.h)) {
					hit(owner, enemies[i], i, box.power);
				}
			}
		} else if (overlaps(player, x, y, box.w, box.h)) {
			hit(owner, player, -1, box.power);
		}
	}
	/** True when the box meets the body: radius wide and high, standing on the foot point. */
	private static boolean overlaps(Enemy body, int x, int y, int w, int h) {
		// The body is a square radius wide, centred on posX and standing on posY. Touching edges
		// do not count as overlap.
		int left = body.posX - (body.radius >> 1);
		int top = body.posY - body.radius;
		return x < left + body.radius && x + w > left && y < top + body.radius && y + h > top;
	}
	/**
	 * One hit: the target loses the attacker's attack at the box's power (percent) less its own
	 * defense, at least 1, shown as a floating number (large for strong blows), and plays its
	 * hurt action. A hurt, falling or dead target, and the hero during its special move, take no
	 * hit. The hero's hits raise the combo and fill the energy gauge by the damage (not during
	 * the special move), and the struck enemy's HP bar drops in at the top.
	 */
	private void hit(Enemy attacker, Enemy target, int index, int power) {
		if (target.actionState == HURT || target.actionState == DEATH || target.hp[1] <= 0
				|| target == player && target.actionState == SPECIAL) {
			return;
		}
		// Worked example: attack 20 at power 150 against defense 10 gives 30 - 10 = 20. Integer
		// division rounds down, and the damage is at least 1.
		int damage = Math.max(1, attacker.attack * power / 100 - target.defense);
		// hp[1] is the current HP and never goes below 0.
		target.hp[1] = Math.max(0, target.hp[1] - damage);
		floatingTexts.addElement(new FloatingText(power > 100 ? 1 : 0, target.posX, target.posY - 30, String.valueOf(damage), 10));
		target.pendingState = HURT;
		setAnimation(tablesOf(target)[HURT][directionIndex(target.direction)], target);
		if (target == player) {
			// An enemy's hit on the hero stops here: no combo, energy or HP bar.
			return;
		}
		target.idle = false;
		comboTimer = 1;
		comboCount = 0;
		comboLevel++;
		scoreValue = comboLevel;
		digitFrame = 0;
		if (attacker.actionState != SPECIAL) {
			// The gauge is capped at its maximum, energy[0].
			player.energy[1] = Math.min(player.energy[0], player.energy[1] + damage);
		}
		showBar(index);
	}
	/**
	 * Shows enemy index's HP bar: the wide bar while it is the selected enemy, else the small slot
	 * it has (its timer restarts) or a free one (slot 2 only beside a selected enemy), else the
	 * slot closest to closing; a newly taken slot's bar drops in from the top.
	 */
	private void showBar(int index) {
		if (index == leaderIndex) {
			return;
		}
		// While an enemy is selected, slots 0 and 1 are left to its wide bar and only slot 2 is
		// used.
		int first = leaderIndex >= 0 && leaderIndex < enemies.length ? 2 : 0;
		int slot = -1;
		for (int s = first; s < 3 && slot < 0; s++) {
			if (slotTarget[s] == index) {
				slot = s;
			}
		}
		if (slot < 0) {
			for (int s = 2; s >= first; s--) {
				// A free slot wins, the lowest free index last. Among taken slots the one with the
				// lowest timer wins, and on a tie the higher index.
				if (slotTarget[s] == -1 || slot < 0 || slotTarget[slot] != -1 && slotTimer[s] < slotTimer[slot]) {
					slot = s;
				}
			}
			slotTarget[slot] = index;
			// The new bar starts 26 px above the top and drops in at 20.
			barY[slot] = -26;
			barVelocity[slot] = 20;
			barOffset[slot] = -1;
		}
		// Every hit, new slot or not, keeps the bar up for 30 more ticks.
		slotTimer[slot] = 30;
	}
	/** Limits drawing to the rectangle; the full screen lifts the limit again. */
	void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		graphics.setClip(x, y, w, h);
		// Marks that a limit is set; setAlpha(true) puts it back after a full-screen reset.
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
		// The source rectangle is cut to the image. A start past its edge leaves w or h at 0 or
		// below, and nothing draws.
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
	/** Draws frame number frame of sprite id at (x, y). */
	void drawSprite(Graphics g, int id, int frame, int x, int y) {
		if (spriteTable != null && id >= 0 && id < spriteTable.frames.length && frame >= 0 && frame < spriteTable.frames[id].length) {
			drawFrame(g, spriteTable.frames[id][frame], x, y);
		}
	}
	void drawString(String text, int x, int y, int anchor) {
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
		// The loop runs to i == length so the last row is always added. A trailing "\n" gives an
		// empty last row, and "" gives one empty row.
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
	/**
	 * Ends the stage. A lost one (the hero fell) shows the game-over text as a full-screen page
	 * (scene 415), which the right soft key leaves (see PlayerTurnController).
	 */
	void endStage(boolean lost) {
		if (!lost) {
			return;
		}
		sceneId = 415;
		dialogFlag = true;
		dialogAlign = 0;
		dialogX = 0;
		dialogY = 0;
		dialogWidth = (short) screenWidth;
		dialogHeight = (short) screenHeight;
		dialogText = new StringBuffer(gameOverText);
		drawText(gameOverText, screenWidth - 20);
		menuMode = 0;
		// Centres the rows. Worked example: screen 320 and 10 rows of 12 + 2 give (320 - 140) / 2
		// = 90.
		scrollY = (screenHeight - itemCount * (rowHeight + rowGap)) >> 1;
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
	/** A fade to black has ended (or the black overlay is up): the transition is over. */
	void finishTransition() {
		flags[9] = false;
		transitions.transitioning = false;
	}
	/** How many of item id the hero carries. */
	int getCount(int id) {
		return id >= 0 && id < itemCounts.length ? itemCounts[id] : 0;
	}
	/**
	 * The scene-413 notice: after 20 frames the map change it waited for (to map pendingMap) is
	 * made and the result is 1; before that 0.
	 */
	int getDialogResult() {
		// The count is kept in pauseMenu.ticks and rises before the test, so the first 19 calls
		// return 0.
		if (++pauseMenu.ticks < 20) {
			return 0;
		}
		loadMap(pendingMap);
		return 1;
	}
	/** A roll that holds with a chance of value in range. */
	boolean roll(int value, int range) {
		return nextRandom(range) < value;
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
	}
	/** Sets up the in-game menu's help page: the help text, shown from its first line. */
	void initMenu() {
		if (helpText != null) {
			textLines = helpText;
			lineCount = helpText.length;
		}
		firstVisibleLine = 0;
	}
	/**
	 * Starts the flow of a stage: free play in scene 401, an empty script queue, no wait, lock,
	 * prompt, pending choice or transition, and a fade in from black.
	 */
	void initTurn() {
		sceneId = 401;
		queue = null;
		queueCount = 0;
		queueHead = 0;
		idleSteps = 0;
		waitDuration = 0;
		conditionState = 0;
		pendingChoice = -1;
		lastTargetId = -1;
		pendingActor = -1;
		lastActor = -1;
		keyLocks = new boolean[8];
		savePromptVisible = false;
		loadPromptVisible = false;
		aiming = false;
		saveResult = -1;
		spawnPending = false;
		scrollSpeed = 1;
		revealStep = 0;
		if (highlightColor == 0) {
			highlightColor = 0x6080ff;
		}
		if (pauseMenu == null) {
			pauseMenu = new PauseMenu();
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		transitions.startFadeOut();
	}
	/** The frame record of frame id, null when there is none. */
	Frame loadFrame(int id) {
		return frameOffsets != null && id >= 0 && id < frameOffsets.length ? frameOffsets[id] : null;
	}
	/**
	 * Changes to map id: its ground, walls and actors load, and the hero stays where the script
	 * put it, standing (a walk of the last map does not go on), with the view centred on it.
	 */
	void loadMap(int id) {
		DataLoader loader = new DataLoader(this);
		loader.loadMap(id);
		loader.reset();
		loader.buildScene();
		loader.loadLayers();
		loader.prepareTiles();
		// Row and column come from the pixel position; putOnGrid then clamps them into the grid.
		player.row = (byte) (player.posY / cellHeight);
		player.col = (byte) (player.posX / cellWidth);
		placePlayer(player, 30);
		player.actionState = STAND;
		setView(true, 0, 0);
		rebuildMap();
		// the last map's enemies stay behind; a script calls in the first wave of the new map
		enemies = new EnemyUnit[0];
		spawnPending = false;
	}
	/** The indices of the current tasks: those whose story counter holds the task's value. */
	int[] loadTaskIds() {
		int[] ids = new int[0];
		for (int i = 0; tasks != null && i < tasks.length; i++) {
			// A task is current only while its counter equals the value exactly; a counter that
			// has moved past it drops the task.
			if (counters[tasks[i].counter] == tasks[i].value) {
				ids = append(ids, i);
			}
		}
		return ids;
	}
	void moveActor(int dx, int dy, Enemy a, boolean inArena) {
		moveBy(dx, dy, a, inArena);
	}
	/**
	 * Moves an actor by (dx, dy) unless that ends on a wall or, inArena, outside the fight arena
	 * (see canMove); the actor then stands on the cell under its foot point.
	 */
	void moveBy(int dx, int dy, Enemy a, boolean inArena) {
		if (!canMove(a.posX, a.posY, dx, dy, inArena ? 0 : 1)) {
			return;
		}
		a.posX += dx;
		a.posY += dy;
		a.row = (byte) (a.posY / cellHeight);
		a.col = (byte) (a.posX / cellWidth);
	}
	/** Puts the view's top left corner at (x, y) of the map. */
	void moveTo(int x, int y) {
		cameraX = x;
		cameraY = y;
		refreshView();
	}
	/** As moveTo(x, y); with mode 1 the view is centred on (x, y) inside the scroll bounds. */
	void moveTo(int x, int y, int mode) {
		if (mode == 1) {
			centerCamera(false, x, y);
		} else {
			moveTo(x, y);
		}
	}
	/** A random number from 0 to bound - 1. */
	int nextRandom(int bound) {
		// Masking the sign bit keeps the modulo non-negative, even for Integer.MIN_VALUE, where
		// Math.abs would stay negative. A bound of 0 or below gives 0.
		return bound <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % bound;
	}
	/** An actor at 0 HP falls: it plays its death action, whose end removes it or ends the game. */
	void onDeath(Enemy a) {
		setAnimation(tablesOf(a)[DEATH][directionIndex(a.direction)], a);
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
			// Each call grows by a third of what is left, rounded up and at least 1, so the box
			// always reaches its size. Worked example: width 90 from 0 goes 30, 50, 64, 73 and on.
			boxWidth = Math.min(w, boxWidth + Math.max(1, (w - boxWidth + 2) / 3));
			boxHeight = Math.min(h, boxHeight + Math.max(1, (h - boxHeight + 2) / 3));
		} else {
			boxWidth = w;
			boxHeight = h;
		}
		// Shift binds looser than minus, so this is (w - boxWidth) >> 1, which keeps the box
		// centred in the rectangle.
		boxX = x + (w - boxWidth >> 1);
		boxY = y + (h - boxHeight >> 1);
		return boxWidth == w && boxHeight == h;
	}
	/** Registers an enemy unit on the map: it stands on the object layer, in a cell of the grid. */
	void placeActor(Enemy actor, int id) {
		putOnGrid(actor);
	}
	/** Registers the hero on the map: it stands on the object layer, in a cell of the grid. */
	void placePlayer(Player hero, int index) {
		putOnGrid(hero);
	}

	/** The object layer (2, or the top layer of a map with fewer), and row and column in the grid. */
	private void putOnGrid(Enemy actor) {
		// Worked example: a map with 2 layers puts actors on layer 1, and one with none on layer
		// 0.
		actor.layer = (byte) Math.max(0, Math.min(2, layerCount - 1));
		actor.row = (byte) Math.max(0, Math.min(gridHeight - 1, actor.row));
		actor.col = (byte) Math.max(0, Math.min(gridWidth - 1, actor.col));
	}
	/**
	 * Before the field is painted: every actor shows the frame of its action, and the ground of the
	 * cells in view is drawn.
	 */
	void prepareScene() {
		if (actors == null || ground == null) {
			return;
		}
		for (int i = 0; i < actors.length; i++) {
			refreshActor(i);
		}
		for (int row = viewTop; row < viewBottom; row++) {
			for (int col = viewLeft; col < viewRight; col++) {
				// viewLeft..viewRight and viewTop..viewBottom are clamped to the grid by
				// refreshView, so the index stays inside ground.
				drawFrame(graphics, ground[row * gridWidth + col], col * cellWidth - cameraX, row * cellHeight - cameraY);
			}
		}
	}
	/** Leaving the in-game menu for the field where the hero was: free play, no prompt open. */
	void prepareStart() {
		sceneId = 401;
		savePromptVisible = false;
		loadPromptVisible = false;
		idleSteps = 0;
	}
	/**
	 * The hero's keys in a fight update, as an action code in selectedAction (see activate):
	 * fire or 5 pressed is -5, a held direction (arrow or 2/4/6/8) minus its digit, else -100,
	 * and a walking hero whose direction keys are up stands. A level-up asked for by a script
	 * (counter 45) is taken first: one level more, shown as a floating word.
	 */
	void processInput() {
		Player p = player;
		if (pendingLevelUp) {
			pendingLevelUp = false;
			// The new level number is held in experience, and both calls take it: the skills for
			// it and then the stats.
			p.experience = p.level + 1;
			setSkill(p, p.experience);
			setLevel(p, p.experience);
			floatingTexts.addElement(new FloatingText(2, p.posX, p.posY - 30, levelUpText, 20));
		}
		selectedAction = -100;
		// Attack needs a fresh press this frame (keyDown), while walking goes on as long as a
		// direction is held. Attack comes first, then up, down, left and right.
		if (keyDown[18] || keyDown[5]) {
			selectedAction = -5;
		} else if (keysHeld[14] || keysHeld[2]) {
			selectedAction = -2;
		} else if (keysHeld[15] || keysHeld[8]) {
			selectedAction = -8;
		} else if (keysHeld[16] || keysHeld[4]) {
			selectedAction = -4;
		} else if (keysHeld[17] || keysHeld[6]) {
			selectedAction = -6;
		} else if (p.actionState == WALK) {
			p.pendingState = STAND;
			setAnimation(p.standAnimations[directionIndex(p.direction)], p);
		}
	}
	/** A random number from low to high, both included. */
	int random(int low, int high) {
		// When high is below low, nextRandom gets a bound of 0 or less and low is returned.
		return low + nextRandom(high - low + 1);
	}
	/** After a load: every actor shows its frame and the view is worked out again. */
	void rebuildMap() {
		refreshUnits();
		refreshView();
	}
	/**
	 * Brings actor i up to date: action 1 plays the frame path actionValue (restarted when the
	 * action changed), action 0 shows the still frame actionValue, and the frame is drawn at the
	 * actor's position.
	 */
	void refreshActor(int i) {
		Unit u = actors[i];
		ActorType t = u.type;
		// The path restarts only when the action newly asks for it or names another path; a path
		// already playing runs on.
		if (t.action == 1 && !u.finished && (t.movementKind != 1 || t.pathId != t.actionValue || !u.animating)) {
			t.movementKind = 1;
			t.pathId = t.actionValue;
			t.stepIndex = 0;
			t.loopCount = 0;
			t.ticks = 0;
			u.animating = true;
		} else if (t.action == 0) {
			t.movementKind = 0;
			u.animating = false;
		}
		if (u.animating && (t.movementKind == 1 || t.movementKind == 2)) {
			// Movement kind 2 plays the path through its alias in pathAliases.
			int path = t.movementKind == 2 ? pathAliases.targets[t.pathId] : t.pathId;
			u.frame = (byte) unitTable.paths[path][t.stepIndex];
		} else if (t.action == 0 && t.actionValue >= 0) {
			u.frame = (byte) t.actionValue;
		}
		u.dx = u.x;
		u.dy = u.y;
	}
	/** The load (or save) panel, each frame: fire or the left soft key asks the yes/no question. */
	void refreshMenu() {
		// on the title (state 100) MapScreen takes these keys itself
		if (state == 600 && (keyDown[18] || keyDown[12])) {
			subState = 1;
			itemCursor = 0;
		}
	}
	/** Centres the view on the hero's point height px above its feet. */
	void refreshPlayer(Player hero, int height) {
		centerCamera(false, hero.posX, hero.posY - height);
	}
	/** After a charge on the hero's resource: it does not go below 0, and at 0 the charging stops. */
	void refreshStatus() {
		if (player.resource[1] <= 0) {
			player.resource[1] = 0;
			player.resourceTicks = 0;
		}
	}
	/** Every actor shows the frame of its action. */
	void refreshUnits() {
		for (int i = 0; actors != null && i < actors.length; i++) {
			refreshActor(i);
		}
	}
	/** Works out the cells in view, with a cell of margin (three below, for tall sprites). */
	void refreshView() {
		viewLeft = Math.max(0, cameraX / cellWidth - 1);
		viewTop = Math.max(0, cameraY / cellHeight - 1);
		// Worked example: a camera at 0 with a 240 px view and 16 px cells spans columns 0 to 16;
		// the extra cells cover sprites that reach across the edge.
		viewRight = Math.max(0, Math.min(gridWidth, (cameraX + viewWidth) / cellWidth + 2));
		viewBottom = Math.max(0, Math.min(gridHeight, (cameraY + viewHeight) / cellHeight + 3));
	}
	/** Lets an enemy unit go from its spawn point: it is at rest and has no target. */
	void releaseActor(Enemy actor, int id) {
		actor.moving = false;
		actor.targetIndex = -1;
	}
	/** A direction key came up: keyState becomes the digit of a direction still held, else 0. */
	void releaseKey() {
		keyState = keysHeld[2] || keysHeld[14] ? 2 : keysHeld[4] || keysHeld[16] ? 4 : keysHeld[6] || keysHeld[17] ? 6
				: keysHeld[8] || keysHeld[15] ? 8 : 0;
	}
	/** A copy of the array without the entry at index. */
	static int[] removeAt(int[] values, int index) {
		// The index must lie in the array; an empty array cannot shrink and throws.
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
	/**
	 * A fallen enemy leaves its wave for good (respawnMode 0: no respawn countdown), and the next
	 * wave of this map is asked for; PlayerTurnController brings it once the wave is down.
	 */
	void removeMonster(EnemyUnit monster) {
		monster.respawnMode = 0;
		// With no spawn entry left on this map, no further wave is asked for.
		spawnPending = hasWave();
	}
	/** True when spawn entries stand on this map (see spawnEntries). */
	boolean hasWave() {
		for (int i = 0; spawnEntries != null && i < spawnEntries.length; i++) {
			if (spawnEntries[i].mapId == currentMap) {
				return true;
			}
		}
		return false;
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
	/** The fade of a finished load has started: the pending exit is done and free play goes on. */
	void resetFlow() {
		pendingExit = false;
		sceneId = 401;
		idleSteps = 0;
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
	/** Back to the start of the story: the first story step, no counters set, no script run, a new hero. */
	void resetLevel() {
		level = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		tutorialStep = 0;
		scriptDone = null;
		entries = null;
		if (player != null) {
			player.level = 0;
			player.experience = 0;
		}
	}
	/** Stops every move: no move order stays active, the hero stands and held keys count anew. */
	void resetMovement() {
		for (int i = 0; targetActive != null && i < targetActive.length; i++) {
			targetActive[i] = false;
		}
		player.moving = false;
		for (int i = 0; i < holdTimers.length; i++) {
			holdTimers[i] = 0;
		}
	}
	/** Back to the game's font. */
	void resetTextStyle(String text, int style) {
		graphics.setFont(font);
	}
	/**
	 * Empties the world before a stage loads: no actors, enemies, units, effects or floating texts,
	 * and no status text. The story (counters, script states, the log of actor changes) stays.
	 */
	void resetWorld() {
		actors = new Unit[0];
		enemies = new EnemyUnit[0];
		enemyStates = new EnemyState[0];
		unitTemplates = new UnitTemplate[0];
		spawnEntries = new ActorSpawn[0];
		trackedActors = new int[0];
		overlayIds = null;
		bossLinks = null;
		walkers = new Vector();
		floatingTexts = new Vector();
		messages = new Vector();
		// This sets the four-letter text "null", not a null reference.
		statusText = "null";
		gameOver = false;
	}
	/** A direction 2, 4, 6 or 8 picked at random, the i-th with weight weights[i]. */
	int rollDirection(int[] weights) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
		}
		int roll = nextRandom(sum);
		// Each weight takes its share of the roll and the last one takes the rest. Worked example:
		// weights {3, 1, 1, 5} and a roll of 4 give 6; a sum of 0 always gives the last direction.
		for (int i = 0; i < weights.length - 1; i++) {
			if (roll < weights[i]) {
				return 2 + 2 * i;
			}
			roll -= weights[i];
		}
		return 2 * weights.length;
	}
	/**
	 * Saves the game into a slot of the RecordStore (see SaveData) and shows it on the slot;
	 * false when the write failed.
	 */
	boolean saveSlot(int slot) {
		// before the first stage load (which makes the dialog box) there is no game to save
		if (dialog == null) {
			return false;
		}
		SaveData data = new SaveData();
		// The level is saved as at least 1; beginGame reads these fields by the same indices.
		data.values = new int[] {currentMap, Math.max(1, player.level), player.row, player.col,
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
		// The profile is reloaded after a successful write so the slot list shows the new save.
		new DataLoader(this).loadProfile();
		return true;
	}
	/** Scrolls the view by (dx, dy) pixels. */
	void scrollBy(int dx, int dy) {
		moveTo(cameraX + dx, cameraY + dy);
	}
	/** Down on a list page: the next current task on the task page, else the text one line on. */
	void selectNext() {
		if (state == 600 && menuState == 0) {
			// The page stops at the last current task; there is no wrap.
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
	/**
	 * Starts action id (an effect) as the actor's main effect, row 0 of activeEffects, dropping
	 * the parts of the one it replaces. The actor plays the body's animation from its first frame
	 * and takes pendingState as its state (which is then used up); the action an ended one chains
	 * to takes the state of the animation table that holds it (see tablesOf); else the state
	 * stays. When the action ends it chains to the effect's next, or after anything but standing
	 * back to standing. Enemies frozen by the special move wake when the hero leaves it.
	 */
	void setAnimation(int id, Enemy a) {
		if (effects == null || id < 0 || id >= effects.length) {
			return;
		}
		Effect effect = effects[id];
		if (a.activeEffects.length == 0) {
			a.activeEffects = new int[][] {{id, 0}};
		} else {
			for (int k = a.effectObjects.size() - 1; k >= 0; k--) {
				// Only parts that belong to the replaced effect go. Markers from spawnEffect have
				// effectId -1 and stay.
				if (((MapObject) a.effectObjects.elementAt(k)).effectId == a.activeEffects[0][0]) {
					a.effectObjects.removeElementAt(k);
				}
			}
			a.activeEffects[0][0] = id;
			a.activeEffects[0][1] = 0;
		}
		// The state before the change is kept for the special-move test at the end.
		int before = a.actionState;
		if (a.pendingState >= 0) {
			a.actionState = a.pendingState;
			a.pendingState = -1;
		} else if (id == a.nextEffect) {
			short[][] tables = tablesOf(a);
			for (int k = tables.length - 1; k >= 0; k--) {
				if (holds(tables[k], id)) {
					a.actionState = (byte) k;
				}
			}
		}
		a.lastEffect = a.currentEffect;
		a.currentEffect = id;
		a.animation = (short) effect.objects[effect.leadObject].animation;
		a.frame = 0;
		a.loop = 0;
		a.frameTick = 0;
		a.drawMode = 1;
		// With no next of its own, an action chains to standing in its facing. Standing itself
		// chains to nothing (-1).
		a.nextEffect = effect.next >= 0 ? effect.next : a.actionState == STAND ? -1 : a.standAnimations[directionIndex(a.direction)];
		if (a == player && before == SPECIAL && a.actionState != SPECIAL) {
			for (int i = 0; enemies != null && i < enemies.length; i++) {
				enemies[i].frozen = false;
			}
		}
	}
	/** An actor's 15 animation tables in action-code order, as EnemyUnit.getAnimation reads them. */
	static short[][] tablesOf(Enemy a) {
		return new short[][] {a.standAnimations, a.walkAnimations, a.runAnimations, a.attackAnimations, a.comboAnimations,
				a.skillAnimations, a.hurtAnimations, a.fallAnimations, a.riseAnimations, a.deathAnimations, a.jumpAnimations,
				a.guardAnimations, a.castAnimations, a.pickupAnimations, a.victoryAnimations};
	}
	private static boolean holds(short[] table, int id) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == id) {
				return true;
			}
		}
		return false;
	}
	void setColor(int rgb) {
		if (graphics != null) {
			graphics.setColor(rgb);
		}
	}
	void setLevel(int level) {
		this.level = level;
	}
	/**
	 * Puts the hero at a level: its stats follow its profession (/Profession, by its kind), each
	 * attribute of /Att its value plus its weight per level past 1; attribute 0 is max HP, 1 the
	 * fight gauge's maximum, 2 attack and 3 defense. HP refills. The hero's MP is its fight gauge.
	 */
	void setLevel(Player p, int lvl) {
		p.level = lvl;
		p.mp = p.energy;
		if (p.statLevels == null) {
			// The array has at least two entries even without /Att.
			p.statLevels = new int[Math.max(2, attributes == null ? 0 : attributes.length)];
		}
		if (professions == null || p.kind < 0 || p.kind >= professions.length || professions[p.kind] == null) {
			return;
		}
		Profession job = professions[p.kind];
		int[] stats = {p.hp[0], p.energy[0], p.attack, p.defense};
		// Stats the profession gives no value for keep their current value. Worked example: base
		// 100, weight 10 at level 5 give 100 + 40 = 140.
		for (int j = 0; j < stats.length && j < job.values.length; j++) {
			stats[j] = job.values[j] + job.weights[j] * (lvl - 1);
		}
		p.hp[0] = stats[0];
		p.hp[1] = stats[0];
		p.energy[0] = stats[1];
		// The gauge is capped at the new maximum, not refilled.
		p.energy[1] = Math.min(p.energy[1], stats[1]);
		p.attack = stats[2];
		p.defense = stats[3];
	}
	void setScrollX(int x) {
		moveTo(x, cameraY);
	}
	void setScrollY(int y) {
		moveTo(cameraX, y);
	}
	/**
	 * Binds the hero's skills for a level: each skill of the fight data (held key code, the
	 * hero's table it plays, the level it opens at) is bound to its key once the level is reached.
	 */
	void setSkill(Player p, int lvl) {
		skillTables = new byte[12];
		fill(skillTables, (byte) -1);
		for (int i = 0; skills != null && i < skills.length; i++) {
			if (lvl >= skills[i][2]) {
				// Key codes 14 to 25 map to entries 0 to 11. A later skill for the same key
				// overrides an earlier one.
				skillTables[skills[i][0] - 14] = (byte) skills[i][1];
			}
		}
	}
	/** Bold or plain text from here on. */
	void setTextMode(boolean bold) {
		setTextStyle("", bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
	}
	/** Draws the following text in the small system font of the style (Font.STYLE_*). */
	void setTextStyle(String text, int style) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
	}
	/** Sets the count of item id. */
	void setValue(int id, int count) {
		if (id >= 0 && id < itemCounts.length) {
			itemCounts[id] = count;
		}
	}
	/** Lets the view scroll over the whole map and centres it on the hero, or on (x, y). */
	void setView(boolean onPlayer, int x, int y) {
		minScrollX = 0;
		minScrollY = 0;
		// The scroll bounds are the map's size in pixels. The defaults are set with them so the
		// scroll can be restored later.
		maxScrollX = defaultScrollX = gridWidth * cellWidth;
		maxScrollY = defaultScrollY = gridHeight * cellHeight;
		centerCamera(onPlayer, x, y);
	}
	/** Places the box of the scene-413 notice at (x, y). */
	void showAt(int x, int y) {
		boxX = x;
		boxY = y;
	}
	/** Plays effect id at (x, y) when the stage has that effect. */
	void showEffect(int id, int loops, int x, int y, int layer, int duration) {
		if (effects != null && id >= 0 && id < effects.length && effects[id] != null) {
			spawnEffect(id, loops, x, y, layer, duration);
		}
	}
	/** Starts the intro splash after the sound choice. */
	void showMenu() {
		introTicks = 0;
	}
	/**
	 * true closes the page over the field (the scrolling text of scene 415 or the load prompt) and
	 * play goes on in scene 401; false leaves the field for the title, with the loading screen of
	 * state 1000 until the title is back.
	 */
	void showMenu(boolean back) {
		// after a lost fight the field asks to load the save; backing out of that leaves for the title
		boolean lost = back && gameOver;
		// After a loss, the first press opens the load prompt and stays on the field. A second
		// press while the prompt is up goes to the title.
		back = back && !(lost && loadPromptVisible);
		loadPromptVisible = lost && back;
		itemCursor = 0;
		holdTicks = 0;
		revealStep = 0;
		scrollSpeed = 1;
		sceneId = 401;
		idleSteps = 0;
		if (!back) {
			state = 1000;
			progress = 0;
		}
	}
	/** Opens the message box with the text broken into rows of the width. */
	void showMessage(String text, int width) {
		messageLines = wrap(text, width);
		// Shift binds looser than minus: (240 - 186) >> 1 = 27 on a 240 px screen, and never less
		// than 4.
		messageMargin = Math.max(4, screenWidth - width >> 1);
		showMessage = true;
		boxWidth = 0;
		boxHeight = 0;
	}
	/**
	 * Marks a spot of the field with sprite id: a marker (depth -100) on the hero's parts at
	 * world (x, y), drawn on the cell under it until the hero's parts are cleared; it keeps its
	 * loop count and duration. The layer is not needed: markers lie on the object layer.
	 */
	void spawnEffect(int id, int loops, int x, int y, int layer, int duration) {
		MapObject marker = new MapObject();
		marker.game = this;
		marker.animation = id;
		marker.spriteId = id;
		marker.depth = -100;
		marker.kind = -100;
		marker.loop = (byte) loops;
		marker.duration = duration;
		marker.effectId = -1;
		// One empty frame: its width is 0, so drawPart never strikes with a marker.
		marker.frames = new Frame[] {new Frame()};
		marker.setPosition(x, y);
		player.effectObjects.addElement(marker);
	}
	int textWidth(String text) {
		return font.stringWidth(text);
	}
	/**
	 * State 900: starts the fade script opcode 0x16 (from black) or 0x17 (to black) asked for, and
	 * the field goes on, where the fade is drawn.
	 */
	void tick() {
		if (fadeInPending) {
			fadeInPending = false;
			transitions.startFadeOut();
		}
		if (fadeOutPending) {
			fadeOutPending = false;
			flags[0] = false;
			flags[1] = true;
			fadeStep = 0;
		}
		state = 300;
	}
	/** One field tick of what shows over the map: the tick count, and the dialog's typewriter. */
	void updateMenu() {
		tick++;
		// the hero can save while standing on a save spot (walk-map value 2)
		player.counts[1] = walkMap != null && walkMap[player.row * gridWidth + player.col] == 2 ? 1 : 0;
		if (dialog != null) {
			dialog.advance();
		}
	}
}
