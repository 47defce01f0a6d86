/*
 * Builds the settings form and acts on its commands. Preview passes the raw field strings to a new
 * BouncingBallCanvas and clears active. Start stores the parsed settings, sets active, sends the
 * app to the background and schedules a GameStartTask that shows the ball screen three seconds
 * later. Exit cancels that timer and ends the MIDlet. An exception from building the canvas or
 * from saving becomes an error alert over the menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends Form implements CommandListener {

  boolean active = false; //Whether a key on the ball screen launches it again

  //Settings, starting with the ball screen's defaults
  private ChoiceGroup grids = new ChoiceGroup("Grid", Choice.MULTIPLE,
    new String[] {"Horizontal", "Vertical"}, null);
  /**
   * ANY rather than NUMERIC so hex letters can be typed; nothing checks these values until Preview
   * or Start.
   */
  private TextField bgColor = new TextField("Background color", "000000", 6, TextField.ANY);
  private TextField ballColor = new TextField("Ball color", "ffffff", 6, TextField.ANY);
  private TextField hGridColor = new TextField("Horizontal grid color", "00ff00", 6, TextField.ANY);
  private TextField vGridColor = new TextField("Vertical grid color", "00ff00", 6, TextField.ANY);
  private TextField ballSize = new TextField("Ball size", "15", 3, TextField.NUMERIC);
  private TextField speed = new TextField("Speed", "3", 3, TextField.NUMERIC);

  Command previewCommand = new Command("Preview", Command.SCREEN, 1);
  Command startCommand = new Command("Start", Command.SCREEN, 2);
  Command exitCommand = new Command("Exit", Command.EXIT, 3);

  private MIDlet midlet = null;
  private Display display = null;
  private Timer timer = new Timer(); //Brings the ball screen back after a delay

  public MenuScreen(MIDlet m, Display d) {
    super("Bouncing Ball");
    midlet = m;
    display = d;
    append(grids);
    append(bgColor);
    append(ballColor);
    append(hGridColor);
    append(vGridColor);
    append(ballSize);
    append(speed);
    addCommand(previewCommand);
    addCommand(startCommand);
    addCommand(exitCommand);
    setCommandListener(this);
  }

  public final void setActive(boolean a) {
    active = a;
  }

  //Show the ball screen, loaded from the stored settings, after a delay.
  public final void launch() {
    // Every Start schedules one more one-shot task on this single Timer.
    timer.schedule(new GameStartTask(display, this), 3000);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      // Cancelled first so a launch still waiting does not fire after the MIDlet ends.
      timer.cancel();
      midlet.notifyDestroyed();
      return;
    }
    try {
      if (c == previewCommand) {
        BouncingBallCanvas canvas = new BouncingBallCanvas(this, display,
          grids.isSelected(0), grids.isSelected(1), bgColor.getString(),
          ballColor.getString(), hGridColor.getString(), vGridColor.getString(),
          ballSize.getString(), speed.getString());
        // Cleared so a key on the preview returns to the menu rather than relaunching.
        setActive(false);
        display.setCurrent(canvas);
      }
      else if (c == startCommand) {
        save();
        setActive(true);
        // Under MIDP a null screen asks for the application to go to the background.
        display.setCurrent(null);
        launch();
      }
    }
    catch (Exception e) {
      //A value that does not parse: stay on the menu and say so.
      display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR), this);
    }
  }

  //Store the settings as the one record of "SavedSettings", in the layout
  //that BouncingBallCanvas reads; every value is parsed before anything is written.
  private void save() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // Two grid booleans come first, then six strings in this order, with the ball colour before
    // the background, unlike the form.
    dos.writeBoolean(grids.isSelected(0));
    dos.writeBoolean(grids.isSelected(1));
    // hex parses in the given radix, then prints base 16: 0000ff becomes ff with its leading zeros
    // dropped, and a size of 15 read in radix 10 is stored as f.
    dos.writeUTF(hex(ballColor, 16));
    dos.writeUTF(hex(bgColor, 16));
    dos.writeUTF(hex(hGridColor, 16));
    dos.writeUTF(hex(vGridColor, 16));
    dos.writeUTF(hex(ballSize, 10));
    dos.writeUTF(hex(speed, 10));
    byte[] data = bos.toByteArray();
    // Opened only after every field has parsed, so a bad value leaves the stored record untouched.
    RecordStore rs = RecordStore.openRecordStore("SavedSettings", true);
    if (rs.getNumRecords() == 0) {
      rs.addRecord(data, 0, data.length);
    }
    else {
      // Overwrites record ID 1, keeping the store at one record.
      rs.setRecord(1, data, 0, data.length);
    }
    rs.closeRecordStore();
  }

  private static String hex(TextField field, int radix) {
    return Integer.toString(Integer.parseInt(field.getString(), radix), 16);
  }
}
