import javax.microedition.lcdui.Graphics;

final class Sprite
{
    // offsets are stored as 24.8 fixed point
    int offsetX;
    int offsetY;
    int palette;
    SpriteSheet sheet;
    int animId;
    int frameIndex;
    int ticksInFrame;
    private int[] drawBuffer;
    private int loopsLeft;
    private long accumMs;
    private Sprite parent;

    Sprite()
    {
    }

    Sprite(SpriteSheet sheet, int x, int y, Sprite parent)
    {
        offsetX = x << 8;
        offsetY = y << 8;
        this.sheet = sheet;
        drawBuffer = new int[4];
        this.parent = parent;
    }

    final void setAnim(int animId)
    {
        this.animId = animId;
        frameIndex = 0;
        ticksInFrame = 0;
        // A loopsLeft of -1 means loop forever.
        loopsLeft = -1;
    }

    /**
     * A loops value of 2 wraps twice and then holds the last frame, so the animation plays 3
     * times.
     */
    final void setAnimLoops(int animId, int loops)
    {
        setAnim(animId);
        loopsLeft = loops;
    }

    /**
     * The animation is done on its last frame when that frame has zero duration or sits on its
     * final tick.
     */
    final boolean isAnimDone()
    {
        if (frameIndex < sheet.frameCount(animId) - 1)
            return false;
        int duration;
        if ((duration = sheet.frameDuration(animId, frameIndex)) == 0 || ticksInFrame == duration - 1)
            return true;
        return false;
    }

    protected final void paint(Graphics g)
    {
        if (sheet == null)
            return;
        int x = offsetX, y = offsetY;
        for (Sprite p = parent; p != null; p = p.parent)
        {
            x += p.offsetX;
            y += p.offsetY;
        }
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        SpriteSheet.prepare(g);
        // A non-negative ticksInFrame draws one frame of the animation. A negative value draws the
        // whole animation, or the bare frameIndex when animId is negative.
        if (ticksInFrame >= 0)
        {
            sheet.drawFrame(animId, frameIndex, px, py, palette);
            return;
        }
        if (animId >= 0)
        {
            sheet.drawAnim(animId, px, py, palette);
            return;
        }
        if (frameIndex >= 0)
            sheet.drawFrameOnly(frameIndex, px, py, palette);
    }

    final void advanceFrame()
    {
        if (sheet == null)
            return;
        if (ticksInFrame < 0)
            return;
        int duration;
        // A zero-duration frame never advances by ticks.
        if ((duration = sheet.frameDuration(animId, frameIndex)) == 0)
            return;
        ticksInFrame++;
        if (duration > ticksInFrame)
            return;
        ticksInFrame = 0;
        frameIndex++;
        if (frameIndex >= sheet.frameCount(animId))
        {
            if (loopsLeft != -1 && loopsLeft <= 0)
            {
                frameIndex = sheet.frameCount(animId) - 1;
            }
            else
            {
                frameIndex = 0;
                if (loopsLeft != -1)
                    loopsLeft--;
            }
        }
    }

    /**
     * Time becomes ticks of 41 ms, and the remainder carries over. For example, 100 ms gives 2
     * ticks and leaves 18. Exactly 41 ms gives no tick.
     */
    final void advanceTime(long ms)
    {
        if (sheet == null)
            return;
        int duration;
        if ((duration = sheet.frameDuration(animId, frameIndex)) == 0)
            return;
        accumMs += ms;
        while (accumMs > 41L)
        {
            ticksInFrame++;
            if (ticksInFrame >= duration)
            {
                ticksInFrame = 0;
                frameIndex++;
                if (frameIndex >= sheet.frameCount(animId))
                {
                    // When the loops are used up, this holds the last tick of the last frame and
                    // drops the accumulated time.
                    if (loopsLeft != -1 && loopsLeft <= 0)
                    {
                        frameIndex = sheet.frameCount(animId) - 1;
                        ticksInFrame = sheet.frameDuration(animId, frameIndex) - 1;
                        accumMs = 0L;
                    }
                    else
                    {
                        frameIndex = 0;
                        if (loopsLeft != -1)
                            loopsLeft--;
                    }
                }
                duration = sheet.frameDuration(animId, frameIndex);
            }
            accumMs -= 41L;
        }
    }

    /**
     * With percent set, position is a share of sequenceLength ticks: 50 on a length of 40 gives 20
     * steps. The result is clamped to the last tick.
     */
    final void seekFrame(int position, boolean percent)
    {
        int frame;
        if ((frame = percent ?
            position * sheet.sequenceLength(animId) / 100 : position)
                >= sheet.sequenceLength(animId))
            frame = sheet.sequenceLength(animId) - 1;
        frameIndex = 0;
        ticksInFrame = 0;
        for (int step = 0; step < frame; step++)
        {
            int duration;
            if ((duration = sheet.frameDuration(animId, frameIndex)) > 0)
            {
                ticksInFrame++;
                if (ticksInFrame >= duration)
                {
                    ticksInFrame = 0;
                    if (frameIndex < sheet.frameCount(animId))
                        frameIndex++;
                }
            }
            else
            {
                // Each zero-duration frame still uses up one step.
                ticksInFrame = 0;
                if (frameIndex < sheet.frameCount(animId))
                    frameIndex++;
            }
        }
    }

    /**
     * Only this sprite's own offset is used; parents are not added. The same 4-int array is
     * returned and overwritten on every call.
     */
    final int[] getDrawBuffer()
    {
        int x = offsetX, y = offsetY;
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        if (drawBuffer == null)
            drawBuffer = new int[4];
        if (sheet != null)
        {
            if (ticksInFrame >= 0)
                sheet.fillFrame(drawBuffer, animId, frameIndex, px, py, palette);
            else if (animId >= 0)
                sheet.fillAnim(drawBuffer, animId, px, py, palette);
            else if (frameIndex >= 0)
                sheet.fillFrameOnly(drawBuffer, frameIndex, px, py, palette);
        }
        return drawBuffer;
    }

    private static int fixedToPixelX(int fixed)
    {
        // The arithmetic shift floors, so -0x80 gives -1, not 0.
        return fixed >> 8;
    }

    private static int fixedToPixelY(int fixed)
    {
        return fixed >> 8;
    }

    final void setOffsetX(int x)
    {
        offsetX = x << 8;
    }

    final void setOffsetY(int y)
    {
        offsetY = y << 8;
    }

    final void setOffset(int x, int y)
    {
        offsetX = x << 8;
        offsetY = y << 8;
    }
}
