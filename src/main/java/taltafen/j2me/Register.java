/*
 * Builds a form with two text lines and an OK command, and shows itself from the constructor. Any
 * command returns the display to the main panel taken from Preferences.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * "Register" panel for ME.
 */
public class Register extends Form implements CommandListener{

  private Preferences preferences;
  private Command okCommand;

  public Register(Preferences preferences){
    super(preferences.getTrans("Register"));
    this.preferences = preferences;

    this.append(new StringItem(null,"TaltaFenME v 2.2.\n"));
    this.append(new StringItem(null,"Register at http://www.dictionary-app.example/mobile/\n"));

    okCommand = new Command("OK", Command.OK,1);
    this.addCommand(okCommand);
    // The form is its own listener. OK is its only command, so every commandAction call restores
    // the main panel.
    this.setCommandListener(this);
    this.preferences.getDisplay().setCurrent(this);
  }

  /**
   * The single command closes the panel.
   */
  public void commandAction(Command c, Displayable d) {
    this.preferences.getDisplay().setCurrent(this.preferences.getMainPanel());
  }
}
