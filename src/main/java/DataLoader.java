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
	GameState gameState;
	Vector queue = new Vector();

	DataLoader(GameState gameState) {
		this.gameState = gameState;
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

	/**
	 * Puts back what scripts logged for the actors of this map (type, action, position and
	 * visibility), then gives every actor its frame and notes the tracked ones.
	 */
	void buildScene() {
		GameState g = gameState;
		if (g.actors == null) {
			return;
		}
		for (int k = 0; g.entries != null && k < g.entries.size(); k++) {
			ActorAction e = (ActorAction) g.entries.elementAt(k);
			int i = g.scriptRunner.findActorIndex(e.actorId);
			// Entries of other maps, or of actors not on this map, are skipped here but stay in
			// the list for later loads.
			if (e.mapId != g.currentMap || i < 0) {
				continue;
			}
			Unit u = g.actors[i];
			// A fresh copy of the type, so the actor's animation restarts from frame 0.
			if (e.typeId >= 0) {
				u.type = new ActorType(g.actorTypes[e.typeId]);
			}
			// Applied after the type, so a logged action overrides the action the new type brings.
			if (e.action >= 0) {
				u.type.action = e.action;
				u.type.actionValue = e.actionValue;
			}
			// targetMap 0 or below means the move stayed on the map it was made on; a move to
			// another map leaves this actor where it stands.
			if (e.moving && (e.targetMap <= 0 || e.targetMap == g.currentMap)) {
				u.x = e.targetX;
				u.y = e.targetY;
				// Row and column round to the nearest cell: with cellHeight 16, y 24 gives (24 +
				// 8) / 16 = 2.
				u.row = (byte) ((u.y + (g.cellHeight >> 1)) / g.cellHeight);
				u.col = (byte) ((u.x + (g.cellWidth >> 1)) / g.cellWidth);
			}
			// Visibility is applied by every entry, even one that only logged a move; entries are
			// applied in order, so the last one wins.
			u.visible = e.visible;
		}
		for (int i = 0; i < g.actors.length; i++) {
			// The break tracks an actor once, even when its template matches several tracked
			// types.
			for (int j = 0; j < g.trackedTypes.length; j++) {
				if (g.actors[i].type.templateId == g.trackedTypes[j]) {
					g.trackedActors = GameState.append(g.trackedActors, i);
					break;
				}
			}
			// After the logged changes, so each frame reflects the actor's restored type and
			// action.
			g.refreshActor(i);
		}
		// progress only rises, so a step run again never moves the load bar back.
		g.progress = Math.max(g.progress, 80);
	}
	/** Drops what only the load needed and frees its memory. */
	void clearTemp() {
		song = null;
		finish();
		System.gc();
	}
	/** Ends a load: the temporary lists are dropped. */
	void finish() {
		queue.removeAllElements();
		cache.removeAllElements();
	}
	/**
	 * Ends a stage load for the fight: the fight's frames, animations and sprites (read by
	 * loadEnemies) join the field's, and every id that named them moves with them; the hero gets
	 * its fight tables (all but standing and walking, which /Hero gives) and the skills and stats
	 * of its level, with an empty fight gauge; and past story step 3 this map's wave is asked for.
	 */
	void finishUnits() {
		GameState g = gameState;
		// fightFrames is null when /Fight failed or its data is already merged, so the merge runs
		// at most once per load.
		if (fightFrames == null) {
			return;
		}
		// base is the larger table length, so fight entry k has the same id, base + k, in both the
		// animation and the sprite table.
		int base = Math.max(g.animations.frames.length, g.spriteTable.frames.length);
		int frameBase = g.frameParts.length;
		int imageBase = g.frameImages.length;
		Image[] images = new Image[imageBase + fightImages.length];
		System.arraycopy(g.frameImages, 0, images, 0, imageBase);
		System.arraycopy(fightImages, 0, images, imageBase, fightImages.length);
		g.frameImages = images;
		short[][] parts = new short[frameBase + fightFrames.length][];
		int[] ticks = new int[parts.length];
		Frame[] moves = new Frame[parts.length];
		System.arraycopy(g.frameParts, 0, parts, 0, frameBase);
		System.arraycopy(g.frameDurations, 0, ticks, 0, frameBase);
		System.arraycopy(g.frameOffsets, 0, moves, 0, frameBase);
		for (int i = 0; i < fightFrames.length; i++) {
			parts[frameBase + i] = fightFrames[i];
			// Part 0 is the image index; fight images follow the field's, so it moves by
			// imageBase. This changes fightFrames in place, which is dropped at the end.
			parts[frameBase + i][0] += imageBase;
			ticks[frameBase + i] = fightTicks[i];
			moves[frameBase + i] = fightMoves[i];
		}
		g.frameParts = parts;
		g.frameDurations = ticks;
		g.frameOffsets = moves;
		// Fight entry k is animation and sprite base + k; shorter field tables are padded up to base.
		AnimationTable fieldAnims = g.animations;
		AnimationTable a = new AnimationTable();
		int n = base + fightAnims.length;
		a.frames = new short[n][];
		a.widths = new short[n];
		a.heights = new short[n];
		a.loopCounts = new byte[n];
		for (int i = 0; i < n; i++) {
			if (i < fieldAnims.frames.length) {
				a.frames[i] = fieldAnims.frames[i];
				a.widths[i] = fieldAnims.widths[i];
				a.heights[i] = fieldAnims.heights[i];
				a.loopCounts[i] = fieldAnims.loopCounts[i];
			} else if (i < base) {
				// Padding entries show frame 0 and loop forever.
				a.frames[i] = new short[] {0};
				a.loopCounts[i] = -1;
			} else {
				// Fight frame ids follow the field's frames: with 120 field frames, fight frame 3
				// becomes 123.
				a.frames[i] = shift(fightAnims[i - base], frameBase);
				a.widths[i] = fightSizes[i - base][0];
				a.heights[i] = fightSizes[i - base][1];
				a.loopCounts[i] = (byte) fightSizes[i - base][2];
			}
		}
		SpriteTable fieldSprites = g.spriteTable;
		SpriteTable s = new SpriteTable();
		s.frames = new short[n][];
		s.offsetX = new int[n];
		s.offsetY = new int[n];
		s.height = new int[n];
		for (int i = 0; i < n; i++) {
			if (i < fieldSprites.frames.length) {
				s.frames[i] = fieldSprites.frames[i];
				s.offsetX[i] = fieldSprites.offsetX[i];
				s.offsetY[i] = fieldSprites.offsetY[i];
				s.height[i] = fieldSprites.height[i];
			} else if (i < base) {
				s.frames[i] = new short[] {0};
			} else {
				s.frames[i] = shift(fightSprites[i - base], frameBase);
				s.offsetX[i] = fightSizes[i - base][3];
				s.offsetY[i] = fightSizes[i - base][4];
				s.height[i] = fightSizes[i - base][5];
			}
		}
		g.animations = a;
		g.spriteTable = s;
		for (int i = 0; i < g.effects.length; i++) {
			for (int j = 0; j < g.effects[i].objects.length; j++) {
				MapObject o = g.effects[i].objects[j];
				// Both the animation and the sprite id take the remapped id: with base 80, id 1002
				// becomes 82.
				o.animation = o.spriteId = fightId(o.animation, base);
			}
		}
		for (int i = 0; i < g.dropSprites.length; i++) {
			g.dropSprites[i] = fightId(g.dropSprites[i], base);
		}
		for (int i = 0; i < g.digitIds.length; i++) {
			g.digitIds[i] = fightId(g.digitIds[i], base);
		}
		for (int i = 0; i < g.portraitIds.length; i++) {
			g.portraitIds[i] = fightId(g.portraitIds[i], base);
		}
		Player p = g.player;
		short[][] tables = GameState.tablesOf(p);
		// Tables 0 and 1 (standing and walking) keep the values /Hero gave.
		for (int i = 2; i < tables.length; i++) {
			System.arraycopy(heroTables[i], 0, tables[i], 0, 4);
		}
		// A level of 0 or below counts as level 1.
		int level = Math.max(1, p.level);
		g.setSkill(p, level);
		g.setLevel(p, level);
		// energy[1] is the fight gauge.
		p.energy[1] = 0;
		g.spawnPending = g.level > 3 && g.hasWave();
		// Clearing the frames marks the merge done for the guard above.
		fightFrames = null;
	}
	/** Fight animation ids: FIGHT_BASE + k is the k-th fight animation, others the field's. */
	static final int FIGHT_BASE = 1000;
	private static int fightId(int id, int base) {
		// Ids below FIGHT_BASE name field entries and stay; 1000 + k becomes base + k.
		return id >= FIGHT_BASE ? base + id - FIGHT_BASE : id;
	}
	private static short[] shift(int[] frames, int base) {
		// Results are cast to short, so ids above 32767 wrap.
		short[] out = new short[frames.length];
		for (int i = 0; i < frames.length; i++) {
			out[i] = (short) (frames[i] + base);
		}
		return out;
	}
	/** The fight's frames, animations and sprites, from loadEnemies until finishUnits adds them. */
	private Image[] fightImages;
	private short[][] fightFrames;
	private int[] fightTicks;
	private Frame[] fightMoves;
	private int[][] fightAnims;
	private int[][] fightSprites;
	private short[][] fightSizes;
	/** The hero's 15 animation tables in the fight data. */
	private short[][] heroTables;
	/**
	 * The hero /Hero: the 15 animation tables by facing (Enemy's order), the four stance slots,
	 * the four hint animations and the animations they lead to, the facing triggers and facing
	 * effects (up, left, right, down) of the hint scheme, its first animation, the hit points, and
	 * the tutorial steps.
	 */
	void initCharacters() {
		Player p = gameState.player;
		try {
			DataInputStream in = open("/Hero");
			// The order must match /Hero and Enemy's table order. The reads fill the hero's
			// existing arrays in place, so each must already hold at least four entries.
			short[][] tables = {p.standAnimations, p.walkAnimations, p.runAnimations, p.attackAnimations, p.comboAnimations,
					p.skillAnimations, p.hurtAnimations, p.fallAnimations, p.riseAnimations, p.deathAnimations,
					p.jumpAnimations, p.guardAnimations, p.castAnimations, p.pickupAnimations, p.victoryAnimations};
			for (int i = 0; i < tables.length; i++) {
				for (int j = 0; j < 4; j++) {
					tables[i][j] = in.readShort();
				}
			}
			for (int i = 0; i < 4; i++) {
				p.actionSets[i] = in.readShort();
			}
			p.firstHintAnimation = in.readShort();
			p.secondHintAnimation = in.readShort();
			p.thirdHintAnimation = in.readShort();
			p.fourthHintAnimation = in.readShort();
			p.firstHintText = in.readShort();
			p.secondHintText = in.readShort();
			p.thirdHintText = in.readShort();
			p.fourthHintText = in.readShort();
			p.upTrigger = in.readShort();
			p.leftTrigger = in.readShort();
			p.rightTrigger = in.readShort();
			p.downTrigger = in.readShort();
			p.upEffect = in.readShort();
			p.leftEffect = in.readShort();
			p.rightEffect = in.readShort();
			p.downEffect = in.readShort();
			p.points = in.readShort();
			// hp[0] is the maximum and hp[1] the current value; both start at the file's value.
			p.hp[0] = p.hp[1] = in.readInt();
			gameState.tutorialSteps = new int[in.readByte()][];
			for (int i = 0; i < gameState.tutorialSteps.length; i++) {
				gameState.tutorialSteps[i] = new int[in.readByte()];
				for (int j = 0; j < gameState.tutorialSteps[i].length; j++) {
					gameState.tutorialSteps[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Hero " + e);
		}
		// Actor type 0 is the hero; enemy templates get 1.
		p.actorType = 0;
		gameState.progress = Math.max(gameState.progress, 70);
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
		// Four entries each: the three small enemy bar slots and the wide one. Target -1 marks a
		// free slot.
		gameState.slotTarget = new int[] {-1, -1, -1, -1};
		gameState.slotTimer = new int[] {30, 30, 30, 30};
		// Bars start 26 pixels above their place and drop in at 20 per step.
		gameState.barY = new int[] {-26, -26, -26, -26};
		gameState.barVelocity = new int[] {20, 20, 20, 20};
		gameState.barOffset = new int[] {-1, -1, -1, -1};
	}
	/** The hero starts the level at full strength, able to save on save spots. */
	void initLevel() {
		gameState.abilityLevel = 1;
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
		// The help text is the first page the text viewer shows.
		gameState.textLines = gameState.helpText;
		gameState.lineCount = gameState.helpText.length;
		loadUi();
	}
	/** A text file's lines: a count, then the lines as UTF strings; none when it is missing. */
	private String[] lines(String name) {
		try {
			DataInputStream in = open(name);
			// An int count, then the lines; a failed read yields no lines, so lineCount becomes 0.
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
		// Row offsets grow by 2 per step, from 0 to 18.
		gameState.waveTable = new int[] {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};
		gameState.dirWeights = new int[] {250, 250, 250, 250};
	}
	/**
	 * Loads one part of the stage again, as a load plan of script opcode 0x0d lists it: 1 the
	 * layers, 2 the enemies, 3 the items, 4 the triggers, 5 the images and frames, 6 the songs.
	 */
	void load(int part) {
		switch (part) {
			case 1:
				loadLayers();
				break;
			case 2:
				loadEnemies();
				break;
			case 3:
				loadItems();
				break;
			case 4:
				loadEvents();
				break;
			case 5:
				loadTextures();
				break;
			case 6:
				loadSounds();
				break;
		}
	}
	/**
	 * The stage header /Stage: the script queue size and the number of move-order slots, the
	 * hero's start (map, row, column, facing; taken unless a saved game is being resumed), the
	 * field song, the load plan, the stance slot ids, the actor types, the sprite footprints, the
	 * tracked type ids and the frame paths of animated units.
	 */
	void loadData() {
		GameState g = gameState;
		try {
			DataInputStream in = open("/Stage");
			g.queueSize = in.readShort();
			int slots = in.readShort();
			g.targetActive = new boolean[slots];
			g.targetFlags = new boolean[slots];
			g.targetIds = new int[slots];
			g.targetKind = new byte[slots];
			g.targetSpeed = new int[slots];
			g.targetX = new int[slots];
			g.targetY = new int[slots];
			int map = in.readShort();
			byte row = in.readByte();
			byte col = in.readByte();
			byte facing = in.readByte();
			// A resumed save keeps its own map, position and facing; the header's values are still
			// read, so the stream stays aligned.
			if (!g.pendingExit) {
				g.currentMap = map;
				g.player.startRow = row;
				g.player.startCol = col;
				g.player.direction = facing;
			}
			// Held until loadSounds makes it the default song.
			song = in.readUTF();
			g.loadPlan = new LoadPlan();
			g.loadPlan.entries = new int[in.readShort()];
			for (int i = 0; i < g.loadPlan.entries.length; i++) {
				g.loadPlan.entries[i] = in.readShort();
			}
			g.npcs = new Npc[in.readShort()];
			for (int i = 0; i < g.npcs.length; i++) {
				g.npcs[i] = new Npc();
				// Each entry gets one slot holding the stance id.
				g.npcs[i].slots = new Slot[] {new Slot()};
				g.npcs[i].slots[0].id = in.readShort();
			}
			g.actorTypes = new ActorType[in.readShort()];
			for (int i = 0; i < g.actorTypes.length; i++) {
				ActorType t = g.actorTypes[i] = new ActorType();
				t.kind = in.readByte();
				t.spriteIndex = in.readShort();
				t.templateId = in.readShort();
				t.templateIndex = in.readShort();
				t.action = in.readByte();
				t.actionValue = in.readShort();
			}
			g.spriteInfos = new SpriteInfo[in.readShort()];
			for (int i = 0; i < g.spriteInfos.length; i++) {
				SpriteInfo s = g.spriteInfos[i] = new SpriteInfo();
				s.offsetX = in.readShort();
				s.offsetY = in.readShort();
				s.tileRows = in.readByte();
				s.tileCols = in.readByte();
				// Per footprint, tileRows by tileCols wall bytes, row by row.
				s.tiles = new int[s.tileRows][s.tileCols];
				for (int r = 0; r < s.tileRows; r++) {
					for (int c = 0; c < s.tileCols; c++) {
						s.tiles[r][c] = in.readByte();
					}
				}
			}
			g.trackedTypes = readShorts(in);
			g.trackedTypesAlt = readShorts(in);
			g.unitTable = new UnitTable();
			g.unitTable.paths = new short[in.readShort()][];
			g.unitTable.loops = new int[g.unitTable.paths.length];
			for (int i = 0; i < g.unitTable.paths.length; i++) {
				// The loop count comes before the path's length byte.
				g.unitTable.loops[i] = in.readShort();
				g.unitTable.paths[i] = new short[in.readByte()];
				for (int j = 0; j < g.unitTable.paths[i].length; j++) {
					g.unitTable.paths[i][j] = in.readShort();
				}
			}
			g.pathAliases = new PathAliases();
			g.layout = new Layout();
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Stage " + e);
		}
		// The load bar starts from 0 here, even when /Stage failed partway.
		g.progress = 0;
	}

	/** The song /Stage names, until loadSounds hands it on. */
	private String song;

	/** The resource as a data stream; an IOException when it is missing. */
	private DataInputStream open(String name) throws IOException {
		java.io.InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			// getResourceAsStream returns null for a missing resource; this turns it into the
			// IOException the callers catch.
			throw new IOException("no " + name);
		}
		return new DataInputStream(in);
	}

	/** A short count, then that many image names. */
	private static Image[] readImages(DataInputStream in) throws IOException {
		Image[] images = new Image[in.readShort()];
		for (int i = 0; i < images.length; i++) {
			images[i] = image(in.readUTF());
		}
		return images;
	}

	/**
	 * A frame table of parts.length frames: per frame the image byte, the source rectangle and
	 * draw offset (shorts), the ticks it shows (short) and the move it makes (bytes dx, dy).
	 */
	private static void readFrames(DataInputStream in, short[][] parts, int[] ticks, Frame[] moves) throws IOException {
		for (int i = 0; i < parts.length; i++) {
			// Each part array needs 7 entries: the image index byte, then six shorts.
			parts[i][0] = in.readByte();
			for (int j = 1; j < 7; j++) {
				parts[i][j] = in.readShort();
			}
			ticks[i] = in.readShort();
			moves[i] = new Frame();
			moves[i].dx = in.readByte();
			moves[i].dy = in.readByte();
		}
	}

	/** A short count, then that many shorts. */
	private static int[] readShorts(DataInputStream in) throws IOException {
		return readIds(in, in.readShort());
	}

	/** count shorts; none when count is below 0. */
	private static int[] readIds(DataInputStream in, int count) throws IOException {
		// A negative count reads nothing and gives an empty array.
		int[] ids = new int[Math.max(0, count)];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readShort();
		}
		return ids;
	}
	/**
	 * The fight data /Fight (see make_fight.py): the game-over and level-up words; the fight's
	 * images, frames, animations and sprites (kept for finishUnits); the effect table; the hero's
	 * animation tables and skills; the AI profiles; the enemy templates; the spawn entries of the
	 * waves; the HUD's digit and portrait sprites.
	 */
	void loadEnemies() {
		GameState g = gameState;
		g.timing = new Timing();
		try {
			DataInputStream in = open("/Fight");
			g.gameOverText = in.readUTF();
			g.levelUpText = in.readUTF();
			fightImages = readImages(in);
			int n = in.readShort();
			// Seven entries per frame, as readFrames expects.
			fightFrames = new short[n][7];
			fightTicks = new int[n];
			fightMoves = new Frame[n];
			readFrames(in, fightFrames, fightTicks, fightMoves);
			n = in.readShort();
			fightAnims = new int[n][];
			fightSprites = new int[n][];
			// Per fight animation: width, height and loop count, then the sprite's offsetX,
			// offsetY and height, as finishUnits reads them.
			fightSizes = new short[n][6];
			for (int i = 0; i < n; i++) {
				fightSizes[i][0] = in.readShort();
				fightSizes[i][1] = in.readShort();
				fightSizes[i][2] = in.readByte();
				fightAnims[i] = readIds(in, in.readByte());
				fightSizes[i][3] = in.readShort();
				fightSizes[i][4] = in.readShort();
				fightSizes[i][5] = in.readShort();
				fightSprites[i] = readIds(in, in.readByte());
			}
			g.effects = new Effect[in.readShort()];
			for (int i = 0; i < g.effects.length; i++) {
				g.effects[i] = readEffect(in, i);
			}
			heroTables = readTables(in);
			// Per skill: two bytes and a short.
			g.skills = new short[in.readByte()][3];
			for (int i = 0; i < g.skills.length; i++) {
				g.skills[i][0] = in.readByte();
				g.skills[i][1] = in.readByte();
				g.skills[i][2] = in.readShort();
			}
			g.aiProfiles = new AiProfile[in.readByte()];
			for (int i = 0; i < g.aiProfiles.length; i++) {
				g.aiProfiles[i] = readProfile(in);
			}
			g.templates = new EnemyUnit[in.readByte()];
			for (int i = 0; i < g.templates.length; i++) {
				EnemyUnit e = g.templates[i] = new EnemyUnit(g);
				// Actor type 1 marks an enemy.
				e.actorType = 1;
				e.startFrame = in.readShort();
				e.behaviorIndex = in.readShort();
				e.dropCount = in.readShort();
				e.attack = in.readInt();
				short[][] tables = GameState.tablesOf(e);
				short[][] read = readTables(in);
				// Copies into the template's own tables, so they keep their identity.
				for (int k = 0; k < tables.length; k++) {
					System.arraycopy(read[k], 0, tables[k], 0, 4);
				}
			}
			g.spawnEntries = new ActorSpawn[in.readByte()];
			for (int i = 0; i < g.spawnEntries.length; i++) {
				ActorSpawn a = g.spawnEntries[i] = new ActorSpawn();
				a.mapId = in.readShort();
				a.templateIndex = in.readShort();
				a.x = in.readShort();
				a.y = in.readShort();
				a.state = in.readByte();
				a.delay = in.readShort();
				a.id = in.readShort();
			}
			g.digitIds = readIds(in, in.readByte());
			g.portraitIds = readIds(in, in.readByte());
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Fight " + e);
			// Without fight frames finishUnits skips the merge; other tables filled before the
			// failure stay.
			fightFrames = null;
		}
		// -1 means no enemy leads.
		g.leaderIndex = -1;
	}
	/**
	 * An effect: its frame count, lead object, next effect and objects; per object the animation,
	 * the flags (1 moves its owner, 2 spawns at random, 4 follows the hero), depth, start frame,
	 * duration, motion type, offset, steps and attack boxes (x, y, w, h, power per frame).
	 */
	private Effect readEffect(DataInputStream in, int id) throws IOException {
		Effect e = new Effect();
		e.frameCount = in.readShort();
		e.leadObject = in.readByte();
		e.next = in.readShort();
		e.objects = new MapObject[in.readByte()];
		for (int j = 0; j < e.objects.length; j++) {
			MapObject o = e.objects[j] = new MapObject();
			o.game = gameState;
			o.effectId = id;
			o.animation = in.readShort();
			int flags = in.readByte();
			// One flag byte: bit 1 moves the owner, bit 2 spawns at random, bit 4 follows the
			// hero; other bits are ignored.
			o.controlsOwner = (flags & 1) != 0;
			o.randomSpawn = (flags & 2) != 0;
			o.followsPlayer = (flags & 4) != 0;
			o.depth = in.readShort();
			o.startFrame = in.readShort();
			o.duration = in.readShort();
			o.motionType = in.readByte();
			o.offsetX = in.readShort();
			o.offsetY = in.readShort();
			// stepX and stepY have one count and the same length; steps are read as x, y pairs.
			o.stepX = new short[in.readByte()];
			o.stepY = new short[o.stepX.length];
			for (int k = 0; k < o.stepX.length; k++) {
				o.stepX[k] = in.readShort();
				o.stepY[k] = in.readShort();
			}
			o.frameCount = in.readByte();
			o.frames = new Frame[in.readByte()];
			for (int k = 0; k < o.frames.length; k++) {
				Frame f = o.frames[k] = new Frame();
				f.x = in.readShort();
				f.y = in.readShort();
				f.w = in.readShort();
				f.h = in.readShort();
				f.power = in.readShort();
			}
		}
		return e;
	}
	/** 15 animation tables of four facings (up, down, left, right), in Enemy's order. */
	private static short[][] readTables(DataInputStream in) throws IOException {
		short[][] tables = new short[15][4];
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 4; j++) {
				tables[i][j] = in.readShort();
			}
		}
		return tables;
	}
	/** An AI profile: sight, leash and wander ranges, its rules, and the pause ticks per state. */
	private static AiProfile readProfile(DataInputStream in) throws IOException {
		AiProfile p = new AiProfile();
		p.sightRange = in.readShort();
		p.leashRange = in.readShort();
		p.wanderRange = in.readShort();
		int n = in.readByte();
		p.stateIds = new int[n];
		p.minDistance = new int[n];
		p.maxDistance = new int[n];
		p.maxHealthPct = new int[n];
		p.weights = new int[n][];
		p.actions = new byte[n][];
		for (int i = 0; i < n; i++) {
			p.stateIds[i] = in.readByte();
			p.minDistance[i] = in.readShort();
			p.maxDistance[i] = in.readShort();
			p.maxHealthPct[i] = in.readShort();
			p.weights[i] = new int[in.readByte()];
			p.actions[i] = new byte[p.weights[i].length];
			for (int j = 0; j < p.weights[i].length; j++) {
				p.weights[i][j] = in.readShort();
				p.actions[i][j] = in.readByte();
			}
		}
		p.pauseTicks = readIds(in, in.readByte());
		return p;
	}
	/**
	 * The triggers /Events: a short count, then per trigger the shorts map, actor index, start,
	 * progress and end script and the three event values.
	 */
	void loadEvents() {
		try {
			DataInputStream in = open("/Events");
			gameState.triggers = new Trigger[in.readShort()];
			for (int i = 0; i < gameState.triggers.length; i++) {
				Trigger t = gameState.triggers[i] = new Trigger();
				t.mapId = in.readShort();
				t.actorIndex = in.readShort();
				t.startScript = in.readShort();
				t.progressScript = in.readShort();
				t.endScript = in.readShort();
				t.startValue = in.readShort();
				t.progressValue = in.readShort();
				t.endValue = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Events " + e);
			// An empty trigger list on failure, so callers that loop over it find nothing.
			gameState.triggers = new Trigger[0];
		}
	}
	/**
	 * The items a fallen enemy drops, /Items: a byte count, then per kind (0 refills HP, 1 the
	 * fight gauge) the fight sprite of its orb.
	 */
	void loadItems() {
		try {
			DataInputStream in = open("/Items");
			gameState.dropSprites = readIds(in, in.readByte());
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Items " + e);
			// Two kinds, both sprite 0, when /Items is missing.
			gameState.dropSprites = new int[2];
		}
	}
	/**
	 * Rebuilds the occupancy layers of the loaded map from its actors: each cell holds the index
	 * of the actor standing on it, or -1.
	 */
	void loadLayers() {
		GameState g = gameState;
		// Needs a loaded map with actors and a positive size.
		if (g.actors == null || g.gridWidth <= 0 || g.gridHeight <= 0) {
			return;
		}
		// One grid per layer, cell index row * gridWidth + col: with gridWidth 20, row 3 col 5 is
		// 65.
		g.occupancy = new short[g.layerCount][g.gridWidth * g.gridHeight];
		for (int l = 0; l < g.layerCount; l++) {
			GameState.fill(g.occupancy[l], (short) -1);
		}
		for (int i = 0; i < g.actors.length; i++) {
			Unit u = g.actors[i];
			// When two actors share a cell and layer, the later index wins. Indices are stored as
			// shorts.
			g.occupancy[u.layer][u.row * g.gridWidth + u.col] = (short) i;
		}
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
	void loadTasks() {
		try {
			DataInputStream in = open("/Task");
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
	/**
	 * Reads map /Map&lt;id&gt; (id -1 is the current map, currentMap): the shorts width and height, the
	 * layer count byte, a ground frame id byte per cell (-1 none), a wall byte per cell (1 blocks),
	 * the actors (shorts id and type, bytes layer, row, column and visible, short event value) and
	 * the bossLinks pairs.
	 */
	void loadMap(int id) {
		GameState g = gameState;
		// A negative id means the current map.
		if (id < 0) {
			id = g.currentMap;
		}
		try {
			DataInputStream in = open("/Map" + id);
			g.gridWidth = in.readShort();
			g.gridHeight = in.readShort();
			g.mapCols = g.gridWidth;
			g.layerCount = in.readByte();
			int cells = g.gridWidth * g.gridHeight;
			g.ground = new short[cells];
			for (int i = 0; i < cells; i++) {
				// Bytes keep their sign, so -1 stays "no ground frame".
				g.ground[i] = in.readByte();
			}
			g.walls = new short[cells];
			for (int i = 0; i < cells; i++) {
				g.walls[i] = in.readByte();
			}
			g.actors = new Unit[in.readShort()];
			for (int i = 0; i < g.actors.length; i++) {
				Unit u = g.actors[i] = new Unit();
				u.id = in.readShort();
				// Each actor gets its own copy of its type, so changing one actor's type state
				// leaves the shared prototype alone.
				u.type = new ActorType(g.actorTypes[in.readShort()]);
				u.layer = in.readByte();
				u.row = in.readByte();
				u.col = in.readByte();
				u.visible = in.readByte() == 1;
				u.eventValue = in.readShort();
				// Pixel position is the top left of the cell.
				u.x = (short) (u.col * g.cellWidth);
				u.y = (short) (u.row * g.cellHeight);
				u.width = g.cellWidth;
				u.height = g.cellHeight;
			}
			g.bossLinks = new int[in.readShort()][2];
			for (int i = 0; i < g.bossLinks.length; i++) {
				g.bossLinks[i][0] = in.readShort();
				g.bossLinks[i][1] = in.readShort();
			}
			// The story step is read after the bossLinks pairs.
			g.level = in.readByte();
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Map" + id + " " + e);
		}
		// currentMap takes id even when the read failed, and the tracked list and overlays are
		// reset either way.
		g.currentMap = id;
		g.trackedActors = new int[0];
		g.overlayIds = null;
		g.progress = Math.max(g.progress, 60);
	}
	/** Reads slot 0's summary for the load panels and the title: its values, name and level. */
	void loadProfile() {
		SaveData data = SaveData.read(0);
		gameState.saveData = data != null ? data : new SaveData();
		gameState.saveSlots = new String[] {"空存档"};
		gameState.saveLevels = new int[1];
		gameState.hasSave = false;
		// A non-zero values[1] is the saved hero level.
		if (gameState.saveData.values[1] != 0) {
			loadLevel(gameState.saveData.values[1]);
		}
	}
	/**
	 * The scripts /Scripts: a short count, then per script its start conditions (see
	 * make_stage.py) and its code, byte, short, int and UTF string streams, each after a short
	 * length. Script i is context i; the done states of scripts already run are kept.
	 */
	void loadScripts() {
		GameState g = gameState;
		try {
			DataInputStream in = open("/Scripts");
			int n = in.readShort();
			g.contexts = new ScriptContext[n];
			g.scriptIndex = new int[n];
			for (int i = 0; i < n; i++) {
				ScriptContext c = g.contexts[i] = new ScriptContext();
				c.id = i;
				g.scriptIndex[i] = i;
				c.requiredState = in.readShort();
				c.areaMap = in.readShort();
				c.requiredX = in.readShort();
				c.requiredY = in.readShort();
				c.width = in.readShort();
				c.height = in.readShort();
				c.requiredDoneCount = in.readShort();
				// A negative count reads no ids, but the count itself is kept.
				c.doneIds = readIds(in, c.requiredDoneCount);
				c.requiredUnstartedCount = in.readShort();
				c.unstartedIds = readIds(in, c.requiredUnstartedCount);
				c.requiredMap = in.readShort();
				c.excludedMapCount = in.readShort();
				c.excludedMaps = readIds(in, c.excludedMapCount);
				c.requiredItemCount = in.readShort();
				// Negative counts give empty lists here too.
				c.itemIds = new short[Math.max(0, c.requiredItemCount)];
				c.itemCounts = new int[c.itemIds.length];
				for (int j = 0; j < c.itemIds.length; j++) {
					c.itemIds[j] = in.readShort();
					c.itemCounts[j] = in.readInt();
				}
				c.requiredLimitCount = in.readShort();
				c.limitItemIds = new short[Math.max(0, c.requiredLimitCount)];
				c.itemLimits = new int[c.limitItemIds.length];
				for (int j = 0; j < c.limitItemIds.length; j++) {
					c.limitItemIds[j] = in.readShort();
					c.itemLimits[j] = in.readInt();
				}
				c.requiredPlayer = in.readShort();
				c.triggerValue = in.readShort();
				c.requiredCheck = in.readShort();
				c.requiredCheckAlt = in.readShort();
				c.altValue = in.readShort();
				c.requiredTrigger = in.readShort();
				c.nearMap = in.readShort();
				c.nearActor = in.readShort();
				c.statCount = in.readShort();
				c.statIds = new short[Math.max(0, c.statCount)];
				c.statOps = new short[c.statIds.length];
				c.statValues = new int[c.statIds.length];
				for (int j = 0; j < c.statIds.length; j++) {
					c.statIds[j] = in.readShort();
					c.statOps[j] = in.readShort();
					c.statValues[j] = in.readInt();
				}
				c.pressKey = in.readByte();
				c.releaseKey = in.readByte();
				c.code = new byte[in.readShort()];
				in.readFully(c.code);
				c.bytes = new byte[in.readShort()];
				in.readFully(c.bytes);
				c.shorts = new short[in.readShort()];
				for (int j = 0; j < c.shorts.length; j++) {
					c.shorts[j] = in.readShort();
				}
				c.ints = new int[in.readShort()];
				for (int j = 0; j < c.ints.length; j++) {
					c.ints[j] = in.readInt();
				}
				c.strings = new StringBuffer[in.readShort()];
				for (int j = 0; j < c.strings.length; j++) {
					c.strings[j] = new StringBuffer(in.readUTF());
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Scripts " + e);
			// Empty lists on failure, so the done list below still has a length to size from.
			g.contexts = new ScriptContext[0];
			g.scriptIndex = new int[0];
		}
		// The done list only grows, copying earlier states, so scripts already run stay done when
		// /Scripts is read again.
		if (g.scriptDone == null || g.scriptDone.length < g.contexts.length) {
			byte[] done = new byte[g.contexts.length];
			if (g.scriptDone != null) {
				System.arraycopy(g.scriptDone, 0, done, 0, g.scriptDone.length);
			}
			g.scriptDone = done;
		}
		g.progress = Math.max(g.progress, 40);
	}
	/** The field song named in /Stage plays once the stage is on. */
	void loadSounds() {
		// Without a new song, the previous default song plays.
		if (song != null) {
			gameState.defaultSong = song;
		}
		// The default also plays when this load brought no song.
		gameState.songName = gameState.defaultSong;
	}
	/**
	 * The field's images and frames /Frames: the image names; per frame the image, the source
	 * rectangle, the draw offset, the ticks it shows and the move it makes; per animation its size,
	 * loop count (-1 forever) and frame ids; per sprite its offsets, height and frame ids; per
	 * portrait its image.
	 */
	void loadTextures() {
		GameState g = gameState;
		try {
			DataInputStream in = open("/Frames");
			g.frameImages = readImages(in);
			int n = in.readShort();
			g.frameParts = new short[n][7];
			g.frameDurations = new int[n];
			g.frameOffsets = new Frame[n];
			readFrames(in, g.frameParts, g.frameDurations, g.frameOffsets);
			AnimationTable a = g.animations = new AnimationTable();
			n = in.readShort();
			a.frames = new short[n][];
			a.widths = new short[n];
			a.heights = new short[n];
			a.loopCounts = new byte[n];
			for (int i = 0; i < n; i++) {
				a.widths[i] = in.readShort();
				a.heights[i] = in.readShort();
				a.loopCounts[i] = in.readByte();
				a.frames[i] = new short[in.readByte()];
				for (int j = 0; j < a.frames[i].length; j++) {
					a.frames[i][j] = in.readShort();
				}
			}
			SpriteTable s = g.spriteTable = new SpriteTable();
			n = in.readShort();
			s.frames = new short[n][];
			s.offsetX = new int[n];
			s.offsetY = new int[n];
			s.height = new int[n];
			for (int i = 0; i < n; i++) {
				s.offsetX[i] = in.readShort();
				s.offsetY[i] = in.readShort();
				s.height[i] = in.readShort();
				s.frames[i] = new short[in.readByte()];
				for (int j = 0; j < s.frames[i].length; j++) {
					s.frames[i][j] = in.readShort();
				}
			}
			PortraitTable p = g.portraits = new PortraitTable();
			n = in.readShort();
			p.images = new Image[n][1];
			p.widths = new short[n];
			p.heights = new short[n];
			for (int i = 0; i < n; i++) {
				// Portraits are drawn from the frame images, by a byte index; a missing image
				// gives width and height 0.
				p.images[i][0] = g.frameImages[in.readByte()];
				p.widths[i] = (short) (p.images[i][0] != null ? p.images[i][0].getWidth() : 0);
				p.heights[i] = (short) (p.images[i][0] != null ? p.images[i][0].getHeight() : 0);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("error at /Frames " + e);
		}
		g.progress = Math.max(g.progress, 50);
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
		// 0 means the font has not been measured yet.
		if (gameState.fontHeight == 0) {
			gameState.fontHeight = gameState.font.getHeight();
		}
		// the text panel of showTaskDialog holds 180 pixels of lines fontHeight + 2 apart
		gameState.visibleLineCount = 180 / (gameState.fontHeight + 2);
		// Slot 0 is read once; later calls keep the summary already made.
		if (gameState.saveSlots == null) {
			loadProfile();
		}
	}
	/** Makes the field's painters and run-time lists exist before the stage data comes in. */
	void prepare() {
		GameState g = gameState;
		if (g.battleRenderer == null) {
			g.battleRenderer = new BattleRenderer(g);
		}
		// The log of actor changes is made only once, so it survives map loads.
		if (g.entries == null) {
			g.entries = new Vector();
		}
		if (g.trackedActors == null) {
			g.trackedActors = new int[0];
		}
		g.progress = Math.max(g.progress, 10);
	}
	/**
	 * Rebuilds the walk map from the map's walls and the footprints of the visible kind-1 actors
	 * on the object layer 2.
	 */
	void prepareTiles() {
		GameState g = gameState;
		if (g.walls == null) {
			return;
		}
		g.walkMap = new short[g.walls.length];
		// A copy, so footprints never change the map's own walls.
		System.arraycopy(g.walls, 0, g.walkMap, 0, g.walls.length);
		for (int i = 0; i < g.actors.length; i++) {
			Unit u = g.actors[i];
			// Only visible actors on layer 2 whose type has kind 1 leave a footprint.
			if (!u.visible || u.layer != 2 || u.type.kind != 1) {
				continue;
			}
			SpriteInfo s = g.spriteInfos[u.type.spriteIndex];
			for (int r = 0; r < s.tileRows; r++) {
				for (int c = 0; c < s.tileCols; c++) {
					// The footprint's bottom-right tile sits on the actor's cell: a 2 by 3
					// footprint at row 5, col 7 covers rows 4 to 5 and cols 5 to 7.
					int row = u.row - s.tileRows + r + 1;
					int col = u.col - s.tileCols + c + 1;
					// Tiles off the grid are dropped.
					if (row >= 0 && col >= 0 && row < g.gridHeight && col < g.gridWidth) {
						// Footprint values replace the wall values, including 0.
						g.walkMap[row * g.gridWidth + col] = (short) s.tiles[r][c];
					}
				}
			}
		}
		g.progress = Math.max(g.progress, 90);
	}
	int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}
	/** An int count, then that many ints. */
	static int[] readIntArray(DataInputStream in) throws IOException {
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
	/**
	 * Fresh bounds for the loaded map: moves, the hero and the camera stay inside it, and no move
	 * order is pending.
	 */
	void reset() {
		GameState g = gameState;
		int w = g.gridWidth * g.cellWidth;
		int h = g.gridHeight * g.cellHeight;
		g.clampMinX = 0;
		g.clampMinY = 0;
		g.clampMaxX = w;
		g.clampMaxY = h;
		g.minScrollX = 0;
		g.minScrollY = 0;
		// The scroll bounds start at the full map size, and the defaults keep them for later
		// resets.
		g.maxScrollX = g.defaultScrollX = w;
		g.maxScrollY = g.defaultScrollY = h;
		g.actorCount = 0;
		// No move order slot stays active.
		for (int i = 0; g.targetActive != null && i < g.targetActive.length; i++) {
			g.targetActive[i] = false;
		}
	}
	/** Brings back the enemy of spawn entry id, standing at its post. */
	void spawnUnit(int id) {
		GameState g = gameState;
		// Every entry with the id spawns a unit; with no match, enemies stay unchanged.
		for (int i = 0; i < g.spawnEntries.length; i++) {
			if (g.spawnEntries[i].id == id) {
				// A copy of the template, so each spawned unit keeps its own state.
				EnemyUnit e = new EnemyUnit(g.templates[g.spawnEntries[i].templateIndex]);
				e.placeAtSpawn(g.spawnEntries[i], 1, true);
				// The array grows by one for each unit spawned.
				EnemyUnit[] all = new EnemyUnit[g.enemies.length + 1];
				System.arraycopy(g.enemies, 0, all, 0, g.enemies.length);
				all[g.enemies.length] = e;
				g.enemies = all;
			}
		}
	}
	/** The parts loaded again come into play: every actor shows its frame and the view is set again. */
	void start() {
		gameState.rebuildMap();
	}
}
