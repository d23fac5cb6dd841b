/**
 * A plain data holder with no logic: a short array per entry, plus height and x/y offset arrays.
 */
public class SpriteTable {
	short[][] frames;
	int[] height;
	int[] offsetX;
	int[] offsetY;
}
