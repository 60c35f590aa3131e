package taltafen.j2me;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import taltafen.TaltaFenME;

/**
 * Preferences of TaltaFenME.
 * The choices of the user (from, to, open file, UI language)
 * are kept in a RecordStore across runs; the description of
 * the dictionary (/dictionary.txt: title, columns, then one
 * "file,number of entries" line per openable file) and the
 * UI translations (/translations.txt: the UI languages, then
 * one "English,translation,..." line per key) are resources.
 */
public class Preferences{

  private static final String STORE = "TaltaFenME";

  private TaltaFenME midlet;
  private String title;
  private String[] columns, openFiles, uiLanguages;
  private int[] nbWords;
  private Hashtable translations = new Hashtable();

  private int from = 0, to = 1, openFile = 0, uiLg = 0;

  public Preferences(TaltaFenME midlet){
    this.midlet = midlet;

    String[] lines = split(readText("/dictionary.txt"),'\n');
    title = lines[0];
    columns = split(lines[1],',');
    openFiles = new String[lines.length-2];
    nbWords = new int[lines.length-2];
    for(int i=2; i<lines.length; i++){
      openFiles[i-2] = IOReader.getValueIn(lines[i],0);
      // The entry count must be a plain integer, or parseInt throws and the constructor fails.
      nbWords[i-2] = Integer.parseInt(IOReader.getValueIn(lines[i],1));
    }

    lines = split(readText("/translations.txt"),'\n');
    uiLanguages = split(lines[0],',');
    for(int i=1; i<lines.length; i++)
      translations.put(IOReader.getValueIn(lines[i],0),lines[i]);

    try{
      RecordStore store = RecordStore.openRecordStore(STORE,true);
      // Only record 1 is used. It holds from, to, openFile and uiLg in that order, the same order
      // save() writes.
      if(store.getNumRecords() > 0){
        byte[] data = store.getRecord(1);
        // The values come back as signed bytes, so every stored index must stay below 128.
        from = data[0];
        to = data[1];
        openFile = data[2];
        uiLg = data[3];
      }
      store.closeRecordStore();
    }catch(RecordStoreException ex){ ex.printStackTrace(); }
  }

  /**
   * Translation of the given English text
   * in the UI language, or the text itself.
   */
  public String getTrans(String key){
    String line = (String)translations.get(key);
    if(line == null)
      return key;
    // A missing or empty translation falls back to the English key.
    String trans = IOReader.getValueIn(line,uiLg);
    return trans.equals("")?key:trans;
  }

  public String getTitle(){ return title; }
  public String[] getColumns(){ return columns; }
  public String[] getOpenFiles(){ return openFiles; }
  public String[] getUILanguages(){ return uiLanguages; }
  public int getNbWord(){ return nbWords[openFile]; }

  public int getFrom(){ return from; }
  public int getTo(){ return to; }
  public int getOpenFile(){ return openFile; }
  public int getUILg(){ return uiLg; }

  /**
   * Only from and to are shown on the main panel. setOpenFile and setUILg just save.
   */
  public void setFrom(int from){ this.from = from; save(); showLanguages(); }
  public void setTo(int to){ this.to = to; save(); showLanguages(); }
  public void setOpenFile(int openFile){ this.openFile = openFile; save(); }
  public void setUILg(int uiLg){ this.uiLg = uiLg; save(); }

  public Display getDisplay(){ return midlet.getDisplay(); }
  public Displayable getMainPanel(){ return midlet.getMainPanel(); }

  /** Shows the new direction on the main panel. */
  private void showLanguages(){
    midlet.setLanguages(columns[from]+" -> "+columns[to]);
  }

  /**
   * Writes the choices of the user
   * to the RecordStore.
   */
  private void save(){
    byte[] data = {(byte)from, (byte)to, (byte)openFile, (byte)uiLg};
    try{
      RecordStore store = RecordStore.openRecordStore(STORE,true);
      // The first save adds the record, which gets ID 1 in a new store. Later saves overwrite
      // record 1.
      if(store.getNumRecords() == 0)
        store.addRecord(data,0,data.length);
      else
        store.setRecord(1,data,0,data.length);
      store.closeRecordStore();
    }catch(RecordStoreException ex){ ex.printStackTrace(); }
  }

  private String readText(String resource){
    byte[] data = IOReader.readBytes(resource,512,getClass());
    try{
      // If UTF-8 is not supported, the bytes are decoded in the platform encoding.
      return new String(data,"UTF-8");
    }catch(UnsupportedEncodingException ue){ return new String(data); }
  }

  /**
   * Cuts the text at each separator,
   * leaving out empty parts.
   */
  private static String[] split(String text, char separator){
    Vector parts = new Vector();
    int start = 0;
    for(int i=0; i<=text.length(); i++){
      // Treating i == text.length() as a separator flushes the last part.
      if(i == text.length() || text.charAt(i) == separator){
        if(i > start)
          parts.addElement(text.substring(start,i));
        start = i+1;
      }
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
}
