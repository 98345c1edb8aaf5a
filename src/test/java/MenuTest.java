/*
 * Drives the menus from the main menu, screen 2, with key presses and checks the screen each
 * choice opens and the fields it changes. The checks cover loaded texts, option toggles stored and
 * read back by a fresh GameScreen, help page bounds, the highscore and about screens, and exit
 * ending the game loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends PhoneTest {
   @Test
   public void introEndsInMainMenuWithAllTexts() {
      assertEquals(2, this.screen.menuIndex);
      // All 67 texts must have loaded from the resources.
      for(int i = 0; i < 67; ++i) {
         assertNotNull("text " + i, this.screen.texts[i]);
      }

      assertEquals("Exit", this.screen.texts[61]);
      assertEquals("New record in", this.screen.texts[66]);
   }

   @Test
   public void optionsAreToggledSavedAndReadBack() {
      this.phone.press(Phone.DOWN, Phone.FIRE);
      this.phone.waitForScreen(5);
      boolean sound = this.screen.soundEnabled;
      boolean background = this.screen.backgroundEnabled;
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("sound toggled", () -> this.screen.soundEnabled != sound);
      this.phone.press(Phone.DOWN, Phone.FIRE);
      this.phone.waitFor("background toggled", () -> this.screen.backgroundEnabled != background);
      this.phone.press(Phone.BACK);
      this.phone.waitForScreen(2);
      // A fresh screen's init reads the options back from the record store, not from the running
      // screen.
      GameScreen fresh = new GameScreen(this.phone.midlet);
      fresh.init();
      assertEquals(!sound, fresh.soundEnabled);
      assertEquals(!background, fresh.backgroundEnabled);
   }

   @Test
   public void helpTurnsPagesOneToSixAndNoFurther() {
      this.phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitForScreen(4);
      // a turn past either end would show in the turn back
      this.phone.press(Phone.LEFT, Phone.RIGHT);
      this.phone.waitFor("page 2", () -> this.screen.helpPage == 2);
      // Five turns from page 2 would reach 7 without the bound; stopping at 6 and turning back
      // leaves 5.
      this.phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
      this.phone.waitFor("page 5", () -> this.screen.helpPage == 5);
      this.phone.press(Phone.BACK);
      this.phone.waitForScreen(2);
   }

   @Test
   public void highscoresAndAboutOpenAndReturn() {
      this.phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitForScreen(11);
      // With no records yet, the first name is text 62.
      assertEquals(this.screen.texts[62], this.screen.highscoreNames[0]);
      this.phone.press(Phone.BACK);
      this.phone.waitForScreen(2);
      // Four DOWN presses reach the about screen, 9.
      this.phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitForScreen(9);
      this.phone.press(Phone.BACK);
      this.phone.waitForScreen(2);
   }

   @Test
   public void exitDestroysTheMidlet() {
      // Five DOWN presses select the exit entry.
      this.phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      this.phone.waitFor("the midlet to go", () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
      // Destroying the MIDlet must also end the game loop thread.
      assertFalse(this.screen.thread.isAlive());
   }
}
