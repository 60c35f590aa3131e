package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static helpers. The static instance runs the constructor once, when the class is first
 * used.
 */
public class hxshared {
	
	// constants
	public static final int[] PALETTE = new int[] {
		0x000000, // black
		0xFFFFFF, // white
		0x800000, // maroon
		0x008000, // green
		0x808000, // olive
		0x000080, // navy
		0x800080, // purple
		0x008080, // teal
		0x808080, // gray
		0xC0C0C0, // silver
		0xFF0000, // Red
		0x00FF00, // Green
		0xFFFF00, // Yellow
		0x0000FF, // Blue
		0xFF00FF, // Fuchsia
		0x00FFFF, // Aqua
	};
	
	// static variables
	private static boolean lowMemory;
	
	hxshared() {
		// A heap total under 300000 bytes makes gcIfLowMemory call System.gc().
		lowMemory = Runtime.getRuntime().totalMemory() < 300000;
		
		detectEncoding();
	}
	
	//#region loading files
	private static final hxshared instance = new hxshared();

	public static Image loadImage(String fileName) throws Exception {
		TMyFile  file = TMyResourceFile.openResource(fileName);
		int fileSize  	= file.length;
		
		// The whole resource is held in memory.
		byte[] buff = new byte[fileSize];
		file.read(buff, 0, fileSize);
		
		file.close();
		file = null;
		return Image.createImage(buff, 0, fileSize);
	}
	//#endregion
	
	//#region screen drawing utility functions
	
	/**
	 * Fills an area the size of the given image with the background colour,
	 * starting from top-left corner
	 * @param image
	 * @param g
	 * @param bgColour
	 */
	public static final void fillBackground(Image image, Graphics g, int bgColour) {
		int screenW = image.getWidth();
		int screenH = image.getHeight();
		// bgColour is 0xRRGGBB.
		g.setColor((bgColour>>16) & 0xFF, (bgColour>>8)&0xFF, (bgColour>>0)&0xFF);
		// The clip stays set to the image area for the drawing that follows.
		g.setClip(0, 0, screenW, screenH);
		
		g.fillRect(0, 0, screenW, screenH);
	}	
	
	public static final void gcIfLowMemory() {
		if (lowMemory) {
			System.gc();
		}
	}
	
