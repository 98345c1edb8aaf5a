/*
 * Runs a stone-shooting puzzle game and its menus on one canvas, driven by a single loop thread:
 * run() repeatedly calls tick(), which updates either the board or the active menu according to
 * the screen code, then repaints and sleeps. Key handlers set flags and menu indices that tick()
 * consumes on its next frame, though pause, back and game-over handling switch screens directly.
 * Stones, explosions and items live in parallel fixed-size arrays, and a slot is freed by writing
 * -1 into its color or frame array; a layout resource read by loadLayout seeds each level's
 * stones. init() must run before start(), because it allocates every array, loads texts, images
 * and sounds, and reads settings and highscores from a 32-byte record that persistSettings also
 * writes back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Screen codes used by setScreen, tick and paint: 1 game board, 2 main menu, 4 help pages, 5
 * settings, 8 mode choice, 9 about text, 10 intro fade, 11 highscore table, 12 name entry after a
 * new highscore.
 */
class GameScreen extends GameCanvas implements Runnable {
   Thread thread;
   private KaromatiX midlet;
   /**
    * Scales a full-range nextLong() down to a small integer range; randomItemColor and
    * randomStoneColor show the arithmetic.
    */
   long randomDivisor;
   int itemOffsetY;
   int backPressed;
   int screenWidth;
   int screenHeight;
   int gameStage;
   /**
    * Set to 1 by the fire key on the game screen and cleared by any key release, by setScreen and
    * after a stone is fired, so one press fires at most one stone.
    */
   int fireState;
   /**
    * Mode and level stored when quitting a suspended game; a savedLevel above 0 adds the resume
    * entry on screen 8.
    */
   int savedMode;
   int savedLevel;
   int textOffset;
   int frameDelay;
   int frameCounter;
   int reservedValue;
   /**
    * Counts frames down from 40 after a level is cleared; at 1 the next level starts, and paint
    * uses its value to time the banner texts.
    */
   int levelEndTimer;
   /**
    * Best level reached in game modes 1, 2 and 3, stored as single bytes in the settings record.
    */
   int highscore1;
   int highscore2;
   int highscore3;
   int alignTopRight;
   int alignTopCenter;
   /**
    * Number of stones marked by the current markChain flood; removeChain acts only when it is
    * above 2.
    */
   int chainCount;
   int helpPage;
   int gameMode;
   /**
    * Frames left on the level clock; it counts down to -10 and stops there, and any value at or
    * below 0 ends the game.
    */
   int timeLeft;
   int maxTime;
   /**
    * Index of the item slot riding on the cannon in place of a stone, or -1.
    */
   int heldItem;
   int introStep;
   int introPhase;
   /**
    * Ends the run loop, after which the midlet's destroyApp is called.
    */
   boolean quitRequested;
   boolean gameOver;
   boolean levelCleared;
   boolean optionFlag;
   boolean backgroundEnabled;
   boolean levelFlag;
   boolean gameSuspended;
   boolean redrawMenu;
   boolean soundEnabled;
   /**
    * Per-frame sound requests: game and menu code raise them, resetSoundFlags clears them at the
    * start of a tick and playSounds turns the raised ones into sound.play calls.
    */
   boolean chainSound;
   boolean shakeSound;
   boolean shotSound;
   boolean tickSound;
   boolean explodeSound;
   boolean colorSound;
   boolean pickupSound;
   boolean dropSound;
   boolean selectSound;
   boolean bonusSound;
   boolean alarmSound;
   Image background;
   Image stonesImage;
   Image cannonImage;
   Image wheelImage;
   Image spareImage;
   Image explosionImage;
   Image bombImage;
   Image fuseImage;
   Image colorImage;
   Image chainImage;
   Image blankImage;
   Image boardTop;
   Image borderRight;
   Image borderLeft;
   Image borderBottom;
   Image logo;
   Image menuBackground;
   Image shakerImage;
   Image arrowImage;
   Image clockImage;
   Image railImage;
   Image companyLogo;
   Image copyrightImage;
   Image menuArrow;
   short reservedShort;
   /**
    * Active screen code, changed through setScreen, or directly by startLevel, which sets 1.
    */
   int screen;
   int level;
   int cursorPos;
   /**
    * Highlighted entry; keyPressed moves it at once and updateMenu clamps it on the next tick.
    */
   int menuIndex;
   int helpArrow;
   /**
    * Entry activated by the fire key; updateMenu acts on it and resets it to 0 at the end of every
    * call.
    */
   int menuChoice;
   /**
    * Which of the three generators nextRandom used last, 1 to 3.
    */
   int randomSelector;
   /**
    * Color handed out last by nextColor, where its next search starts.
    */
   int lastColor;
   /**
    * Direction flags, 1 while set; keyPressed clears all four first, so only the latest direction
    * is set.
    */
   short keyUp = 0;
   short keyDown = 0;
   short keyRight = 0;
   short keyLeft = 0;
   int[] reservedArray;
   int reservedLimit = 310;
   int reservedIndex;
   short[] spareRows;
   short[] spareColors;
   short[] spareItems;
   /**
    * A stone cell is 24 px, while board positions step by halfStone, so diagonal neighbours sit 12
    * px apart on both axes.
    */
   int stoneSize = 24;
   int halfStone = 12;
   /**
    * Parallel per-stone arrays of maxStones slots. stoneColor -1 marks a free slot; 0..8 are the
    * colors the cannon loads and the physics loop moves, higher values stay in place, and 11 is
    * the ceiling row added by startLevel. stoneLoaded flags the stone on the cannon, stoneMoving a
    * stone still rising, stoneMarked membership of the current chain, stoneItem the item type
    * released when the stone explodes, or -1.
    */
   int[] stoneX;
   int[] stoneY;
   int[] stoneColor;
   int[] stoneFrame;
   int[] stoneLoaded;
   int[] stoneMoving;
   int[] stoneMarked;
   int[] stoneItem;
   int maxStones = 100;
   int stoneCursor = 0;
   /**
    * cannonX is the drawn position easing toward cannonTargetX, which keys move in half-stone
    * steps between cannonMinX and cannonMaxX; cannonState 0 means reload on the next frame, 1
    * loaded, 2 recoil animation.
    */
   int cannonX;
   int cannonY;
   int cannonFrame;
   int cannonTargetX;
   int cannonMinX;
   int cannonMaxX;
   int cannonState;
   /**
    * Slot of the stone on the cannon, or -1 after clearBoard.
    */
   int loadedStone;
   Random primaryRandom;
   Random secondaryRandom;
   Random tertiaryRandom;
   int spareX;
   int spareY;
   /**
    * Partial-repaint requests for the game screen; paint clears redrawBorders and redrawHeader
    * after drawing those areas.
    */
   boolean redrawHeader;
   boolean redrawBorders;
   boolean redrawBoard;
   int menuOffsetX;
   int menuOffsetY;
   int maxExplosions = 50;
   /**
    * Explosion slots; explosionFrame -1 is free, and 0..4 are animation frames advanced once per
    * game frame.
    */
   int[] explosionX;
   int[] explosionY;
   int[] explosionFrame;
   int[] explosionType;
   int explosionCursor;
   int maxItems = 20;
   /**
    * Item slots; itemFrame -1 is free. itemType 0..4 selects behaviour and sprite, itemSpeed is
    * the vertical step added each frame (negative moves up), and itemState is 0 while falling, 1
    * while held on the cannon and 2 after being fired.
    */
   int[] itemX;
   int[] itemY;
   int[] itemFrame;
   int[] itemType;
   int[] itemColor;
   int[] itemSpeed;
   int[] itemState;
   int itemCursor;
   /**
    * Level layout as read by loadLayout: position, row number, color byte and item byte for each
    * entry, starting at index 1, with unused entries left at -1.
    */
   int[] layoutX;
   int[] layoutY;
   int[] layoutRow;
   short[] layoutColor;
   short[] layoutItem;
   /**
    * 455 slots hold the 448 entries of 69 rows (35 rows of 6 stones plus 34 rows of 7) after the
    * unused index 0.
    */
   int layoutSize = 455;
   /**
    * Width of the time bar and the width drawn last, so paint redraws the bar only when it
    * changes; starting them unequal forces the first draw.
    */
   int timeBarWidth = 0;
   int lastTimeBarWidth = 1;
   int reservedCounter;
   /**
    * Strings from the language resource, indexed by their position in the file.
    */
   String[] texts;
   SoundPlayer sound;
   /**
    * Three 8-character names, one per game mode, persisted in the settings record.
    */
   char[][] playerNames;
   /**
    * Display names built from playerNames whenever the highscore table opens.
    */
   String[] highscoreNames;

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased; the size
    * fields are fixed values rather than read from the display.
    */
   public GameScreen(KaromatiX midlet) {
      super(false);
      this.screenWidth = 176;
      this.screenHeight = 204;
      this.sound = new SoundPlayer();
      this.midlet = midlet;
      this.setFullScreenMode(true);
   }

   public void onHide() {
      this.hideNotify();
   }

   /**
    * Fills the layout arrays from a resource: two header bytes, then rows 1..69 alternating 6 and
    * 7 stones, two bytes per stone (color, item). Odd rows start at x=28 and even rows at x=16,
    * each stone 24 px right of the last, and row r lies at y=12*r, so consecutive rows interleave
    * half a stone apart. stoneCursor is reset so the next addStone searches from the start.
    */
   private void loadLayout(String path) {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
      int rowLength = 0;
      int x = 0;
      int y = this.halfStone;
      int index = 0;
      this.stoneCursor = 0;
      int oddRow = 0;

      try {
         // two header bytes
         stream.read();
         stream.read();

         // Example: row 1 holds 6 stones at x 28, 52, ..., 148 and y 12; row 2 holds 7 stones at x
         // 16, 40, ..., 160 and y 24.
         for(int row = 1; row < 70; ++row) {
            // rows alternate between 6 and 7 stones
            oddRow = oddRow == 0 ? 1 : 0;
            if(oddRow == 1) {
               rowLength = 6;
               x = 88 - 7 * this.halfStone + this.stoneSize;
            }

            if(oddRow == 0) {
               rowLength = 7;
               x = 88 - 7 * this.halfStone + this.halfStone;
            }

            for(int column = 1; column < rowLength + 1; ++column) {
               // The index is incremented before writing, so entries fill 1..448 and slot 0 keeps
               // its cleared values.
               ++index;
               this.layoutX[index] = x;
               this.layoutY[index] = y;
               // read() returns each byte as 0..255; buildLevel treats color 0 as no stone and
               // subtracts 1 from both values.
               this.layoutColor[index] = (short)stream.read();
               this.layoutItem[index] = (short)stream.read();
               this.layoutRow[index] = row;
               x += this.stoneSize;
            }

            y += this.halfStone;
         }

         stream.close();
      } catch (IOException e) {
         // On a read error the stack trace is printed and whatever rows were read stay in the
         // arrays.
         e.printStackTrace();
         return;
      }

      System.gc();
   }

