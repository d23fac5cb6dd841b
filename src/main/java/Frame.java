/**
 * One frame of a fight animation: how far the frame moves its owner (dx, dy) and, when w is
 * above 0, the attack box it strikes with (x, y, w, h from the owner's foot point) and its power
 * in percent of the owner's attack.
 */
public class Frame {
	byte dx;
	byte dy;
	short x;
	short y;
	short w;
	short h;
	/**
	 * A box hits at full attack unless set otherwise. Above 100, the damage shows in large digits.
	 */
	short power = 100;
}
