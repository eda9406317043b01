/*
 * Builds a small sprite sheet byte by byte, loads it into Sprite, and checks animation timing,
 * bounds mirroring, drawing, hit-rect access and glyph layout against it. The builder methods
 * append to one stream in the order Sprite.load reads it. JUnit creates a new instance for each
 * test, so every test starts from a freshly built sheet. Rec stands in for a screen and records
 * where each region would be drawn.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpriteTest
{
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Sprite sheet = new Sprite();

    /**
     * Writes each value as one byte; ByteArrayOutputStream.write keeps only the low 8 bits.
     */
    private void b(int... v)
    {
        for (int x : v)
            out.write(x);
    }

    /**
     * Writes each value as two bytes, low byte first, so -2 becomes 0xFE, 0xFF.
     */
    private void s(int... v)
    {
        for (int x : v)
        {
            out.write(x);
            out.write(x >> 8);
        }
    }

    /** Logs every drawRegion as "x,y,transform ". */
    static class Rec extends Graphics
    {
        StringBuilder log = new StringBuilder();

        /**
         * Logs only the destination and the transform, so the drawing tests compare placement and
         * mirroring and ignore the source region and anchor.
         */
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a)
        {
            log.append(x).append(',').append(y).append(',').append(t).append(' ');
        }
    }

    @Before
    public void build()
    {
        b(1, 1); s(3, 4, 2); b(1); s(2);          // font sheet: 3 modules, 4 frames, 2 anims, 1 palette of 2
        s(4, 6, 3, 5, 2, 2);                      // module sizes
        b(1, 0, 1, 0, 2, 3, 1, 0);                // parts and rects per frame
        b(0, 0); s(0, 0);                         // frame 0: space glyph
        b(1, 0); s(1, 0);                         // frame 1: glyph 'A', one pixel in from x = 0
        b(1, 0); s(-2, -10); b(2, 1); s(5, 3);    // frame 2: second part flipped in x
        b(2, 0); s(0, 0);                         // frame 3
        b(1, 1); s(239, 319, 0, 0);               // marker at screen coordinates
        b(1, 0); s(-4, -8, 8, 10);                // body box
        b(2, 0); s(2, -6, 5, 3);                  // hit box
        b(2, 1);                                  // anim 0: two frames, anim 1: one
        s(2); b(2, 0); s(3); b(1, 0);             // anim 0: frame 2 for 2 ticks, frame 3 for 1
        s(3); b(0, 1);                            // anim 1: frame 3 held, mirrored
        s(0, 0, 0xFFFF, 0xFF00);                  // palette
        out.write(new byte[43], 0, 43);           // pixels
        b(10, 2, 1, 8, 4); s(288);                // font metrics, map length
        // Indexed by character code: 'A' (65) maps to frame 1, and every other character maps to
        // 0, the space glyph.
        byte[] map = new byte[288];
        map['A'] = 1;
        out.write(map, 0, map.length);
        // The data is copied after 5 leading bytes and loaded from offset 5, so the test also
        // checks that load honours its start offset.
        byte[] d = out.toByteArray();
        byte[] block = new byte[d.length + 5];
        System.arraycopy(d, 0, block, 5, d.length);
        sheet.load(block, 5);
    }

    @Test
    public void animationTicksLoopAndFinish()
    {
        Actor a = new Actor(sheet, 0, 0, null);
        a.playAnim(0, 1);
        a.update(41);
        assertEquals(0, a.frameTick);             // exactly 41 ms is no tick
        a.update(1);
        assertEquals(1, a.frameTick);
        a.update(41);
        assertEquals(1, a.animFrame);
        a.update(41);
        assertEquals(0, a.animFrame);             // first loop used
        assertFalse(a.isFinished());
        // Once the loop count is used up, the animation stops on its last frame and reports
        // finished, and further updates leave it there.
        a.update(123);
        assertEquals(1, a.animFrame);
        assertTrue(a.isFinished());
        a.update(500);
        assertEquals(1, a.animFrame);
        assertTrue(a.isFinished());
        a.playAnim(1, 0);
        a.update(1000);                           // zero duration holds
        assertEquals(0, a.animFrame);
        assertTrue(a.isFinished());
        assertEquals(3, sheet.sequenceLength(0));
        assertEquals(1, sheet.sequenceLength(1));
        a.setFrame(1);
        assertEquals(1, a.animFrame);
    }

    @Test
    public void boundsMirror()
    {
        int[] r = new int[4];
        sheet.getFrameBounds(r, 2, 100, 50, 0);
        // Mirrored bounds reflect about x = 100: left = 200 - 107 = 93 and right = 200 - 98 = 102,
        // while y stays unchanged.
        assertArrayEquals(new int[] { 98, 40, 107, 55 }, r);
        sheet.getFrameBounds(r, 2, 100, 50, 1);
        assertArrayEquals(new int[] { 93, 40, 102, 55 }, r);
        Actor a = new Actor(sheet, 100, 50, null);
        a.setAnim(0);
        a.flip = 1;
        assertArrayEquals(new int[] { 93, 40, 102, 55 }, a.getBounds());
        a.setAnim(1);                             // the animation frame mirrors too
        assertArrayEquals(new int[] { 100, 50, 102, 52 }, a.getBounds());
        a.flip = 0;
        assertArrayEquals(new int[] { 98, 50, 100, 52 }, a.getBounds());
    }

    @Test
    public void drawMirrorsParts()
    {
        // One Image per module, so drawRegion is reached for every part; Rec never looks at their
        // contents.
        sheet.images[0] = new Image[] { new Image(), new Image(), new Image() };
        Rec g = new Rec();
        sheet.drawFrame(g, 2, 100, 50, 1);
        // The first part is drawn with transform 2, which is MIDP's TRANS_MIRROR. The second part
        // is already flipped in the sheet, so mirroring it again gives transform 0.
        assertEquals("99,40,2 93,53,0 ", g.log.toString());
        g.log.setLength(0);
        sheet.paintAnimFrame(g, 1, 0, 50, 60, 0);
        // Flip is 0 here, yet transform 2 appears, because anim 1 stores its frame as mirrored.
        assertEquals("48,60,2 ", g.log.toString());
    }

    @Test
    public void rectsAsGameLogicReadsThem()
    {
        // Anim 0's first entry refers to frame 2, which is the frame whose three rects the checks
        // below read back.
        int f = sheet.animFrameId(0, 0);
        assertEquals(2, f);
        assertEquals(3, sheet.rectCount(f));
        assertTrue(sheet.kindAt(f, 0) == 1 && sheet.flag(f, 0) == 1);
        assertEquals(239, sheet.rectLeft(f, 0));
        assertEquals(319, sheet.rectTop(f, 0));
        assertTrue(sheet.kindAt(f, 1) == 1 && sheet.flag(f, 1) == 0);
        assertEquals(-4, sheet.rectLeft(f, 1));
        assertEquals(-8, sheet.rectTop(f, 1));
        assertEquals(8, sheet.rectWidth(f, 1));
        assertEquals(10, sheet.rectHeight(f, 1));
        assertEquals(2, sheet.kindAt(f, 2));
        assertEquals(2, sheet.frameDuration(0, 0));
        assertEquals(0, sheet.rectCount(3));
    }

    @Test
    public void glyphLayout()
    {
        sheet.images[0] = new Image[] { new Image(), new Image(), new Image() };
        Rec g = new Rec();
        // 'A' advances (4 - 1) - 1 + spacing 1 = 3, the space glyph 4 + 1; y moves up by ascent 8
        sheet.drawString(g, "A A", 10, 30, 20);
        assertEquals("11,22,0 19,22,0 ", g.log.toString());
        g.log.setLength(0);
        sheet.drawString(g, "A A", 100, 30, 8);   // width 10: trailing spacing dropped
        assertEquals("91,22,0 99,22,0 ", g.log.toString());
        g.log.setLength(0);
        // 1 | 32 is HCENTER | BOTTOM. The 8-wide string is centred on x = 100, starting at 96, and
        // y moves from 30 up to 12.
        sheet.drawString(g, "A A", 100, 30, 1 | 32);
        assertEquals("96,12,0 104,12,0 ", g.log.toString());
    }
}
