package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The memory pad (state 15) of map 22: event cell kind 1, parameter 0, at column 19, row 12. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryPadTest extends Phone {
   /**
    * Cell index in the 30-wide map: 12 × 30 + 19 = 379.
    */
   static final int PAD = 12 * 30 + 19;

   @BeforeClass
   public static void toPad() throws Exception {
      newGame();
      // travel skill 25 at level 2: world map, region of map 22, then the tile of the pad
      openMap(2);
      press(35);
      press(LEFT);
      press(FIRE);
      assertEquals(22, game.mapId);
      press(RIGHT, 7);
      press(DOWN, 5);
      press(FIRE);
   }

   /** Acts on the pad and waits until it takes keys. */
   static void openPad() throws Exception {
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      press(FIRE);
      assertEquals(15, game.screenMode);
      // menuCursor 1 marks the pad as taking keys.
      waitFor(() -> game.menuCursor == 1);
   }

   /**
    * Pad digits 0..9 map to keys '0'..'9' (48..57), 10 maps to '*', and 11 to '#'.
    */
   static int keyCode(int digit) {
      return digit == 10 ? 42 : digit == 11 ? 35 : 48 + digit;
   }

   @Test
   public void a_wrongKeyEndsThePadWithoutReward() throws Exception {
      openPad();
      // Slot 8 holds the digit count, 3.
      assertEquals(3, game.codeDigits[8]);
      // One past the first digit, mod 12, can never match it.
      press(keyCode((game.codeDigits[0] + 1) % 12));
      waitFor(() -> game.screenMode == 9);
      // After a failure the cell keeps kind 1, parameter 0 (1 << 12).
      assertEquals(0x1000, game.eventMap[PAD]);
   }

   @Test
   public void b_theShownCodeOpensTheBridge() throws Exception {
      openPad();
      int[] code = {game.codeDigits[0], game.codeDigits[1], game.codeDigits[2]};
      for (int digit : code) {
         press(keyCode(digit));
         // menuCursor is 2 while a digit is being taken. The next digit waits for that to pass.
         waitFor(() -> game.menuCursor != 2);
      }
      assertEquals(3, game.inputDigits[8]);
      waitFor(() -> game.screenMode == 9);
      // Solved: the cell is cleared, and columns 20..22 of the row below become tile 62.
      assertEquals(0, game.eventMap[PAD]);
      for (int i = 1; i <= 3; i++) {
         assertEquals(62, game.mapTiles[PAD + 30 + i]);
      }
   }
}
