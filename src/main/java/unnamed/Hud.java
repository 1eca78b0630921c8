/*
 * Holds the displayed scores and HUD images, owns the Arena, and turns key presses into queued
 * turns for a player. The constructor builds the Arena and can load a level before any image is
 * loaded. paint draws the message text, the frame borders and the countdown on every call, but
 * draws the lower panel only when dirty is set; addScore and the debug keys set that flag. save
 * and load write and read the arena, score, custom settings, player and renderer in one fixed
 * order. load then replays any pending spawn and restarts the renderer before play resumes.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the in-game HUD layout, score presentation, and arena frontend.
 */
public final class Hud {
    /**
     * Fetched again from the Graphics passed to each paint and paintHud call.
     */
    DirectGraphics direct;
    /** Whether the HUD needs to be repainted on the next frame. */
    boolean dirty = true;
    /**
     * Pixel shift of the adventure-mode snake bar: the snake length, capped at 70, times spacing.
     */
    int counterOffset;
    private Image borderTop = null;
    private Image borderBottom = null;
    private Image borderLeft = null;
    private Image borderRight = null;
    /**
     * Resource paths read once, by loadImages.
     */
    private static String hudPath = "/hud.png";
    private Image hudImage = null;
    private static String numbersPath = "/numbers.png";
    public ImageTileRenderer numbers;
    private static String hudItemsPath = "/hud_items.png";
    public ImageTileRenderer items;
    private static String modesPath = "/modes.png";
    private ImageTileRenderer modes;
    private static String hudSnakePath = "/hud_snake.png";
    /**
     * Left origin of the adventure bar, and pixels per snake segment on it; both the finish marker
     * and the snake bar use them.
     */
    private int baseX = 3;
    private int spacing = 3;
    private ImageTileRenderer snakeIcons;
    private static String hudSnake2pPath = "/hud_snake_2p.png";
    private ImageTileRenderer snakeIcons2p;
    private static String adventureBarPath = "/adventure_bar.png";
    private Image adventureBar = null;
    private static String finishPath = "/finish.png";
    private Image finishImage = null;
    /** Displayed scores for each player slot. */
    public int[] scores = new int[2];
    SnakeCanvas game;
    /** Gameplay arena currently being displayed. */
    Arena panel;
    /** Segments a shrink bonus (67) takes off; never read in this class. */
    byte shrinkSteps = 3;
    /** Random source, seeded at construction. */
    Random random = new Random();
    /** Allocated on the first score sent while connected. */
    byte[] buffer;

    /**
     * initialItem -1 builds the Arena without loading a level; any other value is passed to
     * loadLevel with mode.
     */
    public Hud(SnakeCanvas canvas, int initialItem, int mode) {
        random.setSeed(System.currentTimeMillis()); // Random seed based on current time
        game = canvas; // Link back to SnakeCanvas
        // The arena is built before the images are loaded, so loadLevel() must not rely on any HUD
        // images.
        panel = new Arena(this);

        if (initialItem != -1) {
            panel.loadLevel(initialItem, mode);
        }

        scores[1] = scores[0] = 0;
        // Images are loaded last, so a failed image never stops the arena from being built.
        loadImages();
    }

