import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (indexed images), frames made of module parts, animations of frames,
 * per-frame rects, palettes and, for fonts, the text metrics. Layout of a sheet block, little-endian:
 * header (version, flags, modules, frames, anims, palettes, colours), module sizes, frame part and
 * rect counts, parts, rects, animation lengths, animation frames, palettes, module pixels, and the
 * font block when flags bit 0 is set.
 */
final class Sprite
{
    // TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180 by (flipY << 1 | flipX)
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
    // Graphics used by the draws that take none
    private static Graphics graphics;
    private static final int[] bounds = new int[4];
    static byte[] charMap;
    static int cursorY;

    boolean persistent;
    Image[][] images;
    int paletteCount;
    int moduleCount;
    short[] moduleWidths;
    short[] moduleHeights;
    byte[] fmoduleIds;
    byte[] fmoduleFlags;
    short[] fmoduleX;
    short[] fmoduleY;
    int[] frameFmoduleStart;
    // flags of each animation frame; bit 0 mirrors the frame
    byte[] aframeFlags;
    byte[] lineHeight;
    byte[] lineGap;
    byte[] spacing;
    byte[] ascent;
    byte[] spaceWidth;

    private int[] frameFmoduleCount;
    private int[] frameRectStart;
    private int[] frameRectCount;
    private byte[] rectKind;
    private byte[] rectFlag;
    private short[] rectX;
    private short[] rectY;
    private short[] rectW;
    private short[] rectH;
    private int[] animStart;
    private int[] animCount;
    private short[] aframeFrame;
    private byte[] aframeTicks;
    private int[][] palettes;
    // the sheet block and where each module's pixels start in it
    private byte[] pixels;
    private int[] pixelStart;
    private short[] rawWidths;
    private short[] rawHeights;
    private int palette;

    Sprite()
    {
    }

    private static int u16(byte[] d, int p)
    {
        return d[p] & 255 | (d[p + 1] & 255) << 8;
    }

    static void beginDraw(Graphics g)
    {
        graphics = g;
    }

    // The flag is false only for fighter slot 3; what it selected is unknown.
    final void load(byte[] d, int off, boolean flag)
    {
        load(d, off);
    }

