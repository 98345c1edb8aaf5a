/*
 * Loads WAV resources into realized Players: effects in numbered slots, and two tunes. At most one
 * effect and one tune are tracked as playing; a new effect halts the last one, and a new tune
 * replaces the old one and loops. init must run before loadSounds, because it allocates the slot
 * array. releaseSounds closes every player and forgets them all.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {
   // effects by number: 1 burst, 2 choice, 3 item, 4 colour, 6 shot, 7 alarm, 8 drop, 9 bonus
   Player[] effects;
   /**
    * Last effect started; play halts it before starting the next one.
    */
   Player effect;
   Player menuTune;
   Player gameTune;
   /**
    * Tune now playing, or null after stopMusic or releaseSounds.
    */
   Player tune;

   public void init() {
      // Ten slots so the sound number is the index; slots 0 and 5 stay null.
      this.effects = new Player[10];
   }

   private Player createPlayer(String name) {
      Player player = null;

      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/" + name + ".wav"), "audio/x-wav");
         player.realize();
         return player;
      } catch (Exception e) {
         // A player that was created but failed to realize is closed here; the null slot makes
         // play and playTune skip it.
         this.close(player);
         System.out.println("Fehler beim Sound-Laden: " + name);
         return null;
      }
   }

   public void loadSounds() {
      for(int i = 1; i < 10; ++i) {
         if(i != 5) {
            this.effects[i] = this.createPlayer("sound" + i);
         }
      }

      this.menuTune = this.createPlayer("menu");
      this.gameTune = this.createPlayer("game");
   }

   private void close(Player player) {
      if(player != null) {
         player.close();
      }

   }

   public void releaseSounds() {
      for(int i = 0; i < 10; ++i) {
         this.close(this.effects[i]);
         this.effects[i] = null;
      }

      this.close(this.menuTune);
      this.close(this.gameTune);
      this.menuTune = null;
      this.gameTune = null;
      this.effect = null;
      this.tune = null;
   }

   private void restart(Player player) {
      try {
         player.stop();
         player.setMediaTime(0L);
         // Only the current tune loops endlessly; effects play once from the start.
         if(player == this.tune) {
            player.setLoopCount(-1);
         }

         player.start();
      } catch (Exception e) {
         System.out.println("Fehler beim Sound-Abspielen.");
      }

   }

   private void halt(Player player) {
      try {
         if(player != null) {
            player.stop();
         }
      } catch (Exception e) {
         System.out.println("Fehler beim Sound-Anhalten.");
      }

   }

   public void play(int id) {
      // An id outside 0 to 9 throws; an empty or failed slot is a silent no-op.
      if(this.effects[id] != null) {
         this.halt(this.effect);
         this.effect = this.effects[id];
         this.restart(this.effect);
      }

   }

   public void stop() {
      this.halt(this.effect);
   }

   private void playTune(Player player) {
      // Asking for the tune that is already playing does not restart it.
      if(player != null && player != this.tune) {
         this.stopMusic();
         this.tune = player;
         this.restart(player);
      }

   }

   public void playMenuTune() {
      this.playTune(this.menuTune);
   }

   public void playGameTune() {
      this.playTune(this.gameTune);
   }

   public void stopMusic() {
      this.halt(this.tune);
      this.tune = null;
   }
}
