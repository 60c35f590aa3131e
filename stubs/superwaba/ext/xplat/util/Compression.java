// Stand-in for SuperWaba's superwaba.ext.xplat.util.Compression (outside library, served by no
// package registry). It holds only grow(), the decompressor TaltaFen's IOReader calls on the
// bytes of each dictionary entry, and reads a small byte-oriented LZ77 format:
// the data is a row of tokens, each starting with one byte t;
//   t = 0..127   : t+1 literal bytes follow and are copied as they are;
//   t = 128..255 : copy t-125 bytes (3..130) of the output from d+1 bytes back (1..256),
//                  d being the next byte; the copy may overlap what it writes.
package superwaba.ext.xplat.util;

public class Compression{

  /**
   * Decompresses the first length bytes of data.
   */
  public static byte[] grow(byte[] data, int length){
    byte[] out = new byte[length*2+16];
    int n = 0;
    for(int i=0; i<length; ){
      int t = data[i++] & 0xFF;
      int count = t<128 ? t+1 : t-125;
      if(n+count > out.length){
        byte[] bigger = new byte[(n+count)*2];
        System.arraycopy(out,0,bigger,0,n);
        out = bigger;
      }
      if(t<128){
        System.arraycopy(data,i,out,n,count);
        i += count;
        n += count;
      }
      else{
        int from = n-1-(data[i++] & 0xFF);
        while(count-- > 0)
          out[n++] = out[from++];
      }
    }
    byte[] result = new byte[n];
    System.arraycopy(out,0,result,0,n);
    return result;
  }
}
