/*
 * Holds code-page tables loaded from res/cp.bin and uses them to convert single-byte text to
 * Unicode and back. The constructor fills static tables, so one instance must be built before any
 * method reads them, including the static urlEncode. Bytes below 128 pass through as ASCII. Bytes
 * 128 to 255 index the 128-entry char tables, optionally remapped first through one of four byte
 * tables or the uppercase remap table. reorderBytes reverses a byte span while keeping ASCII runs
 * in their original order.
 */
package unnamed;

import java.io.DataInputStream;

public class TCPMan 
{
	/**
	 * Two 128-entry Unicode tables for codes 128..255. Row 0 is the main table, and toUpperMapped
	 * treats row 1 as its uppercase counterpart.
	 */
	private static char[][] charTable = new char[2][128];
	public static byte[][] byteTables = new byte[4][128]; 
	public static byte[] remapTable = new byte[128]; 
	
	private static String urlSafeChars = "*$!@._',()'-";
   
	/**
	 * Reads the resource in a fixed order: two 256-byte blocks of little-endian 16-bit chars, then
	 * four 128-byte tables, then the remap table. A short file makes readFully throw.
	 */
	TCPMan() throws Exception
	{
		DataInputStream file = new DataInputStream(Common.openResource("res/cp.bin"));
		byte[] tempBuffer = new byte[256];
		int index;
		
		for (int r = 0; r < 2; ++r)
		{
			file.readFully(tempBuffer, 0, 256);
			index = 0;
			
			for (int i = 0; i < 128; ++i) 
			{
				// Low byte first, so bytes 0x41, 0x04 give char 0x0441.
				charTable[r][i] = (char)(((int)tempBuffer[index] & 0xff) + (((int)tempBuffer[index+1] & 0xff) << 8));
				index += 2;
			}
		}
		
		for (int i = 0; i < 4; ++i) file.readFully(byteTables[i], 0, 128);
		
		file.readFully(remapTable, 0, 128);
		file.close();
	}

	
	/**
	 * Converts bytes[start..start+length) using code-page row encoding. byteTable 1..4 picks a
	 * byte table applied before the optional uppercase remap, and 0 skips it. Example: byte 0xC1
	 * with no remapping yields encodingTable[65]. Bytes up to 32 become spaces, and for any
	 * encoding other than 0, ASCII a..z are uppercased. reverse flips the whole finished string.
	 */
	public String decodeString(int encoding, boolean uppercase, byte byteTable, byte[] bytes, int start, int length, boolean reverse)
	{
		StringBuffer result = new StringBuffer(length);
		int c, i;
		
		int startPos = start;
		int endPos = start + length;
		byte[] table = null;
		if (byteTable > 0) table = byteTables[byteTable-1];
		char[] encodingTable = charTable[encoding];
		
		// The loop stops only on equality, so length must be non-negative.
		for (i=startPos; i!=endPos; ++i)
		{
			c = (int)bytes[i] & 0xff;
			if (byteTable > 0)
				if (c >= 128) c = (int)table[c-128] & 0xff;
			if (uppercase)
				if (c >= 128) c = (int)remapTable[c-128] & 0xff;
			
			if (c > 127) result.append(encodingTable[c-128]);
			else
				if (c > 32) 
				{
					if (encoding != 0)
					{
						if (c >= 97 && c <= 122) c -= 32;
					}
					result.append((char)c);
				}
				else 
					result.append(' ');
		}
		
		if (reverse) result.reverse();
		return result.toString();
	}
 
