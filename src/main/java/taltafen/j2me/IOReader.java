package taltafen.j2me;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import superwaba.ext.xplat.util.Compression;

/**
 * Input/Output
 * Dictionary file reader.<br>
 * Support for large files through
 * multiple blocks.
 */
public final class IOReader {

  /** Size of a data block, in bytes */
  public static int blockSize = 8000;

  private Preferences preferences;
  private String fileName;
  private String fileSuffix;
  private InputStream indexStream;
  /**
   * Offset subtracted from position-table indexes in readEntry. It is reset to 0 on refresh.
   */
  private int positionBase;

  private byte[] indexData;
  private byte[] positionData;
  /**
   * Written by the loader threads and polled by findWord, hence volatile.
   */
  private volatile boolean indexesLoaded = false;
  private volatile boolean positionsLoaded = false;

  // Currently open data block stream
  private InputStream dataStream;
  /**
   * Byte offset in the open block stream where the next read starts.
   */
  private int dataStreamPos;
  private int dataBlock;

  /**
   * Sorted position of the last found or nearest entry. shiftWord moves from here.
   */
  private int currentIndex;
  /**
   * Neighbours as "from - to" strings, or null when there is none to show.
   */
  public String previousWord,nextWord;

  /** Cache of the decoded entries */
  public Hashtable cache = new Hashtable();

  /**
   * Creates a new dictionary file reader
   * based on the language preferences.
   */
  public IOReader(Preferences preferences){
    this.indexStream = null;
    this.positionBase = 0;

    this.dataStream = null;
    this.dataStreamPos = 0; // Reader offset
    this.dataBlock = 0;

    this.preferences = preferences;
    // Starts the loader threads, so the constructor returns before the data is in memory.
    this.refreshAll();
  }

  /**
   * Finds the translation of the given word.
   *
   * @param word the word searched.
   */
  public final String findWord(String word){

    // wait until the positions and indexes
    // are loaded
    while( (!indexesLoaded) ||
           (!positionsLoaded)){
       // Blocks the caller, 150 ms at a time, until both loader threads have published their data.
       synchronized(this){ try{wait(150);}catch(InterruptedException ie){ ie.printStackTrace(); } }
    }

    String result = preferences.getTrans("Word not found.");

    String flatWord = flat(word);

    String entry =null;
    int index;
    // Column 0 is searched over all words. Other columns are searched over their index table, two
    // bytes per entry. Example: a 1000-byte table gives 500 entries.
    if(preferences.getFrom() == 0)
      index = binarySearch(flatWord,0, preferences.getNbWord());
    else
      index = binarySearch(flatWord,0, indexData.length/2 + indexData.length%2 );

    if(index>=0){
      try{
        entry = readEntry(getEntryIndex(index));
        result = getValueIn(entry,preferences.getTo());

        // The backward walk starts on the found entry itself, which is why it is compared with
        // that entry below.
        previousWord = findNeighbour(index, true);
        nextWord = findNeighbour(index+1, false);
        currentIndex = index;
        if(result == null || result.equals("")){
          result = preferences.getTrans("Translation not found.");
        }
        else{
          // Neighbours are only kept if they start like the searched word
          // and differ from the found entry.
          if(previousWord != null && (!previousWord.startsWith(flatWord) || previousWord.equals(flatWord+" - "+result)) )
              previousWord = null;
          if(nextWord != null && (!nextWord.startsWith(flatWord) || nextWord.equals(flatWord+" - "+result )))
              nextWord = null;
        }
      }
      catch(IOException ex){
        ex.printStackTrace();
        result = "Error: "+ex.getMessage(); }
    }
    else{
      // Not found: the search returned -p-1 for the nearest position p. Example: -6 gives p = 5,
      // so previous is searched from 5 down and next from 6 up.
      previousWord = findNeighbour(-index-1, true);
      nextWord = findNeighbour(-index, false);
      currentIndex = -index-1;
    }
    try{
      // Streams are closed after each search. readBlock reopens them on demand.
      if(indexStream!=null)
        indexStream.close();
      indexStream = null;
      if(dataStream!=null)
        dataStream.close();
      dataStream = null;
    }catch(IOException io){ io.printStackTrace(); }
    return result;
  }

