/*
 * Starts the MIDlet and expects the canvas to settle on screen state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone {
   @Test
   public void splashPassesToTheTitle() throws Exception {
      start();
      assertEquals(2, game.screenMode);
   }
}
