/*
 * Runs the dictionary MIDlet's main screen: a form with an input field labelled with the "from ->
 * to" language pair and a result line below it. Commands either translate the typed word through
 * the IOReader or open a sub-panel that takes over the display and later hands it back through the
 * preferences. startApp must run before any command, since it builds the preferences, reader, form
 * and field the handlers use. After a translation, updateNeighbours adds, updates or removes
 * button items for the words around the match, and tapping those items moves the reader and
 * refreshes them.
 */
package taltafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import taltafen.j2me.About;
import taltafen.j2me.FromToList;
import taltafen.j2me.IOReader;
import taltafen.j2me.LanguageList;
import taltafen.j2me.OpenList;
import taltafen.j2me.Preferences;
import taltafen.j2me.Register;

/**
 * Main User-Interface panel of TaltaFenME.
 * Specific to j2me platform.
 * Execution of the MIDlet starts here.
 */
public class TaltaFenME extends MIDlet implements CommandListener, ItemCommandListener{

  private Display display = Display.getDisplay(this);
  private Form mainForm;
  private Preferences preferences;
  private IOReader reader;

  /** Commands labels, translated through the preferences. */
  public static String[]
      commands_en = {"From", "To", "Languages", "About", "Register", "<->", "Translate", "Exit", "Open"};
  /**
   * Language column names from the preferences; a column index such as getFrom() or getTo()
   * selects an entry here, so stored indexes are checked against its length in startApp.
   */
  private String[] columns;

  private TextField languageField;
  /**
   * previousItem and nextItem are null whenever they are not on the form; updateNeighbours uses
   * that null to choose between creating, updating and deleting an item.
   */
  private StringItem resultItem, previousItem, nextItem;

  private Command swapCommand, translateCommand, translateAltCommand,
    shiftDownCommand, shiftUpCommand,
    fromCommand, toCommand, openCommand,
    languagesCommand,aboutCommand,registerCommand,exitCommand;

  /**
   * Needs preferences and mainForm to exist already, so it is only called from startApp after both
   * are built. Translate is added twice, as a BACK and a SCREEN command, and commandAction treats
   * both the same. Priorities 1 to 6, 30 and 40 set the menu order.
   */
  public void createMainCommands() {
    translateAltCommand = new Command(preferences.getTrans(commands_en[6]), Command.BACK, 1);
    mainForm.addCommand(translateAltCommand );

    translateCommand = new Command(preferences.getTrans(commands_en[6]), Command.SCREEN, 1);
    mainForm.addCommand(translateCommand );

    swapCommand = new Command(preferences.getTrans(commands_en[5]), Command.SCREEN, 2);
    mainForm.addCommand(swapCommand);

    fromCommand = new Command(preferences.getTrans(commands_en[0]), Command.SCREEN, 3);
    mainForm.addCommand(fromCommand );

    toCommand = new Command(preferences.getTrans(commands_en[1]), Command.SCREEN, 4);
    mainForm.addCommand(toCommand );

    openCommand = new Command(preferences.getTrans(commands_en[8]), Command.SCREEN, 5);
    mainForm.addCommand(openCommand );

    languagesCommand = new Command(preferences.getTrans(commands_en[2]), Command.SCREEN, 6);
    mainForm.addCommand(languagesCommand );

    aboutCommand = new Command(preferences.getTrans(commands_en[3]), Command.SCREEN, 30);
    mainForm.addCommand(aboutCommand );

    exitCommand = new Command(preferences.getTrans(commands_en[7]), Command.SCREEN, 40);
    mainForm.addCommand(exitCommand );
  }

  // Basic accessors
  public Display getDisplay(){ return display;}
  public Display getMainDisplay(){ return display; }
  public Displayable getMainPanel(){ return mainForm; }

  public void setLanguages(String lg){
    languageField.setLabel(lg);
  }

  public void startApp() {

    preferences = new Preferences(this);
    reader = new IOReader(preferences);
    mainForm = new Form("TaltaFenME - "+preferences.getTitle());
    columns = preferences.getColumns();
    languageField = new TextField("","",30,TextField.ANY);

    // Adapt languages if invalid
    if(preferences.getFrom() >(columns.length-1))
      preferences.setFrom(0);
    // A stored To index past the last column falls back to 1; with three columns, a stored 5
    // becomes 1.
    if(preferences.getTo() >(columns.length-1))
      preferences.setTo(1);

    // With From 0 and To 1 the label reads columns[0] + " -> " + columns[1].
    String lgLabel = columns[preferences.getFrom()]+" -> "+columns[preferences.getTo()];

    languageField.setLabel(lgLabel);
    mainForm.append(languageField);
    // languageField sits at form index 0 and resultItem at index 1; updateNeighbours relies on
    // these two fixed slots when it inserts at 2 and deletes at 2 or 3.
    resultItem = new StringItem(null," : ");
    mainForm.append(resultItem);

    createMainCommands();
    mainForm.setCommandListener(this);
    display.setCurrent(mainForm);
  }

