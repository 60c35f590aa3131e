/*
 * Static helpers for a text reader, grouped around shared state: the strings table that most
 * drawing and message code indexes into, the lock that guards drawing into Displayable1's
 * offscreen buffer, and the file list in urls. The constructor loads strings, so it must run
 * before any method that reads strings. Drawing methods paint into the offscreen graphics under
 * lock, then call repaintRegion or repaintScreen to push the result to the canvas. Other parts
 * save and restore options in a fixed byte layout, run the idle, reminder and backlight timers,
 * and pick web addresses out of the current page.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Common {
    public static int phase = 0;
    /**
     * Monitor held while drawing into the shared offscreen graphics, so the message box and
     * progress bar code do not interleave.
     */
    public static Integer lock = new Integer(0);
    public static int lineHeight;
    public static int messageWidth;
    static final int maxUrls=40;
    /**
     * File list filled by refreshUrls; it holds at most maxUrls (40) entries, and only the first
     * urlCount are valid.
     */
    public static String urls[]=new String[maxUrls];
    public static int urlCount;
    public static boolean sortedFlag=false;

    public static String appendSeparator(String a, boolean b) {
        if (b) {
            return a+Common.strings[9];
        } else {
            return a+Common.strings[10];
        }
    }
    public static boolean isDataFile(String s) {
        return (s.endsWith(".IDX")||s.endsWith(".IDY")||s.endsWith(".DAT")||s.endsWith(".FNT"));
    }

    /**
     * Bubble sort over the first urlCount entries, repeated until a pass makes no swap. Offsets
     * are added to the plain compareTo result so that ".." and directory entries move ahead of
     * files. The offsets outweigh any compareTo difference smaller than 100. Example: file "a.txt"
     * followed by directory "b/" gives a small negative compareTo plus 100, which is above 0, so
     * the two swap. When both are directories, -100 and +100 cancel and plain order applies.
     */
    public static void sortUrls() {
        boolean sortflag;
        do {
             sortflag=true;
             for(int i=0;i<urlCount-1;i++) {
                 int u,v;
                 // directories and ".." sort before files
                 if ((urls[i].startsWith("\\")) || (urls[i].endsWith("/"))) {
                     u=-100;
                 } else {
                     u=0;
                 }
                 if (urls[i].startsWith("..")) u=-200;
                 if ((urls[i+1].startsWith("\\")) || (urls[i+1].endsWith("/"))) {
                     v=100;
                 } else {
                     v=0;
                 }
                 if (urls[i].compareTo(urls[i+1])+u+v>0) {
                     String t=urls[i];
                     urls[i]=urls[i+1];
                     urls[i+1]=t;
                     sortflag=false;
                 }
             }
        }  while(!sortflag);
    }
    public static void refreshUrls() {
        // listFiles fills urls and returns how many entries it stored, capped at maxUrls.
        urlCount=TMyMMCFile.listFiles(urls,maxUrls);
        sortUrls();
    }

    public static void setBacklight(final boolean on) {
        TLightController.getInstance().setLight(MIDlet1.midlet, on);
    }
    /**
     * Builds hour, separator, minute, separator, second. Minutes and seconds are zero-padded to
     * two digits but the hour is not, so 9:05:07 gives "9", "05", "07" joined by strings[11].
     */
    public static String timestamp()
        {
            Calendar c;
            c=Calendar.getInstance();
            int s=c.get(Calendar.SECOND);
            int m=c.get(Calendar.MINUTE);
            int h=c.get(Calendar.HOUR_OF_DAY);
            if (m<10) {
                if (s<10) {
                    return(""+h+strings[11]+"0"+m+strings[11]+"0"+s);
                } else {
                    return(""+h+strings[11]+"0"+m+strings[11]+s);
                }
            }
            if (s<10) {
                return(""+h+strings[11]+m+strings[11]+"0"+s);
            } else {
                return(""+h+strings[11]+m+strings[11]+s);
            }
        }
    public static void drawInfoScreen() {
        // Everything here draws without taking lock and ends with a full-screen repaint.
        hxshared.fillBackground(Displayable1.offscreenImage, Displayable1.offscreenGraphics, 0);
        Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);

        // diagonal hatch background
        Displayable1.offscreenGraphics.setGrayScale(255);
        // Draws one diagonal line every 2 pixels across each 10-pixel band. Starting x at -10 lets
        // lines that begin off the left edge still cover the left corner.
        for(int y=0;y<Displayable1.screenHeight+10;y+=10) {
            for(int x=-10;x<Displayable1.screenWidth;x+=2) {
                Displayable1.offscreenGraphics.drawLine(x,y,x+10,y+10);
            }
        }
        // box
        Displayable1.offscreenGraphics.setGrayScale(255);
        Displayable1.offscreenGraphics.fillRect(3,3,Displayable1.screenWidth-6,Displayable1.screenHeight-6);
        Displayable1.offscreenGraphics.setGrayScale(0);
        Displayable1.offscreenGraphics.drawRect(3,3,Displayable1.screenWidth-7,Displayable1.screenHeight-7);

        // header
        String s=strings[66] + Common.timestamp();

        TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2,5,s);

        // info lines
        Displayable1.offscreenGraphics.setGrayScale(0);
        Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
        Displayable1.offscreenGraphics.drawLine(4, TMenu.font.height+5,Displayable1.screenWidth-4, TMenu.font.height+5);
        int lineh=14;
        // Centres a block of about 74 pixels of info lines plus borders. On a 160-pixel screen
        // this gives (160-91)/2 = 34. On an 80-pixel screen it gives -5, so line spacing halves to
        // 7 and y becomes (80-54)/2 = 13, before the 9-pixel header offset is added.
        int y=(Displayable1.screenHeight-4-74-2-11)/2;
        if (y<0) {
            // screen too small
            lineh=7;
            y=(Displayable1.screenHeight-4-37-2-11)/2;
        }
        y+=9;
        // file path with scrolling
            s=Common.strings[67];
            TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2+1, y, s);
            y+=lineh;
            int maxtxtwidth=Displayable1.screenWidth-6-5;
            s=MIDlet1.connection.encodeChars(Displayable1.filePath);
            int l=TMenu.font.stringWidth(s);
            // A path that fits is centred. A longer one is shown from textScrollX onward and
            // trimmed to the width by fitTextWidth, which also advances the scroll on later
            // redraws.
            if (l<=maxtxtwidth) {
                TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-l)/2+1, y, s);
            } else {
                String a=s;
                int l1=a.length();
                // Resets the shared scroll offset when it runs past the string, for example after
                // the path has changed to a shorter one.
                if (TMenu.textScrollX>l1-1) TMenu.textScrollX=0;
                a=a.substring(TMenu.textScrollX,l1);
                l1=fitTextWidth(a,l1,maxtxtwidth);
                if (l1!=-1) {
                    a=a.substring(0,l1);
                    TMenu.font.drawString(Displayable1.offscreenGraphics, 6, y, a);
                }
            }
        y+=lineh;

        // page counter
        y++;
        // Pages are 128-byte blocks. With scrollPos 256 and a length of 1000 this shows 3/8.
        s=strings[68]+((Displayable1.scrollPos/128)+1)+"/"+((Displayable1.pageFile.length/128)+1);
        TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2,y,s);
        y+=lineh;
        // percentage
        long perc;
        if (Displayable1.pageFile.length>0) {
            // Percentage kept in hundredths. Example: (256+128)*10000/1000 = 3840, printed as 38,
            // then strings[91], then the digits 4 and 0. Values are capped at 10000 and an empty
            // file shows 100.
            perc=((Displayable1.scrollPos+128)*10000L)/Displayable1.pageFile.length;
            if (perc>10000) perc=10000;
        } else {
            perc=10000;
        }
        s=strings[90]+(perc/100)+strings[91]+((perc%100)/10)+(perc%10)+"%";
        TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2,y,s);
        y+=lineh;
        // document size
        y++;
        // Rounds up to whole kilobytes, so 1000 bytes shows as 1.
        s=strings[69]+((Displayable1.pageFile.length+1023)/1024)+"Kb";
        TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2,y,s);
        y+=lineh;
        // total size
        s=strings[70]+(freeSpace/1024)+"Kb";
        TMenu.font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth-TMenu.font.stringWidth(s))/2,y,s);
        repaintScreen();
    }
    /**
     * The bar sits just below the screen centre, with the message box's width and line height. A
     * positive p fills (w-4)*p/70 of the bar, so 70 means full and 35 half. A negative p draws a
     * 4-pixel marker (w-8)*-p/70 from the left, and 0 leaves the bar empty. The kb and fl counts
     * are printed only when kb is positive, as "kb/flKb" when fl is also positive.
     */
    public static void drawProgressBar(int p, int kb, int fl) {
        final int w=messageWidth;
        final int h=lineHeight;
        final int x=(Displayable1.screenWidth-w)/2;
        final int y=Displayable1.screenHeight/2+9;

        synchronized(lock) {
            Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.offscreenGraphics.setGrayScale(255);
            Displayable1.offscreenGraphics.fillRect(x,y,w-1,h-1);
            Displayable1.offscreenGraphics.setGrayScale(0);
            Displayable1.offscreenGraphics.drawRect(x,y,w-1,h-1);
            Displayable1.offscreenGraphics.setGrayScale(0);
            if (p>0) {
                Displayable1.offscreenGraphics.fillRect(x+2,y+2,(w-4)*p/70,h-4);
            } else if (p!=0) {
                // negative progress draws a moving marker
                final int l=(w-4-4)*-p/70;
                Displayable1.offscreenGraphics.fillRect(x+2+l,y+2,4,h-4);
            }
            if (kb>0) {
                String s;
                if (fl>0) {
                    s=Integer.toString(kb)+"/"+Integer.toString(fl)+"Kb";
                } else {
                    s=Integer.toString(kb)+"Kb";
                }
                TMenu.font.drawString(Displayable1.offscreenGraphics, x+(w-TMenu.font.stringWidth(s))/2,y+3,s);
            }
        }
        repaintScreen();
    }

    public static final void showWaitMessage() { showMessage(Common.strings[30]); }

    // centred box with one text line per field
    public static final void showMessage(final String s) {
        int w;
        int l;
        int h;
        int n;
        int x1;
        int y;
        synchronized(lock) {
            {
                h=lineHeight;
                n=hxshared.countPipeFields(s);
                if (n>1) {
                    h=5+TMenu.font.height*n;
                }
                w=messageWidth;
                x1=(Displayable1.screenWidth-w)/2;
                y=(Displayable1.screenHeight-h)/2;
                Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
                Displayable1.offscreenGraphics.setGrayScale(255);
                Displayable1.offscreenGraphics.fillRect(x1,y,w-1,h-1);
                Displayable1.offscreenGraphics.setGrayScale(0);
                for(int i=0;i<n;i++) {
                    String s2=hxshared.splitPipeField(s,i);
                    l=TMenu.font.stringWidth(s2);
                    TMenu.font.drawString(Displayable1.offscreenGraphics, x1+(w-l)/2,y+3+i*TMenu.font.height,s2);
                }
                Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
                Displayable1.offscreenGraphics.drawRect(x1,y,w-1,h-1);
            }
        }
        repaintRegion(x1,y,w,h);
    }

    // reads the length-prefixed strings from res/rm.dat
    public static final void loadStrings() throws Exception {
        hxshared.gcIfLowMemory();
        strings=new String[133];
        DataInputStream is=new DataInputStream(openResource("res/rm.dat"));
        byte buf[];
        buf=new byte[100];
        int y;
        // Each of the 133 entries is one length byte followed by that many bytes. The length must
        // be 0 to 100 to fit buf, otherwise readFully or the read itself fails.
        for(int i=0;i<133;i++) {
            is.readFully(buf,0,1);
            y=buf[0];
            is.readFully(buf,0,y);
            strings[i]=hxshared.fromBytes(buf,0,y);
        }
        is.close();
    }

    /**
     * Tries the class-path resource first. A null stream or any exception falls back to opening
     * the same path through a "resource:" connector URL. Failure of that fallback propagates as
     * IOException.
     */
    public final static InputStream openResource(String aR) throws IOException {
        InputStream is;
        try {
            is=(MIDlet1.midlet).getClass().getResourceAsStream(aR);
            if (is==null) throw new Exception();
        } catch (Exception e) {
            is=Connector.openInputStream("resource:"+aR);
        }
        return is;
    }

    public static final boolean isBinaryFile(String s) {
        s=s.toUpperCase();
        // Case-insensitive: every name not ending in .TXT, .HTM or HTML counts as binary.
        return (!s.endsWith(".TXT")&&!s.endsWith(".HTM")&&!s.endsWith("HTML"));
    }

    public static String getHelpFileName() {
        switch (Displayable1.helpLanguage) {
            case 0:
                return strings[128]+strings[129];
            case 1:
                return strings[128]+strings[130];
            default:
                return strings[128] + strings[131];
        }
    }

    /**
     * text is the string already cut from textScrollX, so l starts at its full length and shrinks
     * until the prefix fits w pixels. Returns -1 when the text fits without scrolling. Otherwise,
     * once scrollTime has passed, a truncated view advances one character and rearms for 300 ms. A
     * tail that now fits whole rearms for 2000 ms and then restarts from 0.
     */
    public static final int fitTextWidth(String text, int totallen, int w) {
        int l=totallen-TMenu.textScrollX;
        boolean done=true;
        while(TMenu.font.stringWidth(text.substring(0,l))>w) { l--; done=false; }
        if ((done)&&(TMenu.textScrollX==0)) return -1;
        long t1=System.currentTimeMillis();
        if (TMenu.scrollTime<t1) {
            if (done) {
                TMenu.textScrollX=0;
                TMenu.scrollTime=t1+2000;
            } else {
                TMenu.textScrollX++;
                TMenu.scrollTime=t1+300;
            }
        }
        return l;
    }

    public static final int foregroundGray() {
        if (Displayable1.invertColors) {
            return 255;
        }
        return 0;
    }

    public static final int backgroundGray() {
        if (Displayable1.invertColors) {
            return 0;
        }
        return 255;
    }

    // quits after the idle time, shows reminders and turns the backlight off
    public static final void checkTimers() {
        long now=System.currentTimeMillis();
        long idleLimit=Displayable1.lastActivityTime+Displayable1.idleMinutes*1000*60;
        if (MIDlet1.midlet.paused) {
            Displayable1.lastActivityTime=now;
        }
        if (Displayable1.idleMinutes>0) {
            if (idleLimit<now) {
                showMessage(strings[62]);
            }
            if (idleLimit+10000L<now) {
                MIDlet1.invokeLater();
                Displayable1.lastActivityTime=System.currentTimeMillis();
            }
        }
        long reminderInterval=Displayable1.reminderMinutes*60*1000;
        if (Displayable1.lastReminderTime+reminderInterval<now && Displayable1.reminderMinutes!=0) {
            // Adds one interval rather than setting the time to now, so missed reminders catch up
            // one per call.
            Displayable1.lastReminderTime+=reminderInterval;
            showMessage(strings[63]);
        }
        // Switches the backlight off once backlightLevel minutes pass with no activity, unless
        // backlightHold is non-zero.
        if (Displayable1.backlightHold==0 && now>Displayable1.lastActivityTime+Displayable1.backlightLevel*1000*60) {
            setBacklight(false);
        }
    }

    public static int forceHeight(int forh) {

        // A FORCEHEIGHT config value replaces the given height. Integer.valueOf throws
        // NumberFormatException if the value is not numeric.
        String fh=hxshared.getConfig("FORCEHEIGHT");
        if (fh==null) return forh;
        return Integer.valueOf(fh).intValue();
    }
    /**
     * The byte layout must match loadOptions field for field; the leading 63 is the marker
     * loadOptions checks first. opening is stored last and comes back as loadOptions' return
     * value. On any exception the file is closed, and whatever was already written stays.
     */
    public static void saveOptions(boolean opening) {
        TMyFile f=null;
        try {
            f=TMyMMCFile.open("options.dat");
            f.writeByte((byte)63);
            f.writeByte(Displayable1.idleMinutes); //1
            f.writeByte(Displayable1.reminderMinutes); //2
            f.writeByte(Displayable1.lineSpacing); //3
            f.writeByte(Displayable1.slideMode); //4
            f.writeByte(Displayable1.slideBarMode); //5
            f.writeInt(Displayable1.fontIndex);
            f.writeByte(Displayable1.colorA); //6
            f.writeByte(Displayable1.colorIndex); //7
            f.writeByte(Displayable1.colorB); //8
            f.writeByte(Displayable1.colorC);  //9
            f.writeByte(Displayable1.backlightLevel); //a
            f.writeBoolean(Displayable1.hyphenate); //b
            f.writeBoolean(Displayable1.wrapWords); //c
            f.writeBoolean(Displayable1.joinLines); //d
            f.writeBoolean(Displayable1.dotBreak); //e
            f.writeBoolean(Displayable1.collapseSpaces); //f
            f.writeByte(Displayable1.statusPosition); //10
            int fLen=Displayable1.filePath.length();
            f.writeInt(fLen); //11
            f.write(hxshared.toBytes(MIDlet1.connection.encodeChars(Displayable1.filePath)),0,fLen);
            f.writeBoolean(Displayable1.invertColors); //12
            f.writeBoolean(Displayable1.showScrollbar); //13
            f.writeBoolean(Displayable1.fitLines); //14
            f.writeBoolean(Displayable1.boldText); //15
            f.writeBoolean(Displayable1.indentText); //16
            f.writeBoolean(Displayable1.hasHeader); //17
            for(int fi=0;fi<3;fi++) {
                f.writeInt(Displayable1.slideDurations[fi]);
            }
            f.writeByte(Displayable1.helpLanguage);
            f.writeBoolean(Displayable1.imageBackground);
            f.writeBoolean(opening);
            f.close();
        } catch (Exception e){
            if (f!=null) f.close();
        }
    }
    /**
     * All defaults are set first. A missing file, wrong marker or short read then stops parsing
     * but keeps the values already read, with defaults for the rest. Returns the opening flag
     * saved last, or false if it was not reached.
     */
    public static boolean loadOptions() {
        Displayable1.idleMinutes=10;
        Displayable1.reminderMinutes=30;
        Displayable1.indentText=true;
        Displayable1.fontIndex=TFontManager.highestLoaded;
        Displayable1.colorA=0;
        Displayable1.colorIndex=0;
        Displayable1.colorB=1;
        Displayable1.colorC=1;
        // With under 300000 bytes of total memory, font 5 is the default instead of the highest
        // loaded font.
        if (Runtime.getRuntime().totalMemory()<300000) {
            // low memory device
            Displayable1.fontIndex=5;
        }
        Displayable1.lineSpacing=1;
        Displayable1.slideMode=0;
        Displayable1.slideBarMode=0;
        Displayable1.backlightLevel=5;
        Displayable1.hyphenate=true;
        Displayable1.wrapWords=true;
        Displayable1.joinLines=true;
        Displayable1.dotBreak=true;
        Displayable1.collapseSpaces=true;
        Displayable1.statusPosition=2;
        Displayable1.invertColors=false;
        Displayable1.showScrollbar=false;
        Displayable1.fitLines=true;
        Displayable1.boldText=false;
        Displayable1.hasHeader=true;
        Displayable1.imageBackground=false;
        Displayable1.slideDurations[0]=1200;
        Displayable1.slideDurations[1]=900;
        Displayable1.slideDurations[2]=600;
        Displayable1.filePath="resource:res/rmhelp.txt";
        boolean wasOpening=false;
        TMyFile f=null;
        try {
            int t;
            f=TMyMMCFile.open("options.dat");
            t=f.readByte();
            if (t!=63) { f.close(); f=null; throw new Exception(); }
            Displayable1.idleMinutes=f.readByte(); //1
            if ((Displayable1.idleMinutes<0)||(Displayable1.idleMinutes>20)) Displayable1.idleMinutes=10;
            Displayable1.reminderMinutes=f.readByte(); //2
            if ((Displayable1.reminderMinutes<0)||(Displayable1.reminderMinutes>60)) Displayable1.reminderMinutes=30;
            Displayable1.lineSpacing=f.readByte(); //3
            if ((Displayable1.lineSpacing<-2)||(Displayable1.lineSpacing>3)) Displayable1.lineSpacing=0;
            Displayable1.slideMode=f.readByte(); //4
            if ((Displayable1.slideMode<0)||(Displayable1.slideMode>3)) Displayable1.slideMode=0;
            Displayable1.slideBarMode=f.readByte(); //5
            if ((Displayable1.slideBarMode<0)||(Displayable1.slideBarMode>1)) Displayable1.slideBarMode=0;
            Displayable1.fontIndex=f.readInt();
            // An unknown stored font falls back to the highest loaded one and clears inverted
            // colours. invertColors is read again later, so this only sticks if parsing stops
            // before then.
            if (TFontManager.findIndex(Displayable1.fontIndex)==-1) {
                Displayable1.fontIndex=TFontManager.highestLoaded;
                Displayable1.invertColors=false;
            }
            Displayable1.colorA=f.readByte(); //6
            Displayable1.colorIndex=f.readByte(); //7
            Displayable1.colorB=f.readByte(); //8
            Displayable1.colorC=f.readByte(); //9
            Displayable1.backlightLevel=f.readByte(); //a
            Displayable1.hyphenate=f.readBoolean(); //b
            Displayable1.wrapWords=f.readBoolean(); //c
            Displayable1.joinLines=f.readBoolean(); //d
            Displayable1.dotBreak=f.readBoolean(); //e
            Displayable1.collapseSpaces=f.readBoolean(); //f
            Displayable1.statusPosition=f.readByte(); //10
            int fLen=f.readInt(); //11
            // Paths of 1 to 254 bytes are decoded. Longer ones are skipped with seek so the fields
            // after them stay aligned.
            if ((fLen>0)&&(fLen<255)) {
                byte fData[]=new byte[fLen];
                f.read(fData,0,fLen);
                Displayable1.filePath=MIDlet1.connection.decodeString(0,false,(byte)0,fData,0,fLen,false);
            } else if (fLen>0) f.seek(f.getPosition()+fLen);
            Displayable1.invertColors=f.readBoolean(); //12
            Displayable1.showScrollbar=f.readBoolean(); //13
            Displayable1.fitLines=f.readBoolean(); //14
            Displayable1.boldText=f.readBoolean(); //15
            Displayable1.indentText=f.readBoolean(); //16
            Displayable1.hasHeader=f.readBoolean(); //17
            for(int fi=0;fi<3;fi++) {
                Displayable1.slideDurations[fi]=f.readInt();
                // Slide durations below 100 are raised to 100.
                if (Displayable1.slideDurations[fi]<100) Displayable1.slideDurations[fi]=100;
            }
            Displayable1.helpLanguage=f.readByte();
            Displayable1.imageBackground=f.readBoolean();
            wasOpening=f.readBoolean();
            f.close();
        } catch (Exception e){
            if (f!=null) f.close();
        }
        // Scroll state is always reset, and the backlight follows the loaded level, so a level of
        // 0 turns it off.
        Displayable1.scrollPos=0;
        Displayable1.maxScrollPos=0;
        Common.setBacklight(Displayable1.backlightLevel>0);
        return wasOpening;
    }

    public final static void drawImageRepaint(int x,int y,Image img) {
        synchronized(lock) {
            Displayable1.offscreenGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.offscreenGraphics.drawImage(img,x,y,Graphics.TOP|Graphics.LEFT);
        }
        repaintRegion(x,y,img.getWidth(), img.getHeight());
    }

    public final static void repaintRegion(int x, int y, int w, int h) {
        // serviceRepaints blocks until the pending paint completes, so the region is on screen
        // when this returns.
        MIDlet1.canvas.repaint(x,y,w,h);
        MIDlet1.canvas.serviceRepaints();
    }
    public final static void repaintScreen() {
        MIDlet1.canvas.repaint(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
        MIDlet1.canvas.serviceRepaints();
    }

    /**
     * Fills s with up to 10 addresses, so s needs at least 10 slots. Pass 0 reads from the current
     * scroll position through scrollTarget plus 256 bytes, backing up 128 bytes when within 5
     * bytes of the end. Pass 1 runs only if pass 0 found nothing, and scans the first 384 bytes.
     * Any exception ends the search and returns the count found so far.
     */
    public static int findUrls(String s[]) {
        int n=0;
        try {
            byte b[];
            int i,j,len;
            for(int pass=0;pass<2;pass++) {
                int p;
                if (pass==0) {
                    p=Displayable1.scrollPos;
                    if (p>Displayable1.pageFile.length-5) p-=128;
                    if (p<0) p=0;
                    len=Displayable1.scrollTarget-Displayable1.scrollPos+256;
                } else {
                    p=0;
                    len=384;
                }
                b=new byte[len];
                Displayable1.pageFile.seek(p);
                String txt=hxshared.fromBytes(b,0,Displayable1.pageFile.read(b,0,len)),txt2=txt.toUpperCase();
                int start=0;
                do {
                    i=txt2.indexOf("HTTP://",start);
                    j=txt2.indexOf("WWW.",start);
                    if ((i<0)||((j>=0)&&(j<i))) i=j;
                    if (i>=0) {
                        // Extends the match until whitespace or a control character, a comma, a
                        // parenthesis, the end of the text, or 159 characters.
                        for(j=i;(j<txt.length())&&(txt.charAt(j)>' ')&&(txt.charAt(j)!=',')&&(txt.charAt(j)!=')')&&(txt.charAt(j)!='(')&&(j-i<159);j++) {
                        }
                        s[n]=txt.substring(i,j);
                        // strip the scheme and skip the vendor's own site
                        if (s[n].toUpperCase().startsWith("HTTP://")) s[n]=s[n].substring(7,s[n].length());
                        // Addresses of one fixed site are dropped: n is not advanced, so the next
                        // match overwrites that slot.
                        if (s[n].toUpperCase().indexOf("WWW.VENDOR-SITE.EXAMPLE")<0) {
                            n++;
                        }
                        start=j;
                    }
                } while ((i!=-1)&&(n<10));
                if (n!=0) break;
            }
        } catch (Exception err) {}
        return n;
    }

    public static String strings[];

    public static boolean colorDisplay;

    public static boolean ignoreCrash;


    /**
     * Runs once from MIDlet1.startApp before the canvas exists. It sets extensions, detects a
     * colour display, reads the IGNORECRASH config (only "1" enables it) and loads strings.
     */
    Common() {
        extensions[0]=".txt";
        extensions[1]=".pdb";
        extensions[2]=".prc";
        extensions[3]=".zip";
        colorDisplay=Display.getDisplay(MIDlet1.midlet).isColor();
        String s=hxshared.getConfig("IGNORECRASH");
        ignoreCrash=(s!=null&&s.trim().equals("1"));
        dot=".";

        try { Common.loadStrings(); } catch (Exception err) {strings=null;}
    }

    public static long freeSpace;

    public static String extensions[]=new String[4];

    public static String dot;

}
