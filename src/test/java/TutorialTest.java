import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tutorial runs from New game to its end, through the real story data.
 */
public class TutorialTest {

	static void playTutorial(int maxFrames) throws Exception {
		playTutorial(maxFrames, Harness.FIRE);
	}

	/**
	 * Plays the tutorial as a player would: closes each dialog page by page with fire, or at once
	 * with the skip key, answers each wait, drives where told.
	 */
	static void playTutorial(int maxFrames, int dialogKey) throws Exception {
		GameScene scene = GameScene.instance;
		for (int i = 0; i < maxFrames && TankGameCanvas.screenState == 8 && GameScene.phase < 3; i++) {
			int pending = ((Integer) Harness.get(scene, "pendingAction")).intValue();
			short itemRow = ((Short) Harness.get(scene, "pendingItemRow")).shortValue();
			short sideRow = ((Short) Harness.get(scene, "pendingSideRow")).shortValue();
			short pos = ((Short) Harness.get(scene, "scriptPos")).shortValue();
			if (((Boolean) Harness.get(scene, "battleTextActive")).booleanValue()) {
				Harness.press(i % 2 == 0 ? dialogKey : 0);
			} else if (pending == 2) {
				Harness.press(Harness.UP);
			} else if (pending == -3) {
				Harness.press(Harness.SOFT_RIGHT);
			} else if (pending >= 0) {
				Harness.press('0' + pending);
			} else if (itemRow != -1) {
				Harness.press(Harness.RIGHT);
			} else if (sideRow != -1) {
				Harness.press(Harness.FIRE);
			} else if (pos == 1 && !GameScene.player.frozen) {
				driveTo(336, 240);
			} else if (pos == 3 && !GameScene.player.frozen) {
				Enemy enemy = GameScene.enemies[0];
				driveTo(enemy.x + 14, enemy.y + 14);
			} else {
				Harness.frame();
			}
		}
	}

	/** One frame of driving toward a point, x first. */
	static void driveTo(int x, int y) throws Exception {
		TextScroller p = GameScene.player;
		int dx = x - (p.x + p.width / 2);
		int dy = y - (p.y + p.height / 2);
		int key = Math.abs(dx) > 4 ? (dx < 0 ? Harness.LEFT : Harness.RIGHT)
				: Math.abs(dy) > 4 ? (dy < 0 ? Harness.UP : Harness.DOWN) : 0;
		if (key == 0) {
			Harness.frame();
		} else {
			Harness.hold(key, 1);
		}
	}

	private static void startTutorial() throws Exception {
		Harness.wipeSaves();
		Harness.boot(false);
		Harness.press(Harness.FIRE);
		Harness.until(2, 10);
		Harness.press('j');
		Harness.until(8, 100);
	}

	private static short scriptPos() throws Exception {
		return ((Short) Harness.get(GameScene.instance, "scriptPos")).shortValue();
	}

	@Test
	public void tutorialRunsToItsEndThenReturnsUnpaidToTheLevelSelect() throws Exception {
		startTutorial();
		assertEquals(119000, GameScene.gold);
		playTutorial(3000);
		assertEquals(-1, scriptPos());
		assertTrue(GameScene.enemies[0].dead);
		Harness.until(10, 20);
		assertFalse("no result without the full game", ((boolean[]) Harness.get(TankGameCanvas.class, "levelCleared"))[0]);
		assertEquals(0, Records.flags[0][0]);
		assertEquals("the tutorial's buys don't carry over", 0, TextScroller.upgradeLevels[0]);
		assertEquals(Enemy.stats[0][3], GameScene.gold);
	}

	/** With the full game bought (set here among the tests), the tutorial ends in its result. */
	@Test
	public void paidTutorialEndsInTheResultAndIsCleared() throws Exception {
		startTutorial();
		Records.flags[0][0] = 1;
		playTutorial(3000);
		Harness.untilResultScreen();
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(10, 5);
		assertTrue(((boolean[]) Harness.get(TankGameCanvas.class, "levelCleared"))[0]);
		assertFalse(GameScene.firstLevel);
		assertEquals(0, TextScroller.upgradeLevels[0]);
	}

	/** The skip key closes the dialog and drops the script's rows up to its next 102 marker. */
	@Test
	public void skipKeyJumpsToTheNextMarker() throws Exception {
		startTutorial();
		Harness.until("the first dialog", new Harness.Check() {
			public boolean holds() throws Exception {
				return ((Boolean) Harness.get(GameScene.instance, "battleTextActive")).booleanValue();
			}
		}, 50);
		Harness.press('j');
		Harness.until("the dialog after the marker", new Harness.Check() {
			public boolean holds() throws Exception {
				return ((Boolean) Harness.get(GameScene.instance, "battleTextActive")).booleanValue();
			}
		}, 50);
		String[][] lines = (String[][]) Harness.get(GameScene.instance, "textLines");
		assertEquals(TankGameCanvas.wrapText(Tools.texts[Tools.dialogLineIds[3][0]], 310)[0], lines[0][0]);
		assertEquals(-1, ((Integer) Harness.get(GameScene.instance, "pendingAction")).intValue());
	}

	/**
	 * The skip key at every dialog: each skip stops before the rows that the tutorial can't do
	 * without, so every upgrade still reaches its top and the fight starts with the player open
	 * to hits.
	 */
	@Test
	public void skippingEveryDialogStillLeadsThroughTheFightToTheEnd() throws Exception {
		startTutorial();
		playTutorial(3000, 'j');
		assertEquals(-1, scriptPos());
		assertEquals("the enemy hunted", 1, GameScene.enemies[0].aiMode);
		assertFalse(GameScene.player.invincible);
	}

	/** Ten presses of 0 set godMode, which pins the gold at 999999 in the upgrade menu. */
	@Test
	public void tenZerosPinTheGoldInTheUpgradeMenu() throws Exception {
		startTutorial();
		for (int i = 0; i < 10; i++) {
			Harness.press('0');
		}
		assertTrue(GameScene.godMode);
		Harness.until("the upgrade menu", new Harness.Check() {
			public boolean holds() throws Exception {
				playTutorial(1);
				return GameScene.menuOpen;
			}
		}, 2000);
		Harness.frame();
		assertEquals(999999, GameScene.gold);
		GameScene.godMode = false;
	}

	/** Leaving the tutorial through the pause menu ends its rules: the next level is no tutorial. */
	@Test
	public void leavingTheTutorialEndsItsRules() throws Exception {
		startTutorial();
		Harness.until("the battle", new Harness.Check() {
			public boolean holds() {
				return GameScene.phase == 1;
			}
		}, 100);
		Harness.leaveThroughThePauseMenu();
		Harness.enterLevel(1);
		assertFalse(GameScene.firstLevel);
		Harness.press(Harness.SOFT_RIGHT);
		assertTrue("the store list opens outside the tutorial",
				((Boolean) Harness.get(GameScene.instance, "shopOpen")).booleanValue());
	}
}
