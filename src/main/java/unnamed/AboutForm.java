/*
 * Builds a read-only form of credit text separated by vertical spacers, and hands control back to
 * the calendar screen when its command fires. The version line is read from the MIDlet's
 * application properties when the form is constructed. The only state kept is the screen to return
 * to.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;

/**
 * Form displaying the credits of this program
 *
 * 
 */
public final class AboutForm extends Form implements CommandListener {

	private JewishCalendarScreen controller;
	
	/**
	 * Everything is appended once, in display order. If the "MIDlet-Version" property is absent,
	 * getAppProperty returns null and string concatenation shows the text "null".
	 */
	public AboutForm(JewishCalendarScreen controller, MainMIDLet midlet) {
		super("אודות");
		this.controller = controller;
		
		append("תפילון\n");
		// A Spacer with minimum width 1 and height 20 only adds a vertical gap between text
		// blocks. The later spacers use heights 30 and 5 for larger or tighter gaps.
		append(new Spacer(1, 20));
		append("\nגרסה " + midlet.getAppProperty("MIDlet-Version") + "\n");
		
		append("© כל הזכויות שמורות לפלוני אלמוני \n");		
		append("support@app.example\n");		
		append("http://www.app.example\n");
		
		append(new Spacer(1, 20));
		
				
		append("\nניתן להפיץ תוכנה זו באופן חופשי, כל עוד לא נגבית כל עמלה שהיא בעבורה. התוכנה היא חינמית ואיני דורש שום כסף עבורה. אם הרגשת שתוכנה זו הייתה שימושית, אתה יכול לשלוח לי סכום כסף שאתה מרגיש שהוא הוגן.\n");
		append(new Spacer(1, 30));
		
		append("\nהתוכנה מוקדשת לעילוי נשמת\n");
		append(new Spacer(1, 5));
		append("\nפלוני בן פלונית ז\"ל לבית אלמוני, נפטר כ\"ד באלול תשנ\"ט\n");
		append("\nופלונית בת אלמונית ז\"ל לבית אלמוני, נפטרה ט\"ו בטבת תש\"ס\n");
		append(new Spacer(1, 5));
		append("\nת.נ.צ.ב.ה\n");
		
		append(new Spacer(1, 30));

		append("\nתודות\n");
		append(new Spacer(1, 5));
		append("\nתודה רבה לחברת OpenApp (http://www.openapp.co.il) המאפשרת את קיום אתר תפילון.\n");
		
		append("ראובן אלמוני\n");
		append("שמעון אלמוני\n");
		append("לוי אלמוני\n");
		append("יהודה אלמוני\n");
		append("יששכר אלמוני\n");
		append("אתר דעת\n");
		append("eBirkon\n");
		append("מכון ממרא\n");
							
		// This is the form's only command, and the next line registers the form itself as its
		// listener.
		addCommand(new Command("חזור", Command.BACK, 0));
		setCommandListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable disp) {
		// Every command received returns to the calendar screen's menu. With only the back command
		// added, that command is the one that reaches here.
		controller.refreshMenu();
	}
}
