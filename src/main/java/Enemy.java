import javax.microedition.lcdui.Image;

/**
 * A tank of the level, made from a spawn record (type, centre x, centre y). Guards (aiMode 0)
 * turn to the player in sight range and fire when lined up; hunters (aiMode 1, or any unit once
 * alerted) also drive at the player. Specials ("fruit") stand still until collected.
 */
public final class Enemy extends Unit {

	/**
	 * Per type, row 0 being the player: [0] health, [1] bullet damage, [2] speed, [3] gold (the
	 * player's start, an enemy's score), [4] bullet type, [5] frames between shots (0 never fires),
	 * [6] sight range in pixels, [7] size in pixels, [8] kind (2 is a special to collect).
	 */
	static short[][] stats;

	/** Per type: the drive actions for up, down, left and right, then [4] the alert action. */
	static short[][] actionTable;

	static Animation coinAnimation;
	static Image[] coinImages;
	static Animation bloodAnimation;
	static Image[] bloodImages;

	int scoreValue;

	private int[] spawn;

	private int fireTimer;

	private static Unit[] playerTarget = new Unit[1];

	Enemy(int[] spawnRecord) {
		spawn = spawnRecord;
		typeId = spawnRecord[0];
		spriteType = typeId;
	}

	/**
	 * The file's first row holds the type count, then come the stats rows, then the action rows.
	 */
	static void loadData(String path) {
		short[][] rows = Tools.readRows(path);
		int types = rows[0][0];
		stats = new short[types][];
		actionTable = new short[types][];
		System.arraycopy(rows, 1, stats, 0, types);
		System.arraycopy(rows, 1 + types, actionTable, 0, types);
	}

	void reset() {
		short[] s = stats[typeId];
		dead = false;
		alerted = false;
		aiMode = 0;
		health = s[0];
		speed = s[2];
		scoreValue = s[3];
		width = s[7];
		height = s[7];
		fireTimer = s[5];
		direction = 1;
		moving = false;
		shots.removeAllElements();
		GameScene.resetUnit(this);
		placeAt(new int[] { spawn[1], spawn[2] }, 1);
		refreshSprite();
	}

	/**
	 * A hit alerts the others (through GameScene.flashPending) the first time.
	 */
	void applyDamage(int damage) {
		if (!alerted) {
			alerted = true;
			GameScene.flashPending = true;
		}
		super.applyDamage(damage);
	}

	/**
	 * The world stands still in dialogs, menus and the revive dialog; only a scripted action plays
	 * on. Otherwise the unit turns to the player in sight and fires when lined up (the other axis off
	 * by less than half a tank), and a hunter plays the drive action toward the player, or across
	 * when a wall is in the way or when it is close but not lined up.
	 */
	void update() {
		if (dead) {
			return;
		}
		boolean still = GameScene.menuOpen || GameScene.player.frozen || GameScene.reviveDialog;
		if (still && !scriptMoving && !scriptTurning) {
			return;
		}
		if (!still) {
			playerTarget[0] = GameScene.player;
			updateShots(playerTarget);
		}
		if (playAction() || still || stats[typeId][8] == 2) {
			return;
		}
		frame++;
		moving = false;
		int dx = GameScene.player.x - x;
		int dy = GameScene.player.y - y;
		int distance = Math.abs(dx) + Math.abs(dy);
		boolean hunting = alerted || aiMode == 1;
		if (hunting || distance <= stats[typeId][6]) {
			byte toward = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
			byte across = (byte) (toward < 2 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
			direction = toward;
			if (fireTimer > 0) {
				fireTimer--;
			}
			boolean lined = (toward < 2 ? Math.abs(dx) : Math.abs(dy)) < width / 2;
			if (lined && fireTimer == 0 && stats[typeId][5] > 0) {
				fire(stats[typeId][4], stats[typeId][1], 1);
				fireTimer = stats[typeId][5];
			} else if (hunting && (distance > width * 3 || !lined)) {
				// Far off it drives at the player; close by, across, until lined up.
				byte way = distance > width * 3 ? toward : across;
				boolean blocked = GameScene.instance.gameMap.blocked(x + STEP_X[way] * speed,
						y + STEP_Y[way] * speed, width, height);
				setAction(actionTable[typeId][blocked ? (way == toward ? across : toward) : way], false);
			}
		}
		refreshSprite();
	}
}
