import javax.microedition.lcdui.Image;

public class PortraitTable {
	short[] heights;
	Image[][] images;
	short[] widths;
}
