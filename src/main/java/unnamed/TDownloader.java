/*
 * Downloads an HTTP resource into a TMyFile, either as raw bytes (justGrabText) or as page text
 * with HTML tags and &nbsp; entities stripped, framed by a header and divider lines. A url ending
 * in !N resumes from byte N: it sends a Range request, and skips bytes locally when the server
 * sends the whole body. Progress, size and skipping state are published through TPageLoader static
 * fields, and the static cancelled flag aborts the loop. Aborts and failures surface as
 * exceptions, handled in one catch that writes a resume link or sets resultCode.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TDownloader 
{
	/**
	 * Set on each download call: 4096 bytes when the runtime reports more than 300000 bytes of
	 * total memory, else 512.
	 */
	private static int bufferSize; // buffer to read data
	public static boolean cancelled = false;
	public static int resultCode = 0; // 1 - not enough memory,  2 - cancelled or failed, 0 - ok
	
	/**
	 * Removes each &nbsp; entity from buffer[0..pos) in place by shifting the tail six bytes left,
	 * and returns the new length. After a removal the same index is checked again, so adjacent
	 * entities are all removed.
	 */
	private static int removeNbsp(byte[] buffer, int pos)
	{
		int i=0, r = pos;
		
		while (i < r-5) 
		{
			if (buffer[i] == 38 && buffer[i+1] == 110 && buffer[i+2] == 98 && buffer[i+3] == 115 && buffer[i+4] == 112 && buffer[i+5] == 59)
			{
				r -= 6;
				System.arraycopy(buffer, i+6, buffer, i, r-i);
			}
			else ++i;
		}
		
		return r;
	}

	
	public static void download(String url, TMyFile file, boolean justGrabText)
	{
		bufferSize = ( Runtime.getRuntime().totalMemory() > 300000L ) ? 4096 : 512;
		resultCode = 0;
		cancelled = false;
		Common.showMessage(Common.strings[102]);
		hxshared.sleepMillis(500);
		
		int inputLength;
		int i, k, received=0, recvLast;
		HttpConnection conn = null;
		DataInputStream data = null;
		int predownloadlen = 0;
		boolean notEnoughMemory = false;
		String headerField;
		if (!url.toUpperCase().startsWith("HTTP://") && !url.toUpperCase().startsWith("HTTPS://")) url = "http://" + url; 
		int i2 = url.lastIndexOf('!'); 
		int startFrom = 0, redirections;  
		// A parse error leaves startFrom at 0, but the suffix is still cut off the url.
		if ((i2 >= 1) && (i2 <= url.length() - 1)) {try {startFrom = Integer.valueOf(url.substring(i2+1, url.length())); } catch (Exception e) {}; 
		  url = url.substring(0,i2);
		}
		if (justGrabText) startFrom = 0;
		long freeSpace = TMyMMCFile.freeSpace();
		
		try
		{
			if (!justGrabText) file.writeString(Common.strings[71] + url + "!" + (startFrom) + "\r\n\r\n");

			// At most five requests are made. A 301, 302 or 307 answer replaces url with its
			// Location header and closes the stream before the next attempt.
			redirections = 5;
			do
			{
				hxshared.gcIfLowMemory();
				
				conn = (HttpConnection)Connector.open(url);
				
				if (startFrom > 0) conn.setRequestProperty("Range", "bytes=" + startFrom + "-");
				conn.setRequestProperty("Connection", "Close");
				data = conn.openDataInputStream();
				--redirections;
				i = conn.getResponseCode();	
				if ( (i==HttpConnection.HTTP_MOVED_TEMP || i==HttpConnection.HTTP_MOVED_PERM || i==HttpConnection.HTTP_TEMP_REDIRECT) && redirections >= 0) 
				{
					url = conn.getHeaderField("Location");
					data.close(); conn.close();
					data = null; conn = null;
				} else redirections = 0;
			}
			while (redirections != 0);

			if (startFrom > 0)
			{
				headerField = conn.getHeaderField("Content-Range");  
				if (headerField != null)
				try
				{
					// Content-Range reads like "bytes S-E/T". The characters from index 6 up to
					// the dash give S, so byte counting continues from the server's start offset.
					received = Integer.parseInt(headerField.substring(6, headerField.indexOf("-")));
				}
				catch (Exception e) {}
			}

			//try to determine page length
			inputLength = (int)conn.getLength(); 
			// When the length is unknown, 100000 serves only as the cycle length for the progress
			// value.
			boolean lengthKnown = (inputLength > 0); 

			if (!lengthKnown){
			inputLength = 100000;} else 
			{
			inputLength += received; 
			// inputLength - the data length being downloaded, received - actual amount of data received before we broken here earlier
			TPageLoader.totalKb = (inputLength + 1023) / 1024;
 
			if (justGrabText){  
				// Raw mode needs room for the whole body plus 5000 bytes before it starts.
				notEnoughMemory = (freeSpace < inputLength + 5000); 
				if (notEnoughMemory) throw new Exception(""); 
			}
			} 
			
			if (!justGrabText)
			{
				if (lengthKnown) file.writeString(Common.strings[72] + inputLength + Common.strings[73] + "\r\n\r\n"); 
				if (startFrom > 0) file.writeString(Common.strings[100] + startFrom + "\r\n\r\n"); 
				// Remembered so the divider written next can be overwritten by a status line if
				// the download ends in the catch block.
				predownloadlen = file.getPosition();   
				file.writeString("-------------------------\r\n\r\n");
			}
			
			byte buffer[] = new byte[bufferSize]; 
			byte buffer2[] = new byte[bufferSize*2];
			boolean tag = false;
			int bufferLen = 0;
			long lastdataTime = System.currentTimeMillis();
	

			do
			{
				//determine size of data to read on next step
				if (lengthKnown) 
				{
					k = inputLength - received;
					if (k > bufferSize) k = bufferSize;
				}
				else  
				{
					// When the length is unknown, at least one byte is requested, so the read
					// blocks until data arrives or the stream ends.
					k = data.available();
					if (k < 1) k = 1;
					if (k > bufferSize) k = bufferSize;
				}

				// freeSpace only shrinks by the bytes written, so this checks the running estimate
				// taken at the start.
				notEnoughMemory = (freeSpace < 5000L); 
				if (notEnoughMemory || cancelled)
				{
					if (!justGrabText) bufferLen = removeNbsp(buffer2, bufferLen);
					if (bufferLen > 0) file.write(buffer2, 0, bufferLen);
					throw new Exception("");
				}
				
				recvLast = data.read(buffer, 0, k); 
				if (recvLast > 0) 
				{ 
					for (i=0; i<recvLast; ++i)
					{ 
						// Bytes before the resume offset are dropped. This matters when the server
						// ignored Range and received started at 0.
						if (received+i < startFrom) continue;
						
						if (!justGrabText) 
						{
							// Text between < and > is dropped and each > becomes one space; the
							// tag flag persists across reads, so tags split between reads are
							// still removed.
							if (buffer[i] == '<') tag = true;
							
							if (buffer[i] != '>') 
								if (!tag) buffer2[bufferLen++] = buffer[i]; 
							
							if (buffer[i] == '>') {tag=false; buffer2[bufferLen++] = ' ';} 
						}
						else buffer2[bufferLen++] = buffer[i]; 

						// buffer2 is twice bufferSize. When it is nearly full, all but the last 10
						// bytes are written, and those 10 are carried over so an entity cut at the
						// flush point can still be matched on a later pass.
						if (bufferLen >= bufferSize*2-10)
						{
							if (!justGrabText) bufferLen = removeNbsp(buffer2, bufferLen);
							if (bufferLen > 10) 
							{
								file.write(buffer2, 0, bufferLen-10); 
								freeSpace -= bufferLen-10;
								System.arraycopy(buffer2, bufferLen-10, buffer2, 0, 10); 
								bufferLen = 10;
							}
						}
					}
					received += recvLast;
					lastdataTime = System.currentTimeMillis();
				}
				
				TPageLoader.skipping = (received < startFrom); 
				TPageLoader.receivedKb = received / 1024;
				if (lengthKnown) TPageLoader.progress = received * 70 / inputLength;  
				else TPageLoader.progress = - (received % inputLength) * 70 / inputLength;
				Thread.yield();
			}
			while (recvLast > 0 || (!lengthKnown && System.currentTimeMillis() - lastdataTime < 5000)); 
			
			if (bufferLen > 0) 
			{
			    if (!justGrabText) bufferLen = removeNbsp(buffer2, bufferLen);
			 	if (bufferLen > 0) file.write(buffer2, 0, bufferLen);  
			}
		}
		catch (Exception e)
		{
			try
			{
			if (!justGrabText)
			{
				file.writeString("-------------------------\r\n\r\n");
				if (!notEnoughMemory && !cancelled)
				{
					file.writeString(Common.strings[76]);
				}
				else
				{
					if (notEnoughMemory) file.writeString(Common.strings[74]);
					else file.writeString(Common.strings[78]);
					file.writeString("\r\n");
					file.writeString(Common.strings[75]);
					file.writeString("\r\n");
					file.writeString("-------------------------\r\n\r\n"); 
					// The resume link restarts 128 bytes before the received count, but never
					// before startFrom or 0.
					i = received - 128;
					if (i < startFrom) i = startFrom;  
					if (i<0) i = 0;
					file.writeString(url + "!" + i);
					file.writeString("\r\n");  
				}
				// Overwrites the divider written after the header with a status line.
				if (predownloadlen!=0) 
				{
					file.seek(predownloadlen);  
					file.writeString(Common.strings[77] + "\r\n\r\n"); 
				}
				
			}
			else
			{ 
				// Raw mode writes nothing here. resultCode 1 marks low space, and 2 marks a cancel
				// or any other failure; the file is then deleted in finally.
				if (notEnoughMemory) resultCode = 1; 
				else resultCode = 2;  
			}
 
			}
			catch (Exception f) {}  
		}
		finally
		{
			try
			{
			if (data != null) data.close();
			if (conn != null) conn.close();
			}
			catch (Exception e) {}
			
			try
			{
			if (file != null) 
			{
				String fname = file.fileName; 
				file.close();
				// Only raw mode sets resultCode, so text downloads keep their partial file.
				if (resultCode != 0) TMyMMCFile.removeFile(fname, false);
				file = null;
			}
			
			}
			catch (Exception e) {}
		}

	}

}