    /**
     * Loads every HUD image in sequence; the tile renderers all get the same clip values, starting
     * at y 222 where hudImage is drawn.
     */
    private void loadImages() {
        try {
            borderTop = Image.createImage("/border_top.png");
            borderBottom = Image.createImage("/border_bottom.png");
            borderLeft = Image.createImage("/border_left.png");
            borderRight = Image.createImage("/border_right.png");
            hudImage = Image.createImage(hudPath);
            // The timer uses indices 0 to 9 for digits and index 10 for the mark between minutes
            // and seconds.
            numbers = new ImageTileRenderer(Image.createImage(numbersPath), 0xB, 1);
            numbers.setClipBounds(0, 222, 240, 320);

            modes = new ImageTileRenderer(Image.createImage(modesPath), 4, 2);
            modes.setClipBounds(0, 222, 240, 320);
            // The mode icons, item icons and adventure snake keep a fixed row; the digits and the
            // 2-player icons get their Y at each draw.
            modes.originY = 294;

            snakeIcons = new ImageTileRenderer(Image.createImage(hudSnakePath), 1, 2);
            snakeIcons.setClipBounds(0, 222, 240, 320);
            snakeIcons.originY = 230;

            snakeIcons2p = new ImageTileRenderer(Image.createImage(hudSnake2pPath), 1, 2);
            snakeIcons2p.setClipBounds(0, 222, 240, 320);

            adventureBar = Image.createImage(adventureBarPath);
            finishImage = Image.createImage(finishPath);
            items = new ImageTileRenderer(Image.createImage(hudItemsPath), 2, 3);
            items.setClipBounds(0, 222, 240, 320);
            items.originY = 252;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One game tick, passed straight to the arena.
     */
    public final void updateFrame() {
        panel.update(); // Update the current Level
    }

    public final void onKey(int keyCode, int playerIndex) {
        // Input is dropped while the countdown is shown.
        if (panel == null) return;
        if (panel.showCountdown) return;

        // Debug shortcuts, active only while debugKeys is set; they run before the normal
        // direction handling.
        if (game.owner.debugKeys) {
            // key 0 in mode 2: advance to the next item
            if (keyCode == Canvas.KEY_NUM0 && game.owner.gameMode
                    == 2) {
                // Debug jump: loads the next level with player 0's current stage, then reloads the
                // renderer to match.
                panel.loadLevel(panel.level + 1, panel.players[0].stage);
                game.renderer.loadLevel(panel.map,
                        (byte) panel.level,
                        (byte) 1,
                        false,
                        (byte) 7);
                game.renderer.setViewMode(game.owner.viewMode);
                // Gives the renderer player 0's direction, spawn cell, segment count, max length
                // and game mode index for the new level.
                game.renderer.setPlayerPath(new byte[]{(byte)
                                panel.players[0].direction.x,
                                (byte) panel.players[0].direction.y},
                        new byte[]{(byte)
                                panel.players[0].spawnCell.x,
                                (byte) panel.players[0].spawnCell.y},
                        (byte)
                                panel.players[0].segments.size(), panel.maxLength,
                        (byte) game.owner.gameModeIndex,
                        (byte) 0);

                game.renderer.start();

                dirty = true;
                // Returns here so the same key is not also read as a direction.
                return;
            }

            // key 1: grow the first snake by one segment
            if (keyCode == Canvas.KEY_NUM1) {
                // Debug growth: adds a segment at the tail cell and 5 points, and updates the
                // renderer's step limit to the new length; key 1 matches no direction case below.
                panel.players[0].segments.addElement(new Point(panel.players[0].tailCell));
                panel.hud.addScore(5,
                        panel.players[0].playerId);
                panel.players[0].countdown--;
                game.renderer.setStepLimit(
                        (byte)
                                panel.players[0].segments.size(),
                        (byte) 0);
            }
        }

        // View mode 0 uses absolute controls, and every other value uses relative controls; each
        // negative code shares its case with a number key.
        if (game.owner.viewMode == 0) {
            // absolute controls: each key sets a direction
            switch (keyCode) {
                // Direction indices run clockwise: 0 up, 1 right, 2 down, 3 left.
                case Canvas.KEY_NUM4:
                case -3:
                    panel.players[playerIndex].queueTurn(Config.directions[3][0],
                            Config.directions[3][1],
                            (byte) 3);
                    break;
                case Canvas.KEY_NUM6:
                case -4:
                    panel.players[playerIndex].queueTurn(Config.directions[1][0],
                            Config.directions[1][1],
                            (byte) 1);
                    break;
                case Canvas.KEY_NUM2:
                case -1:
                    panel.players[playerIndex].queueTurn(Config.directions[0][0],
                            Config.directions[0][1],
                            (byte) 0);
                    break;
                case Canvas.KEY_NUM8:
                case -2:
                    panel.players[playerIndex].queueTurn(Config.directions[2][0],
                            Config.directions[2][1],
                            (byte) 2);
                    break;
            }
            return;
        } else {
            // -------------------------------------------
            // Map directions & turns into a neat 2D array
            // -------------------------------------------
            byte[][] turnInput = new byte[2][3];
            // Row 0 holds the counter-clockwise neighbour of the heading, (heading + 3) % 4, and
            // row 1 the clockwise one, (heading + 1) % 4; each row is dx, dy, index. For example,
            // heading 2 gives left 1 and right 3. A heading outside 0 to 3 leaves both rows zero.
            switch (panel.players[playerIndex].heading) {
                case 0: // UP
                    turnInput[0][0] = Config.directions[3][0];
                    turnInput[0][1] = Config.directions[3][1];
                    turnInput[0][2] = 3;
                    turnInput[1][0] = Config.directions[1][0];
                    turnInput[1][1] = Config.directions[1][1];
                    turnInput[1][2] = 1;
                    break;

                case 1: // RIGHT
                    turnInput[0][0] = Config.directions[0][0];
                    turnInput[0][1] = Config.directions[0][1];
                    turnInput[0][2] = 0;
                    turnInput[1][0] = Config.directions[2][0];
                    turnInput[1][1] = Config.directions[2][1];
                    turnInput[1][2] = 2;
                    break;

                case 2: // DOWN
                    turnInput[0][0] = Config.directions[1][0];
                    turnInput[0][1] = Config.directions[1][1];
                    turnInput[0][2] = 1;
                    turnInput[1][0] = Config.directions[3][0];
                    turnInput[1][1] = Config.directions[3][1];
                    turnInput[1][2] = 3;
                    break;

                case 3: // LEFT
                    turnInput[0][0] = Config.directions[2][0];
                    turnInput[0][1] = Config.directions[2][1];
                    turnInput[0][2] = 2;
                    turnInput[1][0] = Config.directions[0][0];
                    turnInput[1][1] = Config.directions[0][1];
                    turnInput[1][2] = 0;
                    break;
            }

            // ------------------------------------------------
            // Relative controls: left = turn counter-clockwise
            // right = turn clockwise
            // ------------------------------------------------
            switch (keyCode) {
                // Only left and right keys act in relative mode; up and down are ignored.
                case Canvas.KEY_NUM4: // left
                case -3:
                    panel.players[playerIndex].queueTurn(turnInput[0][0],
                            turnInput[0][1],
                            turnInput[0][2]);
                    break;

                case Canvas.KEY_NUM6: // right
                case -4:
                    panel.players[playerIndex].queueTurn(turnInput[1][0],
                            turnInput[1][1],
                            turnInput[1][2]);
                    break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The full-screen clip undoes any narrower clip left by the last countdown draw.
        graphics.setClip(0, 0, SnakeCanvas.screenWidth, SnakeCanvas.screenHeight);
        direct = DirectUtils.getDirectGraphics(graphics);

        // Every string is drawn twice, in black one pixel down and right and then in white, to
        // give a shadow.
        if (panel.showMessage) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM));
            Graphics g = graphics;

            // With no title, the subtitle is drawn alone at y 45; otherwise the title is
            // bottom-anchored at 50 and the subtitle top-anchored at 52, so the two stack around
            // that line.
            if (panel.messageTitle == null) {
                if (panel.messageSubtitle != null) {
                    g.setColor(0x000); // Shadow
                    g.drawString(panel.messageSubtitle,
                            121,
                            46,
                            Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xFFFFFF); // Text
                    g.drawString(panel.messageSubtitle,
                            120,
                            45,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (panel.messageTitle != null) {
                    g.setColor(0x000); // Shadow
                    g.drawString(panel.messageTitle,
                            121,
                            51,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(0xFFFFFF); // Text
                    g.drawString(panel.messageTitle,
                            120,
                            50,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (panel.messageSubtitle != null) {
                    g.setColor(0x000); // Shadow
                    g.drawString(panel.messageSubtitle,
                            121,
                            53,
                            Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xFFFFFF); // Text
                    g.drawString(panel.messageSubtitle,
                            120,
                            52,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Restores the small plain font for later text.
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
        }
        // The borders are drawn on every frame; the lower panel below them is not.
        direct.drawImage(borderTop, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        direct.drawImage(borderLeft, 0, 30, Graphics.TOP |
                Graphics.LEFT, 0);
        // Anchored by its top right corner, the right border ends at the screen's
        // right edge.
        direct.drawImage(borderRight, SnakeCanvas.screenWidth, 30, Graphics.TOP | Graphics.RIGHT, 0);
        direct.drawImage(borderBottom, 0, 207, Graphics.TOP | Graphics.LEFT, 0);

        // The panel is painted only when some change set dirty, and the flag is cleared right
        // after.
        if (dirty) {
            paintHud(graphics);
            dirty = false;
        }

        if (panel.showCountdown) {
            graphics.setClip(93, 255, 54, 54);
            graphics.setColor(0xAACC99);
            graphics.fillRect(93,
                    255, 54, 54);
            // Whole seconds left, used as a digit tile: for example, 2500 ms shows 2.
            numbers.index = panel.countdownMs / 1000;
            numbers.originX = 115;
            numbers.originY = 275;
            numbers.drawTiles(graphics);
        }
    }

    /**
     * Draws the lower panel from y 222: mode icons, scores or adventure progress, item icons and,
     * under some conditions, the arena.
     */
    private void paintHud(Graphics graphics) {
        direct = DirectUtils.getDirectGraphics(graphics);
        direct.drawImage(hudImage, 0, 222, Graphics.TOP | Graphics.LEFT, 0);

        // The mode icons sit at x 3, 20, 37, 54 and 71: each slot is 14 pixels wide with a 3-pixel
        // gap.
        switch (game.owner.gameMode) {
            // -------------------------
            // CLASSIC MODE
            // -------------------------
            case 0:
                modes.index = 0;
                modes.originX = 3;
                modes.drawTiles(graphics);

                modes.index = 3;
                modes.originX = 3 + 14 + 3;
                modes.drawTiles(graphics);

                if (panel.mode == 1) {
                    drawNumber(graphics, 163, 258, 0);
                } else {
                    drawScoreWithIcon(graphics, 163, 258, 0); // first slot
                    drawScoreWithIcon(graphics, 163, 290, 1); // second slot
                }
                break;

            // -------------------------
            // CUSTOM MODE
            // -------------------------
            case 1:
                // Custom mode offsets the base icon indices by boardStyle and boardHeight.
                modes.index = 0 + game.owner.boardStyle;
                modes.originX = 3;
                modes.drawTiles(graphics);

                modes.index = 3 + game.owner.boardHeight;
                modes.originX = 3 + 14 + 3;
                modes.drawTiles(graphics);

                // Icons 5, 6 and 7 show only when their option is 1, and each keeps its own slot,
                // so a missing icon leaves a gap.
                if (game.owner.obstacleMode == 1) {
                    modes.index = 5;
                    modes.originX = 3 + 14 + 3 + 14 + 3;
                    modes.drawTiles(graphics);
                }

                if (game.owner.snakeSpeed == 1) {
                    modes.index = 6;
                    modes.originX = 3 + 14 + 3 + 14 + 3 + 14 + 3;
                    modes.drawTiles(graphics);
                }

                if (game.owner.wrapMode == 1) {
                    modes.index = 7;
                    modes.originX = 3 + 14 + 3 + 14 + 3 + 14 + 3 + 14 + 3;
                    modes.drawTiles(graphics);
                }

                if (panel.mode == 1) {
                    drawNumber(graphics, 163, 258, 0);
                } else {
                    drawScoreWithIcon(graphics, 163, 258, 0); // first slot
                    drawScoreWithIcon(graphics, 163, 290, 1); // second slot
                }
                break;

            // -------------------------
            // ADVENTURE MODE
            // -------------------------
            case 2:
                // top icons
                direct.drawImage(adventureBar, 0, 234, 0, 0);
                // Finish marker, centered at baseX + 25 + target * spacing: a target of 20 gives 3
                // + 25 + 60 = 88.
                direct.drawImage(finishImage,
                        baseX + 25 + Arena.targetLengths[panel.level] * spacing,
                        230, Graphics.TOP | Graphics.HCENTER, 0);

                snakeIcons.index = 1;
                // Ten segments give an offset of 30; lengths over 70 stop at 210.
                counterOffset = (panel.players[0].segments.size() <= 70 ?
                        panel.players[0].segments.size() : 70) * spacing;

                for (int tile = 0; tile < 8; tile++) {
                    // Eight body tiles run leftward 31 pixels apart from the offset; with an
                    // offset of 30 they start at x 2 and continue at -29 and beyond, clipped.
                    snakeIcons.originX = baseX - 31 - 31 * tile + counterOffset;
                    snakeIcons.drawTiles(graphics);
                }

                snakeIcons.index = 0;
                // The head tile sits 4 pixels left of baseX plus the offset, so it moves right as
                // the snake grows.
                snakeIcons.originX = baseX - 4 + counterOffset;
                snakeIcons.drawTiles(graphics);

                // mode icons
                modes.index = 2;
                modes.originX = 3;
                modes.drawTiles(graphics);

                modes.index = 3;
                modes.originX = 3 + 14 + 3;
                modes.drawTiles(graphics);

                modes.index = 5;
                modes.originX = 3 + 14 + 3 + 14 + 3;
                modes.drawTiles(graphics);

                modes.index = 6;
                modes.originX = 3 + 14 + 3 + 14 + 3 + 14 + 3;
                modes.drawTiles(graphics);

                modes.index = 7;
                modes.originX = 3 + 14 + 3 + 14 + 3 + 14 + 3 + 14 + 3;
                modes.drawTiles(graphics);

                // run time counter
                int seconds = (int) (panel.timeLeft / 1000L);
                // mm:ss from timeLeft: 125000 ms gives 2 min 5 s, drawn as 0, 2, separator, 0, 5
                // at x 174 to 218.
                int mins = seconds / 60;
                seconds = seconds % 60;
                numbers.originY = 295;
                numbers.originX = 174;

                numbers.index = mins / 10;
                numbers.drawTiles(graphics);

                numbers.originX += 11;
                numbers.index = mins % 10;
                numbers.drawTiles(graphics);

                numbers.originX += 11;
                // Tile 10 is the separator between minutes and seconds.
                numbers.index = 10;
                numbers.drawTiles(graphics);

                numbers.originX += 11;
                numbers.index = seconds / 10;
                numbers.drawTiles(graphics);

                numbers.originX += 11;
                numbers.index = seconds % 10;
                numbers.drawTiles(graphics);

                // score
                drawNumber(graphics, 163, 258, 0);
                break;
        }

        // Item icons appear in every mode but 0; they show player 0's state only.
        if (game.owner.gameMode != 0) {
            // magnet icon
            if (panel.players[0].magnetOn)
                items.index = 2;
            else
                items.index = 3;
            items.originX = 10;
            items.drawTiles(graphics);

            // shield icon
            if (panel.players[0].shielded || game.owner.gameMode == 2)
                items.index = 4;
            else
                items.index = 5;
            // In mode 2 the shield always shows its first state (4), whatever shielded holds.
            items.originX = 38;
            items.drawTiles(graphics);

            // finish icon
            if (game.owner.gameMode == 2) {
                // The finish icon exists only in mode 2.
                if (panel.players[0].finished)
                    items.index = 0;
                else
                    items.index = 1;
                items.originX = 65;
                items.drawTiles(graphics);
            }
        }

        // The arena is drawn from here only when neither the countdown nor a message is shown.
        if (!panel.showCountdown && !panel.showMessage) {
            // It is also drawn only when soundIndex is 0 and at least one present player is not
            // dying; since paintHud runs only on dirty frames, this draw follows the same rule.
            if (game.owner.soundIndex == 0 &&
                    ((panel.players[0] != null && !panel.players[0].dying) ||
                            (panel.players[1] != null && !panel.players[1].dying))) {
                panel.drawArena(graphics);
            }
        }
    }

    /**
     * Six digit tiles, 11 pixels apart, most significant first: 1234 draws 0,0,1,2,3,4, and values
     * over 999999 show only their last six digits.
     */
    private void drawNumber(Graphics graphics, int x, int y, int valueIndex) {
        numbers.originY = y;
        numbers.originX = x;

        // % 10 keeps the top tile a single digit even when the score is a million or more.
        numbers.index = scores[valueIndex] / 100000 % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 10000) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 1000) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 100) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 10) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] % 10);
        numbers.drawTiles(graphics);
    }

    /**
     * Like drawNumber, but draws a player icon 10 pixels left of and 7 pixels above x, y, and
     * starts the digits 5 pixels right.
     */
    private void drawScoreWithIcon(Graphics graphics, int x, int y, int valueIndex) {
        numbers.originY = y;
        numbers.originX = x;

        switch (valueIndex) {
            case 0:
                if (snakeIcons2p != null) {
                    snakeIcons2p.originX = numbers.originX - 10;
                    snakeIcons2p.originY = numbers.originY - 7;
                    // The two slots swap icons by mode: slot 0 shows icon 0 in multiplayer and
                    // icon 1 otherwise, and slot 1 does the opposite.
                    snakeIcons2p.index = game.owner.isMultiplayer ? 0 : 1;
                    snakeIcons2p.drawTiles(graphics);
                }
                break;
            case 1:
                if (snakeIcons2p != null) {
                    snakeIcons2p.originX = numbers.originX - 10;
                    snakeIcons2p.originY = numbers.originY - 7;
                    snakeIcons2p.index = game.owner.isMultiplayer ? 1 : 0;
                    snakeIcons2p.drawTiles(graphics);
                }
                break;
        }

        // The six digits follow the same place-value steps as drawNumber.
        numbers.originX += 5;
        numbers.index = (scores[valueIndex] / 100000) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 10000) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 1000) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 100) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] / 10) % 10;
        numbers.drawTiles(graphics);

