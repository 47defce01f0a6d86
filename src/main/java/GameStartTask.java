/*
 * Timer task that shows a new bouncing-ball canvas, built from the settings saved in the record
 * store.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class GameStartTask extends TimerTask {
  private Display display = null;
  private MenuScreen menu = null;

  public GameStartTask(Display d, MenuScreen m) {
    display = d;
    menu = m;
  }

  //Action, called by Timer.
  public final void run() {
    // Each run builds a fresh canvas, so stored settings are reread every time.
    display.setCurrent(new BouncingBallCanvas(display, menu));
  }
}
