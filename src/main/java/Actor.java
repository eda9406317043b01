import javax.microedition.lcdui.Graphics;

final class Actor
{
    // offsets are stored as 24.8 fixed point
    int posX;
    int posY;
    int flip;
    Sprite board;
    int col;
    int row;
    int rowFrac;
    private int[] drawBuffer;
    private int loopsLeft;
    private long accumMs;
    private Actor parent;

    Actor()
    {
    }

    Actor(Sprite board, int x, int y, Actor parent)
    {
        posX = x << 8;
        posY = y << 8;
        this.board = board;
        drawBuffer = new int[4];
        this.parent = parent;
    }

    final void setAnim(int col)
    {
        this.col = col;
        row = 0;
        rowFrac = 0;
        // A loopsLeft of -1 means loop forever.
        loopsLeft = -1;
    }

    /**
     * A loops value of 2 wraps twice and then holds the last frame, so the animation plays 3
     * times.
     */
    final void playAnim(int col, int loops)
    {
        setAnim(col);
        loopsLeft = loops;
    }

    // Restarts the current animation at frame f, keeping its loop count.
    final void setFrame(int f)
    {
        row = f;
        rowFrac = 0;
        accumMs = 0L;
    }

    /**
     * The animation is done on its last frame when that frame has zero duration or sits on its
     * final tick.
     */
    final boolean isFinished()
    {
        if (row < board.getAnimFrameCount(col) - 1)
            return false;
        int duration;
        if ((duration = board.frameDuration(col, row)) == 0 || rowFrac == duration - 1)
            return true;
        return false;
    }

    protected final void paint(Graphics g)
    {
        if (board == null)
            return;
        int x = posX, y = posY;
        for (Actor p = parent; p != null; p = p.parent)
        {
            x += p.posX;
            y += p.posY;
        }
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        Sprite.beginDraw(g);
        // A non-negative rowFrac draws one frame of the animation. A negative value draws the
        // whole animation, or the bare row when col is negative.
        if (rowFrac >= 0)
        {
            board.paintAnimFrame(g, col, row, px, py, flip);
            return;
        }
        if (col >= 0)
        {
            board.drawAnim(col, px, py, flip);
            return;
        }
        if (row >= 0)
            board.drawPart(row, px, py, flip);
    }

    final void advance()
    {
        if (board == null)
            return;
        if (rowFrac < 0)
            return;
        int duration;
        // A zero-duration frame never advances by ticks.
        if ((duration = board.frameDuration(col, row)) == 0)
            return;
        rowFrac++;
        if (duration > rowFrac)
            return;
        rowFrac = 0;
        row++;
        if (row >= board.getAnimFrameCount(col))
        {
            if (loopsLeft != -1 && loopsLeft <= 0)
            {
                row = board.getAnimFrameCount(col) - 1;
            }
            else
            {
                row = 0;
                if (loopsLeft != -1)
                    loopsLeft--;
            }
        }
    }

    /**
     * Time becomes ticks of 41 ms, and the remainder carries over. For example, 100 ms gives 2
     * ticks and leaves 18. Exactly 41 ms gives no tick.
     */
    final void update(long ms)
    {
        if (board == null)
            return;
        int duration;
        if ((duration = board.frameDuration(col, row)) == 0)
            return;
        accumMs += ms;
        while (accumMs > 41L)
        {
            rowFrac++;
            if (rowFrac >= duration)
            {
                rowFrac = 0;
                row++;
                if (row >= board.getAnimFrameCount(col))
                {
                    // When the loops are used up, this holds the last tick of the last frame and
                    // drops the accumulated time.
                    if (loopsLeft != -1 && loopsLeft <= 0)
                    {
                        row = board.getAnimFrameCount(col) - 1;
                        rowFrac = board.frameDuration(col, row) - 1;
                        accumMs = 0L;
                    }
                    else
                    {
                        row = 0;
                        if (loopsLeft != -1)
                            loopsLeft--;
                    }
                }
                duration = board.frameDuration(col, row);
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
            position * board.sequenceLength(col) / 100 : position)
                >= board.sequenceLength(col))
            frame = board.sequenceLength(col) - 1;
        row = 0;
        rowFrac = 0;
        for (int step = 0; step < frame; step++)
        {
            int duration;
            if ((duration = board.frameDuration(col, row)) > 0)
            {
                rowFrac++;
                if (rowFrac >= duration)
                {
                    rowFrac = 0;
                    if (row < board.getAnimFrameCount(col))
                        row++;
                }
            }
            else
            {
                // Each zero-duration frame still uses up one step.
                rowFrac = 0;
                if (row < board.getAnimFrameCount(col))
                    row++;
            }
        }
    }

    /**
     * Only this sprite's own offset is used; parents are not added. The same 4-int array is
     * returned and overwritten on every call.
     */
    final int[] getBounds()
    {
        int x = posX, y = posY;
        int px = fixedToPixelX(x), py = fixedToPixelY(y);
        if (drawBuffer == null)
            drawBuffer = new int[4];
        if (board != null)
        {
            if (rowFrac >= 0)
                board.fillFrame(drawBuffer, col, row, px, py, flip);
            else if (col >= 0)
                board.fillAnim(drawBuffer, col, px, py, flip);
            else if (row >= 0)
                board.getFrameBounds(drawBuffer, row, px, py, flip);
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
