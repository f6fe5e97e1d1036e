/*
 * Opens the settings screen from the main menu and checks its three rows: game speed, sound and
 * cursorCol. It also checks their stored record and that the menu music follows the sound switch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assume.assumeNotNull;

import java.util.Arrays;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings screen (main menu entry 2) and its record in the RMS store. */
public class SettingsTest extends Phone {
   @BeforeClass
   public static void menu() throws Exception {
      start();
      key(FIRE);
   }

   static void openSettings() throws Exception {
      assertEquals(3, game.screenMode);
      key(DOWN, 2);
      key(FIRE);
      assertEquals(6, game.screenMode);
   }

   @Test
   public void settingsAreSavedInRecordOneAndReadBack() throws Exception {
      openSettings();
      // LEFT three times pins the speed at 1, so one RIGHT gives 2 whatever the start.
      key(LEFT, 3);
      key(RIGHT);
      key(DOWN);
      key(RIGHT);
      int sound = game.soundOn;
      key(DOWN);
      key(LEFT, 3);
      key(-7);
      assertEquals(3, game.screenMode);
      RecordStore store = RecordStore.openRecordStore("salvat", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      // Leaving with -7 writes record 1, whose first bytes are speed, sound, cursorCol and a
      // fourth byte of 1.
      assertArrayEquals(new byte[] {2, (byte) sound, 1, 1}, Arrays.copyOf(record, 4));
      game.gameSpeed = 3;
      game.soundOn = 1 - sound;
      game.cursorCol = 3;
      // loadSettings must bring the stored values back over the changed fields.
      game.loadSettings();
      assertEquals(2, game.gameSpeed);
      assertEquals(sound, game.soundOn);
      assertEquals(1, game.cursorCol);
   }

   @Test
   public void valuesStopAtTheEndsAndRowsWrap() throws Exception {
      openSettings();
      key(RIGHT, 3);
      assertEquals(3, game.gameSpeed);
      key(LEFT, 3);
      assertEquals(1, game.gameSpeed);
      // UP from row 0 wraps to row 2, and DOWN from it wraps back to 0; values clamp at 1 and 3
      // instead.
      key(UP);
      assertEquals(2, game.menuCursor);
      key(RIGHT, 3);
      assertEquals(3, game.cursorCol);
      key(DOWN);
      assertEquals(0, game.menuCursor);
      key(-7);
   }

   @Test
   public void soundSwitchStopsAndPlaysTheMenuMusic() throws Exception {
      // The test is skipped when no menu music player exists.
      assumeNotNull(game.players[0]);
      for (int on = 0; on < 2; on++) {
         openSettings();
         key(DOWN);
         // RIGHT flips the sound only when it differs, so each pass sets it to the wanted value.
         if (game.soundOn != on) {
            key(RIGHT);
         }
         key(-7);
         assertEquals(on, game.soundOn);
         if (on == 1) {
            assertEquals(Player.STARTED, game.players[0].getState());
         } else {
            assertNotEquals(Player.STARTED, game.players[0].getState());
         }
      }
   }
}
