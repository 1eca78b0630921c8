/*
 * Holds one snake's body, direction and power-up state on the arena's shared byte grid, and moves
 * it frame by frame. Each frame, tick adds to a 16.16 step progress and runs a set of collision
 * and pickup checks once per cell, at rising progress thresholds. When progress passes a whole
 * cell, tick moves the head, applies the effect of the tile entered and clears the vacated tail
 * cell. Body cells are written as playerId + 1, so the grid and the segments Vector must change
 * together. spawnSnake must run before tick, which reads the first segment, and loadState reads
 * the fields in the order saveState writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class SnakePlayer {
	/* board cell ahead of the head, used by the collision checks */
	int targetX;
	/**
	 * Recomputed from headPos and direction before each use, so it never carries a value over from
	 * an earlier frame.
	 */
	int targetY;
	/**
	 * Set back to true at the start of every tick and cleared only when the level-exit tile is
	 * entered in gameMode 2.
	 */
	boolean ready;
	/**
	 * Set by the magnet look-ahead when the cell beyond a body cell holds a negative code from -15
	 * to -1, or code 32 or 33; while it is set, the step does not drop the marker.
	 */
	boolean blocked;
	/**
	 * Tile code taken from the grid during the pickup check; the step uses it in place of the grid
	 * cell, which has already been cleared. -1 means none.
	 */
	byte pendingType;
	/**
	 * Segments to add for the pickup: 1, plus 0 to 4 more at random when gameMode is 1 and
	 * boardHeight is 1.
	 */
	byte growPending;
	/**
	 * Set by tile 68 during the step; the reversal runs at the end of the same tick, after headPos
	 * has been recomputed.
	 */
	boolean dropRequested;
	/* action 3 was switched on and is switched off again on the next tick */
	boolean timerPending;
	/**
	 * stepProgress minus one cell (65536). It stays negative until the head reaches the next cell;
	 * for example, progress 20480 gives -45056.
	 */
	int stepOffset;
	/* cells on both sides of the head, checked after a crash */
	Point[] probes;
	/**
	 * Becomes false as soon as one side probe holds a passable code, and stays true only when both
	 * probes are blocked.
	 */
	boolean probeClear;
	/**
	 * Reused point for walks over segment and target lists, and for the crash-time head read in
	 * endGame.
	 */
	Point scratch;
	/**
	 * Enumeration shared by the body-cut search and the target scan; only one of them runs at a
	 * time.
	 */
	Enumeration cellEnum;
	/* cell the head enters on this step */
	Point nextCell;
	/* tail segment before the step */
	Point tailCell;
	/**
	 * Cleared at the start of each tick and set when the snake is held or crashes, so it shows
	 * only the current frame.
	 */
	boolean stopped;
	/* head segment of the body */
	Point headCell;
	/* pieces left to eat before the next speed-up */
	public int countdown;
	/* milliseconds during which the snake does not move */
	public int cooldown;
	/* set while a multiplayer step is held back */
	private boolean waitingPeer;
	/* cell last vacated by the tail */
	Point lastTail;
	/**
	 * Set once by setFinished when gameMode 2 reaches the level's target length; from then on,
	 * codes -19 to -16 no longer count as a crash.
	 */
	public boolean finished;
	/**
	 * 8 when the death is handled here (any mode but 2, or remote is set), 7 for a local mode-2
	 * death.
	 */
	public byte deathCode;
	/* row of levelThresholds used for fruit pacing */
	public int difficulty;
	/* fruit count thresholds for fast/default item pacing by mode */
	public static final int[][] levelThresholds = {
			{1, 1},
			{2, 5},
			{5, 10}
	};
	/* column indexes inside levelThresholds */
	public static int LOW_INDEX = 0;
	/**
	 * HIGH_INDEX gives the count at which timed spawning stops; LOW_INDEX gives the count below
	 * which the shorter wait is used.
	 */
	public static int HIGH_INDEX = 1;
	/* idle timers before the next fruit appears */
	public static int DEFAULT_TICKS = 5000;
	/**
	 * Both values are counted down in milliseconds, using the game's frameDelay.
	 */
	public static int FAST_TICKS = 2500;
	/* milliseconds until next automatic fruit spawn */
	public int ticksLeft;
	/**
	 * Passed to loadLevel and saved only in gameMode 2; reaching stage + 1 == 5 on the last level
	 * wraps back to level 0.
	 */
	public int stage;
	/**
	 * Speeds are 16.16 fixed point: 65536, 131072 and 262144 are 1, 2 and 4. In mode 1 each
	 * speed-up multiplies them by 23/20.
	 */
	public int speedLow;
	public int speedMid;
	public int speedHigh;
	/* remaining time on timed power-up */
	private int powerTimer;
	/* head position in 16.16 fixed point */
	Point headPos;
	/* progress of the head into the next cell, 16.16 fixed point */
	int stepProgress;
	/* collision checks already done during the current step */
	boolean checkedTile;
	/**
	 * The six checked flags are cleared together when the head enters a new cell. A hit in one
	 * check sets the others, so no later check runs in that cell.
	 */
	boolean checkedBonus;
	boolean checkedWall;
	boolean checkedEdge;
	boolean checkedBody;
	boolean checkedSpecial;
	/* current movement speed for this snake */
	int currentSpeed;
	/* body cells from head to tail */
	Vector segments;
	/* head cell at spawn */
	Point spawnCell;
	/* spawn direction before first turn */
	Point stepVec;
	/* current movement direction */
	Point direction;
	/**
	 * Direction index 0 to 3, matching the rows of Config.directions that alignHead compares
	 * against.
	 */
	byte heading;
	/**
	 * Heading that goes with the queued turn; it is copied to heading when the turn is applied.
	 */
	byte pendingHeading;
	/* queued turn before the next head move */
	Point turnInput;
	/**
	 * Body shape code: updateShape gives 0 to 3 for straight travel, and the turn tables give 4 to
	 * 11 for corners.
	 */
	byte shape;
	/* owning runtime */
	Arena arena;
	/**
	 * Body cells carry playerId + 1, so player 0 writes 1 and player 1 writes 2 into the grid.
	 */
	byte playerId;
	/* other snake index */
	byte otherId;
	/* active speed power-up, -1 when none */
	byte powerType;
	/* animation lock while death sequence runs */
	boolean dying;
	/**
	 * Lets the head hit a body cell without ending the game; the shield is used up when the step
	 * enters that cell.
	 */
	boolean shielded;
	/**
	 * Set by tile 69; the next body cell entered while it is on becomes the marker cell stored in
	 * arena.foodCell.
	 */
	boolean magnetOn;
	/* the last shrink came from a bite into the body */
	boolean cutTail;
	/* the marker was dropped on the other snake's body */
	boolean sameOwner;
	/* game rules in use */
	int gameMode;
	/**
	 * Set to 1 while spawnSnake rebuilds the body; tick does nothing while it is not 0.
	 */
	private byte moveState;
	/**
	 * Set whenever the body or the marker changes; both players are flagged when a change touches
	 * the other snake.
	 */
	boolean dirty;

	/**
	 * Player 0 gets otherId 1 and shape 0, and player 1 gets otherId 0 and shape 1. Game mode 3 is
	 * treated as mode 0 by this snake.
	 */
	public SnakePlayer(Arena arena, byte id) {
		this.ready = true;
		this.blocked = false;
		this.pendingType = -1;
		this.growPending = -1;
		this.dropRequested = false;
		this.probes = new Point[] { new Point(), new Point() };
		this.scratch = new Point();
		this.headCell = new Point();
		this.countdown = 20;
		this.cooldown = 0;
		this.waitingPeer = false;
		this.lastTail = new Point(-1, -1);
		this.finished = false;
		this.ticksLeft = DEFAULT_TICKS;
		this.stage = 0;
		this.speedLow = 65536;
		this.speedMid = 131072;
		this.speedHigh = 262144;
		this.headPos = new Point();
		this.segments = new Vector();
		this.spawnCell = new Point();
		this.stepVec = new Point();
		this.direction = new Point();
		this.turnInput = new Point();
		this.sameOwner = false;
		this.moveState = 0;
		this.dirty = false;
		this.arena = arena;
		this.playerId = id;
		this.otherId = id == 0 ? (byte) 1 : (byte) 0;
		this.shape = id == 0 ? (byte) 0 : (byte) 1;
		this.gameMode = this.arena.hud.game.owner.gameMode;
		if (this.gameMode == 3) {
			this.gameMode = 0;
		}

		this.difficulty = arena.hud.game.owner.boardStyle;
		this.lastTail = new Point();
	}

	/* lays out a fresh snake from the spawn cell */
	public final void spawnSnake(int length) {
		// tick returns early while moveState is 1, so no frame moves the snake while the body and
		// grid are only half rebuilt.
		this.moveState = 1;
		this.finished = false;
		this.segments = null;
		this.segments = new Vector();
		Point cell = new Point(this.spawnCell);

		// Each segment sits one stepVec behind the one before it. For example, spawn (10,5),
		// stepVec (1,0) and length 3 give (10,5), (9,5), (8,5), each marked playerId + 1.
		for (int n = 0; n < length; ++n) {
			this.segments.addElement(new Point(cell));
			this.arena.map[cell.x][cell.y] = (byte)(this.playerId + 1);
			Point.subtract(cell, cell, this.stepVec);
		}

		// The head starts exactly at its cell's origin, so stepProgress 0 agrees with headPos.
		this.headPos.x = Coords.toWorld(this.spawnCell.x);
		this.headPos.y = Coords.toWorld(this.spawnCell.y);
		this.stepProgress = 0;
		this.currentSpeed = this.speedMid;
		Point.copy(this.direction, this.stepVec);
		// A z of 0 means no turn is queued; queueTurn sets it to -1.
		this.turnInput.z = 0;
		this.powerType = -1;
		this.dying = false;
		this.shielded = false;
		this.magnetOn = false;
		this.sameOwner = false;
		this.countdown = 20;
		this.currentSpeed = this.speedMid;
		this.moveState = 0;
	}

	/* removes tail segments and reports the new length */
	public final void shrinkSnake(int steps, int turnContext, int opponentId, boolean force) {
		// steps: segments to remove, -1 for half the length
		// turnContext: 1 when the shrink was triggered by the other side
		// opponentId: index of the snake being shrunk
		// force: applies a shrink from the other side without sending it back
		if (steps == -1) {
			// For example, 9 segments with steps -1 gives 4.
			steps = this.segments.size() / 2;
		}
		// In mode 2, a shrink that came from the other side and is not forced is dropped here; the
		// forced call applies it without sending it back.
		if (this.arena.mode == 2 && turnContext == 1 && !force) {
			return;
		}
		int otherIndex = opponentId == 0 ? 1 : 0;
		// The loop runs steps + 1 times, and each pass removes a tail only while the body is
		// longer than arena.minLength; steps 2 can remove up to 3 segments.
		for (int n = 0; n < steps + 1; n++) {
			if (this.segments.size() > this.arena.minLength) {
				Point tail = (Point) this.segments.elementAt(this.segments.size() - 1);
				if (this.arena.mode == 2) {
					// A tail on the marker cell is removed without clearing the cell; the marker
					// is handed to the other snake.
					if (Point.sameAs(this.arena.foodCell, tail)) {
						if (Point.sameAs(this.arena.foodCell, tail)) {
							// The cell keeps the other snake's body code instead of being cleared,
							// and the marker state is reset.
							this.arena.map[this.arena.foodCell.x][this.arena.foodCell.y] = (byte)(otherIndex + 1);
							this.arena.foodCell = new Point(-1, -1);
							this.arena.hud.game.renderer.applyPlayerStep(this.currentSpeed);
							this.dirty = true;
							this.arena.foodPending = false;
							this.sameOwner = false;
						}
						this.segments.removeElementAt(this.segments.size() - 1);
						continue;
					}
				} else {
					if (Point.sameAs(this.arena.foodCell, tail)) {
						this.arena.foodCell = new Point(-1, -1);
						this.arena.hud.game.renderer.applyPlayerStep(this.currentSpeed);
						this.dirty = true;
						this.arena.foodPending = false;
						this.segments.removeElementAt(this.segments.size() - 1);
						continue;
					}
				}
				// An ordinary tail cell is cleared on the grid before its segment is dropped.
				this.arena.map[tail.x][tail.y] = 0;
				this.segments.removeElementAt(this.segments.size() - 1);
			}
		}
		// The score change uses steps, not the count actually removed: steps 4 gives -12. Mode 1
		// stops here, without a network message.
		if (this.arena.mode == 1) {
			this.arena.hud.addScore(-3 * steps, (byte) opponentId);
			this.tailCell = (Point) this.segments.lastElement();
			this.dirty = true;
			this.arena.hud.game.renderer.setStepLimit((byte) this.segments.size(), (byte) opponentId);
			return;
		}
		this.arena.hud.addScore(-3 * steps, (byte) opponentId);
		this.tailCell = (Point) this.segments.lastElement();
		this.dirty = true;
		this.arena.hud.game.renderer.setStepLimit((byte) this.segments.size(), (byte) opponentId);
		// Only a shrink made locally is sent: steps as two bytes, then the cutTail flag,
		// turnContext and opponentId.
		if (!force && turnContext == 0) {
			byte[] bs = SnakeCanvas.shortToBytes(steps);
			this.arena.hud.game.sendCut(new byte[] { bs[0], bs[1], (byte) (this.cutTail ? 1 : 0), (byte) turnContext, (byte) opponentId });
		}
		SnakePlayer first = this.arena.players[0];
		this.arena.players[1].dirty = true;
		first.dirty = true;
	}

	/* advances the snake by one frame */
	public final boolean tick(int player) {
		// Returns true only from the mode-2 early exits, where this frame's move is skipped; every
		// other path returns false.
		this.ready = true;
		this.stopped = false;
		if (this.moveState != 0) {
			return false;
		}
		if (this.arena.hud.game.paused) {
			return false;
		}
		// The first bonusFlag frame for player 1 only sets startRequested and holds player 0; the
		// next one ends the game with penalize set.
		if (this.arena.mode == 2 && !this.arena.waiting) {
			if (this.arena.hud.game.bonusFlag && player == 1) {
				if (!this.arena.startRequested) {
					this.arena.startRequested = true;
					this.arena.players[0].stopped = true;
					return true;
				}
				endGame(player, true, true);
				return false;
			}
			// In mode 2 the peer's snake moves only after a peer message 8 (pathReady) or 21
			// (dataReady); otherwise it waits for the peer. This phone's snake waits only at the
			// border of a cell, while it is a step ahead of the peer (peerStep <= ownStep).
			this.waitingPeer = player == 1 && !this.arena.hud.game.pathReady && !this.arena.hud.game.dataReady;
			if (this.waitingPeer) {
				this.stopped = true;
				return false;
			}
			// When the peer's head cell or length differs from the last values it reported, the
			// frame returns without moving and marks the snake dirty.
			if (player == 1 && this.arena.hud.game.lastPoint != null && this.arena.hud.game.pathReady) {
				if (!Point.sameAs(this.headCell, this.arena.hud.game.lastPoint) && !Point.sameAs(this.headCell, Config.unsetPoint)
						&& !Point.sameAs(this.arena.hud.game.lastPoint, Config.unsetPoint)) {
					this.dirty = true;
					return true;
				}
				if (this.segments.size() != this.arena.hud.game.moveSteps) {
					this.dirty = true;
					return true;
				}
			}
		}

		if (this.dying) {
			return false;
		}
		// cooldown is in milliseconds and drops by frameDelay each frame. For example, 1500 with a
		// 50 ms frame is 30 frames of no movement.
		if (this.cooldown > 0) {
			this.cooldown -= this.arena.hud.game.frameDelay;
			return false;
		}
		this.cooldown = 0;
		// Action 3 is switched on when the cooldown starts and switched off on the first frame
		// after it ends.
		if (this.timerPending) {
			this.timerPending = false;
			this.arena.hud.game.renderer.setAction((byte) 3, false, this.currentSpeed, (byte) player);
		}
		this.arena.hud.game.renderer.setDragging(true, (byte) player);
		// Holding the drag boosts to speedHigh unless turnLeft is set, and letting go goes back to
		// speedMid. Neither happens while a speed power-up is active.
		if (this.gameMode != 0 && this.powerType == -1 && (this.gameMode == 2 || this.arena.hud.game.owner.wrapMode == 1)) {
			if (this.arena.hud.game.dragging) {
				if (!this.arena.hud.game.turnLeft) {
					this.currentSpeed = this.speedHigh;
					this.arena.hud.game.renderer.setPlayerSpeed(this.currentSpeed, (byte) player);
				}
			} else {
				this.currentSpeed = this.speedMid;
			}
		}

		if (!this.dying) {
			if (this.gameMode == 2 && this.arena.timeLeft <= 0L) {
				endGame(player, true, false);
				this.arena.hud.addScore(0, (byte) player);
				return false;
			}
			// Mode 1 scales speed by speedValue. Other modes use fixed steps: 8192 at speedMid (8
			// frames per cell), 16384 at speedHigh (4 frames) and 4096 otherwise (16 frames).
			if (this.arena.mode == 1) {
				this.stepProgress += Coords.multiply(this.currentSpeed, this.arena.hud.game.speedValue);
			} else if (this.currentSpeed == this.speedMid) {
				this.stepProgress += 8192;
			} else if (this.currentSpeed == this.speedHigh) {
				this.stepProgress += 16384;
			} else {
				this.stepProgress += 4096;
			}
			// A power-up lasts 5000 ms, counted by frameDelay; when it runs out, speed goes back
			// to speedMid.
			if (this.powerType != -1) {
				if (this.powerTimer > 0) {
					this.powerTimer -= this.arena.hud.game.frameDelay;
				} else {
					this.currentSpeed = this.speedMid;
					this.powerType = -1;
					this.arena.hud.game.renderer.setPlayerSpeed(this.currentSpeed, (byte) player);
				}
			}
			// Mode 0 keeps one fruit on the board. In mode 2 that spawn runs only when the owner
			// is multiplayer.
			switch (this.gameMode) {
				case 0:
					if (this.arena.fruitCount == 0) {
						if (this.arena.mode != 2) {
							this.arena.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, player);
							break;
						}
						if (this.arena.hud.game.owner.isMultiplayer) {
							this.arena.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, player);
						}
					}
					break;
				case 1:
				case 2: {
					// Example with preset 1, row {2,5}: with 1 fruit the next wait is 2500 ms;
					// with 3 fruits it is 5000 ms; with 5 fruits the countdown stops.
					int preset = this.difficulty;
					if (this.gameMode == 2) {
						preset = 2;
					}
					if (this.arena.fruitCount < levelThresholds[preset][HIGH_INDEX]) {
						if (this.ticksLeft <= 0) {
							this.ticksLeft = DEFAULT_TICKS;
							if (this.arena.fruitCount < levelThresholds[preset][LOW_INDEX]) {
								this.ticksLeft = FAST_TICKS;
							}
							this.arena.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, player);
							break;
						}
						this.ticksLeft -= this.arena.hud.game.frameDelay;
					}
					break;
				}
				default:
					break;
			}
			this.headCell = (Point) this.segments.firstElement();
			// Each check below fires once, when stepOffset passes its threshold: progress above
			// 20480 for code 33, 24576 for the pickup check, 26624 for code 32, 32768 for codes
			// -15 to -1, and 40960 for codes -19 to -16 and the gameMode-1 body check.
			this.stepOffset = this.stepProgress - 65536;
			if (this.arena.mode == 2) {
				// A -1 direction adds 0 because headPos has already crossed into the lower cell.
				// For example, headCell.x 5 with direction -1 and progress 8192 gives headPos.x >>
				// 16 = 4. A +1 direction stays in cell 5 until the step, so 1 is added.
				this.targetX = (this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x);
				this.targetY = (this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y);
				// A target outside the grid makes the frame return before any grid read.
				if (this.targetX < 0 || this.targetX >= this.arena.map.length || this.targetY < 0 || this.targetY >= this.arena.map[0].length) {
					return true;
				}
			}
			if (this.gameMode != 0) {
				if (this.arena.hud.game.owner.obstacleMode == 1 || this.gameMode == 2) {
					if (this.stepOffset > -45056 && !this.checkedWall) {
						this.checkedWall = true;
						// Hitting code 33 marks every other check done, scores 0 and hands over to
						// checkBlocked, which either bounces the head back or ends the game.
						switch (this.arena.map[(this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x)][(this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y)]) {
							case 33:
								this.checkedEdge = true;
								this.checkedBody = true;
								this.checkedSpecial = true;
								this.checkedBonus = true;
								this.checkedTile = true;
								this.arena.hud.addScore(0, (byte) player);
								checkBlocked(player);
								return false;
							default:
								break;
						}
					}
					if (this.stepOffset > -38912 && !this.checkedEdge) {
						this.checkedEdge = true;
						switch (this.arena.map[(this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x)][(this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y)]) {
							case 32:
								this.checkedWall = true;
								this.checkedBody = true;
								this.checkedSpecial = true;
								this.checkedBonus = true;
								this.checkedTile = true;
								this.arena.hud.addScore(0, (byte) player);
								checkBlocked(player);
								return false;
							default:
								break;
						}
					}
				}
				if (this.gameMode >= 0 && this.stepOffset > -24576 && !this.checkedSpecial) {
					this.checkedSpecial = true;
					// Codes -19 to -16 count as a crash only until finished is set; after that the
					// step handles them as the level exit.
					switch (this.arena.map[(this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x)][(this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y)]) {
						case -19: case -18: case -17: case -16:
							if (!this.finished) {
								this.checkedWall = true;
								this.checkedEdge = true;
								this.checkedBody = true;
								this.checkedBonus = true;
								this.checkedTile = true;
								this.arena.hud.addScore(0, (byte) player);
								checkBlocked(player);
								return false;
							}
							break;
						default:
							break;
					}
				}
			}
			if (this.stepOffset > -32768 && !this.checkedBody) {
				this.checkedBody = true;
				// Any code from -15 to -1 ahead ends the check phase in this cell the same way.
				switch (this.arena.map[(this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x)][(this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y)]) {
					case -15: case -14: case -13: case -12: case -11:
					case -10: case -9: case -8: case -7: case -6:
					case -5: case -4: case -3: case -2: case -1:
						this.checkedWall = true;
						this.checkedEdge = true;
						this.checkedSpecial = true;
						this.checkedBonus = true;
						this.checkedTile = true;
						this.arena.hud.addScore(0, (byte) player);
						checkBlocked(player);
						return false;
					default:
						break;
				}
			}
			// Only player 0 runs the pickup check; the other snake's pickups arrive through the
			// network instead.
			if (this.stepOffset > -40960 && !this.checkedTile) {
				this.checkedTile = true;
				if (player == 0) {
					this.targetX = (this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x);
					this.targetY = (this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y);
					byte ahead;
					switch (ahead = this.arena.map[this.targetX][this.targetY]) {
						case 1:
						case 2:
							// With the magnet on, a body cell is not a crash by itself. The cell
							// beyond it decides: a blocking code there crashes an unshielded snake
							// outside gameMode 2, and otherwise only the renderer action changes.
							if (this.magnetOn) {
								int aheadX = this.targetX + this.direction.x;
								int aheadY = this.targetY + this.direction.y;
								this.blocked = false;
								if (aheadX < this.arena.map.length && aheadY < this.arena.map[0].length
										&& (this.arena.map[aheadX][aheadY] < 0 && this.arena.map[aheadX][aheadY] > -16
										|| this.arena.map[aheadX][aheadY] == 32 || this.arena.map[aheadX][aheadY] == 33)) {
									this.blocked = true;
									if (!this.shielded && this.gameMode != 2) {
										endGame(player, true, false);
										break;
									}
									this.checkedWall = true;
									this.checkedEdge = true;
									this.checkedBody = true;
									this.checkedSpecial = true;
									this.arena.hud.game.renderer.setAction((byte) 0, true, this.currentSpeed, (byte) player);
									break;
								}
								this.arena.hud.game.renderer.setAction((byte) 1, true, this.currentSpeed, (byte) player);
								break;
							}
							// The snake's own head cell is the one cell with a body code that does
							// not count as a hit.
							if (!Point.sameAs(new Point(this.targetX, this.targetY), (Point) this.segments.firstElement())) {
								if (!this.shielded && this.gameMode != 2) {
									endGame(player, true, false);
									break;
								}
								this.arena.hud.game.owner.playSound(1);
								this.checkedWall = true;
								this.checkedEdge = true;
								this.checkedBody = true;
								this.checkedSpecial = true;
								this.arena.hud.game.renderer.setAction((byte) 0, true, this.currentSpeed, (byte) player);
							}
							break;
						case 16: case 17: case 18: case 19:
						case 65: case 66: case 67: case 68: case 69: case 70: {
							this.checkedWall = true;
							this.checkedEdge = true;
							this.checkedBody = true;
							this.checkedSpecial = true;
							this.arena.hud.game.renderer.setAction((byte) 0, true, this.currentSpeed, (byte) player);
							// The pickup is cleared from the grid at once, and its code is kept in
							// pendingType so the step can still apply it once the head arrives.
							if (ahead > 2) {
								this.pendingType = ahead;
								this.growPending = 1;
								if (this.gameMode == 1 && this.arena.hud.game.owner.boardHeight == 1) {
									this.growPending += Math.abs(this.arena.hud.random.nextInt()) % 5;
								}
								this.arena.map[this.targetX][this.targetY] = 0;
								if (player == 0) {
									this.arena.hud.game.renderer.addEffect((byte) this.targetX, (byte) this.targetY, ahead, (byte) 3, this.currentSpeed);
									if (this.arena.mode == 2) {
										this.arena.hud.game.sendPickup((byte) this.targetX, (byte) this.targetY, ahead, (byte) player, this.growPending);
									}
								}
							} else {
								this.pendingType = -1;
							}
							// Codes above 64 play sound 9. A fruit that will bring countdown to
							// zero plays sound 5, and other fruit play sound 1.
							if (ahead > 64) {
								this.arena.hud.game.owner.playSound(9);
							} else if (this.countdown - 1 <= 0) {
								this.arena.hud.game.owner.playSound(5);
							} else {
								this.arena.hud.game.owner.playSound(1);
							}
							break;
						}
						default:
							break;
					}
				}
			}
			// In gameMode 1 an unprotected snake is checked again for body codes 1 and 2 later in
			// the cell. Only player 0 ends the game, but both players are stopped.
			if (this.gameMode == 1 && !this.shielded && !this.magnetOn && this.stepOffset > -24576 && !this.checkedBonus) {
				this.checkedBonus = true;
				this.targetX = (this.headPos.x >> 16) + (this.direction.x == -1 ? 0 : this.direction.x);
				this.targetY = (this.headPos.y >> 16) + (this.direction.y == -1 ? 0 : this.direction.y);
				if ((this.arena.map[this.targetX][this.targetY] == 1 || this.arena.map[this.targetX][this.targetY] == 2)
						&& !Point.sameAs(new Point(this.targetX, this.targetY), (Point) this.segments.firstElement())) {
					this.checkedWall = true;
					this.checkedEdge = true;
					this.checkedBody = true;
					this.checkedSpecial = true;
					if (player == 0) {
						endGame(player, true, false);
					}
					this.stopped = true;
					this.arena.hud.addScore(0, (byte) player);
				}
			}
			// Reaching a full cell completes the step. In mode 2, player 0 holds at 65535 while
			// peerStep <= ownStep, and player 1 holds until pathReady arrives.
			if (this.stepOffset >= 0) {
				if (this.arena.mode == 2) {
					if (!this.arena.waiting) {
						if (player == 0 ? this.arena.peerStep <= this.arena.ownStep : !this.arena.hud.game.pathReady) {
							this.stepProgress = 65535;
							if (this.arena.peerStep <= this.arena.ownStep) {
								this.stopped = true;
							}
							this.waitingPeer = true;
							return false;
						}
						this.arena.hud.game.renderer.setDragging(true, (byte) player);
						if (player == 1) {
							// Clearing both flags means the peer snake's next step needs a new
							// message.
							this.arena.hud.game.pathReady = false;
							this.arena.hud.game.dataReady = false;
						}
					}
					this.stopped = true;
				}
				this.checkedTile = false;
				this.checkedWall = false;
				this.checkedEdge = false;
				this.checkedBody = false;
				this.checkedSpecial = false;
				this.checkedBonus = false;
				// Overflow carries into the next cell. For example, progress 69632 starts the new
				// cell at 4096.
				this.stepProgress = this.stepOffset;
				this.nextCell = new Point(this.headCell);
				this.nextCell.x += this.direction.x;
				this.nextCell.y += this.direction.y;
				// A queued reversal (the two directions add to zero) is thrown away. A
				// perpendicular turn picks a corner shape from the new and old heading; for
				// example, pendingHeading 0 after heading 1 gives shape 7.
				if (this.turnInput.z != 0) {
					if (this.turnInput.x + this.direction.x != 0 || this.turnInput.y + this.direction.y != 0) {
						if (!Point.sameAs(this.direction, this.turnInput)) {
							switch (this.pendingHeading) {
								case 0:
									if (this.heading == 1) {
										this.shape = 7;
										break;
									}
									if (this.heading == 3) {
										this.shape = 9;
									}
									break;
								case 1:
									if (this.heading == 2) {
										this.shape = 8;
										break;
									}
									if (this.heading == 0) {
										this.shape = 10;
									}
									break;
								case 2:
									if (this.heading == 1) {
										this.shape = 5;
										break;
									}
									if (this.heading == 3) {
										this.shape = 11;
									}
									break;
								case 3:
									if (this.heading == 2) {
										this.shape = 6;
										break;
									}
									if (this.heading == 0) {
										this.shape = 4;
									}
									break;
								default:
									break;
							}
						} else {
							updateShape();
						}
						this.direction.x = this.turnInput.x;
						this.direction.y = this.turnInput.y;
						this.heading = this.pendingHeading;
					}
					this.turnInput.z = 0;
				} else {
					updateShape();
				}
				this.tailCell = (Point) this.segments.lastElement();
				// The cell is read before the head is written into it; pendingType takes its place
				// when the pickup check already cleared it.
				byte tile = this.arena.map[this.nextCell.x][this.nextCell.y];
				if (this.pendingType != -1) {
					tile = this.pendingType;
					this.pendingType = -1;
				}
				if (tile != 0) {
					// Codes with bit 0x40 set (65 to 70 among those handled) lower bonusCount.
					if (tile > 0 && (tile & 0x40) == 64) {
						this.arena.bonusCount--;
					}
					eat: switch (tile) {
						case -19: case -18: case -17: case -16:
							if (this.gameMode == 2 && this.finished) {
								this.ready = false;
								this.arena.hud.game.owner.playSound(4);
								// Example: 14 segments with a target length of 10 score 8, and
								// timeLeft 125000 ms adds 2 more, as whole minutes.
								if (this.segments.size() - Arena.targetLengths[this.arena.level] > 0) {
									this.arena.hud.addScore((this.segments.size() - Arena.targetLengths[this.arena.level]) * 2, (byte) player);
								}
								this.arena.hud.addScore((int) (this.arena.timeLeft / 1000L / 60L), (byte) player);
								if (this.stage + 1 == 5 && this.arena.level + 1 >= Arena.LEVELS.length) {
									this.arena.loadLevel(0, this.stage);
									if (this.arena.players[0].stage == 4 && !this.arena.hud.game.owner.cheatUnlocked) {
										this.arena.hud.game.owner.cheatUnlocked = true;
										this.arena.hud.game.owner.saveAll();
									}
								} else {
									this.arena.loadLevel(this.arena.level + 1, this.stage);
								}
								this.arena.hud.game.renderer.loadLevel(this.arena.map, (byte) this.arena.level, (byte) 1, false, (byte) 7);
								this.arena.hud.game.renderer.setViewMode(this.arena.hud.game.owner.viewMode);
								this.arena.hud.game.renderer.setPlayerPath(new byte[] { (byte) this.direction.x, (byte) this.direction.y },
										new byte[] { (byte) this.spawnCell.x, (byte) this.spawnCell.y },
										(byte) this.segments.size(), this.arena.maxLength, (byte) this.arena.hud.game.owner.gameModeIndex, (byte) 0);
								this.arena.hud.game.renderer.start();
								this.arena.hud.dirty = true;
								// The level has been reloaded, so the rest of the step, including
								// the head write, is skipped.
								return false;
							}
							break;
						case 1:
						case 2: {
							// Without a blocking cell beyond, the magnet is spent and marks the
							// entered cell; in mode 2, sameOwner is sent as true when the cell
							// belongs to the other snake.
							if (this.magnetOn && !this.blocked) {
								if (player == 0) {
									this.arena.hud.game.renderer.selectPlayer((byte) this.nextCell.x, (byte) this.nextCell.y, (byte) player);
									this.magnetOn = false;
									this.arena.foodCell = new Point(this.nextCell.x, this.nextCell.y);
									if (this.arena.mode == 2) {
										this.sameOwner = tile != this.playerId + 1;
										this.arena.hud.game.sendMarker(new byte[] { (byte) this.nextCell.x, (byte) this.nextCell.y, this.playerId, this.otherId,
												this.sameOwner ? (byte) 1 : (byte) 0, (byte) player });
									}
								}
								break;
							}
							// Without a shield and outside gameMode 2 nothing happens here; the
							// crash was already handled in the check phase.
							if (!this.shielded && this.gameMode != 2) {
								break;
							}
							this.shielded = false;
							this.arena.cutActive = false;
							if (this.arena.mode == 2) {
								if (player == 0) {
									// The cell's code chooses whose body is cut. index is the
									// 1-based position of the cell, so 10 segments with a hit at
									// position 4 pass 6 to shrinkSnake.
									int owner = tile == this.playerId + 1 ? player : player == 0 ? 1 : 0;
									this.cellEnum = this.arena.players[owner].segments.elements();
									int index = 0;
									while (this.cellEnum.hasMoreElements()) {
										this.scratch = (Point) this.cellEnum.nextElement();
										index++;
										if (Point.sameAs(this.scratch, this.nextCell)) {
											int cut = this.arena.players[owner].segments.size() - index;
											this.arena.players[owner].cutTail = true;
											this.arena.players[owner].shrinkSnake(cut, player, owner, false);
											break;
										}
									}
									this.arena.players[owner].dirty = true;
								}
								break;
							}
							// In other modes only this snake is searched. The head is skipped, and
							// a cell that is not found leaves the body as it is.
							this.cellEnum = this.segments.elements();
							this.cellEnum.nextElement();
							byte count = 1;
							do {
								if (!this.cellEnum.hasMoreElements()) {
									break eat;
								}
								this.scratch = (Point) this.cellEnum.nextElement();
								count++;
							} while (!Point.sameAs(this.scratch, this.nextCell));
							this.cutTail = true;
							shrinkSnake((byte) (this.segments.size() - count), 0, 0, false);
							break;
						}
						case 16: case 17: case 18: case 19: {
							byte growth = this.growPending;
							if (tile != 19) {
								// Each unit scores 5 and lowers countdown; a new segment goes at
								// the old tail only while the length stays below maxLength - 1.
								for (int n = 0; n < growth; n++) {
									this.arena.hud.addScore(5, (byte) player);
									this.countdown--;
									if (this.segments.size() + 1 >= this.arena.maxLength) {
										break;
									}
									this.segments.addElement(new Point(this.tailCell));
								}
								this.arena.hud.game.renderer.setStepLimit((byte) this.segments.size(), (byte) player);
								// The speed is divided before it is multiplied: 131072 / 20 * 23 =
								// 150719. Mode 0 raises only speedMid; other modes raise all
								// three, while the new high speed stays below 525000.
								if (this.countdown <= 0 && this.arena.mode == 1) {
									this.countdown = 20;
									int fasterHigh = this.speedHigh / 20 * 23;
									if (this.gameMode == 0) {
										int fasterMid;
										if ((fasterMid = this.speedMid / 20 * 23) < 525000) {
											this.speedMid = fasterMid;
										}
									} else if (fasterHigh < 525000) {
										this.speedLow = this.speedLow / 20 * 23;
										this.speedMid = this.speedMid / 20 * 23;
										this.speedHigh = fasterHigh;
									}
									this.currentSpeed = this.speedMid;
									this.arena.hud.game.renderer.setPlayerSpeed(this.currentSpeed, (byte) player);
								}
							} else {
								// Code 19 shrinks the snake by 1 to 3 segments instead of growing
								// it; in mode 1 it also freezes the snake for 1500 ms.
								if (this.arena.mode == 1) {
									this.cooldown = 1500;
								}
								this.timerPending = true;
								this.arena.hud.game.renderer.setAction((byte) 3, true, this.currentSpeed, (byte) player);
								this.arena.hud.game.renderer.setDragging(false, (byte) player);
								this.arena.shrinkItems--;
								if (this.arena.shrinkItems < 0) {
									this.arena.shrinkItems = 0;
								}
								shrinkSnake((byte) (1 + Math.abs(this.arena.hud.random.nextInt()) % 3), 0, 0, false);
							}
							this.arena.fruitCount--;
							// Mode 0 respawns fruit at once. Mode 1 with boardStyle 1 or 2 sets
							// the next timed wait instead; boardStyle 0 spawns at once.
							switch (this.gameMode) {
								case 0:
									this.arena.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, player);
									break;
								case 1:
									switch (this.arena.hud.game.owner.boardStyle) {
										case 0:
											this.arena.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, player);
											break;
										case 1:
										case 2:
											if (this.arena.fruitCount < levelThresholds[this.difficulty][LOW_INDEX]) {
												this.ticksLeft = FAST_TICKS;
											} else {
												this.ticksLeft = DEFAULT_TICKS;
											}
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
							break;
						}
						case 65:
							// Codes 65 and 66 set a 5000 ms speed power-up, which tick ends by
							// going back to speedMid.
							this.currentSpeed = this.speedLow;
							this.powerTimer = 5000;
							this.powerType = 0;
							this.arena.hud.addScore(10, (byte) player);
							break;
						case 66:
							this.currentSpeed = this.speedHigh;
							this.powerTimer = 5000;
							this.powerType = 1;
							this.arena.hud.addScore(10, (byte) player);
							break;
						case 67:
							if (player == 0) {
								shrinkSnake(this.arena.hud.shrinkSteps, 0, 0, false);
							}
							break;
						case 68:
							this.dropRequested = true;
							break;
						case 69:
							// The magnet is given only when no marker is on the board.
							if (!this.magnetOn && Point.sameAs(this.arena.foodCell, Config.emptyCell)) {
								this.magnetOn = true;
								this.arena.hud.addScore(20, (byte) player);
							}
							break;
						case 70:
							this.shielded = true;
							this.arena.hud.addScore(20, (byte) player);
							break;
						default:
							break;
					}
				}
				// Mode 1 always moves into the new cell. Other modes refuse cells with negative
				// codes or codes 32 and 33, and insert the current head again, so the snake stays
				// in place while its tail still moves.
				if (!this.dying) {
					if (this.arena.mode == 1) {
						this.arena.map[this.nextCell.x][this.nextCell.y] = (byte) (this.playerId + 1);
						this.segments.insertElementAt(this.nextCell, 0);
					} else if (this.arena.map[this.nextCell.x][this.nextCell.y] >= 0 && this.arena.map[this.nextCell.x][this.nextCell.y] != 33
							&& this.arena.map[this.nextCell.x][this.nextCell.y] != 32) {
						this.arena.map[this.nextCell.x][this.nextCell.y] = (byte) (this.playerId + 1);
						this.segments.insertElementAt(this.nextCell, 0);
					} else {
						this.scratch = (Point) this.segments.firstElement();
						this.arena.map[this.scratch.x][this.scratch.y] = (byte) (this.playerId + 1);
						this.segments.insertElementAt(this.scratch, 0);
					}
					// After a body cut, a marker that now sits on the last segment is cleared.
					if (this.cutTail) {
						this.cutTail = false;
						if (Point.sameAs(this.arena.foodCell, (Point) this.segments.lastElement())) {
							this.arena.foodCell = new Point(-1, -1);
							this.arena.foodPending = false;
							if (this.arena.mode == 2) {
								this.arena.players[0].dirty = true;
								this.arena.players[1].dirty = true;
							}
							this.arena.hud.game.renderer.applyPlayerStep(this.currentSpeed);
							this.dirty = true;
						}
					} else if (Point.sameAs(this.arena.foodCell, this.tailCell) && this.arena.mode == 1) {
						this.arena.foodCell = new Point(-1, -1);
						this.arena.hud.game.renderer.applyPlayerStep(this.currentSpeed);
						this.dirty = true;
						this.arena.foodPending = false;
					} else if (this.arena.mode == 2) {
						if (Point.sameAs(this.arena.foodCell, this.tailCell)) {
							this.arena.map[this.arena.foodCell.x][this.arena.foodCell.y] = (byte) (this.otherId + 1);
							this.arena.foodCell = new Point(-1, -1);
							if (this.arena.mode == 2) {
								this.arena.players[0].dirty = true;
								this.arena.players[1].dirty = true;
							}
							this.arena.hud.game.renderer.applyPlayerStep(this.currentSpeed);
							this.dirty = true;
							this.arena.foodPending = false;
							this.sameOwner = false;
						} else {
							this.arena.map[this.tailCell.x][this.tailCell.y] = 0;
						}
					} else {
						this.arena.map[this.tailCell.x][this.tailCell.y] = 0;
					}
					// Kept so that reverseDirection and alignHead can find the cell the tail just
					// left.
					Point.copy(this.lastTail, this.tailCell);
					this.segments.removeElement(this.tailCell);
					int size = this.segments.size();
					// Player 0 checks targets once the body has at least 8 segments. The break
					// after a hit clears at most one target per step and stops the enumeration
					// over the list that was just changed.
					if (this.arena.targets != null && size >= 8 && this.arena.targets.size() > 0 && player == 0) {
						this.cellEnum = this.arena.targets.elements();
						while (this.cellEnum.hasMoreElements()) {
							this.scratch = (Point) this.cellEnum.nextElement();
							/* a target counts once every cell around it belongs to this snake */
							boolean enclosed = true;
							for (int n = 0; n < Config.ringOffsets.length; n++) {
								int cellX = this.scratch.x + Config.ringOffsets[n][0];
								int cellY = this.scratch.y + Config.ringOffsets[n][1];
								if (this.arena.map[cellX][cellY] != this.playerId + 1) {
									enclosed = false;
									break;
								}
							}
							if (enclosed) {
								this.dirty = true;
								this.arena.hud.game.owner.playSound(6);
								this.arena.targetCount--;
								if (this.arena.map[this.scratch.x][this.scratch.y] == 33) {
									this.arena.hud.game.renderer.addEffect((byte) this.scratch.x, (byte) this.scratch.y,
											this.arena.map[this.scratch.x][this.scratch.y], (byte) 2, this.currentSpeed);
								} else {
									this.arena.hud.game.renderer.addEffect((byte) this.scratch.x, (byte) this.scratch.y,
											this.arena.map[this.scratch.x][this.scratch.y], (byte) 1, this.currentSpeed);
								}
								int points = 0;
								byte oldTile = this.arena.map[this.scratch.x][this.scratch.y];
								// A code-33 target respawns an item with a 1-in-3 chance.
								// Otherwise the cell is cleared and scores 50 plus 0 to 5 times
								// 30, from 50 to 200.
								if (Math.abs(this.arena.hud.random.nextInt()) % 3 == 1 && this.arena.map[this.scratch.x][this.scratch.y] == 33) {
									this.arena.spawnAt(this.scratch.x, this.scratch.y, (byte) -1, true, player);
								} else {
									this.arena.map[this.scratch.x][this.scratch.y] = 0;
									points = 50 + Math.abs(this.arena.hud.random.nextInt()) % 6 * 30;
									this.arena.hud.addScore(points, (byte) player);
								}
								this.arena.targets.removeElement(this.scratch);
								if (this.arena.mode == 2) {
									this.arena.hud.game.sendTargetCleared((byte) this.scratch.x, (byte) this.scratch.y, oldTile,
											this.arena.map[this.scratch.x][this.scratch.y], points, (byte) player);
								}
							}
							if (enclosed) {
								break;
							}
						}
					}
				}
				// Reaching Arena.targetLengths for the level sets finished, which lets the head
				// enter the exit codes.
				if (this.gameMode == 2 && !this.finished && this.segments.size() >= Arena.targetLengths[this.arena.level]) {
					setFinished();
				}
				this.arena.hud.dirty = true;
				this.arena.hud.game.renderer.setPlayerSpeed(this.currentSpeed, (byte) player);
			}
			if (!this.dying) {
				this.headCell = (Point) this.segments.firstElement();
				// Example: head (3,7), direction (0,1) and progress 8192 give headPos.y = 7 ×
				// 65536 + 8192, one eighth of the way into row 8.
				this.headPos.x = (this.headCell.x << 16) + this.direction.x * this.stepProgress;
				this.headPos.y = (this.headCell.y << 16) + this.direction.y * this.stepProgress;
			}
			// The reversal runs after headPos is recomputed, so reverseDirection mirrors the
			// progress of the finished step.
			if (this.dropRequested) {
				this.dropRequested = false;
				reverseDirection(player);
				this.tailCell = (Point) this.segments.lastElement();
				// After the reversal the new tail's cell stays marked as part of the body.
				this.arena.map[this.tailCell.x][this.tailCell.y] = (byte) (this.playerId + 1);
				this.arena.hud.addScore(10, (byte) player);
			}
			return false;
		}
		return false;
	}

	/* marks the level goal as reached */
	private void setFinished() {
		// The sound and scroll speed are triggered only on the first call.
		if (!this.finished) {
			this.finished = true;
			this.arena.hud.game.owner.playSound(8);
			this.arena.hud.game.renderer.setScrollSpeed(this.currentSpeed);
		}
	}

	/* queues a turn before the next head step */
	public final void queueTurn(int dx, int dy, int heading) {
		// A new turn is refused when one is already queued and no cooldown is running, or when it
		// points straight back; during a cooldown a queued turn can be replaced.
		if ((this.turnInput.z != 0 && this.cooldown <= 0) || (this.direction.x + dx == 0 && this.direction.y + dy == 0)) {
			return;
		}
		this.turnInput.x = dx;
		this.turnInput.y = dy;
		this.turnInput.z = -1;
		this.pendingHeading = (byte)heading;
	}

	/* reverses the body so the tail becomes the head */
	private void reverseDirection(int i) {
		// The renderer hints are read before focusPlayer is called, and the old shape is passed to
		// setPlayerMove afterwards.
		arena.hud.game.renderer.setDragging(false, (byte) i);
		byte savedShape = shape;
		byte nextHint = (byte) arena.hud.game.renderer.getLastValue((byte) (segments.size() - 2), (byte) i);
		arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
		byte prevHint = (byte) arena.hud.game.renderer.getLastValue((byte) -1, (byte) i);
		segments.lastElement();
		Vector reversed = new Vector();
		Point tail = (Point) segments.lastElement();
		Point neck = (Point) segments.elementAt(segments.size() - 2);
		// Segments are moved in reverse order into a new Vector, so the old tail becomes the head.
		while (segments.size() > 0) {
			reversed.addElement(segments.lastElement());
			segments.removeElement(segments.lastElement());
		}
		segments = null;
		segments = new Vector();
		segments = reversed;
		// turnInput points from the old tail toward the cell it last vacated, and direction points
		// from the neck out through the old tail.
		turnInput.x = lastTail.x - tail.x;
		turnInput.y = lastTail.y - tail.y;
		direction.x = tail.x - neck.x;
		direction.y = tail.y - neck.y;
		if (turnInput.x == Config.directions[1][0] && turnInput.y == Config.directions[1][1]) {
			pendingHeading = 1;
		} else if (turnInput.x == Config.directions[3][0] && turnInput.y == Config.directions[3][1]) {
			pendingHeading = 3;
		} else if (turnInput.x == Config.directions[0][0] && turnInput.y == Config.directions[0][1]) {
			pendingHeading = 0;
		} else if (turnInput.x == Config.directions[2][0] && turnInput.y == Config.directions[2][1]) {
			pendingHeading = 2;
		}
		// When they point opposite ways, turnInput becomes straight travel. When they match and
		// the hint is a corner code (above 3), the hint is mirrored by swapping odd and even
		// pairs, for example 7 to 6, and a detour turn is queued from the mirrored code.
		if (turnInput.x + direction.x == 0 && turnInput.y + direction.y == 0) {
			direction.x = turnInput.x;
			direction.y = turnInput.y;
			heading = pendingHeading;
			updateShape();
		} else if (Point.sameAs(direction, turnInput)) {
			if (prevHint > 3) {
				byte mirrored = (byte) (prevHint + (prevHint % 2 == 1 ? -1 : 1));
				shape = (byte) (nextHint + (nextHint % 2 == 1 ? -1 : 1));
				int detour;
				switch (mirrored) {
					case 0: case 8: case 10: detour = 1; break;
					case 1: case 4: case 6:  detour = 3; break;
					case 2: case 5: case 11: detour = 2; break;
					case 3: case 7: case 9:  detour = 0; break;
					default: detour = 0; break;
				}
				direction.x = turnInput.x;
				direction.y = turnInput.y;
				heading = pendingHeading;
				queueTurn(Config.directions[detour][0], Config.directions[detour][1], detour);
			} else {
				direction.x = turnInput.x;
				direction.y = turnInput.y;
				heading = pendingHeading;
				updateShape();
			}
		} else {
			// Perpendicular cases pick one of the corner shapes 4 to 11 from the pair of
			// directions.
			if (Point.sameAs(direction, Config.turnPoints[1]) && Point.sameAs(turnInput, Config.turnPoints[2])) {
				shape = 5;
			} else if (Point.sameAs(direction, Config.turnPoints[1]) && Point.sameAs(turnInput, Config.turnPoints[0])) {
				shape = 7;
			} else if (Point.sameAs(direction, Config.turnPoints[3]) && Point.sameAs(turnInput, Config.turnPoints[0])) {
				shape = 9;
			} else if (Point.sameAs(direction, Config.turnPoints[3]) && Point.sameAs(turnInput, Config.turnPoints[2])) {
				shape = 11;
			} else if (Point.sameAs(direction, Config.turnPoints[2]) && Point.sameAs(turnInput, Config.turnPoints[3])) {
				shape = 6;
			} else if (Point.sameAs(direction, Config.turnPoints[2]) && Point.sameAs(turnInput, Config.turnPoints[1])) {
				shape = 8;
			} else if (Point.sameAs(direction, Config.turnPoints[0]) && Point.sameAs(turnInput, Config.turnPoints[3])) {
				shape = 4;
			} else if (Point.sameAs(direction, Config.turnPoints[0]) && Point.sameAs(turnInput, Config.turnPoints[1])) {
				shape = 10;
			}
			direction.x = turnInput.x;
			direction.y = turnInput.y;
			heading = pendingHeading;
		}
		/* rebase progress after reversal so the next step keeps a positive value */
		headCell = (Point) segments.firstElement();
		// The reversed head covers the rest of the cell: progress 20000 becomes 45535.
		stepProgress = 65535 - stepProgress;
		headPos.x = (headCell.x << 16) + direction.x * stepProgress;
		headPos.y = (headCell.y << 16) + direction.y * stepProgress;
		Point.copy(lastTail, (Point) segments.lastElement());
		arena.hud.game.renderer.setPlayerMove((byte) savedShape, (byte) headCell.x, (byte) headCell.y, shape, stepProgress, (byte) i);
		// The snake is frozen for 1000 ms after a reversal.
		cooldown = 1000;
	}

	/**
	 * Bounces the snake back one cell: it takes its direction from the first two segments, removes
	 * the first segment and its grid mark, then puts lastTail back at the tail and marks it as
	 * body. The order of the renderer calls depends on isPlayerGrowing. Progress is set to a full
	 * cell, but headPos then ends on the cell origin. pushUpdate adds a 1000 ms freeze, and action
	 * 3 is switched on so the next tick after the cooldown switches it off.
	 */
	private void alignHead(int i, boolean pushUpdate) {
		Point head = (Point) segments.firstElement();
		Point neck = (Point) segments.elementAt(1);
		direction.x = head.x - neck.x;
		direction.y = head.y - neck.y;
		if (direction.x == Config.directions[0][0] && direction.y == Config.directions[0][1]) {
			heading = 0;
		} else if (direction.x == Config.directions[1][0] && direction.y == Config.directions[1][1]) {
			heading = 1;
		} else if (direction.x == Config.directions[2][0] && direction.y == Config.directions[2][1]) {
			heading = 2;
		} else if (direction.x == Config.directions[3][0] && direction.y == Config.directions[3][1]) {
			heading = 3;
		}
		updateShape();
		Point oldTail = (Point) segments.firstElement();
		arena.map[oldTail.x][oldTail.y] = 0;
		segments.removeElement(oldTail);
		segments.addElement(lastTail);
		arena.map[lastTail.x][lastTail.y] = (byte) (playerId + 1);
		if (arena.hud.game.renderer.isPlayerGrowing((byte) i)) {
			arena.hud.game.renderer.resetPlayer((byte) i);
			arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
		} else {
			arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
			arena.hud.game.renderer.resetPlayer((byte) i);
		}
		stepProgress = 65535;
		headCell = (Point) segments.firstElement();
		headPos.x = (headCell.x << 16) + direction.x * stepProgress;
		headPos.y = (headCell.y << 16) + direction.y * stepProgress;
		if (pushUpdate) {
			cooldown = 1000;
		}
		arena.hud.game.renderer.setDragging(false, (byte) i);
		headPos.x = ((Point) segments.firstElement()).x << 16;
		headPos.y = ((Point) segments.firstElement()).y << 16;
		timerPending = true;
		arena.hud.game.renderer.setAction((byte) 3, true, currentSpeed, (byte) i);
	}

	/**
	 * In mode 2, player 1 is ignored unless penalize is set, and dying makes later calls do
	 * nothing. The left label is set only when multiplayer and connectionState is 2. With
	 * bothCrashed in mode 2, player 0 selects active player 2 and player 1 selects none. View mode
	 * 10 is used in mode 1 or when remote is set.
	 */
	public final void endGame(int i, boolean remote, boolean penalize) {
		if (arena.mode == 2 && i == 1 && !penalize) return;
		if (dying) return;
		arena.hud.game.scrollY = 0;
		arena.hud.game.splashTicks = 0;
		arena.hud.game.splashDone = true;
		if (arena.hud.game.owner.isMultiplayer && arena.hud.game.owner.connectionState == 2) {
			arena.hud.game.leftLabel = com.nokia.mid.appl.snake3d.Texts.get(93);
		} else {
			arena.hud.game.leftLabel = "";
		}
		arena.hud.game.rightLabel = com.nokia.mid.appl.snake3d.Texts.get(91);
		dying = true;
		arena.hud.game.labelsVisible = false;
		headPos.x = ((Point) segments.firstElement()).x << 16;
		headPos.y = ((Point) segments.firstElement()).y << 16;
		if (arena.mode != 2 || remote) {
			deathCode = 8;
			if (arena.mode == 1) {
				arena.hud.game.renderer.setActivePlayer((byte) i);
			} else if (!arena.bothCrashed) {
				arena.hud.game.renderer.setActivePlayer((byte) i);
			} else if (i == 0) {
				arena.hud.game.renderer.setActivePlayer((byte) 2);
			}
			arena.hud.game.renderer.setAction((byte) 10, true, currentSpeed, (byte) i);
		} else {
			deathCode = 7;
		}
		if (arena.mode == 1) {
			arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
			arena.hud.game.renderer.setViewMode(10);
		} else {
			arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
			if (remote) {
				arena.hud.game.renderer.setViewMode(10);
			}
		}
		arena.hud.game.renderer.focusPlayer((byte) headCell.x, (byte) headCell.y, shape, stepProgress, heading, (byte) i);
		scratch = (Point) segments.firstElement();
		arena.hud.updateTimer();
		arena.hud.dirty = true;
	}

	/* writes the snake state */
	public final void saveState(DataOutputStream out) throws Exception {
		// Fields are written in a fixed order. The gameMode-2 block is included only in that mode,
		// so the reader must use the same gameMode.
		out.writeInt(headPos.x);
		out.writeInt(headPos.y);
		out.writeInt(lastTail.x);
		out.writeInt(lastTail.y);
		out.writeInt(segments.size());
		for (int i = 0; i < segments.size(); i++) {
			Point p = (Point) segments.elementAt(i);
			out.writeInt(p.x);
			out.writeInt(p.y);
		}
		out.writeInt(direction.x);
		out.writeInt(direction.y);
		out.writeByte(heading);
		out.writeInt(stepProgress);
		out.writeInt(currentSpeed);
		out.writeByte(powerType);
		out.writeInt(powerTimer);
		out.writeBoolean(shielded);
		out.writeBoolean(magnetOn);
		out.writeInt(arena.foodCell.x);
		out.writeInt(arena.foodCell.y);
		if (gameMode == 2) {
			out.writeBoolean(finished);
			out.writeInt(stage);
			out.writeInt(speedLow);
			out.writeInt(speedMid);
			out.writeInt(speedHigh);
		}
		out.writeByte(shape);
		out.writeByte(pendingType);
	}

	/* restores the snake state */
	public final void loadState(DataInputStream in) throws Exception {
		// Mirror of saveState. Segments are appended to the existing Vector, so this expects a
		// player with no segments yet. gameMode comes from arena.gameMode, which decides whether
		// the gameMode-2 block is read.
		headPos = new Point();
		headPos.x = in.readInt();
		headPos.y = in.readInt();
		lastTail = new Point();
		lastTail.x = in.readInt();
		lastTail.y = in.readInt();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Point p = new Point();
			p.x = in.readInt();
			p.y = in.readInt();
			segments.addElement(p);
		}
		direction = new Point();
		direction.x = in.readInt();
		direction.y = in.readInt();
		heading = in.readByte();
		stepProgress = in.readInt();
		currentSpeed = in.readInt();
		powerType = in.readByte();
		powerTimer = in.readInt();
		shielded = in.readBoolean();
		magnetOn = in.readBoolean();
		arena.foodCell = new Point();
		arena.foodCell.x = in.readInt();
		arena.foodCell.y = in.readInt();
		gameMode = arena.gameMode;
		// Hud.load has just put back the saved custom settings, after this player was made.
		difficulty = arena.hud.game.owner.boardStyle;
		if (gameMode == 2) {
			finished = in.readBoolean();
			stage = in.readInt();
			speedLow = in.readInt();
			speedMid = in.readInt();
			speedHigh = in.readInt();
		}
		shape = in.readByte();
		pendingType = in.readByte();
	}

	/**
	 * Straight shapes: heading 0 gives 3, 1 gives 0, 2 gives 2, and any other heading gives 1.
	 */
	private void updateShape() {
		if (heading == 0) shape = 3;
		else if (heading == 1) shape = 0;
		else if (heading == 2) shape = 2;
		else shape = 1;
	}

	/* after a crash: bounces back when a side is free, otherwise ends the game */
	private void checkBlocked(int player) {
		// The probes are the two cells beside the head, across the heading; for heading 0 they are
		// x - 1 and x + 1. A probe counts as passable when its code is not negative and is 0, 1,
		// or has bit 0x10 or 0x40 set. Outside gameMode 2, player 0 ends the game and both players
		// are stopped.
		if (this.gameMode == 2) {
			this.probeClear = false;
			switch (this.heading) {
				case 0:
					this.probes[0].x = this.headCell.x - 1;
					this.probes[0].y = this.headCell.y;
					this.probes[1].x = this.headCell.x + 1;
					this.probes[1].y = this.headCell.y;
					break;
				case 1:
					this.probes[0].x = this.headCell.x;
					this.probes[0].y = this.headCell.y + 1;
					this.probes[1].x = this.headCell.x;
					this.probes[1].y = this.headCell.y - 1;
					break;
				case 2:
					this.probes[0].x = this.headCell.x + 1;
					this.probes[0].y = this.headCell.y;
					this.probes[1].x = this.headCell.x - 1;
					this.probes[1].y = this.headCell.y;
					break;
				case 3:
					this.probes[0].x = this.headCell.x;
					this.probes[0].y = this.headCell.y - 1;
					this.probes[1].x = this.headCell.x;
					this.probes[1].y = this.headCell.y + 1;
					break;
				default:
					break;
			}
			for (int n = 0; n < this.probes.length; n++) {
				byte tile;
				if ((tile = this.arena.map[this.probes[n].x][this.probes[n].y]) > -1
						&& (tile == 0 || tile == 1 || (tile & 0x10) == 16 || (tile & 0x40) == 64)) {
					this.probeClear = false;
					break;
				}
				this.probeClear = true;
			}
			if (!this.probeClear) {
				this.arena.hud.game.owner.playSound(2);
				alignHead(player, true);
				return;
			}
			if (player == 0) {
				endGame(player, true, false);
				return;
			}
			return;
		}
		if (player == 0) {
			endGame(player, true, false);
		}
		this.stopped = true;
	}
}
