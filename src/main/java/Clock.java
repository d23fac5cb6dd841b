/** The game clock: delta is the time in milliseconds between the last two ticks. */
public class Clock {
	int delta;
	private long last;

	/** Measures the time since the previous tick. */
	void tick() {
		long now = System.currentTimeMillis();
		// The first tick reports 0, since there is no earlier time to measure from.
		delta = last == 0 ? 0 : (int) (now - last);
		last = now;
	}
}
