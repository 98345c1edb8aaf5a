/*
 * Plays the game in the headless emulator through Phone, pressing keys and waiting on GameScreen
 * fields. Some steps also write those fields directly, such as level, timeLeft, stone items and
 * the random sources, to reach a case quickly or to make it repeatable. Each test gets a fresh
 * MIDlet at the main menu from PhoneTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends PhoneTest {
   @Test
   public void newGamesInARowBuildLevelOneOfTheirModeUnderSevenCeilingStones() throws Exception {
      // Modes 1 to 3, each started from the running game of the mode before.
      for(int mode = 1; mode < 4; ++mode) {
         this.phone.newGame(mode);
         assertEquals(1, this.screen.level);
         assertEquals(Phone.layout("/res/set" + mode + ".l", 1), this.phone.board());
         // Seven ceiling stones, counted as colour 11.
         assertEquals(7, this.phone.ceiling());
      }

   }

   @Test
   public void cannonStaysInBoundsAndShotsBurstInThreesOrStraightUnder() {
      this.phone.newGame(1);
      this.screen.keyPressed(Phone.LEFT);
      Phone.sleep(800);
      // Holding a key longer than the cannon needs to cross the board proves it stops at the
      // bound.
      assertEquals(this.screen.cannonMinX, this.screen.cannonTargetX);
      this.screen.keyReleased(Phone.LEFT);
      this.screen.keyPressed(Phone.RIGHT);
      Phone.sleep(1200);
      assertEquals(this.screen.cannonMaxX, this.screen.cannonTargetX);
      this.screen.keyReleased(Phone.RIGHT);
      // level 1 hangs colours 0 0 1 1 0 1 at x 28 to 148; the shots come in colours 0, 1, 0
      this.phone.shoot(40);
      assertEquals(-1, this.phone.stoneAt(28, 48));
      assertEquals(-1, this.phone.stoneAt(52, 48));
      assertEquals(-1, this.phone.stoneAt(40, 60));
      // The colour-1 shot matches only one neighbour, so it stays and rests at (112,60).
      this.phone.shoot(112);
      assertEquals(1, this.screen.stoneColor[this.phone.stoneAt(112, 60)]);
      assertEquals(1, this.screen.stoneColor[this.phone.stoneAt(100, 48)]);
      // timeLeft and frameCounter are summed so the clock's own ticking cancels out across the
      // shot.
      int time = this.screen.timeLeft + this.screen.frameCounter;
      this.phone.shoot(148);
      // The third shot must cost 30 on that sum, within a tolerance of 2.
      assertEquals(30, time - this.screen.timeLeft - this.screen.frameCounter, 2);
      assertEquals(-1, this.phone.stoneAt(148, 72));
      assertEquals(1, this.screen.stoneColor[this.phone.stoneAt(148, 48)]);
   }

   // bursts the stones at x 28 and 52 with a shot from x 40, the first holding the item
   private void dropItem(int type) {
      this.phone.newGame(1);
      this.screen.stoneItem[this.phone.stoneAt(28, 48)] = type;
      this.phone.shoot(40);
   }

   /**
    * Remembers the caught item's slot before firing, because heldItem changes once it leaves; a
    * type of -1 marks that slot's item as spent.
    */
   private void fireItemAt(int x) {
      this.phone.waitFor("the item to be caught", () -> this.screen.heldItem > -1);
      int item = this.screen.heldItem;
      this.phone.aim(x);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("the item to hit", () -> this.screen.itemType[item] == -1);
   }

   @Test
   public void burstStonesDropItemsThatTheCannonCatchesAndFires() {
      this.dropItem(0);
      // The clock item must lift timeLeft by more than 10 from maxTime - 50, but never past
      // maxTime.
      this.screen.timeLeft = this.screen.maxTime - 50;
      this.phone.waitFor("the clock to add time", () -> this.screen.timeLeft > this.screen.maxTime - 40);
      assertTrue(this.screen.timeLeft <= this.screen.maxTime);
      // the board left: colours 1 1 0 1 at x 76 100 124 148; each item is fired at x 100
      this.dropItem(1);
      // Item 1 clears the hit stone and its two neighbours, but not the stone two columns away at
      // 148.
      this.fireItemAt(100);
      assertEquals(-1, this.phone.stoneAt(76, 48));
      assertEquals(-1, this.phone.stoneAt(100, 48));
      assertEquals(-1, this.phone.stoneAt(124, 48));
      assertNotEquals(-1, this.phone.stoneAt(148, 48));
      this.dropItem(2);
      this.phone.waitFor("the paint to be caught", () -> this.screen.heldItem > -1);
      // Maps the caught paint's colour to the colour it should give stones; for example, itemColor
      // 0 expects colour 3.
      int paint = new int[]{3, 0, 2, 1, 6}[this.screen.itemColor[this.screen.heldItem]];
      this.fireItemAt(100);
      assertEquals(paint, this.screen.stoneColor[this.phone.stoneAt(76, 48)]);
      assertEquals(paint, this.screen.stoneColor[this.phone.stoneAt(124, 48)]);
      // The stone at 148 is out of reach and keeps colour 1.
      assertEquals(1, this.screen.stoneColor[this.phone.stoneAt(148, 48)]);
      this.dropItem(3);
      this.fireItemAt(100);
      // Item 3 removes just the stone it hits.
      assertEquals(-1, this.phone.stoneAt(100, 48));
      assertNotEquals(-1, this.phone.stoneAt(76, 48));
      assertNotEquals(-1, this.phone.stoneAt(124, 48));
      this.dropItem(4);
      // Fixed seeds make item 4's random change repeatable.
      this.screen.primaryRandom = new Random(1L);
      this.screen.secondaryRandom = new Random(2L);
      this.screen.tertiaryRandom = new Random(3L);
      String before = this.phone.board();
      this.fireItemAt(100);
      assertEquals(1, this.screen.stoneColor[this.phone.stoneAt(148, 48)]);
      assertNotEquals(before, this.phone.board());
      // a clock drops from 76 while the bomb from 28 still falls, in its first frame;
      // items take the free slots from 1 on
      this.dropItem(1);
      // A clock is placed on the stone at 76 after the bomb from 28 has dropped.
      this.screen.stoneItem[this.phone.stoneAt(76, 48)] = 0;
      this.phone.waitForLoad();
      int shot = this.screen.loadedStone;
      this.phone.aim(88);
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("the shot under 76 and 100", () -> {
         // Writing the frame and reading the shot under the screen's lock keeps this step from
         // interleaving with code that locks the screen.
         synchronized(this.screen) {
            this.screen.itemFrame[1] = 0;
            return this.screen.stoneY[shot] == 60;
         }
      });
      this.phone.waitFor("the clock to drop", () -> this.phone.stoneAt(76, 48) == -1);
      assertEquals(1, this.screen.itemType[1]);
      // The bomb took slot 1 and the clock the next free slot, 2.
      assertEquals(0, this.screen.itemType[2]);
   }

   private void clearLevel(int next, String file) throws Exception {
      this.phone.clearStones();
      this.waitForLevel(next, file);
   }

   /**
    * The level counts as loaded only when both the number and the whole board match the file, and
    * the ceiling is back to seven stones.
    */
   private void waitForLevel(int next, String file) throws Exception {
      String expected = Phone.layout(file, next);
      this.phone.waitFor("level " + next + " from " + file, () -> this.screen.level == next && this.phone.board().equals(expected));
      assertEquals(7, this.phone.ceiling());
   }

   @Test
   public void clearedLevelsGoOnThroughTheFilesOfTheirModeToTheEnd() throws Exception {
      this.phone.newGame(1);
      // the last stones burst in the frame before the cannon loads again
      this.phone.waitForLoad();
      this.screen.keyPressed(Phone.FIRE);
      // cannonState 2 marks a shot in flight.
      this.phone.waitFor("the shot", () -> this.screen.cannonState == 2);
      this.screen.keyReleased(Phone.FIRE);
      this.phone.waitFor("the cannon to get back", () -> {
         synchronized(this.screen) {
            if(this.screen.cannonState == 0) {
               // Clears every coloured stone, loaded or not, at the moment the cannon is back in
               // state 0.
               this.phone.clearStonesBut(-1);
            }

            return this.screen.cannonState == 0;
         }
      });
      this.waitForLevel(2, "/res/set1.l");
      for(int mode = 1; mode < 4; ++mode) {
         this.phone.newGame(mode);
         this.screen.level = 7;
         // Level 7 cleared loads level 8 from the mode's second file, for mode 1 "/res/set12.l".
         this.clearLevel(8, "/res/set" + mode + "2.l");
         this.screen.level = 14;
         this.clearLevel(15, "/res/set" + mode + "3.l");
      }

      // The loop leaves mode 3; clearing level 21 ends the game on screen 12 and stores 21 as mode
      // 3's record.
      this.screen.level = 21;
      this.phone.clearStones();
      this.phone.waitForScreen(12);
      assertEquals(21, this.screen.highscore3);
   }

   @Test
   public void timeOutEndsTheGameAndANewRecordTakesAName() {
      this.phone.newGame(1);
      this.screen.level = 3;
      this.screen.timeLeft = 1;
      // The condition also waits for timeLeft to fall below -8 after the game is over, before the
      // FIRE press.
      this.phone.waitFor("the game to be over", () -> this.screen.gameOver && this.screen.timeLeft < -8);
      this.phone.press(Phone.FIRE);
      this.phone.waitForScreen(12);
      this.phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.FIRE);
      this.phone.waitForScreen(11);
      // The key sequence edits the name, and mode 1's table then holds "C AAAAAA" with the value
      // 2.
      assertEquals("C AAAAAA", this.screen.highscoreNames[0]);
      assertEquals(2, this.screen.highscore1);
   }

   @Test
   public void pauseAndContinueKeepTheBoard() {
      this.phone.newGame(1);
      this.phone.shoot(112);
      String board = this.phone.board();
      // BACK opens the pause menu, screen 2, with the game suspended; FIRE continues on screen 1.
      this.phone.press(Phone.BACK);
      this.phone.waitForScreen(2);
      assertTrue(this.screen.gameSuspended);
      this.phone.press(Phone.FIRE);
      this.phone.waitForScreen(1);
      assertEquals(board, this.phone.board());
   }

   @Test
   public void saveAndExitOffersTheGameAtTheNextStart() throws Exception {
      this.phone.newGame(2);
      this.screen.level = 3;
      // Six DOWN presses select save and exit in the pause menu.
      this.phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitFor("the midlet to go", () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
      // The restart keeps the same in-memory record store, so the save survives.
      this.phone.restart();
      this.screen = this.phone.screen;
      this.phone.waitForScreen(2);
      this.phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitFor("the saved game", () -> this.screen.screen == 1 && this.screen.gameMode == 2 && this.screen.level == 3);
      // The loaded board is level 3 exactly as set2.l holds it.
      assertEquals(Phone.layout("/res/set2.l", 3), this.phone.board());
   }
}
