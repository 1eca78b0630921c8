package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* game rules of one match: the board, the items on it, the players, the clocks and the lock-step */
public final class Arena {
	/* length of a freshly spawned snake */
	private static final int START_LENGTH = 5;
	/* ring capacity of the 3D body; (MAX_LENGTH * 4 + 1) * 5 points must stay within 5000 */
	private static final int MAX_LENGTH = 100;
	private static final int MIN_LENGTH = 3;
	/* adventure time per board, in ms */
	private static final int ADVENTURE_MS = 180000;
	/* countdown before play starts or resumes, in ms */
	private static final int COUNTDOWN_MS = 3500;
	/* wait before a bonus item appears while none is on the board, in ms */
	private static final int BONUS_MS = 8000;
	/*
	 * One row per board: width, height, gate side (0 top, 1 right, 2 bottom, 3 left), gate cell
	 * along that side, then groups of kind, x, y, n. Kind 0 is a wall of n cells along x, 1 along
	 * y (one cell is a post), 2 a target (32) and 3 a box (33); n is unused for 2 and 3. Rows h/2
	 * and h/2+2 stay free for the spawns, and every target keeps its 8 neighbours free.
	 */
	private static final byte[][] BOARDS = {
			{22, 12, 0, 10, 0, 3, 2, 4, 1, 17, 2, 4, 0, 4, 9, 1, 2, 8, 3, 0, 3, 12, 9, 0},
			{20, 21, 1, 5, 0, 3, 4, 6, 1, 13, 2, 5, 2, 9, 7, 0, 0, 11, 16, 6, 1, 5, 14, 5, 3, 9, 17, 0, 0, 16, 8, 1},
			{20, 22, 2, 9, 1, 4, 3, 6, 1, 15, 3, 6, 0, 7, 6, 6, 2, 9, 3, 0, 0, 3, 17, 5, 0, 12, 17, 5, 3, 9, 17, 0,
					0, 10, 9, 1},
			{20, 22, 3, 6, 0, 3, 3, 14, 1, 10, 5, 4, 2, 6, 7, 0, 3, 14, 7, 0, 0, 2, 17, 6, 0, 12, 17, 6, 2, 9, 19, 0,
					0, 4, 9, 1, 0, 15, 9, 1},
			{19, 22, 0, 9, 1, 5, 2, 6, 1, 13, 2, 6, 3, 9, 5, 0, 2, 3, 7, 0, 0, 3, 16, 5, 0, 11, 16, 5, 2, 9, 18, 0},
			{23, 24, 1, 6, 0, 3, 3, 7, 0, 13, 3, 7, 1, 11, 5, 5, 2, 6, 7, 0, 3, 16, 7, 0, 0, 3, 18, 7, 0, 13, 18, 7,
					3, 6, 20, 0, 2, 16, 20, 0},
			{23, 23, 2, 11, 1, 3, 2, 7, 1, 19, 2, 7, 0, 6, 5, 11, 2, 11, 8, 0, 3, 8, 2, 0, 0, 5, 17, 5, 0, 13, 17, 5,
					2, 11, 19, 0, 0, 7, 9, 1, 0, 15, 9, 1},
			{26, 22, 3, 5, 0, 3, 3, 8, 0, 15, 3, 8, 1, 12, 5, 4, 2, 6, 6, 0, 3, 19, 6, 0, 1, 5, 15, 5, 1, 20, 15, 5,
					0, 9, 19, 8, 2, 13, 16, 0, 0, 9, 8, 1, 0, 16, 8, 1},
			{25, 21, 0, 12, 1, 4, 2, 6, 1, 20, 2, 6, 0, 8, 4, 9, 2, 12, 7, 0, 3, 7, 7, 0, 0, 3, 16, 6, 0, 16, 16, 6,
					1, 12, 15, 4, 3, 7, 18, 0, 2, 18, 18, 0},
			{28, 20, 2, 13, 0, 3, 3, 9, 0, 16, 3, 9, 1, 14, 2, 5, 2, 7, 6, 0, 3, 20, 6, 0, 2, 14, 8, 0, 0, 4, 15, 6,
					0, 18, 15, 6, 3, 6, 17, 0, 2, 22, 17, 0}
	};
	/* wall pieces along x and along y: first cell, odd middle cells, even middle cells, last cell */
	private static final byte[][] WALL_PIECES = {{-13, -8, -10, -15}, {-14, -11, -9, -12}};

