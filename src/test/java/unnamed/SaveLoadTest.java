/*
 * Starts a new game and saves it with changed gold, items and quest state, then scrambles those
 * fields. It then loads the slot back and compares each field; an empty slot must be refused. load
 * drives any screen to the main menu and picks a load screen entry, entry 0 being the new game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Save (state 27) writes slot 2 into the store "salvat"; the load screen (state 4) reads it back. */
public class SaveLoadTest extends Phone {
   @BeforeClass
   public static void launch() throws Exception {
      start();
   }

   /** From the title or play to the main menu, then the load screen entry, and confirm. */
   static void load(int slot) throws Exception {
      for (int i = 0; game.screenMode != 3; i++) {
         assertTrue(i < 10);
         if (game.screenMode == 9) {
            pressTo(-6, 20);
            press(UP);
         }
         // A messageKind 5 prompt asks before leaving unsaved play, and '1' (49) confirms it.
         press(game.messageKind == 5 ? 49 : FIRE);
      }
      pressTo(FIRE, 4);
      press(DOWN, slot);
      press(FIRE);
   }

   /**
    * Opens the store only if it already exists, and closes it even when the read fails.
    */
   static byte[] record(int id) throws Exception {
      RecordStore store = RecordStore.openRecordStore("salvat", false);
      try {
         return store.getRecord(id);
      } finally {
         store.closeRecordStore();
      }
   }

   @Test
   public void slotTwoSavedFirstIsLoadedBack() throws Exception {
      load(0);
      // Play is settled once the intro talk has set quest 0 to 3.
      for (int i = 0; game.screenMode != 9 || game.questStates[0] != 3; i++) {
         assertTrue("play not reached", i < 40);
         press(FIRE);
      }
      game.gold = 1234;
      game.inventory[3] = 7;
      game.questStates[1] = 2;
      int[] inventory = game.inventory.clone();
      int[] stats = game.equipStats[0].clone();
      short[] doors = game.doorTable[5].clone();
      int maxHp = game.baseMaxHp, map = game.mapId;
      pressTo(-6, 20);
      press(DOWN, 2);
      pressTo(FIRE, 27);
      press(DOWN);
      press(FIRE);
      assertEquals(3, game.messageKind);
      DataInputStream settings = new DataInputStream(new ByteArrayInputStream(record(1)));
      // Record 1 holds the settings: past 4 bytes and four ints comes slot 2's record id, 3.
      // Record 3 starts with the gold.
      settings.skipBytes(4 + 4 * 4);
      assertEquals("slot 2 record id", 3, settings.readInt());
      assertEquals(1234, new DataInputStream(new ByteArrayInputStream(record(3))).readInt());

      // These fields are scrambled after saving, so each assert below proves that the load
      // restored them.
      game.gold = 1;
      game.inventory[3] = 0;
      game.questStates[1] = 0;
      game.equipStats[0][1] += 9;
      game.doorTable[5][2] ^= 0x10;
      game.baseMaxHp = 1;
      game.mapId = 42;
      // Two -7 presses back out to the in-game menu, state 20, and UP wraps to its leave entry.
      press(-7);
      pressTo(-7, 20);
      press(UP);
      pressTo(FIRE, 3);
      assertEquals("saved, so no prompt", 0, game.messageKind);
      load(2);
      waitFor(() -> game.screenMode == 9);
      assertEquals(1234, game.gold);
      assertArrayEquals(inventory, game.inventory);
      assertEquals(2, game.questStates[1]);
      assertArrayEquals(stats, game.equipStats[0]);
      assertArrayEquals(doors, game.doorTable[5]);
      assertEquals(maxHp, game.baseMaxHp);
      assertEquals(map, game.mapId);
   }

   @Test
   public void emptySlotIsRefused() throws Exception {
      load(1);
      // An empty slot leaves the load screen open with message 3.
      assertEquals(4, game.screenMode);
      assertEquals(3, game.messageKind);
      press(FIRE);
      pressTo(-7, 3);
   }
}
