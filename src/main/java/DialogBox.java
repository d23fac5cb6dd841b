import java.util.Vector;

/**
 * The dialog box of scene 403. Script opcode 0x00 fills one entry per page (texts with the
 * speaker's map and actor in speakerMaps/speakers, the portrait in portraitTypes/portraitIds, a
 * page event in pageEvents), updatePage lays the current page out into lines, and the game paints
 * it with a typewriter reveal of shownChars characters. Page text may hold "{rrggbb}" to switch
 * the colour and "\n" to break a line; a line that starts with "[n]" is an option that runs
 * script n when chosen.
 */
public class DialogBox {
	int animFrame;
	int animLoop;
	boolean closable;
	StringBuffer[] colorCodes;
	int[] colorStarts;
	/** The text of the page on show, null while the box is closed. */
	Object content;
	/** Characters revealed so far, and the page's character count. */
	int cursor;
	int cursorEnd;
	int defaultTextColor = 0xffffff;
	boolean eventPending;
	short[] eventValues;
	/** Frames the box has been open. */
	int frames;
	GameState game;
	int height;
	int lastSpeaker;
	boolean leftAligned;
	int lineCount;
	int[] lineOptions = new int[0];
	StringBuffer[] lines = new StringBuffer[0];
	/** The style the script asked for: 0 a bubble over the speaker, 1 at the bottom, 2 centred. */
	int mode;
	int openState;
	int page;
	short[] pageEvents;
	int pending;
	int pointerSide;
	short[] portraitIds;
	int portraitSide;
	byte[] portraitTypes;
	int selectedLine = -1;
	int shownChars;
	short[] speakerMaps;
	short[] speakers;
	int style;
	int textColor;
	StringBuffer[] texts;
	byte[] updateA;
	byte[] updateB;
	boolean visible;
	int width;
	int x;
	int y;

	DialogBox(GameState game) {
		this.game = game;
		// The margins are set only while unset, so a value the game already holds is kept.
		if (game.textMarginX == 0) {
			game.textMarginX = 8;
			game.textMarginY = 6;
		}
	}

	/**
	 * Shows the page the page number points at. Past the last page the box closes and play goes
	 * back to scene 401; the last page's options stay readable for selectedScript.
	 */
	void updatePage() {
		if (texts == null) {
			return;
		}
		if (page < 0) {
			page = 0;
		}
		if (page >= texts.length) {
			close();
			return;
		}
		boolean opening = content == null;
		// On opening, the last speaker is this page's own. On later pages it is the previous
		// page's, with page 0 clamped so page - 1 never goes below 0.
		lastSpeaker = opening ? speakers[page] : speakers[Math.max(0, page - 1)];
		openState = opening ? 0 : 1;
		content = texts[page];
		style = mode;
		portraitSide = speakers[page] >= 0 ? 1 : 0;
		pointerSide = 0;
		eventPending = true;
		animFrame = 0;
		animLoop = 0;
		// The cursor is not reset here, so the reveal picks up from the characters already
		// counted.
		shownChars = cursor;
		width = game.viewWidth - 16;
		layout(texts[page].toString());
		// Worked example: margin 6, 3 lines, line height 12 and gap 2 give 12 + 3 * 14 = 54.
		height = (game.textMarginY << 1) + lineCount * (game.lineHeight + game.lineGap);
		x = (game.viewWidth - width) >> 1;
		if (style == 1) {
			y = game.viewHeight - height - game.lineHeight - 8;
		} else if (style == 2 || speakers[page] < 0) {
			y = (game.viewHeight - height) >> 1;
		} else {
			// The bubble sits 16 px above the speaker's screen y. It is clamped at 0 so a speaker
			// near the top keeps the box on screen.
			y = Math.max(0, game.actors[speakers[page]].y - game.cameraY - height - 16);
		}
		visible = true;
	}

	/** Closes the box and returns to free play. */
	private void close() {
		visible = false;
		content = null;
		texts = null;
		page = 0;
		cursor = 0;
		cursorEnd = 0;
		shownChars = 0;
		frames = 0;
		game.sceneId = 401;
	}

