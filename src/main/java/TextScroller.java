import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's tank. Through the (x, y, direction) constructor it also holds where the menu
 * cursor tank should drive to.
 *
 * Upgrade rows: 0 armour (max health bonus), 1 attack (damage bonus), 2 speed (bonus), 3 shots
 * (bullets per shot), 4 auto-attack (frames between automatic shots, 0 none), 5 shield (1 owned,
 * key 1), 6 boost (speed bonus while boosting, key 3). Shield and boost run on GameScene.energy.
 */
public final class TextScroller extends Unit {

	static int[] upgradeLevels;
	static int[] upgradeMaxLevels;

	/** upgradeCosts[row][level] buys level + 1. */
	static int[][] upgradeCosts;

	/** The stat value of each row at each level, 0 to its maximum. */
	private static int[][] upgradeValues;

	static boolean playerDefeated;

	/** Explosions on the map, as Effect. */
	@SuppressWarnings("rawtypes")
	static Vector effects = new Vector();

	/** Energy per frame, out of 1000. */
	static int shieldDrain = 8;
	static int boostDrain = 10;
	static int energyRegen = 4;

	/** The player's place for the minimap. */
	static int mapX;
	static int mapY;

	boolean frozen;
	boolean shieldActive;
	boolean boostActive;
	boolean invincible;

	/** Health per frame that the HUD bar drains toward the real health. */
	int healthDropSpeed = 5;

	/** Muzzle flash and boost flame. */
	Effect explosions;
	Effect burns;

	private GameScene scene;
	private GameMap map;
	private int fireTimer;
	private int autoTimer;

	TextScroller(GameScene scene, GameMap map) {
		this.scene = scene;
		this.map = map;
		spriteType = TankGameCanvas.enemyTypeCount - 1;
		width = Enemy.stats[0][7];
		height = Enemy.stats[0][7];
		speed = Enemy.stats[0][2];
	}

	TextScroller(int x, int y, byte direction) {
		this.x = x;
		this.y = y;
		this.direction = direction;
	}

	/**
	 * One row per upgrade: its maximum level, the cost of each level, then its value at levels 0 to
	 * the maximum.
	 */
	static void loadLevelUp(String path) {
		short[][] rows = Tools.readRows(path);
		upgradeLevels = new int[rows.length];
		upgradeMaxLevels = new int[rows.length];
		upgradeCosts = new int[rows.length][];
		upgradeValues = new int[rows.length][];
		for (int row = 0; row < rows.length; row++) {
			int max = rows[row][0];
			upgradeMaxLevels[row] = max;
			upgradeCosts[row] = new int[max];
			upgradeValues[row] = new int[max + 1];
			for (int level = 0; level < max; level++) {
				upgradeCosts[row][level] = rows[row][1 + level];
			}
			for (int level = 0; level <= max; level++) {
				upgradeValues[row][level] = rows[row][1 + max + level];
			}
		}
	}

	static void resetAttributes() {
		for (int i = 0; i < upgradeLevels.length; i++) {
			upgradeLevels[i] = 0;
		}
	}

	static int statValueAt(int row, int level) {
		return upgradeValues[row][level];
	}

	int statValue(int row) {
		return statValueAt(row, upgradeLevels[row]);
	}

	int getMaxHealth() {
		return Enemy.stats[0][0] + statValue(0);
	}

	int healthPermille(int value) {
		return value * 1000 / getMaxHealth();
	}

	void restoreHealth(int amount) {
		health = Math.min(health + amount, getMaxHealth());
	}

	/**
	 * New armour: the tank is repaired to its new maximum.
	 */
	void refreshArmor() {
		health = getMaxHealth();
	}

