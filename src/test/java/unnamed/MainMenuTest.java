/*
 * Passes the title with '#', then checks the main menu's wrapping cursor. It also checks that the
 * load, info and about screens each open and return on -7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title, the main menu and the screens its entries 0, 1 and 3 open. */
public class MainMenuTest extends Phone {
   @BeforeClass
   public static void title() throws Exception {
      start();
      key('#');
      assertEquals(3, game.screenMode);
   }

   /** Moves the main menu cursor to the entry and opens it. */
   static void open(int entry) throws Exception {
      assertEquals(3, game.screenMode);
      key(DOWN, entry);
      key(FIRE);
   }

   @Test
   public void menuWrapsAndLoadScreenGoesBack() throws Exception {
      assertEquals(0, game.menuCursor);
      key(UP);
      // There are five entries, 0 to 4: UP from the first wraps to the last.
      assertEquals(4, game.menuCursor);
      key(DOWN);
      assertEquals(0, game.menuCursor);
      open(0);
      assertEquals(4, game.screenMode);
      // -7 is the back key on each of these screens.
      key(-7);
      assertEquals(3, game.screenMode);
   }

   @Test
   public void infoMenuOpensEachScreenAndGoesBack() throws Exception {
      open(1);
      assertEquals(5, game.screenMode);
      int[] screens = {24, 25, 29, 30};
      for (int i = 0; i < 4; i++) {
         // DOWN is pressed i times from entry 0 on each pass, since the info menu comes back with
         // its cursor at 0.
         key(DOWN, i);
         key(FIRE);
         assertEquals(screens[i], game.screenMode);
         key(-7);
         assertEquals(5, game.screenMode);
      }
      key(-7);
      assertEquals(3, game.screenMode);
   }

   @Test
   public void monsterListStopsAtBothEnds() throws Exception {
      open(1);
      key(DOWN);
      key(FIRE);
      assertEquals(25, game.screenMode);
      // The monster list clamps its cursor to 0..19 rather than wrapping.
      key(LEFT);
      assertEquals(0, game.menuCursor);
      key(RIGHT, 20);
      assertEquals(19, game.menuCursor);
      key(-7);
      key(-7);
      assertEquals(3, game.screenMode);
   }

   @Test
   public void aboutPagesFlip() throws Exception {
      open(3);
      assertEquals(23, game.screenMode);
      assertEquals(0, game.pageIndex);
      key(RIGHT);
      assertEquals(1, game.pageIndex);
      // There are two about pages, and both RIGHT and LEFT wrap.
      key(RIGHT);
      assertEquals(0, game.pageIndex);
      key(LEFT);
      assertEquals(1, game.pageIndex);
      key(-7);
      assertEquals(3, game.screenMode);
   }
}
