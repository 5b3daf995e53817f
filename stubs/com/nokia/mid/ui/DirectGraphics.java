// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), for running under MicroEmulator.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Short pixels in formats 444 (4-4-4 RGB) and 4444 (4-4-4-4 ARGB), and fills with alpha.
 * The emulator's Graphics hands out, by reflection, the Image it draws on (getImage)
 * and the java.awt.Graphics2D that draws (getGraphics).
 */
public class DirectGraphics
{
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    Object emulatorPart(String name)
    {
        try
        {
            return graphics.getClass().getMethod(name).invoke(graphics);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public void getPixels(short pixels[], int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        Image image = (Image)emulatorPart("getImage");
        int row[] = new int[width];
        for(int j = 0; j < height; j++)
        {
            image.getRGB(row, 0, width, x, y + j, width, 1);
            for(int i = 0; i < width; i++)
            {
                int p = row[i];
                pixels[offset + j * scanlength + i] = (short)((p >> 12 & 0xf00) | (p >> 8 & 0xf0) | (p >> 4 & 0xf));
            }
        }
    }

    /** with transparency on, a pixel of alpha 0 leaves the screen as it was */
    public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int argb[] = new int[width * height];
        for(int j = 0; j < height; j++)
            for(int i = 0; i < width; i++)
            {
                int p = pixels[offset + j * scanlength + i];
                argb[j * width + i] = ((p >> 12 & 0xf) * 0x11 << 24) | ((p >> 8 & 0xf) * 0x11 << 16) | ((p >> 4 & 0xf) * 0x11 << 8) | (p & 0xf) * 0x11;
            }

        // Manipulation is ignored here, so pixels are drawn unflipped, whereas Nokia's
        // DirectGraphics applies the flip or rotation asked for.
        graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** the colour, alpha included, of the next fills */
    public void setARGBColor(int argbColor)
    {
        ((java.awt.Graphics)emulatorPart("getGraphics")).setColor(new Color(argbColor, true));
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
    {
        setARGBColor(argbColor);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(graphics.getColor());
    }
}