	/* boards [board][x][y], built from BOARDS */
	public static final byte[][][] LEVELS;
	/* adventure goal length per board */
	public static final int[] targetLengths = {15, 20, 25, 30, 35, 40, 45, 50, 55, 60};

	Hud hud;
	/* players[1] is null unless two phones play */
	SnakePlayer[] players;
	/* walls, items and snake cells (1, 2), indexed [x][y] */
	byte[][] map;
	/* board index, also the renderer's layout index */
	int level;
	/* 1 single player, 2 two players over Bluetooth */
	int mode;
	/* rules 0 classic, 1 custom, 2 adventure */
	int gameMode;
	/* ring capacity of the 3D body and growth cap */
	int maxLength;
	/* shortest length a shrink leaves */
	int minLength;
	/* the magnet's crossing marker, (-1, -1) when none */
	Point foodCell;
	boolean foodPending;
	/* food (16..19) on the board */
	int fruitCount;
	/* bonus items (65..70) on the board */
	int bonusCount;
	/* shrink items (19) on the board */
	int shrinkItems;
	/* targets and boxes still standing, z holds the code */
	Vector targets;
	int targetCount;
	/* (x, y, code) of the items placed at set-up, sent with the board; null when none */
	byte[] bonusData;
	/* food the peer placed and nobody has eaten yet */
	int growCount;
	/* adventure time left, in ms */
	int timeLeft;
	int countdownMs;
	boolean showCountdown;
	/* starts a countdown on the next update */
	boolean stopRequested;
	/* while true the 3D scene is not ticked */
	boolean running;
	boolean showMessage;
	String messageTitle;
	String messageSubtitle;
	/* set while a saved game is restored, so spawns only write the map */
	boolean loading;
	/* a restored game was due a food or a bonus spawn */
	boolean awaitingSpawn;
	boolean awaitingEnd;
	boolean cutActive;
	/* lock-step suspended */
	boolean waiting;
	boolean waitingForSync;
	boolean startRequested;
	boolean bothCrashed;
	/* cells stepped here and by the peer */
	int ownStep;
	int peerStep;
	/* snake named by the last message 15, -1 before any */
	int localPlayer;
	boolean switchPending;
	/* the end of players[0] has been handled */
	private boolean ended;
	/* heading of the queued turn already sent, -1 when none */
	private int sentTurn;
	/* ms until the next bonus item */
	private int bonusTimer;

	static {
		LEVELS = new byte[BOARDS.length][][];
		for (int i = 0; i < BOARDS.length; i++) {
			LEVELS[i] = buildBoard(BOARDS[i]);
		}
	}

	public Arena(Hud hud) {
		this.hud = hud;
		this.foodCell = new Point(-1, -1);
		this.targets = new Vector();
		this.localPlayer = -1;
	}

	/* draws the wall ring with its gate, then the inner walls, targets and boxes of one row of BOARDS */
	private static byte[][] buildBoard(byte[] row) {
		int w = row[0];
		int h = row[1];
		byte[][] board = new byte[w][h];
		for (int x = 1; x < w - 1; x++) {
			board[x][0] = -2;
			board[x][h - 1] = -2;
		}
		for (int y = 1; y < h - 1; y++) {
			board[0][y] = -1;
			board[w - 1][y] = -1;
		}
		board[0][0] = -3;
		board[w - 1][0] = -4;
		board[w - 1][h - 1] = -5;
		board[0][h - 1] = -6;
		// The gate needs a cell on each side of it on the board, or building the boards at class
		// load throws.
		int gate = row[3];
		// The ring ends on both sides of the gate: a right end (-15) left of a gate in a row, a
		// bottom end (-12) above a gate in a column.
		switch (row[2]) {
			case 0:
				board[gate - 1][0] = -15;
				// Codes -16 to -19 mark the gate, one per side; loadLevel and drawArena treat any
				// code at or below -16 as the gate.
				board[gate][0] = -16;
				board[gate + 1][0] = -13;
				break;
			case 1:
				board[w - 1][gate - 1] = -12;
				board[w - 1][gate] = -17;
				board[w - 1][gate + 1] = -14;
				break;
			case 2:
				board[gate - 1][h - 1] = -15;
				board[gate][h - 1] = -18;
				board[gate + 1][h - 1] = -13;
				break;
			default:
				board[0][gate - 1] = -12;
				board[0][gate] = -19;
				board[0][gate + 1] = -14;
				break;
		}
		// Groups are read four at a time from index 4, so a row must be 4 bytes plus whole groups.
		for (int i = 4; i < row.length; i += 4) {
			int kind = row[i];
			int x = row[i + 1];
			int y = row[i + 2];
			int n = row[i + 3];
			// Kinds 2 and 3 become 32 and 33, the codes loadLevel collects as targets.
			if (kind > 1) {
				board[x][y] = (byte) (30 + kind);
				continue;
			}
			for (int k = 0; k < n; k++) {
				byte piece;
				// A one-cell wall is a post, the same code a closed gate becomes outside
				// adventure.
				if (n == 1) {
					piece = -7;
				} else if (k == 0) {
					piece = WALL_PIECES[kind][0];
				} else if (k == n - 1) {
					piece = WALL_PIECES[kind][3];
				} else {
					// Middle pieces alternate by k: a 4-cell wall along x reads -13, -8, -10, -15.
					piece = WALL_PIECES[kind][k % 2 == 1 ? 1 : 2];
				}
				// Nothing checks bounds here, so a wall must fit inside the board.
				board[x + (kind == 0 ? k : 0)][y + (kind == 1 ? k : 0)] = piece;
			}
		}
		return board;
	}

