/**
 * An actor of the current map: an NPC, a door, a sign or any object drawn on a layer. x and y are
 * its world position (the top left of its cell), dx and dy where its frame is drawn.
 */
public class Unit {
	boolean animating;
	byte col;
	short eventValue;
	boolean finished;
	/** The id scripts use; ScriptRunner.findActorIndex turns it into an index. */
	int id;
	byte layer;
	byte row;
	boolean spawned;
	ActorType type;
	boolean visible;
	/**
	 * The types bound the range: x and y up to 32767, row and col up to 127.
	 */
	short x;
	short y;
	int width;
	int height;
	/** The frame id drawn for it. */
	byte frame;
	int dx;
	int dy;
	/**
	 * -1 until a badge sprite is set.
	 */
	int badgeSprite = -1;
}
