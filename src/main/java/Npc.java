/** One stance of the hero; slots[0].id is the script value that switches to it. */
public class Npc {
	/**
	 * slots[0] must exist for the stance to be switched to.
	 */
	Slot[] slots;
}
