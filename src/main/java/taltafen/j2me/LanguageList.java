/*
 * Lists the interface languages, preselects the current one, and stores a new choice through the
 * preferences. Every command except Cancel saves the selected index. In this IMPLICIT list,
 * picking an item fires the list's select command, which also saves. All paths then return the
 * display to the main panel.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Panel for the choice of the language
 * of the user-interface.
 */
public class LanguageList extends List implements CommandListener{

  private Preferences preferences;

  private Command okCommand, cancelCommand;

  public LanguageList(Preferences preferences){
    super(preferences.getTrans("Languages"),List.IMPLICIT,preferences.getUILanguages(), null);
    this.preferences = preferences;

    cancelCommand = new Command(preferences.getTrans("Cancel"), Command.CANCEL,2);
    okCommand = new Command("OK", Command.OK,1);
    this.addCommand(cancelCommand );
    this.addCommand(okCommand );

    // Preselects the current interface language, so OK without moving keeps it.
    this.setSelectedIndex(preferences.getUILg(),true);
    this.setCommandListener(this);

    this.preferences.getDisplay().setCurrent(this);
  }

  /**
   * Handler of the two single commands.
   */
  public void commandAction(Command comm, Displayable d) {
    // The list's implicit select command is not cancelCommand, so it saves just as OK does.
    if(comm != cancelCommand){
      preferences.setUILg(this.getSelectedIndex());
    }
    this.preferences.getDisplay().setCurrent(this.preferences.getMainPanel());
  }
}
