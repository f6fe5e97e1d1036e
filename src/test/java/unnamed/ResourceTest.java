package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ResourceTest extends Phone {
   @Test
   public void newGameLoadsMap11BesideTheDoorFrom131() throws Exception {
      start();
      // The title, the load screen's new game and the five intro pages lead to event 0 on map 11.
      pressUntil(FIRE, () -> game.screenMode == 32);
      assertEquals(11, game.mapId);
      // The map file's header gives its size, and its door cell at column 27 leads to 131.
      assertEquals(30, game.mapWidth);
      assertEquals(16, game.mapHeight);
      // An event cell holds kind << 12 | parameter: 2 << 12 | 131 = 8323, at row 7, column 27.
      assertEquals(2 << 12 | 131, game.eventMap[7 * 30 + 27]);
      // Column 26, row 8, on 20 px tiles.
      assertEquals(26 * 20, game.posX[0]);
      assertEquals(8 * 20, game.posY[0]);
      assertNotNull(game.tileSetImages[0]);
   }
}
