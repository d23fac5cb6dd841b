public class SpriteInfo {
	int offsetX;
	int offsetY;
	int tileCols;
	int tileRows;
	int[][] tiles;
}
