package unnamed;

import ABSlots.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It hands keys and commands to the game and runs the frame loop, which
 * ticks the game and repaints the sprite scene with the game's text over it.
 */
public final class GameDisplay extends Canvas implements CommandListener, Runnable
{
	/**
	 * 0 once the game has loaded and may draw.
	 */
	public static int loadingState = 1;
	public static int canvasWidth;
	public static int canvasHeight;
	public static SpriteEngine spriteEngine;

	private final SlotGame game;
	private volatile boolean running = true;

	public GameDisplay(final GameMIDlet midlet, final Display display, final SlotGame slotGame)
	{
		game = slotGame;
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		spriteEngine = new SpriteEngine(canvasWidth, canvasHeight);
		new Thread(this).start();
	}

	/**
	 * Ends the frame loop.
	 */
	public void stop()
	{
		running = false;
	}

	public void run()
	{
		while (running)
		{
			game.tick();
			repaint();
			try
			{
				Thread.sleep(40);
			}
			catch (final InterruptedException e)
			{
			}
		}
	}

	protected void paint(final Graphics g)
	{
		spriteEngine.paint(g);
		game.paintScreen(g);
	}

	protected void keyPressed(final int keyCode)
	{
		game.onKeyPressed(keyCode);
	}

	protected void keyReleased(final int keyCode)
	{
		game.onKeyReleased();
	}

	public void commandAction(final Command c, final Displayable d)
	{
		game.onCommand(c);
	}
}
