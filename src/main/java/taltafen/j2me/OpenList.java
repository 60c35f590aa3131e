package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Panel used to select the dictionary file
 * to open.
 */
public class OpenList extends List implements CommandListener{

  private Preferences preferences;
  private IOReader reader;

  private Command okCommand, cancelCommand;

  public OpenList(Preferences preferences, IOReader reader){
    // The IOReader is given
    // in order to reload it
    // on the chosen file.
    super(preferences.getTrans("Open"),List.IMPLICIT,preferences.getOpenFiles(), null);
    this.preferences = preferences;
    this.reader = reader;

    cancelCommand = new Command(preferences.getTrans("Cancel"), Command.CANCEL,2);
    okCommand = new Command("OK", Command.OK,1);
    this.addCommand(cancelCommand );
    this.addCommand(okCommand );

    // The list opens on the stored file; getOpenFile() must be a valid index into getOpenFiles().
    this.setSelectedIndex(preferences.getOpenFile(),true);
    this.setCommandListener(this);

    this.preferences.getDisplay().setCurrent(this);
  }

  /** Call back on command */
  public void commandAction(Command comm, Displayable d) {
    // In an IMPLICIT list, selecting an item sends List.SELECT_COMMAND, so OK and select both open
    // the highlighted file. Only Cancel keeps the current one.
    if(comm != cancelCommand){
      this.preferences.setOpenFile(this.getSelectedIndex());
      // Entries of the old file are no longer valid.
      reader.cache.clear();
      reader.refreshAll();
    }
    // Both paths go back to the main panel.
    this.preferences.getDisplay().setCurrent(this.preferences.getMainPanel());
  }
}
