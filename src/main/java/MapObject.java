/**
 * A part of an effect (see Effect): a template in the effect table, or a copy spawned on an actor
 * when the effect reaches startFrame. It plays animation at offsetX/offsetY from its spawn point,
 * moves by stepX/stepY (motionType 1: every frame by the first step, 2: step by step, 0: not at
 * all) for duration frames, and lies behind (depth < 0) or in front of (depth > 0) the actor; a
 * depth (kind) of -100 makes it a marker drawn on its cell (tileX, tileY). frames are its attack
 * boxes. A part that controlsOwner moves the actor instead of itself.
 */
public class MapObject {
	int animation;
	boolean controlsOwner;
	int depth;
	int duration;
	int dx;
	int dy;
	int effectId;
	byte elapsed;
	boolean finished;
	boolean followsPlayer;
	byte frame;
	int frameCount;
	int frameIndex;
	Frame[] frames;
	GameState game;
	int kind;
	byte loop;
	int motionType;
	int offsetX;
	int offsetY;
	boolean randomSpawn;
	boolean skipFrame;
	int spriteId;
	int startFrame;
	short[] stepX;
	short[] stepY;
	int tick;
	byte tileColumn;
	byte tileRow;
	int tileX;
	int tileY;
	int tx;
	int ty;
	int x;
	int y;

	MapObject() {
	}

	/** A fresh copy of a template part, not started: frame, loop and tick at 0. */
	MapObject(MapObject template) {
		animation = template.animation;
		spriteId = template.animation;
		controlsOwner = template.controlsOwner;
		depth = template.depth;
		kind = template.depth;
		duration = template.duration;
		effectId = template.effectId;
		followsPlayer = template.followsPlayer;
		frameCount = template.frameCount;
		// frames, stepX and stepY are shared with the template, not copied, so changing their
		// contents on a copy changes every copy.
		frames = template.frames;
		game = template.game;
		motionType = template.motionType;
		offsetX = template.offsetX;
		offsetY = template.offsetY;
		tx = template.offsetX;
		ty = template.offsetY;
		randomSpawn = template.randomSpawn;
		startFrame = template.startFrame;
		stepX = template.stepX;
		stepY = template.stepY;
	}

	/** Puts the part at a world position, on the cell under it. */
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		dx = x;
		dy = y;
		// Integer division rounds down to the cell: with cellWidth 24, x 50 gives column 2. The
		// byte cast holds row and column in -128..127.
		tileRow = (byte) (y / game.cellHeight);
		tileColumn = (byte) (x / game.cellWidth);
		tileY = tileRow;
		tileX = tileColumn;
	}
}