	/**
	 * Shield and invincibility stop damage. At 0 health the revive dialog opens.
	 */
	void applyDamage(int damage) {
		if (shieldActive || invincible || health <= 0) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			health = 0;
			GameScene.reviveDialog = true;
		}
	}

	/**
	 * A new level: full health, base speed, no effects.
	 */
	void resetState() {
		health = getMaxHealth();
		speed = Enemy.stats[0][2];
		moving = false;
		frame = 0;
		effects.removeAllElements();
		explosions = new Effect();
		burns = new Effect();
		refreshSprite();
	}

	void resetWeapons() {
		shots.removeAllElements();
		fireTimer = 0;
		autoTimer = 0;
	}

	/**
	 * Held arrows drive, fire shoots (held fire repeats), 1 toggles the shield and 3 the boost, and
	 * auto-attack shoots by itself. Driving over the marked point sets the reach trigger and over a
	 * special collects it. Once the HUD has declared the defeat and no revive dialog is open, the
	 * player is defeated.
	 */
	void update() {
		mapX = x;
		mapY = y;
		if (health <= 0) {
			if (scene.defeated && !GameScene.reviveDialog) {
				playerDefeated = true;
			}
			return;
		}
		updateShots(GameScene.enemies);
		if (playAction() || frozen) {
			return;
		}
		if (TankGameCanvas.isKey1() && upgradeLevels[5] > 0) {
			shieldActive = !shieldActive && scene.energy > 0;
			if (shieldActive) {
				boostActive = false;
			}
		}
		if (TankGameCanvas.isKey3() && upgradeLevels[6] > 0) {
			boostActive = !boostActive && scene.energy > 0;
			if (boostActive) {
				shieldActive = false;
			}
		}
		speed = Enemy.stats[0][2] + (boostActive ? statValue(6) : 0);
		byte dir = -1;
		if (TankGameCanvas.isUpHeld()) {
			dir = 0;
		} else if (TankGameCanvas.isDownHeld()) {
			dir = 1;
		} else if (TankGameCanvas.isLeftHeld()) {
			dir = 2;
		} else if (TankGameCanvas.isRightHeld()) {
			dir = 3;
		}
		moving = dir >= 0;
		if (moving) {
			direction = dir;
			step(dir, speed + statValue(2));
		}
		frame++;
		refreshSprite();
		if (boostActive) {
			burns.start(x + width / 2, y + height / 2);
		}
		if (fireTimer > 0) {
			fireTimer--;
		}
		if ((TankGameCanvas.isFireAction() || TankGameCanvas.isFireHeld()) && fireTimer == 0) {
			shoot();
		}
		if (statValue(4) > 0 || GameScene.autoFireFlag) {
			autoTimer++;
			if (autoTimer >= (statValue(4) > 0 ? statValue(4) : Enemy.stats[0][5])) {
				autoTimer = 0;
				shoot();
			}
		}
		if (map.reached(this)) {
			GameScene.reachTriggerFlag = true;
		}
		for (int i = 0; i < GameScene.enemies.length; i++) {
			Enemy e = GameScene.enemies[i];
			if (!e.dead && Enemy.stats[e.typeId][8] == 2
					&& TankGameCanvas.collideRectLoose(x, y, width, height, e.x, e.y, e.width, e.height)) {
				e.applyDamage(e.health);
			}
		}
	}

	private void shoot() {
		fire(Enemy.stats[0][4], Enemy.stats[0][1] + statValue(1), statValue(3));
		fireTimer = Enemy.stats[0][5];
		explosions.start(x + width / 2 + STEP_X[direction] * width / 2, y + height / 2 + STEP_Y[direction] * height / 2);
	}

	void refreshSprite() {
		super.refreshSprite();
		if (boostActive && moving && pathIndex >= pathCommands.size()) {
			sequence += 8;
		}
	}

	/**
	 * The shield ring around the tank.
	 */
	void drawOverlay(Graphics g) {
		if (shieldActive) {
			TankGameCanvas.resetClip(g);
			g.setColor(6340863);
			g.drawArc(x - GameMap.cameraX - 6, y - GameMap.cameraY - 6, width + 12, height + 12, 0, 360);
		}
	}
}
