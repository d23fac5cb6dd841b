/*
 * Measures the small plain system font when constructed: the width of an ASCII glyph and a CJK
 * glyph, and the line height. The measured widths are also kept as defaults beside the working
 * copies.
 */
import javax.microedition.lcdui.Font;

public class TextMetrics {

	public byte platform = 0;
	int offsetX = 0;
	int offsetY = 0;
	int cellWidth = 24;
	int cellHeight = 24;
	private int asciiWidth = 7;
	int cjkWidth = 2 * asciiWidth;
	int lineHeight = (2 * asciiWidth);
	Font font = null;
	int padding = 4;
	int defaultAsciiWidth = asciiWidth;
	int defaultCjkWidth = asciiWidth;
	int spacing = 1;

	public TextMetrics() {
		font =
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);

		asciiWidth = font.stringWidth("A");
		cjkWidth = font.stringWidth("国");
		lineHeight = font.getHeight();
		// Rounds an odd line height up to even, so 13 becomes 14.
		if (lineHeight % 2 == 1) {
			++lineHeight;
		}
		defaultAsciiWidth = asciiWidth;
		defaultCjkWidth = cjkWidth;
	}

}
