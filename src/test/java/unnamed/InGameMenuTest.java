/*
 * Reaches settled play before each test by firing through the title, menu, load screen entry 0 and
 * intro. It then works the in-game menu (state 20) and the ring of screens 10 to 14: stat points,
 * the quest list and its detail page, item use and the item grid's scrolling. The helpers press a
 * key and wait on the screen state, so each assert reads what the game loop left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (state 20) and the ring of screens 10..14 opened with '0' in play. */
public class InGameMenuTest extends Phone {
   /**
    * -6 and -7 are the soft keys; 48, 35 and 42 are the key codes of '0', '#' and '*'.
    */
   static final int SOFT_LEFT = -6, BACK = -7, ZERO = 48, NEXT = 35, PREVIOUS = 42;

   @BeforeClass
   public static void launch() throws Exception {
      start();
   }

   /** Title, main menu, load screen entry 0 and the intro lead to play; back keys leave screens. */
   @Before
   public void play() throws Exception {
      // Play is settled once the intro talk has set quest 0 to 3.
      for (int i = 0; game.screenMode != 9 || game.questStates[0] != 3; i++) {
         assertTrue("play not reached", i < 60);
         int mode = game.screenMode;
         // BACK is pressed when a messageKind 5 prompt is up, or on screens 10 to 34 other than
         // story state 32, so screens left open by an earlier test are closed; FIRE otherwise
         // moves the title, menu and intro on.
         press(game.messageKind == 5 || mode != 32 && mode >= 10 && mode <= 34 ? BACK : FIRE);
      }
   }

   /** Leaves only the given items (one of each) in the item grid, then opens it. */
   static void itemGrid(int... ids) throws Exception {
      // Empties item ids 0 to 34 so the order of the grid is known.
      for (int i = 0; i < 35; i++) {
         game.inventory[i] = 0;
      }
      for (int id : ids) {
         game.inventory[id] = 1;
      }
      pressTo(ZERO, 10);
      // From screen 10, PREVIOUS wraps round the ring to 14, the item grid.
      pressTo(PREVIOUS, 14);
   }

   @Test
   public void menuWrapsAndResumesPlay() throws Exception {
      pressTo(SOFT_LEFT, 20);
      press(UP);
      assertEquals(5, game.menuCursor);
      press(DOWN);
      assertEquals(0, game.menuCursor);
      pressTo(FIRE, 9);
   }

   @Test
   public void statPointRaisesMaxHpAndHp() throws Exception {
      pressTo(ZERO, 10);
      game.statPoints = 1;
      int maxHp = game.baseMaxHp, hp = game.health[0];
      press(FIRE);
      assertEquals(maxHp + 8, game.baseMaxHp);
      assertEquals(hp + 8, game.health[0]);
      assertEquals(0, game.statPoints);
      press(FIRE);
      assertEquals("no point left to spend", maxHp + 8, game.baseMaxHp);
   }

   @Test
   public void screensFormARingLeftOnlyFromTheQuestList() throws Exception {
      pressTo(ZERO, 10);
      pressTo(PREVIOUS, 14);
      pressTo(NEXT, 10);
      pressTo(NEXT, 11);
      pressTo(NEXT, 12);
      pressTo(NEXT, 13);
      assertTrue(game.questCount > 0);
      press(FIRE);
      assertEquals(1, game.subMode);
      press(NEXT);
      assertEquals("no ring move from a detail page", 13, game.screenMode);
      press(BACK);
      assertEquals(0, game.subMode);
   }

   @Test
   public void healAndManaItemsRestoreAndAreUsedUp() throws Exception {
      game.health[0] = 10;
      game.mp = 10;
      itemGrid(0, 1);
      press(FIRE);
      // Items 0 and 1 each add 30% of the maximum, rounded down: a maximum of 88 would lift 10 to
      // 36.
      assertEquals(10 + game.getMaxHp() * 3 / 10, game.health[0]);
      assertEquals(0, game.inventory[0]);
      // With item 0 used up the filtered list shifts, so cursor 0 now holds item 1 and the next
      // FIRE drinks it.
      assertEquals(1, game.filteredIds[0]);
      press(FIRE);
      assertEquals(10 + game.maxMp * 3 / 10, game.mp);
      assertEquals(0, game.inventory[1]);
   }

   @Test
   public void statItemRaisesTheChosenEquipment() throws Exception {
      int maxHp = game.getMaxHp(), stat = game.equipStats[1][0];
      itemGrid(29);
      press(FIRE);
      assertEquals(1, game.subMode);
      press(DOWN);
      press(FIRE);
      assertEquals(stat + 1, game.equipStats[1][0]);
      assertEquals(maxHp + 1, game.getMaxHp());
      assertEquals(0, game.inventory[29]);
   }

   @Test
   public void teleportItemOpensTheTeleportScreen() throws Exception {
      itemGrid(34);
      pressTo(FIRE, 34);
      assertEquals("spent only on leaving", 1, game.inventory[34]);
   }

   @Test
   public void itemGridScrollsByRows() throws Exception {
      itemGrid(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
      // The grid has five items a row: three DOWNs from 0 reach item 15 and scroll the top to the
      // second row, index 5.
      press(DOWN, 3);
      assertEquals(15, game.menuCursor);
      assertEquals(5, game.scrollTop);
      press(RIGHT, 5);
      assertEquals("no item past the last", 19, game.menuCursor);
      press(DOWN);
      assertEquals(19, game.menuCursor);
      press(UP, 3);
      assertEquals(4, game.menuCursor);
      assertEquals(0, game.scrollTop);
   }

   @Test
   public void leavingUnsavedAsksFirst() throws Exception {
      pressTo(SOFT_LEFT, 20);
      press(UP);
      press(FIRE);
      assertEquals(5, game.messageKind);
      // Code 50 is '2'; 49 below is '1', which confirms leaving and opens the main menu.
      press(50);
      assertEquals("'2' only closes the prompt", 20, game.screenMode);
      assertEquals(0, game.messageKind);
      press(FIRE);
      pressTo(49, 3);
   }
}