	/**
	 * Uppercases with String.toUpperCase, then replaces each char above 128 that is found in row 0
	 * with the char at the same index of row 1. If a char occurs more than once in row 0, the last
	 * match wins.
	 */
	public String toUpperMapped(String oldstr)
	{
		StringBuffer result = new StringBuffer(oldstr.toUpperCase());
		char c;
		int i, r;
		int len = oldstr.length();
		char[] upperCharTable = charTable[1];
		char[] lowerCharTable = charTable[0];

		for (i=0; i<len; ++i)
		{
			c = result.charAt(i);
			if (c > 128)
				//try to map letter/digit to Upper case corresponding char
				for (r=0; r<128; ++r)
					if (c == lowerCharTable[r]) result.setCharAt(i, upperCharTable[r]);
		}
		
		return result.toString();
	}

	
	/**
	 * Reverse mapping through row 0: ASCII passes through, any other char becomes the char (128 +
	 * its first index in row 0), and chars absent from the table become a space.
	 */
	public String encodeChars(String input)
	{
		int i, r, inputLen = input.length();
		char c;
		boolean ok;
		StringBuffer result = new StringBuffer(inputLen);
		char mainCharTable[] = charTable[0];

		for (i=0; i<inputLen; ++i)
		{
			c = input.charAt(i);
			
			if (c < 128) result.append(c);
			else
			{
				ok = false;
				for (r=0; r<128 && !ok; ++r)
				{
					if (mainCharTable[r] == c) {result.append((char)(r+128)); ok = true;}
				}
				if (!ok) result.append(" "); 
			}
		}
		
		return result.toString();
	}
   
	/**
	 * Letters, digits and urlSafeChars pass through, a space becomes '+', and everything else
	 * becomes % plus lowercase hex. Non-ASCII chars are first mapped to their code-page byte via
	 * row 0, or to 32 if absent, so an unknown char yields %20. Example: tab (9) gets a leading
	 * zero, giving %09.
	 */
	public static String urlEncode(String input)
	{
		char c;
		int i, r, code;
		boolean found;
		int inputLen = input.length();
		StringBuffer result = new StringBuffer(inputLen);
		
		for (i=0; i<inputLen; ++i)
		{
			c = input.charAt(i);
			
			if ( (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || urlSafeChars.indexOf(c) >= 0) result.append(c);
			else
				if (c == ' ') result.append('+');
				else
					if (c == '%') result.append("%25");
					else
					{
						result.append('%');
						code = (int)c; 
						
						if (code >= 128)
						{
							found = false;
							for (r=0; r<128; ++r)
							{
								if (charTable[0][r] == (char)code) {code = r + 128; found = true; break;}
							}
							
							if (!found) code = (int)' ';
						}
						if (code < 16) result.append('0');			
						result.append(Integer.toHexString(code));
					}
		}
		
		return result.toString();
	}

	 
	private static final boolean isSeparator(byte b)
	{
		return (b == 32 ||			// space
				 b == 34 || 		// "
				 b == 44 || 		// ,
				 b == 46 || 		// .
				 b == 58 || 		// :
				 b == 59 || 		// ;
				 b == 63)			// ?
		;
	}

	
	/**
	 * Walks the span from its end to its start, so the output is reversed, except that each run of
	 * bytes 0..127 is copied in its original order. Bytes with the high bit set, and lone
	 * separators, are copied one by one. Example: A0 A1 ' ' 'a' 'b' becomes 'a' 'b' ' ' A1 A0.
	 */
	public static final byte[] reorderBytes(byte[] buffer, int startpos, int len)
	{
		byte[] result = new byte[len];
		
		int pos = startpos + len - 1, len2, i = 0;
		
		while (pos >= startpos)
		{
			if ( buffer[pos] < 0 || isSeparator(buffer[pos]) )
			{
				result[i++] = buffer[pos--];
			}
			else
			{
				// A run stops only at a negative byte, so separators inside it, as in 1.5, stay in
				// place.
				len2 = 0;
				while (pos - len2 >= startpos && buffer[pos - len2] >= 0) ++len2;
				pos -= len2;  
				
				// Separators at the front of the run are left for the outer loop, which then emits
				// them singly after the run.
				while (len2 > 0 && isSeparator(buffer[pos+1])) {--len2; ++pos;}  
				
				for (int j=1; j<=len2; ++j) result[i++] = buffer[j+pos];
			}
		}
		
		return result;
	}

}
