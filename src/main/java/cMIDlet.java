/*
 * Entry point that creates the GolfCanvas and forwards the platform lifecycle to it: show on
 * start, hide on pause, and pause before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
   static cMIDlet instance;
   static GolfCanvas game;

   public cMIDlet() {
      instance = this;
      game = new GolfCanvas();
   }

   public final void startApp() {
      game.show();
   }

   public final void pauseApp() {
      game.hide();
   }

   public final void destroyApp(boolean unconditional) {
      game.pause();
      notifyDestroyed();
   }
}