	/** One typewriter step: one more character of the page shows. */
	void advance() {
		if (content != null && cursor < cursorEnd) {
			cursor++;
		}
		shownChars = cursor;
	}

	/** Splits the page text into lines that fit the box, with its colour codes and options. */
	private void layout(String text) {
		Vector lineList = new Vector();
		Vector optionList = new Vector();
		Vector codes = new Vector();
		Vector starts = new Vector();
		int maxWidth = width - (game.textMarginX << 1);
		StringBuffer line = new StringBuffer();
		int option = -1;
		int total = 0;
		boolean lineStart = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int end;
			// An option tag counts only at the start of a line, so "[3]Go" gives option 3.
			// Integer.parseInt throws on anything in the brackets that is not an integer.
			if (lineStart && c == '[' && (end = text.indexOf(']', i)) > i) {
				option = Integer.parseInt(text.substring(i + 1, end));
				i = end;
				lineStart = false;
				continue;
			}
			lineStart = false;
			if (c == '{' && (end = text.indexOf('}', i)) > i) {
				codes.addElement(new StringBuffer(text.substring(i + 1, end)));
				// A colour start is counted in shown characters, with codes, tags and line breaks
				// left out, so it lines up with cursor.
				starts.addElement(new Integer(total + line.length()));
				i = end;
				continue;
			}
			// A line breaks when adding c would pass maxWidth. The length check keeps a character
			// wider than the box from making an empty line.
			if (c == '\n' || line.length() > 0 && game.textWidth(line.toString() + c) > maxWidth) {
				lineList.addElement(line);
				optionList.addElement(new Integer(option));
				total += line.length();
				line = new StringBuffer();
				option = -1;
				// Only a "\n" begins a new logical line, so a line made by wrapping cannot start
				// an option.
				lineStart = c == '\n';
				if (c == '\n') {
					continue;
				}
			}
			line.append(c);
		}
		// The last line is always kept, even when empty, so lineCount is at least 1 (an empty page
		// gives one empty line).
		lineList.addElement(line);
		optionList.addElement(new Integer(option));
		total += line.length();
		lineCount = lineList.size();
		lines = new StringBuffer[lineCount];
		lineOptions = new int[lineCount];
		selectedLine = -1;
		for (int i = 0; i < lineCount; i++) {
			lines[i] = (StringBuffer) lineList.elementAt(i);
			lineOptions[i] = ((Integer) optionList.elementAt(i)).intValue();
			// The first option line starts highlighted. With no option line, selectedLine stays
			// -1.
			if (selectedLine < 0 && lineOptions[i] >= 0) {
				selectedLine = i;
			}
		}
		colorCodes = null;
		colorStarts = null;
		if (codes.size() > 0) {
			colorCodes = new StringBuffer[codes.size()];
			colorStarts = new int[codes.size()];
			for (int i = 0; i < colorCodes.length; i++) {
				colorCodes[i] = (StringBuffer) codes.elementAt(i);
				colorStarts[i] = ((Integer) starts.elementAt(i)).intValue();
			}
		}
		// The typewriter end is the count of shown characters only. advance stops there.
		cursorEnd = total;
	}

	/** Moves the highlight to the next option line, if there is one. */
	void nextOption() {
		for (int i = selectedLine + 1; i < lineCount; i++) {
			if (lineOptions[i] >= 0) {
				selectedLine = i;
				return;
			}
		}
	}

	/** Moves the highlight to the previous option line, if there is one. */
	void previousOption() {
		for (int i = selectedLine - 1; i >= 0; i--) {
			if (lineOptions[i] >= 0) {
				selectedLine = i;
				return;
			}
		}
	}

	/** The script of the highlighted option, -1 when the page had none. */
	int selectedScript() {
		return selectedLine >= 0 && selectedLine < lineOptions.length ? lineOptions[selectedLine] : -1;
	}
}