    final void load(byte[] d, int off)
    {
        int p = off + 1;
        int flags = d[p++];
        moduleCount = u16(d, p);
        int frames = u16(d, p + 2);
        int anims = u16(d, p + 4);
        paletteCount = d[p + 6] & 255;
        int colours = u16(d, p + 7);
        p += 9;
        moduleWidths = new short[moduleCount];
        moduleHeights = new short[moduleCount];
        for (int m = 0; m < moduleCount; m++, p += 4)
        {
            moduleWidths[m] = (short) u16(d, p);
            moduleHeights[m] = (short) u16(d, p + 2);
        }
        rawWidths = moduleWidths.clone();
        rawHeights = moduleHeights.clone();
        frameFmoduleStart = new int[frames];
        frameFmoduleCount = new int[frames];
        frameRectStart = new int[frames];
        frameRectCount = new int[frames];
        int parts = 0, rects = 0;
        for (int f = 0; f < frames; f++)
        {
            frameFmoduleStart[f] = parts;
            parts += frameFmoduleCount[f] = d[p++] & 255;
            frameRectStart[f] = rects;
            rects += frameRectCount[f] = d[p++] & 255;
        }
        fmoduleIds = new byte[parts];
        fmoduleFlags = new byte[parts];
        fmoduleX = new short[parts];
        fmoduleY = new short[parts];
        for (int i = 0; i < parts; i++, p += 6)
        {
            fmoduleIds[i] = d[p];
            fmoduleFlags[i] = d[p + 1];
            fmoduleX[i] = (short) u16(d, p + 2);
            fmoduleY[i] = (short) u16(d, p + 4);
        }
        rectKind = new byte[rects];
        rectFlag = new byte[rects];
        rectX = new short[rects];
        rectY = new short[rects];
        rectW = new short[rects];
        rectH = new short[rects];
        for (int i = 0; i < rects; i++, p += 10)
        {
            rectKind[i] = d[p];
            rectFlag[i] = d[p + 1];
            rectX[i] = (short) u16(d, p + 2);
            rectY[i] = (short) u16(d, p + 4);
            rectW[i] = (short) u16(d, p + 6);
            rectH[i] = (short) u16(d, p + 8);
        }
        animStart = new int[anims];
        animCount = new int[anims];
        int aframes = 0;
        for (int a = 0; a < anims; a++)
        {
            animStart[a] = aframes;
            aframes += animCount[a] = d[p++] & 255;
        }
        aframeFrame = new short[aframes];
        aframeTicks = new byte[aframes];
        aframeFlags = new byte[aframes];
        for (int i = 0; i < aframes; i++, p += 4)
        {
            aframeFrame[i] = (short) u16(d, p);
            aframeTicks[i] = d[p + 2];
            aframeFlags[i] = d[p + 3];
        }
        palettes = new int[paletteCount][colours];
        for (int q = 0; q < paletteCount; q++)
            for (int c = 0; c < colours; c++, p += 4)
                palettes[q][c] = u16(d, p) | u16(d, p + 2) << 16;
        pixels = d;
        pixelStart = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++)
        {
            pixelStart[m] = p;
            p += moduleWidths[m] * moduleHeights[m];
        }
        // A reload keeps the images already built for other palettes.
        if (images == null || images.length != paletteCount)
            images = new Image[paletteCount][];
        if ((flags & 1) != 0)
        {
            lineHeight = new byte[] { d[p] };
            lineGap = new byte[] { d[p + 1] };
            spacing = new byte[] { d[p + 2] };
            ascent = new byte[] { d[p + 3] };
            spaceWidth = new byte[] { d[p + 4] };
            // every font carries the same character map that script command 1 loads on its own
            charMap = new byte[u16(d, p + 5)];
            System.arraycopy(d, p + 7, charMap, 0, charMap.length);
        }
    }

    // Replaces palette pal with the colours in d; its images are built again on demand.
    final void loadPalette(int pal, byte[] d)
    {
        int[] colours = new int[d.length >> 2];
        for (int c = 0; c < colours.length; c++)
            colours[c] = u16(d, c * 4) | u16(d, c * 4 + 2) << 16;
        palettes[pal] = colours;
        images[pal] = null;
    }

    final void release()
    {
        images = null;
        releaseData();
    }

    final void releaseData()
    {
        pixels = null;
        palettes = null;
    }

    // No draw in this build depends on the mode.
    final void setMode(int mode)
    {
    }

    /**
     * Builds images[pal][first..last] (last -1 = to the end). px and py scale the modules in percent
     * (100 = as authored), nearest neighbour, and the module sizes follow the scaled images.
     */
    final void buildImages(int pal, int first, int last, int unused, Object unusedObj, boolean preload, int px, int py)
    {
        if (pixels == null)
            return;
        if (last == -1)
            last = moduleCount - 1;
        if (images[pal] == null)
            images[pal] = new Image[moduleCount];
        int[] colours = palettes[pal];
        for (int m = first; m <= last; m++)
        {
            int w0 = rawWidths[m], h0 = rawHeights[m];
            int w = w0 * px / 100, h = h0 * py / 100;
            if (w <= 0 || h <= 0)
                continue;
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    argb[y * w + x] = colours[pixels[pixelStart[m] + y * h0 / h * w0 + x * w0 / w] & 255];
            images[pal][m] = Image.createRGBImage(argb, w, h, true);
            moduleWidths[m] = (short) w;
            moduleHeights[m] = (short) h;
        }
    }

    final int getAnimFrameCount(int a)
    {
        return animCount[a];
    }

    final int animFrameId(int a, int i)
    {
        return aframeFrame[animStart[a] + i];
    }

    // in ticks of 41 ms; 0 holds the frame
    final int frameDuration(int a, int i)
    {
        return aframeTicks[animStart[a] + i] & 255;
    }

    // A zero-duration frame counts as one step, as in Actor.seekFrame.
    final int sequenceLength(int a)
    {
        int length = 0;
        for (int i = 0; i < animCount[a]; i++)
            length += Math.max(frameDuration(a, i), 1);
        return length;
    }

    final int getFrameModuleCount(int f)
    {
        return frameFmoduleCount[f];
    }

    final void setPalette(int p)
    {
        palette = p;
    }

    /**
     * Draws frame f with its origin at (x, y). Flags bit 0 mirrors the frame around x; a part at
     * offset px with width w then lands at x - px - w. Modules without an image are skipped.
     */
    final void drawFrame(Graphics g, int f, int x, int y, int fl)
    {
        for (int i = frameFmoduleStart[f], end = i + frameFmoduleCount[f]; i < end; i++)
        {
            int m = fmoduleIds[i] & 255 | (fmoduleFlags[i] & 0xC0) << 2;
            Image image;
            if (images == null || images[palette] == null || (image = images[palette][m]) == null)
                continue;
            int w = moduleWidths[m];
            int left = (fl & 1) != 0 ? x - fmoduleX[i] - w : x + fmoduleX[i];
            g.drawRegion(image, 0, 0, w, moduleHeights[m], TRANSFORMS[(fmoduleFlags[i] ^ fl) & 1 | fmoduleFlags[i] & 2],
                left, y + fmoduleY[i], Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawPart(int f, int x, int y, int fl)
    {
        drawFrame(graphics, f, x, y, fl);
    }

    // The animation frame's own mirror flag is added to fl.
    final void paintAnimFrame(Graphics g, int a, int i, int x, int y, int fl)
    {
        int k = animStart[a] + i;
        drawFrame(g, aframeFrame[k], x, y, fl ^ aframeFlags[k] & 1);
    }

    // Draws every frame of animation a.
    final void drawAnim(int a, int x, int y, int fl)
    {
        for (int i = 0; i < animCount[a]; i++)
            paintAnimFrame(graphics, a, i, x, y, fl);
    }

    /** r = {left, top, right, bottom} of frame f's parts, moved by (x, y), mirrored if fl bit 0. */
    final void getFrameBounds(int[] r, int f, int x, int y, int fl)
    {
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int start = frameFmoduleStart[f], i = start, end = i + frameFmoduleCount[f]; i < end; i++)
        {
            int m = fmoduleIds[i] & 255 | (fmoduleFlags[i] & 0xC0) << 2;
            int l = fmoduleX[i], t = fmoduleY[i];
            if (i == start || l < left)
                left = l;
            if (i == start || t < top)
                top = t;
            if (i == start || l + moduleWidths[m] > right)
                right = l + moduleWidths[m];
            if (i == start || t + moduleHeights[m] > bottom)
                bottom = t + moduleHeights[m];
        }
        if ((fl & 1) != 0)
        {
            int l = left;
            left = -right;
            right = -l;
        }
        r[0] = x + left;
        r[1] = y + top;
        r[2] = x + right;
        r[3] = y + bottom;
    }

    final void getAnimFrameBounds(int[] r, int a, int i, int x, int y, int fl)
    {
        int k = animStart[a] + i;
        getFrameBounds(r, aframeFrame[k], x, y, fl ^ aframeFlags[k] & 1);
    }

    // Bounds of all frames of animation a together.
    final void getAnimBounds(int[] r, int a, int x, int y, int fl)
    {
        int[] t = new int[4];
        getAnimFrameBounds(r, a, 0, x, y, fl);
        for (int i = 1; i < animCount[a]; i++)
        {
            getAnimFrameBounds(t, a, i, x, y, fl);
            r[0] = Math.min(r[0], t[0]);
            r[1] = Math.min(r[1], t[1]);
            r[2] = Math.max(r[2], t[2]);
            r[3] = Math.max(r[3], t[3]);
        }
    }

    final int rectCount(int f)
    {
        return frameRectCount[f];
    }

    // 1 = body box, or a layout marker when flag is 1 too; 2 = hit box
    final int kindAt(int f, int i)
    {
        return rectKind[frameRectStart[f] + i];
    }

    final int flag(int f, int i)
    {
        return rectFlag[frameRectStart[f] + i];
    }

    final int rectLeft(int f, int i)
    {
        return rectX[frameRectStart[f] + i];
    }

    final int rectTop(int f, int i)
    {
        return rectY[frameRectStart[f] + i];
    }

    // rect width
    final int rectWidth(int f, int i)
    {
        return rectW[frameRectStart[f] + i];
    }

    // rect height
    final int rectHeight(int f, int i)
    {
        return rectH[frameRectStart[f] + i];
    }

    final int lineHeight()
    {
        return lineHeight[0] & 255;
    }

    // the extra pixels between lines
    final int lineGapSize()
    {
        return lineGap[0] & 255;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        beginDraw(g);
        drawText(s, x, y, anchor);
    }

    /**
     * One line through charMap and the glyph frames, on the beginDraw Graphics. The anchor bits
     * are read as in drawTextAligned: 8 right, 1 centre, 0x20 bottom, 2 vertical centre.
     */
    final void drawText(String s, int x, int y, int anchor)
    {
        if ((anchor & 8) != 0)
            x -= layout(s, 0, 0, false) - spacing[0];
        else if ((anchor & 1) != 0)
            x -= layout(s, 0, 0, false) - spacing[0] >> 1;
        if ((anchor & 0x20) != 0)
            y -= lineHeight();
        else if ((anchor & 2) != 0)
            y -= lineHeight() >> 1;
        layout(s, x, y - ascent[0], true);
    }

    /**
     * Returns the x after the last glyph. A glyph advances by its width minus its left offset plus
     * spacing; a space or newline by the width of glyph 0 plus spacing. Cyrillic codes are shifted
     * down by 816, and 1025 becomes 223.
     */
    private int layout(String s, int x, int y, boolean draw)
    {
        for (int i = 0; i < s.length(); i++)
        {
            int ch = s.charAt(i);
            if (ch >= 1040)
                ch -= 816;
            if (ch == 1025)
                ch = 223;
            if (ch > 32)
            {
                int glyph = charMap[ch] & 255;
                if (draw)
                    drawPart(glyph, x, y, 0);
                getFrameBounds(bounds, glyph, 0, 0, 0);
                x += bounds[2] - bounds[0] - bounds[0] + spacing[0];
            }
            else if (ch == 32 || ch == 10)
            {
                getFrameBounds(bounds, 0, 0, 0, 0);
                x += bounds[2] - bounds[0] + spacing[0];
            }
        }
        return x;
    }
}