  /**
   * Modified binary search to perform
   * on sorted (case- and signs-insensitive)
   * character string.
   *
   * Careful, this is a <em>recursive</em> method.
   *
   * @param word the word searched
   * @param from the starting point of the search in the whole lexicon
   * @param to the finishing point
   * @return the index of the word or (-index-1) of the neighbour
   */
  private int binarySearch(String word, int from, int to){

    // The range is [from, to), and index < to whenever from < to. The range shrinks until index ==
    // from, meaning one entry is left.
    int index = (from+to)/2;

    String entry = null;
    // A read failure returns -1, which callers treat as "not found near position 0".
    try{entry = readEntry(getEntryIndex(index));}
    catch(IOException ie){ return -1; }

    // The searched column has to be stored in the order String.compareTo gives on the flattened
    // values.
    int order =  word.compareTo(IOReader.flat(getValueIn(entry,preferences.getFrom())));
    if (order == 0) {
      return index;
    }
    else{
      // Word not found
      if(index == from){
        return -index-1;
      }
      else{
        // Here index > from, so each call narrows the range even though index itself stays in the
        // upper half.
        if (order < 0)
          return binarySearch(word, from, index);
        else
          return binarySearch(word, index, to);
      }
    }
  }

  public final String getPreviousWord(){ return previousWord; }

  public final String getNextWord(){ return nextWord; }