	/* signed nibbles: out[0] the high, out[1] the low */
	static void splitTile(int[] out, byte b) {
		// The arithmetic shifts sign-extend both halves: byte -13 (0xF3) gives -1 and 3, and 0x1F
		// gives 1 and -1.
		out[0] = b >> 4;
		out[1] = (b << 28) >> 28;
	}

	/* unsigned nibbles: out[0] the high, out[1] the low */
	static void splitCell(int[] out, byte b) {
		// The same byte -13 (0xF3) gives 15 and 3 here.
		out[0] = (b >> 4) & 15;
		out[1] = b & 15;
	}

	private static byte pack(int high, int low) {
		// Masking low keeps a negative low nibble off the high one: pack(1, -1) is 0x1F. Both
		// values need -8..7 to read back through splitTile.
		return (byte) ((high << 4) | (low & 15));
	}

	/* sets up a board and the snakes on it; the callers then hand map and players to the renderer */
	public final void loadLevel(int level, int stage) {
		GameMenu owner = this.hud.game.owner;
		// Menu mode 3 plays by the classic rules.
		this.gameMode = owner.gameMode == 3 ? 0 : owner.gameMode;
		this.mode = owner.connectionState;
		// Past the last board the adventure goes on with the next stage, which unlocks it.
		if (level >= LEVELS.length) {
			level = 0;
			if (stage < 4) {
				stage++;
				owner.levelUnlocked[stage] = true;
				owner.saveAll();
			}
		}
		this.level = level;
		// Targets and boxes stand in adventure and in custom with obstacles; the gate opens only
		// in adventure, elsewhere it is a plain post.
		boolean obstacles = this.gameMode == 2 || (this.gameMode == 1 && owner.obstacleMode == 1);
		this.targets = new Vector();
		// The board is copied cell by cell, so play never writes into LEVELS.
		this.map = new byte[LEVELS[level].length][];
		for (int x = 0; x < this.map.length; x++) {
			this.map[x] = new byte[LEVELS[level][x].length];
			for (int y = 0; y < this.map[x].length; y++) {
				byte code = LEVELS[level][x][y];
				// The order matters: without obstacles, 32 and 33 become empty and never enter
				// targets.
				if (code <= -16 && this.gameMode != 2) {
					code = -7;
				} else if ((code == 32 || code == 33) && !obstacles) {
					code = 0;
				} else if (code == 32 || code == 33) {
					Point target = new Point(x, y);
					target.z = code;
					this.targets.addElement(target);
				}
				this.map[x][y] = code;
			}
		}
		this.targetCount = this.targets.size();

		// Players survive from board to board, so the stage speed-up below runs once per snake.
		boolean fresh = this.players == null;
		if (fresh) {
			this.players = new SnakePlayer[2];
			this.players[0] = new SnakePlayer(this, (byte) 0);
			this.players[1] = this.mode == 2 ? new SnakePlayer(this, (byte) 1) : null;
		}
		// The joining phone's players[0] is the host's players[1], so it takes the second spawn.
		boolean client = this.mode == 2 && !owner.isMultiplayer;
		int width = this.map.length;
		int height = this.map[0].length;
		for (int i = 0; i < this.players.length; i++) {
			SnakePlayer p = this.players[i];
			if (p == null) {
				continue;
			}
			// Only adventure has stages: the stage last picked in its list leaves other games alone.
			if (fresh && this.gameMode == 2) {
				for (int s = 0; s < stage; s++) {
					// Dividing first drops the remainder: 1000 becomes 1150, then 1311 after a
					// second stage.
					p.speedLow = p.speedLow / 20 * 23;
					p.speedMid = p.speedMid / 20 * 23;
					p.speedHigh = p.speedHigh / 20 * 23;
				}
			}
			// The host's players[0] and the joiner's players[1] take the left spawn heading right.
			if ((i == 0) != client) {
				p.spawnCell = new Point(START_LENGTH + 1, height / 2);
				p.heading = 1;
				p.shape = 0;
			} else {
				// The right spawn's x, width - 7, mirrors the left one's 6 about the centre.
				p.spawnCell = new Point(width - START_LENGTH - 2, height / 2 + 2);
				p.heading = 3;
				p.shape = 1;
			}
			// The heading indexes Config.directions, so it must stay 0..3.
			p.stepVec = new Point(Config.directions[p.heading][0], Config.directions[p.heading][1]);
			p.spawnSnake(START_LENGTH);
			p.headCell = (Point) p.segments.firstElement();
			p.tailCell = (Point) p.segments.lastElement();
			p.stage = stage;
			p.cooldown = 0;
		}

		this.fruitCount = 0;
		this.bonusCount = 0;
		this.shrinkItems = 0;
		this.foodCell = new Point(-1, -1);
		this.foodPending = false;
		this.cutActive = false;
		this.maxLength = MAX_LENGTH;
		this.minLength = MIN_LENGTH;
		this.timeLeft = this.gameMode == 2 ? ADVENTURE_MS : 0;
		this.localPlayer = -1;
		this.switchPending = false;
		this.waiting = false;
		this.waitingForSync = false;
		this.growCount = 0;
		this.awaitingSpawn = false;
		this.awaitingEnd = false;
		this.bonusTimer = BONUS_MS;

		// One food waits on the board from the start; the joining phone gets it with the board.
		this.bonusData = null;
		if (this.mode != 2 || owner.isMultiplayer) {
			Point cell = new Point();
			// A full board leaves bonusData null and no starting food.
			if (freeCell(cell)) {
				byte code = foodCode();
				put(cell.x, cell.y, code);
				this.bonusData = new byte[] { (byte) cell.x, (byte) cell.y, code };
			}
		}
		begin();
		this.hud.dirty = true;
	}

