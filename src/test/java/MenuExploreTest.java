import org.junit.Test;

public class MenuExploreTest {
	@Test
	public void explore() {
		final GameHarness h = GameHarness.title();
		h.game.player = new Player(h.game);
		h.game.state = 600;
		h.game.menuState = -2;
		GameHarness.sleep(300);
		System.out.println("menuState " + h.game.menuState + " renderer " + h.game.menuRenderer + " alive " + h.midlet.canvas.gameThread.isAlive());
		h.press(GameHarness.DOWN);
		System.out.println("cursor " + h.game.mainCursor);
		h.press(GameHarness.FIRE);
		System.out.println("after fire menuState " + h.game.menuState);
		h.press(GameHarness.RIGHT_SOFT);
		h.press(GameHarness.DOWN);
		h.press(GameHarness.DOWN);
		h.press(GameHarness.FIRE);
		System.out.println("after fire menuState " + h.game.menuState + " sub " + h.game.subState + " subCursor " + h.game.subCursor);
		h.press(GameHarness.DOWN);
		System.out.println("subCursor " + h.game.subCursor);
		h.press(GameHarness.FIRE);
		System.out.println("sub " + h.game.subState + " lines " + h.game.lineCount + " vis " + h.game.visibleLineCount);
		h.press(GameHarness.DOWN);
		System.out.println("first " + h.game.firstVisibleLine + " alive " + h.midlet.canvas.gameThread.isAlive());
	}
}
