/*
 * Keeps a table of up to 20 selectable fonts and builds TMyFont objects from it. init must run
 * first. It fills slots 0-3 with system fonts (ids 5-8), named by pixel height minus 2, then adds
 * up to five PNG fonts named by config keys font1..font5 (ids 0-4). createFont picks the font kind
 * from the id. When creation fails, it falls back to a small plain system font, or to the font
 * passed to init.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TFontManager 
{
	public static String[] names = new String[20];      
	public static int[] fontIds = new int[20];
	public static boolean[] loaded = new boolean[20];

	public static int count = 0;
	/**
	 * After init, the index of the last configured PNG font read, or 5 if none is configured.
	 */
	public static int highestLoaded = 0;

	public static boolean usedFallback = false;
	
	private static TMyFont fallbackFont;
	
	
   public static void init(TMyFont f)
   {
   	  fallbackFont = f;
   	  
   	  int h1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
   	  int h2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
   	  int h3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();

   	  hxshared.gcIfLowMemory();
   	  
      names[0] = new String("Std " + (h1-2));
      fontIds[0] = 5;
      loaded[0] = true;
      names[1] = new String("Std " + (h1-2) + "(Bold)");
      fontIds[1] = 6;
      loaded[1] = true;
      names[2] = new String("Std " + (h2-2));
      fontIds[2] = 7;
      loaded[2] = true;
      names[3] = new String("Std " + (h3-2));
      fontIds[3] = 8;
      loaded[3] = true;
      count = 4;
      
      highestLoaded = 5;
      for (int i=0; i<=4; ++i)
      {
      	String s = hxshared.getConfig("font"+(i+1));
      	// Reading stops at the first missing key, so font3 is ignored when font2 is absent.
      	if (s == null) break; 
      	
        names[4+i] = new String(s);
        fontIds[4+i] = i;
        highestLoaded = i;
        // Only the file check happens here; the font itself is built in createFont.
        loaded[4+i] = TMyPngFont.isValidFontFile("resource:res/" + names[4+i] + ".fnt");
        ++count;
      }
      
   }
   
   
   
	/**
	 * num is a table index, not an id. usedFallback tells the caller whether the requested font
	 * was replaced. Fallback fonts built here pass 0 and 1 as the last two arguments, where system
	 * fonts pass Displayable1.colorA and colorB.
	 */
	public static TMyFont createFont(int num, byte capitals, byte codePage)
	{
		usedFallback = false;
		TMyFont newFont;
		
		try
		{
		switch (fontIds[num])
		{
			case 0:case 1:case 2:case 3:case 4: 
			try
			{
			
			newFont = new TMyPngFont("resource:res/" + names[num] + ".fnt", capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText);
		    newFont.key = fontIds[num];
			}
			catch (Exception e)
			{
			   usedFallback = true;
			   newFont = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, 0, 1);
			}
			break;
			case 5: newFont = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, Displayable1.colorA, Displayable1.colorB); break;
			case 6: newFont = new TMyStdFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, Displayable1.colorA, Displayable1.colorB); break;
			case 7: newFont = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, Displayable1.colorA, Displayable1.colorB); break;
			case 8: newFont = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, Displayable1.colorA, Displayable1.colorB); break;
			default: 
			{
			   // Ids outside 0..8 use the stored name itself as the path.
			   try { newFont = new TMyPngFont( names[num], capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText ); } 
			   catch (Exception f)
			   {
			   	  usedFallback = true;
			   	  newFont = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, capitals, Displayable1.reverseOrder, codePage, Displayable1.boldText, 0, 1);
			   }
			}
		}

		}
		catch (Exception e) {newFont = fallbackFont;}
	
		
		return newFont;
		
	}
	
	
	/**
	 * Maps a font id back to its table index by linear search over the filled slots, returning -1
	 * when the id is absent.
	 */
	public static int findIndex(int fontId)
	{
		for (int i=0; i<count; ++i)
			if (fontIds[i] == fontId) return i;
	
		return -1;
	}
   
}