        numbers.originX += 11;
        numbers.index = (scores[valueIndex] % 10);
        numbers.drawTiles(graphics);
    }

    /**
     * Adds points, which may be negative, to one slot; the result never goes below 0.
     */
    public final void addScore(int points, byte playerIndex) {
        // In connection state 2, player 1's slot is not changed here at all.
        if (!(game.owner.connectionState == 2) || playerIndex != 1) {

            scores[playerIndex] += points;

            if (scores[playerIndex] < 0)
                scores[playerIndex] = 0;

            dirty = true;
            // In connection state 2, every change to player 0's score sends message 25 with that
            // score as bytes.
            if (game.owner.connectionState ==
                    2 && playerIndex == 0) {
                if (buffer == null) {
                    buffer = new byte[3];
                }

                game.sendMessage(25, SnakeCanvas.shortToBytes(scores[playerIndex]));
            }
        }
    }

    /**
     * Writes, in order: a live flag, the arena, score 0, the five custom settings (mode 1 only),
     * player 0 and the renderer; load reads them back in the same order.
     */
    public final void save(DataOutputStream output) throws Exception {
        // A dying player saves only false, so load later returns false and restores nothing.
        if (panel.players[0].dying) {
            output.writeBoolean(false);
            return;
        }

        output.writeBoolean(true);
        panel.saveState(output);
        output.writeInt(scores[0]);

        // This block is written only in mode 1, so a file must be read back in that same mode or
        // every later field will be misaligned.
        if (game.owner.gameMode == 1) {
            output.writeInt(game.owner.boardWidth);
            output.writeInt(game.owner.boardStyle);
            output.writeInt(game.owner.boardHeight);
            output.writeInt(game.owner.snakeSpeed);
            output.writeInt(game.owner.obstacleMode);
        }

        panel.players[0].saveState(output);
        game.renderer.saveState(output);
    }

    public final boolean load(DataInputStream input) throws Exception {
        // false means the save holds no game, as written when the player was dying.
        if (!input.readBoolean()) return false;

        // loading stays true through spawnItem and spawnAt so those calls can tell a restore from
        // live play, and it is cleared at the end.
        panel.loading = true;
        panel.loadState(input);
        scores[0] = input.readInt();

        if (game.owner.gameMode == 1) {
            game.owner.boardWidth = input.readInt();
            game.owner.boardStyle = input.readInt();
            game.owner.boardHeight = input.readInt();
            game.owner.snakeSpeed = input.readInt();
            game.owner.obstacleMode = input.readInt();
        }

        panel.players[0].loadState(input);

        // Each pending spawn is replayed with loading set, so the call treats it as part of the
        // restore.
        if (panel.awaitingSpawn) {
            panel.loading = true;
            panel.spawnItem(1, (byte) -1, (byte) -1, (byte) -1, 0);
        }

        if (panel.awaitingEnd) {
            panel.loading = true;
            panel.spawnAt(-1, -1, (byte) -1, false, 0);
        }

        // The renderer is rebuilt from the restored map and level first, so that its own state can
        // be read on top of them.
        game.renderer.loadLevel(panel.map, (byte) panel.level, (byte) 1, false, (byte) 7);
        game.renderer.setViewMode(game.owner.viewMode);

        try {
            // A failure reading the renderer state is ignored, and the renderer keeps the freshly
            // loaded level.
            game.renderer.loadState(input, (byte) game.owner.gameModeIndex);
        } catch (Exception ignored) {
        }

        // Repeats the start-up handshake so the restored game resynchronises the renderer before
        // play resumes.
        panel.refresh();
        // Gives the renderer player 0's restored speed before it starts.
        panel.hud.game.renderer.setPlayerSpeed(panel.players[0].currentSpeed, (byte) 0);
        game.renderer.start();
        panel.begin();
        panel.loading = false;
        return true;
    }

    /**
     * Passes the current time and player 0's score to the score table for the current game mode.
     */
    public final void updateTimer() {
        game.scores[game.owner.gameMode].update(System.currentTimeMillis(), scores[0]);
    }
}
