import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The canvas's menus and text screens.
 */
public class MenuTest {

	@Before
	public void wipe() throws Exception {
		Harness.wipeSaves();
	}

	private static boolean[] cleared() throws Exception {
		return (boolean[]) Harness.get(TankGameCanvas.class, "levelCleared");
	}

	/** With a save, New game asks first; yes wipes the save, then the intro text, then level 0. */
	@Test
	public void newGameWithASaveAsksToClearItThenStartsTheTutorial() throws Exception {
		Harness.boot(false);
		TankGameCanvas.saveLevelData();
		Harness.boot(false);
		Harness.press(Harness.UP);
		Harness.press(Harness.FIRE);
		Harness.until(11, 5);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		Harness.until(2, 5);
		assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
		Harness.frames(3);
		Harness.press('j');
		Harness.until(8, 100);
		assertEquals(0, GameScene.levelIndex);
		assertTrue(GameScene.firstLevel);
	}

	/** Up and down wrap over the four levels, a locked level refuses, back returns. */
	@Test
	public void levelSelectWrapsRefusesLockedLevelsAndGoesBack() throws Exception {
		Harness.boot(false);
		TankGameCanvas.saveLevelData();
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.until(10, 5);
		Harness.press(Harness.UP);
		assertEquals(3, ((Integer) Harness.get(Harness.canvas, "levelPage")).intValue()
				+ ((Integer) Harness.get(Harness.canvas, "levelSlot")).intValue());
		Harness.press(Harness.FIRE);
		assertEquals("level 3 is locked", 10, TankGameCanvas.screenState);
		Harness.press(Harness.DOWN);
		assertEquals(0, ((Integer) Harness.get(Harness.canvas, "levelPage")).intValue()
				+ ((Integer) Harness.get(Harness.canvas, "levelSlot")).intValue());
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(3, 5);
	}

	/** The clear cap of levelTable[8] locks a level that has been cleared that often. */
	@Test
	public void clearCapLocksALevel() throws Exception {
		Harness.boot(false);
		Records.flags[0][0] = 1;
		cleared()[0] = true;
		TankGameCanvas.levelStars[1] = 2;
		Tools.levelTable[1][8] = 2;
		try {
			TankGameCanvas.saveLevelData();
			Harness.press(Harness.DOWN);
			Harness.press(Harness.FIRE);
			Harness.until(10, 5);
			Harness.press(Harness.FIRE);
			Harness.frames(3);
			assertEquals(10, TankGameCanvas.screenState);
		} finally {
			Tools.levelTable[1][8] = -1;
		}
	}

	/** Help tabs wrap, about shows texts[0], back returns to where they came from. */
	@Test
	public void helpAndAboutReturnWhereTheyCameFrom() throws Exception {
		Harness.boot(false);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.until(5, 5);
		Harness.press(Harness.LEFT);
		assertEquals(4, ((Integer) Harness.get(Harness.canvas, "tabIndex")).intValue());
		assertEquals(TankGameCanvas.wrapText(Tools.texts[5], 239)[0],
				((String[]) Harness.get(Harness.canvas, "descriptionLines"))[0]);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(3, 5);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.until(6, 5);
		assertEquals(TankGameCanvas.wrapText(Tools.texts[0], 260)[0],
				((String[]) Harness.get(Harness.canvas, "descriptionLines"))[0]);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(3, 5);
	}

	/** After the help, a help text scrolled down does not carry its offset into the level select. */
	@Test
	public void levelSelectStartsUnscrolledAfterAScrolledHelpText() throws Exception {
		Harness.boot(false);
		TankGameCanvas.saveLevelData();
		Harness.boot(false);
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 30; i++) {
			longText.append("line ").append(i).append('\n');
		}
		Tools.texts[1] = longText.toString();
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.until(5, 5);
		for (int i = 0; i < 10; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(3, 5);
		Harness.press(Harness.UP);
		Harness.press(Harness.FIRE);
		Harness.until(10, 5);
		Harness.frames(2);
	}

	/** Select pauses the battle; back resumes the same battle; row 1 asks and goes to the main menu. */
	@Test
	public void pauseMenuResumesOrLeavesTheBattle() throws Exception {
		Harness.boot(false);
		Harness.enterLevel(1);
		Enemy enemy = GameScene.enemies[0];
		Harness.press(Harness.SOFT_LEFT);
		Harness.until(9, 5);
		assertTrue(GameScene.battlePaused);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.until(5, 5);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(9, 5);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(8, 5);
		assertSame(enemy, GameScene.enemies[0]);
		assertEquals(1, GameScene.phase);
		Harness.leaveThroughThePauseMenu();
	}

	/** Clearing the last level with all cleared shows the closing text, then the level select. */
	@Test
	public void lastClearShowsTheClosingText() throws Exception {
		Harness.boot(false);
		Harness.enterLevel(3);
		for (int i = 0; i < GameScene.enemies.length; i++) {
			GameScene.enemies[i].applyDamage(1000);
		}
		Harness.untilResultScreen();
		TankGameCanvas.blinkIndex = 100;
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(12, 5);
		assertEquals(TankGameCanvas.wrapText(Tools.texts[6 + 2 * TankGameCanvas.levelCount + 1], 300)[0],
				((String[]) Harness.get(Harness.canvas, "creditsLines"))[0]);
		Harness.until(10, 400);
	}

	/** The prompt turns music on; left and right in the menu turn it on and off; hiding stops it. */
	@Test
	public void musicFollowsThePromptTheMenuAndTheScreen() throws Exception {
		Harness.boot(true);
		Player music = (Player) Harness.get(TankGameCanvas.class, "musicPlayer");
		assertTrue(TankGameCanvas.soundOn);
		assertEquals(Player.STARTED, music.getState());
		Harness.press(Harness.RIGHT);
		assertFalse(TankGameCanvas.soundOn);
		assertEquals(Player.PREFETCHED, music.getState());
		Harness.press(Harness.LEFT);
		assertEquals(Player.STARTED, music.getState());
		Harness.canvas.hideNotify();
		assertEquals(Player.PREFETCHED, music.getState());
		Harness.canvas.showNotify();
		assertEquals(Player.STARTED, music.getState());
		Harness.boot(false);
		assertFalse(TankGameCanvas.soundOn);
	}
}
