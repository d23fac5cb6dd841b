import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends TextMetrics {
	int abilityLevel;
	boolean[] activeFlags;
	short actorCount;
	int[] actorFlags;
	short[] actorParams;
	Unit[] actors;
	short[] actorStats;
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
	int cellHeight;
	int cellWidth;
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
	int[] counters;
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
	boolean[] flags;
	int flashType;
	Vector floatingTexts;
	Font font;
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
	int highlightColor;
	Image hintImage;
	int holdTicks;
	int[] holdTimers;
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
	boolean[] keysHeld;
	int keyState;
	boolean[] keysTriggered;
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
	static int leftSoftKey;
	int level;
	int lineCount;
	int lineGap;
	int lineHeight;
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
	static int menuLeftSoftKey;
	int menuMode;
	boolean menuOpen;
	MenuRenderer menuRenderer;
	static int menuRightSoftKey;
	Image menuSelectedImage;
	int menuState;
	int titlePage;
	int menuTicks;
	MenuView menuView;
	int messageAlign;
	String[] messageLines;
	int messageMargin;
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
	int padding;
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
	byte platform;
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
	Random random;
	boolean ready;
	boolean repaintNeeded;
	Image resultIcon;
	int resultScore;
	int revealStep;
	int[] rightArrowOffsets;
	Image rightKeyImage;
	static int rightSoftKey;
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
	short[] shortParams;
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
	static int[] append(int[] a0, int a1) {
		return null;
	}
	static int[] appendValue(int[] a0, int a1) {
		return null;
	}
	void assignSlot(int a0, Player a1) {
		
	}
	void beginFrame() {
		
	}
	void beginGame() {
		
	}
	void build() {
		
	}
	boolean canAct() {
		return false;
	}
	boolean canMove(int a0, int a1, int a2, int a3, int a4) {
		return false;
	}
	boolean canSelect(int a0) {
		return false;
	}
	void centerCamera(boolean a0, int a1, int a2) {
		
	}
	boolean chance(int a0) {
		return false;
	}
	void clearTransient() {
		
	}
	static int digitsOf(String a0) {
		return 0;
	}
	static int directionIndex(int a0) {
		return 0;
	}
	static int directionSlot(int a0) {
		return 0;
	}
	static int dirIndex(int a0) {
		return 0;
	}
	void drawAnimation(Graphics a0, int a1, int a2, int a3) {
		
	}
	void drawAnimation(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawBorderedString(String a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawBorderedText(String a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void drawBox(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, int a8, int a9) {
		
	}
	void drawDialogFrame(int a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawFrame(Graphics a0, int a1, int a2, int a3) {
		
	}
	void drawFrame(Frame a0, int a1, int a2, int a3) {
		
	}
	void drawFrame(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawFrame(int a0, int a1, int a2, int a3, int a4, Image a5) {
		
	}
	void drawFrameTransformed(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
		
	}
	void drawImage(Image a0, int a1, int a2) {
		
	}
	void drawImage(Image a0, int a1, int a2, int a3) {
		
	}
	void drawImageFrame(Image a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void drawImageMirrored(Image a0, int a1, int a2) {
		
	}
	void drawImageRegion(int a0, int a1, int a2, int a3, int a4, int a5, Image a6) {
		
	}
	void drawLeftSoftKey(String a0, int a1) {
		
	}
	void drawLeftSoftkey(String a0, int a1) {
		
	}
	int drawNumber(Image a0, int a1, int a2, int a3, int a4, int a5, int a6) {
		return 0;
	}
	void drawOutlinedString(String a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void drawOverlay() {
		
	}
	void drawPart(Enemy a0, Frame a1, int a2, int a3, int a4) {
		
	}
	void drawRect(int a0, int a1, int a2, int a3) {
		
	}
	void drawRegion(int a0, int a1, int a2, int a3, int a4, int a5, Image a6) {
		
	}
	void drawRegionTransformed(int a0, int a1, int a2, int a3, int a4, int a5, Image a6, int a7) {
		
	}
	void drawRightSoftKey(String a0, int a1) {
		
	}
	void drawRightSoftkey(String a0, int a1) {
		
	}
	void drawSprite(Graphics a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawString(String a0, int a1, int a2, int a3) {
		
	}
	void drawString(String a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawTaskList(int a0, int a1, int a2) {
		
	}
	void drawText(String a0, int a1) {
		
	}
	void drawText(String a0, int a1, int a2, int a3, int a4) {
		
	}
	void drawTile(int a0, int a1, int a2, int a3, int a4, Image a5) {
		
	}
	static void drawTransformed(Graphics a0, Image a1, int a2, int a3, int a4) {
		
	}
	void drawValue(int a0, int a1, int a2, int a3) {
		
	}
	void endStage(boolean a0) {
		
	}
	static void fill(short[] a0, short a1) {
		
	}
	static void fill(byte[] a0, byte a1) {
		
	}
	void fillRect(int a0, int a1, int a2, int a3) {
		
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
	void hideMenu() {
		
	}
	int highlightColor() {
		return 0;
	}
	void initActors() {
		
	}
	void initAttributes() {
		
	}
	void initLevelData() {
		
	}
	void initMenu() {
		
	}
	void initTurn() {
		
	}
	Frame loadFrame(int a0) {
		return null;
	}
	void loadMap(int a0) {
		
	}
	int[] loadTaskIds() {
		return null;
	}
	void moveActor(int a0, int a1, Enemy a2, boolean a3) {
		
	}
	void moveBy(int a0, int a1, Enemy a2, boolean a3) {
		
	}
	void moveTo(int a0, int a1) {
		
	}
	void moveTo(int a0, int a1, int a2) {
		
	}
	int nextRandom(int a0) {
		return 0;
	}
	void onDeath(Enemy a0) {
		
	}
	void onResize() {
		
	}
	boolean openBox(int a0, int a1, int a2, int a3, boolean a4) {
		return false;
	}
	void placeActor(Enemy a0, int a1) {
		
	}
	void placePlayer(Player a0, int a1) {
		
	}
	void prepareScene() {
		
	}
	void prepareStart() {
		
	}
	void processInput() {
		
	}
	int random(int a0, int a1) {
		return 0;
	}
	int randomInt(int a0, int a1) {
		return 0;
	}
	void rebuildMap() {
		
	}
	void refreshActor(int a0) {
		
	}
	void refreshMenu() {
		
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
	static int[] removeAt(int[] a0, int a1) {
		return null;
	}
	static int[][] removeAt(int[][] a0, int a1) {
		return null;
	}
	void removeMonster(EnemyUnit a0) {
		
	}
	static int[][] removeRow(int[][] a0, int a1) {
		return null;
	}
	void reset() {
		
	}
	void resetClip(boolean a0) {
		
	}
	void resetFlow() {
		
	}
	void resetGame() {
		
	}
	void resetLevel() {
		
	}
	void resetMovement() {
		
	}
	void resetTextStyle(String a0, int a1) {
		
	}
	void resetWorld() {
		
	}
	int rollDirection(int[] a0) {
		return 0;
	}
	boolean saveSlot(int a0) {
		return false;
	}
	void scrollBy(int a0, int a1) {
		
	}
	void selectNext() {
		
	}
	void selectPrevious() {
		
	}
	void setAlpha(boolean a0) {
		
	}
	void setAnimation(int a0, Enemy a1) {
		
	}
	void setColor(int a0) {
		
	}
	void setLevel(int a0) {
		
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
	void setTextMode(boolean a0) {
		
	}
	void setTextStyle(String a0, int a1) {
		
	}
	void setValue(int a0, int a1) {
		
	}
	void setView(boolean a0, int a1, int a2) {
		
	}
	void showAt(int a0, int a1) {
		
	}
	void showEffect(int a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void showMenu() {
		
	}
	void showMenu(boolean a0) {
		
	}
	void showMessage(String a0, int a1) {
		
	}
	void spawnEffect(int a0, int a1, int a2, int a3, int a4, int a5) {
		
	}
	void startEffect(int a0, Enemy a1) {
		
	}
	int textWidth(String a0) {
		return 0;
	}
	void tick() {
		
	}
	void triggerEvent(int a0, Enemy a1) {
		
	}
	void updateMenu() {
		
	}
	GameState(GameCanvas a0) {
	}
}
