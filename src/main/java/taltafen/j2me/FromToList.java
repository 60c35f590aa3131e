package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Panel used to select the language for
 * interrogation or translation.
 */
public class FromToList extends List implements CommandListener{

  /** Shows the language to translate from */
  public static final int FROM =  0;
  /** Shows the language to translate to */
  public static final int TO = 1;

  private Preferences preferences;
  private IOReader reader;
  private int direction;

  private Command okCommand, cancelCommand;

  /**
   * Both lists show the dictionary columns. direction picks the title and which preference the
   * choice updates.
   */
  public FromToList(int direction, Preferences preferences, IOReader reader){
    // The IOReader is given
    // in order to notify the reader
    // that the selected language
    // is going to change.
    super(direction==FROM?preferences.getTrans("From"):preferences.getTrans("To"),List.IMPLICIT,preferences.getColumns(), null);
    this.direction = direction;
    this.preferences = preferences;
    this.reader = reader;

    cancelCommand = new Command(preferences.getTrans("Cancel"), Command.CANCEL,2);
    okCommand = new Command("OK", Command.OK,1);
    this.addCommand(cancelCommand );
    this.addCommand(okCommand );

    // Preselects the current choice. The saved index has to be within the column list.
    this.setSelectedIndex(direction==FROM?preferences.getFrom():preferences.getTo(),true);
    this.setCommandListener(this);

    this.preferences.getDisplay().setCurrent(this);
  }

  /** Call back on command */
  public void commandAction(Command comm, Displayable d) {
    // In an IMPLICIT list, selecting an element fires the list's select command. It also lands
    // here and applies the choice like OK.
    if(comm != cancelCommand){
      int new_lg = this.getSelectedIndex();
      // The selected language for "From"
      // has changed...
      if(direction == FROM){
        this.preferences.setFrom(new_lg);
        // Only From needs a new sorted index table. To is read straight from each entry.
        reader.loadIndexes(this.preferences.getFrom());
      }
      // Selected "To" changed.
      else{
        this.preferences.setTo(new_lg);
      }
    }
    this.preferences.getDisplay().setCurrent(this.preferences.getMainPanel());
  }
}
