import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class BouncingBallCanvas extends GameCanvas implements Runnable {

  private int width = 0;  //Canvas width
  private int height = 0; //Canvas height

  private int bgColor = 0x000000;         //Background color
  private int ballColor = 0xffffff;       //Ball color
  private int hGridColor = 0x00ff00;      //Horizontal grid color
  private int vGridColor = 0x00ff00;      //Vertical grid color

  private int ballSize = 15;

  private double ballX = 0.0; //Ball top-left point abscissa
  private double ballY = 0.0; //Ball top-left point ordinate
  private int speed = 3;      //Ball speed
  private double dx = 2.0;    //Ball speed on x axis
  private double dy = 2.0;    //Ball speed on y axis

  private boolean showHGrid = false;  //Determines whether to display the
                                      //horizontal grid
  private boolean showVGrid = false;  //Determines whether to display the
                                      //vertical grid

  private Image backBuffer = null;      //Back buffer
  private Graphics bufferGraphics = null; //Back buffer graphics

  private volatile Thread animThread = null;   //Animation thread
  private Random random = null;       //Ball direction changes are random

  private MenuScreen menu = null;
  private Display display = null;

  //Constructor, loads the settings from the record store
  public BouncingBallCanvas(Display d, MenuScreen m) {
    super(false);
    display = d;
    menu = m;
    //Load stored preferences.
    RecordStore rs = null;
    try {
      rs =  RecordStore.openRecordStore("SavedSettings", true);
      //If there are previously stored settings
      if (rs.getNumRecords() == 1) {
        byte[] data = rs.getRecord(1);
        DataInputStream dis =
          new DataInputStream(new ByteArrayInputStream(data));
        // The read order must match the stored layout: two grid flags, then hex strings for ball,
        // background, horizontal grid and vertical grid colors, ball size and speed.
        showHGrid = dis.readBoolean();
        showVGrid = dis.readBoolean();
        // If a later read fails, the values already read are kept.
        ballColor = Integer.parseInt(dis.readUTF(), 16);
        bgColor = Integer.parseInt(dis.readUTF(), 16);
        hGridColor = Integer.parseInt(dis.readUTF(), 16);
        vGridColor = Integer.parseInt(dis.readUTF(), 16);
        ballSize = Integer.parseInt(dis.readUTF(), 16);
        speed = Integer.parseInt(dis.readUTF(), 16);
        dis.close();
      }
    }
    catch (Exception e) {
      //If you couldn't load saved settings for some reason,
      //proceed anyway.
      e.printStackTrace();
    }
    finally {
      try {
        if (rs != null) rs.closeRecordStore();
      }
      catch (Exception e) { }
    }
    setFullScreenMode(true);
    random = new Random();
    // The ball color is set once on the canvas buffer because run only fills the ball with it.
    bufferGraphics = getGraphics();
    bufferGraphics.setColor(ballColor);
    System.gc();
  }

  //Constructor, takes the settings as arguments
  public BouncingBallCanvas(MenuScreen m, Display d, boolean hgridVisible,
    boolean vgridVisible, String newBgColor, String newBallColor,
    String newHgridColor, String newVgridColor, String newBallSize,
    String newSpeed) {
    super(false);
    menu = m;
    display = d;
    showHGrid = hgridVisible;
    showVGrid = vgridVisible;
    bgColor = Integer.parseInt(newBgColor, 16);
    ballColor = Integer.parseInt(newBallColor, 16);
    hGridColor = Integer.parseInt(newHgridColor, 16);
    vGridColor = Integer.parseInt(newVgridColor, 16);
    // Unlike the colors, size and speed are parsed as decimal here.
    ballSize = Integer.parseInt(newBallSize);
    speed = Integer.parseInt(newSpeed);
    setFullScreenMode(true);
    random = new Random();
    bufferGraphics = getGraphics();
    bufferGraphics.setColor(ballColor);
    System.gc();
  }

  //When a size change occurs, redraw the back buffer.
  protected final void sizeChanged(int w, int h) {
    width = w;
    height = h;
    backBuffer = Image.createImage(w, h);
    // A separate Graphics leaves the ball color on bufferGraphics unchanged.
    Graphics tGraphics = backBuffer.getGraphics();
    tGraphics.setColor(bgColor);
    tGraphics.fillRect(0, 0, w, h); //Fill background color
    if (showHGrid) {
      tGraphics.setColor(hGridColor);
      //Draw horizontal grid
      for (int i = 0; i < getHeight(); i++) {
        // Grid lines are 10 pixels apart, at 0, 10, 20 and so on.
        tGraphics.drawLine(0, i * 10, width, i * 10);
      }
    }
    if (showVGrid) {
      tGraphics.setColor(vGridColor);
      //Draw vertical lines
      for (int i = 0; i < getWidth(); i++) {
        tGraphics.drawLine(i * 10, 0, i * 10, height);
      }
    }
  }

  //Respond to key presses; the pound key switches to the menu.
  public final void keyPressed(int keyCode) {
    if((menu.active) && (keyCode == KEY_POUND)) {
      menu.setActive(false);
      display.setCurrent(menu);
    }
    else if(menu.active) {
      display.setCurrent(null);
      menu.launch();
    }
    else {
      display.setCurrent(menu);
    }
    System.gc();
  }

  //Build the back buffer for the current size (MicroEmulator calls sizeChanged
  //only on a resize) and launch the animation thread when switching to the application.
  public final void showNotify() {
    sizeChanged(getWidth(), getHeight());
    animThread = new Thread(this);
    animThread.start();
  }

  //Stop animThread when the application loses focus.
  public final void hideNotify() {
    // Clearing the reference ends run after its current frame.
    animThread = null;
  }

  //On each iteration of the cycle, pause to prevent the ball from moving too
  //fast
  public final void run() {
    // Any older thread stops once showNotify replaces animThread with a new one.
    while(animThread == Thread.currentThread()){
      try {
        Thread.sleep(10);
      }
      catch(InterruptedException ex) { }
      //Calculate the new ball position
      ballX = ballX + dx;
      ballY = ballY + dy;
      //If the ball "touches" the wall, reverse its speed on the corresponding
      //axis and change its speed in both axes, choosing its new direction
      //randomly.
      if(((int) ballX <= 0)) {
        dx = speed * Math.cos(Math.toRadians(random.nextInt(90)));
        dy = speed * Math.sin(Math.toRadians(random.nextInt(360)));
      }
      else if(((int)ballX + ballSize >= width)) {
        // The negated cosine keeps dx pointing away from the right wall.
        dx = -speed * Math.cos(Math.toRadians(random.nextInt(90)));
        dy = speed * Math.sin(Math.toRadians(random.nextInt(360)));
      }
      else if(((int)ballY <= 0)) {
        dx = speed * Math.cos(Math.toRadians(random.nextInt(360)));
        // The sine of 0–89 degrees is never negative, so the ball moves down from the top; 0
        // degrees gives dy 0.
        dy = speed * Math.sin(Math.toRadians(random.nextInt(90)));
      }
      else if(((int)ballY + ballSize >= height)) {
        dx = speed * Math.cos(Math.toRadians(random.nextInt(360)));
        dy = -speed * Math.sin(Math.toRadians(random.nextInt(90)));
      }
      // Copying the background erases the previous ball before it is redrawn.
      bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      bufferGraphics.fillRect((int)ballX, (int)ballY, ballSize, ballSize); //Draw the ball
      flushGraphics(); //Display the image on the screen
    }
  }
}
