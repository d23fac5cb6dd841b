/**
 * An action of an actor: frameCount frames; objects are its parts, and objects[leadObject] is the
 * body, whose animation the actor plays and whose frames carry the body's attack boxes. next is
 * the effect the action chains to when it ends (-1: back to standing).
 */
public class Effect {
	int frameCount;
	int leadObject;
	MapObject[] objects;
	/**
	 * -1 sends the actor back to standing when the action ends.
	 */
	int next = -1;
}
