import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle of the later levels, reached with the paid state that the harness sets.
 */
public class BattleTest {

	@Before
	public void boot() throws Exception {
		Harness.wipeSaves();
		Harness.boot(false);
	}

	private static int score() throws Exception {
		return ((Integer) Harness.get(GameScene.instance, "score")).intValue();
	}

	/** Drive, shoot, get shot, kill the wave, collect the result. */
	@Test
	public void battleEndsInTheResultWhichPaysClearsAndSaves() throws Exception {
		Harness.enterLevel(1);
		TextScroller player = GameScene.player;
		int startX = player.x;
		Harness.hold(Harness.RIGHT, 5);
		assertTrue(player.x > startX);

		// An enemy in line to the right: the shot flies and hits it.
		Enemy target = GameScene.enemies[2];
		target.x = player.x + 120;
		target.y = player.y;
		Harness.press(Harness.FIRE);
		Harness.frames(15);
		assertTrue(target.health < Enemy.stats[target.typeId][0]);

		// A guard in line within its sight fires back.
		Enemy guard = GameScene.enemies[0];
		guard.x = player.x - 100;
		guard.y = player.y;
		Harness.frames(60);
		assertTrue(player.health < player.getMaxHealth());

		int gold = GameScene.gold;
		for (int i = 0; i < GameScene.enemies.length; i++) {
			GameScene.enemies[i].applyDamage(1000);
		}
		Harness.frames(3);
		assertEquals(600, score());
		assertEquals(3, GameScene.phase);
		Harness.untilResultScreen();
		Harness.press(Harness.FIRE);
		assertEquals(gold + 700, GameScene.gold);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until(10, 20);
		assertTrue(((boolean[]) Harness.get(TankGameCanvas.class, "levelCleared"))[1]);
		assertEquals(1, TankGameCanvas.levelStars[1]);

		// After a restart, Continue shows the same progress.
		Harness.boot(false);
		Harness.press(Harness.FIRE);
		Harness.until(10, 20);
		assertEquals(gold + 700, GameScene.gold);
		assertTrue(((boolean[]) Harness.get(TankGameCanvas.class, "levelCleared"))[1]);
	}

	/** A hunter close by but off the player's line drives across until it is lined up, and fires. */
	@Test
	public void hunterCloseByLinesUpAndFires() throws Exception {
		Harness.enterLevel(1);
		TextScroller player = GameScene.player;
		Enemy hunter = GameScene.enemies[0];
		hunter.aiMode = 1;
		hunter.x = player.x + 42;
		hunter.y = player.y + 20;
		Harness.frames(120);
		assertTrue(Math.abs(hunter.y - player.y) < hunter.width / 2);
		assertTrue(player.health < player.getMaxHealth());
	}

	/** Walls stop the tanks and the shots. */
	@Test
	public void wallsStopTanksAndShots() throws Exception {
		Harness.enterLevel(1);
		TextScroller player = GameScene.player;
		Harness.hold(Harness.UP, 30);
		assertTrue("the wall above the start stops the tank", player.y >= 352 && player.y < 355);
		Enemy enemy = GameScene.enemies[2];
		enemy.x = player.x;
		enemy.y = 250;
		Harness.press(Harness.FIRE);
		Harness.frames(40);
		assertEquals(Enemy.stats[enemy.typeId][0], enemy.health);
		assertEquals(player.getMaxHealth(), player.health);
	}

	/** At 0 health the revive dialog opens; without gold fire only asks the store; back declines into the defeat. */
	@Test
	public void defeatOffersReviveThenFadesToTheLevelSelect() throws Exception {
		Harness.enterLevel(1);
		TextScroller player = GameScene.player;
		GameScene.gold = 60000;
		player.applyDamage(10000);
		assertTrue(GameScene.reviveDialog);
		Harness.press(Harness.FIRE);
		assertFalse(GameScene.reviveDialog);
		assertEquals(player.getMaxHealth(), player.health);
		assertEquals(10000, GameScene.gold);

		player.applyDamage(10000);
		Harness.press(Harness.FIRE);
		assertTrue("100000 is more than the gold: still asking", GameScene.reviveDialog);
		assertEquals(10000, GameScene.gold);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.until("the defeat", new Harness.Check() {
			public boolean holds() {
				return GameScene.phase == 2;
			}
		}, 300);
		Harness.until(10, 200);
		assertFalse(((boolean[]) Harness.get(TankGameCanvas.class, "levelCleared"))[1]);
	}

	/** Shield and boost run on the energy bar, which drains and then refills. */
	@Test
	public void shieldAndBoostDrainEnergy() throws Exception {
		TextScroller.upgradeLevels[5] = 1;
		TextScroller.upgradeLevels[6] = 2;
		Harness.enterLevel(1);
		TextScroller player = GameScene.player;
		GameScene scene = GameScene.instance;
		Harness.frames(30);
		int energy = scene.energy;
		assertTrue(energy > 0);
		Harness.press('1');
		assertTrue(player.shieldActive);
		Harness.frames(5);
		assertTrue(scene.energy < energy);
		int health = player.health;
		player.applyDamage(50);
		assertEquals("the shield stops damage", health, player.health);

		Harness.press('3');
		assertTrue(player.boostActive);
		assertFalse(player.shieldActive);
		assertEquals(Enemy.stats[0][2] + 5, player.speed);
		Harness.until("the energy runs out", new Harness.Check() {
			public boolean holds() {
				return !GameScene.player.boostActive;
			}
		}, 200);
		assertEquals(Enemy.stats[0][2], player.speed);
		Harness.frames(5);
		assertTrue("energy regenerates when idle", scene.energy > 0);
	}

	/** The fruit level counts down and ends when every fruit is collected. */
	@Test
	public void timedLevelEndsWhenTheFruitIsCollected() throws Exception {
		Harness.enterLevel(2);
		assertEquals(5, GameScene.killTarget);
		long timeLeft = ((Long) Harness.get(GameScene.instance, "timeLeft")).longValue();
		Harness.frames(3);
		assertTrue(((Long) Harness.get(GameScene.instance, "timeLeft")).longValue() < timeLeft);
		TextScroller player = GameScene.player;
		for (int i = 0; i < GameScene.enemies.length; i++) {
			Enemy fruit = GameScene.enemies[i];
			if (Enemy.stats[fruit.typeId][8] == 2) {
				player.x = fruit.x;
				player.y = fruit.y;
				Harness.frame();
				assertTrue(fruit.dead);
			}
		}
		Harness.frame();
		assertEquals(3, GameScene.phase);
	}

	/** The fruit level also ends when its time runs out. */
	@Test
	public void timedLevelEndsWhenTheTimeRunsOut() throws Exception {
		Harness.enterLevel(2);
		Harness.set(GameScene.instance, "elapsedTicks", Integer.valueOf(899));
		Harness.frames(2);
		assertEquals(3, GameScene.phase);
	}

	/** The marsh level takes health every 200 frames. */
	@Test
	public void periodicDamageEvery200Frames() throws Exception {
		Harness.enterLevel(3);
		for (int i = 0; i < GameScene.enemies.length; i++) {
			GameScene.enemies[i].x = 40;
			GameScene.enemies[i].y = 40;
		}
		int health = GameScene.player.health;
		Harness.frames(195);
		Harness.until("the marsh's damage", new Harness.Check() {
			public boolean holds() {
				return GameScene.player.health == GameScene.player.getMaxHealth() - 15;
			}
		}, 20);
		assertEquals(GameScene.player.getMaxHealth(), health);
	}
}
