/** A task of the task page: shown while story counter `counter` holds `value`. */
public class Task {
	String description;
	String name;
	/** The story counter that tells when the task is current, and the value it must hold. */
	int counter;
	/**
	 * The task is current while counters[counter] equals this value.
	 */
	int value;
}