	/* one frame of play */
	public final void update() {
		// While paused, the countdown and the clock stop as well.
		if (this.players == null || this.players[0] == null || this.hud.game.paused) {
			return;
		}
		int frame = this.hud.game.frameDelay;
		GameMenu owner = this.hud.game.owner;
		SceneCanvas renderer = this.hud.game.renderer;
		SnakePlayer me = this.players[0];

		if (this.stopRequested) {
			this.stopRequested = false;
			this.showCountdown = true;
			this.countdownMs = COUNTDOWN_MS;
		}
		if (this.showCountdown) {
			// At 50 ms frames, a 3500 ms countdown lasts 70 frames.
			this.countdownMs -= frame;
			if (this.countdownMs <= 0) {
				this.countdownMs = 0;
				this.showCountdown = false;
				this.showMessage = false;
				this.messageTitle = null;
				this.messageSubtitle = null;
				this.hud.dirty = true;
				// Both snakes wait for a peer message before they move, so each side opens with
				// one sync of its own.
				if (this.mode == 2 && !this.waiting) {
					this.hud.game.sendSync(syncData());
				}
			}
			// No snake moves and no clock runs during the countdown.
			return;
		}

		// A queued turn goes to the peer before the step that takes it.
		if (this.mode == 2 && !this.waiting) {
			// Clearing sentTurn lets the next queued turn go out even when its heading equals the
			// last one sent.
			if (me.turnInput.z == 0) {
				this.sentTurn = -1;
			} else if (me.pendingHeading != this.sentTurn) {
				this.sentTurn = me.pendingHeading;
				// The clock goes in tenths of a second, so 180000 ms becomes 1800 and fits in a
				// short.
				byte[] time = SnakeCanvas.shortToBytes(this.timeLeft / 100);
				// Layout: heading with x, y with z, then state (0 alive, 1 dying, 2 both crashed),
				// then the clock. x, y and z must fit in -8..7.
				this.hud.game.sendTurn(new byte[] { pack(me.pendingHeading, me.turnInput.x), pack(me.turnInput.y, me.turnInput.z),
						(byte) (!me.dying ? 0 : this.bothCrashed ? 2 : 1), time[0], time[1] });
			}
		}

		for (int i = 0; i < this.players.length; i++) {
			SnakePlayer p = this.players[i];
			if (p == null) {
				continue;
			}
			// The body, head and tail are captured before tick, so a changed reference afterwards
			// shows the snake stepped.
			Vector body = p.segments;
			Object head = body.firstElement();
			Object tail = body.lastElement();
			// tick comes first in the condition, so it always runs; the correction runs only for
			// players[1] on two phones with a message 8 path held.
			if (p.tick(i) && i == 1 && this.mode == 2 && this.hud.game.lastPoint != null && this.hud.game.pathData != null
					&& this.hud.game.pathData.length > 0) {
				correctPeer(p);
			}
			// Nothing else moves the 3D snake in normal play.
			if (!p.dying && !Point.sameAs(p.headCell, Config.unsetPoint)) {
				renderer.focusPlayer((byte) p.headCell.x, (byte) p.headCell.y, p.shape, p.stepProgress, p.heading, (byte) i);
			}
			if (i == 0 && this.mode == 2 && !this.waiting && !p.dying
					&& (p.segments != body || p.segments.firstElement() != head || p.segments.lastElement() != tail)) {
				// Each own step sends exactly one sync and is counted in ownStep.
				this.ownStep++;
				this.hud.game.sendSync(syncData());
			}
		}

		// Two phones run one clock, the host's; the other takes it from messages 8, 12 and 21.
		if (this.gameMode == 2 && !me.dying && (this.mode != 2 || owner.isMultiplayer)) {
			// The HUD redraws only when the whole second changes: going from 59999 to 59950 keeps
			// 59.
			int seconds = this.timeLeft / 1000;
			this.timeLeft -= frame;
			if (this.timeLeft < 0) {
				this.timeLeft = 0;
			}
			if (this.timeLeft / 1000 != seconds) {
				this.hud.dirty = true;
			}
		}

		// The ended flag handles the end once per begin; begin clears it.
		if (me.dying && !this.ended) {
			this.ended = true;
			if (this.mode == 2) {
				// The peer numbers this phone's snake 1.
				this.waiting = true;
				this.hud.game.sendMessage(15, new byte[] { 1 });
			} else {
				owner.playSound(3);
			}
		}

		// Bonus items come in adventure and in custom with items, one at a time, placed by the host.
		if ((this.gameMode == 2 || (this.gameMode == 1 && owner.snakeSpeed == 1)) && !me.dying && (this.mode != 2 || owner.isMultiplayer)) {
			// The bonus timer runs only while no bonus item is on the board.
			if (this.bonusCount <= 0) {
				this.awaitingEnd = true;
				this.bonusTimer -= frame;
				if (this.bonusTimer <= 0) {
					// The timer resets before spawning, so a full board waits another 8000 ms.
					this.bonusTimer = BONUS_MS;
					spawnAt(-1, -1, (byte) -1, false, 0);
				}
			} else {
				this.awaitingEnd = false;
				this.bonusTimer = BONUS_MS;
			}
		}
		// This is saved with the game and marks that no food is on the board.
		this.awaitingSpawn = this.fruitCount <= 0;
		// Once set, foodPending stays set here.
		if (!this.foodPending && this.foodCell.x != -1) {
			this.foodPending = true;
			this.hud.dirty = true;
		}
		if (me.shielded) {
			this.cutActive = true;
		}
	}

