package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world map (state 17), opened with the travel skill 25: '*' picks it, '7' uses it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest extends Phone {
   @BeforeClass
   public static void toPlay() throws Exception {
      newGame();
      assertEquals(11, game.mapId);
   }

   @Test
   public void a_regionThenTilePicksTheMapAndPlace() throws Exception {
      // Level 2 of the skill lets the region be chosen; test c uses level 1.
      openMap(2);
      press(35);
      assertEquals(0, game.menuCursor);
      assertEquals(6, game.cursorPos[1]);
      assertEquals(4, game.cursorPos[0]);
      press(UP); // no region above map 11
      assertEquals(6, game.cursorPos[1]);
      press(DOWN);
      assertEquals(7, game.cursorPos[1]);
      press(FIRE);
      assertEquals(42, game.mapId);
      assertEquals(1, game.menuCursor);
      // The tile the player stood on has ground below it, so the jump is allowed.
      press(FIRE); // the tile the player stood on: free, with the shelf below
      waitFor(() -> game.screenMode == 9);
      assertEquals(240, game.posX[0]);
      assertEquals(160, game.posY[0]);
      waitFor(() -> game.actorState[0] == 1);
      assertEquals(42, game.mapId);
   }

   @Test
   public void b_cursorStopsAtSpecialMapsAndAirIsRefused() throws Exception {
      openMap(2);
      press(35);
      // The cursor stops at row 10 because row 11 holds only the special maps.
      press(DOWN, 4); // (7,4) -> (10,4); row 11 holds the special maps 141-145
      assertEquals(10, game.cursorPos[1]);
      assertEquals(4, game.cursorPos[0]);
      press(FIRE);
      assertEquals(112, game.mapId);
      // The tile above has air below it, so confirming is refused with message 4 and the map stays
      // open.
      press(UP); // the tile above the one the player stood on: air below it too
      assertEquals(6, game.cursorPos[3]);
      press(FIRE);
      assertEquals(17, game.screenMode);
      assertEquals(4, game.messageKind);
      press(FIRE); // closes the message
      press(DOWN);
      press(FIRE);
      waitFor(() -> game.screenMode == 9);
   }

   @Test
   public void c_levelOneSkillKeepsToTheMapItIsOn() throws Exception {
      // The game is still on map 112 from test b, and a level 1 skill cannot leave it.
      openMap(1);
      press(35);
      assertEquals(1, game.menuCursor);
      press(FIRE);
      waitFor(() -> game.screenMode == 9);
      assertEquals(112, game.mapId);
   }
}
