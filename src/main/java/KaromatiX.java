/*
 * Runs the game as a MIDlet: the first start builds, initialises, shows and starts a GameScreen,
 * and later pause and destroy calls go to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KaromatiX extends MIDlet {
   GameScreen screen;

   public void startApp() {
      // startApp runs again after a pause, so the null check keeps the running screen instead of
      // building a second one.
      if(this.screen == null) {
         this.screen = new GameScreen(this);
         this.screen.init();
         Display.getDisplay(this).setCurrent(this.screen);
         this.screen.start();
      }

   }

   public void pauseApp() {
      this.screen.onHide();
   }

   public void destroyApp(boolean unconditional) {
      this.screen.quit();
      this.notifyDestroyed();
   }
}