	/* message 8: head cell, speed and direction, progress, length, clock, end flag and the path codes */
	private byte[] syncData() {
		SnakePlayer p = this.players[0];
		byte[] path = this.hud.game.renderer.getPickedTiles((byte) 0);
		int n = path.length;
		// There are 15 header bytes, then two path codes per byte with an odd last one whole: 5
		// codes take 18 bytes.
		byte[] data = new byte[15 + (n >> 1) + (n & 1)];
		data[0] = (byte) p.headCell.x;
		data[1] = (byte) p.headCell.y;
		// Speed code: 1 high, -1 low, 0 anything else; correctPeer maps it back.
		data[2] = pack(p.currentSpeed == p.speedHigh ? 1 : p.currentSpeed == p.speedLow ? -1 : 0, p.direction.x);
		data[3] = pack(p.direction.y, p.turnInput.z);
		byte[] value = SnakeCanvas.shortToBytes(p.stepProgress);
		data[4] = value[0];
		data[5] = value[1];
		value = SnakeCanvas.shortToBytes(p.segments.size());
		data[6] = value[0];
		data[7] = value[1];
		value = SnakeCanvas.shortToBytes(this.timeLeft / 100);
		data[9] = value[0];
		data[10] = value[1];
		data[13] = (byte) (p.dying ? 1 : 0);
		data[14] = (byte) n;
		for (int i = 0; i < n >> 1; i++) {
			// The even-indexed code goes in the high nibble.
			data[15 + i] = pack(path[i << 1], path[(i << 1) + 1]);
		}
		if ((n & 1) == 1) {
			data[data.length - 1] = path[n - 1];
		}
		return data;
	}

