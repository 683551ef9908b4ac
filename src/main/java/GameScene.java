/*
 * Runs one battle level: resetLevel builds the enemies from the map's spawn data and resets all
 * per-level state. Each frame, runScript steps the level script and the enemies and moves the
 * camera, updateInput handles the menus, script key waits and player input, and paint draws the
 * scene and moves the HUD, dialog, shop, upgrade menu and transitions forward. The static phase
 * field selects the stage: 0 opening words, 1 battle, 2 defeat words and fade, 3 result panel. The
 * scriptRunning and scriptReady flags link the script interpreter with the dialog box, camera
 * pans, delays, key waits and upgrade menu. A command that clears scriptReady stalls the script
 * until one of those parts sets the flag again.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScene {

	GameMap gameMap;
	/**
	 * The player unit, created in the constructor; static methods such as getCenterX and
	 * paintUnits read it.
	 */
	static TextScroller player;

	/**
	 * Set to the newest GameScene in the constructor; the level's damage-over-time step calls heal
	 * through it.
	 */
	static GameScene instance;
	/** 升级项目名称的图象 */
	private Image[] nameImages = new Image[7];
	private Image updateTitleTab;
	private Image updateMoneyImage;
	private Image tipTopImage;

	// 金币图片
	static Image moneySignImage;
	static Image healSignImage;
	private Image updateAskImage;

	private Image yesNoImage;

	private Image lineImage;

	private static Image dialogBarImage;
	/**
	 * Frames for AnimEffect types above 1; drawEffects shows frames 0 to 3 and then ends the
	 * effect, so four images are needed.
	 */
	static Image[] tankSignVImages = new Image[4];

	/**
	 * Frames for AnimEffect types 0 and 1, used the same way as tankSignVImages.
	 */
	static Image[] tankSignHImages = new Image[4];
	private Image[] introWordImages;
	private Image[] resultWordImages;
	private Image[] defeatWordImages;

	private Image timeSignImage;

	private Image moneyLackImage;

	private Image namePanelImage;

	private Image leftSoftPanelImage;
	private Image leftSoftSJImage;
	private Image fivePanelImage;
	private Image fiveSJImage;
	private static Image poundPanelImage;
	private static Image poundSjImage;

	/**
	 * One enemy per spawnData entry, rebuilt in resetLevel; script commands select enemies in it
	 * by typeId.
	 */
	static Enemy[] enemies;
	@SuppressWarnings("rawtypes")
	private static Vector popups = new Vector();

	/**
	 * Enemies still alive in the current battle; paint counts each dead one, scores it and removes
	 * it, and paintUnits draws the rest.
	 */
	static Vector enemyList = new Vector();

	@SuppressWarnings("rawtypes")
	private static Vector animEffects = new Vector();

	/**
	 * Count of enemies moved into enemyList; after resetLevel it equals spawnData.length and
	 * limits the minimap loop and the kill goal.
	 */
	private int enemyIndex;
	// 第几关
	static int levelIndex;

	static int gold;

	public static boolean autoFireFlag;

	/**
	 * 0 opening words, 1 battle, 2 defeat words, 3 result panel; only phase 1 runs the script,
	 * enemies and input.
	 */
	static byte phase;

	/**
	 * Upgrade menu mode: 0 browsing, 1 asking to confirm a purchase, 2 showing the not-enough-gold
	 * image for 8 frames.
	 */
	private byte upgradeMenuMode;

	private Image bloodImage;
	private Image bloodFrameImage;
	private Image[] heroImages;
	// 加速栏
	private Image speedImage;
	private Image sunImage;
	private Image sunSelectImage;
	private Image sunCancelImage;
	private Image updateWordImage;
	Image updateBlackBarImage;
	Image updateWhiteBarImage;
	private Image updateImgImage;
	private Image updateRecImage;
	private Image updateNameImage;
	private Image missionBarImage;
	private Image missionWordImage;
	private Image missionStarImage;
	private Image missionStar1Image;
	private Image missionBagImage;

	/**
	 * Revives bought in this level; the next one costs (reviveCount + 1) * 50000 gold.
	 */
	private static byte reviveCount;

	static boolean reviveDialog;

	/**
	 * Script position; runScript starts a script whose rows[0][1] equals it. When a script ends,
	 * it takes the first value of that script's last row, and endWave only acts at -1.
	 */
	private short scriptPos;

	private static boolean scriptRunning;

	// 脚本可以执行下一条命令
	static boolean scriptReady;

	private Script currentScript;

	/**
	 * Frames left in a command-44 wait; updateInput counts it down and sets scriptReady at zero.
	 */
	private short scriptDelay;

	static boolean reachTriggerFlag;

	static boolean killTriggerFlag;

	/**
	 * Unit the camera follows or pans to; resetLevel points it at the player and command 6 at an
	 * enemy.
	 */
	private static Unit cameraTarget;

	// -1: 镜头跟随目标, 0: 镜头平移到目标
	private static int cameraState;

	/**
	 * Pixels per axis per frame while cameraState is 0, taken from command 6.
	 */
	private static int cameraSpeed;

	/**
	 * Set by the skip key: later commands are used up with no effect until one with opcode 102
	 * appears.
	 */
	private boolean waitingForMarker;

	/**
	 * When true, the J key skips the running script and the skip hints are drawn; command 103
	 * flips it.
	 */
	private boolean autoAdvance;

	/**
	 * Upgrade row a command-97 script step forces the cursor onto, or -1.
	 */
	private short pendingItemRow;
	/**
	 * Upgrade row a command-98 script step forces the cursor onto, or -1.
	 */
	private short pendingSideRow;

	/**
	 * Set elsewhere during an enemy update; runScript then sends every other unalerted enemy of a
	 * nonzero type into its alert action and clears the flag.
	 */
	static boolean flashPending;

	/**
	 * Speaker id for each text entry of the current dialog; even ids stand at x 280, odd ids at x
	 * 30.
	 */
	private byte[] textSpeakers;

	/**
	 * Wrapped lines for each entry of the current dialog, at a width of 310.
	 */
	private String[][] textLines;

	private int textPage;

	private int portraitOffset;

	private int bounceIndex;

	static int[] bounceOffsets;

	/**
	 * Dialog stage: 0 panel slides in, 1 ten-frame pause, 2 portrait and text, 3 portrait slides
	 * out, 4 dialog closes.
	 */
	private byte textState;

	/**
	 * Dialog slide-in offsets, raised by 10 per frame to 91 and 83; stage 0 ends when both reach
	 * those values.
	 */
	private int barY;
	private int textY;

	private boolean battleTextActive;

	private boolean textCompleted;

	/**
	 * Base y of the dialog text; text starts 6 pixels below it, and the portrait area is clipped
	 * 12 pixels above it.
	 */
	private int panelBaseY;

	/**
	 * While true, stage 3 shows the previous entry's speaker as it slides out after a speaker
	 * change.
	 */
	private boolean speakerFlip;

	/**
	 * Height from 0 to 16 of the black stripe drawn at the top of each 16-pixel band; 16 covers
	 * the screen.
	 */
	private int fadeAmount;

	/**
	 * Set when the defeat or result fade has fully covered the screen; drawFade then uncovers it
	 * row by row.
	 */
	boolean defeatedFade;

	/**
	 * Word images for the current transition, chosen by setFrameSet.
	 */
	private Image[] frameImages;

	private int[] frameYs;
	/**
	 * X positions of the four word images, 34 pixels apart.
	 */
	private int[] frameXs;

	private int baseY;

	/**
	 * Score, normal kills, health and elapsed ticks, recorded at the moment endWave starts the
	 * result phase.
	 */
	private int[] resultStats;

	private int score;

	/**
	 * Kills of enemies whose Enemy.stats[type][8] is not 2; that column value marks the
	 * specialKills group.
	 */
	private int normalKills;
	private int specialKills;

	/**
	 * Kill goal: without a time limit the wave ends when normalKills reaches enemyIndex -
	 * killTarget; with one it ends when specialKills reaches killTarget.
	 */
	static int killTarget;

	private boolean resultDone;

	private boolean resultSlide;

	/**
	 * Reward units still to pay, each worth 100 gold: score / 100 + 1, so a score of 250 gives 3
	 * units, 300 gold.
	 */
	private int rewardCount;

	/**
	 * Frame counter shared by the intro pause, the dialog pause, the money-lack timeout and the
	 * result skip.
	 */
	private int phaseTick;

	/**
	 * Step of the word-band animation, 0 to 4; 4 means it has finished.
	 */
	private int phaseStep;

	/**
	 * Y of the top band edge; it goes from 120 to 90 and back, and the lower edge mirrors it at
	 * 240 - introY.
	 */
	private int introY;

	/**
	 * Frame counter for the first-level result path in drawResult.
	 */
	private int resultStep;

	boolean gotoNextLevel;

	private int hudState;

	/**
	 * Health bar colours for above half, above a quarter, and the rest, as packed RGB ints.
	 */
	private int[] healthColors;

	/**
	 * Counts 1 to 5 at low health; the frame on which it equals 3 skips the bar, which makes it
	 * flash.
	 */
	private byte flashCounter;

	/**
	 * Frames since the level's last damage or heal tick; it fires after 200.
	 */
	private int reviveTimer;

	/**
	 * Ability energy, 0 to 1000; boost or shield drain it, and it regenerates when neither is on.
	 */
	int energy;

	/**
	 * Flipped by command 105; the right soft-key icon shows when this or allowScript is true.
	 */
	private boolean canUseSpecial;

	/**
	 * Health shown by the HUD bar; it drops by healthDropSpeed per frame until it reaches the real
	 * health.
	 */
	private static int displayedHealth;

	public boolean defeated;

	private int minutes;
	private int seconds;
	// 流逝的游戏时间
	private int elapsedTicks;

	static boolean menuOpen;

	/**
	 * Minimap player marker: blue for 15 frames, then green for one.
	 */
	private int minimapBlink;

	/**
	 * Time left in tenths of a second for timed levels; it drops by one per active frame and stops
	 * at zero.
	 */
	private long timeLeft;
	private int timeTens;
	private int timeOnes;

	/**
	 * Shop entries; index 0 to 3 asks the store for items 2, 4, 5 and 6, and entries 1 to 3 are
	 * greyed when Records.flags[4..6][0] is 1.
	 */
	private String[] menuItems;

	private int menuIndex;

	private boolean shopOpen;

	private int cursorRow;

	private int ownedLevel;

	/**
	 * Levels picked for each upgrade row but not yet paid for; confirming adds them to
	 * TextScroller.upgradeLevels.
	 */
	private int[] pendingUpgrades;

	/**
	 * Total cost of the pending upgrades, worked out by drawRow and compared with gold in
	 * updateInput.
	 */
	private int upgradeCost;

	private int currentStatValue;

	private int nextStatValue;

	/**
	 * Description of each upgrade row, wrapped at 260 pixels into wrappedLines when the cursor
	 * moves.
	 */
	private String[] upgradeNames;

	private String[] wrappedLines;

	/**
	 * Expected sequence of digit keys for checkGodModeCode, matched one entry per call.
	 */
	private static int[] keyHistory;

	private static byte keyHistoryIndex;

	public static boolean firstLevel;

	/**
	 * While set, the upgrade menu sets gold to 999999 on each frame it is drawn.
	 */
	public static boolean godMode;

	/** Read by the main menu, which ignores keys while it is set; nothing sets it. */
	boolean menuLocked;

	/** Opens every level in the level select; it stays false. */
	static boolean unlockAllLevels;

	/**
	 * Key the script waits for: -1 none, -2 any key, -3 back, 0 to 9 keypad digits. Command 92
	 * sets -20, which no key produces, so player input is held until command 93 or a skip.
	 */
	private int pendingAction;

	public static boolean battlePaused;

	/**
	 * When false, the back key neither opens nor closes the upgrade menu; commands 88 and 89 set
	 * it.
	 */
	private static boolean allowScript;

	public static boolean sfxOn;

	private static TextBox textBox;

	/**
	 * Per-popup-kind rise in pixels for each draw step; the row length is its lifetime, 9 frames
	 * for score and 7 for heal.
	 */
	static int[][] popupOffsets;

	static {
		levelIndex = 0;
		gold = 0;
		autoFireFlag = false;
		reviveCount = 0;
		reviveDialog = false;
		scriptRunning = false;
		scriptReady = true;
		reachTriggerFlag = false;
		killTriggerFlag = false;
		cameraState = -1;
		flashPending = false;
		// Six-frame bob applied to the key-hint arrows; bounceIndex walks through it.
		bounceOffsets = new int[] { 0, 1, 2, 3, 2, 1 };
		menuOpen = false;
		keyHistory = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		firstLevel = false;
		godMode = false;
		battlePaused = false;
		allowScript = true;
		sfxOn = true;
		popupOffsets = new int[][] { { -20, 3, 2, 1, 0, 1, 0, 1, 0 }, { -1, 0, 1, 2, 3, 4, 5 } };
	}

	/**
	 * Loads enemy data before the player is built; the map, player and text box are created once
	 * and reused by each resetLevel.
	 */
	public GameScene() {
		scriptDelay = 0;
		waitingForMarker = false;
		autoAdvance = true;
		pendingItemRow = -1;
		pendingSideRow = -1;
		battleTextActive = false;
		panelBaseY = 175;
		speakerFlip = false;
		frameYs = new int[4];
		frameXs = new int[] { 102, 136, 170, 204 };
		baseY = 105;
		resultStats = new int[4];
		resultStep = 0;
		gotoNextLevel = false;
		hudState = -1;
		// Green, yellow and red-brown bar colours as packed RGB ints.
		healthColors = new int[] { 3211008, 16704256, 10683653 };
		flashCounter = 0;
		reviveTimer = 0;
		energy = 0;
		canUseSpecial = true;
		defeated = false;
		elapsedTicks = 0;
		menuItems = new String[] { "Mua 80000 v\u00e0ng", "Th\u01b0\u1edfng x2", "X2 th\u1ee7", "X2 c\u00f4ng" };
		menuIndex = 0;
		shopOpen = false;
		pendingUpgrades = new int[7];
		upgradeNames = new String[] { "C\u1ea3i thi\u1ec7n gi\u00e1p s\u1eaft", "T\u0103ng s\u1ee9c t\u1ea5n c\u00f4ng",
				"T\u0103ng t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n", "T\u0103ng s\u1ed1 \u0111\u1ea1n b\u1eafn",
				"T\u1ea5n c\u00f4ng t\u1ef1 \u0111\u1ed9ng",
				"Th\u00e1nh thu\u1eabn(Ph\u00edm 1\n\u0110\u1ec3 d\u00f9ng)",
				"Phi th\u00e2n(Ph\u00edm 3\n \u0111\u1ec3 d\u00f9ng)" };
		pendingAction = -1;
		instance = this;
		/* 初始化地图 */
		gameMap = new GameMap();
		/* 载入敌人属性信息 */
		Enemy.loadData("/dat/enemy_0.dat");
		player = new TextScroller(this, gameMap);
		textBox = new TextBox();
	}

	/**
	 * Returns the level to its start: it clears script, dialog, camera and input state and
	 * rebuilds the enemies from the map's spawn data. It also resets the player, timers, energy
	 * and kill counts, and reports load progress to the canvas between steps. levelIndex must
	 * already be set, since the script start, first-level flag and time limit are read from
	 * Tools.levelTable.
	 */
	public final void resetLevel() {
		menuOpen = false;
		canUseSpecial = true;
		waitingForMarker = false;
		autoAdvance = true;
		reviveCount = 0;
		resultStep = 0;
		reviveDialog = false;
		scriptRunning = false;
		scriptReady = true;
		if (currentScript != null) {
			scriptPos = currentScript.rows[currentScript.rows.length - 1][0];
		} else {
			scriptPos = -1;
		}
		battleTextActive = false;
		cameraTarget = player;
		cameraState = -1;
		scriptDelay = 0;
		if (enemies != null) {
			for (byte i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					resetUnit(enemies[i]);
				}
			}
		}
		pendingAction = -1;
		player.frozen = false;
		allowScript = true;
		TankGameCanvas.inputBlocked = false;
		autoFireFlag = false;
		sfxOn = true;
		if (levelIndex == 0) {
			firstLevel = true;
		} else {
			firstLevel = false;
		}
		if (TankGameCanvas.instance.overlayData != null) {
			TankGameCanvas.instance.overlayData = null;
			TankGameCanvas.instance.overlayExtra = null;
		}
		TankGameCanvas.setLoadProgress(0, false);
		player.resetState();
		battlePaused = false;
		enemyIndex = 0;
		score = 0;
		normalKills = 0;
		specialKills = 0;
		killTarget = 0;
		animEffects.removeAllElements();
		TankGameCanvas.setLoadPercent(0);
		enemyList.removeAllElements();
		TankGameCanvas.setLoadPercent(20);
		gameMap.reset();
		TankGameCanvas.setLoadPercent(40);
		// The player is placed at the map's start only after gameMap.reset, so it stands on the
		// new map.
		player.placeAt(gameMap.getPlayerStart(), 1);
		player.setDirection((byte) 0);
		TankGameCanvas.setLoadPercent(45);
		gameMap.prepare();
		elapsedTicks = 0;
		minutes = 0;
		seconds = 0;
		reviveTimer = 0;
		battleTextActive = false;
		enemies = null;
		// One enemy per spawn entry; i % length equals i here, so entry i gives enemy i.
		enemies = new Enemy[gameMap.spawnData.length];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy(gameMap.spawnData[i % gameMap.spawnData.length]);
			enemies[i].reset();
		}
		// Adds every new enemy to enemyList in order; enemyIndex ends equal to spawnData.length,
		// which the kill goal uses.
		for (int i = 0; i < gameMap.spawnData.length; i++) {
			Enemy enemy = enemies[enemyIndex];
			enemyList.addElement(enemy);
			enemyIndex++;
		}
		phaseTick = 0;
		phaseStep = 0;
		introY = 120;
		phase = 0;
		TankGameCanvas.setLoadPercent(150);
		setFrameSet((byte) 0);
		TankGameCanvas.mainCanvas.buildDrawList();
		TankGameCanvas.clearKeyState();
		energy = 0;
		player.shieldActive = false;
		player.boostActive = false;
		player.scriptMoving = false;
		player.scriptTurning = false;
		player.frozen = false;
		player.resetWeapons();
		// The level's script starts at the low end of its range, levelTable[...][9].
		scriptPos = Tools.levelTable[levelIndex][9];
		scriptRunning = false;
		pendingAction = -1;
		scriptReady = true;
		allowScript = true;
		// Resetting each script returns its cursor so commands run again from the first row.
		for (int i = 0; i < Tools.scripts.length; i++) {
			Tools.scripts[i].reset();
		}
		TankGameCanvas.transitionPending = false;
		TankGameCanvas.inputBlocked = false;
		resetUnit(player);
		killTriggerFlag = false;
		reachTriggerFlag = false;
		player.invincible = false;
		pendingItemRow = -1;
		autoFireFlag = false;
		sfxOn = true;
		TextScroller.playerDefeated = false;
		player.health = player.getMaxHealth();
		defeated = false;
		cameraState = -1;
		flashPending = false;
		// The first level starts with fresh upgrades and 119000 gold.
		if (firstLevel) {
			TankGameCanvas.resetUpgradesAndGold();
			gold = 119000;
		}
		cameraTarget = player;
		// levelTable[...][7] is a time limit in seconds; ten times that gives ticks at ten per
		// second, so 90 s gives 900. A zero limit leaves timeLeft unchanged.
		if (Tools.levelTable[levelIndex][7] != 0) {
			timeLeft = Tools.levelTable[levelIndex][7] * 10;
		}
		TankGameCanvas.setLoadProgress(200, true);
	}

	/**
	 * Stops any scripted move or turn and empties the unit's path, so it no longer follows script
	 * movement.
	 */
	public static void resetUnit(Actor unit) {
		unit.scriptMoving = false;
		unit.scriptTurning = false;
		unit.pathPoints.removeAllElements();
		unit.pathCommands.removeAllElements();
		unit.pathIndex = 0;
	}

	/**
	 * Runs once per frame. In the battle phase it starts a script whose position and conditions
	 * match, runs at most one command while scriptReady is set, handles the skip key, and updates
	 * every enemy. In all phases it then moves the camera, either following the target or panning
	 * toward it.
	 */
	public final void runScript() {
		if (phase == 1) {
			// Scripts are only looked up for positions in the level's range levelTable[...][9] to
			// [10]. endWave only acts once scriptPos is -1.
			if (!scriptRunning && scriptPos >= Tools.levelTable[levelIndex][9]
					&& scriptPos <= Tools.levelTable[levelIndex][10]) {
				for (byte s = 0; s < Tools.scripts.length; s++) {
					// Row 0 column 1 holds the position at which a script may start.
					if (Tools.scripts[s].rows[0][1] == scriptPos) {
						int triggered = 1;
						// Scripts with offset 3 start without conditions. Others list rows[2][0]
						// conditions from row 3 on, each as a type in [0] and an argument in [1];
						// any one condition met starts the script.
						if (Tools.scripts[s].offset != 3) {
							int met = 0;
							for (byte c = 0; c < Tools.scripts[s].rows[2][0]; c++) {
								switch (Tools.scripts[s].rows[c + 3][0]) {
								// Type 7, kill: -1 waits for killTriggerFlag, -2 is never met, and
								// a positive id is met when any enemy of that type is dead.
								case 7:
									if (Tools.scripts[s].rows[c + 3][1] == -1) {
										// The flag is cleared when used, so one kill event starts
										// one script.
										if (killTriggerFlag) {
											killTriggerFlag = false;
											met = 1;
										}
										break;
									}
									if (Tools.scripts[s].rows[c + 3][1] == -2) {
										break;
									}
									if (Tools.scripts[s].rows[c + 3][1] > 0) {
										for (byte u = 0; u < enemies.length; u++) {
											if (enemies[u].typeId == Tools.scripts[s].rows[c + 3][1]
													&& enemies[u].dead) {
												met = 1;
											}
										}
									}
									break;
								// Type 8, reach: uses up reachTriggerFlag.
								case 8:
									if (reachTriggerFlag) {
										reachTriggerFlag = false;
										met = 1;
									}
									break;
								// Type 9: every upgrade at its max level, checked only while the
								// upgrade menu is closed.
								case 9:
									if (!menuOpen) {
										int allMaxed = 1;
										for (byte u = 0; u < TextScroller.upgradeLevels.length; u++) {
											if (TextScroller.upgradeLevels[u] != TextScroller.upgradeMaxLevels[u]) {
												allMaxed = 0;
											}
										}
										if (allMaxed != 0) {
											met = 1;
										}
									}
									break;
								// Type 10: energy exactly full at 1000.
								case 10:
									if (energy == 1000) {
										met = 1;
									}
									break;
								default:
									break;
								}
							}
							triggered = met;
						}
						// If several scripts match in the same frame, the last one in
						// Tools.scripts wins.
						if (triggered != 0) {
							currentScript = Tools.scripts[s];
							scriptRunning = true;
						}
					}
				}
			}
			scriptStep: {
				if (scriptRunning) {
					if (scriptReady) {
						Script script = currentScript;
						// The cursor moves on after each read, so each frame with scriptReady runs
						// the next row. A row whose first value is -100 ends the script.
						int row = script.offset + script.cursor++;
						short[] command = script.rows[row][0] == -100 ? null : script.rows[row];
						if (command == null) {
							waitingForMarker = false;
							scriptRunning = false;
							// The last row's first value becomes the next script position; -1 lets
							// endWave finish the level.
							scriptPos = currentScript.rows[currentScript.rows.length - 1][0];
							break scriptStep;
						}
						// After a skip, rows are used up here without effect until the 102 marker,
						// which ends the skip.
						if (waitingForMarker) {
							if (command[1] != 102) {
								break scriptStep;
							}
							waitingForMarker = false;
						}
						// A 102 marker met during normal running does nothing.
						if (!waitingForMarker && command[1] == 102) {
							break scriptStep;
						}
						// Command 0 opens dialog [2]: every line id is wrapped to 310 pixels, the
						// player is frozen, and the script stalls until dialog stage 4 sets
						// scriptReady again.
						if (command[1] == 0) {
							short dialogId = command[2];
							battleTextActive = true;
							textPage = 0;
							portraitOffset = 0;
							bounceIndex = 0;
							textState = 0;
							phaseTick = 0;
							barY = 0;
							textY = 0;
							textSpeakers = Tools.dialogSpeakers[dialogId];
							textLines = null;
							textCompleted = false;
							textLines = new String[Tools.dialogLineIds[dialogId].length][];
							for (int i = 0; i < Tools.dialogLineIds[dialogId].length; i++) {
								textLines[i] = TankGameCanvas.wrapText(Tools.texts[Tools.dialogLineIds[dialogId][i]], 310);
							}
							textBox.setText(5, panelBaseY + 6, 45, textLines[textPage]);
							player.frozen = true;
							scriptReady = false;
						} else if (command[1] == 5) {
							for (byte u = 0; u < enemies.length; u++) {
								if (enemies[u].typeId == command[2]) {
									enemies[u].aiMode = (byte) command[3];
									enemies[u].refreshSprite();
								}
							}
						} else if (command[1] == 6) {
							if (command[3] == 2) {
								for (byte u = 0; u < enemies.length; u++) {
									if (enemies[u].typeId == command[2]) {
										cameraTarget = enemies[u];
										cameraSpeed = command[4];
										cameraState = 0;
									}
								}
								scriptReady = false;
							}
						} else if (command[1] == 44) {
							// 44: waits [2] frames. updateInput counts scriptDelay down and
							// releases the script at zero.
							scriptDelay = command[2];
							scriptReady = false;
						} else if (command[1] == 82) {
							for (byte u = 0; u < enemies.length; u++) {
								if (enemies[u].typeId == command[2]
										&& !enemies[u].scriptTurning) {
									enemies[u].setAction(command[3], true);
									enemies[u].scriptMoving = true;
									enemies[u].scriptTurning = false;
									scriptReady = false;
								}
							}
						} else if (command[1] == 84) {
							// 84: -2 targets the player instead of a unit type.
							if (command[2] == -2) {
								player.setAction(command[3], true);
								player.scriptMoving = false;
								player.scriptTurning = true;
							} else {
								for (byte u = 0; u < enemies.length; u++) {
									if (enemies[u].typeId == command[2]) {
										enemies[u].setAction(command[3], true);
										enemies[u].scriptMoving = false;
										enemies[u].scriptTurning = true;
									}
								}
							}
						} else if (command[1] == 83) {
							// 83: waits for key [2]. waitForScriptKey releases the script when it is
							// pressed.
							pendingAction = command[2];
							scriptReady = false;
						} else if (command[1] == 85) {
							player.frozen = true;
						} else if (command[1] == 86) {
							player.frozen = false;
						} else if (command[1] == 87) {
							// Command 87 stops scripted movement for the player (-2) or for every
							// enemy of type [2].
							if (command[2] == -2) {
								resetUnit(player);
							} else {
								for (byte u = 0; u < enemies.length; u++) {
									if (enemies[u].typeId == command[2]) {
										resetUnit(enemies[u]);
									}
								}
							}
						} else if (command[1] == 88) {
							allowScript = false;
						} else if (command[1] == 89) {
							allowScript = true;
						} else if (command[1] == 90) {
							// Command 90: [2] = 0 blocks canvas input; any other value unblocks
							// it.
							if (command[2] == 0) {
								TankGameCanvas.inputBlocked = true;
							} else {
								TankGameCanvas.inputBlocked = false;
							}
						} else if (command[1] == 91) {
							// Command 91 moves the canvas's player target to ([2], [3]) with value
							// [4].
							TankGameCanvas.instance.setPlayerTarget(command[2], command[3], command[4], true);
						} else if (command[1] == 92) {
							pendingAction = -20;
						} else if (command[1] == 93) {
							pendingAction = -1;
						} else if (command[1] == 94) {
							// Command 94 sets the health of enemies of type [2] to [3]; raises are
							// assigned, and drops go through applyDamage by the difference. For
							// example, health 80 and [3] 50 give 30 damage.
							for (byte u = 0; u < enemies.length; u++) {
								if (enemies[u].typeId == command[2]) {
									if (command[3] > enemies[u].health) {
										enemies[u].health = command[3];
									} else if (command[3] < enemies[u].health) {
										// firstLevel is cleared only for the applyDamage call and
										// then restored, so the damage is applied as outside the
										// first level.
										if (firstLevel) {
											firstLevel = false;
											enemies[u]
													.applyDamage(enemies[u].health - command[3]);
											firstLevel = true;
										} else {
											enemies[u]
													.applyDamage(enemies[u].health - command[3]);
										}
									}
								}
							}
						} else if (command[1] == 95) {
							player.invincible = !player.invincible;
						} else if (command[1] == 96) {
							reachTriggerFlag = false;
							killTriggerFlag = false;
						} else if (command[1] == 97) {
							// 97 and 98 force the upgrade cursor to row [2]. updateInput releases
							// the script when that row is bought up (97) or a purchase is
							// confirmed (98).
							pendingItemRow = command[2];
							scriptReady = false;
						} else if (command[1] == 98) {
							pendingSideRow = command[2];
							scriptReady = false;
						} else if (command[1] == 99) {
							// Command 99 opens the upgrade menu, or closes it and restarts music
							// if sound is on.
							if (!menuOpen) {
								openUpgradeMenu();
							} else {
								menuOpen = false;
								if (TankGameCanvas.soundOn) {
									TankGameCanvas.playMusic();
								}
							}
						} else if (command[1] == 100) {
							autoFireFlag = !autoFireFlag;
						} else if (command[1] == 101) {
							sfxOn = !sfxOn;
						} else if (command[1] == 103) {
							autoAdvance = !autoAdvance;
						} else if (command[1] == 104) {
							// Command 104 raises upgrade row [2] to its maximum, refreshes armour
							// when that row is 0 or armour was pending, and drops every pending
							// pick.
							TextScroller.upgradeLevels[command[2]] = TextScroller.upgradeMaxLevels[command[2]];
							if (command[2] == 0 || pendingUpgrades[0] != 0) {
								player.refreshArmor();
							}
							for (int i = 0; i < pendingUpgrades.length; i++) {
								pendingUpgrades[i] = 0;
							}
						} else if (command[1] == 105) {
							canUseSpecial = !canUseSpecial;
						}
					}
					// The skip key releases every wait, closes the dialog and clears forced menu
					// rows. waitingForMarker makes the remaining commands run out to the next 102
					// marker.
					if (autoAdvance && TankGameCanvas.isKeyJ()) {
						waitingForMarker = true;
						scriptReady = true;
						scriptDelay = 0;
						pendingAction = -1;
						battleTextActive = false;
						if (pendingItemRow != -1) {
							pendingItemRow = -1;
						}
						if (pendingSideRow != -1) {
							pendingSideRow = -1;
						}
					}
				}
			}
			// Enemies update in every battle frame, whether or not a script runs.
			for (byte u = 0; u < enemies.length; u++) {
				enemies[u].update();
				if (flashPending) {
					// flashPending may be set by the update of enemy u; the alert then goes to all
					// the others, and the flag is cleared.
					for (byte other = 0; other < enemies.length; other++) {
						if (other != u && enemies[other].typeId != 0
								&& !enemies[other].alerted) {
							enemies[other].setAction(
									Enemy.actionTable[enemies[other].typeId][4], true, (byte) 4);
						}
					}
					flashPending = false;
				}
			}
		}
		if (cameraState == -1) {
			// Follow mode: the target is placed at screen (160, 107) each frame.
			GameMap.setCamera(cameraTarget.x - 160, cameraTarget.y - 107);
			return;
		}
		// Pan mode: the goal is clamped to the map so the view never leaves it, and each axis
		// moves at most cameraSpeed per frame. For example, camX 0 toward 25 at speed 10 goes 10,
		// 20, 25.
		if (cameraState == 0) {
			boolean doneX = false;
			boolean doneY = false;
			int targetX = cameraTarget.x - 160;
			int targetY = cameraTarget.y - 107;
			int clampedX = targetX < 0 ? 0 : targetX;
			int destX = clampedX > GameMap.columns * GameMap.tileWidth - GameMap.viewWidth
					? GameMap.columns * GameMap.tileWidth - GameMap.viewWidth
					: clampedX;
			int clampedY = targetY < 0 ? 0 : targetY;
			int destY = clampedY > GameMap.rows * GameMap.tileHeight - GameMap.viewHeight
					? GameMap.rows * GameMap.tileHeight - GameMap.viewHeight
					: clampedY;
			int camX = GameMap.cameraX;
			int camY = GameMap.cameraY;
			if (camX > destX) {
				if (camX - destX > cameraSpeed) {
					camX -= cameraSpeed;
				} else {
					camX = destX;
				}
			} else if (camX < destX) {
				if (destX - GameMap.cameraX > cameraSpeed) {
					camX += cameraSpeed;
				} else {
					camX = destX;
				}
			} else {
				// doneX is only set on a frame that begins with camX already at destX, so a pan
				// that lands on destX ends a frame later.
				doneX = true;
			}
			if (camY > destY) {
				if (camY - destY > cameraSpeed) {
					camY -= cameraSpeed;
				} else {
					doneY = true;
					camY = destY;
				}
			} else if (camY < destY) {
				if (destY - camY > cameraSpeed) {
					camY += cameraSpeed;
				} else {
					doneY = true;
					camY = destY;
				}
			} else {
				doneY = true;
			}
			// Assigns scriptReady: a pan keeps the script stalled until both axes are done, then
			// releases it and goes back to follow mode.
			if (scriptReady = doneX & doneY) {
				cameraState = -1;
			}
			GameMap.setCamera(camX, camY);
		}
	}

	public static int getCenterX() {
		return player.x + player.width / 2;
	}

	public static int getCenterY() {
		return player.y + player.height / 2;
	}

	/**
	 * Draws the three key-hint panels along the bottom, with their arrows bobbing by the current
	 * bounce offset.
	 */
	private void drawBottomBar(Graphics g) {
		g.drawImage(leftSoftPanelImage, 12, 238, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(leftSoftSJImage, 13, 235 + bounceOffsets[bounceIndex], Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(poundPanelImage, 265, 238, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(poundSjImage, 273 + bounceOffsets[bounceIndex], 237, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(fivePanelImage, 290, 238, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(fiveSJImage, 298 + bounceOffsets[bounceIndex], 237, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * The dialog bar image is drawn bottom-aligned at y on the left and mirrored against the right
	 * edge at 320.
	 */
	private static void drawPanel(Graphics g, int y) {
		g.drawImage(dialogBarImage, 0, y, Graphics.LEFT | Graphics.BOTTOM);
		Tools.drawRegion(g, dialogBarImage, 0, 0, dialogBarImage.getWidth(), dialogBarImage.getHeight(), 320, y,
				Sprite.TRANS_MIRROR, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Uncovers the screen after a full fade: each of 20 bands of 16 pixels keeps a black stripe of
	 * fadeAmount rows, one fewer each frame. Returns true when no fade runs or it has just ended,
	 * and false while it still covers. From 16 it takes 16 frames to clear.
	 */
	private boolean drawFade(Graphics g) {
		if (!defeatedFade) {
			return true;
		}
		TankGameCanvas.resetClip(g);
		g.setColor(0);
		for (int row = 0; row < 20; row++) {
			g.fillRect(0, row << 4, 320, fadeAmount);
		}
		if (fadeAmount == 0) {
			defeatedFade = false;
			return true;
		}
		if (fadeAmount > 0) {
			fadeAmount--;
			if (fadeAmount < 0) {
				fadeAmount = 0;
			}
		}
		return false;
	}

	/**
	 * Loads the battle UI images and shared resources once, advancing the load percent between
	 * groups. updateNameImage must be loaded before the name strips are cropped from it.
	 */
	public final void loadImages() {
		bloodImage = TankGameCanvas.loadImage("/blood_new.io");
		bloodFrameImage = TankGameCanvas.loadImage("/bloodframe_new.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		heroImages = new Image[3];
		heroImages[0] = TankGameCanvas.loadImage("/hero0.io");
		heroImages[1] = TankGameCanvas.loadImage("/hero1.io");
		heroImages[2] = TankGameCanvas.loadImage("/hero2.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		speedImage = TankGameCanvas.loadImage("/speed_new.io");
		sunSelectImage = TankGameCanvas.loadImage("/ui2/sun_select.io");
		sunCancelImage = TankGameCanvas.loadImage("/ui2/sun_cancel.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		updateWordImage = TankGameCanvas.loadImage("/ui2/update_word.io");
		updateBlackBarImage = TankGameCanvas.loadImage("/ui2/update_black_bar.io");
		updateWhiteBarImage = TankGameCanvas.loadImage("/ui2/update_white_bar.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		updateImgImage = TankGameCanvas.loadImage("/ui2/update_img.io");
		updateRecImage = TankGameCanvas.loadImage("/ui2/update_rec.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		updateNameImage = TankGameCanvas.loadImage("/ui2/update_name.io");
		missionBarImage = TankGameCanvas.loadImage("/ui2/mission_complete_bar.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		missionWordImage = TankGameCanvas.loadImage("/ui2/mission_complete_word.io");
		missionStarImage = TankGameCanvas.loadImage("/ui2/mission_complete_star.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		missionStar1Image = TankGameCanvas.loadImage("/ui2/mission_complete_star1.io");
		missionBagImage = TankGameCanvas.loadImage("/ui2/mission_complete_bag1.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		sunImage = TankGameCanvas.loadImage("/ui2/sun.io");
		sunSelectImage = TankGameCanvas.loadImage("/ui2/sun_select.io");
		sunCancelImage = TankGameCanvas.loadImage("/ui2/sun_cancel.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		TankGameCanvas.spareImage = TankGameCanvas.loadImage("/ui2/ying0.io");
		TankGameCanvas.sharedImages = new Image[2];
		TankGameCanvas.sharedImages[0] = TankGameCanvas.loadImage("/ui2/ying1.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		TankGameCanvas.sharedImages[1] = TankGameCanvas.loadImage("/ui2/ying2.io");
		lineImage = TankGameCanvas.loadImage("/line.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		for (int i = 0; i < nameImages.length; i++) {
			// Row i of updateNameImage, 94x11, is the name of upgrade row i.
			nameImages[i] = TankGameCanvas.cropRow(updateNameImage, 94, 11, i);
		}
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		updateTitleTab = TankGameCanvas.loadImage("/ui2/updateJT.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		updateMoneyImage = TankGameCanvas.loadImage("/updateMoney.io");
		tipTopImage = TankGameCanvas.loadImage("/tipTop.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		moneySignImage = TankGameCanvas.loadImage("/moneySign.io");
		healSignImage = TankGameCanvas.loadImage("/ui2/xue.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		timeSignImage = TankGameCanvas.loadImage("/timeSign.io");
		updateAskImage = TankGameCanvas.loadImage("/updateAsk.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		yesNoImage = TankGameCanvas.loadImage("/ui/yesNo.io");
		moneyLackImage = TankGameCanvas.loadImage("/moneyLack.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		dialogBarImage = TankGameCanvas.loadImage("/dialogBar.io");
		namePanelImage = TankGameCanvas.loadImage("/namePanel.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		poundPanelImage = TankGameCanvas.poundPanelImage;
		fivePanelImage = TankGameCanvas.loadImage("/fivePanel.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		leftSoftPanelImage = TankGameCanvas.loadImage("/leftSoftPanel.io");
		leftSoftSJImage = TankGameCanvas.loadImage("/leftSoftSJ.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		fiveSJImage = TankGameCanvas.loadImage("/fiveSJ.io");
		poundSjImage = TankGameCanvas.poundSjImage;
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		introWordImages = new Image[4];
		introWordImages[0] = TankGameCanvas.loadImage("/ren.io");
		introWordImages[1] = TankGameCanvas.loadImage("/wu.io");
		introWordImages[2] = TankGameCanvas.loadImage("/kai.io");
		introWordImages[3] = TankGameCanvas.loadImage("/shi.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		resultWordImages = new Image[4];
		resultWordImages[0] = TankGameCanvas.loadImage("/ren.io");
		resultWordImages[1] = TankGameCanvas.loadImage("/wu.io");
		resultWordImages[2] = TankGameCanvas.loadImage("/wan.io");
		resultWordImages[3] = TankGameCanvas.loadImage("/cheng.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		defeatWordImages = new Image[4];
		defeatWordImages[0] = TankGameCanvas.loadImage("/ui/ren1.io");
		defeatWordImages[1] = TankGameCanvas.loadImage("/ui/wu1.io");
		defeatWordImages[2] = TankGameCanvas.loadImage("/ui/shi1.io");
		defeatWordImages[3] = TankGameCanvas.loadImage("/ui/bai1.io");
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		for (int i = 0; i < tankSignHImages.length; i++) {
			tankSignHImages[i] = TankGameCanvas.loadImage("/tankSignH_" + i + ".io");
		}
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		for (int i = 0; i < tankSignVImages.length; i++) {
			tankSignVImages[i] = TankGameCanvas.loadImage("/tankSignV_" + i + ".io");
		}
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		GameMap.loadTiles();
		StageResources.load();
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		CommonResources.load();
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		// The shared actor animation 0 is loaded only if no earlier load set it.
		if (Actor.animationData[0] == null) {
			Actor.animationData[0] = Animation.load("/things/b/b0.ct");
			Actor.animationImages[0] = Animation.loadFrames(Actor.animationData[0], "/things/b/b0.pkg", "f");
		}
		System.gc();
		TankGameCanvas.setLoadPercent(TankGameCanvas.loadProgress++);
		System.gc();
	}

	/**
	 * Selects the word images for the band animation: 0 opening, 1 result, 2 defeat.
	 */
	private void setFrameSet(byte which) {
		if (which == 0) {
			frameImages = introWordImages;
		} else if (which == 1) {
			frameImages = resultWordImages;
		} else if (which == 2) {
			frameImages = defeatWordImages;
		}
		for (int i = 0; i < frameYs.length; ++i) {
			frameYs[i] = -34;
		}
	}

	/**
	 * Moves to the result phase only once scriptPos is -1, so a running or pending script delays
	 * the end. It records the stats, sets the reward count and switches to the result words.
	 */
	private void endWave() {
		if (scriptPos != -1) {
			return;
		}
		phaseTick = 0;
		phaseStep = 0;
		introY = 120;
		resultDone = false;
		resultSlide = false;
		// sharedCounter and panelY start offscreen, at -100 and 388; drawResult slides them in by
		// 20 per frame.
		TankGameCanvas.sharedCounter = -100;
		TankGameCanvas.panelY = 388;
		phase = 3;
		resultStats[0] = score;
		resultStats[1] = normalKills;
		resultStats[2] = player.health;
		resultStats[3] = elapsedTicks;
		rewardCount = score / 100 + 1;
		setFrameSet((byte) 1);
		player.setDirection((byte) 0);
		player.refreshSprite();
	}

	/**
	 * Moves to the defeat phase with the defeat words; fadeAmount starts at 0, so step 3 of
	 * drawIntro darkens the screen from nothing.
	 */
	public final void startRetreat() {
		phaseTick = 0;
		phaseStep = 0;
		fadeAmount = 0;
		introY = 120;
		phase = 2;
		setFrameSet((byte) 2);
	}

	/**
	 * Draws and advances the word-band transition. Two line images close from y 120 to 90 in steps
	 * of 10, stay 20 frames, then open again; the words are clipped to the gap between them. Step
	 * 3 either ends at once in phase 0 or darkens the screen until it is covered and sets
	 * defeatedFade.
	 */
	private void drawIntro(Graphics g) {
		TankGameCanvas.resetClip(g);
		if (phaseStep != 3) {
			g.drawImage(lineImage, 0, introY, Graphics.LEFT | Graphics.BOTTOM);
			Tools.drawRegion(g, lineImage, 0, 0, lineImage.getWidth(), lineImage.getHeight(), 320, introY,
					Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(lineImage, 0, 240 - introY, 0);
			Tools.drawRegion(g, lineImage, 0, 0, lineImage.getWidth(), lineImage.getHeight(), 320, 240 - introY,
					Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
			// The clip spans from introY to 240 - introY: 30 pixels tall at 120, 60 at 90.
			g.setClip(0, introY, 320, 240 - (introY << 1));
			for (int i = 0; i < frameImages.length; i++) {
				g.drawImage(frameImages[i], frameXs[i], baseY, 0);
			}
			TankGameCanvas.resetClip(g);
		}
		if (phaseStep == 0) {
			introY -= 10;
			// From 120 the band reaches 110, 100, 90 and then 80, which is clamped to 90, so
			// closing takes four frames.
			if (introY < 90) {
				introY = 90;
				phaseStep = 1;
			}
		} else if (phaseStep == 1) {
			phaseTick++;
			if (phaseTick >= 20) {
				phaseTick = 0;
				phaseStep = 2;
			}
		} else if (phaseStep == 2) {
			introY += 10;
			if (introY > 120) {
				introY = 120;
				phaseStep = 3;
			}
		} else if (phaseStep == 3) {
			if (phase == 0) {
				phaseStep = 4;
				return;
			}
			// 渐渐盖黑屏幕
			TankGameCanvas.resetClip(g);
			g.setColor(0);
			for (int row = 0; row < 20; row++) {
				g.fillRect(0, row << 4, 320, fadeAmount);
			}
			boolean covered;
			// Covered at 16 rows per band; setting defeatedFade hands the screen to drawFade,
			// which uncovers it later.
			if (fadeAmount == 16) {
				defeatedFade = true;
				covered = true;
			} else {
				if (fadeAmount < 16) {
					fadeAmount++;
					if (fadeAmount > 16) {
						fadeAmount = 16;
					}
				}
				covered = false;
			}
			if (covered) {
				phaseStep = 4;
			}
		}
	}

	/**
	 * Result phase only. On the first level, with Records.flags[0][0] at 0, it asks the store for
	 * item 0, waits a few frames, then returns to level select with fresh upgrades. Otherwise it
	 * plays the word bands, waits for the fade to clear, slides the panel in, counts rewards into
	 * gold, and shows stars from the elapsed time.
	 */
	private void drawResult(Graphics g) {
		if (phase != 3) {
			return;
		}
		if (Records.flags[0][0] == 0 && firstLevel && resultStep == 0) {
			TankGameCanvas.store.request(0);
			resultStep = 1;
			return;
		}
		resultStep++;
		// resultStep is already 1 from the request frame, so this path waits until it reaches 5,
		// four frames later.
		if (resultStep < 5 && Records.flags[0][0] == 0 && firstLevel) {
			return;
		}
		if (Records.flags[0][0] == 0 && firstLevel) {
			firstLevel = false;
			TankGameCanvas.resetUpgradesAndGold();
			TankGameCanvas.showLevelSelect();
			return;
		}
		if (phaseStep < 4) {
			drawIntro(g);
			return;
		}
		TankGameCanvas.resetClip(g);
		if (!drawFade(g)) {
			return;
		}
		TankGameCanvas.resetClip(g);
		g.setColor(3200087);
		g.fillRect(0, 45, 320, 155);
		g.drawImage(missionBarImage, 0, 30, 0);
		g.drawImage(missionBarImage, 160, 30, 0);
		Tools.drawRegion(g, missionBarImage, 0, 0, 160, 16, 0, 198, Sprite.TRANS_MIRROR_ROT180, 0);
		Tools.drawRegion(g, missionBarImage, 0, 0, 160, 16, 160, 198, Sprite.TRANS_MIRROR_ROT180, 0);
		TankGameCanvas.resetClip(g);
		g.drawImage(missionWordImage, 78, 59, 0);
		g.drawImage(missionBagImage, 115, 153, 0);
		for (int i = 0; i < 3; i++) {
			g.drawImage(missionStarImage, 87 + i * 60, 100, 0);
		}
		g.drawImage(TankGameCanvas.mainCanvas.newCancelImage, 290, 216, 0);
		// Back pays any unpaid rewards, marks and saves the level, and leaves for the closing text
		// after the last level or for level select otherwise.
		if (TankGameCanvas.isBackKey()) {
			if (rewardCount > 0) {
				gold += 100 * rewardCount;
				rewardCount = 0;
			}
			TankGameCanvas.markLevelCleared(levelIndex);
			TankGameCanvas.saveLevelData();
			if (TankGameCanvas.allLevelsCleared()) {
				TankGameCanvas.showClosingText();
			} else {
				TankGameCanvas.showLevelSelect();
			}
			if (firstLevel) {
				firstLevel = false;
				TankGameCanvas.resetUpgradesAndGold();
			}
			return;
		}
		// Fire skips the count-up: it snaps the panel in place and pays the remaining rewards at
		// once.
		if (!resultDone && TankGameCanvas.isFireAction()) {
			resultDone = true;
			resultSlide = true;
			TankGameCanvas.sharedCounter = 9;
			TankGameCanvas.panelY = 320;
			phaseTick = 25;
			if (rewardCount > 0) {
				gold += 100 * rewardCount;
				rewardCount = 0;
			}
			TankGameCanvas.clearKeyState();
		}
		if (!resultSlide) {
			// Slides the panel in: the counter rises from -100 and panelY falls from 388 by 20 per
			// frame until they reach 9 and 320.
			TankGameCanvas.sharedCounter += 20;
			if (TankGameCanvas.sharedCounter > 9) {
				TankGameCanvas.sharedCounter = 9;
			}
			TankGameCanvas.panelY -= 20;
			if (TankGameCanvas.panelY < 320) {
				TankGameCanvas.panelY = 320;
			}
			if (TankGameCanvas.sharedCounter == 9 && TankGameCanvas.panelY == 320) {
				resultSlide = true;
			}
		}
		if (!resultSlide) {
			return;
		}
		Tools.drawNumber(g, TankGameCanvas.mainCanvas.numberImage, gold, 280, 170, false);
		// Pays one reward unit of 100 gold per frame until none remain.
		if (!resultDone) {
			if (rewardCount > 0) {
				rewardCount--;
				gold += 100;
			}
			if (rewardCount == 0) {
				resultDone = true;
			}
		}
		TankGameCanvas.blinkIndex++;
		// Stars come from elapsed minutes against levelTable[...][0] to [2]: three under [0], two
		// under [1], one under [2], none otherwise. Each star appears 20 frames after the previous
		// one.
		if (minutes < Tools.levelTable[levelIndex][0]) {
			if (TankGameCanvas.blinkIndex >= 20) {
				g.drawImage(missionStar1Image, 86, 100, 0);
			}
			if (TankGameCanvas.blinkIndex >= 40) {
				g.drawImage(missionStar1Image, 146, 100, 0);
			}
			if (TankGameCanvas.blinkIndex >= 60) {
				g.drawImage(missionStar1Image, 206, 100, 0);
			}
		} else if (Tools.levelTable[levelIndex][0] <= minutes && minutes < Tools.levelTable[levelIndex][1]) {
			if (TankGameCanvas.blinkIndex >= 20) {
				g.drawImage(missionStar1Image, 86, 100, 0);
			}
			if (TankGameCanvas.blinkIndex >= 40) {
				g.drawImage(missionStar1Image, 146, 100, 0);
			}
		} else if (Tools.levelTable[levelIndex][1] <= minutes && minutes < Tools.levelTable[levelIndex][2]
				&& TankGameCanvas.blinkIndex >= 20) {
			g.drawImage(missionStar1Image, 86, 100, 0);
		}
	}

	/**
	 * Sets the HUD bar straight to the current health, so the drop animation is skipped.
	 */
	public static void syncDisplayedHealth() {
		displayedHealth = player.health;
	}

	/**
	 * Draws one frame and also moves state forward: it counts kills and ends the wave, starts the
	 * retreat, and runs the HUD timers, energy, shop, upgrade menu, transitions, dialog and revive
	 * dialog. Kill counting and the clock live here, so the battle only moves forward while paint
	 * is called.
	 */
	public final void paint(Graphics g) {
		gameMap.draw(g);
		for (byte i = 0; i < TextScroller.effects.size(); i++) {
			Effect effect = (Effect) TextScroller.effects.elementAt(i);
			// An effect whose draw returns false is removed, and i is stepped back so the next one
			// is not skipped.
			if (!effect.draw(g)) {
				TextScroller.effects.removeElementAt(i--);
			}
		}
		player.explosions.draw(g);
		player.burns.draw(g);

		// Draw score popups, one per position
		int prevX = -1;
		int prevY = -1;
		for (int i = 0; i < popups.size(); i++) {
			Popup popup = (Popup) popups.elementAt(i);
			// A popup is skipped when it sits at the same position as the one just before it in
			// the list.
			if (i == 0 || popup.x != prevX || popup.y != prevY) {
				prevX = popup.x;
				prevY = popup.y;
				popup.draw(g);
			}
		}
		for (int i = 0; i < popups.size(); i++) {
			Popup popup = (Popup) popups.elementAt(i);
			if (popup.finished) {
				popups.removeElement(popup);
			}
		}

		// Kill loop + endWave
		if (phase == 1) {
			for (int i = 0; i < enemyList.size(); i++) {
				Enemy enemy = (Enemy) enemyList.elementAt(i);
				if (enemy.dead) {
					// Enemies whose stats column 8 is 2 count as special kills; all others count
					// as normal kills.
					if (Enemy.stats[enemy.typeId][8] != 2) {
						normalKills++;
					} else {
						specialKills++;
					}
					score += enemy.scoreValue;
					popups.addElement(new Popup(enemy.x - 24, enemy.y - 40, enemy.scoreValue, (byte) 0));
					enemyList.removeElement(enemy);
				}
			}
			// Untimed levels end when enough normal kills are made; timed levels end on special
			// kills or when time runs out. endWave itself still waits for scriptPos to reach -1.
			if (Tools.levelTable[levelIndex][7] == 0) {
				if (normalKills >= enemyIndex - killTarget) {
					endWave();
				}
			} else if (specialKills >= killTarget) {
				endWave();
			}
			// Compares whole elapsed seconds with the limit in seconds; 1:30 against 90 ends the
			// wave.
			if (Tools.levelTable[levelIndex][7] > 0 && minutes * 60 + seconds >= Tools.levelTable[levelIndex][7]) {
				endWave();
			}
		}

		// Player dead retreat
		if (phase == 1 && TextScroller.playerDefeated) {
			startRetreat();
		}

		// Minimap
		if (phase == 1) {
			TankGameCanvas.resetClip(g);
			g.setColor(244, 255, 244);
			// Map positions are divided by 12 into a 72x60 box at the top right.
			g.drawRect(248, 0, 72, 60);
			if (minimapBlink < 15) {
				g.setColor(2, 24, 223);
				minimapBlink++;
			} else {
				g.setColor(32, 233, 37);
				minimapBlink = 0;
			}
			g.fillRect(TextScroller.mapX / 12 + 248, TextScroller.mapY / 12, 4, 4);
			// Marks living enemies other than the stats-column-8 = 2 group.
			for (int i = 0; i < enemyIndex; i++) {
				g.setColor(16589585);
				if (!enemies[i].dead && Enemy.stats[enemies[i].typeId][8] != 2) {
					g.fillRect(enemies[i].x / 12 + 248, enemies[i].y / 12, 4, 4);
				}
			}
		}

		// Soft key icons
		if (TankGameCanvas.screenState != 9 && !menuOpen) {
			g.drawImage(sunImage, 0, 220, 0);
			g.drawImage(sunSelectImage, 6, 227, 0);
			if (canUseSpecial || allowScript) {
				g.drawImage(sunImage, 295, 220, 0);
				g.drawImage(sunCancelImage, 302, 225, 0);
			}
		}

		// HUD bar
		if ((!scriptRunning || firstLevel) && phase == 1) {
			TankGameCanvas.resetClip(g);
			if (hudState == -1) {
				hudState = 0;
			}
			g.setClip(0, 0, 132, 32);
			g.drawImage(bloodFrameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int imageIndex = 0;
			// Directions 0 and 3 use hero image 0, 2 uses image 1, and 1 and 4 use image 2.
			switch (player.getDirection()) {
			case 0:
			case 3:
				imageIndex = 0;
				break;
			case 1:
			case 4:
				imageIndex = 2;
				break;
			case 2:
				imageIndex = 1;
				break;
			default:
				break;
			}
			g.setClip(0, 0, 34, 21);
			g.drawImage(heroImages[imageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
			// The bar clip is 92 pixels at full health; a permille of 500 gives 46 pixels.
			g.setClip(40, 7, 92 * player.healthPermille(displayedHealth) / 1000, 17);
			displayedHealth -= player.healthDropSpeed;
			// Once the shown health has caught up and health is at or below zero with no revive
			// dialog open, defeated is set.
			if (displayedHealth < player.health) {
				displayedHealth = player.health;
				if (player.health <= 0 && !reviveDialog) {
					defeated = true;
				}
			}
			int colorIndex;
			// For example, with a maximum of 100: health 60 draws green, 40 yellow, and 20 the
			// flashing third colour.
			if (player.health > player.getMaxHealth() / 2) {
				colorIndex = 0;
			} else if (player.health > player.getMaxHealth() / 4) {
				colorIndex = 1;
			} else {
				colorIndex = 2;
			}
			g.setColor(healthColors[colorIndex]);
			if (colorIndex == 2) {
				flashCounter++;
				if (flashCounter != 3) {
					g.drawImage(bloodImage, 40, 7, Graphics.TOP | Graphics.LEFT);
					TankGameCanvas.resetClip(g);
					g.fillArc(34, 18, 11, 12, 0, 360);
				}
				if (flashCounter >= 5) {
					flashCounter = 0;
				}
			} else {
				g.drawImage(bloodImage, 40, 7, Graphics.TOP | Graphics.LEFT);
				TankGameCanvas.resetClip(g);
				g.fillArc(34, 18, 11, 12, 0, 360);
			}
			TankGameCanvas.resetClip(g);
			// Boost and shield drain energy only while the player is not frozen and the battle is
			// not paused. At zero, boost restores the base speed from Enemy.stats[0][2] and resets
			// the sprite, and shield simply switches off.
			if (player.boostActive) {
				g.setClip(2, 1, 70 * energy / 1000, 28);
				if (energy > 0) {
					if (!player.frozen && !battlePaused) {
						energy -= TextScroller.boostDrain;
					}
					if (energy <= 0) {
						energy = 0;
						player.speed = Enemy.stats[0][2];
						player.boostActive = false;
						player.setDirection((byte) 0);
						player.refreshSprite();
					}
				} else {
					energy = 0;
					player.speed = Enemy.stats[0][2];
					player.boostActive = false;
					player.setDirection((byte) 0);
					player.refreshSprite();
				}
			} else if (player.shieldActive) {
				g.setClip(2, 1, 70 * energy / 1000, 28);
				if (energy > 0) {
					if (!player.frozen && !battlePaused) {
						energy -= TextScroller.shieldDrain;
					}
					if (energy <= 0) {
						energy = 0;
						player.shieldActive = false;
					}
				} else {
					energy = 0;
					player.shieldActive = false;
				}
			} else if (energy < 1000) {
				if (!player.frozen && !battlePaused) {
					energy += TextScroller.energyRegen;
				}
				g.setClip(2, 1, 70 * energy / 1000, 28);
			} else {
				energy = 1000;
			}
			g.drawImage(speedImage, 2, 1, Graphics.TOP | Graphics.LEFT);
			// 关卡设定的持续伤害或回血
			if (!player.frozen && !battlePaused && Tools.levelTable[levelIndex][6] != 0) {
				reviveTimer++;
				// A tick fires every 201 active frames: a positive level value damages the player
				// and plays a sound, and a negative one heals by its size.
				if (reviveTimer > 200) {
					reviveTimer = 0;
					if (Tools.levelTable[levelIndex][6] > 0) {
						player.applyDamage(Tools.levelTable[levelIndex][6]);
						TankGameCanvas.playSound(3);
					} else {
						instance.heal(player, -Tools.levelTable[levelIndex][6]);
					}
				}
			}
			// The clock stops while paused, frozen or in the upgrade menu.
			if (!battlePaused && !player.frozen && !menuOpen) {
				elapsedTicks++;
			}
			TankGameCanvas.resetClip(g);
			// For example, 1234 ticks are 123 seconds: 2 minutes 3 seconds.
			seconds = elapsedTicks / 10 % 60;
			minutes = elapsedTicks / 10 / 60;
			g.drawImage(timeSignImage, 39, 228, 0);
			TankGameCanvas.drawDoubleNumber(g, 65, 228, minutes, seconds);
			g.drawImage(moneySignImage, 89, 228, 0);
			TankGameCanvas.drawMediumNumber(g, 139, 228, score);
			if (Tools.levelTable[levelIndex][7] != 0) {
				if (!battlePaused && !player.frozen && !menuOpen) {
					timeLeft -= 1L;
				}
				if (timeLeft < 0L) {
					timeLeft = 0L;
				}
				// For example, timeLeft 905 shows 90 and 50.
				timeTens = (int) (timeLeft / 10L);
				timeOnes = (int) (timeLeft % 10L * 10L);
				TankGameCanvas.drawTimer(g, 56, 32, timeTens, timeOnes);
			}
		}
		player.drawOverlay(g);
		// The shop covers the screen. Its width comes from the first entry plus 6, and it is
		// centred on 320x240 with rows one font height plus 4 apart.
		if (shopOpen) {
			// When Records.flags[2][0] is 1, 80000 gold is added once, the flag is cleared and
			// saved; the same check also runs at the end of paint.
			if (Records.flags[2][0] == 1) {
				gold += 80000;
				Records.flags[2][0] = 0;
				Records.save();
			}
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			final int itemCount = menuItems.length;
			final int menuWidth = TankGameCanvas.getTextWidth(menuItems[0]) + 6;
			final int menuLeft = 320 - menuWidth >> 1;
			final int rowHeight = TankGameCanvas.getFontHeight() + 4;
			final int menuTop = 240 - rowHeight * itemCount >> 1;
			for (int i = 0; i < itemCount; ++i) {
				if (i == menuIndex) {
					g.setColor(16370825);
					g.fillRect(menuLeft, menuTop + i * rowHeight, menuWidth, rowHeight - 2);
					g.setColor(3355443);
					if (menuIndex == 1 && Records.flags[4][0] == 1) {
						g.setColor(8354683);
					}
					if (menuIndex == 2 && Records.flags[5][0] == 1) {
						g.setColor(8354683);
					}
					if (menuIndex == 3 && Records.flags[6][0] == 1) {
						g.setColor(8354683);
					}
					g.drawString(menuItems[i], 160, menuTop + i * rowHeight + 1, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.setColor(16777214);
					if (i == 1 && Records.flags[4][0] == 1) {
						g.setColor(8354683);
					}
					if (i == 2 && Records.flags[5][0] == 1) {
						g.setColor(8354683);
					}
					if (i == 3 && Records.flags[6][0] == 1) {
						g.setColor(8354683);
					}
					g.drawString(menuItems[i], 160, menuTop + i * rowHeight + 1, Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(16777215);
			g.drawString("Số vàng:" + gold, 160, 215, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(TankGameCanvas.instance.newCancelImage, 290, 210, 0);
			g.drawImage(TankGameCanvas.instance.newSelectImage, 5, 210, 0);
			// Up and down wrap around the four entries, and fire or select asks the store for the
			// matching item.
			if (TankGameCanvas.isDownAction()) {
				menuIndex++;
				if (menuIndex > menuItems.length - 1) {
					menuIndex = 0;
				}
			} else if (TankGameCanvas.isUpAction()) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuItems.length - 1;
				}
			} else if (TankGameCanvas.isFireAction() || TankGameCanvas.isSelectKey()) {
				if (menuIndex == 0) {
					TankGameCanvas.store.request(2);
				}
				if (menuIndex == 1) {
					TankGameCanvas.store.request(4);
				}
				if (menuIndex == 2) {
					TankGameCanvas.store.request(5);
				}
				if (menuIndex == 3) {
					TankGameCanvas.store.request(6);
				}
			} else if (TankGameCanvas.isBackKey()) {
				shopOpen = false;
			}
			// Keys are cleared every frame, so one press acts only once.
			TankGameCanvas.clearKeyState();
		}
		// The upgrade menu draws only when the shop is closed, so opening both from updateInput
		// shows the shop first.
		if (!shopOpen && menuOpen) {
			if (godMode) {
				gold = 999999;
			}
			// A forced script row points the player target at the cursor row, or at the confirm
			// prompt while confirming.
			if (pendingItemRow != -1) {
				TankGameCanvas.instance.setPlayerTarget(165, 20 + cursorRow * 18, 0, true);
			}
			if (pendingSideRow != -1) {
				if (upgradeMenuMode == 0) {
					TankGameCanvas.instance.setPlayerTarget(165, 20 + cursorRow * 18, 0, true);
				} else if (upgradeMenuMode == 1) {
					TankGameCanvas.instance.setPlayerTarget(113, 210, 1, true);
				}
			}
			if (upgradeMenuMode == 0) {
				g.drawImage(TankGameCanvas.instance.newCancelImage, 290, 210, 0);
			}
			Tools.drawFrame(g, TankGameCanvas.mainCanvas.topLeftImage, TankGameCanvas.mainCanvas.bottomLeftImage,
					TankGameCanvas.mainCanvas.topBarImage, TankGameCanvas.mainCanvas.leftBarImage,
					TankGameCanvas.mainCanvas.bottomBarImage, 25, 2, 230, 230, 2721650, (byte) 7);
			g.drawImage(updateWordImage, 100, 10, 0);
			// Eight dark-and-light separator lines, 18 pixels apart, frame the seven upgrade rows.
			for (int i = 0; i < 8; i++) {
				g.setColor(0);
				g.drawLine(46, 28 + i * 18, 200, 28 + i * 18);
				g.setColor(16777214);
				g.drawLine(46, 29 + i * 18, 200, 29 + i * 18);
			}
			TankGameCanvas.drawCancelIcon(g, TankGameCanvas.panelY);
			// The white bar is raised by slideOffset above the black one, giving the selected row
			// a lifted look.
			g.drawImage(updateBlackBarImage, 140, 31 + 18 * cursorRow, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(updateWhiteBarImage, 140, 31 + 18 * cursorRow - TankGameCanvas.slideOffset,
					Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < TextScroller.upgradeLevels.length; i++) {
				drawRow(g, 34 + i * 18, i, cursorRow);
			}
			int goldX = 35;
			int goldY = 158;
			g.drawImage(moneySignImage, goldX, goldY, 0);
			TankGameCanvas.drawNumberText(g, goldX + 17, goldY, gold, false);
		}
		// When the opening bands finish, the battle starts and the player is unfrozen.
		if (phase == 0 && !defeatedFade) {
			if (phaseStep < 4) {
				drawIntro(g);
			} else {
				phase = 1;
				player.frozen = false;
			}
		}
		drawResult(g);
		// After the defeat fade covers the screen, the game goes to level select and defeat state
		// is cleared.
		if (phase == 2 && phaseStep < 4) {
			drawIntro(g);
			if (defeatedFade) {
				TankGameCanvas.showLevelSelect();
				defeated = false;
				TextScroller.playerDefeated = false;
				gotoNextLevel = true;
				defeatedFade = false;
			}
		}
		// Fire first reveals the rest of the page being typed. Next it turns TextBox pages; after
		// the last page it moves to the next entry, sliding the portrait out when the speaker
		// changes. After the last entry it closes the dialog. J closes at once, and select pauses
		// the battle.
		dialog: if (battleTextActive) {
			if (TankGameCanvas.isFireAction()) {
				if (textBox.typing) {
					if (textBox.page == textBox.pageCount - 1) {
						textBox.lineIndex = textBox.lines.length - 1;
					} else {
						textBox.lineIndex = textBox.linesPerPage - 1;
					}
					textBox.typing = false;
				} else if (textPage == textLines.length - 1) {
					if (!textCompleted) {
						if (!advanceText()) {
							textCompleted = true;
							textState = 3;
						} else {
							textState = 2;
						}
					} else {
						textState = 4;
					}
				} else if (textSpeakers[textPage] != textSpeakers[textPage + 1]) {
					if (!advanceText()) {
						speakerFlip = true;
						textPage++;
						textBox.setText(5, panelBaseY + 6, 45, textLines[textPage]);
						textState = 3;
					} else {
						textState = 2;
					}
				} else {
					textState = 2;
					if (!advanceText()) {
						textPage++;
						textBox.setText(5, panelBaseY + 6, 45, textLines[textPage]);
					}
				}
			} else if (TankGameCanvas.isKeyJ()) {
				textState = 4;
			} else if (TankGameCanvas.isSelectKey()) {
				battlePaused = true;
				TankGameCanvas.showPauseMenu();
				break dialog;
			}
			TankGameCanvas.resetClip(g);
			// Stage 0: the panel slides up by 10 per frame until barY is 91 and textY is 83.
			if (textState == 0) {
				drawPanel(g, 83 - textY + 172);
				TankGameCanvas.drawGradientRect(g, 0, 83 - textY + 172, 320, 59, 3822194, 4880010);
				drawPanel(g, 240);
				drawBottomBar(g);
				if (barY < 91) {
					barY += 10;
					if (barY > 91) {
						barY = 91;
					}
				}
				if (textY < 83) {
					textY += 10;
					if (textY > 83) {
						textY = 83;
					}
				}
				if (barY == 91 && textY == 83) {
					textState = 1;
				}
			} else if (textState == 1) {
				drawPanel(g, 172);
				TankGameCanvas.drawGradientRect(g, 0, 172, 320, 59, 3822194, 4880010);
				drawPanel(g, 240);
				drawBottomBar(g);
				phaseTick++;
				if (phaseTick == 10) {
					phaseTick = 0;
					textState = 2;
				}
			} else if (textState == 2) {
				bounceIndex++;
				if (bounceIndex == bounceOffsets.length) {
					bounceIndex = 0;
				}
				TankGameCanvas.drawTankSprite(g, Tools.portraits[textSpeakers[textPage]],
						textSpeakers[textPage] % 2 == 0 ? 280 : 30, 240 - portraitOffset - 60);
				drawPanel(g, 172);
				TankGameCanvas.drawGradientRect(g, 0, 172, 320, 59, 3822194, 4880010);
				drawPanel(g, 240);
				drawBottomBar(g);
				final byte sp = textSpeakers[textPage];
				g.setClip(0, 0, 320, panelBaseY - 12);
				g.setColor(16777215);
				TankGameCanvas.resetClip(g);
				if (sp % 2 == 0) {
					TankGameCanvas.drawImageClipped(g, namePanelImage, 238, 150, DirectGraphics.FLIP_HORIZONTAL);
					g.setColor(16776960);
					g.drawString(Tools.speakerNames[sp], 289, 152, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(namePanelImage, 0, 150, 0);
					g.setColor(16776960);
					g.drawString(Tools.speakerNames[sp], 31, 152, Graphics.TOP | Graphics.HCENTER);
				}
				if (portraitOffset < 50) {
					portraitOffset += 10;
					if (portraitOffset > 50) {
						portraitOffset = 50;
					}
				} else {
					final TextBox tb = textBox;
					g.setColor(16777215);
					if (tb.typing) {
						for (int i = 0; i < tb.lineIndex; i++) {
							g.drawString(tb.lines[tb.page * tb.linesPerPage + i], tb.x,
									tb.y + i * TankGameCanvas.getFontHeight(), 0);
						}
					} else {
						for (int i = 0; i <= tb.lineIndex; i++) {
							if (tb.page * tb.linesPerPage + i < tb.lines.length) {
								g.drawString(tb.lines[tb.page * tb.linesPerPage + i], tb.x,
										tb.y + i * TankGameCanvas.getFontHeight(), 0);
							}
						}
					}
					// 逐字显示当前行
					if (tb.typing) {
						for (int i = 0; i < tb.lines[tb.page * tb.linesPerPage + tb.lineIndex].length(); ++i) {
							g.drawString(tb.lines[tb.page * tb.linesPerPage + tb.lineIndex].substring(0, tb.charIndex),
									tb.x, tb.y + tb.lineIndex * TankGameCanvas.getFontHeight(), 0);
						}
						tb.charIndex++;
						// A finished line moves to the next one unless it is the last line of the
						// text or of the page; then typing stops.
						if (tb.charIndex > tb.lines[tb.page * tb.linesPerPage + tb.lineIndex].length()) {
							if (tb.lineIndex + tb.page * tb.linesPerPage != tb.lines.length - 1
									&& tb.lineIndex < tb.linesPerPage - 1) {
								tb.charIndex = 0;
								tb.lineIndex++;
							} else {
								tb.typing = false;
							}
						}
					}
				}
			} else if (textState == 4) {
				if (!scriptReady) {
					scriptReady = true;
				}
				battleTextActive = false;
				player.frozen = false;
			} else {
				bounceIndex++;
				if (bounceIndex == bounceOffsets.length) {
					bounceIndex = 0;
				}
				drawPanel(g, 240);
				drawBottomBar(g);
				TankGameCanvas.drawGradientRect(g, 0, 172, 320, 59, 3822194, 4880010);
				drawPanel(g, 310);
				if (portraitOffset <= 0) {
					portraitOffset = 0;
					speakerFlip = false;
					if (textCompleted) {
						textState = 4;
					} else {
						textState = 2;
					}
				}
				g.setClip(0, 0, 320, panelBaseY - 12);
				g.setColor(16777215);
				byte sp;
				if (speakerFlip) {
					sp = textSpeakers[textPage - 1];
				} else {
					sp = textSpeakers[textPage];
				}
				if (textCompleted) {
					sp = textSpeakers[textSpeakers.length - 1];
				}
				TankGameCanvas.drawTankSprite(g, Tools.portraits[sp], sp % 2 == 0 ? 280 : 30,
						240 - portraitOffset - 60);
				TankGameCanvas.resetClip(g);
				if (portraitOffset > 0) {
					portraitOffset -= 10;
					if (portraitOffset < 0) {
						portraitOffset = 0;
						speakerFlip = false;
						if (textCompleted) {
							textState = 4;
						} else {
							textState = 2;
						}
					}
				}
			}
		}
		// Runs every frame so the uncovering after a full fade goes on whatever the phase.
		drawFade(g);
		if (Records.flags[2][0] == 1) {
			gold += 80000;
			Records.flags[2][0] = 0;
			Records.save();
		}
		// Revive dialog: the cost rises by 50000 each time, 50000 for the first revive and 100000
		// for the second. Without enough gold, select asks the store for item 2.
		if (reviveDialog) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString("Không khả thi!", 160, 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Xác nhận phục sinh?", 160, 40, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Phục sinh cần:" + (reviveCount + 1) * 50000, 160, 60, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Vàng hiện có:" + gold, 160, 80, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(TankGameCanvas.instance.newCancelImage, 290, 210, 0);
			g.drawImage(TankGameCanvas.instance.newSelectImage, 5, 210, 0);
			if (TankGameCanvas.isBackKey()) {
				reviveDialog = false;
			}
			if (TankGameCanvas.isSelectKey() || TankGameCanvas.isFireAction()) {
				if (gold >= (reviveCount + 1) * 50000) {
					reviveDialog = false;
					gold -= (reviveCount + 1) * 50000;
					reviveCount++;
					player.health = player.getMaxHealth();
				} else {
					TankGameCanvas.store.request(2);
				}
			}
		}
		// While a script runs, skip hints show only when skipping is allowed; the fire hint always
		// shows.
		if (scriptRunning) {
			if (autoAdvance) {
				g.drawImage(poundPanelImage, 265, 238, Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(poundSjImage, 273 + bounceOffsets[bounceIndex], 237, Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(leftSoftPanelImage, 12, 238, Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(leftSoftSJImage, 13, 235, Graphics.LEFT | Graphics.BOTTOM);
			}
			g.drawImage(fivePanelImage, 290, 238, Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(fiveSJImage, 298 + bounceOffsets[bounceIndex], 237, Graphics.LEFT | Graphics.BOTTOM);
			bounceIndex++;
			if (bounceIndex == bounceOffsets.length) {
				bounceIndex = 0;
			}
		}
	}

	/**
	 * The player is drawn first, so enemies appear over it.
	 */
	public static void paintUnits(Graphics g) {
		player.draw(g);
		for (int i = 0; i < enemyList.size(); ++i) {
			((Unit) enemyList.elementAt(i)).draw(g);
		}
	}

	/**
	 * Draws one upgrade row and, as a side effect, recomputes upgradeCost, which updateInput reads
	 * on the next frame. The text area, prompts and cost are drawn again for every row.
	 */
	private void drawRow(Graphics g, int y, int row, int selectedRow) {
		int drawX = 40;
		int drawY = y;
		// The selected row shifts up and left by slideOffset, which grows by one per frame to 2.
		if (row == selectedRow) {
			drawX = 40 - TankGameCanvas.slideOffset;
			drawY -= TankGameCanvas.slideOffset;
		}
		g.setClip(drawX, drawY, 14, 14);
		// updateImgImage is a column of 14-pixel icons; the clip shows the one for this row.
		g.drawImage(updateImgImage, drawX, drawY - row * 14, 0);
		ownedLevel = TextScroller.upgradeLevels[row];
		drawX += 18;
		drawY++;
		g.setClip(drawX, drawY, 47, 11);
		// The 47-pixel clip shows the selected variant of the name strip for the cursor row and
		// the next variant for other rows.
		if (row == selectedRow) {
			g.drawImage(nameImages[row], drawX, drawY, 0);
		} else {
			g.drawImage(nameImages[row], drawX - 47, drawY, 0);
		}
		drawX += 92;
		drawY += 2;
		// One pip per possible level, 13 pixels apart; owned and pending levels show the y-14
		// frame, and the rest show the y-7 frame.
		for (int i = 0; i < TextScroller.upgradeMaxLevels[row]; i++) {
			g.setClip(drawX + i * 13, drawY, 12, 7);
			if (i < ownedLevel) {
				g.drawImage(updateRecImage, drawX + i * 13, drawY - 14, 0);
			} else if (i >= ownedLevel && i < ownedLevel + pendingUpgrades[row]) {
				g.drawImage(updateRecImage, drawX + i * 13, drawY - 14, 0);
			} else {
				g.drawImage(updateRecImage, drawX + i * 13, drawY - 7, 0);
			}
		}
		drawX -= 24;
		drawY++;
		g.setClip(drawX, drawY, 7, 5);
		if (row == selectedRow) {
			g.drawImage(updateTitleTab, drawX, drawY, 0);
		} else {
			g.drawImage(updateTitleTab, drawX, drawY - 5, 0);
		}
		drawY--;
		currentStatValue = player.statValue(row);
		if (row == selectedRow) {
			// Only the selected row previews the value after its pending levels; other rows show
			// their current value twice.
			nextStatValue = TextScroller.statValueAt(row, TextScroller.upgradeLevels[row] + pendingUpgrades[row]);
		} else {
			nextStatValue = player.statValue(row);
		}
		TankGameCanvas.drawSmallNumber(g, drawX - 1, drawY, currentStatValue, false);
		TankGameCanvas.drawSmallNumber(g, drawX + 7 + 1, drawY, nextStatValue, true);
		if (row == selectedRow && TankGameCanvas.slideOffset < 2) {
			TankGameCanvas.slideOffset++;
		}
		TankGameCanvas.drawGradientRect(g, 50, 170, 180, 50, 4815243, 3756912);
		// The lower panel shows the confirm prompt, the money-lack notice, or the row's
		// description.
		if (upgradeMenuMode == 1) {
			g.drawImage(updateAskImage, 140, 183, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(yesNoImage, 140, 198, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (upgradeMenuMode == 2) {
			g.drawImage(moneyLackImage, 140, 198, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(0);
		TankGameCanvas.drawLines(g, wrappedLines, 56, 172, 228, 100);
		TankGameCanvas.resetClip(g);
		// A fully upgraded cursor row shows the top-level tip, and no cost is drawn.
		if (TextScroller.upgradeLevels[selectedRow] == TextScroller.upgradeMaxLevels[selectedRow]) {
			g.drawImage(tipTopImage, 175, 158, 0);
			return;
		}
		// Sums the cost of every pending level in every row: owned 2 with 2 pending adds
		// upgradeCosts[i][2] and [i][3].
		upgradeCost = 0;
		for (int i = 0; i < pendingUpgrades.length; i++) {
			for (int level = TextScroller.upgradeLevels[i]; level < TextScroller.upgradeLevels[i]
					+ pendingUpgrades[i]; level++) {
				upgradeCost += TextScroller.upgradeCosts[i][level];
			}
		}
		if (upgradeCost != 0) {
			g.drawImage(updateMoneyImage, 110, 158, 0);
			if (upgradeCost <= gold) {
				TankGameCanvas.drawNumberText(g, 110 + updateMoneyImage.getWidth() + 5, 158, upgradeCost, false);
				return;
			}
			// An unaffordable cost is drawn with the last flag set to true.
			TankGameCanvas.drawNumberText(g, 110 + updateMoneyImage.getWidth() + 5, 158, upgradeCost, true);
		}
	}

	static void pauseBattle() {
		battlePaused = true;
		TankGameCanvas.showPauseMenu();
	}

	static boolean isBattlePhase() {
		if (phase == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Each call compares the digit key pressed in this frame with the next expected entry of
	 * keyHistory. A match moves along the sequence, and matching the last entry sets godMode. A
	 * frame whose digit, or lack of one, differs sends the index back to the start.
	 */
	public static void checkGodModeCode() {
		int k = -1;
		if (TankGameCanvas.isKey0()) {
			k = 0;
		}
		if (TankGameCanvas.isKey1()) {
			k = 1;
		}
		if (TankGameCanvas.isKey2()) {
			k = 2;
		}
		if (TankGameCanvas.isKey3()) {
			k = 3;
		}
		if (TankGameCanvas.isKey4()) {
			k = 4;
		}
		if (TankGameCanvas.isKey5()) {
			k = 5;
		}
		if (TankGameCanvas.isKey6()) {
			k = 6;
		}
		if (TankGameCanvas.isKey7()) {
			k = 7;
		}
		if (TankGameCanvas.isKey8()) {
			k = 8;
		}
		if (TankGameCanvas.isKey9()) {
			k = 9;
		}
		if (k == keyHistory[keyHistoryIndex]) {
			if (keyHistoryIndex < keyHistory.length - 1) {
				keyHistoryIndex++;
				return;
			}
			godMode = true;
			return;
		}
		keyHistoryIndex = 0;
	}

	/**
	 * Returns true while the script waits for a key that has not been pressed, which makes
	 * updateInput skip player input. Pressing the awaited key clears the wait and releases the
	 * script.
	 */
	private boolean waitForScriptKey() {
		if (pendingAction != -1) {
			int newAction = -1;
			if (-2 == pendingAction && TankGameCanvas.isAnyKeyPressed()) {
				pendingAction = -1;
				scriptReady = true;
				return false;
			}
			if (TankGameCanvas.isKey0()) {
				newAction = 0;
			} else if (TankGameCanvas.isKey1()) {
				newAction = 1;
			} else if (TankGameCanvas.isUpAction() || TankGameCanvas.isKeyT()) {
				newAction = 2;
			} else if (TankGameCanvas.isKey3()) {
				newAction = 3;
			} else if (TankGameCanvas.isLeftAction() || TankGameCanvas.isKeyF()) {
				newAction = 4;
			} else if (TankGameCanvas.isFireAction()) {
				newAction = 5;
			} else if (TankGameCanvas.isRightAction() || TankGameCanvas.isKeyH()) {
				newAction = 6;
			} else if (TankGameCanvas.isKey7()) {
				newAction = 7;
			} else if (TankGameCanvas.isDownAction() || TankGameCanvas.isKeyB()) {
				newAction = 8;
			} else if (TankGameCanvas.isKey9()) {
				newAction = 9;
			} else if (TankGameCanvas.isBackKey()) {
				newAction = -3;
			}
			if (newAction == pendingAction) {
				pendingAction = -1;
				scriptReady = true;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens the upgrade menu at row 0 with no pending picks and no cost, and wraps row 0's
	 * description. Keys are cleared so the opening press does not also act in the menu.
	 */
	private void openUpgradeMenu() {
		menuOpen = true;
		TankGameCanvas.panelY = 388;
		upgradeMenuMode = 0;
		cursorRow = 0;
		for (int i = 0; i < pendingUpgrades.length; i++) {
			pendingUpgrades[i] = 0;
		}
		upgradeCost = 0;
		TankGameCanvas.slideOffset = 0;
		TankGameCanvas.clearKeyState();
		wrappedLines = TankGameCanvas.wrapText(upgradeNames[cursorRow], 260);
	}

	/**
	 * Handles input in the battle phase only, and not while the camera pans. In the upgrade menu
	 * it counts script delays, follows forced rows, and handles browsing, picking, confirming and
	 * the money-lack timeout. Outside it, the order is pause, delay, dialog, script key wait, then
	 * opening the menu, and only then player.update.
	 */
	public final void updateInput() {
		if (cameraState != -1) {
			return;
		}
		if (phase != 1) {
			return;
		}
		if (menuOpen) {
			// Script delays also count down while the menu is open; no menu input is read during
			// the wait.
			if (scriptDelay > 0) {
				scriptDelay--;
				if (scriptDelay == 0) {
					scriptReady = true;
				}
				return;
			}
			if (!shopOpen && !waitForScriptKey()) {
				// A forced row locks the cursor, and every key except confirm or skip (row 98) or
				// right or skip (row 97) is thrown away.
				if (pendingSideRow != -1) {
					cursorRow = pendingSideRow;
					if (!TankGameCanvas.isFireAction() && !TankGameCanvas.isSelectKey()
							&& !TankGameCanvas.isKeyJ()) {
						TankGameCanvas.clearKeyState();
					}
				}
				if (pendingItemRow != -1) {
					cursorRow = pendingItemRow;
					if (!TankGameCanvas.isRightAction() && !TankGameCanvas.isKeyJ()) {
						TankGameCanvas.clearKeyState();
					}
				}
				if (upgradeMenuMode == 1) {
					// Confirming spends the cost, adds the pending levels, refreshes armour if row
					// 0 changed, saves, and releases a command-98 wait.
					if (TankGameCanvas.isFireAction() || TankGameCanvas.isSelectKey()) {
						gold -= upgradeCost;
						for (int i = 0; i < pendingUpgrades.length; i++) {
							TextScroller.upgradeLevels[i] += pendingUpgrades[i];
						}
						if (pendingUpgrades[0] != 0) {
							player.refreshArmor();
						}
						for (int i = 0; i < pendingUpgrades.length; i++) {
							pendingUpgrades[i] = 0;
						}
						upgradeMenuMode = 0;
						upgradeCost = 0;
						TankGameCanvas.saveLevelData();
						TankGameCanvas.saveAttributes();
						if (pendingSideRow != -1) {
							pendingSideRow = -1;
							scriptReady = true;
						}
					} else if (TankGameCanvas.isBackKey()) {
						upgradeMenuMode = 0;
					}
				} else if (upgradeMenuMode == 2) {
					// The not-enough-gold notice stays for 8 frames, then browsing resumes.
					phaseTick++;
					if (phaseTick == 8) {
						phaseTick = 0;
						upgradeMenuMode = 0;
					}
				} else {
					if (TankGameCanvas.isUpAction()) {
						TankGameCanvas.slideOffset = 0;
						cursorRow--;
						if (cursorRow < 0) {
							cursorRow = TextScroller.upgradeLevels.length - 1;
						}
						wrappedLines = TankGameCanvas.wrapText(upgradeNames[cursorRow], 260);
					} else if (TankGameCanvas.isDownAction()) {
						TankGameCanvas.slideOffset = 0;
						cursorRow++;
						if (cursorRow >= TextScroller.upgradeLevels.length) {
							cursorRow = 0;
						}
						wrappedLines = TankGameCanvas.wrapText(upgradeNames[cursorRow], 260);
					} else if (TankGameCanvas.isLeftAction()) {
						if (pendingUpgrades[cursorRow] > 0) {
							pendingUpgrades[cursorRow]--;
						}
					} else if (TankGameCanvas.isRightAction()) {
						// Right adds a pending level up to the row's remaining levels. Outside the
						// first level, rows 4 and 5 first need Records.flags[1] and [3] set, or
						// the store is asked for the item and the key is dropped.
						if (pendingUpgrades[cursorRow] < TextScroller.upgradeMaxLevels[cursorRow]
								- TextScroller.upgradeLevels[cursorRow]) {
							if (!firstLevel && cursorRow == 4 && Records.flags[1][0] == 0) {
								TankGameCanvas.store.request(1);
								TankGameCanvas.clearKeyState();
								return;
							}
							if (!firstLevel && cursorRow == 5 && Records.flags[3][0] == 0) {
								TankGameCanvas.store.request(3);
								TankGameCanvas.clearKeyState();
								return;
							}
							pendingUpgrades[cursorRow]++;
							// Filling a command-97 row releases the script.
							if (pendingUpgrades[cursorRow] >= TextScroller.upgradeMaxLevels[cursorRow]
									- TextScroller.upgradeLevels[cursorRow] && pendingItemRow != -1) {
								pendingItemRow = -1;
								scriptReady = true;
							}
						}
					} else if (TankGameCanvas.isFireAction() || TankGameCanvas.isSelectKey()) {
						// Confirming with a cost above gold shows the notice; a zero cost does
						// nothing.
						if (upgradeCost > gold) {
							upgradeMenuMode = 2;
						} else if (upgradeCost > 0) {
							upgradeMenuMode = 1;
						}
					}
					// Back closes the menu and restarts music only while allowScript is true.
					if (allowScript && TankGameCanvas.isBackKey()) {
						menuOpen = false;
						if (TankGameCanvas.soundOn) {
							TankGameCanvas.playMusic();
						}
					}
				}
			}
			return;
		}
		// Select opens the pause menu unless the revive dialog is showing.
		if (TankGameCanvas.isSelectKey() && !reviveDialog) {
			battlePaused = true;
			TankGameCanvas.showPauseMenu();
		}
		if (scriptDelay > 0) {
			scriptDelay--;
			if (scriptDelay == 0) {
				scriptReady = true;
			}
			return;
		}
		if (battleTextActive) {
			return;
		}
		if (waitForScriptKey()) {
			return;
		}
		// Back opens the upgrade menu, and also the shop outside the first level.
		if (TankGameCanvas.isBackKey() && allowScript && !reviveDialog) {
			TankGameCanvas.clearKeyState();
			if (!firstLevel) {
				shopOpen = true;
			}
			openUpgradeMenu();
		}
		player.update();
	}

	/**
	 * Moves the TextBox to its next page and restarts typing; returns false when already on the
	 * last page.
	 */
	private static boolean advanceText() {
		if (textBox.page < textBox.pageCount - 1) {
			textBox.charIndex = 0;
			textBox.lineIndex = 0;
			textBox.page++;
			textBox.typing = true;
			return true;
		}
		return false;
	}

	/**
	 * Health is restored on the player whatever unit is given; the unit only places the heal
	 * popup.
	 */
	public final void heal(Unit unit, int amount) {
		player.restoreHealth(amount);
		popups.addElement(new Popup(unit, amount, (byte) 1));
	}

	/**
	 * Adds to the level score and shows a popup at (x + 12, y - 75).
	 */
	public final void addScore(int x, int y, int value) {
		score += value;
		popups.addElement(new Popup(x + 12, y - 75, value, (byte) 0));
	}

	/**
	 * Draws each effect relative to the camera, 24 pixels up, anchored by type: 0 bottom, 1 top, 2
	 * right, 3 left. After four frames an effect is finished and removed.
	 */
	public static void drawEffects(Graphics g) {
		for (int i = 0; i < animEffects.size(); i++) {
			final AnimEffect effect = (AnimEffect) animEffects.elementAt(i);
			if (!effect.finished) {
				TankGameCanvas.resetClip(g);
				switch (effect.type) {
				case 0:
					g.drawImage(effect.frames[effect.frame], effect.x - GameMap.cameraX,
							effect.y - GameMap.cameraY - 24, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 1:
					g.drawImage(effect.frames[effect.frame], effect.x - GameMap.cameraX,
							effect.y - GameMap.cameraY - 24, Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					g.drawImage(effect.frames[effect.frame], effect.x - GameMap.cameraX,
							effect.y - GameMap.cameraY - 24, Graphics.RIGHT | Graphics.VCENTER);
					break;
				case 3:
					g.drawImage(effect.frames[effect.frame], effect.x - GameMap.cameraX,
							effect.y - GameMap.cameraY - 24, Graphics.LEFT | Graphics.VCENTER);
					break;
				default:
					break;
				}
				effect.frame++;
				if (effect.frame == 4) {
					effect.finished = true;
				}
			}
		}
		for (int i = 0; i < animEffects.size(); i++) {
			final AnimEffect effect = (AnimEffect) animEffects.elementAt(i);
			if (effect.finished) {
				animEffects.removeElement(effect);
			}
		}
	}

	public final void addEffect(int x, int y, int type) {
		animEffects.addElement(new AnimEffect(x, y, type));
	}

	/**
	 * A four-frame marker at a map position; types 2 and 3 use the vertical frames, and 0 and 1
	 * the horizontal ones.
	 */
	final class AnimEffect {

		int type;

		int x;

		int y;

		int frame;

		Image[] frames;

		boolean finished;

		AnimEffect(final int x, final int y, final int type) {
			this.x = x;
			this.y = y;
			this.type = type;
			if (type > 1) {
				frames = GameScene.tankSignVImages;
				return;
			}
			frames = GameScene.tankSignHImages;
		}
	}

	/**
	 * A rising gold or heal number drawn for a fixed number of frames; the constructor used sets
	 * the kind, 0 for position and score, 1 for following a unit and healing.
	 */
	final class Popup {
		int x;
		int y;
		private int value;
		private int step;
		boolean finished;
		private Unit unit;
		private byte kind;
		private byte coinFrame = 0;
		private byte bloodFrame = 0;

		Popup(final int x, final int y, final int value, byte type) {
			this.x = x;
			this.y = y;
			this.value = value;
			kind = 0;
		}

		Popup(final Unit unit, final int value, byte type) {
			this.unit = unit;
			this.value = value;
			kind = 1;
		}

		/**
		 * Each draw advances step by one and rises by the kind's popupOffsets entry; at the
		 * table's length the popup is finished. The coin or blood animation loops, and the frame
		 * after its last frame is left blank.
		 */
		public final void draw(final Graphics g) {
			if (finished) {
				return;
			}
			TankGameCanvas.resetClip(g);
			if (kind == 0) {
				int tempX = x - GameMap.cameraX;
				int tempY = y - GameMap.cameraY + 60;
				if (coinFrame >= Enemy.coinAnimation.sequences[0].length) {
					coinFrame = 0;
				} else {
					Animation.draw(g, Enemy.coinImages, Enemy.coinAnimation,
							Enemy.coinAnimation.sequences[0][coinFrame], tempX, tempY, false, false);
				}
				coinFrame++;
				g.drawImage(GameScene.moneySignImage, x - GameMap.cameraX,
						y - GameMap.cameraY - GameScene.popupOffsets[kind][step], 0);
				TankGameCanvas.drawSmallNumber(g, x + 12 - GameMap.cameraX,
						y - GameScene.popupOffsets[kind][step] - GameMap.cameraY, value, true);
			} else if (kind == 1) {
				int tempX = unit.x - GameMap.cameraX - 20;
				int tempY = unit.y - GameMap.cameraY + 25;
				if (bloodFrame >= Enemy.bloodAnimation.sequences[0].length) {
					bloodFrame = 0;
				} else {
					Animation.draw(g, Enemy.bloodImages, Enemy.bloodAnimation,
							Enemy.bloodAnimation.sequences[0][bloodFrame], tempX, tempY, false, false);
				}
				bloodFrame++;
				g.drawImage(GameScene.healSignImage, unit.x - GameMap.cameraX,
						unit.y - GameMap.cameraY - GameScene.popupOffsets[kind][step], 0);
				TankGameCanvas.drawSmallNumber(g, unit.x + 12 - GameMap.cameraX,
						unit.y - GameScene.popupOffsets[kind][step] - GameMap.cameraY, value, true);
			}
			step++;
			if (step == GameScene.popupOffsets[kind].length) {
				finished = true;
			}
		}
	}

	/**
	 * Paged text for the dialog: page and lineIndex select the line being typed, and charIndex
	 * counts the characters shown so far.
	 */
	final class TextBox {
		int x;
		int y;
		int lineIndex;
		int charIndex;
		int page;
		int linesPerPage;
		int pageCount;
		boolean typing;
		String[] lines;

		/**
		 * x is always 5. Lines per page come from a 45-pixel height divided by the font height,
		 * and pages are rounded up: 7 lines at 3 per page give 3 pages.
		 */
		public final void setText(int left, int y, int height, String[] text) {
			x = 5;
			this.y = y;
			charIndex = 0;
			lineIndex = 0;
			page = 0;
			linesPerPage = 45 / TankGameCanvas.getFontHeight();
			pageCount = text.length / linesPerPage + (text.length % linesPerPage == 0 ? 0 : 1);
			lines = text;
			typing = true;
		}
	}
}