  /**
   * This method tries to do minimal
   * updating on the "moving" panel
   * (thus, it probably won't redisplay
   * the whole mainForm)
   */
  private void updateNeighbours(){
    if(reader.getPreviousWord()!=null && previousItem == null){
      previousItem = new StringItem("", " < "+reader.getPreviousWord()+"\n", Item.BUTTON);
      previousItem.setItemCommandListener(this);
      previousItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_EXPAND);
      previousItem.setPreferredSize(mainForm.getWidth(),-1);
      // When nextItem is already shown, inserting at 2 keeps previous above next; otherwise
      // appending also lands at index 2.
      if(nextItem!=null)
        mainForm.insert(2,previousItem);
      else
        mainForm.append(previousItem);
      // As the default command, it makes selecting the item call commandAction(Command, Item).
      shiftDownCommand = new Command("Shift Down", Command.ITEM,1);
      previousItem.setDefaultCommand(shiftDownCommand);
    }
    else if(reader.getPreviousWord()!=null && previousItem != null){
      previousItem.setText(" < "+reader.getPreviousWord()+"\n");
    }
    else{
      if(previousItem!=null){
        previousItem.removeCommand(shiftDownCommand);
        // When present, previousItem is always at index 2.
        mainForm.delete(2);
        previousItem = null;
      }
    }
    if(reader.getNextWord()!=null && nextItem == null){
      nextItem = new StringItem("", " > "+reader.getNextWord(), Item.BUTTON);
      nextItem.setItemCommandListener(this);
      nextItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_EXPAND);
      nextItem.setPreferredSize(mainForm.getWidth(),-1);
      mainForm.append(nextItem);
      shiftUpCommand = new Command("Shift Up", Command.ITEM,1);
      nextItem.setDefaultCommand(shiftUpCommand);
    }
    else if(reader.getNextWord()!=null && nextItem != null){
      nextItem.setText(" > "+reader.getNextWord());
    }
    else{
      if(nextItem!=null){
        nextItem.removeCommand(shiftUpCommand);
        // The previous-word branch has already run, so next is at 3 when previousItem remains and
        // at 2 when it was just removed or never shown.
        mainForm.delete(previousItem==null?2:3);
        nextItem = null;
      }
    }
  }

  public void pauseApp() {
    preferences = null;
    reader = null;
    previousItem = null;
    nextItem = null;
  }

  public void destroyApp(boolean unconditional) {
    preferences = null;
    reader = null;
    previousItem = null;
    nextItem = null;
  }

  /**
   * Commands handler
   */
  public void commandAction(Command comm, Displayable d) {
    // Swap languages
    if(comm == swapCommand ){

      // Swap values
      int tmp = preferences.getFrom();
      preferences.setFrom(preferences.getTo());
      preferences.setTo(tmp);
      // Reset labels
      String[] columns = preferences.getColumns();
      // Shadows the columns field and re-reads the names, then swaps the label order to match the
      // swapped indexes.
      String lgLabel = columns[preferences.getFrom()]+" -> "+columns[preferences.getTo()];
      languageField.setLabel(lgLabel);
      // Only the indexes of the new "From" language are reloaded.
      reader.loadIndexes(preferences.getFrom());
    }

    // Search for translation
    if(comm == translateCommand  || comm == translateAltCommand  ){
      // A placeholder is shown first because findWord can block while the index and position data
      // are still loading.
      resultItem.setText(": -*-*-");
      String result = reader.findWord(languageField.getString());
      resultItem.setText(": "+result+"\n");
      // findWord has just set the reader's previous and next words, which this call turns into
      // items.
      updateNeighbours();
    }

    // "From"
    if(comm == fromCommand){
      // FromToList makes itself the current screen in its constructor and returns to the main
      // panel from its own commands, so no reference is kept here.
      new FromToList(FromToList.FROM,preferences,reader);
    }
    // "To"
    if(comm == toCommand){
      new FromToList(FromToList.TO,preferences,reader);
    }
    // "Open"
    if(comm == openCommand){
      new OpenList(preferences,reader);
    }
    // "Languages"
    if(comm == languagesCommand){
      new LanguageList(preferences);
    }

    // "About"
    if(comm == aboutCommand){
      new About(preferences);
    }
    if(comm == registerCommand){
      new Register(preferences);
    }
    if(comm == exitCommand){
      // destroyApp releases the references, and notifyDestroyed then tells the platform the MIDlet
      // has finished.
      destroyApp(false);
      notifyDestroyed();
    }
  }

  /**
   * Commands handler for small panels between words.
   */
  public void commandAction(Command c, Item item) {
    // previousItem shifts the reader backward and nextItem forward; the items are then rebuilt
    // from the reader's new neighbours.
    if(item == previousItem){
      reader.shiftWord(true);
      updateNeighbours();
    }
    if(item == nextItem){
      reader.shiftWord(false);
      updateNeighbours();
    }
  }
}
