/*
 * Connects the MIDlet lifecycle to the game: the constructor publishes itself and its Display as
 * statics and builds GameMain, start and pause forward to it, and destruction releases the game
 * and opens any pending platform request first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftKOFI extends MIDlet
{
    private static GameMain game;

	static GloftKOFI midlet;
	static Display display;

    public GloftKOFI()
    {
		midlet = this;
        display = Display.getDisplay(this);
        game = new GameMain();
    }

    public void startApp() { game.start(); }

    public void pauseApp() { GameMain.pause(); }

    public void destroyApp(boolean unconditional)
    {
        GameMain.release();
        display = null;
        game = null;
		
		if (Promo.exitRequest != null)
		{
			try
			{
				midlet.platformRequest(Promo.exitRequest);
			}catch(Exception e){}
		}
		
		if (Game.sessionStart && Game.pendingText != null)
		{
			try
			{
				midlet.platformRequest(Game.pendingText);
			}catch(Exception e){}
		}
		
        notifyDestroyed();
    }
}
