public class DialogBox {
	int animFrame;
	int animLoop;
	boolean closable;
	StringBuffer[] colorCodes;
	int[] colorStarts;
	short[] cols;
	Object content;
	int cursor;
	int cursorEnd;
	int defaultTextColor;
	boolean eventPending;
	short[] extraA;
	short[] extraB;
	int frames;
	GameState game;
	int height;
	int lastSpeaker;
	boolean leftAligned;
	int lineCount;
	int[] lineOptions;
	StringBuffer[] lines;
	int mode;
	int openState;
	int page;
	short[] pageEvents;
	int pending;
	int pointerSide;
	short[] portraitIds;
	int portraitSide;
	byte[] portraitTypes;
	short[] rows;
	int selectedLine;
	int shownChars;
	byte[] sources;
	short[] speakerMaps;
	short[] speakers;
	int style;
	short[] targets;
	int textColor;
	StringBuffer[] texts;
	byte[] updateA;
	byte[] updateB;
	boolean visible;
	int width;
	int x;
	int y;
	void nextOption() {
		
	}
	void previousOption() {
		
	}
	int selectedScript() {
		return 0;
	}
	void show(int a0, int a1, int a2, int a3, int a4, int a5, boolean a6) {
		
	}
	void updatePage() {
		
	}
	DialogBox(GameState a0) {
	}
}
