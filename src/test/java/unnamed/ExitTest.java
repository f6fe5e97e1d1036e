/*
 * Drives the title and main menu to entry 4 and confirms it. It then checks that the game thread
 * ends in screen state 28, that every player slot is null and that the emulator's current MIDlet
 * is no longer the game's.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu entry 4 ends the game. */
public class ExitTest extends Phone {
   @Test
   public void exitEndsTheLoopAndDestroysTheMIDlet() throws Exception {
      start();
      press(FIRE);
      waitFor(() -> game.screenMode == 3);
      press(UP);
      waitFor(() -> game.menuCursor == 4);
      assertEquals(game.gameMidlet, MIDletBridge.getCurrentMIDlet());
      press(FIRE);
      waitFor(() -> !game.gameThread.isAlive());
      assertEquals(28, game.screenMode);
      assertArrayEquals(new Object[game.players.length], game.players);
      assertNotSame(game.gameMidlet, MIDletBridge.getCurrentMIDlet());
   }
}
