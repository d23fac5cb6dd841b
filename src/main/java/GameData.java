/**
 * Holds per-game text and tables; each of the three level arrays has 26 entries.
 */
public final class GameData {

	public String title = "";
	public int[] levelCounts = new int[26];
	public int[] levelValues = new int[26];
	public int[] levelFlags =
			new int[26];
	int maxNameLength = 8;
	public String hint = "";
	public String[] names = new String[4];
	public String[] labels = new String[2];
	public String message = "";
	public int[] tiles = null;
	public int[] extraTiles = null;
	public int[] flags = null;
}
