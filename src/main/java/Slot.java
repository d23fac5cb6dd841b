/** A script value bound to a stance. */
public class Slot {
	/**
	 * Compared with script values to choose the stance.
	 */
	int id;
}