	public static final void sleepMillis(int n) {
		try {
			Thread.sleep(n);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Counts number of columns in a dataa row
	 * @param data
	 * @return
	 */
	public static final int countPipeFields(String data) {
		// Separators + 1. For example, "" gives 1 and "a|b|" gives 3.
		int count = 1;
		for (
			int prev = 0; 
			(prev = data.indexOf('|', prev)) >= 0; 
			prev++) 
		{
			count++;
		}
		
		return count;
	}
	
	/**
	 * Returns specified column from current row
	 * @param fieldNum (first field is zero);
	 * @return
	 */
	public static final String splitPipeField(String data, int fieldNum) {
		// For example, ("a|b|c", 1) gives "b". A field number past the last field gives null.
		int pos = 0, prevPos = 0, fieldIx = 0;
		
		for (;;) {
			pos = data.indexOf('|', pos);
			if (fieldIx == fieldNum) {
				if (pos == -1) {
					pos = data.length();
				}
				return data.substring(prevPos, pos);
			}
			prevPos = ++pos;
			fieldIx++;
			// pos is 0 only when indexOf returned -1, meaning no separator is left.
			if (pos <= 0) {
				break;
			}
		}
		
		return null;
	}
	
	//#endregion
	
	/*===============================*\
	 *          Encoding             *
	 *===============================*
	 * The encoding of text strings differs between java runtimes,
	 * so one of three encoding modes is detected at startup:
	 * ENC_GETBYTES: ISO-8859-1 is not supported, but the default encoding
	 * 		decodes byte 0xB2 the same way ISO-8859-1 does.
	 * ENC_ISO_8859_1: standard ISO-8859-1 is supported.
	 * ENC_RAW: neither works; each char is mapped to a single byte directly.
	 */
	private static final byte ENC_GETBYTES 		= 0;
	private static final byte ENC_ISO_8859_1 	= 1;
	private static final byte ENC_RAW 			= 2;
	private static byte encodingMode;
	
	private static final void detectEncoding() {
		// check whether ISO-8859-1 is supported
		byte[] testBytes = new byte[] { (byte) 0xB2 };
		try {
			String testString = new String(testBytes, 0, 1, "ISO-8859-1");
			if (testString == null) { throw new Exception(); }
			if (testString.charAt(0) != 0xB2) {
				// The encoding name is accepted but decodes differently, so raw mapping is used.
				encodingMode = ENC_RAW;
			} else {
				encodingMode = ENC_ISO_8859_1;
			}
		} catch(Exception e) {
			
			// does the default encoding decode the byte as ISO-8859-1 would?
			String testString = new String(testBytes, 0, 1);
			
			if (testString != null && testString.length() == 1 && testString.charAt(0) == 0xB2) {
				encodingMode = ENC_GETBYTES;
				
			} else {
			
				encodingMode = ENC_RAW;
			}
		}
	}
	
	public static final byte[] toBytes(String s) {
		switch (encodingMode) {
			case ENC_GETBYTES:
				return s.getBytes();
			
			case ENC_ISO_8859_1:
				try {
					return s.getBytes("ISO-8859-1");
				} catch (Exception e) {
					// null if the encoding fails at this point.
					return null;
				}
				
			case ENC_RAW:
				// raw encoding. each byte is in the 0-255 range.
				int strLength = s.length();
				byte[] bytes = new byte[strLength];
			
				for (int i = 0; i < strLength; i++) {
					// Only the low 8 bits of each char are kept.
					bytes[i] = (byte) s.charAt(i);
				}			
				return bytes;
		}
		
		return null;
		
	}
	
	public static final String fromBytes(byte[] data, int pos, int count) {
		switch (encodingMode) {
			case ENC_GETBYTES:
				return new String(data, pos, count);
				
				
			case ENC_ISO_8859_1:
				try {
					return new String(data, pos, count, "ISO-8859-1");
				} catch (Exception e) {
					return null;
				}
				
			case ENC_RAW:
				// raw encoding. each byte becomes a char in the 0-255 range.
				StringBuffer sb = new StringBuffer(count);
				for (int i = 0; i < count; i++) {
					// & 0xff keeps bytes unsigned, 0-255.
					sb.append((char) (data[i + pos] & 0xff));
				}
				
				return sb.toString();
			
		}
		return null;
		
	}	
	
	/**
	 * Take an arbitrary number, and round up so it's divisible in 8 
	 * i.e. 15 -> 16
	 * 0 -> 0
	 * 13 -> 16
	 * roundUp8(15) == ((15+7)/8)*8 == 16
	 * @param n
	 * @return
	 */
	public static int roundUp8(int n) {
		return ((n + 7)/8)*8;
	}
	
	private static String configText = null;
	
	/**
	 * get configuration string
	 * @param key
	 * @return  
	 */
	public static final String getConfig(String key) {
		// read configuration
		if (configText == null) {
			try {
				// Read once and cached. If reading fails, null is returned and the next call tries
				// again.
				TMyFile config = TMyFile.open("resource:res/config.txt");
				int len  = config.length;
				byte[] data  = new byte[len]; 
				config.read(data, 0, len);
				// Decoded in the platform encoding.
				configText = new String(data, 0, len);
				config.close();
			} catch (Exception e) {
				return null;
			}
		}
		
		// Lines look like "KEY: value", with one space after the colon. The first occurrence wins.
		int ix = configText.indexOf(key + ": ");
		if (ix == -1) return null;
		
		// Skips the key and ": ".
		ix = ix + key.length() + 2;
		
		int ixLineEnd = configText.indexOf('\r', ix);
		int ixNewLine = configText.indexOf('\n', ix);
		
		// end the value at whichever line break comes first
		if ((ixNewLine != -1) && (ixLineEnd == -1 || ixNewLine < ixLineEnd)) {
			ixLineEnd = ixNewLine;
		}
		
		if (ixLineEnd == -1) {
			ixLineEnd = configText.length();
		}
		
		return configText.substring(ix, ixLineEnd);
	}
	
	/**
	 * Return whether to the given key should be activated.
	 * @param key The button/numeric key to check.
	 * @param scanCode The input device's scan code (as passed to keyPressed())
	 * @param gameAction The key's game action (as Canvas.getGameAction gives it)
	 * @param isMenu True if this is a pop-up menu.
	 * @return True if the a line named key is found (can appear with "MENU" prefix
	 * only if it's a menu) and one of the integers in its value matches either scanCode
	 * or gameAction
	 */
	public static boolean matchKey(String key, int scanCode, int gameAction, boolean isMenu) {
			
			// add prefix if it's also a menu
			if (isMenu) {
				// Menu keys are looked up as "KEY_MENU" + key.
				key = "MENU" + key;
			}
			
			String commands = getConfig("KEY_" + key);
			if (commands == null) {
				return false;
			}
			commands = commands.trim();
			String scanCodes;
			String gameActions;
			
			// The value is "scan codes;game actions", each a comma list with no spaces. For
			// example, "53,-5;8" matches scan code 53 or -5, or game action 8.
			int ixSemi = commands.indexOf(";");
			if (ixSemi >= 0) {
				scanCodes = commands.substring(0, ixSemi);
				gameActions =  commands.substring(ixSemi+1);
			} else {
				scanCodes = commands;
				gameActions = "";
			}
			
			
			// The four tests match whole list items (only, first, middle, last), so 5 matches
			// neither 15 nor -5.
			if(
				!scanCodes.equals(String.valueOf(scanCode)) && 
				!scanCodes.startsWith(scanCode + ",") && 
				scanCodes.indexOf("," + scanCode + ",") < 0 &&
				!scanCodes.endsWith("," + scanCode)
			){
				
				
				if (
					!gameActions.equals(String.valueOf(gameAction)) && 
					!gameActions.startsWith(gameAction + ",") && 
					gameActions.indexOf("," + gameAction + ",") < 0 &&
					!gameActions.endsWith("," + gameAction)
				) {

					// not matched either
					return false;
					
				} else {
					return true;
				}
			
			} else {
				return true;
			}
			
		}	
}
