/*
 * Starts the MIDlet in MicroEmulator's headless runtime, drives the menu by calling commandAction
 * directly and checks what the display shows. Screen changes happen on other threads, so shown
 * polls until the expected screen appears. assertBallMoves reads rendered pixels to check the
 * colours, grid, ball size and motion. The static display and menu are shared by all tests, and
 * each test ends by waiting for the menu to be shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//Runs the MIDlet in MicroEmulator's headless emulator, as a phone would start it.
public class BouncingBallTest {
  private static Display display;
  private static MenuScreen menu;

  @BeforeClass
  public static void startShowsTheMenu() throws Exception {
    // The system class loader makes the emulator use the same MenuScreen and canvas classes the
    // test casts to.
    Headless.main(new String[] {"--appclassloader", "system", "BouncingBallMIDlet"});
    display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    menu = (MenuScreen) shown(MenuScreen.class, null);
  }

  @Test
  public void previewDrawsTheFormAndAKeyReturns() throws Exception {
    fill(true, true, "0000ff", "ffff00", "ff0000", "00ff00", "12", "4");
    menu.commandAction(menu.previewCommand, menu);
    BouncingBallCanvas canvas = (BouncingBallCanvas) shown(BouncingBallCanvas.class, null);
    assertFalse(menu.active);
    assertBallMoves(canvas, 0x0000ff, 0xffff00, 0xff0000, 0x00ff00, 12);
    // Key code 49 is the 1 key; with active false it leads back to the menu.
    canvas.keyPressed(49);
    shown(MenuScreen.class, null);
  }

  @Test
  public void startStoresTheSettingsAndTheBallScreenComesBack() throws Exception {
    fill(true, false, "000080", "ff00ff", "00ffff", "ff0000", "20", "3");
    menu.commandAction(menu.startCommand, menu);
    assertTrue(menu.active);
    BouncingBallCanvas canvas = (BouncingBallCanvas) shown(BouncingBallCanvas.class, null);
    // The vertical grid is off, so -1 means no vertical lines are expected.
    assertBallMoves(canvas, 0x000080, 0xff00ff, 0x00ffff, -1, 20);
    canvas.keyPressed(49);
    // With active set, a key brings up a new canvas, so the old one is excluded; 35 is the # key,
    // which returns to the menu and clears active.
    canvas = (BouncingBallCanvas) shown(BouncingBallCanvas.class, canvas);
    canvas.keyPressed(35);
    shown(MenuScreen.class, null);
    assertFalse(menu.active);
  }

  @Test
  public void anInvalidValueKeepsTheMenuAndSavesNothing() throws Exception {
    byte[] before = stored();
    // The empty ball size makes both Preview and Start fail.
    fill(false, false, "000000", "ffffff", "00ff00", "00ff00", "", "3");
    menu.commandAction(menu.previewCommand, menu);
    assertTrue(display.getCurrent() instanceof Alert);
    display.setCurrent(menu);
    shown(MenuScreen.class, null);
    menu.commandAction(menu.startCommand, menu);
    assertTrue(display.getCurrent() instanceof Alert);
    // Equal bytes, or null for both when no record exists, show that save wrote nothing.
    assertArrayEquals(before, stored());
    display.setCurrent(menu);
    shown(MenuScreen.class, null);
  }

  @Test
  public void noOrDamagedRecordKeepsTheDefaults() throws Exception {
    // Opened first so the store exists and the delete does not throw for a missing store.
    RecordStore.openRecordStore("SavedSettings", true).closeRecordStore();
    RecordStore.deleteRecordStore("SavedSettings");
    // Run directly instead of waiting for the menu's timer.
    new GameStartTask(display, menu).run();
    Displayable canvas = shown(BouncingBallCanvas.class, null);
    assertBallMoves(canvas, 0x000000, 0xffffff, -1, -1, 15);
    RecordStore.deleteRecordStore("SavedSettings"); //fails while the canvas holds the store open
    RecordStore rs = RecordStore.openRecordStore("SavedSettings", true);
    // A six-byte record unlike the layout save writes; the frame must still show the defaults.
    rs.addRecord(new byte[] {0, 0, 0, 2, 'z', 'z'}, 0, 6);
    rs.closeRecordStore();
    new GameStartTask(display, menu).run();
    assertBallMoves(shown(BouncingBallCanvas.class, canvas), 0x000000, 0xffffff, -1, -1, 15);
    RecordStore.deleteRecordStore("SavedSettings");
    display.setCurrent(menu);
    shown(MenuScreen.class, null);
  }

  private static void fill(boolean hGrid, boolean vGrid, String... fields) {
    ((ChoiceGroup) menu.get(0)).setSelectedFlags(new boolean[] {hGrid, vGrid});
    for (int i = 0; i < fields.length; i++) {
      ((TextField) menu.get(i + 1)).setString(fields[i]);
    }
  }

  private static byte[] stored() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("SavedSettings", true);
    byte[] data = rs.getNumRecords() == 1 ? rs.getRecord(1) : null;
    rs.closeRecordStore();
    return data;
  }

  //Waits until the display shows a screen of the given type other than the one given.
  private static Displayable shown(Class<?> type, Displayable old) throws InterruptedException {
    // 200 tries 50 ms apart give about ten seconds before failing.
    for (int i = 0; i < 200; i++) {
      Displayable d = display.getCurrent();
      if (type.isInstance(d) && d != old) {
        return d;
      }
      Thread.sleep(50);
    }
    throw new AssertionError(type.getName() + " is not shown");
  }

  //Checks two frames a moment apart: each shows the ball as a size x size block inside the
  //screen, on the background with a grid line every 10 pixels (a colour of -1: no grid).
  private static void assertBallMoves(Displayable canvas, int bg, int ball, int hColor,
      int vColor, int size) throws InterruptedException {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    Image image = Image.createImage(w, h);
    int[] rgb = new int[w * h];
    int[] corners = {-1, -1};
    for (int tries = 0; tries < 100 && corners[1] < 0; tries++, Thread.sleep(10)) {
      ((BouncingBallCanvas) canvas).paint(image.getGraphics());
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      int corner = -1;
      int count = 0;
      for (int i = 0; i < rgb.length; i++) {
        if ((rgb[i] & 0xffffff) == ball) {
          // The scan is row-major, so the first ball-coloured pixel is the block's top-left
          // corner.
          corner = corner < 0 ? i : corner;
          count++;
        }
      }
      int x0 = corner % w;
      int y0 = corner / w;
      //A frame caught while it is being drawn is passed over.
      if (corner < 0 || count != size * size || x0 + size > w || y0 + size > h
          || (rgb[corner + (size - 1) * (w + 1)] & 0xffffff) != ball) {
        // The last check reads the block's bottom-right pixel: for size 12 and width 240 that is
        // corner + 11 * 241 = corner + 2651.
        continue;
      }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // The vertical grid wins where x % 10 == 0, then the horizontal grid where y % 10 == 0,
          // else the background; pixels inside the ball are skipped.
          int expected = vColor >= 0 && x % 10 == 0 ? vColor : hColor >= 0 && y % 10 == 0 ? hColor : bg;
          if (x < x0 || x >= x0 + size || y < y0 || y >= y0 + size) {
            assertEquals("pixel " + x + "," + y, expected, rgb[y * w + x] & 0xffffff);
          }
        }
      }
      // The first complete frame fills slot 0 and the next fills slot 1, which ends the loop; the
      // 100 ms between them gives the ball time to move, and the final assertion checks the two
      // corners differ.
      corners[corners[0] < 0 ? 0 : 1] = corner;
      Thread.sleep(100);
    }
    assertTrue("the whole ball is not drawn twice", corners[1] >= 0);
    assertNotEquals(corners[0], corners[1]);
  }
}
