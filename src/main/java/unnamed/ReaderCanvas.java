package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a text resource of this package (read by app.readResourceText in the platform encoding;
 * the shipped texts are UTF-8) right to left, line by line, in the app's letter images; the keys
 * scroll (up/down: a line, left/right: a page on/back), Back returns to the menu.
 *
 * Markup (none of these characters is a letter image; '\r' is dropped):
 *   {N text}   text only on days whose flag bit N is set (currentFlags() >> N & 1), e.g.
 *              0 Rosh Chodesh, 3 Chanukah, 4 Purim, 5 Sukkot, 10 Morid HaTal, 11 Mashiv HaRuach,
 *              12 Vesen Bracha, 13 Vesen Tal uMatar, 17 Omer, 19 Tachanun, 20 Tachanun at Mincha,
 *              29 Hallel, 30 full Hallel, 35 Musaf
 *   {!N text}  text only on days whose bit N is clear
 *   {d text}   text only when the sick people's prayer is on; {v text} only when Vaanenu is on
 *              (sections nest; the condition ends at the first space, which is dropped)
 *   $o $c $s   the day of the Omer, of Chanukah, of Sukkot, in Hebrew numerals
 *   $n         the sick people's names (characters without a letter image are left out)
 *   #          at the start of a line: heading or instruction, in koteretColor
 *   @          at the start of a line: special text, in specialColor
 */
public final class ReaderCanvas extends Canvas implements CommandListener
{
	private JewishCalendarScreen app;
	private Command backCommand = new Command("חזור", Command.BACK, 0);
	private Vector paragraphs = new Vector();
	/**
	 * lines and colors run in parallel. colors[i] is the colour of lines[i], and null means black.
	 */
	Vector lines = new Vector();
	Vector colors = new Vector();
	/**
	 * The width the lines were wrapped for. paint wraps again when getWidth() differs.
	 */
	private int wrappedWidth = -1;
	/**
	 * Index of the first line shown, kept within 0..lines.size()-page by keyPressed.
	 */
	int top;

	public ReaderCanvas(String name, JewishCalendarScreen app)
	{
		this.app = app;
		setFullScreenMode(app.fullScreen);
		addCommand(backCommand);
		setCommandListener(this);

		String text = app.readResourceText(name);
		long flags = app.currentFlags();
		StringBuffer out = new StringBuffer();
		int skip = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '{')
			{
				// Every '{' needs a later space, which ends the condition. Otherwise end is -1 and
				// substring throws.
				int end = text.indexOf(' ', i);
				String cond = text.substring(i + 1, end);
				boolean not = cond.startsWith("!");
				if (not)
					cond = cond.substring(1);
				boolean on;
				if (cond.equals("d"))
					on = app.doctor;
				else if (cond.equals("v"))
					on = app.vaanenu;
				else
					on = ((flags >> Integer.parseInt(cond)) & 1) != 0;
				// skip counts the open sections being hidden. Inside a hidden section every nested
				// '{' adds to it, so its '}' does not end the outer one. on == not means the
				// condition failed.
				if (skip > 0 || on == not)
					skip++;
				// Resumes after the space, which drops it.
				i = end;
			}
			else if (c == '}')
			{
				// The '}' of a shown section just disappears.
				if (skip > 0)
					skip--;
			}
			else if (skip > 0 || c == '\r')
				continue;
			else if (c == '$')
			{
				// A '$' must be followed by a character. Any letter other than o, c or s inserts
				// the names.
				char what = text.charAt(++i);
				if (what == 'o')
					out.append(hebrewNumber(app.getOmerDay()));
				else if (what == 'c')
					out.append(hebrewNumber(app.getChanukahDay()));
				else if (what == 's')
					out.append(hebrewNumber(app.getSukkotDay()));
				else
				{
					for (int j = 0; j < app.doctorNames.length(); j++)
					{
						char n = app.doctorNames.charAt(j);
						if (n == ' ' || n == '~' || JewishCalendarScreen.LETTERS.indexOf(n) >= 0)
							out.append(n);
					}
				}
			}
			else
				out.append(c);
		}
		text = out.toString();

		int start = 0;
		while (start < text.length())
		{
			// Each '\n' ends a paragraph. A final newline adds no empty paragraph, but blank lines
			// inside the text do.
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			paragraphs.addElement(text.substring(start, end));
			start = end + 1;
		}
		// The constructor wraps at the current width, and paint wraps again if the width has
		// changed.
		wrap(getWidth());
	}

	// 1 → א', 15 → ט"ו, 49 → מ"ט; nothing for 0 or less
	private static String hebrewNumber(int n)
	{
		StringBuffer sb = new StringBuffer();
		if (n == 15 || n == 16)
		{
			sb.append('ט');
			n -= 9;
		}
		else if (n >= 10)
		{
			sb.append("יכלמנסעפצ".charAt(n / 10 - 1));
			n %= 10;
		}
		if (n > 0)
			sb.append("אבגדהוזחט".charAt(n - 1));
		if (sb.length() == 1)
			sb.append('\'');
		else if (sb.length() == 2)
			sb.insert(1, '"');
		return sb.toString();
	}

	private void wrap(int width)
	{
		lines.removeAllElements();
		colors.removeAllElements();
		for (int i = 0; i < paragraphs.size(); i++)
		{
			String p = (String) paragraphs.elementAt(i);
			ColorRange color = null;
			// Only the first character marks the paragraph. Every wrapped line of it gets the
			// colour.
			if (p.startsWith("#") || p.startsWith("@"))
			{
				color = p.charAt(0) == '#' ? app.koteretColor : app.specialColor;
				p = p.substring(1);
			}
			Vector v = app.wrapText(p, width);
			for (int j = 0; j < v.size(); j++)
			{
				lines.addElement(v.elementAt(j));
				colors.addElement(color);
			}
		}
		wrappedWidth = width;
	}

	protected final void paint(Graphics g)
	{
		if (app.letterNightMode)
			g.setColor(0, 0, 0);
		else
			g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (wrappedWidth != getWidth())
			wrap(getWidth());

		int y = 0;
		// Stops once y passes the screen height, one letterHeight per line.
		for (int i = top; i < lines.size() && y < getHeight(); i++)
		{
			ColorRange c = (ColorRange) colors.elementAt(i);
			if (c == null)
				app.drawText((String) lines.elementAt(i), g, getWidth(), y, 0, 0, 0);
			else
				app.drawText((String) lines.elementAt(i), g, getWidth(), y, c.red, c.green, c.blue);
			y += app.letterHeight;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		// Number of whole lines that fit on the screen.
		int page = getHeight() / app.letterHeight;
		int action = getGameAction(keyCode);
		if (action == UP)
			top--;
		else if (action == DOWN)
			top++;
		else if (action == LEFT)
			top += page;
		else if (action == RIGHT)
			top -= page;
		if (top > lines.size() - page)
			top = lines.size() - page;
		if (top < 0)
			top = 0;
		repaint();
	}

	protected final void keyRepeated(int keyCode)
	{
		// A held key keeps scrolling.
		keyPressed(keyCode);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Back is the only command.
		app.refreshMenu();
	}
}