	/* puts the peer's snake where its last message 8 says it is */
	private void correctPeer(SnakePlayer p) {
		SnakeCanvas game = this.hud.game;
		byte[] path = game.pathData;
		// The renderer is placed first; the map and body below follow the same message.
		game.renderer.setPlayerData((byte) game.lastPoint.x, (byte) game.lastPoint.y, path, game.pathLength, (byte) game.moveSteps, (byte) 1);
		byte id = (byte) (p.playerId + 1);
		// Only cells still holding this snake's id are cleared, so items and the other snake stay.
		for (Enumeration cells = p.segments.elements(); cells.hasMoreElements();) {
			Point cell = (Point) cells.nextElement();
			if (this.map[cell.x][cell.y] == id) {
				this.map[cell.x][cell.y] = 0;
			}
		}
		// Each path code names the way its cell was left, so the walk goes the opposite way, as
		// the 3D body rebuilds itself.
		Vector body = new Vector();
		Point cell = new Point(game.lastPoint);
		// path[0] is the head's shape, so the walk reads from index 1. It stops at the board edge,
		// after moveSteps cells or at the path's end.
		for (int i = 1; cell.x >= 0 && cell.y >= 0 && cell.x < this.map.length && cell.y < this.map[0].length; i++) {
			body.addElement(cell);
			// An item under the body keeps its code.
			if (this.map[cell.x][cell.y] == 0) {
				this.map[cell.x][cell.y] = id;
			}
			if (body.size() >= game.moveSteps || i >= path.length) {
				break;
			}
			cell = new Point(cell);
			switch (path[i]) {
				case 0: case 8: case 10:
					cell.x--;
					break;
				case 1: case 4: case 6:
					cell.x++;
					break;
				case 2: case 5: case 11:
					cell.y--;
					break;
				case 3: case 7: case 9:
					cell.y++;
					break;
				// An unknown code leaves the cell in place, so the next element repeats it.
				default:
					break;
			}
		}
		// A lastPoint off the board leaves the snake's previous segments in place.
		if (body.size() == 0) {
			return;
		}
		p.segments = body;
		p.headCell = (Point) body.firstElement();
		p.tailCell = (Point) body.lastElement();
		// A message 21 since then leaves tailPoint at (0, 0); the direction is kept in that case.
		if (game.tailPoint.x != 0 || game.tailPoint.y != 0) {
			p.direction.x = game.tailPoint.x;
			p.direction.y = game.tailPoint.y;
		}
		// A direction matching no heading keeps the old heading.
		for (byte h = 0; h < 4; h++) {
			if (Config.directions[h][0] == p.direction.x && Config.directions[h][1] == p.direction.y) {
				p.heading = h;
			}
		}
		p.shape = path[0];
		p.stepProgress = game.pathLength;
		p.headPos = new Point(game.headPoint);
		p.currentSpeed = game.speedCode == 1 ? p.speedHigh : game.speedCode == -1 ? p.speedLow : p.speedMid;
	}

	/* starts play on a set-up or restored board with a countdown */
	public final void begin() {
		// The countdown starts on the next update. The step counters restart from 0 on both
		// phones.
		this.stopRequested = true;
		this.ownStep = 0;
		this.peerStep = 0;
		this.startRequested = false;
		this.bothCrashed = false;
		this.running = false;
		this.ended = false;
		this.sentTurn = -1;
		this.hud.dirty = true;
	}

	/* pushes to the renderer what its saved state lacks */
	public final void refresh() {
		if (this.foodCell.x != -1) {
			this.hud.game.renderer.selectPlayer((byte) this.foodCell.x, (byte) this.foodCell.y, (byte) 0);
		}
		this.hud.game.renderer.setDragging(true, (byte) 0);
		this.hud.dirty = true;
	}

