import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Numbered slots that hold the scene's art: an Image (TYPE_TEXT items) or
// ARGB pixel data, which can be scaled and turned. Draws the slots, the
// editor's text and tests touches against them.
public final class Stage
{
    int slotCount = 380;
    Image[] slotImages; // null when free
    int[][] slotData; // length 0 when free
    int[][] offsets; // {dx, dy} added where a pixel slot is drawn
    private int[][] sizes; // {width, height} of the pixel data
    private Font font;

    public Stage()
    {
        slotImages = new Image[slotCount];
        slotData = new int[slotCount][0];
        offsets = new int[slotCount][2];
        sizes = new int[slotCount][2];
        font = Font.getDefaultFont();
    }

    public final void loadImage(int i, String name)
    {
        try
        {
            slotImages[i] = Image.createImage(name);
        }
        catch (IOException e)
        {
            System.err.println("IMAGE " + name + " LOAD IO-ERROR: " + e.toString());
        }
    }

    public final int imageWidth(int i)
    {
        return slotImages[i].getWidth();
    }

    public final int imageHeight(int i)
    {
        return slotImages[i].getHeight();
    }

    // draw an Image slot centred on (x, y)
    public final void drawItem(Graphics g, int i, int x, int y, int anim, boolean flag)
    {
        if (slotImages[i] != null) g.drawImage(slotImages[i], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void releaseSprite(int i, boolean flag)
    {
        slotImages[i] = null;
    }

    // fill a pixel slot from a PNG resource
    public final void loadSlot(int i, String name, boolean flag)
    {
        try
        {
            Image image = Image.createImage(name);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] data = new int[w * h];
            image.getRGB(data, 0, w, 0, 0, w, h);
            setSlot(i, data, w, h, 0, 0);
        }
        catch (IOException e)
        {
            System.err.println("SLOT " + name + " LOAD IO-ERROR: " + e.toString());
        }
    }

    private final void setSlot(int i, int[] data, int w, int h, int dx, int dy)
    {
        slotData[i] = data;
        sizes[i][0] = w;
        sizes[i][1] = h;
        offsets[i][0] = dx;
        offsets[i][1] = dy;
    }

    public final int spriteWidth(int i)
    {
        return sizes[i][0];
    }

    public final int spriteHeight(int i)
    {
        return sizes[i][1];
    }

    // draw a pixel slot centred on (x, y) moved by its offsets; through an
    // Image, as MicroEmulator's drawRGB neither blends alpha nor clips
    public final void drawSprite(Graphics g, int i, int x, int y, int anim, boolean flag)
    {
        if (slotData[i].length == 0) return;
        Image image = Image.createRGBImage(slotData[i], sizes[i][0], sizes[i][1], true);
        g.drawImage(image, x + offsets[i][0], y + offsets[i][1], Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void releaseSlot(int i, boolean flag)
    {
        setSlot(i, new int[0], 0, 0, 0, 0);
    }

    // dst becomes src scaled by sx / 256 and sy / 256
    public final void setScale(int src, int dst, int sx, int sy)
    {
        int sw = sizes[src][0];
        int sh = sizes[src][1];
        int w = sw * sx >> 8;
        int h = sh * sy >> 8;
        int[] from = slotData[src];
        int[] data = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++) data[y * w + x] = from[y * sh / h * sw + x * sw / w];
        }
        setSlot(dst, data, w, h, 0, 0);
    }

    // dst becomes src turned by angle degrees about the pivot (cx, cy) of an
    // item at (x, y); its offsets are the shift that turn gives the item
    public final void updateLink(int src, int dst, int x, int y, int cx, int cy, int angle)
    {
        double rad = angle * Math.PI / 180;
        int cos = (int) (Math.cos(rad) * 256);
        int sin = (int) (Math.sin(rad) * 256);
        int sw = sizes[src][0];
        int sh = sizes[src][1];
        int w = Math.abs(sw * cos) + Math.abs(sh * sin) + 255 >> 8;
        int h = Math.abs(sw * sin) + Math.abs(sh * cos) + 255 >> 8;
        int[] from = slotData[src];
        int[] data = new int[w * h];
        for (int v = 0; v < h; v++)
        {
            for (int u = 0; u < w; u++)
            {
                // turn each pixel's centre back to find it in src, in 1/512 pixels
                int du = 2 * u + 1 - w;
                int dv = 2 * v + 1 - h;
                int px = du * cos + dv * sin + 256 * sw;
                int py = dv * cos - du * sin + 256 * sh;
                if (px >= 0 && px < 512 * sw && py >= 0 && py < 512 * sh) data[v * w + u] = from[(py >> 9) * sw + (px >> 9)];
            }
        }
        int ax = x - cx;
        int ay = y - cy;
        setSlot(dst, data, w, h, (ax * cos - ay * sin >> 8) - ax, (ax * sin + ay * cos >> 8) - ay);
    }

    // whether a touch of radius rad at (tx, ty) meets the sprite of slot i centred on (x, y)
    public final boolean checkCollision(int tx, int ty, boolean flag, int i, int x, int y, int rad)
    {
        int hw = sizes[i][0] >> 1;
        int hh = sizes[i][1] >> 1;
        int dx = tx < x - hw ? x - hw - tx : tx > x + hw ? tx - x - hw : 0;
        int dy = ty < y - hh ? y - hh - ty : ty > y + hh ? ty - y - hh : 0;
        return dx * dx + dy * dy <= rad * rad;
    }

    public final int lineHeight()
    {
        return font.getHeight();
    }

    public final int textWidth(String s)
    {
        return font.stringWidth(s);
    }

    public final void drawText(Graphics g, String s, int x, int y)
    {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

// vim: et ts=4 sts=4 sw=4
