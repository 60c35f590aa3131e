/*
 * Renders pages of the open text file into an offscreen image on a low-priority worker thread, and
 * runs downloads, text searches and file closing on that same thread. Each public request first
 * calls waitIdle, which raises abort and polls until the worker reports task 0. It then stores its
 * parameters, clears abort and posts a task code through setTask; the worker wakes on the event,
 * runs that case and posts 0 again. Rendering reads the file one byte at a time, forwards or
 * backwards, then wraps, hyphenates and optionally justifies the lines. It records each cached
 * page's byte range in pageStarts and pageEnds, so a repeated request is served without redrawing;
 * setFont must run before any page request.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable
{
	public final int pageCount = 1;
	/**
	 * Byte range each cached page shows. -1 in both marks an empty slot; a backward render fills
	 * them too, so a page can be found by either edge.
	 */
	public int pageStarts[] = new int[pageCount], pageEnds[] = new int[pageCount];
	public Image pageImages[] = new Image[pageCount];
	public Graphics pageGraphics[] = new Graphics[pageCount];
	public int currentPage = 0;
	public static int progress = 0;
	public static int receivedKb = 0;
	public static int totalKb = 0;
	public static boolean skipping = false;
	/**
	 * Input to a search as the offset to start at, and its result: the match offset, or -1 when
	 * nothing was found.
	 */
	public int searchStart;
	public String searchText;
	public TMyFont font;
	/**
	 * Number of text lines that fit on screen, set by updateLayout and also read by the status
	 * bar's slide timer.
	 */
	public static int linesPerPage;
	private static int lineHeight;
	/**
	 * Volatile because the UI thread writes them while the worker reads them between bytes; abort
	 * ends a render or search early, finished ends the worker loop.
	 */
	private volatile boolean abort, finished;
	/**
	 * Job code for the worker: 0 idle, 1 forward page, 2 backward page, 3 download, 4 search, 5
	 * close file; waitIdle polls until it is back to 0.
	 */
	private volatile int task;
	/**
	 * File offset a page is laid out from: its first byte going forward, its end going backward.
	 */
	public int requestedPage;
	private String pendingUrl;
	private boolean pendingCache;
	private TMyFile pendingFile;
	/**
	 * Indexed by font byte value; true for characters after which a word may be split with a
	 * hyphen.
	 */
	private boolean joinChars[] = new boolean[256];
	private int hyphenWidth;
	private static int pageBufferSize;

	private Thread worker;
	/**
	 * Index in the line buffer where the current line breaks if it overflows; 0 means no break
	 * point yet.
	 */
	private int splitPos;

	private TEvent event = new TEvent();

	public TPageLoader(int width, int height)
	{
		hxshared.gcIfLowMemory();
		// Heaps over 300000 bytes search in 4096-byte blocks, smaller ones in 512-byte blocks.
		pageBufferSize = (Runtime.getRuntime().totalMemory() > 300000) ? 4096 : 512;

		abort = false;
		finished = false;
		task = 0;
		pendingUrl = null;
		pendingFile = null;
		searchStart = 0;
		searchText = null;

		for (int i=0; i<pageCount; i++)
		{
			pageImages[i] = Image.createImage(hxshared.roundUp8(width), height);
			pageGraphics[i] = pageImages[i].getGraphics();
		}
		resetPositions();


		// The worker blocks on the event until the first task is posted.
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.MIN_PRIORITY);
	}

	private void setTask(int n)
	{
		// The code is written before the signal so the woken worker reads the new task.
		task = n;
		event.signal();
	}


	public void resetPositions()
	{
		for (int i=0; i<pageCount; i++)
		{
			pageStarts[i] = -1;
			pageEnds[i] = -1;
		}
	}

	/**
	 * Example: screen 160, spacing 2, no bar or header gives h 163; with a 14-pixel font
	 * lineHeight is 16 and 163/16 gives 10 lines. Adding lineSpacing counts the last line without
	 * its trailing gap.
	 */
	private final void updateLayout()
	{
		// calculate dimensions
		int h = Displayable1.screenHeight + 1 + Displayable1.lineSpacing;

		if (Displayable1.statusPosition != 0)
			h -= TStatusBar.barHeight+1;

		if (Displayable1.hasHeader)
			h--;

		lineHeight = font.height + Displayable1.lineSpacing;
		linesPerPage = h / lineHeight;
	}

	/**
	 * A null argument keeps the current font but still rebuilds the hyphen width, join table and
	 * layout. Join characters come from Common.strings[98]: ASCII ones mark their own byte, others
	 * are looked up in the upper 128 entries of the font's byte table and marked at j+128.
	 */
	public void setFont(TMyFont f)
	{
		if (f != null)
			font = f;

		hyphenWidth = font.charWidth((byte) '-');


		for(int i=0; i<256; i++)
			joinChars[i] = false;

		byte[] bytes = null;

		// populate join characters
		if(font.encoding > 0)
			bytes = TCPMan.byteTables[font.encoding-1];

		int len = Common.strings[98].length();
		for (int i=0; i<len; i++)
		{
			char ch = Common.strings[98].charAt(i);

			if(ch < 128 || bytes == null)
			{
				joinChars[ch] = true;
			}
			else
			{
				for (int j=0; j<128; j++)
				{
					if((bytes[j] & 0xff) == ch)
					{
						joinChars[j+128] = true;
						break;
					}
				}
			}
		}


		// Layout depends on font height, so every cached page is invalidated afterwards.
		updateLayout();
		resetPositions();
	}






	public void releaseFont()
	{
		font = null;
		hxshared.gcIfLowMemory();
	}



	/**
	 * Returns false when a cached page already starts at pos, leaving currentPage on it. Returns
	 * true when a render is posted or already running for pos, so the caller waits for isIdle; any
	 * other running task is aborted first.
	 */
	public boolean requestPageForward(int pos)
	{
		if (task==1 && requestedPage==pos && !abort)
			return true; // already loading this

		waitIdle();

		if (findPage(pos, -2))
			return false; // found


		if (++currentPage == pageCount)
			currentPage = 0;

		requestedPage = pos;

		abort = false;
		setTask(1);

		return true;
	}

	/**
	 * Same contract as requestPageForward, but pos is the end of the wanted page and a cached page
	 * matches by its end.
	 */
	public boolean requestPageBackward(int pos)
	{
		if (task==2 && requestedPage==pos && !abort)
			return true;

		waitIdle();

		if (findPage(-2, pos))
			return false;

		// Clamps at slot 0 instead of wrapping.
		if (--currentPage < 0)
			currentPage = 0;

		requestedPage = pos;

		abort = false;
		setTask(2);

		return true;
	}

	/**
	 * Pending fields hold the parameters until the worker has used them.
	 */
	public void startDownload(String url, TMyFile targetFile, boolean cacheOnly)
	{
		waitIdle();
		progress = 0;
		receivedKb = 0;
		totalKb = 0;
		skipping = true;

		pendingUrl = url;
		pendingCache = cacheOnly;
		pendingFile = targetFile;

		abort = false;
		setTask(3);
	}

	public void startSearch(String text, int start)
	{
		waitIdle();
		progress = 0;
		searchStart = start;
		searchText = text;
		abort = false;
		setTask(4);
	}

	public void closeFile()
	{
		waitIdle();
		progress = 0;
		abort = false;
		setTask(5);
	}


	/**
	 * Blocks, polling every 50 ms, until the worker reports task 0. abort stays true afterwards,
	 * so each caller clears it before posting work. Exceptions, including an interrupted sleep,
	 * are swallowed.
	 */
	public void waitIdle()
	{
		abort = true;
		TDownloader.cancelled = true;

		try
		{
			if (Displayable1.pageFile != null)
				Displayable1.pageFile.cancel();

			while (task != 0)
			{
				Thread.sleep(50);
			}

		}
		catch (Exception la)
		{
		}
	}

	/**
	 * Unlike waitIdle this does not wait, and it needs an open pageFile.
	 */
	public void cancelTask()
	{
		abort = true;
		Displayable1.pageFile.cancel();
	}

	/**
	 * Reads the length under the file's lock; an empty file counts as 100. Example: pos 5000 of
	 * 20000 gives 25.
	 */
	private int progressPercent(int pos)
	{
		synchronized (Displayable1.pageFile)
		{
			if (Displayable1.pageFile.length > 0)
				return (pos * 100) / Displayable1.pageFile.length;
		}

		return 100;
	}

	/**
	 * Justifies buf[0..ofs) by adding one space per gap, left to right, until another would exceed
	 * maxWidth. len is the index of the last buffered byte; each insert shifts buf[i..len] right,
	 * and splitPos moves along when at or after the insert. Trailing spaces are left out of the
	 * width and leading spaces are never widened. Returns the bytes inserted, which the caller
	 * adds to its indices.
	 */
	private int packWords(byte[] buf, int ofs, int len, int maxWidth, int spaceWidth)
	{
		int i, added = 0, w = font.measure(buf, ofs);

		// ignore all trailing spaces
		while (ofs > 0 && buf[ofs-1] == 32)
		{
			--ofs;
			w -= spaceWidth;
		}

		// skip all leading spaces
		for (i = 0; i < ofs && buf[i] == 32; i++)
		{
		}

		int x = i, fails = 0;

		// len < 95 keeps shifts inside the 100-byte line buffer. Example: w 88, maxWidth 100,
		// spaceWidth 4 inserts three spaces, reaching exactly 100.
		while (w+spaceWidth <= maxWidth && len < 95)
		{
			// scan for next space
			while (i < ofs && buf[i] != 32)
				i++;

			// Past the last gap the scan restarts at the first word; three scans finding no space,
			// as in a one-word line, end the loop.
			if (i != ofs)
			{
				int cnt = len-i+1;

				if (cnt > 0)
					System.arraycopy(buf, i, buf, i+1, cnt);

				ofs++;
				len++;
				added++;

				if (i <= splitPos)
					splitPos++;

				// ignore consecutive spaces
				while (i < ofs && buf[i] == 32)
				{
					i++;
				}

				// After the last gap, the next space goes to the first gap again, spreading width
				// evenly.
				if (i >= ofs)
					i = x;

				w += spaceWidth;
			}
			else if (++fails == 3)
				break; // give up
			else
				i = x;
		}


		return added;
	}

	/**
	 * Bands are filled one pixel taller than lineHeight so none leave a gap, and the header adds
	 * one pixel after the first band.
	 */
	private void drawBackground(Graphics gc)
	{
		gc.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

		int y = 0;

		if (Displayable1.statusPosition == 1)
			y += TStatusBar.barHeight;

		for (int i=0; y < Displayable1.screenHeight; i++)
		{
			if ((i&1) == 0)
				gc.setColor(hxshared.PALETTE[Displayable1.colorB]);
			else
				gc.setColor(hxshared.PALETTE[Displayable1.colorC]);

			gc.fillRect(0, y, Displayable1.screenWidth, lineHeight+1);
			y += lineHeight;

			if (i == 0 && Displayable1.hasHeader)
				y++;
		}
	}

	/**
	 * Each pass wakes the canvas updater, sleeps on the event and runs the posted task. The
	 * 100-byte buffer carries the line being built across reads.
	 */
	public void run()
	{
		byte string[] = new byte[100];
		boolean hyphenString = false, backupHyphen = false;

		while (!finished) // a task that fails frees the loader for the next one
		try
		{
			while (true)
			{
				if (finished)
					break;

				MIDlet1.canvas.wakeUpdater();
				event.waitFor(Integer.MAX_VALUE);

				switch (task)
				{
				case 1: // load forward bitmap
				case 2: // load backward bitmap
					// An offset past the end is clamped, so a forward request there draws the EOF
					// marker.
					if (requestedPage >= Displayable1.pageFile.length)
						requestedPage = Displayable1.pageFile.length;

					Displayable1.pageFile.seek(requestedPage);

					int n = 0, ofs = 0;
					splitPos = 0;
					int backupSplit = 0;
					int lineWidth = 0;

					int spaceWidth = font.charWidth((byte) 32);
					if(spaceWidth < 0)
						spaceWidth	= 1;

					// Three pixels are kept for the scrollbar, one for the indent and one for the
					// header; a top status bar pushes text below it.
					int scrollBarWidth = Displayable1.showScrollbar ? 3 : 0;
					int xOfs = Displayable1.indentText ? 1 : 0;
					int topY = Displayable1.hasHeader ? 1 : 0;
					if (Displayable1.statusPosition == 1)
						topY += TStatusBar.barHeight+1;

					int wordWrapMaxWidth = Displayable1.screenWidth - scrollBarWidth - xOfs;
					int joinState = 0;
					boolean spacePending = false;
					boolean pageBreak = false;
					boolean eof = false;
					boolean newLine = false;
					boolean forward = task==1;
					boolean forceBreak = false;
					int xPos0, yPos0;

					// fill with background color
					if (font.fontType == 0 && !Displayable1.imageBackground && Displayable1.colorB != Displayable1.colorC)
					{
						// Line bands only for font type 0 on a plain background with two different
						// colours; otherwise the page is cleared to the font's background.
						drawBackground(pageGraphics[currentPage]);
					}
					else
					{
						hxshared.fillBackground(pageImages[currentPage], pageGraphics[currentPage], font.colorB);
					}

					pageGraphics[currentPage].setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);


					if (Displayable1.pageFile.length == requestedPage && task==1)
					{
						font.drawString(pageGraphics[currentPage], 0, topY, "EOF");
					}
					else
					{
						// Each pass reads one byte into string[ofs]. A dropped byte sets xit,
						// leaving ofs in place so the next read overwrites it. A line is drawn
						// once a byte overflows the width, passes index 95 or is a line break.
						while (n < linesPerPage && !abort && !pageBreak && !eof)
						{
							if (forward)
							{
								// After a dotBreak the next line starts with one space, counted in
								// lineWidth.
								if(forceBreak)
								{
									string[ofs++] = 32;
									forceBreak = false;
									lineWidth += font.charWidth((byte)32);
								}

								eof = !Displayable1.pageFile.readOne(string, ofs);
							}
							else
							{
								eof = !Displayable1.pageFile.readPrevious(string, ofs);
							}

							if (eof) continue;

							boolean xit = false;
							boolean markNewLine = true;

							// A '-' right before a carriage return is overwritten with 10, which
							// the checks below drop, joining the word. With wrapWords that spot
							// becomes a hyphen split point; otherwise the previous split is
							// restored.
							if (Displayable1.hyphenate && string[ofs] == 13 && ofs >= 1 && string[ofs-1] == '-')
							{
								ofs--;
								string[ofs] = 10;

								if(!Displayable1.wrapWords)
								{
									splitPos = backupSplit;
									hyphenString = backupHyphen;
								}
								else
								{
									backupSplit = splitPos;
									backupHyphen = hyphenString;

									splitPos = ofs;
									hyphenString = true;
								}
							}
							else if (string[ofs] == 10 && !newLine)
							{
								// a line feed not preceded by a carriage return ends the line
								string[ofs] = 13;
								markNewLine = false;
							}

							// A 10 here is the joined hyphen or the line feed of a CR LF pair
							// already handled by the CR; 0 bytes are dropped too.
							if (string[ofs] == 10 || string[ofs] == 0)
							{
								xit = true;
							}
							else if (string[ofs] == 12)
							{
								// Stored as a carriage return so this line is drawn before the
								// page ends.
								pageBreak = true;
								string[ofs] = 13;
							}
							else if (string[ofs] == 9)
							{
								string[ofs] = 32;
								joinState = 0;
							}
							else if (string[ofs] == 13)
							{
								newLine = markNewLine;

								// A period whose preceding byte lies outside '.' to '9' (digits,
								// '.', '/') forces a break, so "3." at a line end does not.
								if (Displayable1.dotBreak && ofs > 1 && string[ofs-1] == '.' && (string[ofs-2]<'.' || string[ofs-2]>'9'))
								{
									forceBreak = true;
									xit = false;
								}
								else if (Displayable1.joinLines)
								{
									// The first line break becomes a space, a second in a row
									// stays as a paragraph break, and further ones are dropped;
									// any non-space byte resets the count.
									if (joinState == 0)
									{
										string[ofs] = 32;
										joinState = 1;
									}
									else if (joinState == 1)
									{
										// Collapsing mode
										joinState = 2;
										if (Displayable1.dotBreak)
											forceBreak = true;
									}
									else
									{
										xit = true;
									}
								}
								else if (Displayable1.dotBreak)
								{
									forceBreak = true;
								}
							}
							else
							{
								if (string[ofs] != 32)
									joinState = 0;

								newLine = false;
							}

							// A space after a sentence-ending period also becomes a line break,
							// under the same digit rule.
							if (Displayable1.dotBreak && string[ofs] == 32 && ofs > 1
							&& string[ofs-1] == '.' && (string[ofs-2]<'.' || string[ofs-2]>'9'))
							{
								string[ofs] = 13;
								forceBreak = true;
								xit = false;
							}

							if (!xit)
							{
								// Drops a space at the start of the line and any space after
								// another.
								if (Displayable1.collapseSpaces && string[ofs] == 32)
								{
									if (ofs == 0)
										xit = true;
									else if (spacePending)
										xit = true;
									else
										spacePending = true;
								}
								else
								{
									spacePending = false;
								}
							}

							if (!xit)
							{
								// check if hyphen join should happen here:

								if(Displayable1.wrapWords && ofs > 1 && joinChars[string[ofs-1] & 0xff] && (string[ofs-2] != 32) && lineWidth < (wordWrapMaxWidth - hyphenWidth))
								{
									backupSplit = splitPos;
									backupHyphen = hyphenString;

									splitPos = ofs;
									hyphenString = true;
								}

								// store backup if space
								if (string[ofs] == 32 || string[ofs] == 13 || !forward && (string[ofs] == '.' || string[ofs] == ',' || string[ofs] == '-' || string[ofs] == '?'))
								{
									backupSplit = splitPos;
									backupHyphen = hyphenString;

									// split point precedes space!
									splitPos = ofs;
									hyphenString = false;
								}

								lineWidth += font.charWidth(string[ofs]);


								// The byte fits, so the line keeps growing; going forward,
								// punctuation moves the split to just after itself.
								if (ofs<=95 && lineWidth <= wordWrapMaxWidth && string[ofs] != 13)
								{
									// reverse split point behind dot or comma

									if (forward && (string[ofs] == '.' || string[ofs] == ',' || string[ofs] == '-' || string[ofs] == '?'))
									{
										backupSplit = splitPos;
										backupHyphen = hyphenString;

										// split point is behind comma/dot
										splitPos = ofs+1;
										hyphenString = false;
									}
									ofs++;
									continue; // draw yet
								}

								// The line is full; with no split point it is cut at the current
								// byte, mid-word.
								int x;

								if (splitPos > 0)
								{
									// break in middle of line
									x = splitPos;
								}
								else
								{
									x = splitPos = ofs;
								}

								xPos0 = Displayable1.rightAlign ? (Displayable1.screenWidth - scrollBarWidth - 1) : xOfs;

								// Forward lines fill from the top; backward lines arrive last
								// first and go from the bottom up.
								if (forward)
								{
									yPos0 = n * lineHeight + topY;

									if (splitPos > 0 && hyphenString)
									{
										// The '-' is written only for drawing and the byte is
										// restored, since it begins the next line.
										byte v = string[x];

										string[x] = '-';

										if (Displayable1.fitLines && !forceBreak)
										{
											// Lines ended by a dotBreak keep their natural
											// spacing.
											int off = packWords(string, x+1, ofs, wordWrapMaxWidth, spaceWidth);
											x += off;
											ofs += off;
										}

										if(Displayable1.rightAlign)
											xPos0 -= font.measure(string, x+1);

										font.drawBytes(pageGraphics[currentPage], xPos0, yPos0, string, 0, x+1, false, Displayable1.rightAlign);
										string[x] = v;
									}
									else
									{
										if (Displayable1.fitLines && !forceBreak)
										{
											int off = packWords(string, x, ofs, wordWrapMaxWidth, spaceWidth);
											x += off;
											ofs += off;
										}

										if(Displayable1.rightAlign)
											xPos0 -= font.measure(string, x);

										font.drawBytes(pageGraphics[currentPage], xPos0, yPos0, string, 0, x, false, Displayable1.rightAlign);
									}


								}
								else
								{
									yPos0 = (linesPerPage-n-1) * lineHeight + topY;

									if (splitPos > 0 && hyphenString)
									{
										if(Displayable1.rightAlign)
											xPos0 -= font.measure(string, x+1);

										// The '-' is stored at the split after drawing, so it
										// stays with the carried bytes, which precede this line in
										// the file.
										font.drawBytes(pageGraphics[currentPage], xPos0, yPos0, string, 0, x+1, true, Displayable1.rightAlign);
										string[x] = '-';
									}
									else
									{
										if (x > 0 && string[x-1] == 32)
											x--;

										if(Displayable1.rightAlign)
										xPos0 -= font.measure(string, x);

										font.drawBytes(pageGraphics[currentPage], xPos0, yPos0, string, 0, x, true, Displayable1.rightAlign);
									}
								}

								// copy extra characters
								if (string[splitPos]==32 || string[splitPos]==13)
									splitPos++;

								// Moves the bytes after the break, including the one just read, to
								// the front. Example: current byte at 20 and a space split at 12
								// give splitPos 13 and 8 carried bytes.
								ofs = ofs + 1 - splitPos;

								if (ofs > 0)
									System.arraycopy(string, splitPos, string, 0, ofs);

								n++;
								lineWidth = font.measure(string, ofs);
								splitPos = 0;
								backupSplit = 0;
								spacePending = false;
							}
						}
					}



					if (!abort)
					{
						// Free lines and no form feed mean the file edge was reached, so the
						// buffered bytes become the last line. A full page seeks back over the
						// carried bytes so the recorded edge is where the next page starts.
						boolean incomplete = (n < linesPerPage && !pageBreak);

						if (incomplete) // incomplete page -> draw last line
						{
							// draw last line

							int lastY = (task==1) ? n : linesPerPage-n-1;

							xPos0 = Displayable1.rightAlign ? (Displayable1.screenWidth - scrollBarWidth - font.measure(string, ofs) - 1) : xOfs;

							font.drawBytes(pageGraphics[currentPage], xPos0, lastY*lineHeight + topY, string, 0, ofs, forward==false, Displayable1.rightAlign);
						}
						else if(forward)
						{
							// go back to end of page
							Displayable1.pageFile.seek(Displayable1.pageFile.getPosition() - ofs);
						}
						else
						{
							Displayable1.pageFile.seek(Displayable1.pageFile.getPosition() + ofs);
						}



						// Two-pixel dotted track with a solid six-pixel thumb. Example: barHeight
						// 160 at 25% puts the thumb 25*155/100 = 38 below barY; background-grey
						// gaps separate it from the track.
						if (Displayable1.showScrollbar)
						{
							// draw scrollbar
							Graphics gc = pageGraphics[currentPage];
							gc.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

							int barHeight = Displayable1.screenHeight;
							int v0;

							int barY = 0;
							if (Displayable1.statusPosition != 0)
								barHeight -= TStatusBar.barHeight;

							if (Displayable1.statusPosition == 1)
								barY = TStatusBar.barHeight;

							gc.setGrayScale(Common.backgroundGray());
							gc.drawLine(Displayable1.screenWidth-1, barY, Displayable1.screenWidth-1, barHeight-1+barY);
							gc.drawLine(Displayable1.screenWidth-2, 1+barY, Displayable1.screenWidth-2, barHeight-1-1+barY);

							gc.setGrayScale(Common.foregroundGray());
							gc.setStrokeStyle(Graphics.DOTTED);
							gc.drawLine(Displayable1.screenWidth-1, barY, Displayable1.screenWidth-1, barHeight-1+barY);
							gc.drawLine(Displayable1.screenWidth-2, 1+barY, Displayable1.screenWidth-2, barHeight-1-1+barY);
							v0 = progressPercent(requestedPage) * (barHeight-5) / 100 + barY;
							gc.setStrokeStyle(Graphics.SOLID);
							gc.drawLine(Displayable1.screenWidth-1, v0, Displayable1.screenWidth-1, v0+5);
							gc.drawLine(Displayable1.screenWidth-2, v0, Displayable1.screenWidth-2, v0+5);

							gc.drawLine(Displayable1.screenWidth-2, 0+barY, Displayable1.screenWidth, 0+barY);
							gc.drawLine(Displayable1.screenWidth-2, barHeight-1+barY, Displayable1.screenWidth, barHeight-1+barY);

							gc.setGrayScale(Common.backgroundGray());
							if (v0 >= 2) gc.drawLine(Displayable1.screenWidth-2, v0-1, Displayable1.screenWidth, v0-1);
							if (v0+5 <= barHeight-2) gc.drawLine(Displayable1.screenWidth-2, v0+6, Displayable1.screenWidth, v0+6);
						}


						// Forward renders end at the current position, backward ones begin there.
						if (forward)
						{
							pageStarts[currentPage] = requestedPage;
							pageEnds[currentPage] = Displayable1.pageFile.getPosition();
						}
						else
						{
							pageEnds[currentPage] = requestedPage;
							pageStarts[currentPage] = Displayable1.pageFile.getPosition();
						}
					}
					else // aborted
					{
						// A partly drawn page is marked empty so it is never reused.
						pageStarts[currentPage] = -1;
						pageEnds[currentPage] = -1;
					}

					// A backward render that reached offset 0 is redone forwards from 0, so the
					// first page is laid out from its top.
					if (task == 2 && pageStarts[currentPage] == 0)
					{
						// cancel backward when page start reached
						setTask(1);
						requestedPage = 0;
					}
					else
					{
						setTask(0);
					}

					break;

				case 3: // download
					// Blocks until the download returns.
					TDownloader.download(pendingUrl, pendingFile, pendingCache);
					pendingUrl = null;
					pendingFile = null;
					setTask(0);
					break;

				case 4: // text search
					if (searchText == null) break;

					// The pattern is case-mapped once; the file is then read in pageBufferSize
					// blocks from the clamped start.
					searchText = MIDlet1.connection.toUpperMapped(searchText);

					if (searchStart < 0) searchStart = 0;
					if (searchStart > Displayable1.pageFile.length-1) searchStart = Displayable1.pageFile.length-1;

					Displayable1.pageFile.seek(searchStart);
					hxshared.gcIfLowMemory();
					byte buf[] = new byte[pageBufferSize];
					int bytes = 0;
					String tmp = "";
					boolean found = false;
					int len = searchText.length();

					while (!Displayable1.pageFile.atEnd() && !abort)
					{
						int startPos;

						if (bytes == 0)
						{
							startPos = Displayable1.pageFile.getPosition();
							bytes = Displayable1.pageFile.read(buf, 0, pageBufferSize);

							tmp = MIDlet1.connection.decodeString(1, false, font.encoding, buf, 0, bytes, false);
						}
						else
						{
							// keep the tail of the previous block for matches across block borders
							startPos = Displayable1.pageFile.getPosition() - (len-1);
							bytes = Displayable1.pageFile.read(buf, 0, pageBufferSize);

							// Keeping len-1 characters is enough for a match that starts in the
							// old block and ends in the new one; startPos steps back by the same
							// count.
							tmp = tmp.substring(tmp.length()-(len-1), tmp.length()) + MIDlet1.connection.decodeString(1, false, font.encoding, buf, 0, bytes, false);
						}

						int matchPos = tmp.indexOf(searchText);

						if (matchPos >= 0)
						{
							found = true;
							searchStart = startPos + matchPos;
							break; // done
						}

						// Search progress spans 0 to 70. Example: position 10000 of 20000 gives
						// 35.
						if (Displayable1.pageFile.length > 0)
							progress = (Displayable1.pageFile.getPosition() * 70) / Displayable1.pageFile.length;
						else
							progress = 0;
					}


					if (!found)
						searchStart = -1;


					searchText = null;
					setTask(0);
					break;

				case 5: // close file
					Displayable1.pageFile.close();
					setTask(0);
					break;

				default:
					break;
				}

			}
		}
		catch (Exception w)
		{
			w.printStackTrace();
			setTask(0);
		}
	}

	/**
	 * The signal wakes the waiting worker so it sees finished and leaves its loop; join then waits
	 * for it.
	 */
	public void shutdown()
	{
		// interrupt thread
		waitIdle();

		finished = true;
		try
		{
			event.signal();
			worker.join();
		}
		catch (Exception ee)
		{
		}
	}

	/**
	 * Selects a slot that starts at s, or ends at e with a non-empty range. -2 ignores one side,
	 * since stored offsets are -1 or more.
	 */
	private boolean findPage(int s, int e)
	{
		for (byte i = 0; i < pageCount; i++)
		{
			if (pageStarts[i] == s || (pageEnds[i] == e && pageStarts[i]!=pageEnds[i]))
			{
				currentPage = i;
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears the slot before the one starting at e and returns its index; with one slot this is
	 * always 0.
	 */
	public int abortPage(int e)
	{
		waitIdle();
		findPage(e, -2);

		if (--currentPage < 0)
			currentPage = 0;

		pageStarts[currentPage] = -1;
		pageEnds[currentPage] = -1;

		return currentPage;
	}

	public final boolean isIdle()
	{
		return task == 0;
	}
}
