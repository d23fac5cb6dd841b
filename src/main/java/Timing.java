/** The game's timing: the clock the fights count respawn delays on. */
public class Timing {
	/**
	 * Made together with the Timing object, so it is never null at first.
	 */
	Clock clock = new Clock();
}
