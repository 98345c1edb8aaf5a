import org.junit.After;
import org.junit.Before;

// each test starts its own MIDlet and waits for the main menu
public abstract class PhoneTest {
   Phone phone;
   GameScreen screen;

   @Before
   public void start() {
      this.phone = new Phone();
      this.screen = this.phone.screen;
      this.phone.waitForScreen(2);
   }

   @After
   public void stop() {
      // Ends the game loop so it does not run into the next test.
      this.phone.stop();
   }
}
