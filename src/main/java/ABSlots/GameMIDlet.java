package ABSlots;

import com.smaato.soma.SomaLibrary;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameBase;
import unnamed.SlotGame;

/**
 * The MIDlet the phone starts. It runs one SlotGame on its canvas.
 */
public class GameMIDlet extends MIDlet
{
	/**
	 * The version server must answer exactly this for the game to go on.
	 */
	public static final String VersionNumber = "1.0";

	public SomaLibrary somaLibrary = new SomaLibrary();
	private SlotGame game = null;

	protected void startApp()
	{
		if (game == null)
		{
			game = new SlotGame(this);
			Display.getDisplay(this).setCurrent(GameBase.displayCanvas);
			game.startThread();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(final boolean unconditional)
	{
	}

	/**
	 * Ends the game thread and the frame loop, then the MIDlet.
	 */
	public void quit()
	{
		game.stopThread();
		GameBase.displayCanvas.stop();
		notifyDestroyed();
	}

	/**
	 * Shows the keys until the player dismisses it, then the game canvas again.
	 */
	public void showHelp()
	{
		final Alert help = new Alert("Help",
				"Title: 1 alien machine, bet up to 5. 2 bunny machine, bet up to 3.\n"
						+ "Play: 1-5 set the bet and spin, other keys spin. 0 saves and returns to the title.\n"
						+ "Bunny bonus: 1-9, * , 0 and # uncover pads; the first pair pays.\n"
						+ "Alien bonus: left and right aim, any other key drops.\n"
						+ "*: sound on or off. # or Menu: the menu.\n"
						+ "Menu: 1 Help, 2 save and exit, 6 Reset Set Up, 7 Reset Winnings; 0 or # closes it.",
				null, AlertType.INFO);
		help.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(help, GameBase.displayCanvas);
	}
}
