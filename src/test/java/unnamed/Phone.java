package unnamed;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator, headless and in this JVM, through Salvation.startApp,
 * and presses its keys as the device delivers them. One MIDlet a JVM: the splash/game switch is
 * a static counter.
 */
public abstract class Phone {
   /**
    * MIDP game key codes as the device delivers them.
    */
   protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   /**
    * The one running canvas, set by start.
    */
   protected static GameCanvas game;

   protected static GameCanvas start() throws Exception {
      // A 240×320 device with an in-memory record store, so no save outlives the JVM.
      Thread phone = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "salvation.Salvation"}));
      // A daemon thread, so the emulator never keeps the JVM alive after the tests.
      phone.setDaemon(true);
      phone.start();
      // State 2 is the title, reached after the splash.
      waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.screenMode == 2);
      return game = GameCanvas.instance;
   }

   /** Presses and releases a key, then lets the game loop take it. */
   protected static void press(int key) throws Exception {
      game.keyPressed(key);
      // Held 150 ms so a loop tick sees the key down, then 300 ms for the game to act on it.
      Thread.sleep(150);
      game.keyReleased(key);
      Thread.sleep(300);
   }

   protected static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Presses a key and waits until the game loop has taken it. */
   protected static void key(int code) throws Exception {
      press(code);
      // pressedKey returns to 0 once the loop has taken the key.
      waitFor(() -> game.pressedKey == 0);
   }

   protected static void key(int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         key(code);
      }
   }

   protected static void pressTo(int key, int mode) throws Exception {
      press(key);
      waitFor(() -> game.screenMode == mode);
   }

   /** Title, menu, load screen, intro pages, event 0 and the talk of quest 0: fire all the way. */
   protected static void newGame() throws Exception {
      start();
      for (int i = 0; i < 20 && game.screenMode != 9; i++) {
         key(FIRE);
      }
      waitFor(() -> game.screenMode == 9);
   }

   /** Presses a key until the condition holds: keys are dropped while the game loads. */
   protected static void pressUntil(int key, Condition condition) throws Exception {
      // At most 30 presses. The final waitFor still fails on timeout if the condition never holds.
      for (int i = 0; i < 30 && !condition.holds(); i++) {
         press(key);
      }
      waitFor(condition);
   }

   /** Opens the world map at the given skill level, from play. */
   protected static void openMap(int skillLevel) throws Exception {
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      // skills[2][0] is the level of travel skill 25. '*' cycles the star skill to 25 (at most 4
      // tries), then '7' uses it.
      game.skills[2][0] = skillLevel;
      for (int i = 0; i < 4 && game.starSkill != 25; i++) {
         press(42);
      }
      press(55);
      waitFor(() -> game.screenMode == 17);
   }

   /** Walks the player, in ever shorter steps, until its centre is over the given column. */
   protected static void walkToColumn(int col) throws Exception {
      // (posX + 8) / 20 is the column under the centre of the 16 px wide player: posX 60 gives
      // column 3.
      for (int i = 0; i < 60 && (game.posX[0] + 8) / 20 != col; i++) {
         int away = (game.posX[0] + 8) / 20 - col;
         game.keyPressed(away > 0 ? LEFT : RIGHT);
         // 100 ms presses while more than 2 columns away, then 10 ms nudges so the player does not
         // overshoot.
         Thread.sleep(Math.abs(away) > 2 ? 100 : 10);
         game.keyReleased(away > 0 ? LEFT : RIGHT);
         Thread.sleep(300);
         // Each step waits for the player to stand again before measuring.
         waitFor(() -> game.actorState[0] == 1);
      }
      if ((game.posX[0] + 8) / 20 != col) {
         throw new AssertionError("walked to column " + (game.posX[0] + 8) / 20 + ", not " + col);
      }
   }

   /**
    * Runs set, then paints the current screen into an image, as the device would. Both run on the
    * event thread, where the device paints too, so no device paint (nor its update) comes between.
    */
   protected static Image paint(Runnable set) throws Exception {
      Image image = Image.createImage(240, 320);
      FutureTask<Void> task = new FutureTask<>(() -> {
         set.run();
         game.paint(image.getGraphics());
      }, null);
      Display.getDisplay(game.gameMidlet).callSerially(task);
      // Waits up to 30 s for the event thread to run it.
      task.get(30, TimeUnit.SECONDS);
      return image;
   }

   protected static int rgb(Image image, int x, int y) {
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0];
   }

   protected interface Condition {
      boolean holds();
   }

   protected static void waitFor(Condition condition) throws Exception {
      // Polls every 50 ms and fails after 30 s.
      for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(50)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
      }
   }
}
