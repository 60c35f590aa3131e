package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

// The text input screen: go to page, search, web addresses, delete confirmation.
// Its commands go to MIDlet1.canvas, which hands them back to showInput(...).
public class TInputForm {
    private static TextBox textBox;
    private static byte inputMode;
    /**
     * Holds at most 10 address commands.
     */
    private static String pageUrls[] = new String[10];

    // mode: 0 go to page, 2 web page as text, 4 search, 5 web search, 6 download a file as is, 7 delete
    public static final void showInput(String title, int constraints, String text, byte mode) {
        inputMode = mode;
        // At most 160 characters.
        textBox = new TextBox(title, text, 160, constraints);
        textBox.addCommand(new Command(Common.strings[7], Command.OK, 1));
        textBox.addCommand(new Command(Common.strings[8], Command.BACK, 2));
        if (mode == 2 || mode == 6) {
            // the addresses found on the current page
            int n = Common.findUrls(pageUrls);
            for (int i = 0; i < n; i++) {
                // Address commands come after OK (1) and Back (2), in page order.
                textBox.addCommand(new Command(pageUrls[i], Command.ITEM, 3 + i));
            }
        }
        // The canvas receives all commands and calls one of the showInput overloads back.
        textBox.setCommandListener(MIDlet1.canvas);
        Display.getDisplay(MIDlet1.midlet).setCurrent(textBox);
    }

    // an address command fills the field
    public static final void showInput(String label) {
        textBox.setString(label);
    }

    public static final void showInput(boolean ok) {
        // The canvas is shown again on both paths before any state changes.
        Display.getDisplay(MIDlet1.midlet).setCurrent(MIDlet1.canvas);
        if (!ok) {
            // back to the menu the form was opened from
            return;
        }
        String s = textBox.getString();
        switch (inputMode) {
            case 0:
                try {
                    // Pages are numbered from 1, and each page is 128 scroll units, so page 3
                    // gives 256. Unparsable text keeps scrollPos but still sets state 16.
                    Displayable1.scrollPos = (Integer.parseInt(s) - 1) * 128;
                } catch (Exception e) {
                }
                Displayable1.state = 16;
                break;
            case 4:
                Displayable1.searchText = s;
                // The search starts at the current scroll position.
                Displayable1.searchOffset = Displayable1.scrollPos;
                Displayable1.state = 17;
                break;
            case 7:
                Displayable1.state = 15;
                break;
            default:
                // Covers modes 2, 5 and 6.
                Displayable1.saveSearch = (inputMode == 5);
                Displayable1.saveAsIs = (inputMode == 6);
                if (inputMode == 5) {
                    // A web search saves the configured WEBSEARCH prefix plus the encoded text as
                    // search.txt.
                    Displayable1.saveName = hxshared.getConfig("WEBSEARCH") + TCPMan.urlEncode(s);
                    Displayable1.saveFileName = "search.txt";
                } else {
                    Displayable1.saveName = s;
                    Displayable1.saveFileName = fileNameOf(s, inputMode == 2);
                }
                Displayable1.state = 7;
                break;
        }
        Displayable1.subState = 0;
        MIDlet1.canvas.wakeUpdater();
    }

    // the storage name of a downloaded address: its last part (else its host), text pages end in .txt
    private static final String fileNameOf(String url, boolean text) {
        int i = url.indexOf("//");
        if (i >= 0) {
            url = url.substring(i + 2);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url = url.substring(url.lastIndexOf('/') + 1);
        StringBuffer sb = new StringBuffer();
        // At most 24 characters. Anything other than letters, digits, '.' and '-' becomes '_'. For
        // example, "a b.htm" gives "a_b.htm", plus ".txt" for a text page.
        for (i = 0; i < url.length() && i < 24; i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        if (text && !url.toLowerCase().endsWith(".txt")) {
            sb.append(".txt");
        }
        return sb.toString();
    }
}