  /**
   * Walks from startIndex (inclusive) in one direction and skips entries with an empty From or To
   * value. Returns null when it runs off either end.
   */
  private String findNeighbour(int startIndex, boolean backward){
    try{
      int index = startIndex;
      int lastIndex = preferences.getNbWord();
      int dir = (backward?-1:+1);
      String from = "";
      String to = "";
      while( ((backward && (index>=0)) || (!backward && (index<lastIndex))) &&
             ((from.equals("")||to.equals("")) )
            ){
        String entry = readEntry(getEntryIndex(index));
        from = getValueIn(entry,preferences.getFrom());
        to = getValueIn(entry,preferences.getTo());
        index+=dir;
      }
      if(from.equals("")||to.equals("")){
        return null;
      }
      else
        return from+" - "+to;
    }
    catch(IOException ex){
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Moves the current position by one entry and recomputes both neighbours. It recurses while the
   * neighbour on the moving side stays the same, so entries skipped by findNeighbour are passed in
   * one step.
   */
  public final void shiftWord(boolean backward){
    int border = backward?-1:+1;
    String oldPreviousWord = previousWord;
    String oldNextWord = nextWord;

    previousWord = findNeighbour(currentIndex+border, true);
    nextWord = findNeighbour(currentIndex+border+1, false);
    currentIndex+=border;

    // Skip entries that show the same neighbour again
    if(!backward && nextWord != null && nextWord.equals(oldNextWord) && currentIndex<preferences.getNbWord())
      shiftWord(backward);
    else if(backward && previousWord != null && previousWord.equals(oldPreviousWord) && currentIndex>=0)
      shiftWord(backward);
  }

  /**
   * Returns field target (0-based) of a comma-separated entry; the last field runs to the end.
   * Example: getValueIn("cat,chat,Katze", 1) is "chat". Values therefore cannot contain commas.
   */
  public static final String getValueIn(String source, int target){
   int index=0, buf=0;
   for(int i=0; i != target ; i++)
     buf = source.indexOf(",",buf)+1;
   index = source.indexOf(",",buf);
   if(index == -1)
     return source.substring(buf);
   else
     return source.substring(buf,index);
  }

  /**
   * Lowercases the entry and replaces
   * accented letters by their base letters.
   */
  public static final String flat(String entry){

    // Example: flat("to Café") gives "cafe". len is taken once, so replacements have to keep the
    // string length, as setChar does.
    String result =  entry;

    // Drops a leading "to "
    if(entry.startsWith("to "))
      result = result.substring(3);

    // Searching for cap
    int len = result.length();

    for(int i=0; i< len; i++){
      char c = result.charAt(i);
      if(c>='a'&& c<='z')
        continue;
      // Caps
      if(c>='A'&&c<='Z')
        result = result.toLowerCase();
      // a's
      if(c=='á'||c=='à'||c=='â'||c=='ä'||c=='ã'||c=='å')
        result = setChar(result,'a',i);
      // b's
      if(c=='ß')
        result = setChar(result,'b',i);
      // c's
      if(c=='ç'||c=='č')
        result = setChar(result,'c',i);
      // d's
      if(c=='ď')
        result = setChar(result,'d',i);
      // e's
      if(c=='é'||c=='è'||c=='ê'||c=='ë'||c=='ě')
        result = setChar(result,'e',i);
      // i's
      if(c=='í'||c=='ì'||c=='î'||c=='ï')
        result = setChar(result,'i',i);
      // n's
      if(c=='ñ'||c=='ň')
        result = setChar(result,'n',i);
      // o's
      if(c=='ó'||c=='ô'||c=='ö'||c=='õ'||c=='ø')
        result = setChar(result,'o',i);
      // r's
      if(c=='ř')
        result = setChar(result,'r',i);
      // s's
      if(c=='š')
        result = setChar(result,'s',i);
      // u's
      if(c=='ú'||c=='ù'||c=='û'||c=='ü'||c=='ů')
        result = setChar(result,'u',i);
      // y's
      if(c=='ý'||c=='ÿ')
        result = setChar(result,'y',i);
      // z's
      if(c=='ž')
        result = setChar(result,'z',i);
    }
    return result;
  }

  /**
   * Replaces the character
   * at the given index by the given character.
   */
  public static final String setChar(String s, char c, int index){
    if(index == s.length()-1)
      return s.substring(0,index)+c;
    else
      return s.substring(0,index)+c+s.substring(index+1);
   }

  // *****************************************************
  //  Data recover methods...
  // ******************************************************

  /**
   * Retrieves the address
   * (in the file)
   * of the given entry's index.
   */
  private int getEntryIndex(int index){
    // Column 0 is stored in sorted order,
    // so the index is the entry itself.
    if(preferences.getFrom() == 0){
        return index;
    }
    else{
        // The index table holds a 2-byte big-endian entry number per sorted position, so at most
        // 65536 entries are addressable.
        index = decodeInt( indexData[index*2] , indexData[index*2+1] );
    }
    return index;
  }

  /**
   * Reads data coming from the position file(s)
   * and file(s).
   */
  private String readEntry(int entryPos)throws IOException{
    // Read the cache first
    if(cache.get(new Integer(entryPos))!=null)
     return (String)cache.get(new Integer(entryPos));

    // The position table stores the end offset of each entry in 3 bytes. Entry n starts where n-1
    // ends, and entry 0 starts at 0. Example: entry 2 reads its start from bytes 3-5 and its end
    // from bytes 6-8.
    int index = (entryPos-1)*3;
    int startPos = 0, endPos = 0;

    // Otherwise, read the positions as a block
    if(entryPos == 0){
      endPos = decodeInt3(positionData[0 ], positionData[1 ], positionData[2 ]);
    }
    else{
      startPos = decodeInt3(positionData[index-positionBase], positionData[index-positionBase+1], positionData[index-positionBase+2]);
      endPos   = decodeInt3(positionData[index-positionBase+3], positionData[index-positionBase+3+1], positionData[index-positionBase+3+2]);
    }

    // Read the bytes from the block
    int startBlock = (startPos/IOReader.blockSize);
    // Data is split into files of blockSize bytes. Example: start 7990 is byte 7990 of block 0,
    // and start 8010 is byte 10 of block 1.
    int bytePos = (startPos%IOReader.blockSize);
    byte[] bytes = new byte[endPos-startPos];

    // need to loop on two blocks
    if(IOReader.blockSize-bytePos <(endPos-startPos) ){
      // An entry is read as at most the tail of one block plus the head of the next. Example:
      // 7990-8020 reads 10 bytes from block 0 and 20 from block 1.
      readBlock(bytePos,startBlock,bytes,0,(IOReader.blockSize-bytePos));
      readBlock(0,startBlock+1,bytes,(IOReader.blockSize-bytePos),(endPos-startPos)-(IOReader.blockSize-bytePos));

    } else readBlock(bytePos,startBlock,bytes,0,(endPos-startPos));
    bytes = Compression.grow(bytes, bytes.length);
    String ct = null;
    try{
      // Entries are UTF-8. The platform default encoding is used only if UTF-8 is unsupported.
      ct = new String(bytes,"UTF-8");
    }catch(UnsupportedEncodingException ue){  ct = new String(bytes); }

    cache.put(new Integer(entryPos),ct);
    return ct;
  }

  /**
   * Will do the correct things with
   * the currently known streams...
   */
  private void readBlock(int offset, int bid, byte[] buffer, int bufferOffset, int len)throws IOException{
    // Streams cannot rewind. With no stream, another block or a lower offset, the block file is
    // reopened from its start.
    if(dataStream == null || offset <dataStreamPos || dataBlock!=bid){
      if(dataStream != null){
        dataStream.close();
      }
      dataStream = getClass().getResourceAsStream("/"+fileName+"_"+bid+".bin");
      dataStreamPos = 0;
      dataBlock = bid;
    }
    // A stream may skip or read fewer bytes than asked for
    long skip = offset-dataStreamPos;
    while(skip > 0){
      long skipped = dataStream.skip(skip);
      // skip() returning 0 does not mean end of stream. A one-byte read both advances and detects
      // the end.
      if(skipped <= 0){
        if(dataStream.read() < 0) throw new EOFException(fileName+"_"+bid+".bin");
        skipped = 1;
      }
      skip -= skipped;
    }
    for(int done = 0, count; done < len; done += count){
      count = dataStream.read(buffer,bufferOffset+done,len-done);
      if(count < 0) throw new EOFException(fileName+"_"+bid+".bin");
    }
    // The next read in the same block at or after this offset reuses the stream.
    dataStreamPos = offset+len;
  }

  /**
   * (Re-)init. method for the whole reader.<br>
   * Released bytes
   * 1/ Index stream
   * 2/ Data stream
   */
  public final void refreshAll(){

    // Close the old streams, if any
    if(indexStream !=null){
      try{ indexStream.close(); }catch(IOException ie){}
    }
    indexStream = null;
    positionBase = 0;
    // dataStream stuff
    if(dataStream != null){
     try{ dataStream.close(); }catch(IOException ie){}
    }
    dataStream = null;
    dataStreamPos = 0;
    dataBlock = 0;

    // Case 0 means the main file
    if(preferences.getOpenFile() == 0){
      // Example names: the main file gives /vocab_0.bin, /positions.bin and /sorted_indexes_2.bin.
      // An open file "fr" gives /fr_0.bin, /positions_fr.bin and /sorted_indexes_fr_2.bin.
      fileName = "vocab";
      fileSuffix = "";
    }
    else{
      fileName = preferences.getOpenFiles()[preferences.getOpenFile()];
      fileSuffix = "_"+fileName;
    }

    // Both flags are false before the threads start, so findWord waits for the new file.
    positionsLoaded = false;
    this.loadIndexes(preferences.getFrom());
    this.loadPositions();
  }

  /**
   * Reloads the index file related to the given column
   * in a separate thread.
   */
  public final void loadIndexes(int column){
    indexesLoaded = false;

    // Column 0 is sorted in file order and needs no index table.
    if(column == 0)
    {
      indexData = null;
      indexesLoaded = true;
      return;
    }
    new Thread(new Runnable(){
      // The column this thread loads, compared with the current From when it is done.
      public int from = column;
      public void run(){
        byte[] data = readBytes("/sorted_indexes"+fileSuffix+"_"+from+".bin",8192,getClass());
        // Only the thread of the latest "From" column keeps its indexes
        if(from == preferences.getFrom()){
          indexData = data;
          indexesLoaded = true;
        }
      }
    }).start();
  }

  public final void loadPositions(){
    positionsLoaded = false;
    new Thread(new PositionsLoader()).start();
  }

  private class PositionsLoader implements Runnable{

    public void run() {
      String posFile = "/positions"+fileSuffix+".bin";
      // The whole position table is held in memory. The flag is set only after it is assigned.
      positionData = readBytes(posFile, blockSize, getClass());
      positionsLoaded = true;
    }
  }

  /**
   * Converts two bytes to an integer
   * via bitwise operations.
   */
  public static final int decodeInt( byte b1, byte b2){
    // Unsigned big-endian: signed bytes map to 0-255. Example: 0x01, 0xF4 gives 500.
    return ( (b1<0?256+b1:b1)<<8) |
           (b2<0?256+b2:b2);
  }

  /**
   * Converts three bytes to an integer
   * via bitwise operations.
   */
  public static final int decodeInt3( byte b1, byte b2, byte b3){
    // Example: 0x00, 0x1F, 0x40 gives 8000. The maximum of 16777215 bounds the data offsets.
    return ( (b1<0?256+b1:b1)<<16) |
           ( (b2<0?256+b2:b2)<<8) |
           (b3<0?256+b3:b3 );
  }

  /**
   * Reads bytes of data from the given file.
   * No protection for OutOfMemoryError
   *
   * @param fileName the resource to read
   * @param blockSize the size of the read buffer
   * @param cl the class used to locate the resource
   */
  public final static byte[] readBytes(String fileName, int blockSize, Class cl){
    try{
      // Reads the whole resource into memory. Returns null if reading throws an IOException.
      InputStream in = cl.getResourceAsStream(fileName);
      ByteArrayOutputStream out = new ByteArrayOutputStream(blockSize);
      byte[] buffer = new byte[blockSize];
      int count =0;
      while((count = in.read(buffer)) != -1)
        out.write(buffer,0,count);
      in.close();
      return out.toByteArray();
    }
    catch(IOException ex){
    }
    return null;
  }
}
