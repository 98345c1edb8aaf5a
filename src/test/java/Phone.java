import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// starts KaromatiX headless as the emulator does and plays it through the screen's keys
class Phone {
   /**
    * Key codes as the screen's keyPressed receives them.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int BACK = -7;
   KaromatiX midlet;
   GameScreen screen;

   Phone() {
      // In-memory records survive restart within one test; the system class loader lets the cast
      // to KaromatiX and the field access work.
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "KaromatiX"});
      this.take();
   }

   // starts the MIDlet again in the same emulator, on the same record store
   void restart() {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      this.take();
   }

   private void take() {
      this.midlet = (KaromatiX)MIDletBridge.getCurrentMIDlet();
      this.screen = this.midlet.screen;
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   // each key is held for a few frames of the 50 ms loop
   void press(int... keys) {
      for(int i = 0; i < keys.length; ++i) {
         this.screen.keyPressed(keys[i]);
         sleep(120);
         this.screen.keyReleased(keys[i]);
         sleep(60);
      }

   }

   void waitFor(String what, BooleanSupplier condition) {
      // 15 seconds per wait; a failed wait fails the test naming what was awaited.
      long end = System.currentTimeMillis() + 15000L;
      while(!condition.getAsBoolean()) {
         assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
         sleep(10);
      }

   }

   void waitForScreen(int screen) {
      this.waitFor("screen " + screen, () -> this.screen.screen == screen);
   }

   // from the main menu or from a running game, through the pause menu
   void newGame(int mode) {
      if(this.screen.screen == 1) {
         this.press(BACK);
         this.waitForScreen(2);
         this.press(DOWN);
      }

      this.press(FIRE);
      this.waitForScreen(8);
      for(int i = 1; i < mode; ++i) {
         this.press(DOWN);
      }

      this.press(FIRE);
      this.waitFor("a game in mode " + mode, () -> this.screen.screen == 1 && this.screen.gameMode == mode);
   }

   void aim(int x) {
      // The key is released as soon as the target moves, one step per press, so the cannon cannot
      // run past x.
      while(this.screen.cannonTargetX != x) {
         int key = this.screen.cannonTargetX > x ? LEFT : RIGHT;
         int from = this.screen.cannonTargetX;
         this.screen.keyPressed(key);
         this.waitFor("the cannon to move", () -> this.screen.cannonTargetX != from);
         this.screen.keyReleased(key);
      }

   }

   void waitForLoad() {
      this.waitFor("a loaded stone", () -> this.screen.cannonState == 1 && this.screen.loadedStone > -1 && this.screen.stoneLoaded[this.screen.loadedStone] == 1);
   }

   // shoots the loaded stone at column x and waits until it rests or bursts
   void shoot(int x) {
      this.waitForLoad();
      int shot = this.screen.loadedStone;
      this.aim(x);
      this.press(FIRE);
      GameScreen s = this.screen;
      // Done once the stone has left the cannon and either burst (colour -1) or stopped at y 144
      // or above.
      this.waitFor("the shot to stop", () -> s.stoneLoaded[shot] == 0 && (s.stoneColor[shot] == -1 || s.stoneMoving[shot] == 0 && s.stoneY[shot] <= 144));
   }

   int stoneAt(int x, int y) {
      for(int i = 0; i < this.screen.maxStones; ++i) {
         // Loaded stones are skipped, so only stones on the board are found.
         if(this.screen.stoneColor[i] > -1 && this.screen.stoneLoaded[i] == 0 && this.screen.stoneX[i] == x && this.screen.stoneY[i] == y) {
            return i;
         }
      }

      return -1;
   }

   int ceiling() {
      int count = 0;
      for(int i = 0; i < this.screen.maxStones; ++i) {
         // Colour 11 marks a ceiling stone; a fresh level has 7.
         if(this.screen.stoneColor[i] == 11) {
            ++count;
         }
      }

      return count;
   }

   // bursts every coloured stone but the loaded one
   void clearStones() {
      this.waitForLoad();
      this.clearStonesBut(this.screen.loadedStone);
   }

   // bursts every coloured stone but the given one (-1: none), as if the player had
   void clearStonesBut(int kept) {
      for(int i = 0; i < this.screen.maxStones; ++i) {
         // Only colours 0 to 9 burst; colour 10 and the ceiling stay.
         if(this.screen.stoneColor[i] > -1 && this.screen.stoneColor[i] < 10 && i != kept) {
            this.screen.stoneColor[i] = -1;
         }
      }

   }

   // the stones hanging on the board as "x,y,colour,item"
   String board() {
      List<String> stones = new ArrayList<>();
      for(int i = 0; i < this.screen.maxStones; ++i) {
         if(this.screen.stoneColor[i] > -1 && this.screen.stoneColor[i] < 11 && this.screen.stoneLoaded[i] == 0) {
            stones.add(this.screen.stoneX[i] + "," + this.screen.stoneY[i] + "," + this.screen.stoneColor[i] + "," + this.screen.stoneItem[i]);
         }
      }

      Collections.sort(stones);
      return stones.toString();
   }

   // the same for a level as its layout file holds it
   static String layout(String file, int level) throws IOException {
      DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(file));
      // Skips the short at the head of the file.
      in.readShort();
      // 7 levels of 10 rows per file: level 9 starts at row (9 - 1) % 7 * 10 = 10.
      int first = (level - 1) % 7 * 10;
      List<String> stones = new ArrayList<>();
      for(int row = 1; row < 70; ++row) {
         // Odd rows start at x 28, even rows at 16, 24 apart; every cell is read, kept or not, so
         // the stream stays aligned.
         for(int x = row % 2 == 1 ? 28 : 16; x <= 160; x += 24) {
            int colour = in.read();
            int item = in.read();
            if(colour > 0 && row >= first && row <= first + 9) {
               // Colour and item are stored plus one, 0 meaning empty; row first sits at y 36,
               // each row 12 lower, so level 1 row 1 is at y 48.
               stones.add(x + "," + (36 + 12 * (row - first)) + "," + (colour - 1) + "," + (item - 1));
            }
         }
      }

      Collections.sort(stones);
      return stones.toString();
   }

   void stop() {
      this.screen.quit();
      // Waiting for the thread keeps one test's game loop from running into the next.
      this.waitFor("the game loop to end", () -> !this.screen.thread.isAlive());
   }
}
