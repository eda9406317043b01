/*
 * Keeps one drawable sprite instance: a 24.8 position, an optional chain of parents whose
 * positions add to it when painting, and a place in one animation of a Sprite sheet given by
 * animId, animFrame and frameTick. Callers choose an animation with setAnim or playAnim, move it
 * on one tick per call with advance or by elapsed milliseconds with update, then paint it or read
 * its screen rectangle with getBounds. A negative frameTick switches paint and getBounds from one
 * frame to the whole animation, or to the bare part animFrame when animId is negative too.
 */
import javax.microedition.lcdui.Graphics;

final class Actor
{
    // offsets are stored as 24.8 fixed point
    int posX;
    int posY;
    int flip;
    Sprite spriteSheet;
    int animId;
    int animFrame;
    int frameTick;
    /**
     * Filled and returned by every getBounds call, so a caller holding the array sees it change on
     * the next call.
     */
    private int[] boundsBuffer;
    /**
     * -1 loops forever. Otherwise it counts the restarts left, and at 0 or below the animation
     * holds its last frame, so playAnim(col, 0) plays once.
     */
    private int loopsLeft;
    /**
     * Time that update has not yet turned into ticks, at one tick per 41 ms.
     */
    private long accumMs;
    private Actor parent;

    Actor()
    {
    }

    Actor(Sprite spriteSheet, int x, int y, Actor parent)
    {
        posX = x << 8;
        posY = y << 8;
        this.spriteSheet = spriteSheet;
        boundsBuffer = new int[4];
        this.parent = parent;
    }

    final void setAnim(int col)
    {
        this.animId = col;
        animFrame = 0;
        frameTick = 0;
        loopsLeft = -1;
    }

    final void playAnim(int col, int loops)
    {
        setAnim(col);
        loopsLeft = loops;
    }

    // Restarts the current animation at frame f, keeping its loop count.
    final void setFrame(int f)
    {
        animFrame = f;
        frameTick = 0;
        accumMs = 0L;
    }

    /**
     * True on the last frame once that frame's duration is 0 or frameTick is duration - 1, the
     * tick update parks at when the loops run out.
     */
    final boolean isFinished()
    {
        if (animFrame < spriteSheet.getAnimFrameCount(animId) - 1)
            return false;
        int duration;
        if ((duration = spriteSheet.frameDuration(animId, animFrame)) == 0 || frameTick == duration - 1)
            return true;
        return false;
    }

    protected final void paint(Graphics g)
    {
        if (spriteSheet == null)
            return;
        int x = posX, y = posY;
        // Parent offsets are added while still in fixed point, before the shift to pixels.
        for (Actor p = parent; p != null; p = p.parent)
        {
            x += p.posX;
            y += p.posY;
        }
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        Sprite.beginDraw(g);
        // A non-negative frameTick draws one frame of the animation. A negative value draws the
        // whole animation, or the bare row when col is negative.
        if (frameTick >= 0)
        {
            spriteSheet.paintAnimFrame(g, animId, animFrame, px, py, flip);
            return;
        }
        if (animId >= 0)
        {
            spriteSheet.drawAnim(animId, px, py, flip);
            return;
        }
        if (animFrame >= 0)
            spriteSheet.drawPart(animFrame, px, py, flip);
    }

    final void advance()
    {
        if (spriteSheet == null)
            return;
        if (frameTick < 0)
            return;
        int duration;
        if ((duration = spriteSheet.frameDuration(animId, animFrame)) == 0)
            return;
        frameTick++;
        if (duration > frameTick)
            return;
        frameTick = 0;
        animFrame++;
        if (animFrame >= spriteSheet.getAnimFrameCount(animId))
        {
            // Loops used up: stay on the last frame. playAnim(col, 1) plays the sequence twice,
            // since one restart is allowed before this branch is taken.
            if (loopsLeft != -1 && loopsLeft <= 0)
            {
                animFrame = spriteSheet.getAnimFrameCount(animId) - 1;
            }
            else
            {
                animFrame = 0;
                if (loopsLeft != -1)
                    loopsLeft--;
            }
        }
    }

    final void update(long ms)
    {
        if (spriteSheet == null)
            return;
        int duration;
        if ((duration = spriteSheet.frameDuration(animId, animFrame)) == 0)
            return;
        accumMs += ms;
        // Only more than 41 ms makes a tick. With accumMs 0 and ms 100, two ticks run and 18 ms
        // carry over to the next call.
        while (accumMs > 41L)
        {
            frameTick++;
            if (frameTick >= duration)
            {
                frameTick = 0;
                animFrame++;
                if (animFrame >= spriteSheet.getAnimFrameCount(animId))
                {
                    if (loopsLeft != -1 && loopsLeft <= 0)
                    {
                        animFrame = spriteSheet.getAnimFrameCount(animId) - 1;
                        // The last frame is parked one tick short of its duration so isFinished
                        // reports true, and clearing accumMs ends the loop.
                        frameTick = spriteSheet.frameDuration(animId, animFrame) - 1;
                        accumMs = 0L;
                    }
                    else
                    {
                        animFrame = 0;
                        if (loopsLeft != -1)
                            loopsLeft--;
                    }
                }
                duration = spriteSheet.frameDuration(animId, animFrame);
            }
            accumMs -= 41L;
        }
    }

    /**
     * Replays from frame 0 one tick per step. position is a tick count, or a percent of
     * sequenceLength when percent is set: 50 with a length of 20 gives 10 ticks. Results past the
     * end clamp to the last tick, and loop counts are not consulted.
     */
    final void seekFrame(int position, boolean percent)
    {
        int frame;
        if ((frame = percent ?
            position * spriteSheet.sequenceLength(animId) / 100 : position)
                >= spriteSheet.sequenceLength(animId))
            frame = spriteSheet.sequenceLength(animId) - 1;
        animFrame = 0;
        frameTick = 0;
        for (int step = 0; step < frame; step++)
        {
            int duration;
            if ((duration = spriteSheet.frameDuration(animId, animFrame)) > 0)
            {
                frameTick++;
                if (frameTick >= duration)
                {
                    frameTick = 0;
                    if (animFrame < spriteSheet.getAnimFrameCount(animId))
                        animFrame++;
                }
            }
            else
            {
                frameTick = 0;
                if (animFrame < spriteSheet.getAnimFrameCount(animId))
                    animFrame++;
            }
        }
    }

    /**
     * Unlike paint, parent offsets are not added here, so a child's rectangle is relative to its
     * parent.
     */
    final int[] getBounds()
    {
        int x = posX, y = posY;
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        if (boundsBuffer == null)
            boundsBuffer = new int[4];
        if (spriteSheet != null)
        {
            if (frameTick >= 0)
                spriteSheet.getAnimFrameBounds(boundsBuffer, animId, animFrame, px, py, flip);
            else if (animId >= 0)
                spriteSheet.getAnimBounds(boundsBuffer, animId, px, py, flip);
            else if (animFrame >= 0)
                spriteSheet.getFrameBounds(boundsBuffer, animFrame, px, py, flip);
        }
        return boundsBuffer;
    }

    private static int fixedToPixelX(int fixed)
    {
        return fixed >> 8;
    }

    private static int fixedToPixelY(int fixed)
    {
        return fixed >> 8;
    }

    final void setX(int x)
    {
        posX = x << 8;
    }

    final void setY(int y)
    {
        posY = y << 8;
    }

    final void setPosition(int x, int y)
    {
        posX = x << 8;
        posY = y << 8;
    }
}
