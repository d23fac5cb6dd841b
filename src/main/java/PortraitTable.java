import javax.microedition.lcdui.Image;

/** Still dialog portraits: images[id][0] with its width and height. */
public class PortraitTable {
	short[] heights;
	/**
	 * Only the first image of each id is used; widths and heights share its index.
	 */
	Image[][] images;
	short[] widths;
}
