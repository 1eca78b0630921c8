/*
 * Runs one frame each time the Timer fires for its SnakeCanvas. It records frame timing, advances
 * the game according to the canvas state, repaints synchronously, and applies any pause queued by
 * the key, message or visibility handlers. Then it sleeps out the rest of the frame budget. States
 * -1 to 3 update the running game and turn held direction keys into turn requests. State 20 sends
 * the session settings from the multiplayer side, and state 22 keeps sending ready messages until
 * more than 30 echoes have been counted. Exceptions are printed and swallowed, so one failing
 * frame does not cancel the Timer.
 */
package unnamed;

import NorvaRix.Settings;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {

   /**
    * Canvas whose fields this task reads and changes; the same canvas owns the Timer that
    * schedules this task in startLoop.
    */
   private final SnakeCanvas owner;

   GameTickTask(SnakeCanvas owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         // Both times are static, so they are shared by every canvas. lastFrameTime holds the
         // previous frame's start only until the end of run, where it is overwritten with this
         // frame's elapsed time.
         SnakeCanvas.lastFrameTime = SnakeCanvas.frameTime;
         SnakeCanvas.frameTime = System.currentTimeMillis();
         switch(SnakeCanvas.getStateOf(owner)) {
         case -1:
         case 1:
         case 2:
         case 3:
            // No game logic runs until a Hud exists (the local start thread builds it
            // asynchronously) or while a start is switching canvases.
            if(owner.game != null && !owner.switching) {
               owner.game.updateFrame();
               if(!owner.paused && !owner.game.panel.running) {
                  owner.renderer.tick();
               }

               if(owner.owner.viewMode == 0) {
                  if((owner.owner.gameMode == 2 || owner.owner.wrapMode == 1) && (owner.rightHeld || owner.leftHeld || owner.upHeld || owner.downHeld)) {
                     // touchCount adds the frame budget per tick rather than measured time: at
                     // frameDelay 50 it reaches 300 on the sixth tick and passes it on the seventh
                     // (350).
                     owner.touchCount += owner.frameDelay;
                     // a key held for more than 300 ms turns the snake
                     if(owner.touchCount > 300) {
                        // Only the first held flag in the order right, left, up, down is used;
                        // turnLeft becomes false only when the current heading equals the value
                        // compared for that key.
                        if(owner.rightHeld) {
                           owner.turnLeft = owner.game.panel.players[0].heading != 3;
                        } else if(owner.leftHeld) {
                           owner.turnLeft = owner.game.panel.players[0].heading != 1;
                        } else if(owner.upHeld) {
                           owner.turnLeft = owner.game.panel.players[0].heading != 0;
                        } else if(owner.downHeld) {
                           owner.turnLeft = owner.game.panel.players[0].heading != 2;
                        }

                        owner.dragging = true;
                     }
                  }
               } else if((owner.owner.gameMode == 2 || owner.owner.wrapMode == 1) && (owner.upHeld || owner.downHeld)) {
                  // In other view modes up or down starts dragging at once with no hold time; down
                  // gives turnLeft true and up gives false.
                  owner.dragging = true;
                  owner.turnLeft = !owner.upHeld;
               }
            }
            break;
         case 20:
            if(owner.owner.isMultiplayer) {
               StringBuffer buffer = new StringBuffer();
               // Snapshot taken before height and wrap are zeroed, so endGame can restore the
               // player's own board settings after the session.
               owner.owner.savedSettings = new int[6];
               owner.owner.savedSettings[0] = owner.owner.boardWidth;
               owner.owner.savedSettings[1] = owner.owner.boardStyle;
               owner.owner.savedSettings[2] = owner.owner.boardHeight;
               owner.owner.savedSettings[3] = owner.owner.snakeSpeed;
               owner.owner.savedSettings[4] = owner.owner.obstacleMode;
               owner.owner.savedSettings[5] = owner.owner.wrapMode;
               owner.owner.boardHeight = 0;
               owner.owner.wrapMode = 0;
               if(owner.owner.gameMode == 0) {
                  // Chosen here and sent in the settings message, so both sides use the same fruit
                  // type.
                  owner.fruitType = (byte)(16 + Math.abs(owner.random.nextInt()) % 3);
                  // The settings travel as text: separator-terminated numbers giving a leading
                  // field, the game mode, the level index, and then either the fruit type or the
                  // board settings with zeros in the height and wrap positions. onData reads them
                  // back by position.
                  buffer.append(3).append(Settings.separator).append(owner.owner.gameMode).append(Settings.separator).append(SnakeCanvas.getLevelIndexOf(owner)).append(Settings.separator).append(owner.fruitType).append(Settings.separator);
               } else {
                  buffer.append(8).append(Settings.separator).append(owner.owner.gameMode).append(Settings.separator).append(SnakeCanvas.getLevelIndexOf(owner)).append(Settings.separator).append(owner.owner.boardWidth).append(Settings.separator).append(owner.owner.boardStyle).append(Settings.separator).append(0).append(Settings.separator).append(owner.owner.snakeSpeed).append(Settings.separator).append(owner.owner.obstacleMode).append(Settings.separator).append(0).append(Settings.separator);
               }

               // Order matters: settings first, then the board (sendGameStart sends it), then the
               // first ready. playStartMs is stamped last so the first echo is timed from here.
               owner.sendMessage(5, buffer.toString().getBytes());
               SnakeCanvas.sendGameStartOf(owner);
               owner.sendReady();
               SnakeCanvas.setPlayStartMsOf(owner, System.currentTimeMillis());
            }
            break;
         case 22:
            SnakeCanvas.nextFrameOf(owner);
            if(owner.owner.isMultiplayer) {
               // After more than 30 echoes the quit message (type 4) moves the peer into play in
               // its onData, and a DelayThread is started with this task.
               if(SnakeCanvas.getReplayCountOf(owner) > 30) {
                  owner.sendQuit();
                  (new DelayThread(this)).start();
               } else {
                  owner.sendReady();
                  SnakeCanvas.setPlayStartMsOf(owner, System.currentTimeMillis());
               }
            }
         }

         owner.repaint();
         // serviceRepaints returns only after paint has run, so the pause handling below always
         // follows a finished frame.
         owner.serviceRepaints();
         // A pause state of 1 calls pauseGame(false), which only sets paused. A state of 2 calls
         // pauseGame(true), which also stops the loop and shows the main menu. The request is
         // reset to 0 so it is applied once.
         if(SnakeCanvas.getPauseStateOf(owner) != 0) {
            boolean show;
            if(SnakeCanvas.getPauseStateOf(owner) == 1) {
               show = false;
            } else {
               show = true;
            }

            SnakeCanvas.pauseGameOf(owner, show);
            SnakeCanvas.setPauseStateOf(owner, (byte)0);
         }

         SnakeCanvas.lastFrameTime = System.currentTimeMillis() - SnakeCanvas.frameTime;
         // For example, a 12 ms frame at frameDelay 50 sleeps 38 ms. An overrun or a negative time
         // (clock moved back) skips the sleep. Because the Timer uses fixed delay, the next run
         // starts about 10 ms after this one returns.
         if(SnakeCanvas.lastFrameTime >= 0L && SnakeCanvas.lastFrameTime < owner.frameDelay) {
            try {
               Thread.sleep(owner.frameDelay - SnakeCanvas.lastFrameTime);
            } catch (InterruptedException e) {
               ;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static SnakeCanvas ownerOf(GameTickTask task) {
      return task.owner;
   }
}
