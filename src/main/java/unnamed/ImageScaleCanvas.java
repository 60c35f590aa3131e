/*
 * Paints the bundled tfilonHe.png image on a white background, centred and scaled to fit the clip
 * area with its aspect ratio kept, using nearest-neighbour sampling.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageScaleCanvas extends Canvas {

    ImageScaleCanvas(JewishCalendarScreen app) {
    }

    protected final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(0, 0, 0);

        Image original = null;
        InputStream in = getClass().getResourceAsStream("tfilonHe.png");
        try {
            original = Image.createImage(in);
            in.close();
        } catch (IOException e) {
        }

        int canvasW = g.getClipWidth();
        int canvasH = g.getClipHeight();
        int srcW = original.getWidth();
        int srcH = original.getHeight();

        // Width is capped at the clip width and never enlarged; height follows from the aspect
        // ratio, and if it is still too tall, height is capped and width recomputed. A 240x320
        // image in a 176x208 clip first gives 176x234, then 156x208.
        int dstW = srcW > canvasW ? canvasW : srcW;

        int dstH = dstW * srcH / srcW;
        if (dstH > canvasH) {
            dstH = canvasH;
            dstW = canvasH * srcW / srcH;
        }

        int[] srcPixels = new int[srcW * srcH];
        original.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
        int[] dstPixels = new int[dstW * dstH];

        int dx = 0;
        int dy = 0;

        // Nearest-neighbour scaling of the source pixels into the destination buffer
        for (int row = 0; row < dstH; row++) {
            dx = 0;

            for (int col = 0; col < dstW; col++) {
                // Integer division picks the source row and column for each destination pixel, so
                // every index stays below srcH and srcW.
                dstPixels[dy + dx] = srcPixels[row * srcH / dstH * srcW + col * srcW / dstW];
                ++dx;
            }

            dy += dstW;
        }

        g.drawImage(Image.createRGBImage(dstPixels, dstW, dstH, true), g.getClipWidth() / 2, g.getClipHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