	/* places count food items at (x, y) or, for -1, on free cells; type -1 picks the kind */
	public final void spawnItem(int count, byte x, byte y, byte type, int player) {
		// Two phones play with the host's food only; the joining phone gets it by message 13.
		if (this.mode == 2 && !this.hud.game.owner.isMultiplayer) {
			return;
		}
		Point cell = new Point();
		for (int n = 0; n < count; n++) {
			// A fixed cell takes every item; otherwise each item goes to its own free cell.
			if (x >= 0 && y >= 0) {
				cell.x = x;
				cell.y = y;
			} else if (!freeCell(cell)) {
				// A full board stops here, and items already placed stay.
				return;
			}
			byte code = type >= 0 ? type : foodCode();
			put(cell.x, cell.y, code);
			// While restoring, only the map and counters change.
			if (!this.loading) {
				this.hud.game.renderer.addNode((byte) cell.x, (byte) cell.y, code, (byte) 0, this.players[player].currentSpeed);
				if (this.mode == 2) {
					this.hud.game.sendFood((byte) cell.x, (byte) cell.y, code);
				}
			}
		}
		this.hud.dirty = true;
	}

	/* places one item, a bonus (65..70) when type is -1; fromBox lets it rise out of an opened box */
	public final void spawnAt(int x, int y, byte type, boolean fromBox, int player) {
		Point cell = new Point(x, y);
		// A negative x or y picks a free cell; a full board places nothing.
		if ((x < 0 || y < 0) && !freeCell(cell)) {
			return;
		}
		// Random bonus codes are 65..70.
		byte code = type >= 0 ? type : (byte) (65 + this.hud.random.nextInt(6));
		put(cell.x, cell.y, code);
		if (!this.loading) {
			this.hud.game.renderer.addNode((byte) cell.x, (byte) cell.y, code, (byte) (fromBox ? 1 : 0), this.players[player].currentSpeed);
			// The peer places it as its own player 1's; an item out of a box reaches it with message 18.
			if (this.mode == 2 && player == 0 && !fromBox) {
				this.hud.game.sendItem((byte) cell.x, (byte) cell.y, code);
			}
		}
		this.hud.dirty = true;
	}

	private void put(int x, int y, byte code) {
		this.map[x][y] = code;
		// Only item codes may come here: a wall code such as -13 has bit 0x40 set and would count
		// as a bonus. So 67 counts as a bonus, and 19 counts as food and as a shrink item.
		if ((code & 0x40) == 64) {
			this.bonusCount++;
		} else if ((code & 0x10) == 16) {
			this.fruitCount++;
			if (code == 19) {
				this.shrinkItems++;
			}
		}
	}

	/* classic plays the match's fruit when the host picked one; elsewhere a shrink item now and then */
	private byte foodCode() {
		if (this.gameMode == 0) {
			byte fruit = this.hud.game.fruitType;
			// A host-picked fruit outside 16..18 falls back to a random one.
			return fruit >= 16 && fruit <= 18 ? fruit : (byte) (16 + this.hud.random.nextInt(3));
		}
		// At most one shrink item is placed at a time, and then with a chance of 1 in 4.
		if (this.shrinkItems == 0 && this.hud.random.nextInt(4) == 0) {
			return 19;
		}
		return (byte) (16 + this.hud.random.nextInt(3));
	}

