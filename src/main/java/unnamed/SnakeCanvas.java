/*
 * Full-screen game canvas that runs the splash screen, a loading animation, local play and a
 * two-player session over the connection. It switches behaviour on one state integer that is read
 * by paint, the key handlers, onData and GameTickTask. startGame either builds the level locally
 * on a worker thread and moves to state 1, or enters the handshake states 20, 21 and 22. In those
 * states the settings, the board and a burst of echoed ready messages are exchanged before play.
 * During play, onData decodes numbered peer messages into changes to the Hud's panel and the
 * renderer, and the send helpers encode local events in matching byte layouts.
 */
package unnamed;

import NorvaRix.BluetoothManager;
import NorvaRix.BluetoothServer;
import NorvaRix.ClientConnection;
import NorvaRix.DataListener;
import NorvaRix.ServiceDiscovery;
import NorvaRix.Settings;

import com.nokia.mid.appl.snake3d.Texts;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SnakeCanvas extends GameCanvas implements DataListener {

   DirectGraphics directGraphics;
   /**
    * Pause request consumed by GameTickTask after each repaint: 0 means none, 1 pauses in place, 2
    * pauses and leaves for the main menu.
    */
   private byte pauseState;
   Font font;
   /**
    * Scratch pair filled by Arena.splitTile and splitCell while unpacking packet bytes; every
    * decode overwrites it.
    */
   int[] decoded;
   SceneCanvas renderer;
   boolean stopped;
   /**
    * headPoint through dataReady hold the peer's latest sync (type 8) and turn (type 21) messages
    * as decoded by onData. startGame clears them before a session starts.
    */
   Point headPoint;
   Point lastPoint;
   byte speedCode;
   Point tailPoint;
   int moveSteps;
   boolean bonusFlag;
   byte[] pathData;
   int pathLength;
   boolean pathReady;
   boolean dataReady;
   private int levelIndex;
   public byte fruitType;
   BluetoothManager connection;
   ServiceDiscovery discovery;
   BluetoothServer server;
   ClientConnection listener;
   VersionStamp[] scores;
   public boolean saved;
   /**
    * Static defaults replaced by the real canvas size in the constructor; they are shared by every
    * instance and read by paint and drawOverlay.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public int touchCount;
   public boolean dragging;
   public boolean turnLeft;
   public boolean paused;
   private Image splashImage;
   public boolean splashDone;
   public int scrollY;
   public int splashTicks;
   /**
    * 0 shows the splash, 1 is play, 2 and 3 are play with the label overlay, -20 is local loading,
    * 20 to 22 are the session handshake, and -1 accepts countdown messages. States not handled in
    * paint draw the loading animation.
    */
   private int state;
   private int splashTimer;
   public Timer timer;
   /**
    * Frame budget in ms, used by the tick sleep and the key-hold timer. Each time it is set,
    * speedValue is set to frameDelay × 65536 / 1000 rounded (50 gives 3277, 100 gives 6554).
    */
   int frameDelay;
   int speedValue;
   public final GameMenu owner;
   static long lastFrameTime;
   static long frameTime;
   public Random random;
   Hud game;
   boolean rightHeld;
   boolean leftHeld;
   boolean upHeld;
   boolean downHeld;
   public String leftLabel;
   public String rightLabel;
   boolean switching;
   int pendingLevel;
   SnakeCanvas pendingCanvas;
   private Image chessImage;
   private Image bodyImage0;
   private Image bodyImage1;
   private int scrollX;
   public boolean labelsVisible;
   /**
    * replayCount counts ready echoes received in state 22, and totalPlayMs sums the gaps between
    * playStartMs (stamped when each ready is sent) and each echo's arrival.
    */
   private int nextFrameCount;
   private int replayCount;
   /**
    * One-byte payload for the messages that carry no data of their own.
    */
   private static final byte[] emptyPayload = new byte[]{69};
   private long totalPlayMs;
   private long playStartMs;
   private long lastTickMs;
   /**
    * Last key code received from the peer in message 6; it is reset to -100 after every local game
    * key.
    */
   private int lastKey;

   SnakeCanvas(GameMenu menu) {
      // Passing false keeps key events flowing to keyPressed and keyReleased, which this canvas
      // relies on.
      super(false);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      decoded = new int[2];
      stopped = true;
      scores = new VersionStamp[] {new VersionStamp(), new VersionStamp(), new VersionStamp()};
      saved = false;
      dragging = false;
      turnLeft = false;
      splashDone = false;
      scrollY = 0;
      state = 0;
      splashTimer = 0;
      frameDelay = 50;
      speedValue = 3277;
      rightHeld = false;
      leftHeld = false;
      upHeld = false;
      downHeld = false;
      leftLabel = Texts.get(120);
      rightLabel = Texts.get(91);
      switching = false;
      chessImage = null;
      bodyImage0 = null;
      bodyImage1 = null;
      scrollX = 0;
      nextFrameCount = 0;
      replayCount = 0;
      totalPlayMs = 0L;
      playStartMs = 0L;
      lastTickMs = 0L;
      this.setFullScreenMode(true);
      owner = menu;

      try {
         splashImage = Image.createImage("/start.png");
         this.clearPaused();
      } catch (IOException e) {
         ;
      }

      random = new Random();
      random.setSeed(System.currentTimeMillis());
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // Runs after scores holds three entries, because loadHighscore overwrites them in place and
      // saveHighscore writes them if the store cannot be read.
      this.loadHighscore();
      renderer = new SceneCanvas();
   }

   /**
    * Clears the accepted flags so endGame shows the scores form only for entries set during this
    * game. connectionState 1 builds the level on a worker thread while state -20 shows the loading
    * animation. Any other connectionState enters state 20 for the session handshake. Both paths
    * end by starting the tick loop.
    */
   public final void startGame(int level) {
      scores[2].accepted = false;
      scores[1].accepted = false;
      scores[0].accepted = false;
      pendingCanvas = this;
      pendingLevel = level;
      switching = true;
      this.setFullScreenMode(true);
      state = -20;
      this.repaint();
      this.serviceRepaints();
      if(owner.connectionState == 1) {
         frameDelay = 50;
         speedValue = 3277;
         (new Thread() {
            private final SnakeCanvas outer;

            {
               outer = SnakeCanvas.this;
            }

            public final void run() {
               outer.clearPaused();
               outer.game = new Hud(outer.pendingCanvas, outer.pendingLevel, outer.owner.selectedLevel);
               // A pendingLevel of -1 resumes a saved game from the record store chosen by
               // owner.classicSaveSlot instead of loading a fresh level into the renderer.
               if(outer.pendingLevel == -1) {
                  outer.loadGame(outer.owner.classicSaveSlot);
               } else {
                  outer.renderer.loadLevel(outer.game.panel.map, (byte)outer.game.panel.level, (byte)1, false, (byte)7);
                  outer.renderer.setViewMode(outer.owner.viewMode);
                  outer.renderer.setPlayerPath(new byte[]{(byte)outer.game.panel.players[0].direction.x, (byte)outer.game.panel.players[0].direction.y}, new byte[]{(byte)outer.game.panel.players[0].spawnCell.x, (byte)outer.game.panel.players[0].spawnCell.y}, (byte)outer.game.panel.players[0].segments.size(), outer.game.panel.maxLength, (byte)outer.owner.gameModeIndex, (byte)0);
                  outer.renderer.start();
               }

               // Set last, so the tick task and paint treat the game as playable only after the
               // Hud and renderer are fully set up.
               outer.state = 1;
            }
         }).start();
      } else {
         headPoint = null;
         lastPoint = null;
         speedCode = 0;
         tailPoint = null;
         pathLength = 0;
         moveSteps = 0;
         bonusFlag = false;
         pathData = null;
         pathReady = false;
         // Sessions tick at half the local rate. State 20 makes the tick send settings on the
         // multiplayer side, while the other side waits for them in onData.
         frameDelay = 100;
         speedValue = 6554;
         this.state = 20;
         levelIndex = level;
      }

      owner.lastSelected = 0;
      this.startLoop();
      this.saved = false;
      this.switching = false;
   }

   private void sendGameStart() {
      // Both sides reach state 21 here, but only the multiplayer side builds the Hud and renderer
      // and sends the board. The other side builds its copy when that board arrives.
      state = 21;
      if(owner.isMultiplayer) {
         this.clearPaused();
         game = new Hud(this, levelIndex, 0);
         renderer.loadLevel(game.panel.map, (byte)game.panel.level, (byte)2, owner.isMultiplayer, (byte)1);
         renderer.setViewMode(owner.viewMode);
         renderer.setPlayerPath(new byte[]{(byte)game.panel.players[0].direction.x, (byte)game.panel.players[0].direction.y}, new byte[]{(byte)game.panel.players[0].spawnCell.x, (byte)game.panel.players[0].spawnCell.y}, (byte)game.panel.players[0].segments.size(), game.panel.maxLength, (byte)0, (byte)0);
         renderer.setPlayerPath(new byte[]{(byte)game.panel.players[1].direction.x, (byte)game.panel.players[1].direction.y}, new byte[]{(byte)game.panel.players[1].spawnCell.x, (byte)game.panel.players[1].spawnCell.y}, (byte)game.panel.players[1].segments.size(), game.panel.maxLength, (byte)1, (byte)1);
         renderer.start();
         // Size is one count byte, plus bonusData, plus three bytes per target. For example, 6
         // bonus bytes and 2 targets give 13 bytes with a count of 4.
         byte[] board = new byte[(game.panel.bonusData != null?1 + game.panel.bonusData.length:1) + game.panel.targets.size() * 3];
         int pos = 0;
         // first byte: number of cell triples that follow
         if(game.panel.bonusData != null) {
            board[pos++] = (byte)(game.panel.bonusData.length / 3 + game.panel.targets.size());
         } else {
            board[pos++] = (byte)game.panel.targets.size();
         }

         if(game.panel.bonusData != null) {
            System.arraycopy(game.panel.bonusData, 0, board, 1, game.panel.bonusData.length);
            pos = 1 + game.panel.bonusData.length;
         }

         Enumeration cells = game.panel.targets.elements();

         while(cells.hasMoreElements()) {
            Point cell = (Point)cells.nextElement();
            board[pos++] = (byte)cell.x;
            board[pos++] = (byte)cell.y;
            board[pos++] = (byte)cell.z;
         }

         this.sendBoard(board);
      }

   }

   /**
    * scrollY past the screen bottom keeps the soft-key labels hidden until a pause sets it to 0. A
    * Timer is created only when none exists, so repeated calls never add a second tick task.
    */
   public final void startLoop() {
      this.repaint();
      this.serviceRepaints();
      scrollY = screenHeight + 5;
      labelsVisible = true;
      stopped = false;
      pauseState = 0;
      DeviceControl.setLights(0, 100);
      if(timer == null) {
         timer = new Timer();
         GameTickTask task = new GameTickTask(this);

         try {
            // Starts now and reruns 10 ms after each run returns; the task's own sleep sets the
            // real frame rate.
            timer.schedule(task, new Date(), 10L);
         } catch (IllegalStateException e) {
            ;
         } catch (IllegalArgumentException e) {
            ;
         }
      }

   }

   void stopLoop() {
      // stopped is what endGame checks, so a stopped loop also makes later endGame calls do
      // nothing. The cancelled Timer is dropped so startLoop can build a fresh one.
      stopped = true;
      if(timer != null) {
         timer.cancel();
         timer = null;
      }

   }

   public final void paint(Graphics g) {
      int gw;
      int x;
      int gh;
      int y;
      switch(state) {
      case 0:
         this.drawSplash(g);
         break;
      case 1:
         // The loading-animation images are released as soon as a play state is drawn, so they are
         // reloaded only if a loading state is drawn again.
         if(this.chessImage != null || this.bodyImage0 != null || this.bodyImage1 != null) {
            this.chessImage = null;
            this.bodyImage0 = null;
            this.bodyImage1 = null;
         }

         if(game != null) {
            // Holds the renderer's lock while painting it.
            synchronized(this.renderer) {
               this.renderer.paint(g);
            }
         }

         game.paint(g);
         break;
      case 2:
      case 3:
         if(this.chessImage != null || this.bodyImage0 != null || this.bodyImage1 != null) {
            this.chessImage = null;
            this.bodyImage0 = null;
            this.bodyImage1 = null;
         }

         if(game != null) {
            game.paint(g);
         }

         this.drawOverlay(g);
         break;
      default:
         this.directGraphics = DirectUtils.getDirectGraphics(g);
         if(this.bodyImage0 == null && this.bodyImage1 == null && this.chessImage == null) {
            // Loaded once per loading phase: the two 64×44 body strips are cut from their source
            // images starting 10 px down.
            this.bodyImage0 = Image.createImage(GameMenu.loadImage("body_0"), 0, 10, 64, 44, 0);
            this.bodyImage1 = Image.createImage(GameMenu.loadImage("body_1"), 0, 10, 64, 44, 0);
            this.chessImage = Image.createImage(GameMenu.loadImage("chess"));
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // Enough 32 px tiles to cover the screen: a width of 240 gives 240 >> 5 = 7, plus 1, so 8
         // columns covering 256 px.
         gw = (screenWidth >> 5) + 1;
         gh = (screenHeight >> 5) + 1;

         for(x = 0; x < gw; ++x) {
            for(y = 0; y < gh; ++y) {
               this.directGraphics.drawImage(this.chessImage, x << 5, y << 5, 0, 0);
            }
         }

         // Reused as the number of 64 px body tiles: 240 >> 6 = 3, plus 1, so 4 tiles. The two
         // strips move in opposite directions.
         gw = (screenWidth >> 6) + 1;
         if(this.scrollX > 0) {
            this.directGraphics.drawImage(this.bodyImage0, this.scrollX - 64, 185, 0, 0);
            this.directGraphics.drawImage(this.bodyImage1, this.getWidth() - this.scrollX + 16, 235, 0, 0);
         }

         for(x = 0; x < gw; ++x) {
            this.directGraphics.drawImage(this.bodyImage0, (x << 6) + this.scrollX, 185, 0, 0);
            this.directGraphics.drawImage(this.bodyImage1, (x << 6) - this.scrollX, 235, 0, 0);
         }

         // scrollX steps 0, 4, … 60 and wraps to 0, giving a seamless 64 px loop with one extra
         // tile drawn at each edge while it is non-zero.
         this.scrollX += 4;
         this.scrollX %= 64;
         break;
      }

      if(this.paused) {
         this.drawOverlay(g);
      }

      if(game != null && game.panel.players[0].dying) {
         this.drawOverlay(g);
      }

   }

   private void drawOverlay(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      // splashTicks counts overlay paints and is never reset here. Once it has reached 112, a
      // later pause shows the labels and they start sliding away on the next paint.
      if(!this.splashDone) {
         ++this.splashTicks;
      }

      if(this.splashTicks >= 112) {
         this.splashDone = true;
      }

      // Labels are drawn only while scrollY keeps them on screen. Each paint after the delay moves
      // them down 1 px until scrollY reaches the canvas height.
      if(this.scrollY < this.getHeight()) {
         g.setFont(this.font);
         if(!this.leftLabel.equals("")) {
            g.setColor(6986560);
            g.fillRect(0, this.getHeight() - this.font.getHeight() - 1 + this.scrollY, 80, 22);
            g.setColor(16777215);
            g.drawString(this.leftLabel, 1, this.getHeight() - 1 + this.scrollY, Graphics.BOTTOM | Graphics.LEFT);
         }

         if(!this.rightLabel.equals("")) {
            g.setColor(6986560);
            g.fillRect(screenWidth - 80, this.getHeight() - this.font.getHeight() - 1 + this.scrollY, 81, 22);
            g.setColor(16777215);
            g.drawString(this.rightLabel, screenWidth - 1, this.getHeight() - 1 + this.scrollY, Graphics.BOTTOM | Graphics.RIGHT);
         }

         if(this.splashDone && this.labelsVisible) {
            this.scrollY += 1;
         }

         if(game != null) {
            // Marks the Hud dirty so it redraws the area the labels covered.
            game.dirty = true;
         }
      }

   }

   public final void keyPressed(int keyCode) {
      // Only states 0, 1 and 2 react to keys; state 2 goes through handleKeyAction so a pause can
      // be resolved first.
      int action = this.getGameAction(keyCode);
      switch(this.state) {
      case 0:
         this.handleSplashKey(keyCode);
         break;
      case 1:
         this.handleGameKey(keyCode);
         break;
      case 2:
         this.handleKeyAction(keyCode, action);
         break;
      default:
         break;
      }

   }

   public final void keyReleased(int keyCode) {
      // The hold timer and dragging are reset only in the modes where the tick task uses them; the
      // held flags below are cleared in every mode.
      if(owner.gameMode == 2 || owner.wrapMode == 1) {
         this.touchCount = 0;
         this.dragging = false;
      }

      switch(keyCode) {
      case -4:
      case Canvas.KEY_NUM6:
         this.leftHeld = false;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         this.rightHeld = false;
         break;
      case -2:
      case Canvas.KEY_NUM8:
         this.downHeld = false;
         break;
      case -1:
      case Canvas.KEY_NUM2:
         this.upHeld = false;
      }

   }

   private void drawSplash(Graphics g) {
      if(splashImage != null) {
         g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      ++splashTimer;
      // The splash ends after 112 paints, the same way a key press ends it in handleSplashKey.
      if(splashTimer >= 112) {
         this.stopLoop();
         owner.goBack();
         splashImage = null;
      }

   }

   private void clearPaused() {
      paused = false;
   }

   private void saveHighscore() {
      // Skipped when connectionState is 2. The store is deleted and recreated so it holds a single
      // record with all three entries. If it still has records after reopening, it is deleted and
      // opened once more.
      if(owner.connectionState != 2) {
         RecordStore store = null;

         try {
            try {
               RecordStore.deleteRecordStore("Snake3dHighscore");
            } catch (Exception e) {
               ;
            }

            store = RecordStore.openRecordStore("Snake3dHighscore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int records = store.getNumRecords();
            if(records > 0) {
               store.closeRecordStore();
               RecordStore.deleteRecordStore("Snake3dHighscore");
               store = RecordStore.openRecordStore("Snake3dHighscore", true);
            }

            for(int i = 0; i < scores.length; ++i) {
               scores[i].write(dos);
            }

            byte[] data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            return;
         } catch (RecordStoreException e) {
            ;
         } catch (Exception e) {
            // Any other failure returns without writing; the finally block still closes the store.
            return;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch (RecordStoreException e) {
                  ;
               }
            }

         }

      }
   }

   private void loadHighscore() {
      RecordStore recordStore = null;

      try {
         // Opening without create throws when the store does not exist yet, which the catch below
         // turns into a first save.
         recordStore = RecordStore.openRecordStore("Snake3dHighscore", false);

         for(int recordId = 1; recordId <= recordStore.getNumRecords(); ++recordId) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
            if(scores == null) {
               scores = new VersionStamp[3];
            }

            // Each entry is read as a long timestamp then an int score. Every record overwrites
            // all three entries, so with several records the last one read wins.
            for(int i = 0; i < scores.length; ++i) {
               if(scores[i] == null) {
                  scores[i] = new VersionStamp();
               }

               scores[i].setTimestamp(dis.readLong());
               scores[i].setScore(dis.readInt());
            }
         }
      } catch (Exception e) {
         this.saveHighscore();
         return;
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

   }

   private void handleKeyAction(int keyCode, int gameAction) {
      // While paused, one key queues a pause request for the tick task and another clears paused
      // directly. Any key while not paused returns to state 1 and is handled as a game key.
      if(paused) {
         switch(keyCode) {
         case -7:
            pauseState = 1;
            break;
         case -6:
            paused = false;
         }
      } else {
         state = 1;
         this.handleGameKey(keyCode);
      }

   }

   private void handleSplashKey(int keyCode) {
      // Any non-zero key skips the rest of the splash.
      if(keyCode != 0) {
         this.stopLoop();
         owner.goBack();
         splashImage = null;
      }

   }

   private void handleGameKey(int keyCode) {
      // After a death on either side, this key on a connectionState 2 session asks the peer for a
      // restart (type 23); the peer answers with type 24 in onData.
      if(keyCode == -6 && owner.connectedPeer && owner.isMultiplayer && owner.connectionState == 2 && (game.panel.players[0].deathCode >= 7 || game.panel.players[1].deathCode >= 7)) {
         this.sendMessage(23, new byte[]{1});
      }

      if(keyCode == -7) {
         // Once the local snake is dead, this key saves, resets the save slot and ends. A dead
         // peer snake only ends the game.
         if(game.panel.players[0].deathCode >= 7) {
            this.saveGame();
            owner.resetSaveSlot();
            this.endGame(true, false);
            return;
         }

         if(game.panel.players[1] != null && game.panel.players[1].deathCode >= 7) {
            this.endGame(true, false);
            return;
         }
      }

      // The else branch runs only for the two soft keys during live unpaused play, and it opens
      // the pause overlay. Everything else either resolves an existing pause or counts as a
      // direction or game key.
      if(keyCode != -7 && keyCode != -6 || paused || game.panel.players[0].dying) {
         if(paused) {
            if(keyCode == -6) {
               this.resumeGame();
               if(owner.connectionState == 2) {
                  // Time is sent in units of 100 ms as two bytes. For example, 45300 ms becomes
                  // 453, sent as {1, (byte)197} and read back as 45300. Values above 65535 units
                  // lose their high bits.
                  this.sendResume(shortToBytes(game.panel.timeLeft / 100));
               }
            } else if(keyCode == -7) {
               this.saveGame();
               this.endGame(true, false);
            }
         } else {
            switch(keyCode) {
            case -4:
            case Canvas.KEY_NUM6:
               leftHeld = true;
               break;
            case -3:
            case Canvas.KEY_NUM4:
               rightHeld = true;
               break;
            case -2:
            case Canvas.KEY_NUM8:
               downHeld = true;
               break;
            case -1:
            case Canvas.KEY_NUM2:
               upHeld = true;
            }

            // Source 0 marks a local key; onData forwards peer keys with source 1.
            game.onKey(keyCode, 0);
         }
      } else {
         leftLabel = new String(Texts.get(94));
         rightLabel = new String(Texts.get(91));
         labelsVisible = true;
         scrollY = 0;
         splashDone = false;
         // The pause is queued, not applied, so the tick task sets paused after the current frame
         // has been painted.
         pauseState = 1;
         if(owner.connectionState == 2) {
            this.sendPause();
         }
      }

      this.lastKey = -100;
   }

   protected final void hideNotify() {
      // hideNotify runs when the canvas leaves the screen. Local play (connectionState 1) queues a
      // pause that also shows the main menu; any other mode ends the session and shows the peer
      // alert.
      this.saveGame();
      if(owner.connectionState == 1) {
         pauseState = 2;
      } else {
         this.endGame(true, true);
      }
   }

   private void resumeGame() {
      paused = false;
      // stopRequested is set on the panel on every resume, local or peer-triggered.
      game.panel.stopRequested = true;
   }

   private void pauseGame(boolean show) {
      if(show) {
         this.stopLoop();
         owner.clearStack();
         owner.showScreen(owner.buildMainMenu(), true);
      }

      paused = true;
   }

   private void endGame(boolean notifyPeer, boolean end) {
      // Runs its body once per loop: the first call stops the loop, and later calls find stopped
      // already true. In local play it shows the scores form when any entry was accepted and
      // clears the flags. In a session it restores the saved board settings, optionally says
      // goodbye to the peer, stops the connection after a delay and shows the peer alert or the
      // main menu.
      if(!stopped) {
         this.stopLoop();
         this.paused = true;
         owner.soundPlayer.stopAll();
         owner.stateChanged = false;
         if(owner.connectionState == 1) {
            owner.clearStack();
            if(scores[0].accepted || scores[1].accepted || scores[2].accepted) {
               owner.showScreen(owner.buildScoresForm(scores[0].accepted, scores[1].accepted, scores[2].accepted), false);
               scores[2].accepted = false;
               scores[1].accepted = false;
               scores[0].accepted = false;
            } else {
               this.owner.showScreen(owner.buildMainMenu(), true);
            }
         } else {
            if(owner.savedSettings != null) {
               owner.boardWidth = owner.savedSettings[0];
               owner.boardStyle = owner.savedSettings[1];
               owner.boardHeight = owner.savedSettings[2];
               owner.snakeSpeed = owner.savedSettings[3];
               owner.obstacleMode = owner.savedSettings[4];
               owner.wrapMode = owner.savedSettings[5];
            }

            if(connection != null) {
               if(notifyPeer) {
                  this.sendBye();
               }

               (new Thread() {
                  private final SnakeCanvas outer;

                  {
                     outer = SnakeCanvas.this;
                  }

                  public final void run() {
                     try {
                        sleep(500L);
                     } catch (InterruptedException e) {
                        if(outer.connection.isInitialized()) {
                           outer.connection.stop();
                        }
                     }

                     if(outer.connection.isInitialized()) {
                        outer.connection.stop();
                     }

                  }
               }).start();
            }

            owner.clearStack();
            if(end) {
               owner.showPeerAlert();
            } else {
               owner.showScreen(owner.buildMainMenu(), true);
            }
         }

         owner.playSound(0);
         this.saveHighscore();
      }
   }

   public final void saveGame() {
      // Writes once per game (saved) and never for connectionState 2. owner.initialized blocks
      // overlapping saves and is cleared again by the record listener or by a failure.
      if(game != null) {
         if(!this.saved) {
            if(owner.connectionState != 2) {
               if(!owner.initialized) {
                  owner.initialized = true;
                  RecordStore recordStore = null;

                  try {
                     String storeName = new String();
                     switch(owner.gameMode) {
                     case 0:
                        storeName = "Snake3dClassicgame";
                        break;
                     case 1:
                        storeName = "Snake3dCustomgame";
                        break;
                     case 2:
                        storeName = "Snake3dAdventuregame";
                     }

                     try {
                        // The store is deleted first, so it is normally empty, addRecord runs and
                        // the listener below fires.
                        RecordStore.deleteRecordStore(storeName);
                     } catch (Exception e) {
                        ;
                     }

                     recordStore = RecordStore.openRecordStore(storeName, true);
                     recordStore.addRecordListener(new RecordListener() {
                        private final SnakeCanvas outer;

                        {
                           outer = SnakeCanvas.this;
                        }

                        // Runs when the saved game's record is added: it clears the save guard and
                        // writes the matching game-info flag, which depends on whether the local
                        // snake is dying.
                        public final void recordAdded(RecordStore store, int id) {
                           outer.owner.initialized = false;
                           outer.saveGameInfo(outer.game.panel.players[0].dying);
                        }

                        public final void recordChanged(RecordStore store, int id) {
                        }

                        public final void recordDeleted(RecordStore store, int id) {
                        }
                     });
                     int records = recordStore.getNumRecords();
                     
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     DataOutputStream dos = new DataOutputStream(baos);
                     game.save(dos);
                     
                     byte[] data = baos.toByteArray();
                     if(records == 0) {
                        recordStore.addRecord(data, 0, data.length);
                     } else {
                        recordStore.setRecord(1, data, 0, data.length);
                     }
                     this.saved = true;
                  } catch (Exception e) {
                     owner.initialized = false;
                  }

                  if(recordStore != null) {
                     try {
                        recordStore.closeRecordStore();
                     } catch (RecordStoreException e) {
                        ;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Stores one boolean per game mode, true when reset is false. The store is recreated on each
    * call, so it holds just this value.
    */
   public final void saveGameInfo(boolean reset) {
      RecordStore recordStore = null;
      String storeName = new String();

      try {
         switch(owner.gameMode) {
         case 0:
            storeName = "Snake3dClassicgameInfo";
            break;
         case 1:
            storeName = "Snake3dCustomgameInfo";
            break;
         case 2:
            storeName = "Snake3dAdventuregameInfo";
         }

         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e) {
            ;
         }

         recordStore = RecordStore.openRecordStore(storeName, true);
         int records = recordStore.getNumRecords();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeBoolean(!reset);
         byte[] data = baos.toByteArray();
         if(records == 0) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         ;
      }

      if(recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
            ;
         }
      }

   }

   public final void loadGame(int index) {
      if(game != null) {
         if(owner.connectionState != 2) {
            RecordStore store = null;

            try {
               String storeName = new String();
               // The store is chosen by the given index, not by the current game mode. Record 1
               // must hold a game saved by saveGame in the format game.load expects; any failure
               // leaves the game as built.
               switch(index) {
               case 0:
                  storeName = "Snake3dClassicgame";
                  break;
               case 1:
                  storeName = "Snake3dCustomgame";
                  break;
               case 2:
                  storeName = "Snake3dAdventuregame";
               }

               store = RecordStore.openRecordStore(storeName, true);
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
               game.load(dis);
            } catch (Exception e) {
               ;
            }

            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch (RecordStoreException e) {
                  ;
               }
            }

         }
      }
   }

   public final void notifyListener() {
      // Registers this canvas for incoming packets once the client connection exists; onData is
      // the callback.
      if(listener != null) {
         listener.setListener(this);
      }

   }

   public final void onData(int source, int type, byte[] data) {
      // message types 9002 and 10 end the session
      if(type != 9002 && type != 10) {
         // Some message types are handled before the state dispatch. On the multiplayer side, type
         // 5 carries the peer's connected flag and type 24 confirms a restart. On the other side,
         // type 23 starts a restart after a 250 ms pause and answers with 24.
         if(owner.isMultiplayer) {
            if(type == 5) {
               GameMenu menu = owner;
               boolean peer;
               if(data.length > 0 && data[0] == 1) {
                  peer = true;
               } else {
                  peer = false;
               }

               menu.connectedPeer = peer;
               return;
            }

            if(type == 24) {
               owner.buildGameScreen(0);
            }
         } else if(type == 23) {
            (new Thread() {
               private final SnakeCanvas outer;

               {
                  outer = SnakeCanvas.this;
               }

               public final void run() {
                  try {
                     Thread.sleep(250L);
                  } catch (Exception e) {
                     ;
                  }

                  outer.owner.buildGameScreen(0);
                  outer.sendMessage(24, new byte[]{1});
               }
            }).start();
         }

         switch(state) {
         case -1:
            // Countdown update while in state -1. A value of zero stops the panel, resets the
            // countdown to 3500, clears the time and step counters, and switches both renderer
            // players to dragging.
            if(type == 7 && data.length >= 4) {
               game.panel.countdownMs = bytesToInt(data);
               if(bytesToInt(data) == 0) {
                  game.panel.stopRequested = true;
                  game.dirty = true;
                  game.panel.running = false;
                  game.panel.countdownMs = 3500;
                  game.panel.timeLeft = 0;
                  renderer.setDragging(true, (byte)0);
                  renderer.setDragging(true, (byte)1);
                  game.panel.ownStep = 0;
                  game.panel.peerStep = 0;
                  return;
               }
            }
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            switch(type) {
            case 1:
               return;
            case 6:
               if(data.length < 4) {
                  return;
               }

               // Only keys -4 to -1 and the digit keys 48 to 57 are forwarded; any other peer key
               // code is stored but ignored.
               this.lastKey = bytesToInt(data);
               switch(this.lastKey) {
               case -4:
               case -3:
               case -2:
               case -1:
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
                  game.onKey(lastKey, 1);
               default:
                  return;
               }
            case 8:
               // Layout checked here: 15 header bytes, and the path count in byte 14 must be
               // non-negative with enough packed bytes after it. For example, a count of 4 needs
               // bytes 15 and 16, each split into two path entries.
               if(data.length < 15 || data[14] < 0 || 15 + (data[14] >> 1) > data.length) {
                  return;
               }

               lastPoint = new Point(data[0], data[1]);
               Arena.splitTile(decoded, data[2]);
               speedCode = (byte)decoded[0];
               tailPoint = new Point();
               tailPoint.x = decoded[1];
               Arena.splitTile(decoded, data[3]);
               tailPoint.y = decoded[0];
               tailPoint.z = decoded[1];
               pathLength = bytesToShort(data[4], data[5]);
               headPoint = new Point();
               // The head position is fixed point with 16 fractional bits: base cell shifted left
               // 16 plus direction times pathLength. For example, x 3, direction 2 and length 100
               // give 196608 + 200 = 196808.
               headPoint.x = (lastPoint.x << 16) + tailPoint.x * pathLength;
               headPoint.y = (lastPoint.y << 16) + tailPoint.y * pathLength;
               moveSteps = bytesToShort(data[6], data[7]);
               // A clock gap over 5 s ends the session with the peer alert, unless the game is
               // paused or either snake is dying. For example, local 60000 ms against a peer's 540
               // (54000 ms) is a 6000 ms gap.
               if(Math.abs(game.panel.timeLeft - bytesToShort(data[9], data[10]) * 100) > 5000) {
                  if(!paused && !game.panel.players[0].dying && !game.panel.players[1].dying) {
                     this.endGame(true, true);
                  }
               }

               if(!owner.isMultiplayer) {
                  game.panel.timeLeft = bytesToShort(data[9], data[10]) * 100;
               }

               ++game.panel.peerStep;
               bonusFlag = data[13] == 1;
               pathData = new byte[data[14]];

               for(int i = 0; i < pathData.length >> 1; ++i) {
                  Arena.splitCell(decoded, data[15 + i]);
                  pathData[i << 1] = (byte)decoded[0];
                  pathData[(i << 1) + 1] = (byte)decoded[1];
               }

               if(pathData.length % 2 == 1) {
                  // With an odd count the last entry is taken unpacked from the final packet byte.
                  pathData[pathData.length - 1] = data[data.length - 1];
               }

               pathReady = true;
               return;
            case 11:
               leftLabel = new String(Texts.get(93));
               rightLabel = new String(Texts.get(91));
               labelsVisible = true;
               scrollY = 0;
               splashDone = false;
               pauseState = 1;
               return;
            case 12:
               if(!owner.isMultiplayer && data.length >= 2) {
                  game.panel.timeLeft = bytesToShort(data[0], data[1]) * 100;
               }

               this.resumeGame();
               return;
            case 13:
               if(data.length < 3 || !this.isCell(data[0], data[1])) {
                  return;
               }

               // Packet coordinates are used as map indices only after isCell has checked them.
               // Renderer nodes are skipped while the panel waits for sync, but the map and
               // growCount are still updated.
               game.panel.map[data[0]][data[1]] = data[2];
               ++game.panel.growCount;
               if(game.panel.waitingForSync) {
                  return;
               }

               renderer.addNode(data[0], data[1], data[2], (byte)0, game.panel.players[1].currentSpeed);
               return;
            case 14:
               if(data.length < 3 || !this.isCell(data[0], data[1])) {
                  return;
               }

               game.panel.spawnAt(data[0], data[1], data[2], false, 1);
               return;
            case 15:
               // The player index must be 0 or 1 before it is used to index players. The chosen
               // player and the other one both get endGame.
               if(data.length < 1 || data[0] < 0 || data[0] > 1) {
                  return;
               }

               // Only when no local player was set yet does this message also play sound 3 or 4,
               // chosen by whether the new localPlayer matches that player's id.
               if(game.panel.localPlayer == -1) {
                  game.panel.switchPending = true;
               }

               game.panel.localPlayer = data[0];
               game.panel.players[data[0]].endGame(data[0], true, true);
               game.panel.players[data[0] == 0?1:0].endGame(data[0] == 0?1:0, false, true);
               if(game.panel.switchPending) {
                  GameMenu menu;
                  int gameState;
                  if(game.panel.localPlayer == game.panel.players[data[0]].playerId) {
                     menu = owner;
                     gameState = 3;
                  } else {
                     menu = owner;
                     gameState = 4;
                  }

                  menu.playSound(gameState);
                  game.panel.switchPending = false;
                  return;
               }
               break;
            case 17:
               if(data.length < 5 || !this.isCell(data[0], data[1])) {
                  return;
               }

               if(renderer != null) {
                  // Player indices in peer packets are mirrored: the sender's 0 is this side's 1,
                  // so every received player byte is flipped with == 0 ? 1 : 0.
                  renderer.addEffect(data[0], data[1], data[2], (byte)3, game.panel.players[data[3] == 0?1:0].currentSpeed);
                  game.panel.players[1].pendingType = data[2];
                  game.panel.players[1].growPending = data[4];
                  game.panel.players[1].checkedTile = true;
                  game.panel.players[1].checkedWall = true;
                  game.panel.players[1].checkedEdge = true;
                  game.panel.players[1].checkedBody = true;
                  game.panel.players[1].checkedSpecial = true;
                  game.panel.players[1].checkedBonus = true;
                  // The tile is cleared only if it still holds the picked type. A type with bit 16
                  // set also lowers growCount, but never below zero.
                  if(game.panel.map[data[0]][data[1]] == data[2]) {
                     game.panel.map[data[0]][data[1]] = 0;
                  }

                  if((data[2] & 16) == 16 && game.panel.growCount > 0) {
                     --game.panel.growCount;
                  }
               }

               return;
            case 18:
               if(data.length < 7 || !this.isCell(data[0], data[1])) {
                  return;
               }

               game.panel.players[0].dirty = true;
               game.panel.players[1].dirty = true;
               owner.playSound(6);
               --game.panel.targetCount;

               for(int i = 0; i < game.panel.targets.size(); ++i) {
                  Point cell;
                  // Removes only the first target at the given x and y.
                  if((cell = (Point)game.panel.targets.elementAt(i)).x == data[0] && cell.y == data[1]) {
                     game.panel.targets.removeElement(cell);
                     break;
                  }
               }

               if(data[2] == 33) {
                  renderer.addEffect(data[0], data[1], data[2], (byte)2, game.panel.players[data[6] == 0?1:0].currentSpeed);
               } else {
                  renderer.addEffect(data[0], data[1], data[2], (byte)1, game.panel.players[data[6] == 0?1:0].currentSpeed);
               }

               // A non-zero replacement tile spawns a new item on the cell; otherwise the cell is
               // emptied and the score in bytes 4 and 5 goes to the mirrored player.
               if(data[3] != 0) {
                  game.panel.spawnAt(data[0], data[1], data[3], true, data[6] == 0?1:0);
                  return;
               }

               game.panel.map[data[0]][data[1]] = 0;
               game.panel.hud.addScore(bytesToShort(data[4], data[5]), data[6] == 0?(byte)1:(byte)0);
               return;
            case 19:
               if(data.length < 5) {
                  return;
               }

               owner.playSound(1);
               // Payload: shrink amount as two bytes, a cut-tail flag, then two player bytes that
               // are both mirrored.
               game.panel.players[data[4] == 0?1:0].shrinkSnake(bytesToShort(data[0], data[1]), data[3] == 0?1:0, data[4] == 0?1:0, true);
               game.panel.players[data[4] == 0?1:0].cutTail = data[2] != 0;
               game.panel.players[0].dirty = true;
               game.panel.players[1].dirty = true;
               return;
            case 21:
               if(data.length < 5) {
                  return;
               }

               Arena.splitTile(decoded, data[0]);
               game.panel.players[1].pendingHeading = (byte)decoded[0];
               tailPoint = new Point();
               game.panel.players[1].turnInput.x = decoded[1];
               Arena.splitTile(decoded, data[1]);
               game.panel.players[1].turnInput.y = decoded[0];
               game.panel.players[1].turnInput.z = decoded[1];
               // A value of 2 also marks both snakes crashed and still sets bonusFlag; 1 sets
               // bonusFlag alone.
               if(data[2] == 2) {
                  game.panel.bothCrashed = true;
                  bonusFlag = true;
               } else {
                  bonusFlag = data[2] == 1;
               }

               if(!owner.isMultiplayer) {
                  game.panel.timeLeft = bytesToShort(data[3], data[4]) * 100;
               }

               dataReady = true;
               return;
            case 22:
               if(data.length < 6) {
                  return;
               }

               renderer.selectPlayer(data[0], data[1], (byte)(data[5] == 0?1:0));
               game.panel.players[1].magnetOn = false;
               game.panel.foodCell = new Point(data[0], data[1]);
               game.panel.players[1].sameOwner = data[4] != 0;
               return;
            case 25:
               if(data.length < 2) {
                  return;
               }

               // Peer score from a two-byte value into the second slot; the Hud is marked dirty so
               // the next paint shows it.
               game.scores[1] = bytesToShort(data[0], data[1]);
               game.dirty = true;
               break;
            default:
               break;
            }
            break;
         case 20:
            if(!owner.isMultiplayer) {
               // The other side receives the settings here. Classic mode (mode 0) needs no
               // snapshot, so savedSettings is cleared. Other modes snapshot the current board
               // settings before overwriting them with the received ones, so endGame can restore
               // them.
               if(type == 5 && data.length > 0 && data[0] >= 9) {
                  int[] values;
                  try {
                     values = parseInts(data);
                  } catch (NumberFormatException e) {
                     // A malformed number drops the message and leaves the state at 20.
                     break;
                  }

                  if(values[1] == 0) {
                     owner.gameMode = (byte)values[1];
                     levelIndex = values[2];
                     fruitType = (byte)values[3];
                     owner.savedSettings = null;
                  } else {
                     owner.savedSettings = new int[6];
                     owner.savedSettings[0] = owner.boardWidth;
                     owner.savedSettings[1] = owner.boardStyle;
                     owner.savedSettings[2] = owner.boardHeight;
                     owner.savedSettings[3] = owner.snakeSpeed;
                     owner.savedSettings[4] = owner.obstacleMode;
                     owner.savedSettings[5] = owner.wrapMode;
                     owner.gameMode = (byte)values[1];
                     levelIndex = values[2];
                     owner.boardWidth = values[3];
                     owner.boardStyle = values[4];
                     owner.boardHeight = values[5];
                     owner.snakeSpeed = values[6];
                     owner.obstacleMode = values[7];
                     owner.wrapMode = values[8];
                  }

                  byte[] reply;
                  // The reply carries this side's connected flag, which the multiplayer side
                  // stores as connectedPeer.
                  if(owner.connectedPeer) {
                     reply = new byte[]{1};
                  } else {
                     reply = new byte[]{0};
                  }

                  this.sendMessage(5, reply);
                  this.sendGameStart();
               }
               break;
            }
            break;
         case 21:
            // The multiplayer side receives the one-byte acknowledgement, and both sides then
            // enter state 22. The other side rebuilds its Hud from the board, keeping cells of
            // type 32 or 33 as targets, and registers the players in mirrored renderer slots.
            if(type == 16) {
               if(!owner.isMultiplayer) {
                  clearPaused();
                  game = new Hud(this, levelIndex, 0);

                  try {
                     game.panel.targets = null;
                     game.panel.targets = new Vector<Point>();
                     game.panel.targetCount = 0;

                     // the board arrives as (x, y, type) triples after a leading count byte
                     for(int i = 1; i < data.length; i += 3) {
                        // Cells are read from index 1 in steps of 3, up to the packet's length
                        // rather than the leading count byte; any error stops the rebuild but the
                        // acknowledgement is still sent.
                        game.panel.map[data[i]][data[i + 1]] = data[i + 2];
                        Point cell;
                        (cell = new Point(data[i], data[i + 1])).z = data[i + 2];
                        if(cell.z == 33 || cell.z == 32) {
                           game.panel.targets.addElement(cell);
                           ++game.panel.targetCount;
                        }
                     }

                     renderer.loadLevel(game.panel.map, (byte)game.panel.level, (byte)2, owner.isMultiplayer, (byte)1);
                     renderer.setViewMode(owner.viewMode);
                     renderer.setPlayerPath(new byte[]{(byte)game.panel.players[0].direction.x, (byte)game.panel.players[0].direction.y}, new byte[]{(byte)game.panel.players[0].spawnCell.x, (byte)game.panel.players[0].spawnCell.y}, (byte)game.panel.players[0].segments.size(), game.panel.maxLength, (byte)1, (byte)0);
                     renderer.setPlayerPath(new byte[]{(byte)game.panel.players[1].direction.x, (byte)game.panel.players[1].direction.y}, new byte[]{(byte)game.panel.players[1].spawnCell.x, (byte)game.panel.players[1].spawnCell.y}, (byte)game.panel.players[1].segments.size(), game.panel.maxLength, (byte)0, (byte)1);
                     renderer.start();
                  } catch (Exception e) {
                     ;
                  }

                  this.sendBoard(new byte[]{1});
               }

               this.state = 22;
            }
            break;
         case 22:
            if(owner.isMultiplayer) {
               // The multiplayer side counts each echo and adds its delay since the last ready was
               // sent to totalPlayMs.
               if(type == 1) {
                  ++replayCount;
                  lastTickMs = System.currentTimeMillis();
                  totalPlayMs += lastTickMs - playStartMs;
               }

               if(type == 4) {
                  return;
               }
            } else {
               // The other side echoes each ready, and the quit message moves it into play.
               if(type == 4) {
                  this.state = 1;
                  return;
               }

               if(type == 1) {
                  this.sendReady();
                  return;
               }
            }
            break;
         default:
            break;
         }

      } else {
         boolean end;
         // The session ends here. If either snake is already dying, endGame goes to the main menu;
         // otherwise it shows the peer alert. The state returns to 0.
         if(game != null && game.panel != null && game.panel.players != null && (game.panel.players[0] != null && game.panel.players[0].dying || game.panel.players[1] != null && game.panel.players[1].dying)) {
            end = false;
         } else {
            end = true;
         }

         this.endGame(false, end);
         this.state = 0;
      }
   }

   /**
    * Big-endian encoding: 0x01020304 becomes {1, 2, 3, 4}; bytesToInt reverses it from the first
    * four bytes.
    */
   public static final byte[] intToBytes(int value) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte)((value & -16777216) >> 24);
      bytes[1] = (byte)((value & 16711680) >> 16);
      bytes[2] = (byte)((value & '\uff00') >> 8);
      bytes[3] = (byte)(value & 255);
      return bytes;
   }

   private static int bytesToInt(byte[] bytes) {
      return (bytes[3] & 255) + ((bytes[2] & 255) << 8) + ((bytes[1] & 255) << 16) + ((bytes[0] & 255) << 24);
   }

   /**
    * Keeps only the low 16 bits, high byte first: 300 becomes {1, 44}, and bytesToShort(1, 44)
    * gives 300 again.
    */
   public static final byte[] shortToBytes(int value) {
      byte[] bytes = new byte[2];
      bytes[0] = (byte)((value & '\uff00') >> 8);
      bytes[1] = (byte)(value & 255);
      return bytes;
   }

   private static int bytesToShort(byte high, byte low) {
      return (low & 255) + ((high & 255) << 8);
   }

   private boolean isCell(int x, int y) {
      // Guards map indexing with packet bytes; a negative byte or one beyond the map's bounds
      // fails.
      return x >= 0 && y >= 0 && x < game.panel.map.length && y < game.panel.map[x].length;
   }

   public final void sendReady() {
      this.sendMessage(1, emptyPayload);
   }

   public final void sendQuit() {
      this.sendMessage(4, emptyPayload);
   }

   private void sendPause() {
      this.sendMessage(11, emptyPayload);
   }

   private void sendResume(byte[] timeLeft) {
      this.sendMessage(12, timeLeft);
   }

   public final void sendFood(byte x, byte y, byte type) {
      this.sendMessage(13, new byte[]{x, y, type});
   }

   public final void sendPickup(byte x, byte y, byte type, byte player, byte grow) {
      this.sendMessage(17, new byte[]{x, y, type, player, grow});
   }

   /**
    * Score is sent as two bytes in the middle of the payload; the receiver reads it at bytes 4 and
    * 5 and the player at byte 6.
    */
   public final void sendTargetCleared(byte x, byte y, byte oldTile, byte newTile, int score, byte player) {
      byte[] value = shortToBytes(score);
      this.sendMessage(18, new byte[]{x, y, oldTile, newTile, value[0], value[1], player});
   }

   private void sendBoard(byte[] payload) {
      this.sendMessage(16, payload);
   }

   public final void sendItem(byte x, byte y, byte type) {
      this.sendMessage(14, new byte[]{x, y, type});
   }

   public final void sendCut(byte[] cutData) {
      this.sendMessage(19, cutData);
   }

   private void sendBye() {
      this.sendMessage(10, emptyPayload);
   }

   public final void sendSync(byte[] syncData) {
      this.sendMessage(8, syncData);
   }

   public final void sendTurn(byte[] turnData) {
      this.sendMessage(21, turnData);
   }

   public final void sendMarker(byte[] markerData) {
      this.sendMessage(22, markerData);
   }

   public final void sendMessage(int type, byte[] payload) {
      // A failed send ends the session without notifying the peer and shows the peer alert.
      try {
         listener.sendPacket(type, payload);
      } catch (IOException e) {
         this.endGame(false, true);
      }

   }

   /**
    * Splits the payload text on Settings.separator into integers. The array length comes from the
    * numeric value of the first byte. Parsing stops at the first missing separator or when the
    * separator ends the text, and unfilled slots stay 0. A non-numeric field throws
    * NumberFormatException to the caller.
    */
   private static int[] parseInts(byte[] bytes) {
      String text = new String(bytes);
      int pos = 0;
      int[] values = new int[bytes[0]];

      for(int i = 0; i < values.length; ++i) {
         int end = text.indexOf(Settings.separator, pos);
         if(end < 0) {
            break;
         }

         values[i] = Integer.parseInt(text.substring(pos, end));
         if((pos = end + Settings.separator.length()) < 0 || pos > text.length() - 1) {
            break;
         }
      }

      return values;
   }

   static void clearPausedOf(SnakeCanvas canvas) {
      canvas.clearPaused();
   }

   static int setStateOf(SnakeCanvas canvas, int state) {
      canvas.state = state;
      return state;
   }

   static int getStateOf(SnakeCanvas canvas) {
      return canvas.state;
   }

   static int getLevelIndexOf(SnakeCanvas canvas) {
      return canvas.levelIndex;
   }

   static void sendGameStartOf(SnakeCanvas canvas) {
      canvas.sendGameStart();
   }

   static long setPlayStartMsOf(SnakeCanvas canvas, long playStartMs) {
      canvas.playStartMs = playStartMs;
      return playStartMs;
   }

   /**
    * Returns the count before incrementing it.
    */
   static int nextFrameOf(SnakeCanvas canvas) {
      return canvas.nextFrameCount++;
   }

   static int getReplayCountOf(SnakeCanvas canvas) {
      return canvas.replayCount;
   }

   static long getTotalPlayMsOf(SnakeCanvas canvas) {
      return canvas.totalPlayMs;
   }

   static byte getPauseStateOf(SnakeCanvas canvas) {
      return canvas.pauseState;
   }

   static void pauseGameOf(SnakeCanvas canvas, boolean show) {
      canvas.pauseGame(show);
   }

   static byte setPauseStateOf(SnakeCanvas canvas, byte pauseState) {
      canvas.pauseState = pauseState;
      return pauseState;
   }

}
