/**
 * A profession from /Profession: per attribute of /Att, the value at level 1 and the weight it
 * grows by per level.
 */
public class Profession {
	/**
	 * values and weights have one entry per attribute, in the order of /Att.
	 */
	int[] values;
	int[] weights;
}
