package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * "About" panel for ME.
 */
public class About extends Form implements CommandListener{

  private Preferences preferences;
  private Command okCommand;

  public About(Preferences preferences){
    // The title is looked up through the preferences, while the body text stays fixed.
    super(preferences.getTrans("About"));
    this.preferences = preferences;

    this.append(new StringItem(null,"TaltaFenME v 2.2.\n"));
    this.append(new StringItem(null,"http://www.dictionary-app.example/mobile/\n"));
    this.append(new StringItem(null,"(c) Copyright 2003-2008.\n"));
    this.append(new StringItem(null,"Author: author@dictionary-app.example"));

    this.setTicker(new Ticker("Please, donate or buy the PC version."));
    okCommand = new Command("OK", Command.OK,1);
    this.addCommand(okCommand);
    this.setCommandListener(this);
    this.preferences.getDisplay().setCurrent(this);
  }

  /**
   * The single command closes the panel.
   */
  public void commandAction(Command c, Displayable d) {
    // Any command returns to the main panel, because OK is the only command added.
    this.preferences.getDisplay().setCurrent(this.preferences.getMainPanel());
  }
}