   /**
    * Appends .png to the resource path; an IOException during loading is swallowed and null is
    * returned.
    */
   private Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage(name + ".png");
      } catch (IOException e) {
      }

      return image;
   }

   /**
    * Mode 0 loads every sprite sheet, border, menu picture and background; mode 1 only drops the
    * intro logo reference.
    */
   private void loadImages(int mode) {
      System.gc();
      if(mode == 0) {
         this.stonesImage = this.loadImage("/res/steine2");
         this.cannonImage = this.loadImage("/res/kanone");
         this.wheelImage = this.loadImage("/res/rad");
         this.boardTop = this.loadImage("/res/hgbrett");
         this.borderRight = this.loadImage("/res/hgrr");
         this.borderBottom = this.loadImage("/res/hgru");
         this.borderLeft = this.loadImage("/res/hgrl");
         this.logo = this.loadImage("/res/logo");
         this.menuBackground = this.loadImage("/res/hgmenue");
         this.bombImage = this.loadImage("/res/bombe");
         this.fuseImage = this.loadImage("/res/zuend");
         this.clockImage = this.loadImage("/res/uhr");
         this.shakerImage = this.loadImage("/res/shaker");
         this.colorImage = this.loadImage("/res/farbe");
         this.arrowImage = this.loadImage("/res/pfeil");
         this.chainImage = this.loadImage("/res/kette");
         this.railImage = this.loadImage("/res/schiene");
         this.companyLogo = this.loadImage("/res/iecom");
         this.copyrightImage = this.loadImage("/res/copyright");
         this.menuArrow = this.loadImage("/res/menu_arrow");
         this.explosionImage = this.loadImage("/res/expl1");
         this.background = this.loadImage("/res/hg");
      }

      if(mode == 1) {
         this.companyLogo = null;
      }

      System.gc();
   }

   void unusedSetup(int value) {
   }

   /**
    * Frees a stone slot; a negative index, such as loadedStone at -1, is ignored. stoneMoving is
    * left unchanged and is reset by addStone when the slot is reused.
    */
   private void clearStone(int index) {
      if(index > -1) {
         this.stoneColor[index] = -1;
         this.stoneFrame[index] = 0;
         this.stoneLoaded[index] = 0;
         this.stoneX[index] = 0;
         this.stoneY[index] = 0;
         this.stoneMarked[index] = 0;
         this.stoneItem[index] = -1;
      }

   }

   /**
    * Marks the slot free with frame -1; unlike clearStone it does not check for a negative index.
    */
   private void clearExplosion(int index) {
      this.explosionFrame[index] = -1;
      this.explosionType[index] = -1;
      this.explosionX[index] = 0;
      this.explosionY[index] = 0;
   }

   /**
    * Frees an item slot; -1, which heldItem uses for no item, is ignored.
    */
   private void clearItem(int index) {
      if(index > -1) {
         this.itemFrame[index] = -1;
         this.itemType[index] = -1;
         this.itemColor[index] = -1;
         this.itemX[index] = 0;
         this.itemY[index] = 0;
         this.itemSpeed[index] = 0;
         this.itemState[index] = 0;
      }

   }

   /**
    * -1 in every field keeps the entry out of buildLevel, which needs a color above 0.
    */
   private void clearLayoutEntry(int index) {
      this.layoutX[index] = -1;
      this.layoutY[index] = -1;
      this.layoutColor[index] = -1;
      this.layoutItem[index] = -1;
      this.layoutRow[index] = -1;
   }

   /**
    * Reads 67 entries from the language resource, each a run of bytes ended by ';', with the
    * delimiter dropped. Each byte is cast straight to char, so only single-byte characters come
    * through as written. Any exception only prints a message, leaving the remaining entries null.
    */
   private void loadTexts() {
      String path = "/res/lang_EN.txt";

      try {
         InputStream stream = this.midlet.getClass().getResourceAsStream(path);

         for(int i = 0; i < 67; ++i) {
            String text = "";

            char c;
            do {
               c = (char)stream.read();
               if(c != ';') {
                  text = text + c;
               }
            } while(c != ';');

            this.texts[i] = text;
            // skip the line break after each entry
            stream.read();
            stream.read();
         }

         stream.close();
      } catch (Exception e) {
         System.out.println("Fehler beim Sprachdatei-Lesen.");
      }
   }

   /**
    * Builds all state in a fixed order: texts first, playerNames before persistSettings(1) writes
    * stored names into it, and default settings before that load so stored values replace them.
    * Every pool array is filled with its free marker, sound.init() and loadSounds() are called,
    * images are loaded and the intro screen 10 is selected last.
    */
   public void init() {
      this.backPressed = 0;
      this.texts = new String[80];
      this.loadTexts();
      this.playerNames = new char[3][8];

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 8; ++j) {
            this.playerNames[i][j] = ' ';
         }
      }

      this.highscoreNames = new String[3];
      this.gameSuspended = false;
      this.primaryRandom = new Random();
      this.randomSelector = 1;
      this.redrawMenu = false;
      // About Long.MAX_VALUE divided by one million, so nextLong()/2000000 spans roughly plus or
      // minus half of it; randomItemColor shows the effect.
      this.randomDivisor = 9223372036854L;
      this.stoneX = new int[this.maxStones];
      this.stoneY = new int[this.maxStones];
      this.stoneColor = new int[this.maxStones];
      this.stoneFrame = new int[this.maxStones];
      this.stoneLoaded = new int[this.maxStones];
      this.stoneMoving = new int[this.maxStones];
      this.stoneMarked = new int[this.maxStones];
      this.stoneItem = new int[this.maxStones];

      for(int i = 0; i < this.maxStones; ++i) {
         this.clearStone(i);
      }

      this.explosionX = new int[this.maxExplosions];
      this.explosionY = new int[this.maxExplosions];
      this.explosionFrame = new int[this.maxExplosions];
      this.explosionType = new int[this.maxExplosions];

      for(int i = 0; i < this.maxExplosions; ++i) {
         this.clearExplosion(i);
      }

      this.itemX = new int[this.maxItems];
      this.itemY = new int[this.maxItems];
      this.itemSpeed = new int[this.maxItems];
      this.itemFrame = new int[this.maxItems];
      this.itemType = new int[this.maxItems];
      this.itemColor = new int[this.maxItems];
      this.itemState = new int[this.maxItems];

      for(int i = 0; i < this.maxItems; ++i) {
         this.clearItem(i);
      }

      this.layoutX = new int[this.layoutSize];
      this.layoutY = new int[this.layoutSize];
      this.layoutColor = new short[this.layoutSize];
      this.layoutItem = new short[this.layoutSize];
      this.layoutRow = new int[this.layoutSize];

      for(int i = 0; i < this.layoutSize; ++i) {
         this.clearLayoutEntry(i);
      }

      this.frameDelay = 50;
      this.frameCounter = 0;
      this.reservedValue = 0;
      this.quitRequested = false;
      this.fireState = 0;
      this.optionFlag = true;
      this.sound.init();
      this.soundEnabled = true;
      this.sound.loadSounds();
      this.savedMode = 1;
      this.savedLevel = 0;
      this.backgroundEnabled = true;
      // -1 keeps the cannon hidden until a level resets it.
      this.cannonFrame = -1;
      this.highscore1 = 0;
      this.highscore2 = 0;
      this.highscore3 = 0;
      // Stored settings, highscores and names replace the defaults just set; a missing store is
      // first created with default values.
      this.persistSettings(1);
      this.alignTopRight = Graphics.TOP | Graphics.RIGHT;
      this.alignTopCenter = Graphics.TOP | Graphics.HCENTER;
      this.secondaryRandom = new Random();

      // The second and third generators discard 11 and 13 values, so the three streams start at
      // different points even if their seeds match.
      for(int i = 0; i < 11; ++i) {
         this.secondaryRandom.nextLong();
      }

      this.loadImages(0);
      this.tertiaryRandom = new Random();

      for(int i = 0; i < 13; ++i) {
         this.tertiaryRandom.nextLong();
      }

      this.gameStage = 1;
      this.setScreen(10);
   }

   // mode 1 loads the settings, any other mode saves them
   private void persistSettings(int mode) {
      // Record 1 holds 32 bytes: [0] optionFlag, [1] sound on, [2] background on, [3..5]
      // highscores for modes 1..3, [6] savedMode, [7] savedLevel, [8..31] the three 8-character
      // names. Each boolean is stored as 1 or 0.
      RecordStore store = null;

      try {
         try {
            // Opening without create throws when the store does not exist yet; the handler then
            // creates it and adds a default record, which gets ID 1 as the first record of a new
            // store.
            store = RecordStore.openRecordStore("meins", false);
         } catch (Exception e) {
            System.out.println("Fehler beim RecordStore-\u00d6ffnen.");
            System.out.println("neues RecordStore angelegt");
            store = RecordStore.openRecordStore("meins", true);
            byte[] defaults = new byte[32];
            // Defaults: optionFlag and sound on, background off, all highscores and the saved game
            // 0, names blank (32 is the space character).
            defaults[0] = 1;
            defaults[1] = 1;
            defaults[2] = 0;
            defaults[3] = 0;
            defaults[4] = 0;
            defaults[5] = 0;
            defaults[6] = 0;
            defaults[7] = 0;
            int position = 8;

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 8; ++j) {
                  defaults[position] = 32;
                  ++position;
               }
            }

            store.addRecord(defaults, 0, defaults.length);
         }

         if(mode == 1) {
            byte[] record = store.getRecord(1);
            // Bytes are signed, but levels only reach 21, so the stored values read back
            // unchanged.
            this.highscore1 = record[3];
            this.highscore2 = record[4];
            this.highscore3 = record[5];
            this.savedMode = record[6];
            this.savedLevel = record[7];
            if(record[0] == 0) {
               this.optionFlag = false;
            } else {
               this.optionFlag = true;
            }

            if(record[1] == 0) {
               this.soundEnabled = false;
            } else {
               this.soundEnabled = true;
            }

            if(record[2] == 0) {
               this.backgroundEnabled = false;
            } else {
               this.backgroundEnabled = true;
            }

            int position = 8;

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 8; ++j) {
                  // Each byte becomes a char directly; the name editor only produces spaces and
                  // A..Z.
                  this.playerNames[i][j] = (char)record[position];
                  ++position;
               }
            }
         } else {
            // A complete record is written each time, so every field, including savedMode and
            // savedLevel, takes its current value.
            byte[] record = new byte[32];
            record[3] = (byte)this.highscore1;
            record[4] = (byte)this.highscore2;
            record[5] = (byte)this.highscore3;
            record[6] = (byte)this.savedMode;
            record[7] = (byte)this.savedLevel;
            if(this.optionFlag) {
               record[0] = 1;
            } else {
               record[0] = 0;
            }

            if(this.soundEnabled) {
               record[1] = 1;
            } else {
               record[1] = 0;
            }

            if(this.backgroundEnabled) {
               record[2] = 1;
            } else {
               record[2] = 0;
            }

            int position = 8;

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 8; ++j) {
                  record[position] = (byte)this.playerNames[i][j];
                  ++position;
               }
            }

            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
         System.out.println("Fehler beim RecordStore-Bearbeiten.");
      } finally {
         // The store is closed after both loading and saving, and a failing close only prints a
         // message.
         try {
            store.closeRecordStore();
            store = null;
            System.gc();
         } catch (Exception e) {
            System.out.println("Fehler beim RecordStore-Schlie\u00dfen.");
         }

      }

   }

   /**
    * Starts the game loop thread; init() must have run first.
    */
   public void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Each pass updates state, requests a repaint and waits for it with serviceRepaints, so paint
    * sees a finished frame, then sleeps frameDelay (50 ms). The rate is thus at most 20 frames per
    * second, lower when update or paint take long, and the 1300-frame level clock lasts at least
    * 65 seconds.
    */
   public void run() {
      while(!this.quitRequested) {
         this.tick();
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(this.frameDelay);
         } catch (Exception e) {
         }
      }

      if(this.quitRequested) {
         this.midlet.destroyApp(false);
      }

   }

   public void quit() {
      this.quitRequested = true;
   }

   /**
    * Reason 2, used after the clock ran out, first takes the unfinished level off; reason 1, after
    * level 21 is cleared, keeps it. Example: mode 2 ends at level 5 with reason 2 and highscore2
    * at 3: level becomes 4, beats 3, is recorded and the name entry screen 12 opens; with
    * highscore2 at 4 the main menu opens instead.
    */
   private void endGame(int reason) {
      if(reason == 2) {
         --this.level;
      }

      int newHighscore = 0;
      if(this.gameMode == 1 && this.level > this.highscore1) {
         this.highscore1 = this.level;
         newHighscore = 1;
      }

      if(this.gameMode == 2 && this.level > this.highscore2) {
         this.highscore2 = this.level;
         newHighscore = 1;
      }

      if(this.gameMode == 3 && this.level > this.highscore3) {
         this.highscore3 = this.level;
         newHighscore = 1;
      }

      if(newHighscore == 1) {
         this.setScreen(12);
      } else {
         this.setScreen(2);
         this.redrawMenu = true;
      }

      // Clearing gameOver means later fire or back presses on the new screen do not end the game
      // again.
      this.gameOver = false;
   }

   /**
    * On a menu screen the highlighted entry becomes the choice updateMenu acts on, and on the name
    * screen fire also confirms the name. In the game it requests a shot; once the game is over and
    * the clock has run at least 9 frames past zero (timeLeft below -8) it ends the game instead.
    */
   private void onFire() {
      if(this.screen > 1) {
         this.menuChoice = this.menuIndex;
      }

      if(this.screen == 12) {
         this.backPressed = 1;
      }

      if(this.screen == 1) {
         this.fireState = 1;
         if(this.gameOver && this.timeLeft < -8) {
            this.endGame(2);
            this.redrawMenu = true;
         }
      }

   }

   /**
    * Synchronized like tick, so a press is applied between frame updates. Each direction accepts
    * three codes (the Canvas constant, a number key and a negative raw code), and all direction
    * flags are cleared first so only the newest direction stays set. Every press also sets
    * redrawMenu so a static menu is repainted.
    */
   public synchronized void keyPressed(int keyCode) {
      this.redrawMenu = true;
      this.fireState = 0;
      this.keyLeft = 0;
      this.keyRight = 0;
      this.keyUp = 0;
      this.keyDown = 0;
      if(keyCode == LEFT || keyCode == KEY_NUM4 || keyCode == -3) {
         this.keyLeft = 1;
      }

      if(keyCode == RIGHT || keyCode == KEY_NUM6 || keyCode == -4) {
         this.keyRight = 1;
      }

      if(keyCode == DOWN || keyCode == KEY_NUM8 || keyCode == -2) {
         this.keyDown = 1;
         // Menu screens move the highlight immediately; updateMenu clamps it on the next tick.
         if(this.screen > 1) {
            ++this.menuIndex;
         }
      }

      if(keyCode == UP || keyCode == KEY_NUM2 || keyCode == -1) {
         this.keyUp = 1;
         if(this.screen > 1) {
            --this.menuIndex;
         }
      }

      // KEY_NUM5 and the codes -5 and -6 all act as fire.
      if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6) {
         this.onFire();
      }

      // -7 acts as back. On the main menu of a suspended game it chooses entry 1 (resume); during
      // play it suspends and opens the main menu. The resume check runs before the suspend step,
      // so one press cannot both pause and resume. After game over it ends the game.
      if(keyCode == -7) {
         if(this.gameSuspended && this.screen == 2) {
            this.menuChoice = 1;
         }

         if(!this.gameOver && !this.levelCleared && this.screen == 1) {
            this.gameSuspended = true;
            this.setScreen(2);
            this.redrawMenu = true;
         }

         // Set after the setScreen call above, which would otherwise reset it to 0.
         this.backPressed = 1;
         if(this.gameOver && !this.gameSuspended) {
            this.endGame(2);
            this.redrawMenu = true;
         }
      }

   }

   /**
    * Clears only the flag of the released key, while fireState drops on any release.
    */
   public void keyReleased(int keyCode) {
      this.fireState = 0;
      if(keyCode == LEFT || keyCode == KEY_NUM4 || keyCode == -3) {
         this.keyLeft = 0;
      }

      if(keyCode == RIGHT || keyCode == KEY_NUM6 || keyCode == -4) {
         this.keyRight = 0;
      }

      if(keyCode == DOWN || keyCode == KEY_NUM8 || keyCode == -2) {
         this.keyDown = 0;
      }

      if(keyCode == UP || keyCode == KEY_NUM2 || keyCode == -1) {
         this.keyUp = 0;
      }

      if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
         this.fireState = 0;
      }

   }

   /**
    * Calls sound.stop(), resets every per-screen UI field and then applies setup for the new
    * screen; with sound disabled releaseSounds() is called first.
    */
   private void setScreen(int newScreen) {
      if(!this.soundEnabled) {
         this.sound.releaseSounds();
      }

      this.sound.stop();
      this.backPressed = 0;
      this.fireState = 0;
      this.redrawMenu = true;
      this.menuIndex = 1;
      this.helpArrow = 2;
      this.frameCounter = 0;
      this.menuChoice = 0;
      this.menuOffsetX = 0;
      this.menuOffsetY = 0;
      this.helpPage = 1;
      // Main menu entry 1 (resume) exists only for a suspended game, so the highlight otherwise
      // starts on 2.
      if(newScreen == 2) {
         this.sound.playMenuTune();
         this.menuIndex = 2;
         if(this.gameSuspended) {
            this.menuIndex = 1;
         }

         this.gameStage = 2;
      }

      if(newScreen == 10) {
         this.introStep = 0;
         this.introPhase = 0;
      }

      // Name entry starts with AAAAAAAA in the current mode's slot, replacing the old name;
      // gameMode must be 1..3 for the index.
      if(newScreen == 12) {
         this.cursorPos = 0;

         for(int i = 0; i < 8; ++i) {
            this.playerNames[this.gameMode - 1][i] = 'A';
         }
      }

      if(newScreen == 4) {
         this.menuIndex = 3;
      }

      // Each 8-character name is concatenated from playerNames, and an all-blank name shows
      // texts[62] instead.
      if(newScreen == 11) {
         this.highscoreNames[0] = "";

         for(int i = 0; i < 8; ++i) {
            this.highscoreNames[0] = this.highscoreNames[0] + this.playerNames[0][i];
         }

         this.highscoreNames[1] = "";

         for(int i = 0; i < 8; ++i) {
            this.highscoreNames[1] = this.highscoreNames[1] + this.playerNames[1][i];
         }

         this.highscoreNames[2] = "";

         for(int i = 0; i < 8; ++i) {
            this.highscoreNames[2] = this.highscoreNames[2] + this.playerNames[2][i];
         }

         if(this.highscoreNames[0].equals("        ")) {
            this.highscoreNames[0] = this.texts[62];
         }

         if(this.highscoreNames[1].equals("        ")) {
            this.highscoreNames[1] = this.texts[62];
         }

         if(this.highscoreNames[2].equals("        ")) {
            this.highscoreNames[2] = this.texts[62];
         }
      }

      this.screen = newScreen;
   }

   /**
    * Searches forward from stoneCursor for a slot whose color is -1 and fills it. The cursor is
    * pre-incremented and reset to 0 by updateGame, clearBoard and loadLayout, so slot 0 is
    * skipped. With loaded set to 1 the slot becomes loadedStone, the stone that follows the
    * cannon.
    */
   private void addStone(int x, int y, int color, int loaded, int item) {
      do {
         ++this.stoneCursor;
      } while(this.stoneColor[this.stoneCursor] > -1 && this.stoneCursor < this.maxStones);

      this.stoneColor[this.stoneCursor] = color;
      this.stoneX[this.stoneCursor] = x;
      this.stoneY[this.stoneCursor] = y;
      this.stoneFrame[this.stoneCursor] = 0;
      this.stoneMoving[this.stoneCursor] = 0;
      this.stoneItem[this.stoneCursor] = item;
      if(loaded == 1) {
         this.stoneLoaded[this.stoneCursor] = 1;
         this.loadedStone = this.stoneCursor;
      } else {
         this.stoneLoaded[this.stoneCursor] = 0;
      }

   }

   /**
    * Same pre-incremented slot search as addStone, over explosion slots; the animation restarts at
    * frame 0 at the given position.
    */
   private void addExplosion(int x, int y, int color) {
      do {
         ++this.explosionCursor;
      } while(this.explosionFrame[this.explosionCursor] > 0 && this.explosionCursor < this.maxExplosions);

      this.explosionFrame[this.explosionCursor] = 0;
      this.explosionX[this.explosionCursor] = x;
      this.explosionY[this.explosionCursor] = y;
      this.explosionType[this.explosionCursor] = 0;
   }

   // cycles through three generators
   private long nextRandom() {
      // The selector advances before drawing, 1→2→3→1, so with the initial value 1 the first value
      // comes from secondaryRandom.
      long value = 0L;
      if(this.randomSelector < 3) {
         ++this.randomSelector;
      } else {
         this.randomSelector = 1;
      }

      if(this.randomSelector == 1) {
         value = this.primaryRandom.nextLong();
      }

      if(this.randomSelector == 2) {
         value = this.secondaryRandom.nextLong();
      }

      if(this.randomSelector == 3) {
         value = this.tertiaryRandom.nextLong();
      }

      return value;
   }

   /**
    * nextLong()/2000000 lies within about half of randomDivisor either way, so times 5 over the
    * divisor gives about -2.5..2.5, truncated toward zero to -2..2, plus 2 gives 0..4. Zero takes
    * the whole band from -1 to 1, so 2 comes up about 40% of the time, 1 and 3 about 20% each, 0
    * and 4 about 10% each.
    */
   private int randomItemColor() {
      return (int)(this.nextRandom() / 2000000L * 5L / this.randomDivisor + 2L);
   }

   /**
    * New items start with speed -4; updateItems adds 1 before each move, so an item rises 3, 2 and
    * 1 px, then falls ever faster up to 20 px per frame. The color drawn here is used only by type
    * 2.
    */
   private void addItem(int x, int y, int type) {
      do {
         ++this.itemCursor;
      } while(this.itemFrame[this.itemCursor] > -1 && this.itemCursor < this.maxItems);

      this.itemFrame[this.itemCursor] = 0;
      this.itemX[this.itemCursor] = x;
      this.itemY[this.itemCursor] = y;
      this.itemSpeed[this.itemCursor] = -4;
      this.itemType[this.itemCursor] = type;
      this.itemColor[this.itemCursor] = this.randomItemColor();
   }

   /**
    * Centers the cannon at x=88, y=180 with a target range of 28..148 (five half-stones each way).
    * Targets move in 12 px steps from 88, so the reachable columns are 28, 40, ..., 148: all six x
    * positions of odd layout rows and five of the seven of even rows, 16 and 160 lying outside.
    */
   private void resetCannon() {
      this.cannonFrame = 0;
      this.cannonX = this.screenWidth / 2;
      this.cannonY = 192 - this.halfStone;
      this.cannonTargetX = this.screenWidth / 2;
      this.cannonMinX = this.cannonTargetX - 5 * this.halfStone;
      this.cannonMaxX = this.cannonTargetX + 5 * this.halfStone;
      this.cannonState = 0;
   }

   /**
    * Maps each level to one of seven 10-row bands of the loaded layout: levels 1-7, 8-14 and 15-21
    * become stages 1-7. Stage s copies rows (s-1)*10 to (s-1)*10+9 with a color above 0, shifted
    * up by firstRow half-stones and down 36 px. Example: level 9 is stage 2, rows 10..19; row 10
    * lies at y=120 in the file and lands at 120-120+36=36. Colors and items are stored minus 1, so
    * item byte 0 becomes -1, no item.
    */
   private void buildLevel() {
      int stage = this.level;
      if(stage > 7) {
         stage -= 7;
      }

      if(stage > 7) {
         stage -= 7;
      }

      int firstRow = (stage - 1) * 10;
      int lastRow = firstRow + 9;

      for(int i = 0; i < this.layoutSize; ++i) {
         if(this.layoutRow[i] >= firstRow && this.layoutRow[i] <= lastRow && this.layoutColor[i] > 0) {
            this.addStone(this.layoutX[i], this.layoutY[i] - firstRow * this.halfStone + 36, this.layoutColor[i] - 1, 0, this.layoutItem[i] - 1);
         }
      }

   }

   /**
    * Clears every stone below color 11, so the ceiling row survives a level change; also frees
    * every item and explosion slots 1 onward, and hides the cannon (frame -10) until the next game
    * frame reloads it.
    */
   private void clearBoard() {
      this.stoneCursor = 0;
      this.loadedStone = -1;

      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] < 11) {
            this.clearStone(i);
         }
      }

      for(int i = 0; i < this.maxItems; ++i) {
         this.clearItem(i);
      }

      this.cannonFrame = -10;
      this.cannonState = 0;

      for(int i = 1; i < this.maxExplosions; ++i) {
         this.clearExplosion(i);
      }

   }

   // mode 99 with level 99 resumes the suspended game
   private void startLevel(int mode, int newLevel, int fresh) {
      // Starts the game tune and marks every game area for redraw in both cases. A real start
      // resets the 1300-frame clock, the flags and the board; fresh, forced for level 1, also
      // rebuilds the ceiling, recenters the cannon and loads the layout file for the level's band,
      // so a saved game can resume at any level. Otherwise the board keeps the loaded layout and
      // the cannon position.
      this.sound.stopMusic();
      this.sound.playGameTune();
      this.gameSuspended = false;
      this.redrawHeader = true;
      this.redrawBorders = true;
      this.redrawBoard = true;
      this.maxTime = 1300;
      int reset = 1;
      if(mode == 99 && newLevel == 99) {
         reset = 0;
      }

      if(reset == 1) {
         this.clearBoard();
         this.level = newLevel;
         this.gameMode = mode;
         this.frameCounter = 0;
         this.lastColor = 1;
         this.timeLeft = this.maxTime;
         this.heldItem = -1;
         this.levelFlag = false;
         this.gameOver = false;
         this.levelCleared = false;
         this.levelEndTimer = -1;
         if(newLevel == 1) {
            fresh = 1;
         }

         if(fresh == 1) {
            // clearBoard() keeps the old ceiling
            for(int i = 0; i < this.maxStones; ++i) {
               this.clearStone(i);
            }

            // Ceiling of seven color-11 stones at x=16..160, y=36, the x positions of an even
            // layout row.
            for(int i = -3; i < 4; ++i) {
               this.addStone(88 + this.stoneSize * i, 36, 11, 0, -1);
            }

            this.resetCannon();
            // Bands per mode: levels 2..7, 8..14 and 15..22; level 1 is handled by the checks
            // below.
            if(this.level != 1) {
               if(this.gameMode == 1) {
                  if(this.level > 1 && this.level <= 7) {
                     this.loadLayout("/res/set1.l");
                  }

                  if(this.level > 7 && this.level <= 14) {
                     this.loadLayout("/res/set12.l");
                  }

                  if(this.level > 14 && this.level <= 22) {
                     this.loadLayout("/res/set13.l");
                  }
               }

               if(this.gameMode == 2) {
                  if(this.level > 1 && this.level <= 7) {
                     this.loadLayout("/res/set2.l");
                  }

                  if(this.level > 7 && this.level <= 14) {
                     this.loadLayout("/res/set22.l");
                  }

                  if(this.level > 14 && this.level <= 22) {
                     this.loadLayout("/res/set23.l");
                  }
               }

               if(this.gameMode == 3) {
                  if(this.level > 1 && this.level <= 7) {
                     this.loadLayout("/res/set3.l");
                  }

                  if(this.level > 7 && this.level <= 14) {
                     this.loadLayout("/res/set32.l");
                  }

                  if(this.level > 14 && this.level <= 22) {
                     this.loadLayout("/res/set33.l");
                  }
               }
            }
         }

         // These run on every start, fresh or not, and load the band's file at levels 1, 8 and 15,
         // which is how moving into a new band picks up its layout.
         if(this.gameMode == 1 && this.level == 1) {
            this.loadLayout("/res/set1.l");
         }

         if(this.gameMode == 1 && this.level == 8) {
            this.loadLayout("/res/set12.l");
         }

         if(this.gameMode == 1 && this.level == 15) {
            this.loadLayout("/res/set13.l");
         }

         if(this.gameMode == 2 && this.level == 1) {
            this.loadLayout("/res/set2.l");
         }

         if(this.gameMode == 2 && this.level == 8) {
            this.loadLayout("/res/set22.l");
         }

         if(this.gameMode == 2 && this.level == 15) {
            this.loadLayout("/res/set23.l");
         }

         if(this.gameMode == 3 && this.level == 1) {
            this.loadLayout("/res/set3.l");
         }

         if(this.gameMode == 3 && this.level == 8) {
            this.loadLayout("/res/set32.l");
         }

         if(this.gameMode == 3 && this.level == 15) {
            this.loadLayout("/res/set33.l");
         }

         this.buildLevel();
      }

      // screen is set directly rather than through setScreen, so menu fields and sound are not
      // reset here.
      this.screen = 1;
   }

   /**
    * Applies highlight limits and the activated entry for the current screen, then clears
    * menuChoice so each fire press acts once.
    */
   private void updateMenu() {
      if(this.menuIndex < 1) {
         this.menuIndex = 1;
      }

      // Main menu entries: 1 resume (only when suspended), 2 mode choice (8), 3 settings (5), 4
      // highscore table (11), 5 help (4), 6 screen 9, 7 quit.
      if(this.screen == 2) {
         if(this.menuIndex > 7) {
            this.menuIndex = 7;
         }

         if(!this.gameSuspended && this.menuIndex < 2) {
            this.menuIndex = 2;
         }

         if(this.menuChoice == 1) {
            this.selectSound = true;
            this.startLevel(99, 99, 0);
         }

         if(this.menuChoice == 2) {
            this.selectSound = true;
            this.setScreen(8);
         }

         if(this.menuChoice == 3) {
            this.selectSound = true;
            this.setScreen(5);
         }

         if(this.menuChoice == 4) {
            this.selectSound = true;
            this.setScreen(11);
         }

         if(this.menuChoice == 5) {
            this.selectSound = true;
            this.setScreen(4);
         }

         if(this.menuChoice == 6) {
            this.selectSound = true;
            this.setScreen(9);
         }

         // Quitting a suspended game stores its mode and level, so screen 8 offers to resume it
         // after the next start; the game loop then ends.
         if(this.menuChoice == 7) {
            if(this.gameSuspended) {
               this.savedMode = this.gameMode;
               this.savedLevel = this.level;
               this.persistSettings(2);
            }

            this.quitRequested = true;
         }
      }

      // Left and right turn pages 1..6 and are consumed here, so one press turns one page;
      // helpArrow highlights the arrow used last.
      if(this.screen == 4) {
         this.menuChoice = 0;
         if(this.keyLeft == 1) {
            this.helpArrow = 1;
            this.menuChoice = 1;
            this.keyLeft = 0;
         }

         if(this.keyRight == 1) {
            this.helpArrow = 2;
            this.menuChoice = 2;
            this.keyRight = 0;
         }

         if(this.menuChoice == 1 && this.helpPage > 1) {
            --this.helpPage;
         }

         if(this.backPressed == 1) {
            this.tickSound = true;
            this.setScreen(2);
         }

         if(this.menuChoice == 2 && this.helpPage < 6) {
            ++this.helpPage;
         }
      }

      // Entry 1 toggles sound and calls releaseSounds or loadSounds to match; entry 2 toggles the
      // background image. Leaving with back writes both to the store.
      if(this.screen == 5) {
         if(this.menuIndex > 2) {
            this.menuIndex = 2;
         }

         if(this.menuChoice == 1) {
            this.soundEnabled = !this.soundEnabled;
            this.menuChoice = 0;
            if(!this.soundEnabled) {
               this.sound.stop();
               this.sound.stopMusic();
               this.sound.releaseSounds();
            } else {
               this.sound.loadSounds();
            }
         }

         if(this.menuChoice == 2) {
            this.backgroundEnabled = !this.backgroundEnabled;
            this.menuChoice = 0;
         }

         if(this.backPressed == 1) {
            this.tickSound = true;
            this.persistSettings(2);
            this.setScreen(2);
         }
      }

      // Entries 1..3 start a new game in that mode at level 1; entry 4 exists only while a saved
      // level is stored and starts that mode and level on a fresh board.
      if(this.screen == 8) {
         if(this.savedLevel > 0) {
            if(this.menuIndex > 4) {
               this.menuIndex = 4;
            }
         } else if(this.menuIndex > 3) {
            this.menuIndex = 3;
         }

         if(this.menuChoice == 1) {
            this.startLevel(1, 1, 1);
         }

         if(this.menuChoice == 2) {
            this.startLevel(2, 1, 1);
         }

         if(this.menuChoice == 3) {
            this.startLevel(3, 1, 1);
         }

         if(this.menuChoice == 4) {
            this.startLevel(this.savedMode, this.savedLevel, 1);
         }

         if(this.backPressed == 1) {
            this.tickSound = true;
            this.setScreen(2);
         }
      }

      if(this.screen == 9) {
         this.menuIndex = 1;
         if(this.backPressed == 1) {
            this.tickSound = true;
            this.setScreen(2);
         }
      }

      if(this.screen == 10) {
         this.menuIndex = 0;
      }

      if(this.screen == 11 && this.backPressed == 1) {
         this.selectSound = true;
         this.setScreen(2);
      }

      // Left and right move the cursor over 0..7; up and down step the letter through space, A..Z
      // without wrapping: up from space gives A and stops at Z, down from A or space gives space.
      // Fire or back saves the name with the other settings and opens the table.
      if(this.screen == 12) {
         if(this.keyLeft == 1 && this.cursorPos > 0) {
            --this.cursorPos;
            this.keyLeft = 0;
         }

         if(this.keyRight == 1 && this.cursorPos < 7) {
            ++this.cursorPos;
            this.keyRight = 0;
         }

         if(this.keyUp == 1) {
            this.keyUp = 0;
            if(this.playerNames[this.gameMode - 1][this.cursorPos] == ' ') {
               this.playerNames[this.gameMode - 1][this.cursorPos] = 'A';
            } else if(this.playerNames[this.gameMode - 1][this.cursorPos] < 'Z') {
               ++this.playerNames[this.gameMode - 1][this.cursorPos];
            }
         }

         if(this.keyDown == 1) {
            this.keyDown = 0;
            if(this.playerNames[this.gameMode - 1][this.cursorPos] == ' ') {
               this.playerNames[this.gameMode - 1][this.cursorPos] = ' ';
            } else if(this.playerNames[this.gameMode - 1][this.cursorPos] == 'A') {
               this.playerNames[this.gameMode - 1][this.cursorPos] = ' ';
            } else {
               --this.playerNames[this.gameMode - 1][this.cursorPos];
            }
         }

         if(this.backPressed == 1) {
            this.selectSound = true;
            this.persistSettings(2);
            this.setScreen(11);
            this.redrawMenu = true;
         }
      }

      this.menuChoice = 0;
   }

   // marks all diagonal neighbours of the same color, recursively
   private boolean markChain(int index) {
      // Diagonal neighbours are stones offset by exactly 12 px on both axes. The caller does not
      // mark the start stone, but its first neighbour's recursion reaches it and marks it, so a
      // pair counts 2 and a line of three counts 3. Each stone is marked once, so recursion depth
      // is bounded by the stones on the board.
      for(int other = 0; other < this.maxStones; ++other) {
         if(this.stoneColor[other] > -1 && index != other) {
            int dx = this.stoneX[index] - this.stoneX[other];
            int dy = this.stoneY[index] - this.stoneY[other];
            int adjacent = 0;
            if(this.stoneX[index] == this.stoneX[other] + this.halfStone && this.stoneY[index] == this.stoneY[other] + this.halfStone || this.stoneX[index] == this.stoneX[other] + this.halfStone && this.stoneY[index] == this.stoneY[other] - this.halfStone || this.stoneX[index] == this.stoneX[other] - this.halfStone && this.stoneY[index] == this.stoneY[other] + this.halfStone || this.stoneX[index] == this.stoneX[other] - this.halfStone && this.stoneY[index] == this.stoneY[other] - this.halfStone) {
               adjacent = 1;
            }

            if(this.stoneMarked[other] == 0 && adjacent == 1 && this.stoneColor[other] == this.stoneColor[index]) {
               this.stoneMarked[other] = 1;
               ++this.chainCount;
               this.markChain(other);
            }
         }
      }

      return true;
   }

   /**
    * Explodes the marked stones when more than 2 were counted, releasing each stone's item where
    * it stood; only marked stones of colors 0..9 are removed.
    */
   private void removeChain() {
      if(this.chainCount > 2) {
         this.explodeSound = true;
         this.chainSound = false;

         for(int i = 0; i < this.maxStones; ++i) {
            if(this.stoneColor[i] > -1 && this.stoneColor[i] < 10 && this.stoneMarked[i] == 1) {
               this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
               if(this.stoneItem[i] > -1) {
                  this.addItem(this.stoneX[i], this.stoneY[i], this.stoneItem[i]);
               }

               this.clearStone(i);
            }
         }

      }
   }

   /**
    * Same scaling as randomItemColor with factor 9 and offset 4: about -4.5..4.5 truncates to
    * -4..4, giving 0..8. Color 4 takes the band from -1 to 1, about 2/9 of draws; 0 and 8 about
    * 1/18 each; the rest about 1/9 each.
    */
   private int randomStoneColor() {
      return (int)(this.nextRandom() / 2000000L * 9L / this.randomDivisor + 4L);
   }

   // next color that is still present on the board
   private int nextColor() {
      // Only settled stones of colors 0..8 count. The search starts after lastColor and wraps from
      // 8 to 0; with lastColor 1 and only colors 0 and 4 present, 2 and 3 are skipped and 4 is
      // returned and remembered. With no such stone it returns 0.
      int count = 0;
      boolean[] present = new boolean[9];

      for(int i = 0; i < 9; ++i) {
         present[i] = false;
      }

      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] > -1 && this.stoneColor[i] < 9 && this.stoneMoving[i] == 0) {
            ++count;

            for(int color = 0; color < 9; ++color) {
               if(this.stoneColor[i] == color) {
                  present[color] = true;
               }
            }
         }
      }

      int color = this.lastColor;
      if(count > 0) {
         do {
            ++color;
            if(color > 8) {
               color = 0;
            }
         } while(!present[color]);
      } else {
         color = 0;
      }

      this.lastColor = color;
      return color;
   }

   /**
    * Runs each frame for a fired bomb, color or shaker item. It triggers near the top (y below
    * 46), 12 px under a stone, or level with a stone 12 px to either side. Fired items move on the
    * 12 px grid from y=168 at x=cannonTargetX, so these exact comparisons can match. The effect
    * covers each stone of color 0..8 within 24 px on both axes: type 2 recolors by itemColor, type
    * 4 picks a random color, type 1 destroys it.
    */
   private void triggerItem(int item, int x, int y, int type, int color) {
      int hit = 0;
      if(this.itemY[item] < 46) {
         hit = 1;
      }

      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] > -1) {
            if(x == this.stoneX[i] && y == this.stoneY[i] + this.halfStone) {
               hit = 1;
            }

            if(x == this.stoneX[i] - this.halfStone && y == this.stoneY[i]) {
               hit = 1;
            }

            if(x == this.stoneX[i] + this.halfStone && y == this.stoneY[i]) {
               hit = 1;
            }
         }
      }

      if(hit == 1) {
         this.addExplosion(this.itemX[item], this.itemY[item], 0);

         for(int i = 0; i < this.maxStones; ++i) {
            if(this.stoneColor[i] > -1 && this.stoneColor[i] < 9) {
               if(this.stoneX[i] - x >= -this.stoneSize && this.stoneX[i] - x <= this.stoneSize && this.stoneY[i] - y >= -this.stoneSize && this.stoneY[i] - y <= this.stoneSize) {
                  if(type == 2) {
                     // Color item mapping: itemColor 0 gives 3, 1 gives 0, 2 gives 2, 3 gives 1, 4
                     // gives 6.
                     if(color == 0) {
                        this.stoneColor[i] = 3;
                     }

                     if(color == 1) {
                        this.stoneColor[i] = 0;
                     }

                     if(color == 2) {
                        this.stoneColor[i] = 2;
                     }

                     if(color == 3) {
                        this.stoneColor[i] = 1;
                     }

                     if(color == 4) {
                        this.stoneColor[i] = 6;
                     }

                     this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
                     this.colorSound = true;
                  }

                  if(type == 4) {
                     this.stoneColor[i] = this.randomStoneColor();
                     this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
                     this.shakeSound = true;
                  }

                  if(type == 1) {
                     this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
                     this.clearStone(i);
                     this.explodeSound = true;
                  }
               }

               this.clearItem(item);
               this.redrawHeader = true;
            }
         }

      }
   }

   /**
    * While rising, the arrow destroys each stone of color 0..8 whose center is 12 px above it in
    * its column, so it cuts through a column stone by stone. A stone of color 9 or higher there,
    * or reaching y below 46, explodes the arrow itself.
    */
   private void triggerArrow(int item, int x, int y, int type, int color) {
      int blocked = 0;
      if(this.itemY[item] < 46) {
         this.addExplosion(this.itemX[item], this.itemY[item], 0);
         this.clearItem(item);
         this.dropSound = true;
         this.redrawHeader = true;
      }

      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] > -1 && x == this.stoneX[i] && y == this.stoneY[i] + this.halfStone) {
            if(this.stoneColor[i] < 9) {
               this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
               this.clearStone(i);
               this.dropSound = true;
            } else {
               blocked = 1;
            }
         }
      }

      if(blocked == 1) {
         this.addExplosion(this.itemX[item], this.itemY[item], 0);
         this.clearItem(item);
         this.dropSound = true;
         this.redrawHeader = true;
      }

   }

   /**
    * Moves each live item by its speed, then applies its type; while falling (state 0) speed grows
    * by 1 per frame up to 20. An item within 29 px horizontally and 30 px vertically of the cannon
    * is caught: a clock (type 0) adds 100 frames of time, capped at maxTime, and vanishes, while
    * other types replace the loaded stone and any previously held item and ride the cannon until
    * fired. Items below y 215 or above y 30 are freed.
    */
   private void updateItems() {
      for(int i = 0; i < this.maxItems; ++i) {
         if(this.itemFrame[i] > -1) {
            if(this.itemState[i] == 0 && this.itemSpeed[i] < 20) {
               ++this.itemSpeed[i];
            }

            this.itemY[i] += this.itemSpeed[i];
            if(this.itemType[i] == 0) {
               // Clock frames cycle 0..5 on every other game frame, and a tick flag is raised
               // every fourth frame.
               if(this.frameCounter % 2 == 0) {
                  this.animateItem(i, 0, 5);
               }

               if(this.frameCounter % 4 == 0) {
                  this.tickSound = true;
               }

               if(this.itemX[i] + 19 > this.cannonX - 10 && this.itemX[i] - 19 < this.cannonX + 10 && this.itemY[i] > this.cannonY - 30 && this.itemY[i] < this.cannonY + 30) {
                  this.pickupSound = true;
                  this.addExplosion(this.itemX[i], this.itemY[i], 1);
                  this.clearItem(i);
                  this.timeLeft += 100;
                  if(this.timeLeft > this.maxTime) {
                     this.timeLeft = this.maxTime;
                  }
               }
            }

            if(this.itemType[i] == 2 || this.itemType[i] == 1 || this.itemType[i] == 3 || this.itemType[i] == 4) {
               if(this.itemType[i] == 1) {
                  this.animateItem(i, 0, 3);
               }

               if(this.itemType[i] == 2) {
                  this.animateItem(i, 0, 3);
               }

               if(this.itemType[i] == 3) {
                  this.animateItem(i, 0, 5);
               }

               if(this.itemType[i] == 4) {
                  this.animateItem(i, 0, 7);
               }

               if(this.itemState[i] == 0 && this.itemX[i] + 19 > this.cannonX - 10 && this.itemX[i] - 19 < this.cannonX + 10 && this.itemY[i] > this.cannonY - 30 && this.itemY[i] < this.cannonY + 30) {
                  this.pickupSound = true;
                  this.itemSpeed[i] = 0;
                  this.itemState[i] = 1;
                  // The loaded stone is removed so the caught item takes its place on the cannon.
                  this.clearStone(this.loadedStone);
                  if(this.heldItem > -1) {
                     this.clearItem(this.heldItem);
                  }

                  this.heldItem = i;
                  // State 1 stops the cannon from reloading a stone while the item is held.
                  this.cannonState = 1;
               }

               if(this.itemState[i] == 1) {
                  this.itemX[i] = this.cannonX;
                  this.itemY[i] = this.cannonY - this.halfStone;
                  // Firing moves the item to the aimed column and sends it up 12 px per frame; in
                  // state 2 the gravity step above no longer applies.
                  if(this.fireState == 1) {
                     this.itemState[i] = 2;
                     this.itemX[i] = this.cannonTargetX;
                     this.itemSpeed[i] = -this.halfStone;
                     this.heldItem = -1;
                  }
               }

               if(this.itemState[i] == 2) {
                  if(this.itemType[i] == 3) {
                     this.triggerArrow(i, this.itemX[i], this.itemY[i], this.itemType[i], this.itemColor[i]);
                  } else {
                     this.triggerItem(i, this.itemX[i], this.itemY[i], this.itemType[i], this.itemColor[i]);
                  }
               }
            }

            // An item below y 215 has dropped past the cannon; the borders are flagged for repaint
            // over its last position.
            if(this.itemY[i] > 215) {
               this.clearItem(i);
               this.redrawBorders = true;
            }

            if(this.itemY[i] < 30) {
               this.clearItem(i);
            }
         }
      }

   }

   /**
    * One game frame in this order: slot cursors and redraw flags reset; cannon aim, reload, fire
    * and recoil (skipped once the level is over); chain marks cleared; stone physics and chain
    * removal; level-clear and clock checks; items; level transition; explosion frames. Items read
    * fireState before it is cleared after a stone shot, and marks are cleared before any markChain
    * runs.
    */
   private void updateGame() {
      this.stoneCursor = 0;
      this.explosionCursor = 0;
      this.itemCursor = 0;
      this.chainCount = 0;
      this.redrawBoard = true;
      this.redrawHeader = true;
      int remaining = 0;
      if(!this.gameOver && !this.levelCleared) {
         if(this.keyLeft == 1) {
            this.cannonTargetX -= this.halfStone;
         }

         if(this.keyRight == 1) {
            this.cannonTargetX += this.halfStone;
         }

         if(this.cannonTargetX > this.cannonMaxX) {
            this.cannonTargetX = this.cannonMaxX;
         }

         if(this.cannonTargetX < this.cannonMinX) {
            this.cannonTargetX = this.cannonMinX;
         }

         // Eases halfway per frame with integer division: from 88 toward 100 the cannon goes 94,
         // 97, 98, 99 and stays at 99, since a gap of 1 halves to 0. Shots use cannonTargetX, so
         // the column hit does not depend on this lag.
         this.cannonX += (this.cannonTargetX - this.cannonX) / 2;
         // State 0 reloads: the cannon shows frame 7 and a stone of the next present color is
         // placed 12 px above it, unless an item is being held.
         if(this.cannonState == 0) {
            this.cannonState = 1;
            this.cannonFrame = 7;
            if(this.heldItem == -1) {
               this.addStone(this.cannonX, this.cannonY - this.halfStone, this.nextColor(), 1, -1);
            }
         }

         // Fire needs a loaded cannon; the stone snaps to the aimed column and starts rising.
         if(this.fireState == 1 && this.cannonState == 1 && this.loadedStone > -1) {
            this.cannonState = 2;
            this.cannonFrame = 0;
            this.stoneX[this.loadedStone] = this.cannonTargetX;
            this.stoneLoaded[this.loadedStone] = 0;
            this.stoneMoving[this.loadedStone] = 1;
            this.heldItem = -1;
            this.shotSound = true;
         }

         // Recoil shows frames 2, 4, 6, then 8 capped to 7; the following frame returns to state
         // 0, so a new stone is loaded on the fifth frame after the shot.
         if(this.cannonState == 2) {
            if(this.cannonFrame < 7) {
               this.cannonFrame += 2;
            } else {
               this.cannonState = 0;
            }

            if(this.cannonFrame > 7) {
               this.cannonFrame = 7;
            }
         }
      }

      // Marks are reset before the physics loop so each markChain starts from a clean board.
      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] > -1 && this.stoneColor[i] < 10) {
            this.stoneMarked[i] = 0;
         }
      }

      // Per stone of color 0..8: the loaded stone follows the drawn cannon. A free stone is
      // supported by any stone of color up to 11 diagonally above it (12 px up, 12 px to either
      // side) or, once settled, straight above it 24 px up. A moving stone that becomes supported
      // floods its chain; an unsupported stone rises 12 px per frame.
      for(int i = 0; i < this.maxStones; ++i) {
         if(this.stoneColor[i] > -1 && this.stoneColor[i] < 9) {
            this.chainCount = 0;
            if(this.stoneLoaded[i] == 1) {
               this.stoneX[i] = this.cannonX;
            }

            this.stoneFrame[i] = 0;
            if(this.stoneLoaded[i] == 0) {
               int supported = 0;

               for(int other = 0; other < this.maxStones; ++other) {
                  if(this.stoneColor[other] > -1 && this.stoneColor[other] < 12) {
                     if(this.stoneX[i] == this.stoneX[other] - this.halfStone && this.stoneY[i] == this.stoneY[other] + this.halfStone) {
                        supported = 1;
                     }

                     if(this.stoneX[i] == this.stoneX[other] + this.halfStone && this.stoneY[i] == this.stoneY[other] + this.halfStone) {
                        supported = 1;
                        // With a color 9 or 11 stone up and to the left, the stone is drawn from
                        // sheet column 1.
                        if((this.stoneColor[other] == 9 || this.stoneColor[other] == 11) && this.stoneColor[i] < 9) {
                           this.stoneFrame[i] = 1;
                        }
                     }

                     // A stone straight above supports only a settled stone; a moving one meeting
                     // it is handled below.
                     if(this.stoneX[i] == this.stoneX[other] && this.stoneY[i] == this.stoneY[other] + this.stoneSize && this.stoneMoving[i] == 0) {
                        supported = 1;
                     }
                  }
               }

               // Only a stone that has just stopped starts a flood, so each landing is checked
               // once.
               if(supported == 1 && this.stoneMoving[i] == 1) {
                  this.chainSound = true;
                  this.markChain(i);
               }

               // chainCount is reset per stone above, so this removes stones only right after
               // markChain counted more than 2.
               this.removeChain();
               if(supported == 1) {
                  this.stoneMoving[i] = 0;
               }

               if(supported == 0) {
                  this.stoneMoving[i] = 1;
               }

               if(this.stoneMoving[i] == 1) {
                  for(int other = 0; other < this.maxStones; ++other) {
                     // A rising stone with another stone directly above in its column shatters and
                     // costs 30 frames of time, taken only while more than 30 remain.
                     if(this.stoneColor[other] > -1 && this.stoneColor[other] < 12 && this.stoneX[i] == this.stoneX[other] && this.stoneY[i] == this.stoneY[other] + this.stoneSize) {
                        this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
                        this.clearStone(i);
                        this.dropSound = true;
                        if(this.timeLeft > 30) {
                           this.timeLeft -= 30;
                        }
                     }
                  }
               }

               if(this.stoneMoving[i] == 1) {
                  this.stoneY[i] -= this.halfStone;
               }

               // Counts stones still to clear; the loaded stone is excluded, so a board holding
               // only the cannon's stone counts as cleared.
               if(!this.levelCleared && !this.gameOver && this.stoneColor[i] < 10 && i != this.loadedStone) {
                  ++remaining;
               }

               // A stone that settles below y=144 (36 plus 9 half-stones) is destroyed.
               if(this.stoneY[i] > 36 + 9 * this.halfStone && this.stoneMoving[i] == 0) {
                  this.addExplosion(this.stoneX[i], this.stoneY[i], this.stoneColor[i]);
                  this.dropSound = true;
                  this.clearStone(i);
               }
            }
         }
      }

      // Clearing starts the 40-frame countdown to the next level.
      if(!this.gameOver && remaining == 0 && !this.levelCleared) {
         this.levelCleared = true;
         this.levelEndTimer = 40;
      }

      // The clock stops at -10, so onFire's test for below -8 stays true once reached.
      if(this.timeLeft > -10) {
         --this.timeLeft;
      }

      if(this.timeLeft <= 0 && !this.levelCleared) {
         this.gameOver = true;
      }

      this.updateItems();
      // fireState is dropped once a stone was fired this frame, so one press fires once.
      if(this.shotSound) {
         this.fireState = 0;
      }

      if(this.levelCleared) {
         --this.levelEndTimer;
         // At 1 the next level starts with the ceiling and loaded layout kept; after level 21 the
         // game ends with reason 1, keeping 21 as the score.
         if(this.levelEndTimer == 1) {
            if(this.level < 21) {
               this.startLevel(this.gameMode, this.level + 1, 0);
            } else {
               this.endGame(1);
            }
         }

         if(this.levelEndTimer < 0) {
            this.levelEndTimer = 0;
         }
      }

      // Explosion frames run 0..4, then the slot is freed: five visible frames each.
      for(int i = 0; i < this.maxExplosions; ++i) {
         if(this.explosionFrame[i] > -1) {
            if(this.explosionFrame[i] < 4) {
               ++this.explosionFrame[i];
            } else {
               this.explosionFrame[i] = -1;
            }
         }
      }

   }

   /**
    * Advances an item's frame and wraps from lastFrame to firstFrame: with 0 and 3 the frames go
    * 0, 1, 2, 3, 0.
    */
   private void animateItem(int index, int firstFrame, int lastFrame) {
      if(this.itemFrame[index] < lastFrame) {
         ++this.itemFrame[index];
      } else {
         this.itemFrame[index] = firstFrame;
      }

   }

   private void unusedHook(int first, int second, int third) {
   }

   /**
    * Clears this frame's sound requests before the updates raise new ones.
    */
   private void resetSoundFlags() {
      this.chainSound = false;
      this.explodeSound = false;
      this.dropSound = false;
      this.shakeSound = false;
      this.pickupSound = false;
      this.colorSound = false;
      this.shotSound = false;
      this.selectSound = false;
      this.bonusSound = false;
      this.alarmSound = false;
   }

   /**
    * Each raised flag passes its own number to sound.play, in the order listed; colorSound and
    * shakeSound share number 4.
    */
   private void playSounds() {
      if(this.selectSound) {
         this.sound.play(2);
      }

      if(this.pickupSound) {
         this.sound.play(3);
      }

      if(this.explodeSound) {
         this.sound.play(1);
      }

      if(this.dropSound) {
         this.sound.play(8);
      }

      if(this.colorSound) {
         this.sound.play(4);
      }

      if(this.shakeSound) {
         this.sound.play(4);
      }

      if(this.shotSound) {
         this.sound.play(6);
      }

      if(this.bonusSound) {
         this.sound.play(9);
      }

      if(this.alarmSound) {
         this.sound.play(7);
      }

   }

   /**
    * Synchronized with keyPressed, so a press lands between updates. One frame: clear sound
    * requests, count the frame, update the board on screen 1 or the active menu otherwise, then
    * play the requested sounds.
    */
   private synchronized void tick() {
      this.resetSoundFlags();
      ++this.frameCounter;
      if(this.screen == 1) {
         this.updateGame();
      } else {
         this.updateMenu();
      }

      this.playSounds();
   }

   /**
    * Four black copies offset 1 px diagonally form an outline, then the text is drawn on top in
    * pale yellow; drawNormal and drawGreen differ only in that final color.
    */
   private void drawHighlighted(String text, int x, int y, int anchor, Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.setColor(255, 255, 215);
      graphics.drawString(text, x, y, anchor);
   }

   private void drawNormal(String text, int x, int y, int anchor, Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.setColor(255, 128, 0);
      graphics.drawString(text, x, y, anchor);
   }

   private void drawGreen(String text, int x, int y, int anchor, Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.setColor(155, 222, 0);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Adds a 3 px black drop shadow under the outline, with a red-orange face.
    */
   private void drawTitle(String text, int x, int y, int anchor, Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 3, y + 3, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.setColor(255, 50, 0);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Only a 3 px drop shadow, no outline.
    */
   private void drawShadowed(String text, int x, int y, int anchor, Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 3, y + 3, anchor);
      graphics.setColor(255, 128, 0);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Draws what tick left: the intro fade on screen 10, the board on screen 1, then header and
    * overlays, and menus only when redrawMenu is set. Single cells are cut from sprite sheets with
    * clip rectangles: the sheet is placed so the wanted cell lands in the clip. The intro also
    * advances its own state here and opens the main menu when done.
    */
   public void paint(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      if(this.screen == 10) {
         graphics.setClip(0, 0, 176, 220);
         // The intro advances one step per repaint: the screen darkens from 240 to 0 in steps of
         // 20, the logo box brightens from 0 to 240, holds white for about 20 repaints, fades from
         // 255 to 15, and after a short black pause the main menu opens.
         if(this.introPhase == 0) {
            int shade = 240 - 20 * this.introStep;
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(0, 0, 176, 220);
            if(this.introStep < 12) {
               ++this.introStep;
            } else {
               this.introPhase = 1;
               this.introStep = 0;
            }
         }

         if(this.introPhase == 1) {
            int shade = 20 * this.introStep;
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(48, 103, 80, 13);
            graphics.drawImage(this.companyLogo, 48, 103, 0);
            if(this.introStep < 12) {
               ++this.introStep;
            } else {
               this.introPhase = 2;
               this.introStep = 0;
            }
         }

         if(this.introPhase == 2) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(48, 103, 80, 13);
            graphics.drawImage(this.companyLogo, 48, 103, 0);
            if(this.introStep < 20) {
               ++this.introStep;
            } else {
               this.introPhase = 3;
               this.introStep = 0;
            }
         }

         if(this.introPhase == 3) {
            int shade = 255 - 20 * this.introStep;
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(48, 103, 80, 13);
            graphics.drawImage(this.companyLogo, 48, 103, 0);
            if(this.introStep < 12) {
               ++this.introStep;
            } else {
               this.introPhase = 4;
               this.introStep = 0;
            }
         }

         if(this.introPhase == 4) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(48, 103, 80, 13);
            if(this.introStep < 4) {
               ++this.introStep;
            } else {
               this.setScreen(2);
            }
         }
      }

      if(this.screen == 1) {
         // Board area: black fill, optional background image, and the side borders only when
         // flagged.
         graphics.setClip(3, 35, 169, 170);
         graphics.fillRect(3, 35, 169, 170);
         if(this.backgroundEnabled) {
            graphics.setClip(3, 35, 169, 170);
            graphics.drawImage(this.background, 3, 35, 0);
         }

         if(this.redrawBorders) {
            graphics.setClip(0, 36, 5, 176);
            graphics.drawImage(this.borderLeft, -2, 36, 0);
            graphics.setClip(171, 36, 5, 176);
            graphics.drawImage(this.borderRight, 171, 36, 0);
            this.redrawBorders = false;
         }

         graphics.setClip(0, 204, 176, 4);
         graphics.drawImage(this.borderBottom, -1, 204, 0);
         graphics.setClip(0, 208, 176, 12);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 208, 176, 12);
         graphics.drawImage(this.menuArrow, 157, 212, 0);
         graphics.setClip(0, 150, 176, 6);
         graphics.drawImage(this.chainImage, -2, 150, 0);
         graphics.setClip(0, 181, 176, 6);
         graphics.drawImage(this.railImage, -2, 181, 0);

         // Stone sheet: 24 px cells, column by stoneFrame and row by color. Example: color 3,
         // frame 0 at (100, 60) clips (88, 48, 24, 24) and places the sheet at (88, -24), so row
         // 3, sheet y 72..96, lands in the clip. Colors 10 and up all use row 9 with the clip
         // moved 12 px lower.
         for(int i = 0; i < this.maxStones; ++i) {
            if(this.stoneColor[i] > -1) {
               if(this.stoneColor[i] < 10) {
                  graphics.setClip(this.stoneX[i] - this.halfStone, this.stoneY[i] - this.halfStone, this.stoneSize, this.stoneSize);
                  graphics.drawImage(this.stonesImage, this.stoneX[i] - this.stoneFrame[i] * this.stoneSize - this.halfStone, this.stoneY[i] - this.stoneColor[i] * this.stoneSize - this.halfStone, 0);
               } else {
                  graphics.setClip(this.stoneX[i] - this.halfStone, this.stoneY[i], this.stoneSize, this.stoneSize);
                  graphics.drawImage(this.stonesImage, this.stoneX[i] - 0 * this.stoneSize - this.halfStone, this.stoneY[i] - 9 * this.stoneSize - this.halfStone, 0);
               }
            }
         }

         // Item sprites use 20 px frames (the arrow 18 by 31); the bomb adds a fuse animated by
         // the global frame counter, and the color item's sheet row is its itemColor.
         for(int i = 0; i < this.maxItems; ++i) {
            if(this.itemFrame[i] > -1) {
               if(this.itemType[i] == 0) {
                  graphics.setClip(this.itemX[i] - 10, this.itemY[i] - 10, 20, 20);
                  graphics.drawImage(this.clockImage, this.itemX[i] - 10 - this.itemFrame[i] * 20, this.itemY[i] - 10, 0);
               }

               if(this.itemType[i] == 1) {
                  this.itemOffsetY = 4;
                  graphics.setClip(this.itemX[i] - 10, this.itemY[i] - 10 + this.itemOffsetY, 20, 19);
                  graphics.drawImage(this.bombImage, this.itemX[i] - 10 - this.itemFrame[i] * 20, this.itemY[i] - 10 + this.itemOffsetY, 0);
                  graphics.setClip(this.itemX[i] - 10 + 6, this.itemY[i] - 10 + this.itemOffsetY - 6, 20, 20);
                  graphics.drawImage(this.fuseImage, this.itemX[i] - 10 + 6, this.itemY[i] - 10 - this.frameCounter % 4 * 20 + this.itemOffsetY - 6, 0);
               }

               if(this.itemType[i] == 2) {
                  this.itemOffsetY = 3;
                  graphics.setClip(this.itemX[i] - 10, this.itemY[i] - 10 + this.itemOffsetY, 20, 20);
                  graphics.drawImage(this.colorImage, this.itemX[i] - 10 - this.itemFrame[i] * 20, this.itemY[i] - 10 - this.itemColor[i] * 20 + this.itemOffsetY, 0);
               }

               if(this.itemType[i] == 3) {
                  graphics.setClip(this.itemX[i] - 9, this.itemY[i] - 15, 18, 31);
                  graphics.drawImage(this.arrowImage, this.itemX[i] - 9 - this.itemFrame[i] * 18, this.itemY[i] - 15, 0);
               }

               if(this.itemType[i] == 4) {
                  this.itemOffsetY = 3;
                  graphics.setClip(this.itemX[i] - 10, this.itemY[i] - 10 + this.itemOffsetY, 20, 20);
                  graphics.drawImage(this.shakerImage, this.itemX[i] - 10 - this.itemFrame[i] * 20, this.itemY[i] - 10 + this.itemOffsetY, 0);
               }
            }
         }

         if(this.cannonFrame > -1) {
            // Wheel frame from the cannon position: x=88 gives 7 - 0 = 7, x=89 gives 6, so the
            // wheels turn as the cannon slides.
            int wheelFrame = 7 - this.cannonX % 8;
            graphics.setClip(this.cannonX - 25, this.cannonY - 12, 15, 15);
            graphics.drawImage(this.wheelImage, this.cannonX - 25 - wheelFrame * 15, this.cannonY - 12, 0);
            graphics.setClip(this.cannonX + 25 - 15, this.cannonY - 12, 15, 15);
            graphics.drawImage(this.wheelImage, this.cannonX + 25 - wheelFrame * 15 - 15, this.cannonY - 12, 0);
         }

         if(this.cannonFrame > -1) {
            graphics.setClip(this.cannonX - 20, this.cannonY - 19, 40, 38);
            // Cannon sheet cells are 40 px wide; recoil and reload show frames 0..7.
            graphics.drawImage(this.cannonImage, this.cannonX - this.cannonFrame * 40 - 20, this.cannonY - 19, 0);
         }

         for(int i = 0; i < this.maxExplosions; ++i) {
            if(this.explosionFrame[i] > -1) {
               int frameX;
               int frameWidth;
               int halfWidth;
               // Explosion cells differ in width, so each frame has its own sheet x offset and
               // half width for centering.
               if(this.explosionFrame[i] == 0) {
                  frameX = 0;
                  frameWidth = 17;
                  halfWidth = 8;
               } else if(this.explosionFrame[i] == 1) {
                  frameX = 18;
                  frameWidth = 15;
                  halfWidth = 7;
               } else if(this.explosionFrame[i] == 2) {
                  frameX = 34;
                  frameWidth = 19;
                  halfWidth = 9;
               } else if(this.explosionFrame[i] == 3) {
                  frameX = 54;
                  frameWidth = 17;
                  halfWidth = 8;
               } else {
                  frameX = 72;
                  frameWidth = 17;
                  halfWidth = 8;
               }

               graphics.setClip(this.explosionX[i] - halfWidth, this.explosionY[i] - 9, frameWidth, 19);
               graphics.drawImage(this.explosionImage, this.explosionX[i] - halfWidth - frameX, this.explosionY[i] - 9, 0);
            }
         }
      }

      graphics.setColor(255, 255, 255);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      if(this.screen == 1) {
         if(!this.levelCleared && !this.gameOver) {
            // Bar width scales timeLeft to 58 px: 1300 gives 58, 650 gives 29; it turns yellow
            // below 20 px (timeLeft 448 or less) and red below 10 (224 or less). The width stops
            // updating once the level ends.
            this.timeBarWidth = 58 * this.timeLeft / this.maxTime;
         }

         if(this.timeBarWidth < 0) {
            this.timeBarWidth = 0;
         }

         if(this.redrawHeader) {
            graphics.setClip(0, 0, 176, 36);
            graphics.drawImage(this.boardTop, -1, -1, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            this.drawShadowed(this.texts[13] + this.level, 14, 10, 0, graphics);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            this.drawShadowed(this.texts[14], 140, 6, this.alignTopCenter, graphics);
         }

         // Redrawn only when the width changed or the header was repainted; the width is then kept
         // for the next comparison.
         if(this.timeBarWidth != this.lastTimeBarWidth || this.redrawHeader) {
            int barX = 110;
            int barY = 22;
            graphics.setClip(barX, barY, 60, 6);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(barX, barY, 60, 6);
            graphics.setColor(155, 155, 155);
            graphics.drawRect(barX, barY, 59, 5);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(barX, barY, barX + 59, barY);
            graphics.drawLine(barX, barY, barX, barY + 5);
            if(this.timeBarWidth < 10) {
               graphics.setColor(255, 0, 0);
            } else if(this.timeBarWidth < 20) {
               graphics.setColor(255, 255, 0);
            } else {
               graphics.setColor(0, 255, 0);
            }

            graphics.fillRect(barX + 1, barY + 1, this.timeBarWidth, 4);
            this.redrawHeader = false;
         }

         this.lastTimeBarWidth = this.timeBarWidth;
         graphics.setClip(0, 0, 176, 208);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         // Banners are timed by levelEndTimer counting down from 40: the first line shows from 36,
         // the next-level line from 17, and after level 21 texts[12] replaces the next-level line.
         if(this.levelCleared) {
            if(this.levelEndTimer < 37 && this.levelEndTimer > 0) {
               this.drawHighlighted(this.texts[10], 88, 85, this.alignTopCenter, graphics);
            }

            if(this.level < 21 && this.levelEndTimer < 18 && this.levelEndTimer > 0) {
               this.drawHighlighted(this.texts[11] + (this.level + 1), 88, 100, this.alignTopCenter, graphics);
            }

            if(this.level == 21 && this.levelEndTimer < 18 && this.levelEndTimer > 0) {
               this.drawHighlighted(this.texts[12], 88, 100, this.alignTopCenter, graphics);
            }
         }

         if(this.gameOver) {
            this.drawHighlighted(this.texts[9], 88, 90, this.alignTopCenter, graphics);
         }
      }

      // Menu screens repaint only when redrawMenu is set, by a key press, endGame or setScreen,
      // and the flag is cleared at the end of this block.
      if(this.redrawMenu) {
         if(this.screen != 1 && this.screen != 10) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 209, 176, 11);
            // The corner arrow is drawn on every menu screen except the main menu of an
            // unsuspended game.
            if(this.screen != 2 || this.gameSuspended) {
               graphics.drawImage(this.menuArrow, 157, 212, 0);
            }

            graphics.drawImage(this.menuBackground, 0, 0, 0);
            if(this.screen != 9) {
               graphics.drawImage(this.logo, 8, -18, 0);
               graphics.drawImage(this.copyrightImage, 66, 52, 0);
               if(this.gameSuspended) {
                  graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                  this.drawGreen(this.texts[8], 88, 11, this.alignTopCenter, graphics);
               }
            }

            graphics.setClip(0, 206, 176, 4);
            graphics.drawImage(this.borderBottom, -10, 205, 0);
            graphics.setClip(88, 206, 88, 4);
            graphics.drawImage(this.borderBottom, 10, 205, 0);
            graphics.setClip(0, 0, 176, 220);
         }

         // Suspended: seven entries from y 70, where index 1 resumes. Otherwise six entries from y
         // 80 at indices 2..7, with texts[0] and texts[61] in the first and last places.
         if(this.screen == 2) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(255, 255, 255);
            if(this.gameSuspended) {
               if(this.menuIndex == 1) {
                  this.drawHighlighted(this.texts[1], 88, 70, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[1], 88, 70, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 2) {
                  this.drawHighlighted(this.texts[2], 88, 85, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[2], 88, 85, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 3) {
                  this.drawHighlighted(this.texts[3], 88, 100, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[3], 88, 100, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 4) {
                  this.drawHighlighted(this.texts[6], 88, 115, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[6], 88, 115, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 5) {
                  this.drawHighlighted(this.texts[4], 88, 130, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[4], 88, 130, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 6) {
                  this.drawHighlighted(this.texts[5], 88, 145, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[5], 88, 145, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 7) {
                  this.drawHighlighted(this.texts[7], 88, 160, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[7], 88, 160, this.alignTopCenter, graphics);
               }
            } else {
               if(this.menuIndex == 2) {
                  this.drawHighlighted(this.texts[0], 88, 80, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[0], 88, 80, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 3) {
                  this.drawHighlighted(this.texts[3], 88, 95, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[3], 88, 95, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 4) {
                  this.drawHighlighted(this.texts[6], 88, 110, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[6], 88, 110, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 5) {
                  this.drawHighlighted(this.texts[4], 88, 125, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[4], 88, 125, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 6) {
                  this.drawHighlighted(this.texts[5], 88, 140, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[5], 88, 140, this.alignTopCenter, graphics);
               }

               if(this.menuIndex == 7) {
                  this.drawHighlighted(this.texts[61], 88, 155, this.alignTopCenter, graphics);
               } else {
                  this.drawNormal(this.texts[61], 88, 155, this.alignTopCenter, graphics);
               }
            }
         } else if(this.screen != 3 && this.screen != 6) {
            // Help page n shows the five lines from texts[16 + 5(n-1)]; page 6 shows four and ends
            // with texts[45] aligned right.
            if(this.screen == 4) {
               graphics.setClip(0, 0, 176, 208);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[5], 20, 70, 0, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[15] + this.helpPage, 160, 70, this.alignTopRight, graphics);
               graphics.setColor(140, 100, 0);
               if(this.helpPage == 1) {
                  this.drawGreen(this.texts[16], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[17], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[18], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[19], 20, 140, 0, graphics);
                  this.drawGreen(this.texts[20], 20, 155, 0, graphics);
               }

               if(this.helpPage == 2) {
                  this.drawGreen(this.texts[21], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[22], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[23], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[24], 20, 140, 0, graphics);
                  this.drawGreen(this.texts[25], 20, 155, 0, graphics);
               }

               if(this.helpPage == 3) {
                  this.drawGreen(this.texts[26], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[27], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[28], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[29], 20, 140, 0, graphics);
                  this.drawGreen(this.texts[30], 20, 155, 0, graphics);
               }

               if(this.helpPage == 4) {
                  this.drawGreen(this.texts[31], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[32], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[33], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[34], 20, 140, 0, graphics);
                  this.drawGreen(this.texts[35], 20, 155, 0, graphics);
               }

               if(this.helpPage == 5) {
                  this.drawGreen(this.texts[36], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[37], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[38], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[39], 20, 140, 0, graphics);
                  this.drawGreen(this.texts[40], 20, 155, 0, graphics);
               }

               if(this.helpPage == 6) {
                  this.drawGreen(this.texts[41], 20, 95, 0, graphics);
                  this.drawGreen(this.texts[42], 20, 110, 0, graphics);
                  this.drawGreen(this.texts[43], 20, 125, 0, graphics);
                  this.drawGreen(this.texts[44], 20, 140, 0, graphics);
                  this.drawHighlighted(this.texts[45], 156, 165, this.alignTopRight, graphics);
               }

               if(this.helpArrow == 1) {
                  this.drawHighlighted("<<", 20, 185, 0, graphics);
               } else {
                  this.drawNormal("<<", 20, 185, 0, graphics);
               }

               if(this.helpArrow == 2) {
                  this.drawHighlighted(">>", 156, 185, this.alignTopRight, graphics);
               } else {
                  this.drawNormal(">>", 156, 185, this.alignTopRight, graphics);
               }
            } else if(this.screen == 5) {
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[3], 20, 66, 0, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               if(this.menuIndex == 1) {
                  this.drawHighlighted(this.texts[47], 20, 90, 0, graphics);
               } else {
                  this.drawNormal(this.texts[47], 20, 90, 0, graphics);
               }

               if(this.menuIndex == 2) {
                  this.drawHighlighted(this.texts[48], 20, 105, 0, graphics);
               } else {
                  this.drawNormal(this.texts[48], 20, 105, 0, graphics);
               }

               if(this.soundEnabled) {
                  this.drawHighlighted(this.texts[50], 160, 90, this.alignTopRight, graphics);
               } else {
                  this.drawHighlighted(this.texts[51], 160, 90, this.alignTopRight, graphics);
               }

               if(this.backgroundEnabled) {
                  this.drawHighlighted(this.texts[50], 160, 105, this.alignTopRight, graphics);
               } else {
                  this.drawHighlighted(this.texts[51], 160, 105, this.alignTopRight, graphics);
               }
            } else if(this.screen == 8) {
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[54], 88, 76, this.alignTopCenter, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               if(this.savedLevel > 0) {
                  this.textOffset = 10;
                  if(this.menuIndex == 1) {
                     this.drawHighlighted(this.texts[55], 88, 95 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[55], 88, 95 + this.textOffset, this.alignTopCenter, graphics);
                  }

                  if(this.menuIndex == 2) {
                     this.drawHighlighted(this.texts[56], 88, 110 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[56], 88, 110 + this.textOffset, this.alignTopCenter, graphics);
                  }

                  if(this.menuIndex == 3) {
                     this.drawHighlighted(this.texts[57], 88, 125 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[57], 88, 125 + this.textOffset, this.alignTopCenter, graphics);
                  }

                  if(this.menuIndex == 4) {
                     this.drawHighlighted(this.texts[58], 88, 140 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[58], 88, 140 + this.textOffset, this.alignTopCenter, graphics);
                  }
               } else {
                  this.textOffset = 10;
                  if(this.menuIndex == 1) {
                     this.drawHighlighted(this.texts[55], 88, 105 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[55], 88, 105 + this.textOffset, this.alignTopCenter, graphics);
                  }

                  if(this.menuIndex == 2) {
                     this.drawHighlighted(this.texts[56], 88, 120 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[56], 88, 120 + this.textOffset, this.alignTopCenter, graphics);
                  }

                  if(this.menuIndex == 3) {
                     this.drawHighlighted(this.texts[57], 88, 135 + this.textOffset, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal(this.texts[57], 88, 135 + this.textOffset, this.alignTopCenter, graphics);
                  }
               }
            } else if(this.screen == 9) {
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[5], 88, 20, this.alignTopCenter, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
               this.textOffset = -30;
               this.drawGreen("KaromatiX(v1.0)", 88, 86 + this.textOffset, this.alignTopCenter, graphics);
               this.drawGreen("(C) 2005 EXAMPLESOFT", 88, 101 + this.textOffset, this.alignTopCenter, graphics);
               this.drawHighlighted(this.texts[60], 88, 126 + this.textOffset, this.alignTopCenter, graphics);
               this.drawGreen("support@examplesoft.example", 88, 141 + this.textOffset, this.alignTopCenter, graphics);
               this.drawGreen("www.examplesoft.example", 88, 156 + this.textOffset, this.alignTopCenter, graphics);
               this.drawHighlighted(this.texts[63], 88, 181 + this.textOffset, this.alignTopCenter, graphics);
               this.drawGreen(this.texts[64], 88, 196 + this.textOffset, this.alignTopCenter, graphics);
            } else if(this.screen == 11) {
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[6], 88, 66, this.alignTopCenter, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.textOffset = 0;
               this.drawHighlighted(this.texts[55] + ":", 10, 96 + this.textOffset, 0, graphics);
               this.drawGreen(this.highscoreNames[0], 50, 96 + this.textOffset, 0, graphics);
               this.drawGreen(this.texts[65] + " " + this.highscore1, 118, 96 + this.textOffset, 0, graphics);
               this.drawHighlighted(this.texts[56] + ":", 10, 126 + this.textOffset, 0, graphics);
               this.drawGreen(this.highscoreNames[1], 50, 126 + this.textOffset, 0, graphics);
               this.drawGreen(this.texts[65] + " " + this.highscore2, 118, 126 + this.textOffset, 0, graphics);
               this.drawHighlighted(this.texts[57] + ":", 10, 156 + this.textOffset, 0, graphics);
               this.drawGreen(this.highscoreNames[2], 50, 156 + this.textOffset, 0, graphics);
               this.drawGreen(this.texts[65] + " " + this.highscore3, 118, 156 + this.textOffset, 0, graphics);
            } else if(this.screen == 12) {
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.drawHighlighted(this.texts[6], 88, 66, this.alignTopCenter, graphics);
               graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               this.textOffset = 4;
               this.drawGreen(this.texts[66] + " " + this.texts[54 + this.gameMode] + " !", 88, 90 + this.textOffset, this.alignTopCenter, graphics);

               for(int i = 0; i < 8; ++i) {
                  // Letters sit 12 px apart from x=45 to x=129; blanks show as '_' and the letter
                  // under the cursor is highlighted.
                  int charX = 52 + i * 12 - 7;
                  char letter;
                  if(this.playerNames[this.gameMode - 1][i] == ' ') {
                     letter = '_';
                  } else {
                     letter = this.playerNames[this.gameMode - 1][i];
                  }

                  if(this.cursorPos == i) {
                     this.drawHighlighted("" + letter, charX, 120, this.alignTopCenter, graphics);
                  } else {
                     this.drawNormal("" + letter, charX, 120, this.alignTopCenter, graphics);
                  }
               }
            }
         }

         this.redrawMenu = false;
      }
   }
}
