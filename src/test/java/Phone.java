import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts KaromatiX headless as the emulator does and plays it through the screen's keys
class Phone {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int BACK = -7;
   KaromatiX midlet;
   GameScreen screen;

   Phone() {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "KaromatiX"});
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
      long end = System.currentTimeMillis() + 15000L;
      while(!condition.getAsBoolean()) {
         assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
         sleep(10);
      }

   }

   void waitForScreen(int screen) {
      this.waitFor("screen " + screen, () -> this.screen.screen == screen);
   }

   void stop() {
      this.screen.quit();
      this.waitFor("the game loop to end", () -> !this.screen.thread.isAlive());
   }
}