	/* a random empty cell, preferably not just ahead of a head; false when the board is full */
	private boolean freeCell(Point out) {
		int width = this.map.length;
		int height = this.map[0].length;
		// 64 random tries avoid the cells ahead of heads. The scan after them takes any empty
		// inner cell, column by column, even one ahead.
		for (int n = 0; n < 64; n++) {
			// The border rows and columns are never picked; the board must be wider and taller
			// than 2.
			out.x = 1 + this.hud.random.nextInt(width - 2);
			out.y = 1 + this.hud.random.nextInt(height - 2);
			if (this.map[out.x][out.y] == 0 && !ahead(out.x, out.y)) {
				return true;
			}
		}
		for (out.x = 1; out.x < width - 1; out.x++) {
			for (out.y = 1; out.y < height - 1; out.y++) {
				if (this.map[out.x][out.y] == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/* true for the three cells ahead of a snake's head */
	private boolean ahead(int x, int y) {
		for (int i = 0; this.players != null && i < this.players.length; i++) {
			SnakePlayer p = this.players[i];
			if (p == null || p.segments.size() == 0) {
				continue;
			}
			Point head = (Point) p.segments.firstElement();
			for (int n = 1; n <= 3; n++) {
				// A head at (5, 5) moving (1, 0) blocks (6, 5), (7, 5) and (8, 5).
				if (head.x + p.direction.x * n == x && head.y + p.direction.y * n == y) {
					return true;
				}
			}
		}
		return false;
	}

	/* written by Hud.save between the alive flag and the score */
	public final void saveState(DataOutputStream out) throws IOException {
		// The order must match loadState field for field. Target values go out as single bytes.
		out.writeInt(this.level);
		out.writeInt(this.map.length);
		out.writeInt(this.map[0].length);
		for (int x = 0; x < this.map.length; x++) {
			for (int y = 0; y < this.map[x].length; y++) {
				out.writeByte(this.map[x][y]);
			}
		}
		out.writeInt(this.fruitCount);
		out.writeInt(this.bonusCount);
		out.writeInt(this.shrinkItems);
		out.writeInt(this.targets.size());
		for (int i = 0; i < this.targets.size(); i++) {
			Point target = (Point) this.targets.elementAt(i);
			out.writeByte(target.x);
			out.writeByte(target.y);
			out.writeByte(target.z);
		}
		out.writeInt(this.timeLeft);
		out.writeBoolean(this.foodPending);
		out.writeBoolean(this.cutActive);
		out.writeBoolean(this.awaitingSpawn);
		out.writeBoolean(this.awaitingEnd);
	}

	/* read by Hud.load; the snake cells come back with the map, the snake itself with SnakePlayer.loadState */
	public final void loadState(DataInputStream in) throws IOException {
		GameMenu owner = this.hud.game.owner;
		// Nothing is saved while two phones are connected.
		this.mode = 1;
		this.gameMode = owner.gameMode == 3 ? 0 : owner.gameMode;
		this.level = in.readInt();
		int width = in.readInt();
		int height = in.readInt();
		// The map comes back from the saved size and codes, not from LEVELS.
		this.map = new byte[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				this.map[x][y] = in.readByte();
			}
		}
		this.fruitCount = in.readInt();
		this.bonusCount = in.readInt();
		this.shrinkItems = in.readInt();
		int count = in.readInt();
		this.targets = new Vector();
		for (int i = 0; i < count; i++) {
			Point target = new Point();
			target.x = in.readByte();
			target.y = in.readByte();
			target.z = in.readByte();
			this.targets.addElement(target);
		}
		// Only the targets still standing are counted, while loadLevel counts all of the board's.
		this.targetCount = count;
		this.timeLeft = in.readInt();
		this.foodPending = in.readBoolean();
		this.cutActive = in.readBoolean();
		this.awaitingSpawn = in.readBoolean();
		this.awaitingEnd = in.readBoolean();
		// The caps, marker and bonus timer are not saved; they start from the constants.
		this.maxLength = MAX_LENGTH;
		this.minLength = MIN_LENGTH;
		this.foodCell = new Point(-1, -1);
		this.bonusTimer = BONUS_MS;
		// SnakePlayer.loadState appends to an empty body, so the player is a fresh one.
		this.players = new SnakePlayer[] { new SnakePlayer(this, (byte) 0), null };
	}

	/* a small overview of the board in the panel strip, one rectangle per cell */
	public final void drawArena(Graphics g) {
		int width = this.map.length;
		int height = this.map[0].length;
		// A 22 by 12 board gets min(60/22, 56/12) = 2 px cells, 44 by 24, centred on x 123.
		int size = Math.max(1, Math.min(60 / width, 56 / height));
		int left = 123 - width * size / 2;
		int top = 262;
		g.setClip(left, top, width * size, height * size);
		g.setColor(0x203018);
		g.fillRect(left, top, width * size, height * size);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				byte code = this.map[x][y];
				int color;
				if (code == 0) {
					continue;
				} else if (code <= -16) {
					color = this.players[0].finished ? 0x40FF40 : 0xC08020;
				} else if (code < 0) {
					color = 0x909090;
				} else if (code == 1) {
					color = 0x60E040;
				} else if (code == 2) {
					color = 0x4080FF;
				} else if (code == 32 || code == 33) {
					color = 0xC0A070;
				} else if ((code & 0x40) == 64) {
					color = 0xFFE000;
				} else {
					color = 0xFF4020;
				}
				g.setColor(color);
				g.fillRect(left + x * size, top + y * size, size, size);
			}
		}
		if (this.foodCell.x != -1) {
			g.setColor(0xFF40FF);
			g.fillRect(left + this.foodCell.x * size, top + this.foodCell.y * size, size, size);
		}
	}
}
