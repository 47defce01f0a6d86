import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BouncingBallMIDlet extends MIDlet {
  private MenuScreen menu = null;

  //Create the menu on the first start and show it.
  public final void startApp() {
    Display display = Display.getDisplay(this);
    if (menu == null) {
      menu = new MenuScreen(this, display);
    }
    display.setCurrent(menu);
  }

  public final void pauseApp() { }

  public final void destroyApp(boolean unconditional) { }
}
