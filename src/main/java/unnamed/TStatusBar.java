/*
 * Draws a one-line status bar at the top or bottom of the screen, chosen by
 * Displayable1.statusPosition, where 0 hides it. drawBar paints a white strip with the slide
 * timer, the position in 128-byte steps, the timestamp and a separator line. updateBar redraws the
 * offscreen buffer under Common.lock once lastUpdate has passed, which is about every 950 ms, and
 * drawBarAt draws onto any given Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TStatusBar
{
	public static int barHeight;
	public static long lastUpdate = System.currentTimeMillis();


	private static final void drawBar(Graphics g, int y)
	{
		int xPos0;
		int h=1;
		int m  = Displayable1.largeScreen ? 5 : 4;
		int ofs = Displayable1.largeScreen ? 4 : 3;

		// Text moves up one pixel in a top bar and down one in a bottom bar.
		if (Displayable1.statusPosition == 1) h = -1;

		g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
		g.setGrayScale(255);
		g.fillRect(0, y, Displayable1.screenWidth, barHeight);


		g.setGrayScale(0);


		if (Displayable1.slideIndex > 0)
		{
			xPos0 = m*10+2;
			// The timer line shrinks from 29 pixels as the deadline nears and is capped at that
			// width. Example: 500 ms per line over 10 lines gives 5000 ms, so with 2500 ms left
			// fillX is xPos0 + 14.
			int totalMS = Displayable1.slideDurations[Displayable1.slideIndex-1] * TPageLoader.linesPerPage;
			int fillX = (int)(xPos0 + 29L * (Displayable1.slideDeadline-System.currentTimeMillis()) / totalMS);
			if(fillX > xPos0+29)
				fillX = xPos0+29;

			if(Displayable1.slideBarMode== 0)
				g.drawLine(fillX, y+ofs+h, xPos0, y+ofs+h);
			TMenu.font.drawString(g, m*9+2, y+1+h, Integer.toString(Displayable1.slideIndex));
		}


		// File progress
		TMenu.font.drawString(g, 1, y+1+h,
			Integer.toString(Displayable1.scrollPos / 128 + 1)+"/"+Integer.toString(Displayable1.pageFile.length / 128 + 1));


		// Draw timestamp
		TMenu.font.drawString(g, Displayable1.screenWidth-m*6-4, y+1+h, Common.timestamp());

		// Earliest time updateBar may redraw again.
		lastUpdate = System.currentTimeMillis() + 950;

		g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
		g.setGrayScale(0);
		if (Displayable1.statusPosition == 1)
			g.drawLine(0, barHeight-1, Displayable1.screenWidth, barHeight-1);
		else
			g.drawLine(0, y, Displayable1.screenWidth, y);
	}


	public static final void updateBar()
	{
		if (lastUpdate < System.currentTimeMillis() && Displayable1.statusPosition != 0)
		{
			if (Displayable1.statusPosition == 1)
			{
				synchronized (Common.lock)
				{
					drawBar(Displayable1.offscreenGraphics, 0);
				}
			}
			else
			{
				synchronized (Common.lock)
				{
					drawBar(Displayable1.offscreenGraphics, Displayable1.screenHeight-barHeight);
				}
			}

			Common.repaintScreen();
		}
	}

	/**
	 * Draws the bar with the given graphics
	 */
	public static final void drawBarAt(Graphics g)
	{
		if (Displayable1.statusPosition == 0) return;

		g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

		if (Displayable1.statusPosition == 1)
		{
			drawBar(g, 0);
		}
		else
		{
			drawBar(g, Displayable1.screenHeight-barHeight);
		}
	}


	/**
	 * Joins string 45 with string 92 for a top bar, 93 for a bottom bar and 10 for a hidden one.
	 */
	public static final String getModeLabel()
	{
		if (Displayable1.statusPosition == 1)
			return Common.strings[45] + Common.strings[92];
		else if (Displayable1.statusPosition == 2)
			return Common.strings[45] + Common.strings[93];
		else
			return Common.strings[45] + Common.strings[10];
	}
}
