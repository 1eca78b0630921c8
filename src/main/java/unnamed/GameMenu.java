/*
 * Runs the game's menus, forms and alerts through one CommandListener. commandAction debounces
 * commands, then picks a branch from the current screen's title, and from screenState where
 * several screens share a title, and builds the next screen. Screens shown with remember go onto
 * screenStack, which goBack pops and buildMainMenu clears. Options, custom board settings and a
 * saved-game flag for each mode live in record stores; they are loaded in the constructor and
 * rewritten whole when a choice changes. Two-player play uses a Bluetooth connection set up by
 * prepareConnection, with the server accept, the discovery search and the client connect each run
 * on a worker thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.appl.snake3d.Texts;

public final class GameMenu
  implements CommandListener, Runnable
{
  boolean initialized = false;
  
  /**
   * Set from the discovery's flag for the chosen peer once a join succeeds.
   */
  boolean connectedPeer = false;
  
  /**
   * Set when a join attempt starts and cleared only by buildMainMenu. While it is set, further
   * confirms on the name screen return early.
   */
  private boolean connecting;
  
  /**
   * Entering one of these three codes as the player name on the name screen unlocks something
   * instead of starting a connection; see the name-screen branch of commandAction.
   */
  private static final String levelCheat = new String("#12345");
  
  private static final String cameraCheat = new String("#fpCam");
  
  private static final String unlockCheat = new String("#120178");
  
  public boolean debugKeys = false;
  
  /**
   * Set by the builders to tell apart screens whose titles are shared or reused: 0 for the main
   * menu, 9 for custom settings, 25 for options and 42 for the name screen.
   */
  private byte screenState;
  
  boolean stateChanged;
  
  /**
   * One unlock flag per row of buildLevelMenu. loadSettings always sets index 0.
   */
  boolean[] levelUnlocked = new boolean[5];
  
  public boolean cheatUnlocked = false;
  
  /**
   * Format arguments for help text 1, shown on help page 3.
   */
  private static final String[] formatArgs = { "8", "4", "2", "6", "", "4", "6", "2" };
  
  /**
   * Shared commands created in the constructor and attached by setupCommands. Because they are
   * static, every new GameMenu replaces them.
   */
  static Command okCommand;
  
  static Command backCommand;
  
  static Command exitCommand;
  
  static Command confirmCommand;
  
  static Command cancelCommand;
  
  static Command editNameCommand;
  
  public int selectedLevel;
  
  /**
   * Row picked in the peer menu. It is later passed to connect and used to index the discovery's
   * flags.
   */
  int peerIndex;
  
  /**
   * Result of the discovery search; a non-empty array moves connectionState to 2.
   */
  String[] peerNames;
  
  /**
   * Service names listed by buildPeerMenu, in row order.
   */
  String[] peerList;
  
  /**
   * 1 for a local or idle state, 2 once a host is set up or a search has found peers.
   */
  public byte connectionState = 1;
  
  SoundPlayer soundPlayer;
  
  /**
   * 0, 1 or 2 picks the saved-game store in resetSaveSlot and how buildGameScreen starts. The
   * saved-games branch sets -1 when a row matches no mode.
   */
  public byte gameMode = 0;
  
  public boolean isMultiplayer;
  
  public GameMIDlet midlet = null;
  
  public SnakeCanvas gameCanvas = null;
  
  private List mainMenu = null;
  
  private List optionsMenu = null;
  
  private List gameTypeMenu = null;
  
  private List gameModeMenu = null;
  
  private List settingsMenu = null;
  
  private List pendingModeMenu = null;
  
  private List viewMenu = null;
  
  private List soundMenu = null;
  
  private List peerMenu = null;
  
  private List levelMenu = null;
  
  private List widthMenu = null;
  
  private List styleMenu = null;
  
  private List heightMenu = null;
  
  private List snakeSpeedMenu = null;
  
  private List obstacleMenu = null;
  
  private List wrapMenu = null;
  
  private List playerCountMenu = null;
  
  private List savedGamesMenu = null;
  
  /**
   * Receives the gameMode picked from the saved-games list.
   */
  byte classicSaveSlot = -1;
  
  /**
   * -1 when that mode's store holds no saved game. After buildSavedGamesMenu runs, any other value
   * is that mode's row in the saved-games list.
   */
  byte classicSaveState = -1;
  
  byte customSaveState = -1;
  
  byte adventureSaveState = -1;
  
  public int[] savedSettings;
  
  /**
   * Each custom board choice holds a row index from its own submenu, and saveCustomSettings
   * persists the six of them as ints. randomGameScreen also passes boardWidth to startGame as the
   * level.
   */
  public int boardWidth;
  
  public int boardStyle;
  
  public int boardHeight;
  
  public int snakeSpeed;
  
  public int obstacleMode;
  
  public int wrapMode;
  
  private Form inputForm = null;
  
  private Form waitingForm = null;
  
  private StringItem waitingItem = null;
  
  private Form peerInfoForm = null;
  
  private StringItem peerInfoItem = null;
  
  public String playerName = null;
  
  private TextField nameField = null;
  
  private StringItem nameItem = null;
  
  private List soundToggleMenu = null;
  
  private List helpMenu = null;
  
  public Display display = null;
  
  private Form scoresForm = null;
  
  private Form infoForm = null;
  
  /**
   * Screens to return to. showScreen pushes the outgoing screen when asked to remember it, goBack
   * pops one, and clearStack and buildMainMenu empty it.
   */
  private Stack screenStack = null;
  
  public Image imageLow;
  
  public Image imageMid;
  
  public Image imageHigh;
  
  /**
   * Row chosen in the pending-mode menu. A value of 1 makes randomGameScreen roll new custom
   * settings.
   */
  private int pendingMode = 0;
  
  /**
   * Row positions in the main menu, taken from List.append in buildMainMenu. continueIndex is -1
   * when no saved game exists, so it never equals a selected row.
   */
  private int continueIndex;
  
  private int newGameIndex;
  
  private int scoresIndex;
  
  private int optionsIndex;
  
  private int helpIndex;
  
  /**
   * Row that the rebuilt main menu selects. The builders reached from the main menu store their
   * own row here.
   */
  int lastSelected = 0;
  
  public int gameModeIndex = 0;
  
  public int viewMode = 0;
  
  public int soundIndex = 0;
  
  /**
   * 0 means off and any other value means on. It is saved as an int and handed to SoundPlayer.
   */
  private byte soundEnabled = 0;
  
  /**
   * Maps zero-padded month strings 01 to 12 to text entries, for formats that contain MMM.
   */
  private Hashtable monthNames = null;
  
  /**
   * Time of the last accepted command, 0 until the first one.
   */
  long lastCommandTime;
  
  public GameMenu(GameMIDlet midlet)
  {
    this.monthNames = new Hashtable();
    this.monthNames.put("01", Texts.get(104));
    this.monthNames.put("02", Texts.get(99));
    this.monthNames.put("03", Texts.get(107));
    this.monthNames.put("04", Texts.get(89));
    this.monthNames.put("05", Texts.get(108));
    this.monthNames.put("06", Texts.get(106));
    this.monthNames.put("07", Texts.get(105));
    this.monthNames.put("08", Texts.get(90));
    this.monthNames.put("09", Texts.get(117));
    this.monthNames.put("10", Texts.get(111));
    this.monthNames.put("11", Texts.get(110));
    this.monthNames.put("12", Texts.get(96));
    this.screenStack = new Stack();
    this.midlet = midlet;
    this.display = Display.getDisplay(this.midlet);
    // run has an empty body, so this thread ends straight away.
    new Thread(this).start();
    // Settings load before the commands and the SoundPlayer are built, so soundEnabled and
    // playerName already hold stored values when used below.
    loadAll();
    okCommand = new Command(Texts.get(116), Command.OK, 1);
    backCommand = new Command(Texts.get(91), Command.BACK, 1);
    exitCommand = new Command(Texts.get(98), Command.EXIT, 1);
    confirmCommand = new Command(Texts.get(113), Command.OK, 1);
    cancelCommand = new Command(Texts.get(92), Command.CANCEL, 1);
    editNameCommand = new Command(Texts.get(97), Command.ITEM, 1);
    // Fourteen slots with ids 0 to 13. Slot 0 holds the background music that ensureMusic and
    // stopSound(0) act on. Slots 6 and 9 load the same file.
    this.soundPlayer = new SoundPlayer(this.soundEnabled, (byte)14);
    this.soundPlayer.load((byte)0, "/music.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)1, "/pickup.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)2, "/collide.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)3, "/gameover.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)4, "/win.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)5, "/speed.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)6, "/openbox.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)7, "/newfood.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)8, "/gateopen.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)9, "/openbox.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)10, "/rattleL.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)11, "/rattleR.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)12, "/rattleF.mid", "audio/midi", this.soundEnabled);
    this.soundPlayer.load((byte)13, "/rattleB.mid", "audio/midi", this.soundEnabled);
    // The canvas is created only after the settings load. buildMainMenu reads gameCanvas, so it
    // must come after this line.
    this.gameCanvas = new SnakeCanvas(this);
    // The main menu goes onto the stack while the canvas is shown, so the first goBack from the
    // canvas reaches a menu.
    this.screenStack.push(buildMainMenu());
    this.display.setCurrent(this.gameCanvas);
    this.gameCanvas.startLoop();
    ensureMusic();
    this.initialized = false;
  }
  
  /**
   * Pops until the stack is empty. On an already empty stack the first pop throws
   * EmptyStackException, which is swallowed, so the call always leaves the stack empty.
   */
  public final void clearStack()
  {
    try
    {
      do
      {
        this.screenStack.pop();
      } while (!this.screenStack.isEmpty());
    }
    catch (Exception e) {}
  }
  
  public final void run() {}
  
  /**
   * With remember true the current screen is pushed first, so a later goBack returns to it.
   * Callers pass false for screens that replace one another in place, such as the name and peer
   * info forms.
   */
  public final void showScreen(Displayable displayable, boolean remember)
  {
    if (remember) {
      this.screenStack.push(this.display.getCurrent());
    }
    this.display.setCurrent(displayable);
  }
  
  /**
   * Shows the popped screen, except that a popped main menu (matched by title) is rebuilt so its
   * continue row and indexes are current. A popped main menu is kept as it is while screenState is
   * 42. An empty stack, or no current screen, throws inside the try and shows a fresh main menu.
   */
  public final void goBack()
  {
    String currentTitle = null;
    Displayable previous = null;
    try
    {
      if (this.display != null) {
        currentTitle = this.display.getCurrent().getTitle();
      }
      previous = (Displayable)this.screenStack.pop();
      if ((previous == null) || ((previous.getTitle().equals(Texts.get(27))) && (this.screenState != 42))) {
        previous = buildMainMenu();
      }
      // Leaving the name screen resets screenState to the main-menu value.
      if ((currentTitle != null) && (currentTitle.equals(Texts.get(16))) && (this.screenState == 42)) {
        this.screenState = 0;
      }
    }
    catch (Exception e)
    {
      previous = buildMainMenu();
    }
    this.display.setCurrent(previous);
  }
  
  /**
   * Alerts take title text 16 and move to next when they time out. With next null the previous
   * screen is popped from the stack, so the stack must hold one; otherwise pop throws.
   */
  public final void showAlert(String text, AlertType type, int timeout, Displayable next)
  {
    Alert alert = new Alert(Texts.get(16), text, null, type);
    alert.setTimeout(timeout);
    if (next == null) {
      this.display.setCurrent(alert, (Displayable)this.screenStack.pop());
    } else {
      this.display.setCurrent(alert, next);
    }
  }
  
  /**
   * Clears the current mode's saved-game flag before starting. Mode 1 hands off to
   * randomGameScreen and ignores level, mode 2 always starts level 0, and other modes start the
   * given level; for example gameMode 0 with level 3 calls startGame(3).
   */
  public final Displayable buildGameScreen(int level)
  {
    this.stateChanged = true;
    resetSaveSlot();
    if (this.gameMode == 1) {
      return randomGameScreen();
    }
    if (this.gameMode == 2) {
      this.gameCanvas.startGame(0);
    } else {
      this.gameCanvas.startGame(level);
    }
    this.lastSelected = 0;
    return this.gameCanvas;
  }
  
  /**
   * Used when continuing from the saved-games list, after the caller has set gameMode. startGame
   * receives -1 in place of a level, and the save flag for that mode is cleared first.
   */
  private Displayable newGameScreen()
  {
    this.stateChanged = true;
    this.connectionState = 1;
    resetSaveSlot();
    this.gameCanvas.startGame(-1);
    this.lastSelected = 0;
    return this.gameCanvas;
  }
  
  private Displayable randomGameScreen()
  {
    this.stateChanged = true;
    int mode = this.pendingMode;
    if (mode == 1)
    {
      // nextInt can be negative, so the remainder lies between -(n-1) and n-1, and Math.abs folds
      // it to 0..n-1; for example -7 % 3 is -1, which becomes 1. The rolled values are saved at
      // once.
      this.boardWidth = Math.abs(this.gameCanvas.random.nextInt() % Arena.LEVELS.length);
      this.boardStyle = Math.abs(this.gameCanvas.random.nextInt() % 3);
      this.boardHeight = Math.abs(this.gameCanvas.random.nextInt() % 2);
      this.snakeSpeed = Math.abs(this.gameCanvas.random.nextInt() % 2);
      this.obstacleMode = Math.abs(this.gameCanvas.random.nextInt() % 2);
      saveAll();
    }
    // boardWidth doubles as the level index here.
    this.gameCanvas.startGame(this.boardWidth);
    this.lastSelected = 0;
    return this.gameCanvas;
  }
  
  /**
   * Writes a record holding only the boolean false into the current mode's store, which marks that
   * mode as having no saved game; buildSavedGamesMenu reads this boolean back. Every failure is
   * swallowed.
   */
  public final void resetSaveSlot()
  {
    RecordStore store = null;
    DataOutputStream out = null;
    ByteArrayOutputStream bytes = null;
    String storeName = new String();
    try
    {
      switch (this.gameMode)
      {
      case 0: 
        storeName = "Snake3dClassicgameInfo";
        break;
      case 1: 
        storeName = "Snake3dCustomgameInfo";
        break;
      case 2: 
        storeName = "Snake3dAdventuregameInfo";
      }
      try
      {
        // Deleting first makes openRecordStore create an empty store, so addRecord writes record
        // 1. setRecord runs only if the delete failed and records remain.
        RecordStore.deleteRecordStore(storeName);
      }
      catch (Exception e) {}
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      out.writeBoolean(false);
      store = RecordStore.openRecordStore(storeName, true);
      int count = store.getNumRecords();
      byte[] data = bytes.toByteArray();
      if (count == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e) {}
    if (store != null) {
      try
      {
        store.closeRecordStore();
      }
      catch (RecordStoreException e) {}
    }
  }
  
  /**
   * Checks the three mode stores in a fixed order and lists each mode whose record 1 starts with
   * true. Returns null when no mode has a saved game, and buildMainMenu uses that result to drop
   * its continue row. Because the stores are opened with create true, a missing store reads as
   * empty.
   */
  private Displayable buildSavedGamesMenu()
  {
    String storeName = new String();
    this.connectionState = 1;
    RecordStore store;
    DataInputStream in;
    try
    {
      storeName = "Snake3dClassicgameInfo";
      store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() > 0)
      {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        if (in.readBoolean()) {
          this.classicSaveState = 1;
        } else {
          this.classicSaveState = -1;
        }
      }
      else
      {
        this.classicSaveState = -1;
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      this.classicSaveState = -1;
    }
    try
    {
      storeName = "Snake3dCustomgameInfo";
      store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() > 0)
      {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        if (in.readBoolean()) {
          this.customSaveState = 1;
        } else {
          this.customSaveState = -1;
        }
      }
      else
      {
        this.customSaveState = -1;
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      this.customSaveState = -1;
    }
    try
    {
      storeName = "Snake3dAdventuregameInfo";
      store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() > 0)
      {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        if (in.readBoolean()) {
          this.adventureSaveState = 1;
        } else {
          this.adventureSaveState = -1;
        }
      }
      else
      {
        this.adventureSaveState = -1;
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      this.adventureSaveState = -1;
    }
    if ((this.classicSaveState == -1) && (this.customSaveState == -1) && (this.adventureSaveState == -1)) {
      return null;
    }
    this.savedGamesMenu = new List(Texts.get(93), List.IMPLICIT);
    this.savedGamesMenu.deleteAll();
    int position = 0;
    // each save state now holds its row in the list
    if (this.classicSaveState != -1)
    {
      // Classic is always first, so its row is 0. For example, with custom and adventure saved but
      // not classic, custom gets row 0 and adventure row 1.
      this.classicSaveState = 0;
      this.savedGamesMenu.insert(position++, Texts.get(31), null);
    }
    if (this.customSaveState != -1)
    {
      this.customSaveState = ((byte)position);
      this.savedGamesMenu.insert(position++, Texts.get(32), null);
    }
    if (this.adventureSaveState != -1)
    {
      this.adventureSaveState = ((byte)position);
      this.savedGamesMenu.insert(position, Texts.get(28), null);
    }
    setupCommands(this.savedGamesMenu, true, true, false, false, false);
    return this.savedGamesMenu;
  }
  
  /**
   * Handles the commands of the screens this class builds. The screen's title, plus screenState
   * where a title is shared, selects the branch, and the selected row picks the next screen.
   * Branches that only store a setting show a confirmation alert, which then returns to the screen
   * popped from the stack.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    Displayable next = null;
    String message = null;
    String text = null;
    
    // ignore commands that follow the previous one within 250 ms
    long now = System.currentTimeMillis();
    // Example: a command accepted at 1000 ms makes one at 1200 ms be dropped. The time is not
    // updated on a drop, so a command at 1260 ms is accepted.
    if (this.lastCommandTime == 0L) {
      this.lastCommandTime = now;
    } else if (now - this.lastCommandTime < 250L) {
      return;
    }
    this.lastCommandTime = now;
    
    // Titles come from Texts, so each comparison below matches the title set by one of the
    // builders.
    String title = displayable.getTitle();
    
    int commandType = command.getCommandType();
    switch (commandType)
    {
    // The item command on the name screen opens the editable name form.
    case Command.ITEM: 
      ensureMusic();
      showScreen(buildPlayerNameForm(), true);
      return;
    case Command.SCREEN: 
    case Command.OK: 
      ensureMusic();
      // Editable name form from buildPlayerNameForm.
      if (title.equals(Texts.get(46)))
      {
        if (this.nameField.getString().equals(""))
        {
          text = Texts.get(34);
          // Drops the name-item form that was pushed when the edit command opened this form, so
          // the alert returns to a freshly built one.
          this.screenStack.pop();
          showAlert(text, AlertType.CONFIRMATION, 3000, buildNameItemForm());
          return;
        }
        this.playerName = this.nameField.getString();
        // goBack shows the stacked name-item form. A rebuilt one then replaces it without being
        // remembered, so the screen shows the new name.
        goBack();
        showScreen(buildNameItemForm(), false);
      }
      else if ((title.equals(Texts.get(16))) && (this.screenState == 42))
      {
        // names starting with '#' may be cheat codes
        if (this.nameItem.getText().startsWith("#"))
        {
          boolean cheatEntered = false;
          // levelCheat unlocks all five levels and persists them.
          if (this.nameItem.getText().equals(levelCheat))
          {
            cheatEntered = true;
            this.levelUnlocked = new boolean[5];
            this.levelUnlocked[0] = true;
            this.levelUnlocked[1] = true;
            this.levelUnlocked[2] = true;
            this.levelUnlocked[3] = true;
            this.levelUnlocked[4] = true;
            saveSettings();
          }
          else if (this.nameItem.getText().equals(cameraCheat))
          {
            cheatEntered = true;
            this.cheatUnlocked = true;
            saveSettings();
          }
          else if (this.nameItem.getText().equals(unlockCheat))
          {
            cheatEntered = true;
            this.debugKeys = true;
          }
          if (cheatEntered)
          {
            // After a code, the stack is cleared, the main menu is shown and the name goes back to
            // default text 8. Because the menu is shown with remember, the name screen becomes the
            // only entry on the stack.
            clearStack();
            showScreen(buildMainMenu(), true);
            this.playerName = new String(Texts.get(8));
            this.nameItem.setText(this.playerName);
            return;
          }
        }
        // A copy of the shown name becomes playerName. An empty name goes back and shows an alert
        // that leads to a new name-item form.
        this.playerName = new String(this.nameItem.getText());
        if (this.playerName.equals(""))
        {
          text = Texts.get(34);
          goBack();
          showAlert(text, AlertType.CONFIRMATION, 3000, buildNameItemForm());
          return;
        }
        if (this.connecting) {
          return;
        }
        // The name is passed to BluetoothManager before either connection path starts.
        NorvaRix.BluetoothManager.setServiceName(this.playerName);
        // Commands are taken off the name item so it cannot be confirmed again while the
        // connection is being set up.
        this.nameItem.setDefaultCommand(confirmCommand);
        this.nameItem.removeCommand(confirmCommand);
        this.nameItem.removeCommand(backCommand);
        this.nameItem.removeCommand(okCommand);
        // isMultiplayer is true on the hosting path chosen in the player-count menu. It is false
        // on the joining path chosen in the game-type menu after a peer was picked.
        if (this.isMultiplayer)
        {
          // The peer info form replaces this screen without being remembered, and
          // BluetoothConnectTask waits for a client on its own thread.
          showScreen(buildPeerInfoForm(false), false);
          new Thread(new BluetoothConnectTask(this)).start();
        }
        else
        {
          this.connecting = true;
          Thread thread = new Thread()
          {
            public final void run()
            {
              try
              {
                // Connects to the peer row chosen earlier. A null listener leaves the current
                // screen up, with connecting still true.
                GameMenu.this.gameCanvas.listener = NorvaRix.BluetoothManager.getDiscoveryIfActive().connect(GameMenu.this.peerIndex);
                if (GameMenu.this.gameCanvas.listener != null)
                {
                  GameMenu.this.gameCanvas.notifyListener();
                  GameMenu.this.connectedPeer = NorvaRix.BluetoothManager.getDiscoveryIfActive().flags[GameMenu.this.peerIndex];
                  // A successful join starts level 0 through buildGameScreen, with whatever
                  // gameMode is current.
                  Displayable gameScreen = GameMenu.this.buildGameScreen(0);
                  GameMenu.this.showScreen(gameScreen, true);
                }
              }
              catch (Exception e)
              {
                GameMenu.this.clearStack();
                Displayable menu = GameMenu.this.buildMainMenu();
                GameMenu.this.showScreen(menu, true);
              }
            }
          };
          thread.start();
        }
        return;
      }
      else if (title.equals(Texts.get(11)))
      {
        // Confirm on the waiting form stops the search and lists the services found so far.
        this.gameCanvas.discovery.cancel();
        next = buildPeerMenu();
        showScreen(next, true);
      }
      else
      {
        // The remaining OK commands come from List screens, so the displayable is cast and its
        // selected row read.
        int index = ((List)displayable).getSelectedIndex();
        if (title.equals(Texts.get(27)))
        {
          // When the continue row is picked, it differs from every other index, so the if-chain
          // below leaves the saved-games list as next.
          if (index == this.continueIndex) {
            next = buildSavedGamesMenu();
          }
          if (index == this.newGameIndex) {
            next = buildGameTypeMenu();
          } else if (index == this.scoresIndex) {
            next = buildScoresForm(true, true, true);
          } else if (index == this.optionsIndex) {
            next = buildOptionsMenu();
          } else if (index == this.helpIndex) {
            next = buildHelpMenu();
          }
          showScreen(next, true);
        }
        else if (title.equals(Texts.get(93)))
        {
          // The row is compared with the row numbers that buildSavedGamesMenu stored in the save
          // states.
          if (index == this.classicSaveState) {
            this.gameMode = 0;
          } else if (index == this.customSaveState) {
            this.gameMode = 1;
          } else if (index == this.adventureSaveState) {
            this.gameMode = 2;
          } else {
            this.gameMode = -1;
          }
          this.classicSaveSlot = this.gameMode;
          showScreen(newGameScreen(), true);
        }
        else if ((title.equals(Texts.get(119))) && (this.screenState == 25))
        {
          // Row order follows buildOptionsMenu.
          switch (index)
          {
          case 0: 
            next = buildSoundToggleMenu();
            break;
          case 1: 
            next = buildGameModeMenu();
            break;
          case 2: 
            next = buildViewMenu();
            break;
          case 3: 
            next = buildSoundMenu();
          }
          showScreen(next, true);
        }
        else if (title.equals(Texts.get(47)))
        {
          switch (index)
          {
          // Row 0 turns sound on and row 1 off, matching buildSoundToggleMenu. The player's mask
          // is set together with the persisted flag.
          case 0: 
            message = Texts.get(49);
            this.soundPlayer.mask = 1;
            this.soundEnabled = 1;
            break;
          case 1: 
            message = Texts.get(48);
            this.soundPlayer.mask = 0;
            this.soundEnabled = 0;
          }
          saveSettings();
          showAlert(message, AlertType.CONFIRMATION, 1500, null);
          // Music follows the new setting at once.
          if (this.soundEnabled == 0) {
            stopSound(0);
          } else {
            playSound(0);
          }
        }
        else if (title.equals(Texts.get(38)))
        {
          // The selected row is stored as the setting and persisted. The alert text depends on the
          // row.
          this.gameModeIndex = index;
          switch (index)
          {
          case 0: 
            message = Texts.get(40);
            break;
          case 1: 
            message = Texts.get(37);
            break;
          case 2: 
            message = Texts.get(42);
          }
          saveSettings();
          showAlert(message, AlertType.CONFIRMATION, 1500, null);
        }
        else if (title.equals(Texts.get(56)))
        {
          this.viewMode = index;
          switch (index)
          {
          case 0: 
            message = Texts.get(53);
            break;
          case 1: 
            message = Texts.get(51);
            break;
          case 2: 
            message = Texts.get(55);
          }
          saveSettings();
          showAlert(message, AlertType.CONFIRMATION, 1500, null);
        }
        else if (title.equals(Texts.get(43)))
        {
          this.soundIndex = index;
          switch (index)
          {
          case 0: 
            message = Texts.get(45);
            break;
          case 1: 
            message = Texts.get(44);
          }
          saveSettings();
          showAlert(message, AlertType.CONFIRMATION, 1500, null);
        }
        else if (title.equals(Texts.get(109)))
        {
          // Rows follow buildGameTypeMenu. Rows 0 to 2 build the next screen and then reach the
          // line that sets gameMode to the row, so the row picks the mode used by resetSaveSlot.
          switch (index)
          {
          case 0: 
            next = buildPlayerCountMenu();
            break;
          case 1: 
            next = buildPendingModeMenu();
            break;
          case 2: 
            next = buildLevelMenu();
            break;
          case 3: 
            // Row 3 joins another device. A fresh connection is prepared, its discovery stored on
            // the canvas, and the waiting form shown while the search runs on a worker thread.
            if (prepareConnection())
            {
              this.isMultiplayer = false;
              this.gameCanvas.discovery = this.gameCanvas.connection.getDiscovery();
              next = buildWaitingForm();
              showScreen(next, false);
              new Thread(new Runnable()
              {
                public final void run()
                {
                  try
                  {
                    // A non-empty result only sets connectionState to 2. The user then confirms on
                    // the waiting form to see the peer list.
                    GameMenu.this.peerNames = GameMenu.this.gameCanvas.discovery.search();
                    if ((GameMenu.this.peerNames != null) && (GameMenu.this.peerNames.length > 0))
                    {
                      GameMenu.this.connectionState = 2;
                      return;
                    }
                    String notFound = Texts.get(5);
                    GameMenu.this.connectionState = 1;
                    GameMenu.this.clearStack();
                    GameMenu.this.showAlert(notFound, AlertType.INFO, 3000, GameMenu.this.buildMainMenu());
                  }
                  catch (Exception e)
                  {
                    String error = e.getMessage();
                    // A search ended through the Cancel branch is recognized by this message
                    // prefix and leaves the screens as they are.
                    if ((error != null) && (error.startsWith("Client was canceled..."))) {
                      return;
                    }
                    String notFound = Texts.get(5);
                    GameMenu.this.connectionState = 1;
                    GameMenu.this.clearStack();
                    GameMenu.this.showAlert(notFound, AlertType.INFO, 3000, GameMenu.this.buildMainMenu());
                  }
                }
              }).start();
              break;
            }
            // prepareConnection failed, so alert text 4 is shown, followed by a new main menu.
            text = Texts.get(4);
            clearStack();
            showAlert(text, AlertType.INFO, 3000, buildMainMenu());
            return;
          }
          this.gameMode = ((byte)index);
          showScreen(next, true);
        }
        else if (title.equals(Texts.get(29)))
        {
          // Locked levels ignore selection; levelUnlocked holds one unlock flag per level.
          if (this.levelUnlocked[index])
          {
            // Only unlocked rows get here. connectionState 1 marks a local game.
            this.selectedLevel = index;
            this.connectionState = 1;
            next = buildGameScreen(this.selectedLevel);
            showScreen(next, true);
          }
        }
        else if (title.equals(Texts.get(103)))
        {
          next = buildHelpPage(index);
          showScreen(next, true);
        }
        else if (title.equals(Texts.get(18)))
        {
          // Rows 0 and 1 both lead to the player-count menu and differ only in the stored
          // pendingMode, which randomGameScreen reads. Row 2 opens the custom settings.
          this.pendingMode = index;
          switch (index)
          {
          case 0: 
            next = buildPlayerCountMenu();
            break;
          case 1: 
            next = buildPlayerCountMenu();
            break;
          case 2: 
            next = buildSettingsMenu();
          }
          showScreen(next, true);
        }
        else if ((title.equals(Texts.get(71))) && (this.screenState == 9))
        {
          // Row order follows buildSettingsMenu. screenState 9 separates this screen from others
          // that share its title.
          switch (index)
          {
          case 0: 
            next = buildWidthMenu();
            break;
          case 1: 
            next = buildStyleMenu();
            break;
          case 2: 
            next = buildHeightMenu();
            break;
          case 3: 
            next = buildSnakeSpeedMenu();
            break;
          case 4: 
            next = buildObstacleMenu();
            break;
          case 5: 
            next = buildWrapMenu();
          }
          showScreen(next, true);
        }
        else
        {
          String choice;
          // Submenus of the custom settings. Each stores its row, rewrites the custom-settings
          // store and confirms with an alert.
          if (title.equals(Texts.get(59)))
          {
            this.boardWidth = index;
            // The alert shows the width as row + 1, so row 0 reads 1.
            message = new String(Texts.format(60, new String[] { "" + (index + 1) }));
            saveCustomSettings();
            showAlert(message, AlertType.CONFIRMATION, 1500, null);
          }
          else if (title.equals(Texts.get(63)))
          {
            this.boardStyle = index;
            // An unexpected style value falls back to the text used for row 0.
            switch (this.boardStyle)
            {
            case 0: 
              choice = Texts.get(61);
              break;
            case 1: 
              choice = Texts.get(65);
              break;
            case 2: 
              choice = Texts.get(62);
              break;
            default: 
              choice = Texts.get(61);
            }
            message = new String(Texts.format(64, new String[] { choice }));
            saveCustomSettings();
            showAlert(message, AlertType.CONFIRMATION, 1500, null);
          }
          else if (title.equals(Texts.get(68)))
          {
            this.boardHeight = index;
            switch (this.boardHeight)
            {
            case 0: 
              choice = Texts.get(67);
              break;
            case 1: 
              choice = Texts.get(70);
              break;
            default: 
              choice = Texts.get(67);
            }
            message = new String(Texts.format(69, new String[] { choice }));
            saveCustomSettings();
            showAlert(message, AlertType.CONFIRMATION, 1500, null);
          }
          else if (title.equals(Texts.get(72)))
          {
            this.snakeSpeed = index;
            switch (index)
            {
            case 0: 
              message = Texts.get(74);
              break;
            case 1: 
              message = Texts.get(75);
            }
            saveCustomSettings();
            showAlert(message, AlertType.CONFIRMATION, 1500, null);
          }
          else if (title.equals(Texts.get(76)))
          {
            this.obstacleMode = index;
            switch (index)
            {
            case 0: 
              message = Texts.get(78);
              break;
            case 1: 
              message = Texts.get(79);
            }
            saveCustomSettings();
            showAlert(message, AlertType.CONFIRMATION, 1500, null);
          }
        }
        // The wrap submenu is checked outside the chain above, since its title matches none of
        // those branches.
        if (title.equals(Texts.get(80)))
        {
          this.wrapMode = index;
          switch (index)
          {
          case 0: 
            message = Texts.get(81);
            break;
          case 1: 
            message = Texts.get(82);
          }
          saveCustomSettings();
          showAlert(message, AlertType.CONFIRMATION, 1500, null);
          return;
        }
        if (title.equals(Texts.get(8)))
        {
          switch (index)
          {
          case 0: 
            // Row 0 starts a local game straight away at level 0.
            this.connectionState = 1;
            this.isMultiplayer = false;
            next = buildGameScreen(0);
            break;
          case 1: 
            this.isMultiplayer = true;
            // Row 1 hosts a game. The server is taken after the connection starts, and the name
            // form then collects the host's name before the wait for a client.
            if (prepareConnection())
            {
              this.connectionState = 2;
              this.gameCanvas.server = NorvaRix.BluetoothManager.getServer();
              next = buildNameItemForm();
              break;
            }
            this.isMultiplayer = false;
            text = Texts.get(4);
            this.connectionState = 1;
            clearStack();
            showAlert(text, AlertType.INFO, 3000, buildMainMenu());
            return;
          }
          showScreen(next, true);
        }
        else if (title.equals(Texts.get(35)))
        {
          // The row also indexes the discovery results when the join starts on the name screen.
          this.peerIndex = index;
          next = buildNameItemForm();
          showScreen(next, false);
        }
      }
      return;
    case Command.CANCEL: 
      ensureMusic();
      // The peer info form is titled with the player name, so this branch matches it. The server
      // and the connection both stop, and two goBack calls leave it.
      if (title.equals(this.playerName))
      {
        try
        {
          this.gameCanvas.server.stop();
          this.gameCanvas.connection.stop();
        }
        catch (Exception e) {}
        goBack();
        goBack();
      }
      else if (title.equals(Texts.get(11)))
      {
        // Stops the search and the connection before leaving the waiting form; failures from
        // either stop are ignored.
        try
        {
          this.gameCanvas.discovery.cancel();
          this.gameCanvas.connection.stop();
        }
        catch (Exception e) {}
        if ((this.waitingItem != null) && (this.waitingItem.getText().indexOf("\n") == -1))
        {
          goBack();
        }
        else
        {
          goBack();
          goBack();
        }
      }
      return;
    case Command.BACK: 
      ensureMusic();
      goBack();
      // Landing on the player-count menu stops a started connection, so backing out of hosting
      // releases it.
      if ((this.display.getCurrent().getTitle().equals(Texts.get(8))) && (this.gameCanvas.connection != null) && (this.gameCanvas.connection.isInitialized()))
      {
        this.gameCanvas.connection.stop();
      }
      return;
    case Command.EXIT: 
      try
      {
        // Skipped when the midlet's exiting flag is already set.
        if (!this.midlet.exiting)
        {
          this.soundPlayer.stopAll();
          this.midlet.destroyApp(true);
        }
      }
      catch (MIDletStateChangeException e) {}
    }
  }
  
  /**
   * Shows two timed alerts. The first uses text 26 with the peer's name. A worker thread shows the
   * second 2800 ms later, just before the first 3000 ms alert ends: text 15 with the player's own
   * name when hosting, or text 14 with the peer's name when joining. The second alert leads to the
   * main menu, and three dots appear where no name is known.
   */
  public final void showPeerAlert()
  {
    if (this.isMultiplayer) {
      try
      {
        String name = new String("...");
        if (this.gameCanvas.listener != null) {
          name = this.gameCanvas.listener.getClientName();
        }
        showAlert(Texts.format(26, new String[] { name }), AlertType.INFO, 3000, createEmptyForm());
        new Thread()
        {
          public final void run()
          {
            try
            {
              sleep(2800L);
            }
            catch (InterruptedException e) {}
            String shownName = new String("...");
            if (GameMenu.this.playerName != null) {
              shownName = GameMenu.this.playerName;
            }
            GameMenu.this.showAlert(Texts.format(15, new String[] { shownName }), AlertType.INFO, 3000, GameMenu.this.buildMainMenu());
          }
        }
          .start();
      }
      catch (Exception e) {}
    } else {
      try
      {
        String name = new String("...");
        if (this.gameCanvas.listener != null) {
          name = this.gameCanvas.listener.getClientName();
        }
        showAlert(Texts.format(26, new String[] { name }), AlertType.INFO, 3000, createEmptyForm());
        new Thread()
        {
          public final void run()
          {
            try
            {
              sleep(2800L);
            }
            catch (InterruptedException e) {}
            String shownName = new String("...");
            if (GameMenu.this.gameCanvas.listener != null) {
              shownName = GameMenu.this.gameCanvas.listener.getClientName();
            }
            GameMenu.this.showAlert(Texts.format(14, new String[] { shownName }), AlertType.INFO, 3000, GameMenu.this.buildMainMenu());
          }
        }
          .start();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Stops any running connection first, together with the server when hosting or the discovery
   * when joining. It then starts a new connection from BluetoothManager and registers this menu so
   * onStatus receives its events. Returns false only when start throws BluetoothStateException,
   * and callers then show text 4 and the main menu.
   */
  private boolean prepareConnection()
  {
    if ((this.gameCanvas != null) && (this.gameCanvas.connection != null) && (this.gameCanvas.connection.isInitialized()))
    {
      if (this.isMultiplayer)
      {
        if (this.gameCanvas.server != null) {
          this.gameCanvas.server.stop();
        }
      }
      else if (this.gameCanvas.discovery != null) {
        this.gameCanvas.discovery.cancel();
      }
      this.gameCanvas.connection.stop();
    }
    this.gameCanvas.connection = NorvaRix.BluetoothManager.getInstance();
    try
    {
      this.gameCanvas.connection.start("bla");
      this.gameCanvas.connection.setListener(this);
      return true;
    }
    catch (BluetoothStateException e) {}
    return false;
  }
  
  /**
   * The five shared commands are removed first, so rebuilding a reused screen never adds one
   * twice. On a List, OK becomes the select command, so picking a row sends an OK-type command
   * into commandAction; on a Form it is added as an ordinary command. This class is set as the
   * listener every time.
   */
  private void setupCommands(Displayable displayable, boolean withOk, boolean withBack, boolean withExit, boolean withConfirm, boolean withCancel)
  {
    displayable.removeCommand(okCommand);
    displayable.removeCommand(backCommand);
    displayable.removeCommand(exitCommand);
    displayable.removeCommand(confirmCommand);
    displayable.removeCommand(cancelCommand);
    if (withExit) {
      displayable.addCommand(exitCommand);
    }
    if (withBack) {
      displayable.addCommand(backCommand);
    }
    if (withCancel) {
      displayable.addCommand(cancelCommand);
    }
    if (withOk) {
      if ((displayable instanceof List)) {
        ((List)displayable).setSelectCommand(okCommand);
      } else if ((displayable instanceof Form)) {
        displayable.addCommand(okCommand);
      }
    }
    if (withConfirm) {
      displayable.addCommand(confirmCommand);
    }
    displayable.setCommandListener(this);
  }
  
  /**
   * editNameCommand has type ITEM, which commandAction answers by opening the editable name form.
   */
  private static void setEditNameCommand(Displayable displayable, boolean withEditName)
  {
    displayable.removeCommand(editNameCommand);
    if (withEditName) {
      displayable.addCommand(editNameCommand);
    }
  }
  
  private Displayable buildGameModeMenu()
  {
    try
    {
      // The icons are reloaded on each build and released after insertion. If loading fails, the
      // rows get whatever images the fields still hold, which are null after an earlier build.
      this.imageLow = Image.createImage("/ci_0.png");
      this.imageMid = Image.createImage("/ci_1.png");
      this.imageHigh = Image.createImage("/ci_2.png");
    }
    catch (IOException e) {}
    if (this.gameModeMenu == null) {
      this.gameModeMenu = new List(Texts.get(38), List.IMPLICIT);
    }
    this.gameModeMenu.deleteAll();
    this.gameModeMenu.insert(0, Texts.get(39), this.imageLow);
    this.gameModeMenu.insert(1, Texts.get(36), this.imageMid);
    this.gameModeMenu.insert(2, Texts.get(41), this.imageHigh);
    // gameModeIndex must be 0 to 2, or setSelectedIndex throws.
    this.gameModeMenu.setSelectedIndex(this.gameModeIndex, true);
    setupCommands(this.gameModeMenu, true, true, false, false, false);
    this.imageLow = (this.imageMid = this.imageHigh = null);
    return this.gameModeMenu;
  }
  
  private Displayable buildSettingsMenu()
  {
    if (this.settingsMenu == null) {
      this.settingsMenu = new List(Texts.get(71), List.IMPLICIT);
    }
    this.settingsMenu.deleteAll();
    this.settingsMenu.insert(0, Texts.get(59), null);
    this.settingsMenu.insert(1, Texts.get(63), null);
    this.settingsMenu.insert(2, Texts.get(66), null);
    this.settingsMenu.insert(3, Texts.get(73), null);
    this.settingsMenu.insert(4, Texts.get(77), null);
    this.settingsMenu.insert(5, Texts.get(80), null);
    this.settingsMenu.setSelectedIndex(0, true);
    setupCommands(this.settingsMenu, true, true, false, false, false);
    this.screenState = 9;
    return this.settingsMenu;
  }
  
  private Displayable buildWidthMenu()
  {
    if (this.widthMenu == null) {
      this.widthMenu = new List(Texts.get(59), List.IMPLICIT);
    }
    this.widthMenu.deleteAll();
    // the text table tells whether the number follows or precedes the label
    if (Texts.get(115).equals("0"))
    {
      // One row for each entry of Arena.LEVELS, numbered from 1. For example, row 0 reads text 58,
      // a space and 1 when text 115 is 0, and 1, a space and text 58 otherwise.
      for (int i = 0; i < Arena.LEVELS.length; i++) {
        this.widthMenu.insert(i, new StringBuffer().append(Texts.get(58)).append(" ").append(i + 1).toString(), null);
      }
    }
    else for (int i = 0; i < Arena.LEVELS.length; i++) {
      this.widthMenu.insert(i, new StringBuffer().append(i + 1).append(" ").append(Texts.get(58)).toString(), null);
    }
    // boardWidth must stay below Arena.LEVELS.length, as randomGameScreen ensures by taking its
    // remainder.
    this.widthMenu.setSelectedIndex(this.boardWidth, true);
    setupCommands(this.widthMenu, true, true, false, false, false);
    return this.widthMenu;
  }
  
  private Displayable buildStyleMenu()
  {
    if (this.styleMenu == null) {
      this.styleMenu = new List(Texts.get(63), List.IMPLICIT);
    }
    this.styleMenu.deleteAll();
    this.styleMenu.insert(0, Texts.get(61), null);
    this.styleMenu.insert(1, Texts.get(65), null);
    this.styleMenu.insert(2, Texts.get(62), null);
    this.styleMenu.setSelectedIndex(this.boardStyle, true);
    setupCommands(this.styleMenu, true, true, false, false, false);
    return this.styleMenu;
  }
  
  private Displayable buildHeightMenu()
  {
    if (this.heightMenu == null) {
      this.heightMenu = new List(Texts.get(68), List.IMPLICIT);
    }
    this.heightMenu.deleteAll();
    this.heightMenu.insert(0, Texts.get(67), null);
    this.heightMenu.insert(1, Texts.get(70), null);
    this.heightMenu.setSelectedIndex(this.boardHeight, true);
    setupCommands(this.heightMenu, true, true, false, false, false);
    return this.heightMenu;
  }
  
  private Displayable buildSnakeSpeedMenu()
  {
    if (this.snakeSpeedMenu == null) {
      this.snakeSpeedMenu = new List(Texts.get(72), List.IMPLICIT);
    }
    this.snakeSpeedMenu.deleteAll();
    this.snakeSpeedMenu.insert(0, Texts.get(112), null);
    this.snakeSpeedMenu.insert(1, Texts.get(114), null);
    this.snakeSpeedMenu.setSelectedIndex(this.snakeSpeed, true);
    setupCommands(this.snakeSpeedMenu, true, true, false, false, false);
    return this.snakeSpeedMenu;
  }
  
  private Displayable buildWrapMenu()
  {
    if (this.wrapMenu == null) {
      this.wrapMenu = new List(Texts.get(80), List.IMPLICIT);
    }
    this.wrapMenu.deleteAll();
    this.wrapMenu.insert(0, Texts.get(112), null);
    this.wrapMenu.insert(1, Texts.get(114), null);
    this.wrapMenu.setSelectedIndex(this.wrapMode, true);
    setupCommands(this.wrapMenu, true, true, false, false, false);
    return this.wrapMenu;
  }
  
  private Displayable buildObstacleMenu()
  {
    if (this.obstacleMenu == null) {
      this.obstacleMenu = new List(Texts.get(76), List.IMPLICIT);
    }
    this.obstacleMenu.deleteAll();
    this.obstacleMenu.insert(0, Texts.get(112), null);
    this.obstacleMenu.insert(1, Texts.get(114), null);
    this.obstacleMenu.setSelectedIndex(this.obstacleMode, true);
    setupCommands(this.obstacleMenu, true, true, false, false, false);
    return this.obstacleMenu;
  }
  
  private Displayable buildPlayerCountMenu()
  {
    if (this.playerCountMenu == null) {
      this.playerCountMenu = new List(Texts.get(8), List.IMPLICIT);
    }
    this.playerCountMenu.deleteAll();
    this.playerCountMenu.insert(0, Texts.format(6, new String[] { "1" }), null);
    this.playerCountMenu.insert(1, Texts.format(7, new String[] { "2" }), null);
    this.playerCountMenu.setSelectedIndex(0, true);
    setupCommands(this.playerCountMenu, true, true, false, false, false);
    return this.playerCountMenu;
  }
  
  /**
   * Built fresh each time with a single line and only Cancel. appendWaitingText later adds the
   * reported names and Confirm.
   */
  private Displayable buildWaitingForm()
  {
    this.waitingForm = null;
    this.waitingItem = null;
    this.waitingForm = new Form(Texts.get(11));
    this.waitingItem = new StringItem(null, new StringBuffer().append(Texts.get(12)).append("\n").toString());
    this.waitingForm.deleteAll();
    this.waitingForm.append(this.waitingItem);
    setupCommands(this.waitingForm, false, false, false, false, true);
    return this.waitingForm;
  }
  
  /**
   * Each text is inserted at position 1, just after the first line, so the latest is on top; after
   * A and then B the items read: first line, B, A. The first insert, made while the form still has
   * one item, also adds Confirm.
   */
  private void appendWaitingText(String text)
  {
    if (this.waitingForm != null)
    {
      if (this.waitingForm.size() < 2) {
        setupCommands(this.waitingForm, false, false, false, true, true);
      }
      this.waitingForm.insert(1, new StringItem(null, new StringBuffer().append(text).append("\n").toString()));
    }
  }
  
  /**
   * Titled with playerName, which the Cancel branch of commandAction matches. The unconnected form
   * has only Cancel. The connected form adds the peer's name through text 87, drops Cancel, and
   * needs gameCanvas.listener to be set.
   */
  Displayable buildPeerInfoForm(boolean connected)
  {
    this.peerInfoForm = null;
    this.peerInfoItem = null;
    this.peerInfoForm = new Form(this.playerName);
    if (!connected) {
      this.peerInfoItem = new StringItem(null, new StringBuffer().append(Texts.get(85)).append("\n").append(Texts.get(86)).toString());
    } else {
      this.peerInfoItem = new StringItem(null, new StringBuffer().append(Texts.get(85)).append("\n").append(Texts.get(86)).append("\n").append(Texts.format(87, new String[] { this.gameCanvas.listener.getClientName() })).toString());
    }
    this.peerInfoForm.deleteAll();
    this.peerInfoForm.append(this.peerInfoItem);
    if (!connected) {
      setupCommands(this.peerInfoForm, false, false, false, false, true);
    } else {
      this.peerInfoForm.removeCommand(cancelCommand);
    }
    return this.peerInfoForm;
  }
  
  /**
   * Lists the discovery's service names in their order, so a row number equals the peerIndex later
   * passed to connect. When there are none, it returns the main menu instead.
   */
  private Displayable buildPeerMenu()
  {
    if (this.peerMenu == null) {
      this.peerMenu = new List(Texts.get(35), List.IMPLICIT);
    }
    this.peerMenu.deleteAll();
    this.peerList = this.gameCanvas.discovery.getServiceNames();
    if ((this.peerList == null) || (this.peerList.length <= 0)) {
      return buildMainMenu();
    }
    for (int i = 0; i < this.peerList.length; i++) {
      this.peerMenu.insert(i, this.peerList[i], null);
    }
    this.peerMenu.setSelectedIndex(0, true);
    setupCommands(this.peerMenu, true, true, false, false, false);
    return this.peerMenu;
  }
  
  private Displayable buildPendingModeMenu()
  {
    if (this.pendingModeMenu == null) {
      this.pendingModeMenu = new List(Texts.get(18), List.IMPLICIT);
    }
    this.pendingModeMenu.deleteAll();
    this.pendingModeMenu.insert(0, Texts.get(83), null);
    this.pendingModeMenu.insert(1, Texts.get(84), null);
    this.pendingModeMenu.insert(2, Texts.get(57), null);
    this.pendingModeMenu.setSelectedIndex(0, true);
    setupCommands(this.pendingModeMenu, true, true, false, false, false);
    return this.pendingModeMenu;
  }
  
  private Displayable buildViewMenu()
  {
    if (this.viewMenu == null) {
      this.viewMenu = new List(Texts.get(56), List.IMPLICIT);
    }
    this.viewMenu.deleteAll();
    this.viewMenu.insert(0, Texts.get(52), null);
    this.viewMenu.insert(1, Texts.get(50), null);
    // The third view is offered only after the camera code; without it a stored index of 2 is
    // clamped to 1 so the selection stays in range.
    if (this.cheatUnlocked) {
      this.viewMenu.insert(2, Texts.get(54), null);
    } else if (this.viewMode > 1) {
      this.viewMode = 1;
    }
    this.viewMenu.setSelectedIndex(this.viewMode, true);
    setupCommands(this.viewMenu, true, true, false, false, false);
    return this.viewMenu;
  }
  
  /**
   * Row 0 uses text 114 and row 1 text 112, the reverse of the on/off submenus of the custom
   * settings.
   */
  private Displayable buildSoundMenu()
  {
    if (this.soundMenu == null) {
      this.soundMenu = new List(Texts.get(43), List.IMPLICIT);
    }
    this.soundMenu.deleteAll();
    this.soundMenu.insert(0, Texts.get(114), null);
    this.soundMenu.insert(1, Texts.get(112), null);
    this.soundMenu.setSelectedIndex(this.soundIndex, true);
    setupCommands(this.soundMenu, true, true, false, false, false);
    return this.soundMenu;
  }
  
  /**
   * All five levels are listed. Locked rows can still be selected, but commandAction ignores them;
   * if the lock image fails to load, they show no icon.
   */
  private Displayable buildLevelMenu()
  {
    if (this.levelMenu == null) {
      this.levelMenu = new List(Texts.get(29), List.IMPLICIT);
    }
    this.levelMenu.deleteAll();
    Image lockImage = null;
    try
    {
      lockImage = Image.createImage("/lock_c.png");
    }
    catch (Exception e) {}
    // locked entries carry the lock icon
    for (int i = 0; i < 5; i++) {
      if (this.levelUnlocked[i]) {
        this.levelMenu.insert(i, Texts.format(30, new String[] { "" + (i + 1) }), null);
      } else {
        this.levelMenu.insert(i, Texts.format(30, new String[] { "" + (i + 1) }), lockImage);
      }
    }
    this.levelMenu.setSelectedIndex(0, true);
    setupCommands(this.levelMenu, true, true, false, false, false);
    return this.levelMenu;
  }
  
  /**
   * The TextField holds at most 12 characters and starts with playerName. Back and Confirm are its
   * commands, and Confirm has type OK.
   */
  private Displayable buildPlayerNameForm()
  {
    this.inputForm = null;
    this.nameField = null;
    this.inputForm = new Form(Texts.get(46));
    if (this.nameField == null) {
      if (this.playerName == null) {
        this.nameField = new TextField(Texts.get(46), "", 12, TextField.ANY);
      } else {
        this.nameField = new TextField(Texts.get(46), this.playerName, 12, TextField.ANY);
      }
    }
    this.inputForm.deleteAll();
    this.inputForm.append(this.nameField);
    setupCommands(this.inputForm, false, true, false, true, false);
    return this.inputForm;
  }
  
  /**
   * screenState 42 lets commandAction and goBack tell this form from other screens titled with
   * text 16, such as the blank form from createEmptyForm.
   */
  private Displayable buildNameItemForm()
  {
    this.inputForm = null;
    this.nameItem = null;
    this.screenState = 42;
    this.inputForm = new Form(Texts.get(16));
    if (this.nameItem == null) {
      if (this.playerName == null) {
        this.nameItem = new StringItem(Texts.get(46), "");
      } else {
        this.nameItem = new StringItem(Texts.get(46), this.playerName);
      }
    }
    this.inputForm.deleteAll();
    this.inputForm.append(this.nameItem);
    setupCommands(this.inputForm, true, true, false, false, false);
    setEditNameCommand(this.inputForm, true);
    return this.inputForm;
  }
  
  private Displayable buildSoundToggleMenu()
  {
    if (this.soundToggleMenu == null) {
      this.soundToggleMenu = new List(Texts.get(47), List.IMPLICIT);
    }
    this.soundToggleMenu.deleteAll();
    this.soundToggleMenu.insert(0, Texts.get(114), null);
    this.soundToggleMenu.insert(1, Texts.get(112), null);
    // The preselected row mirrors soundEnabled: row 1 when it is 0, row 0 otherwise.
    if (this.soundEnabled == 0) {
      this.soundToggleMenu.setSelectedIndex(1, true);
    } else {
      this.soundToggleMenu.setSelectedIndex(0, true);
    }
    setupCommands(this.soundToggleMenu, true, true, false, false, false);
    return this.soundToggleMenu;
  }
  
  private Displayable buildHelpMenu()
  {
    // The main menu reopens on the help row after returning.
    this.lastSelected = this.helpIndex;
    if (this.helpMenu == null) {
      this.helpMenu = new List(Texts.get(103), List.IMPLICIT);
    }
    this.helpMenu.deleteAll();
    this.helpMenu.insert(0, Texts.get(25), null);
    this.helpMenu.insert(1, Texts.get(24), null);
    this.helpMenu.insert(2, Texts.get(22), null);
    this.helpMenu.insert(3, Texts.get(23), null);
    this.helpMenu.setSelectedIndex(0, true);
    setupCommands(this.helpMenu, true, true, false, false, false);
    return this.helpMenu;
  }
  
  /**
   * The titles reuse the ids of the help menu rows, so page n matches row n. Pages 0 and 1 mix
   * text and images through buildItems, page 2 is plain text, and page 3 is text 1 formatted with
   * formatArgs. Any other page gets an empty title and no content.
   */
  private Displayable buildHelpPage(int page)
  {
    if (this.infoForm != null) {
      this.infoForm = null;
    }
    String title = "";
    int textId;
    switch (page)
    {
    case 0: 
      textId = 25;
      title = Texts.get(textId);
      break;
    case 1: 
      textId = 24;
      title = Texts.get(textId);
      break;
    case 2: 
      textId = 22;
      title = Texts.get(textId);
      break;
    case 3: 
      textId = 23;
      title = Texts.get(textId);
    }
    this.infoForm = new Form(title);
    switch (page) {
    case 0:
    {
      Item[] items = buildItems((short)3);
      for (int j = 0; j < items.length; j++) {
        this.infoForm.append(items[j]);
      }
      break;
    }
    case 1: 
    {
      Item[] items = buildItems((short)2);
      for (int j = 0; j < items.length; j++) {
        this.infoForm.append(items[j]);
      }
      break;
    }
    case 2: 
      this.infoForm.append(Texts.get(0));
      break;
    case 3: 
      this.infoForm.append(Texts.format(1, formatArgs));
    }
    setupCommands(this.infoForm, false, true, false, false, false);
    return this.infoForm;
  }
  
  /**
   * The record is six ints, 24 bytes, in the order loadCustomSettings reads them. The store is
   * deleted and re-created so the new record is record 1; errors are ignored.
   */
  private void saveCustomSettings()
  {
    RecordStore store = null;
    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;
    try
    {
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      out.writeInt(this.boardWidth);
      out.writeInt(this.boardStyle);
      out.writeInt(this.boardHeight);
      out.writeInt(this.snakeSpeed);
      out.writeInt(this.obstacleMode);
      out.writeInt(this.wrapMode);
      byte[] data = bytes.toByteArray();
      try
      {
        RecordStore.deleteRecordStore("Snake3dCustomSettings");
      }
      catch (Exception e) {}
      store = RecordStore.openRecordStore("Snake3dCustomSettings", true);
      store.addRecord(data, 0, data.length);
    }
    catch (RecordStoreException e) {}catch (IOException e) {}finally
    {
      if (store != null) {
        try
        {
          store.closeRecordStore();
        }
        catch (RecordStoreException e) {}
      }
    }
  }
  
  /**
   * Reads the six ints from record 1. A missing store (opened without create) or a short record
   * lands in a catch, and saveAll then writes the current values, which are the field defaults on
   * first run.
   */
  private void loadCustomSettings()
  {
    RecordStore store = null;
    DataInputStream in = null;
    try
    {
      store = RecordStore.openRecordStore("Snake3dCustomSettings", false);
      in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      this.boardWidth = in.readInt();
      this.boardStyle = in.readInt();
      this.boardHeight = in.readInt();
      this.snakeSpeed = in.readInt();
      this.obstacleMode = in.readInt();
      this.wrapMode = in.readInt();
    }
    catch (RecordStoreException e)
    {
      saveAll();
    }
    catch (IOException e)
    {
      saveAll();
    }
    finally
    {
      if (store != null) {
        try
        {
          store.closeRecordStore();
          RecordStore.deleteRecordStore("Snake3dCustomSettings");
        }
        catch (RecordStoreException e) {}
      }
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * The record holds soundEnabled, viewMode, gameModeIndex and soundIndex as ints, playerName as
   * UTF, cheatUnlocked, then one boolean per level; loadSettings reads the same order. A null name
   * is replaced by default text 8 before writing.
   */
  private void saveSettings()
  {
    RecordStore store = null;
    DataOutputStream out = null;
    ByteArrayOutputStream bytes = null;
    try
    {
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      out.writeInt(this.soundEnabled);
      out.writeInt(this.viewMode);
      out.writeInt(this.gameModeIndex);
      out.writeInt(this.soundIndex);
      if (this.playerName == null) {
        this.playerName = Texts.get(8);
      }
      out.writeUTF(this.playerName);
      out.writeBoolean(this.cheatUnlocked);
      for (int j = 0; j < this.levelUnlocked.length; j++) {
        out.writeBoolean(this.levelUnlocked[j]);
      }
      byte[] data = bytes.toByteArray();
      try
      {
        RecordStore.deleteRecordStore("Snake3dSettings");
      }
      catch (Exception e) {}
      store = RecordStore.openRecordStore("Snake3dSettings", true);
      store.addRecord(data, 0, data.length);
    }
    catch (RecordStoreException e) {}catch (IOException e) {}finally
    {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (RecordStoreException e) {}
      }
    }
  }
  
  public final void saveAll()
  {
    saveSettings();
    saveCustomSettings();
  }
  
  private void loadAll()
  {
    loadSettings();
    loadCustomSettings();
  }
  
  /**
   * Fills the options from record 1, and level 0 is always forced unlocked. On any store or read
   * error, defaults are set (sound on, row 0 for the list settings, default name, only level 0
   * unlocked) and written back.
   */
  private void loadSettings()
  {
    RecordStore store = null;
    DataInputStream in = null;
    try
    {
      store = RecordStore.openRecordStore("Snake3dSettings", false);
      in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      this.soundEnabled = (byte)in.readInt();
      this.viewMode = in.readInt();
      this.gameModeIndex = in.readInt();
      this.soundIndex = in.readInt();
      this.playerName = in.readUTF();
      this.cheatUnlocked = in.readBoolean();
      // The array has exactly five entries, so a record with fewer level flags throws IOException
      // and resets every setting.
      this.levelUnlocked = new boolean[5];
      for (int j = 0; j < this.levelUnlocked.length; j++) {
        this.levelUnlocked[j] = in.readBoolean();
      }
      this.levelUnlocked[0] = true;
    }
    catch (RecordStoreException e)
    {
      this.soundEnabled = 1;
      this.viewMode = 0;
      this.gameModeIndex = 0;
      this.soundIndex = 0;
      this.playerName = Texts.get(8);
      this.cheatUnlocked = false;
      this.levelUnlocked = new boolean[5];
      for (int k = 0; k < this.levelUnlocked.length; k++) {
        this.levelUnlocked[k] = false;
      }
      this.levelUnlocked[0] = true;
      saveSettings();
    }
    catch (IOException e)
    {
      this.soundEnabled = 1;
      this.viewMode = 0;
      this.gameModeIndex = 0;
      this.soundIndex = 0;
      this.playerName = Texts.get(8);
      this.cheatUnlocked = false;
      this.levelUnlocked = new boolean[5];
      for (int m = 0; m < this.levelUnlocked.length; m++) {
        this.levelUnlocked[m] = false;
      }
      this.levelUnlocked[0] = true;
      saveSettings();
    }
    finally
    {
      if (store != null) {
        try
        {
          store.closeRecordStore();
          RecordStore.deleteRecordStore("Snake3dSettings");
        }
        catch (RecordStoreException e) {}
      }
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  private Displayable buildGameTypeMenu()
  {
    // The main menu reopens on the new-game row after returning.
    this.lastSelected = this.newGameIndex;
    this.gameTypeMenu = new List(Texts.get(109), List.IMPLICIT);
    this.gameTypeMenu.deleteAll();
    this.gameTypeMenu.insert(0, Texts.get(31), null);
    this.gameTypeMenu.insert(1, Texts.get(32), null);
    this.gameTypeMenu.insert(2, Texts.get(28), null);
    this.gameTypeMenu.insert(3, Texts.get(33), null);
    setupCommands(this.gameTypeMenu, true, true, false, false, false);
    return this.gameTypeMenu;
  }
  
  private Displayable buildOptionsMenu()
  {
    this.lastSelected = this.optionsIndex;
    this.optionsMenu = new List(Texts.get(119), List.IMPLICIT);
    this.optionsMenu.deleteAll();
    this.optionsMenu.insert(0, Texts.get(47), null);
    this.optionsMenu.insert(1, Texts.get(38), null);
    this.optionsMenu.insert(2, Texts.get(56), null);
    this.optionsMenu.insert(3, Texts.get(43), null);
    setupCommands(this.optionsMenu, true, true, false, false, false);
    // screenState 25 gates the options branch of commandAction.
    this.screenState = 25;
    return this.optionsMenu;
  }
  
  // AM/PM markers take one character of the pattern, other values as many as they are long
  private static String replaceToken(String pattern, String value, int position)
  {
    // Example: pattern DD.MM.YYYY with value 07 at position 0 gives 07.MM.YYYY. A value of AM or
    // PM at position 3 of HH:AMM would replace only the single character there.
    String result = pattern;
    if ((value.equals("AM")) || (value.equals("PM")))
    {
      if (position == 0) {
        result = new StringBuffer().append(value).append(pattern.substring(1)).toString();
      } else if (position == pattern.length() - 1) {
        result = new StringBuffer().append(pattern.substring(0, pattern.length() - 1)).append(value).toString();
      } else if ((position > 0) && (position < pattern.length() - 1)) {
        result = new StringBuffer().append(pattern.substring(0, position)).append(value).append(pattern.substring(position + 1)).toString();
      }
    }
    else if (position == 0) {
      result = new StringBuffer().append(value).append(pattern.substring(value.length())).toString();
    } else if (position == pattern.length() - value.length()) {
      result = new StringBuffer().append(pattern.substring(0, position)).append(value).toString();
    } else if ((position > 0) && (position < pattern.length() - value.length())) {
      result = new StringBuffer().append(pattern.substring(0, position)).append(value).append(pattern.substring(position + value.length())).toString();
    }
    return result;
  }
  
  /**
   * Uses a platform system property for the date format when set, otherwise text 95, upper-cased.
   * A time of 0 leaves dashes. Example: DD.MM.YYYY with day 7 and month 3 becomes 07.03. followed
   * by the four-digit year. When the format contains MMM, the month is replaced by its name from
   * monthNames.
   */
  private String formatDate(long time)
  {
    String format = null;
    String day = "--";
    String month = "--";
    String year = "----";
    if ((format = System.getProperty("com.nokia.mid.dateformat")) == null) {
      format = Texts.get(95);
    }
    format = format.toUpperCase();
    if (format.indexOf("MMM") > -1) {
      month = "---";
    }
    if (time != 0L)
    {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      day = new StringBuffer().append("").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
      if (day.length() < 2) {
        day = new StringBuffer().append("0").append(day).toString();
      }
      month = new StringBuffer().append("").append(calendar.get(Calendar.MONTH) + 1).toString();
      if (month.length() < 2) {
        month = new StringBuffer().append("0").append(month).toString();
      }
      if (format.indexOf("MMM") > -1) {
        month = (String)this.monthNames.get(month);
      }
      year = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
    }
    // For a plain MM format the second call gets position -1 and returns the string unchanged.
    format = replaceToken(format, month, format.indexOf("MM"));
    format = replaceToken(format, month, format.indexOf("MMM"));
    format = replaceToken(format, day, format.indexOf("DD"));
    format = replaceToken(format, year, format.indexOf("YYYY"));
    return format;
  }
  
  /**
   * scores[0], [1] and [2] belong to the classic, custom and adventure flags in that order. Each
   * section shows a heading, the formatted date of the score and the score. With all three flags
   * set, the main menu also reopens on its scores row.
   */
  public final Displayable buildScoresForm(boolean classic, boolean custom, boolean adventure)
  {
    this.lastSelected = 0;
    this.scoresForm = new Form(Texts.get(101));
    this.scoresForm.deleteAll();
    if ((classic) && (custom) && (adventure))
    {
      this.lastSelected = this.scoresIndex;
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(Texts.get(20)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[0].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[0].scoreString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append("\n\n").append(Texts.get(21)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[1].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[1].scoreString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append("\n\n").append(Texts.get(19)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[2].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[2].scoreString()));
    }
    else if (classic)
    {
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(Texts.get(20)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[0].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[0].scoreString()));
    }
    else if (custom)
    {
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(Texts.get(21)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[1].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[1].scoreString()));
    }
    else
    {
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(Texts.get(19)).append("\n").toString()));
      this.scoresForm.append(new StringItem(null, new StringBuffer().append(formatDate(this.gameCanvas.scores[2].getTimestamp())).append("    ").toString()));
      this.scoresForm.append(new StringItem(null, this.gameCanvas.scores[2].scoreString()));
    }
    setupCommands(this.scoresForm, false, true, false, false, false);
    return this.scoresForm;
  }
  
  /**
   * Resets the connection state first: connecting is cleared, any connection is stopped and the
   * stack is cleared. buildSavedGamesMenu refreshes the save states, so the continue row appears
   * only when a saved game exists. The other rows' indexes come from append and are kept for
   * commandAction, and lastSelected reselects the row the user left from.
   */
  public final Displayable buildMainMenu()
  {
    this.connecting = false;
    if ((this.gameCanvas != null) && (this.gameCanvas.connection != null)) {
      try
      {
        this.gameCanvas.connection.stop();
      }
      catch (Exception e) {}
    }
    clearStack();
    this.classicSaveState = -1;
    this.customSaveState = -1;
    this.adventureSaveState = -1;
    buildSavedGamesMenu();
    this.mainMenu = new List(Texts.get(27), List.IMPLICIT);
    this.mainMenu.deleteAll();
    if ((this.classicSaveState == -1) && (this.customSaveState == -1) && (this.adventureSaveState == -1)) {
      this.continueIndex = -1;
    } else {
      this.continueIndex = this.mainMenu.append(Texts.get(93), null);
    }
    this.newGameIndex = this.mainMenu.append(Texts.get(109), null);
    this.scoresIndex = this.mainMenu.append(Texts.get(100), null);
    this.optionsIndex = this.mainMenu.append(Texts.get(118), null);
    this.helpIndex = this.mainMenu.append(Texts.get(102), null);
    this.mainMenu.setSelectedIndex(this.lastSelected, true);
    setupCommands(this.mainMenu, true, false, true, false, false);
    this.screenState = 0;
    return this.mainMenu;
  }
  
  /**
   * Returns at once when sound is off. Id 7 and ids outside 0 to 13 play nothing; the others play
   * their own slot with 1 as the second argument.
   */
  public final void playSound(int sound)
  {
    if (this.soundEnabled == 0) {
      return;
    }
    SoundPlayer player = null;
    switch (sound)
    {
    case 0: 
      player = this.soundPlayer;
      break;
    case 1: 
      player = this.soundPlayer;
      break;
    case 2: 
      player = this.soundPlayer;
      break;
    case 3: 
      player = this.soundPlayer;
      break;
    case 4: 
      player = this.soundPlayer;
      break;
    case 5: 
      player = this.soundPlayer;
      break;
    case 6: 
      player = this.soundPlayer;
      break;
    case 7: 
      return;
    case 8: 
      player = this.soundPlayer;
      break;
    case 9: 
      player = this.soundPlayer;
      break;
    case 10: 
      player = this.soundPlayer;
      break;
    case 11: 
      player = this.soundPlayer;
      break;
    case 12: 
      player = this.soundPlayer;
      break;
    case 13: 
      player = this.soundPlayer;
      break;
    default: 
      return;
    }
    player.play((byte)sound, 1);
  }
  
  public final void stopSound(int sound)
  {
    // Only the music slot 0 can be stopped here; other ids do nothing.
    switch (sound)
    {
    case 0: 
      this.soundPlayer.stop((byte)0);
      break;
    }
  }
  
  /**
   * Blank screen shown after the first alert of showPeerAlert. It shares the name screen's title
   * but leaves screenState unchanged.
   */
  private static Displayable createEmptyForm()
  {
    return new Form(Texts.get(16));
  }
  
  // the text is split at '$' into alternating text and image name parts
  private Item[] buildItems(short textId)
  {
    String rest = Texts.get(textId);
    Vector parts = new Vector();
    boolean textPart = true;
    while (rest != null)
    {
      rest = textPart ? appendTextItem(rest, parts) : appendImageItem(rest, parts);
      textPart = !textPart;
    }
    Item[] items = new Item[parts.size()];
    for (int i = 0; i < items.length; i++)
    {
      items[i] = ((Item)parts.elementAt(i));
      items[i].setLayout(Item.LAYOUT_BOTTOM);
    }
    return items;
  }
  
  private String appendImageItem(String text, Vector parts)
  {
    String part = text;
    String rest = null;
    int i = text.indexOf("$");
    if (i != -1)
    {
      part = text.substring(0, i);
      rest = text.substring(i + 1, text.length());
    }
    Image image = null;
    // The name is lower-cased before loading, and a null image is skipped.
    if ((image = loadImage(part.toLowerCase())) != null) {
      parts.addElement(new ImageItem(null, image, Item.LAYOUT_VCENTER, null));
    }
    return rest;
  }
  
  private static String appendTextItem(String text, Vector parts)
  {
    String part = text;
    String rest = null;
    int i = text.indexOf("$");
    if (i != -1)
    {
      part = text.substring(0, i);
      rest = text.substring(i + 1, text.length());
    }
    parts.addElement(new StringItem(null, part));
    return rest;
  }
  
  public static Image loadImage(String name)
  {
    Image image = null;
    try
    {
      // the spec_2 and spec_5 images are swapped
      if (name.equals("spec_2")) {
        name = "spec_5";
      } else if (name.equals("spec_5")) {
        name = "spec_2";
      }
      // Names map to /name.png resources, and any failure returns null.
      image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    }
    catch (Exception e) {}
    return image;
  }
  
  // restarts the background music unless it is playing already
  private void ensureMusic()
  {
    // Acts only while the player's current slot is 0, so a sound effect that is playing is not
    // interrupted.
    if (((this.soundPlayer.player == null) || (this.soundPlayer.player.getState() != Player.STARTED)) && (this.soundPlayer.currentIndex == 0)) {
      try
      {
        stopSound(0);
        playSound(0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public final void onStatus(int code, Object data)
  {
    // Status code 8006 carries a string that is appended to the waiting form.
    if (code == 8006) {
      appendWaitingText((String)data);
    }
  }
}
