import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The upgrade menu and the store list, outside the tutorial.
 */
public class ShopTest {

	@Before
	public void enterLevel() throws Exception {
		Harness.wipeSaves();
		Harness.boot(false);
		Harness.enterLevel(1);
	}

	private static int upgradeMenuMode() throws Exception {
		return ((Byte) Harness.get(GameScene.instance, "upgradeMenuMode")).byteValue();
	}

	/** Choose a level, confirm, pay; it raises the tank and is there after a restart. */
	@Test
	public void upgradeIsPaidAppliedAndKeptAcrossARestart() throws Exception {
		GameScene.gold = 20000;
		Harness.press(Harness.SOFT_RIGHT);
		assertTrue(GameScene.menuOpen);
		Harness.press(Harness.SOFT_RIGHT);
		assertFalse("back closes the store list first", ((Boolean) Harness.get(GameScene.instance, "shopOpen")).booleanValue());
		int maxHealth = GameScene.player.getMaxHealth();
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertEquals(1, upgradeMenuMode());
		Harness.press(Harness.FIRE);
		assertEquals(20000 - 5000 - 8000, GameScene.gold);
		assertEquals(2, TextScroller.upgradeLevels[0]);
		assertEquals(maxHealth + 120, GameScene.player.getMaxHealth());
		assertEquals(GameScene.player.getMaxHealth(), GameScene.player.health);
		Harness.press(Harness.SOFT_RIGHT);
		assertFalse(GameScene.menuOpen);

		TextScroller.upgradeLevels[0] = 0;
		Harness.boot(false);
		Harness.press(Harness.FIRE);
		Harness.until(10, 5);
		assertEquals(2, TextScroller.upgradeLevels[0]);
		assertEquals(7000, GameScene.gold);
	}

	/** A cost above the gold shows the notice for 8 frames and buys nothing. */
	@Test
	public void notEnoughGoldShowsTheNotice() throws Exception {
		GameScene.gold = 100;
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertEquals(2, upgradeMenuMode());
		Harness.frames(8);
		assertEquals(0, upgradeMenuMode());
		assertEquals(0, TextScroller.upgradeLevels[0]);
		assertEquals(100, GameScene.gold);
	}

	/** A cost left from closing the menu with pending levels is not charged on a maxed row. */
	@Test
	public void reopeningOnAMaxedRowChargesNothing() throws Exception {
		GameScene.gold = 20000;
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		assertFalse(GameScene.menuOpen);
		TextScroller.upgradeLevels[0] = TextScroller.upgradeMaxLevels[0];
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertEquals(20000, GameScene.gold);
	}

	/** Outside the tutorial rows 4 and 5 ask the store first, which answers unpaid. */
	@Test
	public void autoAttackAndShieldRowsNeedAPurchase() throws Exception {
		GameScene.gold = 100000;
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		int[] pending = (int[]) Harness.get(GameScene.instance, "pendingUpgrades");
		for (int i = 0; i < 4; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.RIGHT);
		assertEquals(0, pending[4]);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.RIGHT);
		assertEquals(0, pending[5]);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.RIGHT);
		assertEquals(1, pending[6]);
	}

	/** The store list sends its four items to the store, which answers unpaid; back closes it. */
	@Test
	public void storeListRequestsStayUnpaid() throws Exception {
		int gold = GameScene.gold;
		Harness.press(Harness.SOFT_RIGHT);
		assertTrue(((Boolean) Harness.get(GameScene.instance, "shopOpen")).booleanValue());
		for (int i = 0; i < 4; i++) {
			Harness.press(Harness.FIRE);
			Harness.press(Harness.DOWN);
		}
		assertEquals(gold, GameScene.gold);
		for (int i = 0; i < Records.flags.length; i++) {
			assertEquals(i == 0 ? 1 : 0, Records.flags[i][0]);
		}
		Harness.press(Harness.SOFT_RIGHT);
		assertFalse(((Boolean) Harness.get(GameScene.instance, "shopOpen")).booleanValue());
	}

	/** A completed gold purchase is credited once. */
	@Test
	public void goldPurchaseIsCreditedOnce() throws Exception {
		int gold = GameScene.gold;
		Records.flags[2][0] = 1;
		Harness.frames(3);
		assertEquals(gold + 80000, GameScene.gold);
		assertEquals(0, Records.flags[2][0]);
	}
}
