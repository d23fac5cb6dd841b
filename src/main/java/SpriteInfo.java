/**
 * The grid footprint of an actor's sprite: the codes it writes into the walk map (1 blocks), with
 * its bottom-right corner on the actor's cell, and the pixel offset used when rounding into a cell.
 */
public class SpriteInfo {
	int offsetX;
	int offsetY;
	int tileCols;
	int tileRows;
	/**
	 * The codes of the footprint; a 1 blocks its cell in the walk map.
	 */
	int[][] tiles;
}
