/** For units of movement kind 2: the path id that each alias stands for. */
public class PathAliases {
	/**
	 * Starts empty, not null, so its length can be read before anything is loaded.
	 */
	short[] targets = new short[0];
}
