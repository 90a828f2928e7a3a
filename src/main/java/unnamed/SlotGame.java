/*
 * Runs a three-reel slot machine with two themes on its own game thread. run() checks the
 * published version, loads the save, shows the notice and splash, and runs a soft-key setup when
 * no left key code is stored; it then alternates the title screen and the play loop until the
 * thread is stopped. The play loop spins the reels one position at a time, stops them left to
 * right, scores the centre line against the theme's table and counts the win into the balance,
 * handing off to a pad-matching or alien-drop bonus game when the bonus symbol lands. onKeyPressed
 * and onCommand only set fields such as lastKey, menuRequested and the pending flags, which the
 * game thread polls and paintScreen reads when drawing. The balance, two flags and the captured
 * soft-key codes are kept in record stores, and a banner fetched every 16 spins fills the top of
 * the play screen.
 */
package unnamed;

import ABSlots.GameMIDlet;
import ABSlots.HOVRLink;

import com.smaato.soma.BannerItem;
import com.smaato.soma.SynchronizationException;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SlotGame extends GameBase implements Runnable
{
	/**
	 * Highest bet that keys 4 and 5 may set. The title screen sets 5 for theme 1 and 3 for theme
	 * 2.
	 */
	private int maxBet;
	/**
	 * Factor that each wild 7 multiplies lineMultiplier by in the matchers: 10 in theme 1 and 2 in
	 * theme 2, so a theme 1 line with two 7s pays 100 times its base.
	 */
	private int payMultiplier;
	private int[][] reelSymbols = new int[3][14]; // Holds layout of a reel.
	/**
	 * True while a bonus game owns the screen. It blocks new spins, the chase lights, the star
	 * toggle and the '#' menu key, and switches paintScreen to the bonus layout.
	 */
	private boolean miniGameActive = false;
	/**
	 * Bonus data. In the pad game, slots 0-11 hold the hidden pad prizes. In the alien game, slots
	 * 0-6 hold the column prizes and slot 7 holds the drops left.
	 */
	private int[] bonusValues = new int[16];
	/**
	 * Pad labels: a single character while hidden, the prize digits once revealed. runPadGame
	 * and paintScreen tell the two states apart by length.
	 */
	private String[] padLabels = new String[16];
	/**
	 * Set by loadBanner, and null when the fetch gave nothing. In that case the left soft key
	 * offers the upgrade page instead of the banner's action.
	 */
	public BannerItem banner = null;
	/**
	 * Stays false until the first loadBanner finishes, which keeps drawBanner off the play screen
	 * until then.
	 */
	public boolean bannerReady = false;
	private Command yesCommand;
	private Command yesResetCommand;
	private Command noCommand;
	private Command acceptCommand;
	private Command quitCommand;
	/**
	 * True while loadBanner waits on the banner library. drawBanner is skipped and "Downloading
	 * data..." is drawn instead.
	 */
	public boolean downloading = false;
	/**
	 * quitRequested and acceptedTerms are set by the notice dialog's commands in onCommand and
	 * polled by showNoticeAndWaitAccept.
	 */
	public boolean quitRequested = false;
	public boolean acceptedTerms = false;
	/**
	 * Left edge that centres the machine image. Every reel column, light and counter position is
	 * an offset from it.
	 */
	private int reelOriginX;

	// Graphics Variables
	private boolean sfxEnabled;
	/**
	 * Persisted as the first flag of the save record. run() shows the notice while it is false and
	 * accepting sets it.
	 */
	private boolean noticeAccepted = false;
	private Command okCommand;
	private Image splashImage;
	/**
	 * Pending flags set by onKeyPressed for left, right and any other key. Any key release clears
	 * them, and the alien game's aim loop consumes them.
	 */
	private boolean anyActionPending;
	private boolean leftActionPending;
	private boolean rightActionPending;

	private HOVRLink hovrLink;
	/**
	 * Time after which paintScreen hides the sound icon, sprite 50. A value of 0 means no icon is
	 * showing.
	 */
	private long hideTextTime = 0;
	private Font labelFont;
	/**
	 * Text returned by the version query. checkVersion compares it with GameMIDlet.VersionNumber.
	 */
	public String latestVersion;
	/**
	 * Set by the OK command of the upgrade alert. showUpgradeRequired polls it.
	 */
	public boolean upgradeAcknowledged = false;
	private final GameMIDlet midlet; // Reference to the owner.

	// Program variable
	private TextCounter betCounter;
	private TextCounter winCounter;
	private TextCounter balanceCounter;

	// Current image of the menu.
	private Image menuImage;
	private boolean showCopyright;
	/**
	 * While set, paintScreen shows "Checking Version..." even before init() has run.
	 */
	public boolean checkingVersion = false;
	/**
	 * blinkState and nextBlinkTime swap the title-screen top sprite between images 2 and 3 every
	 * two seconds.
	 */
	private int blinkState;
	private long nextBlinkTime;
	/**
	 * Raw key codes captured during setup for the left and right soft keys. A left code of 0 at
	 * start makes run() enter setup.
	 */
	public int leftKeyCode = 0;
	public int rightKeyCode = 0;

	/**
	 * While true, onKeyPressed hands raw keys to runSetupSequence instead of to the game.
	 */
	private boolean setupMode = false;

	private String softKeyLeftLabel = "";
	private String softKeyRightLabel = "";

	/**
	 * Values 1 and 2 ask for the left and the right soft key, and 50 blanks the screen. Outside
	 * setup it is 0.
	 */
	private int setupStep = 0;
	/**
	 * textChar and textIndex are the loop cursor shared by drawDigitString and measureDigitString.
	 */
	public char textChar; // Drawing API.
	public int textIndex;
	private Image numbersImage = null; // Image that holds the numbers in it.
	private boolean leftKeyPressed = false; // Pressed on Left key.
	private boolean rightKeyPressed = false;// Pressed on Right key.
	// Attempting to display the menu.
	private boolean menuRequested = false;
	/**
	 * Ends both the play loop and run()'s loop. stopRequested, by contrast, is reset by run()
	 * after each game, which returns play to the title screen.
	 */
	private boolean exitRequested = false;
	private int reelPos0; // Position of reel, 0-24 double odds.
	private int reelPos1;
	private int reelPos2;
	private int winAmount; // Amount won this spin according to the betCount.
	/**
	 * When true, a spin starts without a key press and without taking the bet, after a one-second
	 * pause. stepReels clears it on any win.
	 */
	private boolean quickSpin;
	/**
	 * Output of the matchers. Each matcher resets it to 1, so a payout must read it right after
	 * the matcher that returned true.
	 */
	private int lineMultiplier;
	private int gameMode; // Current mode, 0-2, new mode will bring up menu again.
	/**
	 * Position each reel stops on. -1 never equals a position from 0 to 24, so a reel keeps
	 * turning until stepReels picks its target.
	 */
	private int reelStop0;
	private int reelStop1;
	private int reelStop2;
	private boolean reelSpinning0; // Whether that reel is spinning.
	private boolean reelSpinning1;
	private boolean reelSpinning2;
	private String statusText;
	private int rowOffset; // Offset symbol for even numbered locations.
	private int upperSymbol; // For drawing symbols Above.
	private int centerSymbol; // For drawing symbols in the center.
	private int lowerSymbol; // For drawing symbols below.
	private int columnIndex; // Current column to display
	private int columnX; // Pixel position column.
	private long animTime = 0; // Time to show next frame of light animation.
	/**
	 * Step of the chase-light cycle: 0-12 in theme 2 and 0-13 in theme 1. playGame starts it at -1
	 * so the first tick shows step 0.
	 */
	private int chaseStep;
	/**
	 * chaseX and chaseY are set in playGame from the machine sprite's position and anchor the
	 * title image in light step 0.
	 */
	private int chaseX;
	private int chaseY;
	/**
	 * In the alien game, this is the alien's half-column position from 0 to 12. In the pad game,
	 * it is the won prize, whose pads paintScreen draws green.
	 */
	private int highlightIndex = 0;
	/**
	 * Volatile so that run() sees stopThread clear it. run() keeps looping only while it still
	 * names the running thread.
	 */
	private volatile Thread gameThread = null;

	/**
	 * Wires the display canvas and the shared statics. loadingState 1 keeps tick and paintScreen
	 * from drawing the game until init() sets it back to 0.
	 */
	public SlotGame(final GameMIDlet parentMidlet)
	{
		super();

		midlet = parentMidlet;
		GameBase.displayCanvas = new GameDisplay(midlet, Display.getDisplay(midlet), this);
		GameDisplay.loadingState = 1;
		GameBase.paused = false;
		GameBase.seedRandom(System.currentTimeMillis());
		GameBase.screenHeight = GameDisplay.canvasHeight;
		GameBase.screenWidth = GameDisplay.canvasWidth;
		GameBase.activeCanvas = GameBase.displayCanvas;
		GameBase.sprites = GameDisplay.spriteEngine;
		sfxEnabled = true;
		// Set here, as paintScreen draws "Checking Version..." with it before init() runs.
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Creates the fonts, counters, images and dialog commands, and loads the save. run() calls it
	 * only after the version check passes.
	 */
	private void init()
	{
		GameBase.screenHeight = GameDisplay.canvasHeight;
		GameBase.screenWidth = GameDisplay.canvasWidth;
		GameBase.sprites.width = GameBase.screenWidth;
		GameBase.sprites.height = GameBase.screenHeight;

		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		betCounter = new TextCounter(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		betCounter.setPrefix("B ");
		balanceCounter = new TextCounter(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		balanceCounter.setPrefix("$");
		balanceCounter.setValue(0);
		winCounter = new TextCounter(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		winCounter.setPrefix("X $");
		// Must follow the counter creation, because it writes balanceCounter. The 0 set above is
		// replaced by the saved balance or by the default 500.
		loadSavedState();

		GameBase.sprites.loadSheet("reels");
		GameBase.sprites.loadImage(30, "sound");
		try
		{
			menuImage = Image.createImage("/menu.png");
			numbersImage = Image.createImage("/Numbers.png");
			splashImage = Image.createImage("/GoSGNAd.png");
		}
		catch (final IOException e)
		{
			// A missing image is only printed and leaves its field null. drawBanner checks
			// splashImage for null before using it.
			e.printStackTrace();
		}

		yesCommand = new Command("Yes", Command.OK, 2);
		yesResetCommand = new Command("Yes", Command.OK, 2);
		noCommand = new Command("No", Command.CANCEL, 1);
		acceptCommand = new Command("I Accept", Command.OK, 2);
		quitCommand = new Command("Quit", Command.CANCEL, 1);

		hovrLink = new HOVRLink();
		hovrLink.Init();

		// Mode 0 is the splash mode, in which onKeyPressed ignores all keys but '*'.
		GameBase.screenMode = 0;
		GameDisplay.loadingState = 0; // Start drawing the screen.
	}

	/**
	 * Dispatches the commands of the notice, upgrade and pause-menu alerts. Each branch tests its
	 * own command, and most switch the display back to the game canvas.
	 */
	public final void onCommand(final Command command)
	{
		if (command == acceptCommand)
		{
			// Accepting stores noticeAccepted as true, so later launches skip the notice. The key
			// stores are written too (0 until setup), so a launch before setup ends can read them.
			acceptedTerms = true;
			noticeAccepted = true;
			saveState(true);
			Display.getDisplay(midlet).setCurrent(GameBase.displayCanvas);
		}
		if (command == quitCommand)
		{
			quitRequested = true;
			Display.getDisplay(midlet).setCurrent(GameBase.displayCanvas);
		}
		// "Reset Set Up": saving the key stores with a left code of 0 makes the next run() find no
		// left key and enter setup again.
		if (command == yesCommand)
		{
			leftKeyCode = 0; // Set up in the future please.
			saveState(true);
			// Close the game with Saving.
			midlet.quit();
		}
		// "Reset Winnings": only the balance record is rewritten; the saved key codes are left as
		// they are.
		if (command == yesResetCommand)
		{
			balanceCounter.setValue(0);
			saveState(false);
			Display.getDisplay(midlet).setCurrent(GameBase.displayCanvas);
		}

		if (command == noCommand)
		{
			Display.getDisplay(midlet).setCurrent(GameBase.displayCanvas);
		}
		if (command == okCommand)
		{
			upgradeAcknowledged = true;
		}
	}

	/**
	 * Turns a raw key press into flags for the game thread, in priority order: setup capture,
	 * sound toggle, splash block, soft keys, the play-screen left soft key, the menu key, arrows,
	 * then any key.
	 */
	public final void onKeyPressed(final int keyCode)
	{
		GameBase.displayCanvas.getGameAction(keyCode);

		if (setupMode)
		{
			// During the Setup mode, capture the event and move on.
			if (setupStep <= 2)
			{
				lastKey = keyCode;
				return;
			}

			// After both keys are captured (step 50), the soft keys only raise their pressed
			// flags.
			if (keyCode == leftKeyCode)
			{
				leftKeyPressed = true;
				return;
			}
			if (keyCode == rightKeyCode)
			{
				rightKeyPressed = true;
				return;
			}
		}

		// Toggle sound with the star key.
		if (keyCode == '*' && !miniGameActive)
		{
			sfxEnabled = !sfxEnabled;
			// Frame 0 of the two-frame icon shows sound on and frame 1 shows it off. The icon
			// stays up for six seconds, then paintScreen hides it.
			int frame = 0;
			if (sfxEnabled == false)
			{
				frame = 1;
			}
			GameBase.sprites.placeSprite(50, 2, GameBase.screenHeight - 12, 30);
			GameBase.sprites.setFrameGrid(50, 1, 2);
			GameBase.sprites.setFrame(50, 0, frame);
			GameBase.sprites.animate(50, 5);
			hideTextTime = System.currentTimeMillis() + 6000;
			return;
		}

		// The splash screen (mode 0) drops every other key.
		if (GameBase.screenMode == 0)
		{
			// Cancel
			return;
		}

		// Recomputed on every press, so any key other than the left soft key clears it.
		leftKeyPressed = keyCode == leftKeyCode;
		if (keyCode == rightKeyCode)
		{
			// The right soft key opens the menu while its label reads "Menu", on the title screen
			// and in play. With the menu already open, it raises rightKeyPressed instead, which
			// closes showPauseMenu.
			if (softKeyRightLabel == "Menu" && !menuRequested)
			{
				menuRequested = true;
				return;
			}
			rightKeyPressed = true;
			return;
		}
		// In play, a labelled left soft key saves the balance, then either runs the banner's
		// action or opens the download page, and quits.
		if (GameBase.screenMode == 2)
		{
			// We're playing, lets Upgrade
			if (leftKeyPressed && softKeyLeftLabel != "" && !miniGameActive)
			{
				// Open up MarketSite
				if (banner != null)
				{
					saveState(false);
					midlet.somaLibrary.handleBannerAction(banner);
					midlet.quit();
					stopRequested = true;
					exitRequested = true;
					return;
				}
				else
				{
					saveState(false);
					// If platformRequest throws, the press falls through and is handled as an
					// ordinary key below.
					try
					{
						midlet
								.platformRequest("http://wap.publisher.example/GamePages/Download/ABSlots/Auto.php");
						midlet.quit();
						stopRequested = true;
						exitRequested = true;
						return;
					}
					catch (final ConnectionNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Stored before the menu check so that showPauseMenu, which polls lastKey, still sees keys
		// 1, 2, 6, 7, 0 and '#'.
		lastKey = keyCode;
		if (menuRequested)
		{
			// Dont read the keys while the menu is up.
			return;
		}

		// The mini games read '#' as a pad; the Menu soft key still opens the menu there.
		if (keyCode == '#' && !miniGameActive)
		{
			// Open menu on 2 way devices:
			menuRequested = true;
			return;
		}

		// Arrow keys for the mini games.
		if (isUpKey(keyCode))
		{
			return;
		}
		if (isLeftKey(keyCode))
		{
			leftActionPending = true;
			return;
		}
		if (isRightKey(keyCode))
		{
			rightActionPending = true;
			return;
		}
		// Any other key, such as fire or a digit, is what the alien aim loop reads as the drop.
		anyActionPending = true;
	}

	/**
	 * Any release clears all three flags, so an action counts only if the aim loop polls it before
	 * the key is let go.
	 */
	public final void onKeyReleased()
	{
		anyActionPending = false;
		leftActionPending = false;
		rightActionPending = false;
	}

	private void refreshReels()
	{
		placeReels();
	}

	/**
	 * Sprite 10 is the machine image (image 4) at the origin. The three reel columns use sprites
	 * 1-3, 4-6 and 7-9.
	 */
	private void placeReels()
	{
		// Re-position the paytable and the reels.
		GameBase.sprites.placeSprite(10, reelOriginX, 0, 4);
		layoutReelColumn(1, reelPos0);
		layoutReelColumn(4, reelPos1);
		layoutReelColumn(7, reelPos2);
	}

	/**
	 * Loads the theme 2 art, defines each reel symbol used in this theme as a 50 by 40 cell of the
	 * BunnyReel sheet, and fills the reel strips.
	 */
	private void buildBunnyReels()
	{
		// Bunny reels.
		GameBase.sprites.loadSheet("BunnyReel");
		GameBase.sprites.loadImage(31, "BunnyPayoutText");
		GameBase.sprites.loadImage(24, "BunnyTitle");
		GameBase.sprites.loadImage(32, "RodeoAny");
		GameBase.sprites.loadImage(33, "RodeoOf");

		// Sprite 15 is the payout-text overlay, split into 13 rows. The chase lights pick one row
		// per step.
		GameBase.sprites.addSprite(15, reelOriginX + 58, 79, 31, false);
		GameBase.sprites.setFrameGrid(15, 1, 13);
		GameBase.sprites.defineRegion(11, 100, 0, 50, 40);
		GameBase.sprites.defineRegion(8, 0, 40, 50, 40);
		GameBase.sprites.defineRegion(9, 50, 40, 50, 40);
		GameBase.sprites.defineRegion(10, 100, 40, 50, 40);
		GameBase.sprites.defineRegion(12, 0, 0, 50, 40);
		GameBase.sprites.defineRegion(7, 50, 0, 50, 40);
		GameBase.sprites.defineRegion(17, 0, 80, 50, 40);
		GameBase.sprites.defineRegion(18, 50, 80, 50, 40);
		GameBase.sprites.defineRegion(19, 100, 80, 50, 40);
		GameBase.sprites.defineRegion(22, 0, 120, 50, 40);

		// The same 13-symbol strip is used on every reel. Codes 17, 18 and 19 score as 8, 9 and 10
		// after scoreReelLineNudged converts them.
		for (int i = 0; i < 3; i++)
		{
			reelSymbols[i][0] = 19;
			reelSymbols[i][1] = 18;
			reelSymbols[i][2] = 12;
			reelSymbols[i][3] = 8;
			reelSymbols[i][4] = 7;
			reelSymbols[i][5] = 11;
			reelSymbols[i][6] = 10;
			reelSymbols[i][7] = 17;
			reelSymbols[i][8] = 11;
			reelSymbols[i][9] = 19;
			reelSymbols[i][10] = 12;
			reelSymbols[i][11] = 9;
			reelSymbols[i][12] = 17;
		}
		// Only the third reel carries the bonus 22, so a line holds at most one 22, which is what
		// matchExactlyOne(22) tests.
		reelSymbols[2][0] = 22;
	}

	/**
	 * Theme 1 counterpart of buildBunnyReels. It defines cells of the AlienReel sheet for its
	 * symbols and puts the bonus 23 on the third reel only.
	 */
	private void buildAlienReels()
	{
		// Alien reels.
		GameBase.sprites.loadImage(31, "AlienPayoutText");
		GameBase.sprites.loadImage(24, "AliensTitle");
		GameBase.sprites.loadImage(32, "RodeoAny");
		GameBase.sprites.loadImage(33, "RodeoOf");

		GameBase.sprites.loadSheet("AlienReel");
		GameBase.sprites.addSprite(15, reelOriginX + 58, 79, 31, false);
		GameBase.sprites.setFrameGrid(15, 1, 13);
		GameBase.sprites.defineRegion(11, 0, 0, 50, 40);
		GameBase.sprites.defineRegion(8, 0, 40, 50, 40);
		GameBase.sprites.defineRegion(9, 50, 40, 50, 40);
		GameBase.sprites.defineRegion(10, 100, 40, 50, 40);
		GameBase.sprites.defineRegion(12, 50, 0, 50, 40);
		GameBase.sprites.defineRegion(7, 100, 0, 50, 40);
		GameBase.sprites.defineRegion(23, 150, 0, 50, 40);

		for (int i = 0; i < 3; i++)
		{
			reelSymbols[i][0] = 10;
			reelSymbols[i][1] = 9;
			reelSymbols[i][2] = 12;
			reelSymbols[i][3] = 8;
			reelSymbols[i][4] = 7;
			reelSymbols[i][5] = 11;
			reelSymbols[i][6] = 10;
			reelSymbols[i][7] = 8;
			reelSymbols[i][8] = 11;
			reelSymbols[i][9] = 10;
			reelSymbols[i][10] = 12;
			reelSymbols[i][11] = 9;
			reelSymbols[i][12] = 8;
		}
		reelSymbols[2][0] = 23; // Alien bonus.
	}

	/**
	 * One play session, for the theme held in gameMode. It builds the machine, then loops: key 0
	 * leaves; keys 1-5 set the bet; any key spins, stops the reels and counts the win up; a
	 * pending bonus game runs; every 16th spin reloads the banner. It ends by saving the balance.
	 */
	private void playGame()
	{

		GameBase.screenMode = 2;
		statusText = "";
		// Paused while sprites are rebuilt, so tick and paintScreen skip the half-built scene.
		GameBase.setPaused(true);
		GameBase.sprites.clear();
		Runtime.getRuntime().gc();
		// Print the paytable as a fixed image.
		GameBase.sprites.loadImage(4, "SlotMachine");
		Runtime.getRuntime().gc();
		GameBase.sprites.setBackground(0, 0, 0);
		// Centres the machine. For example, a 240-pixel screen and a 200-pixel image give an
		// origin of 20.
		reelOriginX = (GameBase.screenWidth - GameBase.sprites.imageWidth(4)) / 2;

		if (gameMode == 2)
		{
			buildBunnyReels();
		}
		if (gameMode == 1)
		{
			buildAlienReels();
		}

		Runtime.getRuntime().gc();

		betCounter.setValue(1);

		animTime = 0;
		chaseStep = -1;
		winCounter.setValue(0);
		miniGameActive = false;

		// Random starting faces, drawn with the same odds as real stops.
		reelPos0 = pickReelStop(1);
		reelPos1 = pickReelStop(2);
		reelPos2 = pickReelStop(3);
		quickSpin = false;

		reelStop0 = -1; // wont match
		reelStop1 = -1; // wont match
		reelStop2 = -1; // wont match
		reelSpinning0 = false;
		reelSpinning1 = false;
		reelSpinning2 = false;

		refreshReels();

		// Starting position of the chase lights.
		chaseX = GameBase.sprites.spriteX(10) + 24;
		chaseY = GameBase.sprites.spriteY(10) + 6 + 34 - 2;
		// Counts spins since the last banner fetch. At the loop top, a count above 15 (the 16th
		// spin) triggers a reload.
		int bannerTimer = 0;

		GameBase.setPaused(false);
		// Game Loop starts here.
		lastKey = 0;
		statusText = "Bet up to $" + String.valueOf(maxBet);
		loadBanner();
		while (!stopRequested && !exitRequested)
		{
			if (menuRequested)
			{
				showPauseMenu();
			}

			if (bannerTimer > 15)
			{
				bannerTimer = 0;
				loadBanner();
			}

			// The loop polls keys every 100 ms.
			delay(100);
			// Key 0 ends the session. run() then resets stopRequested and shows the title screen
			// again.
			if (lastKey == Canvas.KEY_NUM0)
			{
				stopRequested = true;
				lastKey = 0;
			}

			// lastKey is not cleared here, so a bet key also starts a spin below. In theme 2
			// (maxBet 3), key 5 sets the bet to 3 and spins.
			if (lastKey == Canvas.KEY_NUM1)
			{
				betCounter.setValue(1);
			}
			else if (lastKey == Canvas.KEY_NUM2)
			{
				betCounter.setValue(2);
			}
			else if (lastKey == Canvas.KEY_NUM3)
			{
				betCounter.setValue(3);
			}
			else if (lastKey == Canvas.KEY_NUM4)
			{
				if (maxBet > 3)
				{
					betCounter.setValue(4);
				}
				else
				{
					betCounter.setValue(maxBet);
				}
			}
			else if (lastKey == Canvas.KEY_NUM5)
			{
				if (maxBet > 4)
				{
					betCounter.setValue(5);
				}
				else
				{
					betCounter.setValue(maxBet);
				}
			}
			// Any key, or a pending quick spin, starts a spin, but not while a bonus game is set
			// up or a stop is pending.
			if (miniGameActive == false && (lastKey != 0 || quickSpin)
					&& stopRequested == false && exitRequested == false)
			{
				if (quickSpin)
				{
					delay(1000);
				}
				else
				{
					bannerTimer++;
				}

				if (statusText != "" && !quickSpin)
				{
					statusText = "";
				}

				reelSpinning0 = true;
				reelSpinning1 = true;
				reelSpinning2 = true;
				reelStop0 = -1;
				reelStop1 = -1;
				reelStop2 = -1;
				// Only reel 0 gets its target now. stepReels picks each next reel's target when
				// the reel to its left stops.
				reelStop0 = pickReelStop(1);
				reelStop1 = -1;
				reelStop2 = -1;
				lineMultiplier = 1; // START WITH 1x

				if (!quickSpin)
				{
					// Remove the bet amount from the current balance.
					if (balanceCounter.value < betCounter.value)
					{
						// A balance below the bet drops to 0 rather than going negative, and the
						// spin still runs.
						balanceCounter.setValue(0);
					}
					else
					{
						balanceCounter.subtract(betCounter.value);
					}
				}

				winAmount = 0;

				// pick spins
				final int s = 50 + GameBase.random(25);
				// A run of turns with all three reels moving before any reel may stop. A stop
				// chosen in the pause menu aborts here without scoring.
				for (int i = 0; i < s; i++)
				{
					spinReelsOnce();

					if (stopRequested == true)
					{
						return;
					}
				}

				// Reel 2 stops last, and its stop runs the scoring, so this loop ends with
				// winAmount set or a bonus game started.
				while (reelSpinning2)
				{
					stepReels();

					if (menuRequested)
					{
						showPauseMenu();
					}

					// Once reel 0 has stopped, the previous win total is cleared from the display.
					if (!reelSpinning0)
					{
						winCounter.setValue(0);
					}

					if (stopRequested == true)
					{
						return;
					}
				}

				// Clears keys pressed during the spin so they do not skip the count-up at once.
				lastKey = 0;
				while (winAmount > 0)
				{
					// Update the banner and balance, wait until done.

					delay(100);

					if (menuRequested)
					{
						showPauseMenu();
					}

					// Counts the win up in steps of 100, 10 or 1. Example: 250 goes 150, 50, 40,
					// 30, 20, 10, then ten steps of 1, which is 16 ticks or about 1.6 s.
					if (winAmount < 20)
					{
						balanceCounter.add(1);
						winCounter.add(1);
						winAmount -= 1;
					}
					else if (winAmount < 100)
					{
						balanceCounter.add(10);
						winCounter.add(10);
						winAmount -= 10;
					}
					else
					{
						balanceCounter.add(100);
						winCounter.add(100);
						winAmount -= 100;
					}
					// A key press, or a stop, adds the rest at once.
					if (lastKey != 0 || stopRequested)
					{
						balanceCounter.add(winAmount);
						winCounter.add(winAmount);
						winAmount = 0;
						lastKey = 0;
					}

					if (stopRequested == true)
					{
						return;
					}
				}
				Runtime.getRuntime().gc();
			}
			else
			{
				// The scoring set miniGameActive, so the spin branch is skipped and the theme's
				// bonus game runs to its end here.
				if (miniGameActive)
				{
					if (gameMode == 2)
					{
						runPadGame();
					}
					else if (gameMode == 1)
					{
						runAlienGame();
					}
				}
			}
		}
		// Clears the scene and saves the balance. gameMode 0 then makes onTimerTick stop the chase
		// lights.
		GameBase.setPaused(true);
		GameBase.sprites.clear();
		// Save the state of winnings.
		saveState(false);
		gameMode = 0;
		Runtime.getRuntime().gc();
		GameBase.setPaused(false);
	}

	/**
	 * Pad-matching bonus. Keys 1-9, '*', 0 and '#' reveal pads 0-11, and the first value that
	 * turns up twice is the prize. The prize is then counted into the balance and the win total.
	 */
	private void runPadGame()
	{
		int prize = 0;
		int pick = -1;
		while (miniGameActive && !stopRequested)
		{
			if (menuRequested)
			{
				showPauseMenu();
			}

			// The twelve keys map in keypad order onto pads 0-11, matching the labels set in
			// startPadGame.
			if (lastKey == Canvas.KEY_NUM1 && bonusValues[0] >= 0)
			{
				pick = 0;
			}
			if (lastKey == Canvas.KEY_NUM2 && bonusValues[1] >= 0)
			{
				pick = 1;
			}
			if (lastKey == Canvas.KEY_NUM3 && bonusValues[2] >= 0)
			{
				pick = 2;
			}
			if (lastKey == Canvas.KEY_NUM4 && bonusValues[3] >= 0)
			{
				pick = 3;
			}
			if (lastKey == Canvas.KEY_NUM5 && bonusValues[4] >= 0)
			{
				pick = 4;
			}
			if (lastKey == Canvas.KEY_NUM6 && bonusValues[5] >= 0)
			{
				pick = 5;
			}
			if (lastKey == Canvas.KEY_NUM7 && bonusValues[6] >= 0)
			{
				pick = 6;
			}
			if (lastKey == Canvas.KEY_NUM8 && bonusValues[7] >= 0)
			{
				pick = 7;
			}
			if (lastKey == Canvas.KEY_NUM9 && bonusValues[8] >= 0)
			{
				pick = 8;
			}
			if (lastKey == Canvas.KEY_STAR && bonusValues[9] >= 0)
			{
				pick = 9;
			}
			if (lastKey == Canvas.KEY_NUM0 && bonusValues[10] >= 0)
			{
				pick = 10;
			}
			if (lastKey == Canvas.KEY_POUND && bonusValues[11] >= 0)
			{
				pick = 11;
			}

			// Revealing hides the pad sprite and replaces its one-character key label with the
			// prize digits.
			if (pick >= 0)
			{
				lastKey = 0;
				GameBase.sprites.setVisible(30 + pick, false);
				padLabels[pick] = String.valueOf(bonusValues[pick]);

				// A match is another pad whose label is already digits. Every prize is at least
				// 50, so revealed labels always have two or more characters. Example: revealing
				// 500, then 250, then the other 500 wins 500.
				for (int i = 0; i < 12; i++)
				{
					if (bonusValues[pick] == bonusValues[i] && i != pick
							&& padLabels[i].length() > 1)
					{
						prize = bonusValues[pick];
						// Stored so that paintScreen draws both pads of the won pair in green.
						highlightIndex = prize;
						statusText = "Won: $" + String.valueOf(prize);
						delay(2000);

						endPadGame();
						break;
					}
				}

				pick = -1;
			}
		}

		statusText = "";
		// Same stepped count-up as after a spin. A stop or any key adds the rest at once.
		winAmount = prize;
		while (winAmount > 0)
		{
			// Update the banner and wait until done.
			delay(100);
			if (winAmount < 20)
			{
				balanceCounter.add(1);
				winCounter.add(1);
				winAmount -= 1;
			}
			else if (winAmount < 100)
			{
				balanceCounter.add(10);
				winCounter.add(10);
				winAmount -= 10;
			}
			else
			{
				balanceCounter.add(100);
				winCounter.add(100);
				winAmount -= 100;
			}
			if (lastKey != 0 || stopRequested)
			{
				balanceCounter.add(winAmount);
				winCounter.add(winAmount);
				winAmount = 0;
				lastKey = 0;
			}
		}
	}

	/**
	 * Alien-drop bonus with three tries. Left and right move the alien by one column, any other
	 * key drops it through four pin rows, and where it rests adds that column's prize. The total
	 * is counted in after the bonus screen is removed.
	 */
	private void runAlienGame()
	{
		int prize = 0;
		int finished = 0;
		// Seven equal columns and rows. On a 240x320 screen, w is 34 and h is 45, and position 6
		// centres the alien at x 119, the middle of column 3.
		final int w = GameBase.screenWidth / 7;
		final int h = GameBase.screenHeight / 7;

		while (miniGameActive && finished == 0 && !stopRequested)
		{
			// Slot 7 holds the drops left. At 0 the game finishes.
			if (bonusValues[7] > 0)
			{
				if (bonusValues[7] == 3)
				{
					statusText = "Drop Alien. " + String.valueOf(bonusValues[7])
							+ " tries.";
				}
				else
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " tries.";
				}
				if (bonusValues[7] == 1)
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " try.";
				}

				// Aiming starts each try from the centre, position 6.
				int aimDone = 0;
				lastKey = 0;
				highlightIndex = 6;

				while (aimDone == 0)
				{
					if (stopRequested)
					{
						return;
					}

					if (menuRequested)
					{
						showPauseMenu();
					}

					// The arrow handlers clear lastKey first, because onKeyPressed also stored the
					// arrow there; otherwise a move would also count as the drop.
					if (leftActionPending)
					{
						lastKey = 0;
						leftActionPending = false;
						highlightIndex = highlightIndex - 2;
						if (highlightIndex < 0)
						{
							highlightIndex = 0;
						}
					}

					if (rightActionPending == true)
					{
						lastKey = 0;
						rightActionPending = false;
						highlightIndex = highlightIndex + 2;
						if (highlightIndex > 12)
						{
							highlightIndex = 12;
						}
					}

					GameBase.sprites.placeSprite(30, (w / 2) * highlightIndex + w / 2
							- GameBase.sprites.imageWidth(25) / 2, h, 25);
					// Keep moving the alien until a key is pressed.
					if (lastKey > 0 || anyActionPending == true)
					{
						aimDone = 1;
						lastKey = 0;
						anyActionPending = false;
					}
					delay(100);
				}
				// A try is spent as soon as the alien is dropped.
				bonusValues[7] -= 1;

				if (bonusValues[7] == 3)
				{
					statusText = "Drop Alien. " + String.valueOf(bonusValues[7])
							+ " tries.";
				}
				else
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " tries.";
				}
				if (bonusValues[7] == 1)
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " try.";
				}
				// Drop the alien through the rows of pins.
				int step = 1;
				int dy = h;
				for (int i = 0; i < 4; i++)
				{
					if (menuRequested)
					{
						showPauseMenu();
					}

					step = 1;
					// Each row deflects the alien by one half-column. The first random draw
					// chooses which threshold the second draw is tested against.
					if (GameBase.random(100) < 50)
					{
						if (GameBase.random(100) > 60)
						{
							step = -1;
						}
					}
					else
					{
						if (GameBase.random(100) < 60)
						{
							step = -1;
						}
					}

					// At either wall the alien is turned back inward, which keeps it within 0-12.
					if (highlightIndex == 0)
					{
						step = 1;
					}

					if (highlightIndex == 12)
					{
						step = -1;
					}

					// The start is always even, and four steps of ±1 keep it even, so the alien
					// always rests on a column centre: position 2k is column k.
					highlightIndex += step;
					dy += h;
					GameBase.sprites.placeSprite(30, (w / 2) * highlightIndex + w / 2
							- GameBase.sprites.imageWidth(25) / 2, dy, 25);
					// Update the animation.
					delay(500);
				}

				// Final resting place.
				GameBase.sprites.placeSprite(30, (w / 2) * highlightIndex + w / 2
						- GameBase.sprites.imageWidth(25) / 2, dy + h, 25);

				// Payouts by resting position: 0 and 12 pay 100, 2 and 10 pay 250, 6 pays 500, and
				// 4 and 8 pay nothing. These match the values paintScreen writes under the
				// columns.
				if (highlightIndex == 0)
				{
					prize += 100;
				}
				if (highlightIndex == 2)
				{
					prize += 250;
				}

				if (highlightIndex == 6)
				{
					prize += 500;
				}
				if (highlightIndex == 10)
				{
					prize += 250;
				}
				if (highlightIndex == 12)
				{
					prize += 100;
				}

				if (bonusValues[7] == 3)
				{
					statusText = "Drop Alien. " + String.valueOf(bonusValues[7])
							+ " tries.";
				}
				else
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " tries.";
				}
				if (bonusValues[7] == 1)
				{
					statusText = "Won $ " + String.valueOf(prize) + " - "
							+ String.valueOf(bonusValues[7]) + " try.";
				}
				delay(2000);
			}
			else
			{
				// No tries left.
				finished = 1;
			}
		}
		// Cleanup entire bonus game.
		endAlienGame();
		statusText = "";
		// Same stepped count-up as after a spin. Key presses still add the rest at once.
		winAmount = prize;
		while (winAmount > 0)
		{
			// Update the banner and wait until done.
			delay(100);
			if (winAmount < 20)
			{
				balanceCounter.add(1);
				winCounter.add(1);
				winAmount -= 1;
			}
			else if (winAmount < 100)
			{
				balanceCounter.add(10);
				winCounter.add(10);
				winAmount -= 10;
			}
			else
			{
				balanceCounter.add(100);
				winCounter.add(100);
				winAmount -= 100;
			}
			if (lastKey != 0 || stopRequested)
			{
				balanceCounter.add(winAmount);
				winCounter.add(winAmount);
				winAmount = 0;
				lastKey = 0;
			}
		}
	}

	/**
	 * One step of the stopping phase. It turns every spinning reel by one position, then checks
	 * the stops left to right, so each reel can stop only after the one to its left.
	 */
	private void stepReels()
	{
		spinReelsOnce();

		if (reelSpinning0)
		{
			// Stopping reel 0 picks reel 1's target. Reel 1 has kept turning meanwhile, so it
			// stops after at most one more trip round its 25 positions.
			if (reelPos0 == reelStop0)
			{
				reelSpinning0 = false;
				reelStop1 = pickReelStop(2);
			}
		}

		if (reelSpinning1)
		{
			if (!reelSpinning0)
			{
				if (reelPos1 == reelStop1)
				{
					reelSpinning1 = false;
					reelStop2 = pickReelStop(3);
				}
			}
		}

		if (reelSpinning2)
		{
			if (!reelSpinning1)
			{
				if (reelPos2 == reelStop2)
				{
					reelSpinning2 = false;
					// Scoring runs once, when the last reel stops, with the table for the active
					// theme.
					winAmount = 0;

					if (gameMode == 2)
					{
						scoreReelLineNudged();
					}
					if (gameMode == 1)
					{
						scoreReelLine();
					}

					if (winAmount > 0)
					{
						if (quickSpin)
						{
							quickSpin = false;

							statusText = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Turns each spinning reel down by one position, wrapping from 0 to 24, and redraws all three
	 * columns. The 25 ms delay sets the spin speed.
	 */
	private void spinReelsOnce()
	{
		if (reelSpinning0 == true)
		{
			reelPos0--;
			if (reelPos0 < 0)
			{
				reelPos0 = 24;
			}
		}
		if (reelSpinning1 == true)
		{
			reelPos1--;
			if (reelPos1 < 0)
			{
				reelPos1 = 24;
			}
		}
		if (reelSpinning2 == true)
		{
			reelPos2--;
			if (reelPos2 < 0)
			{
				reelPos2 = 24;
			}
		}
		layoutReelColumn(1, reelPos0);
		layoutReelColumn(4, reelPos1);
		layoutReelColumn(7, reelPos2);

		delay(25);
	}

	// Three of symbol r, with 7 as a wild that multiplies the win.
	private boolean matchThreeOf(final int r, int m0, int m1,
			int m2)
	{
		boolean result = false;
		lineMultiplier = 1;
		if (m1 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m1 = r;
		}
		if (m2 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m2 = r;
		}
		if (m0 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m0 = r;
		}
		if (m1 == r && (m2 == r) && (m0 == r))
		{
			result = true;
		}
		return result;
	}

	/**
	 * True when every symbol is 7, 8, 9 or 10, with each 7 multiplying the win. Example: 8, 9, 10
	 * is true with lineMultiplier 1.
	 */
	private boolean matchMixedLine(int m0, int m1, int m2)
	{
		boolean result = false;
		lineMultiplier = 1;
		if (m0 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m0 = 8;
		}
		if (m1 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m1 = 8;
		}
		if (m2 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m2 = 8;
		}
		if (m0 == 9 || m0 == 10)
		{
			m0 = 8;
		}
		if (m1 == 9 || m1 == 10)
		{
			m1 = 8;
		}
		if (m2 == 9 || m2 == 10)
		{
			m2 = 8;
		}
		if (m0 == 8 && (m1 == 8) && (m2 == 8))
		{
			result = true;
		}
		return result;
	}

	/**
	 * True when exactly two symbols equal r counting 7s as r, with at most one 7. Example: 11, 7,
	 * 3 with r 11 is true, with lineMultiplier payMultiplier. 7, 7, 3 is false, unless theme 2 is
	 * active and r is 7.
	 */
	private boolean matchTwoWithWild(final int r, int m0, int m1,
			int m2)
	{
		boolean result = false;
		int matches = 0;
		int wilds = 0;
		lineMultiplier = 1;

		if (m1 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m1 = r;
			wilds = wilds + 1;
		}
		if (m2 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m2 = r;
			wilds = wilds + 1;
		}
		if (m0 == 7)
		{
			lineMultiplier = lineMultiplier * payMultiplier;
			m0 = r;
			wilds = wilds + 1;
		}

		if (m1 == r)
		{
			matches = matches + 1;
		}
		if (m2 == r)
		{
			matches = matches + 1;
		}
		if (m0 == r)
		{
			matches = matches + 1;
		}
		if (gameMode == 2 && r == 7 && wilds == 2)
		{
			result = true;
			return result;
		}
		if (wilds <= 1 && (matches == 2))
		{
			result = true;
		}
		return result;
	}

	/**
	 * True when exactly one symbol equals r. With multiply false, 7s neither count as r nor change
	 * lineMultiplier, so the result stays 1.
	 */
	private boolean matchExactlyOne(final int r, int m0, int m1,
			int m2, final boolean multiply)
	{
		boolean result = false;
		int matches = 0;
		lineMultiplier = 1;
		if (multiply)
		{
			if (m1 == 7)
			{
				lineMultiplier = lineMultiplier * payMultiplier;
				m1 = r;
			}
			if (m2 == 7)
			{
				lineMultiplier = lineMultiplier * payMultiplier;
				m2 = r;
			}
			if (m0 == 7)
			{
				lineMultiplier = lineMultiplier * payMultiplier;
				m0 = r;
			}
		}
		if (m1 == r)
		{
			matches = matches + 1;
		}
		if (m2 == r)
		{
			matches = matches + 1;
		}
		if (m0 == r)
		{
			matches = matches + 1;
		}
		if (matches == 1)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Theme 1 line scoring. Position p shows symbol index p/2, and an even p (between two symbols)
	 * scores as 0, which matches nothing. The tests run from the top prize down, and the first
	 * match pays and returns.
	 */
	private void scoreReelLine()
	{
		// MUST BE CALLED FROM the stopped position.

		int m0 = reelSymbols[0][reelPos0 / 2];
		int m1 = reelSymbols[1][reelPos1 / 2];
		int m2 = reelSymbols[2][reelPos2 / 2];

		// Even positions fall between two symbols.
		if (reelPos0 % 2 == 0)
		{
			m0 = 0;
		}
		if (reelPos1 % 2 == 0)
		{
			m1 = 0;
		}
		if (reelPos2 % 2 == 0)
		{
			m2 = 0;
		}

		// Three 7s must be tested before the matchThreeOf calls. matchThreeOf treats every 7 as its own
		// symbol, so 7, 7, 7 would otherwise pay as three 12s times payMultiplier cubed.
		if (m0 == 7 && m1 == 7 && m2 == 7)
		{
			winAmount += 5000 * betCounter.value;
			return;
		}

		// Options for the bonus game.
		if (matchExactlyOne(23, m0, m1, m2, false))
		{
			// A single 23 starts the alien game and pays nothing on the line itself. Its prize is
			// added later by runAlienGame.
			startAlienGame();
			return;
		}

		if (matchThreeOf(12, m0, m1, m2))
		{
			winAmount += 50 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(10, m0, m1, m2))
		{
			winAmount += 30 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(9, m0, m1, m2))
		{
			winAmount += 20 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(8, m0, m1, m2))
		{
			winAmount += 10 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(11, m0, m1, m2))
		{
			winAmount += 10 * betCounter.value * lineMultiplier;
			return;
		}
		// Reached only when no three of a kind matched, so this pays a mixed line of 7s, 8s, 9s
		// and 10s.
		if (matchMixedLine(m0, m1, m2))
		{
			winAmount += 5 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchTwoWithWild(11, m0, m1, m2))
		{
			winAmount += 5 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchExactlyOne(11, m0, m1, m2, false))
		{
			winAmount += 2 * betCounter.value * lineMultiplier;
			return;
		}
	}

	/**
	 * Theme 2 line scoring. It redraws the final faces, nudges any reel resting between symbols
	 * onto a 17, 18 or 19 below it, converts those to 8, 9 and 10, then runs a table like theme
	 * 1's with its own prizes.
	 */
	private void scoreReelLineNudged()
	{
		layoutReelColumn(1, reelPos0);
		layoutReelColumn(4, reelPos1);
		layoutReelColumn(7, reelPos2);

		delay(1);

		int m0 = reelSymbols[0][reelPos0 / 2];
		int m1 = reelSymbols[1][reelPos1 / 2];
		int m2 = reelSymbols[2][reelPos2 / 2];

		// Even positions fall between two symbols.
		if (reelPos0 % 2 == 0)
		{
			m0 = 0;
		}
		if (reelPos1 % 2 == 0)
		{
			m1 = 0;
		}
		if (reelPos2 % 2 == 0)
		{
			m2 = 0;
		}

		// Nudge a reel that stopped between symbols onto a 17, 18 or 19.
		int symbol;
		// Example: position 14 shows the gap above index 7. In the theme 2 strip that is a 17, so
		// the reel steps to 15, shows the 17 centred after the half-second pauses, and scores it
		// as an 8.
		if (m0 == 0)
		{
			symbol = reelSymbols[0][reelPos0 / 2];
			if (symbol == 17 || symbol == 18 || symbol == 19)
			{
				reelPos0++;
				delay(500);
				layoutReelColumn(1, reelPos0);
				delay(500);
				m0 = reelSymbols[0][reelPos0 / 2];
			}
		}
		if (m1 == 0)
		{
			symbol = reelSymbols[1][reelPos1 / 2];
			if (symbol == 17 || symbol == 18 || symbol == 19)
			{
				reelPos1++;
				delay(500);
				layoutReelColumn(4, reelPos1);
				delay(500);
				m1 = reelSymbols[1][reelPos1 / 2];
			}
		}
		if (m2 == 0)
		{
			symbol = reelSymbols[2][reelPos2 / 2];
			if (symbol == 17 || symbol == 18 || symbol == 19)
			{
				reelPos2++;
				delay(500);
				layoutReelColumn(7, reelPos2);
				delay(500);
				m2 = reelSymbols[2][reelPos2 / 2];
			}
		}

		// convert to simple non multiplier symbols for winnings.
		if (m0 == 17)
		{
			m0 = 8;
		}
		if (m0 == 18)
		{
			m0 = 9;
		}
		if (m0 == 19)
		{
			m0 = 10;
		}
		if (m1 == 17)
		{
			m1 = 8;
		}
		if (m1 == 18)
		{
			m1 = 9;
		}
		if (m1 == 19)
		{
			m1 = 10;
		}
		if (m2 == 17)
		{
			m2 = 8;
		}
		if (m2 == 18)
		{
			m2 = 9;
		}
		if (m2 == 19)
		{
			m2 = 10;
		}

		// Options for the bonus game.
		if (matchExactlyOne(22, m0, m1, m2, false))
		{
			// A single 22 starts the pad game. Its prize is paid later by runPadGame.
			startPadGame();
			return;
		}

		// Three 7s pay a fixed amount by bet: 800 for 1, 1600 for 2 and 2500 for 3. The multiplier
		// does not apply.
		if (m0 == 7 && m1 == 7 && m2 == 7)
		{
			winAmount = 800;
			if (betCounter.value == 2)
			{
				winAmount = 1600;
				return;
			}
			if (betCounter.value == 3)
			{
				winAmount = 2500;
			}
			return;
		}

		/*------------------------------------*/
		/******* Standard Symbol Wins *********/
		/*------------------------------------*/

		if (matchThreeOf(12, m0, m1, m2))
		{
			// Example: bet 3 and 12, 12, 12 with no 7s give 80 × 3 × 1 = 240.
			winAmount += 80 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(10, m0, m1, m2))
		{
			winAmount += 40 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(9, m0, m1, m2))
		{
			winAmount += 25 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(8, m0, m1, m2))
		{
			winAmount += 10 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchThreeOf(11, m0, m1, m2))
		{
			winAmount += 10 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchMixedLine(m0, m1, m2))
		{
			winAmount += 5 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchTwoWithWild(11, m0, m1, m2))
		{
			winAmount += 5 * betCounter.value * lineMultiplier;
			return;
		}
		if (matchExactlyOne(11, m0, m1, m2, false))
		{
			winAmount += 2 * betCounter.value * lineMultiplier;
			return;
		}
	}

	// ============================================================
	private static boolean isUpKey(final int keyCode)
	{
		if (GameBase.displayCanvas.getGameAction(keyCode) == Canvas.UP)
		{ // Up Key
			return true;
		}
		return false;
	}

	private static boolean isLeftKey(final int keyCode)
	{
		if (GameBase.displayCanvas.getGameAction(keyCode) == Canvas.LEFT)
		{ // Left Key
			return true;
		}
		return false;
	}

	private static boolean isRightKey(final int keyCode)
	{
		if (GameBase.displayCanvas.getGameAction(keyCode) == Canvas.RIGHT)
		{ // Right Key
			return true;
		}
		return false;
	}

	/**
	 * Centres s with labelFont. For example, 120 pixels of text on a 240-pixel screen start at x
	 * 60.
	 */
	private void drawCenteredText(final Graphics g, final String s, final int y,
			final int r, final int gr, final int b)
	{
		final int x = (GameBase.screenWidth - labelFont.stringWidth(s)) / 2;
		drawOutlinedText(g, x, y, s, r, gr, b);
	}

	/**
	 * Runs the light animation only when the game is unpaused and loaded. Otherwise it sleeps 10
	 * ms.
	 */
	public final void tick()
	{
		if (!GameBase.paused && GameDisplay.loadingState == 0)
		{
			onTimerTick();
		}
		else
		{
			delay(10);
		}
	}

	public final void paintScreen(final Graphics g)
	{
		// Drawn regardless of loadingState, because run() checks the version before init() has
		// finished.
		if (checkingVersion)
		{
			drawCenteredText(g, "Checking Version...", 2, 250, 250, 250);
		}
		if (!GameBase.paused && GameDisplay.loadingState == 0)
		{
			// Hides the sound icon once its six seconds are up.
			if (hideTextTime > 0 && hideTextTime < System.currentTimeMillis())
			{
				hideTextTime = 0;
				GameBase.sprites.setVisible(50, false);
			}
			// Setup screen: soft-key prompts for steps 1 and 2, a black screen for step 50, and
			// the sound prompts in between.
			if (GameBase.screenMode == 4)
			{
				// Set up State.
				g.setFont(labelFont);
				g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				drawCenteredText(g, "Game Setup", 1, 0, 200, 0);

				if (setupStep <= 2)
				{
					// Setup the soft keys.
					drawCenteredText(g, "Set Soft Keys",
							labelFont.getHeight() * 3, 250, 250, 0);
					drawCenteredText(g, "Press the button",
							labelFont.getHeight() * 5, 250, 250, 250);
					drawCenteredText(g, "under the screen",
							labelFont.getHeight() * 6, 250, 250, 250);
					if (setupStep == 1)
					{
						drawCenteredText(g, "on the Left.",
								labelFont.getHeight() * 7, 250, 250, 250);
					}
					else
					{
						drawCenteredText(g, "on the Right.",
								labelFont.getHeight() * 7, 250, 250, 250);
					}
				}
				else if (setupStep > 45)
				{
					// Step 50 blanks the screen while setup saves the keys.
					g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				}
				else
				{
					drawCenteredText(g, "Setup Sound",
							labelFont.getHeight() * 3, 250, 250, 0);
					if (setupStep == 3)
					{
						drawCenteredText(g, "Trying MP3",
								labelFont.getHeight() * 5, 250, 250, 250);
					}
					if (setupStep == 4)
					{
						drawCenteredText(g, "Trying MPEG",
								labelFont.getHeight() * 5, 250, 250, 250);
					}
					if (setupStep == 5)
					{
						drawCenteredText(g, "Trying AMR",
								labelFont.getHeight() * 5, 250, 250, 250);
					}
					drawCenteredText(g, "Did you hear the sound?",
							labelFont.getHeight() * 7, 250, 250, 250);
				}
				// Soft key labels.
				drawOutlinedText(g, 2, GameBase.screenHeight - labelFont.getHeight() - 1,
						softKeyLeftLabel, 153, 204, 255);
				drawOutlinedText(g, GameBase.screenWidth - labelFont.stringWidth(softKeyRightLabel)
						- 2, GameBase.screenHeight - labelFont.getHeight() - 2,
						softKeyRightLabel, 153, 204, 255);
				return;
			}

			// Play screen: banner, bet, balance and win digits, status text, and whichever bonus
			// layout is active.
			if (GameBase.screenMode == 2)
			{
				drawBanner(g);

				if (downloading == true)
				{
					drawCenteredText(g, "Downloading data...", 2, 250, 250,
							250);
				}

				if (miniGameActive)
				{
					// While a bonus game shows status text, a blue bar the height of a counter
					// backs it at the top.
					if (statusText.length() > 0)
					{
						g.setColor(0, 0, 192);
						g.fillRect(0, 0, GameBase.screenWidth, betCounter.height + 2);
						g.setColor(0, 0, 0);
						g.drawLine(0, betCounter.height + 1, GameBase.screenWidth, betCounter.height
								+ 1);
					}
				}

				if (miniGameActive == false)
				{
					// Bet and balance use the digit strip, at fixed offsets inside the machine
					// image.
					drawDigitString(g, reelOriginX + 165, 194, betCounter.text);

					// Display the winnings in the middle between banner and
					// reel.
					if (winCounter.value > 0 && statusText.length() == 0)
					{
						// The win total is centred using measureDigitString, just above the
						// soft-key row, and only while no status text is shown.
						drawDigitString(g, (GameBase.screenWidth - measureDigitString(winCounter.text)) / 2, GameBase.screenHeight
								- labelFont.getHeight()
								- numbersImage.getHeight(), winCounter.text);
					}

					drawDigitString(g, reelOriginX + 29, 194, balanceCounter.text);
				}

				if (statusText.length() > 0)
				{

					if (miniGameActive)
					{
						final int textX = (GameBase.screenWidth - labelFont.stringWidth(statusText)) / 2;
						g.setFont(labelFont);
						g.setColor(255, 255, 255);
						g.drawString(statusText, textX, 0, Graphics.LEFT
								| Graphics.TOP);
					}
					else
					{
						g.setFont(labelFont);
						g.setColor(255, 255, 255);
						g.drawString(statusText, (GameBase.screenWidth - labelFont.stringWidth(statusText)) / 2,
								GameBase.screenHeight - labelFont.getHeight() * 2,
								Graphics.LEFT | Graphics.TOP);
					}
				}

				if (miniGameActive && gameMode == 2)
				{
					// Writes each pad's label centred over the pad: its key while hidden, its
					// prize once revealed.
					int x = 0;
					int y = 0;
					// Paint the text over the top of each pad.
					for (int i = 0; i < 12; i++)
					{
						// The pad image holds three frames side by side, so a sixth of its width
						// is the centre of one frame.
						x = GameBase.sprites.spriteX(30 + i) + GameBase.sprites.imageWidth(25) / 6
								- labelFont.stringWidth(padLabels[i]) / 2;
						y = GameBase.sprites.spriteY(30 + i) + (GameBase.sprites.imageHeight(25) - labelFont.getHeight())
								/ 2;

						// A one-character label means the pad is still hidden.
						if (padLabels[i].length() == 1)
						{
							drawOutlinedText(g, x, y, padLabels[i], 255, 255,
									255);
						}
						else
						{
							// The pads of the won pair are drawn green and the other revealed pads
							// yellow.
							if (bonusValues[i] == highlightIndex)
							{
								drawOutlinedText(g, x, y, padLabels[i], 0,
										200, 0);
							}
							else
							{
								drawOutlinedText(g, x, y, padLabels[i], 255,
										255, 0);
							}
						}
					}
				}
				else if (miniGameActive && gameMode == 1)
				{
					// Alien field: column dividers in the bottom row, side lines, and the column
					// prizes.
					final int w = GameBase.screenWidth / 7;
					final int h = GameBase.screenHeight / 7;

					// Column dividers at the bottom.
					for (int i = 0; i < 6; i++)
					{
						g.setColor(0, 0, 255);
						g.drawLine(w * (i + 1), GameBase.screenHeight - h * 1, w * (i + 1), GameBase.screenHeight);
					}

					// Field side outline.
					g.drawLine(0, labelFont.getHeight() * 1, 0, GameBase.screenHeight);
					g.drawLine(GameBase.screenWidth - 1, labelFont.getHeight() * 1, GameBase.screenWidth - 1, GameBase.screenHeight);

					// Prize values written vertically under each column.
					int y = GameBase.screenHeight - (labelFont.getHeight() * 3) + 0;
					// Prize digits are stacked one per row under each column: 100, 250, 0, 500, 0,
					// 250, 100 from left to right. The zero columns show a single red 0 at the
					// bottom.
					int x = (w * 0) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "1", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);

					y = GameBase.screenHeight - (labelFont.getHeight() * 3) + 0;
					x = (w * 1) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "2", 0, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "5", 0, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 0, 255, 0);

					// bottom zero spot.
					y = GameBase.screenHeight - (labelFont.getHeight() * 1) + 00;
					x = (w * 2) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "0", 255, 0, 0);

					y = GameBase.screenHeight - (labelFont.getHeight() * 3) + 0;
					x = (w * 3) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "5", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);

					// bottom zero spot.
					y = GameBase.screenHeight - (labelFont.getHeight() * 1) + 00;
					x = (w * 4) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "0", 255, 0, 0);

					y = GameBase.screenHeight - (labelFont.getHeight() * 3) + 0;
					x = (w * 5) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "2", 0, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "5", 0, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 0, 255, 0);

					y = GameBase.screenHeight - (labelFont.getHeight() * 3) + 0;
					x = (w * 6) + (w - labelFont.stringWidth("0")) / 2;
					drawOutlinedText(g, x, y, "1", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);
					y += labelFont.getHeight();
					drawOutlinedText(g, x, y, "0", 255, 255, 0);
				}
			}
			else if (GameBase.screenMode == 0)
			{
				// Splash screen: web site in the corner.
				final String site = "www.publisher.example";
				// Right-aligns the site text in the bottom-right corner.
				final int x = GameBase.screenWidth - labelFont.stringWidth(site);
				final int y = GameBase.screenHeight - labelFont.getHeight();
				g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				g.setColor(200, 200, 200);
				g.setFont(labelFont);
				g.drawString(site, x, y, Graphics.LEFT | Graphics.TOP);
			}
			else if (GameBase.screenMode == 1)
			{
				// Title screen: swap the top banner every two seconds.
				if (nextBlinkTime < System.currentTimeMillis())
				{
					// Every two seconds, sprite 2 is swapped between images 2 and 3, each centred
					// at the top.
					nextBlinkTime = System.currentTimeMillis() + 2000;
					if (blinkState == 0)
					{
						blinkState = 1;
					}
					else
					{
						blinkState = 0;
					}

					if (blinkState == 0)
					{
						GameBase.sprites.placeSprite(2, (GameBase.screenWidth - GameBase.sprites.imageWidth(2)) / 2, 1, 2);
					}
					if (blinkState == 1)
					{
						GameBase.sprites.placeSprite(2, (GameBase.screenWidth - GameBase.sprites.imageWidth(3)) / 2, 1, 3);
					}
				}

				if (showCopyright)
				{
					String text;
					int height = 0;
					int width = 0;

					g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);

					text = "\u00a9" + " 2007 Lumen Soft";
					width = labelFont.stringWidth(text);
					height = labelFont.getHeight();
					g.setFont(labelFont);

					text = "www.publisher.example";
					width = labelFont.stringWidth(text);
				}
			}

			// The pause-menu image is drawn centred over everything while the menu is up.
			if (menuRequested)
			{
				g.drawImage(menuImage, (GameBase.screenWidth - menuImage.getWidth()) / 2, (GameBase.screenHeight - menuImage.getHeight()) / 2, 0);
			}

			// Soft-key labels on all screens but the splash. The left label is left out during
			// bonus games.
			if (GameBase.screenMode != 0)
			{
				g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				if (!miniGameActive)
				{
					drawOutlinedText(g, 2, GameBase.screenHeight - labelFont.getHeight() - 1,
							softKeyLeftLabel, 255, 255, 0);
				}

				drawOutlinedText(g, GameBase.screenWidth - labelFont.stringWidth(softKeyRightLabel)
						- 2, GameBase.screenHeight - labelFont.getHeight() - 2,
						softKeyRightLabel, 255, 255, 0);
			}
		}
		else
		{
			// Loading, show nothing.
			delay(1);
		}
	}

	/**
	 * Draws s nine times in black at offsets of -1 to 1, then once in colour on top, giving a
	 * 1-pixel outline.
	 */
	private static void drawOutlinedText(final Graphics g, final int x, final int y,
			final String s, final int r, final int gr, final int b)
	{
		// Draw Black outline.
		g.setColor(0, 0, 0);
		for (int yo = -1; yo < 2; yo++)
		{
			for (int xo = -1; xo < 2; xo++)
			{
				g.drawString(s, x + xo, y + yo, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setColor(r, gr, b);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Shows or hides the machine (sprite 10), the overlay (sprite 15) and the nine symbol sprites
	 * 1-9.
	 */
	private void setReelsVisible(final boolean value)
	{
		GameBase.sprites.setVisible(10, value);
		GameBase.sprites.setVisible(15, value);

		GameBase.sprites.setVisible(1, value);
		GameBase.sprites.setVisible(2, value);
		GameBase.sprites.setVisible(3, value);
		GameBase.sprites.setVisible(4, value);
		GameBase.sprites.setVisible(5, value);
		GameBase.sprites.setVisible(6, value);
		GameBase.sprites.setVisible(7, value);
		GameBase.sprites.setVisible(8, value);
		GameBase.sprites.setVisible(9, value);

		if (!value)
		{
			// Hiding also covers the light sprites 11-18, so no chase light stays on the bonus
			// screen.
			for (int i = 11; i <= 18; i++)
			{
				GameBase.sprites.setVisible(i, value);
			}
		}
		else
		{
			// onTimerTick adds one to chaseStep before drawing, so stepping back and clearing
			// animTime replays the current light step at once.
			chaseStep -= 1;
			animTime = 0;
		}
	}

	/**
	 * Sets up the pad bonus: hides the reels, hides two each of six prizes under twelve pads, and
	 * lays the pads out in a 3 by 4 grid labelled with their keys.
	 */
	private void startPadGame()
	{
		statusText = "Mini Game!";
		GameBase.sprites.loadImage(25, "bunnymini");

		delay(1000);
		GameBase.sprites.setBackground(171, 14, 236);

		setReelsVisible(false);

		// Hide two of each prize under the twelve pads.
		int i;
		for (i = 0; i < 12; i++)
		{
			bonusValues[i] = 0;
		}
		// Draws slots until it finds an empty one. 0 marks empty, and every prize is nonzero, so
		// each prize takes its own slot.
		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 100;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 100;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 50;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 50;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 500;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 500;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 750;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 750;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 250;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 250;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 1000;

		i = GameBase.random(12);
		while (bonusValues[i] != 0)
		{
			i = GameBase.random(12);
		}
		bonusValues[i] = 1000;

		// One of the image's three frames.
		final int w = GameBase.sprites.imageWidth(25) / 3;
		final int h = GameBase.sprites.imageHeight(25);
		int x, y;

		final int rowSpacing = GameBase.screenHeight / 5;
		final int columnSpacing = GameBase.screenWidth / 4;
		int frame;

		for (i = 0; i < 12; i++)
		{
			// Columns sit at quarters of the width and rows at fifths of the height below the
			// status line. On a 240x320 screen, pad 4 (row 1, column 1) is centred at x 120.
			x = ((i % 3) + 1) * columnSpacing - (w / 2);
			y = ((i / 3) + 1) * rowSpacing + labelFont.getHeight() - (h / 2);
			// Show the pads.
			GameBase.sprites.placeSprite(30 + i, x, y, 25);
			GameBase.sprites.setFrameGrid(30 + i, 3, 1);

			// Random pad frame.
			frame = GameBase.random(3);
			GameBase.sprites.setFrame(30 + i, frame, 0);

			// Labels follow the keypad, so key n reveals the pad labelled n.
			if (i < 9)
			{
				padLabels[i] = String.valueOf(i + 1);
			}
			else if (i == 9)
			{
				padLabels[i] = "*";
			}
			else if (i == 10)
			{
				padLabels[i] = "0";
			}
			else if (i == 11)
			{
				padLabels[i] = "#";
			}
		}

		// Done with bonus game initialization.
		highlightIndex = 0;
		// highlightIndex 0 equals no prize, so no pad is green until a pair is found. Setting
		// miniGameActive last lets the play loop enter runPadGame only once the pads exist.
		miniGameActive = true;
		statusText = "Find a Match.";
	}

	/**
	 * Clearing miniGameActive ends the runPadGame loop after this pick.
	 */
	private void endPadGame()
	{
		// Puts the black reel background and the reels back before the count-up.
		GameBase.sprites.setBackground(0, 0, 0);
		setReelsVisible(true);

		miniGameActive = false;

		for (int i = 0; i < 12; i++)
		{
			GameBase.sprites.setVisible(30 + i, false);
		}
		for (int i = 0; i < 5; i++)
		{
			GameBase.sprites.setVisible(20 + i, false);
		}
	}

	/**
	 * Sets up the alien bonus: loads the alien and pin images, hides the reels, places the alien
	 * over the centre column and four rows of pins, and grants three drops.
	 */
	private void startAlienGame()
	{
		statusText = "Mini Game!";
		GameBase.sprites.loadImage(25, "Alien");
		GameBase.sprites.loadImage(26, "Blocker");
		delay(1000);
		int i, rowHeight;
		GameBase.sprites.setBackground(0, 0, 0);
		setReelsVisible(false);

		// Column prizes, in the same order as the payouts coded in runAlienGame.
		bonusValues[0] = 100;
		bonusValues[1] = 250;
		bonusValues[2] = 0;
		bonusValues[3] = 500;
		bonusValues[4] = 0;
		bonusValues[5] = 250;
		bonusValues[6] = 100;

		// i is reused here as the column width, and rowHeight as the row height.
		i = GameBase.screenWidth / 7; // W
		rowHeight = GameBase.screenHeight / 7; // H

		highlightIndex = 6;
		final int w = GameBase.sprites.imageWidth(25);
		// Show the alien.
		GameBase.sprites.placeSprite(30, (i / 2) * highlightIndex + i / 2 - w / 2, rowHeight, 25);

		// Blocker pins.
		int sprite = 31;
		int y = 0;
		int x = 0;

		// Create set 1.
		y = rowHeight * 2;
		// Rows 1 and 3 have seven pins, on the even half-column positions 0-12, which are the
		// column centres.
		for (i = 0; i < 13; i += 2)
		{
			x = GameBase.screenWidth / 7 / 2 - GameBase.sprites.imageWidth(26) / 2;
			GameBase.sprites.placeSprite(sprite, x + GameBase.screenWidth / 7 / 2 * i, y, 26);
			sprite++;
		}

		// set 2
		y = rowHeight * 3;
		// Rows 2 and 4 have six pins, on the odd positions 1-11, which are the column borders.
		// That makes 26 pins in all, sprites 31-56.
		for (i = 1; i < 12; i += 2)
		{
			x = GameBase.screenWidth / 7 / 2 - GameBase.sprites.imageWidth(26) / 2;
			GameBase.sprites.placeSprite(sprite, x + GameBase.screenWidth / 7 / 2 * i, y, 26);
			sprite++;
		}
		// set 3
		y = rowHeight * 4;
		for (i = 0; i < 13; i += 2)
		{
			x = GameBase.screenWidth / 7 / 2 - GameBase.sprites.imageWidth(26) / 2;
			GameBase.sprites.placeSprite(sprite, x + GameBase.screenWidth / 7 / 2 * i, y, 26);
			sprite++;
		}
		// set 4
		y = rowHeight * 5;
		for (i = 1; i < 12; i += 2)
		{
			x = GameBase.screenWidth / 7 / 2 - GameBase.sprites.imageWidth(26) / 2;
			GameBase.sprites.placeSprite(sprite, x + GameBase.screenWidth / 7 / 2 * i, y, 26);
			sprite++;
		}

		// Done with bonus game initialization.
		miniGameActive = true;
		bonusValues[7] = 3; // Number of drops.

		statusText = "Drop Alien. " + String.valueOf(bonusValues[7]) + " tries.";
	}

	private void endAlienGame()
	{
		// Restores the reel screen and ends the bonus loop before runAlienGame counts in the
		// prize.
		GameBase.sprites.setBackground(0, 0, 0);
		setReelsVisible(true);
		miniGameActive = false;

		// The alien is sprite 30 and the pins 31-56.
		for (int i = 0; i < 27; i++)
		{
			GameBase.sprites.setVisible(30 + i, false);
		}
		for (int i = 0; i < 5; i++)
		{
			GameBase.sprites.setVisible(20 + i, false);
		}
	}

	/**
	 * Reads the balance record and the two key stores into fields. Each store is opened and closed
	 * around readRecord, which works on the shared store field.
	 */
	private void loadSavedState()
	{
		try
		{
			store = RecordStore.openRecordStore("absdata", true);
		}
		catch (final Exception e)
		{
		}
		String s = readRecord();
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}

		if (s.charAt(0) == '*')
		{
			// Nothing saved yet: defaults.
			sfxEnabled = true;
			balanceCounter.setValue(500);
			leftKeyCode = 0;
			rightKeyCode = 0;
			noticeAccepted = false;
			return;
		}

		// The record layout is notice flag, sound flag, filler, then balance. For example,
		// "YNA1250" means notice accepted, sound off, balance 1250.
		noticeAccepted = false;
		if (s.charAt(0) == 'Y')
		{
			noticeAccepted = true;
		}

		sfxEnabled = false;
		if (s.charAt(1) == 'Y')
		{
			sfxEnabled = true;
		}

		// Skips the two flags and the filler, so only the balance digits are parsed.
		s = s.substring(3, s.length());
		balanceCounter.setValue(Long.parseLong(s, 10));

		// Read the key configuration into memory.
		try
		{
			store = RecordStore.openRecordStore("SGNS2_SKL", true);
		}
		catch (final Exception e)
		{
		}
		s = readRecord();
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}
		// The key stores hold the codes as decimal text, written by saveState(true).
		leftKeyCode = (int) Long.parseLong(s, 10);

		try
		{
			store = RecordStore.openRecordStore("SGNS2_SKR", true);
		}
		catch (final Exception e)
		{
		}
		s = readRecord();
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}
		rightKeyCode = (int) Long.parseLong(s, 10);
	}

	/**
	 * Writes the record loadSavedState reads: notice flag, sfx flag, the filler 'A', then the
	 * balance, e.g. "NYA500". With saveKeys, the two key stores are deleted and rewritten as
	 * decimal key codes.
	 */
	private void saveState(final boolean saveKeys)
	{
		String record = "";
		if (noticeAccepted)
		{
			record = record + 'Y';
		}
		else
		{
			record = record + 'N';
		}
		if (sfxEnabled)
		{
			record = record + 'Y';
		}
		else
		{
			record = record + 'N';
		}
		record = record + 'A';

		// Add variables to String
		record = record + String.valueOf(balanceCounter.value);

		GameBase.clearRecords();
		try
		{
			store = RecordStore.openRecordStore("absdata", true);
		}
		catch (final Exception e)
		{
		}
		writeRecord(record);
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}

		// Ordinary saves stop here and leave the key stores untouched.
		if (!saveKeys)
		{
			return;
		}
		// Save the key codes in separate stores.
		// Delete the old ones first.

		GameBase.deleteStore("SGNS2_SKL");
		GameBase.deleteStore("SGNS2_SKR");
		final String leftCode = String.valueOf(leftKeyCode);
		try
		{
			store = RecordStore.openRecordStore("SGNS2_SKL", true);
		}
		catch (final Exception e)
		{
		}
		writeRecord(leftCode);
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}

		final String rightCode = String.valueOf(rightKeyCode);
		try
		{
			store = RecordStore.openRecordStore("SGNS2_SKR", true);
		}
		catch (final Exception e)
		{
		}
		writeRecord(rightCode);
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
		}
	}

	// ============================================================
	private void showSplash()
	{
		// Show the publisher logo for three seconds.
		GameBase.sprites.clear();
		// Shows the publisher logo centred for three seconds, in mode 0, during which keys other
		// than '*' are ignored.
		GameBase.sprites.setEffect(-1);
		// show layer1 first
		GameBase.sprites.setBackground(0, 0, 0);
		GameBase.sprites.loadImage(1, "SGNGames");
		GameBase.sprites.placeSprite(1, (GameBase.screenWidth - GameBase.sprites.imageWidth(1)) / 2, (GameBase.screenHeight - GameBase.sprites.imageHeight(1)) / 2, 1);

		GameBase.screenMode = 0; // pause, waiting for timer.
		delay(3000); // Wait the time
		GameBase.sprites.clear(); // Clear all sprites to free up memory from the splash
		GameBase.sprites.showLayer(1); // Show layer 1 for title of game

	}

	/**
	 * Title screen. Waits until key 1 picks theme 1 (maxBet 5, multiplier 10) or key 2 picks theme
	 * 2 (maxBet 3, multiplier 2), or until a stop is requested.
	 */
	private void showTitleScreen()
	{
		// Load in the objects and images for the title screen.
		GameBase.sprites.clear();
		// show layer1 first
		GameBase.sprites.setBackground(0, 0, 0);

		// Set software key titles.
		softKeyLeftLabel = "";
		// The "Menu" label is what lets the right soft key open the pause menu, here and in play.
		softKeyRightLabel = "Menu";

		GameBase.sprites.resetLayers();
		GameBase.sprites.loadImage(1, "TitleScreen");
		GameBase.sprites.loadImage(2, "Copyright");
		GameBase.sprites.loadImage(3, "WebSite");
		int x = (GameBase.screenWidth - GameBase.sprites.imageWidth(1)) / 2;
		GameBase.sprites.placeSprite(1, x, GameBase.screenHeight - GameBase.sprites.imageHeight(1), 1);
		x = (GameBase.screenWidth - GameBase.sprites.imageWidth(2)) / 2;
		GameBase.sprites.placeSprite(2, x, 1, 2);

		GameBase.screenMode = 1;
		// -1 keeps this loop waiting and keeps onTimerTick from animating the reel lights.
		gameMode = -1;

		lastKey = 0;
		final long copyrightEndTime = System.currentTimeMillis() + 2000;
		showCopyright = true;
		nextBlinkTime = System.currentTimeMillis() + 1;
		blinkState = 1;
		GameBase.setPaused(false);
		while (!stopRequested && gameMode == -1)
		{

			delay(10);

			if (menuRequested)
			{
				showPauseMenu();
			}

			if (GameBase.screenHeight < 100)
			{
				if (copyrightEndTime < System.currentTimeMillis())
				{
					showCopyright = false;
				}
			}
			if (lastKey == Canvas.KEY_NUM1)
			{
				gameMode = 1;
				maxBet = 5;
				payMultiplier = 10;
			}
			if (lastKey == Canvas.KEY_NUM2)
			{
				gameMode = 2;
				maxBet = 3;
				payMultiplier = 2;
			}
		}

		GameBase.sprites.clear();
		showCopyright = false;
	}

	/**
	 * Thread body. It quits through the upgrade alert when the version differs, and through the
	 * notice when it is refused. It runs setup when no left key is stored, then alternates title
	 * and play until stopThread or an exit request.
	 */
	public final void run()
	{
		// Thread loop for the program.
		final Thread thread = Thread.currentThread();

		// The version is checked before init(), so a mismatch never loads the game assets.
		if (!checkVersion())
		{
			showUpgradeRequired();
			return;
		}

		init();

		if (noticeAccepted == false)
		{
			final boolean accepted = showNoticeAndWaitAccept();
			if (!accepted)
			{
				midlet.quit();
				return;
			}
		}

		showSplash();

		// Run the set up program.
		if (leftKeyCode == 0)
		{
			// Setup blocks here until both soft keys are captured or skipped with '#'.
			GameBase.screenMode = 4; // Setup mode.
			runSetupSequence();
			saveState(true);
		}

		// Program Loop starts here. ( Core )
		while (thread == gameThread && !stopRequested
				&& !exitRequested)
		{
			// Returns with gameMode set to a theme, or with stopRequested set.
			showTitleScreen();
			
			if (!stopRequested)
			{ // Based on exit.
				playGame();
				// A session ended with key 0 or the menu's exit leaves stopRequested set. Clearing
				// it shows the title screen again.
				stopRequested = false; // Show title screen again.
			}
		}
	}

	/**
	 * A new thread replaces gameThread, and run() on any older thread exits at its next loop
	 * check.
	 */
	public final synchronized void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clearing gameThread ends run()'s loop, and stopRequested ends the inner loops, which poll
	 * it.
	 */
	public final synchronized void stopThread()
	{
		gameThread = null;
		stopRequested = true;
	}

	/**
	 * Picks a stop position for reel 1-3. An odd position is centred on a symbol and is kept. An
	 * even one, between symbols, may be moved onto the symbol below it when that symbol is a 7 or
	 * a 12, 13 or 14, so these land centred more often.
	 */
	private int pickReelStop(final int reel)
	{
		int position = GameBase.random(25);

		// Position p maps to strip index p/2. For example, position 8 reads index 4, which is a 7
		// in both strips.
		int symbol = reelSymbols[reel - 1][position / 2]; // center symbol.

		// Odd positions are kept as they are.
		if (position % 2 == 1)
		{
			return position;
		}

		// Joker: usually moved one position on.
		if (symbol == 7)
		{
			// Unless random(3) returns 1, position 8 becomes 9, which centres that 7.
			if (GameBase.random(3) != 1)
			{
				position++;
			}
			return position;
		}

		if (symbol == 12 || symbol == 13 || symbol == 14)
		{
			if (GameBase.random(2) != 0)
			{
				position++;
			}
			return position;
		}

		// return original number.
		return position;
	}

	/**
	 * Places the three visible symbols of one column. firstSprite is the first of three sprite ids
	 * (1, 4 or 7) and also selects column 0-2, at x offsets 38, 98 and 158 from reelOriginX. Symbol
	 * indexes wrap over 0-12, and each symbol is 40 px tall. An even position shifts the column down
	 * 20 px so the window shows the gap between two symbols. Example: position 0 draws symbols 12, 0
	 * and 1, with the centre symbol at y = 151. Symbol codes are used directly as image ids, so
	 * every code in reelSymbols needs an image or region.
	 */
	private void layoutReelColumn(final int firstSprite, final int locationIndex)
	{
		centerSymbol = locationIndex / 2;
		upperSymbol = centerSymbol - 1;
		if (upperSymbol < 0)
		{
			upperSymbol = 12;
		}
		lowerSymbol = centerSymbol + 1;
		if (lowerSymbol > 12)
		{
			lowerSymbol = 0;
		}

		rowOffset = 0;
		if (locationIndex % 2 == 0)
		{
			rowOffset = 20; // offset to display...
		}

		columnIndex = 0;
		columnX = 38;
		if (firstSprite == 4)
		{
			columnIndex = 1;
			columnX = 98;
		}
		if (firstSprite == 7)
		{
			columnIndex = 2;
			columnX = 158;

		}

		upperSymbol = reelSymbols[columnIndex][upperSymbol];
		centerSymbol = reelSymbols[columnIndex][centerSymbol];
		lowerSymbol = reelSymbols[columnIndex][lowerSymbol];

		int y = 97 + rowOffset + 34;
		GameBase.sprites.placeSprite(firstSprite + 0, reelOriginX + columnX, y - 40, upperSymbol);
		GameBase.sprites.placeSprite(firstSprite + 1, reelOriginX + columnX, y, centerSymbol);
		GameBase.sprites.placeSprite(firstSprite + 2, reelOriginX + columnX, y + 40, lowerSymbol);
	}

	// Main LOOP Time, for Reels.
	private void onTimerTick()
	{
		// Lights run only during play, not on the title screen or the splash.
		if (gameMode <= 0)
		{
			return;
		}

		if (miniGameActive)
		{
			return;
		}

		// Each light step stays up for three seconds.
		if (animTime > 0 && System.currentTimeMillis() < animTime)
		{
			// Wait before changing the animation.
			return;
		}
		animTime = 0;

		if (gameMode == 2)
		{
			advanceBunnyLights();
		}
		else if (gameMode == 1)
		{
			advanceAlienLights();
		}
	}

	/**
	 * Theme 2 chase lights. Each step hides sprites 11-13, then shows the title, the bonus 22, or
	 * a row of symbols, and picks the matching overlay row. Step 0 hides the overlay.
	 */
	private void advanceBunnyLights()
	{
		chaseStep++;
		if (chaseStep > 12)
		{
			chaseStep = 0;
		}
		animTime = System.currentTimeMillis() + 3000;

		GameBase.sprites.setVisible(11, false);
		GameBase.sprites.setVisible(12, false);
		GameBase.sprites.setVisible(13, false);
		// Centres image 22 within the 201-pixel span that starts 24 pixels right of the machine's
		// left edge.
		int centerX = reelOriginX + 24;
		centerX = centerX + (201 - GameBase.sprites.imageWidth(22)) / 2;

		switch (chaseStep)
		{
			case 0 :
				GameBase.sprites.placeSprite(11, chaseX, chaseY, 24);
				GameBase.sprites.setVisible(15, false); // Turn off overlay
				break;
			// Steps 1-12 show overlay rows 0-11.
			case 1 :
				GameBase.sprites.placeSprite(11, centerX, chaseY, 22);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 2 :
				GameBase.sprites.placeSprite(11, centerX, chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 3 :
				GameBase.sprites.placeSprite(12, (GameBase.screenWidth - GameBase.sprites.imageWidth(18)) / 2, chaseY, 18);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(17), chaseY, 17);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(19), chaseY, 19);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 4 :
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(17), chaseY, 32);
				GameBase.sprites.placeSprite(12, (GameBase.screenWidth - GameBase.sprites.imageWidth(18)) / 2, chaseY, 32);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(19), chaseY, 11);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 5 :
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(17), chaseY, 32);
				GameBase.sprites.placeSprite(12, (GameBase.screenWidth - GameBase.sprites.imageWidth(18)) / 2, chaseY, 11);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(19), chaseY, 11);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 6 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 9);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 7 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 11);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(8), chaseY, 11);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(8), chaseY, 11);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 8 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 8);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 9 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 9);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(9), chaseY, 9);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(9), chaseY, 9);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 10 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 10);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 11 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 12);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(12), chaseY, 12);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(12), chaseY, 12);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 12 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 7);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(7), chaseY, 7);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(7), chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			default :
				break;
		}
	}

	/**
	 * Theme 1 chase lights, built the same way with 14 steps.
	 */
	private void advanceAlienLights()
	{
		chaseStep++;
		if (chaseStep > 13)
		{
			chaseStep = 0;
		}

		GameBase.sprites.setVisible(11, false);
		GameBase.sprites.setVisible(12, false);
		GameBase.sprites.setVisible(13, false);
		animTime = System.currentTimeMillis() + 3000;
		int centerX = reelOriginX + 24;
		centerX = centerX + (201 - GameBase.sprites.imageWidth(23)) / 2;

		switch (chaseStep)
		{
			case 0 :
				GameBase.sprites.placeSprite(11, chaseX, chaseY, 24);
				GameBase.sprites.setVisible(15, false); // Turn off overlay
				break;
			case 1 :
				GameBase.sprites.placeSprite(11, centerX, chaseY, 23);
				// Steps 1-4 show overlay rows 0-3, and steps 5-13 show rows 3-11, so steps 4 and 5
				// share row 3.
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 2 :
				GameBase.sprites.placeSprite(11, centerX, chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 3 :
				GameBase.sprites.placeSprite(11, centerX + GameBase.sprites.imageWidth(7) - GameBase.sprites.imageWidth(7) / 2, chaseY, 7);
				GameBase.sprites.placeSprite(12, centerX - GameBase.sprites.imageWidth(7) / 2, chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 4 :
				GameBase.sprites.placeSprite(11, centerX + GameBase.sprites.imageWidth(7), chaseY, 11);
				GameBase.sprites.placeSprite(12, centerX, chaseY, 32);
				GameBase.sprites.placeSprite(13, centerX - GameBase.sprites.imageWidth(7), chaseY, 32);
				GameBase.sprites.setFrame(15, 0, chaseStep - 1);
				break;
			case 5 :
				GameBase.sprites.placeSprite(11, centerX + GameBase.sprites.imageWidth(7), chaseY, 11);
				GameBase.sprites.placeSprite(12, centerX, chaseY, 11);
				GameBase.sprites.placeSprite(13, centerX - GameBase.sprites.imageWidth(32), chaseY, 32);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 6 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 9);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 7 :
				GameBase.sprites.placeSprite(11, centerX + GameBase.sprites.imageWidth(7), chaseY, 11);
				GameBase.sprites.placeSprite(12, centerX, chaseY, 11);
				GameBase.sprites.placeSprite(13, centerX - GameBase.sprites.imageWidth(7), chaseY, 11);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 8 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 8);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(8), chaseY, 8);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 9 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 9);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(9), chaseY, 9);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(9), chaseY, 9);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 10 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 10);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(10), chaseY, 10);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 11 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 12);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(12), chaseY, 12);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(12), chaseY, 12);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 12 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 7);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(12), chaseY, 7);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(7), chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			case 13 :
				GameBase.sprites.placeSprite(12, centerX, chaseY, 7);
				GameBase.sprites.placeSprite(11, GameBase.sprites.spriteX(12) - GameBase.sprites.imageWidth(12), chaseY, 7);
				GameBase.sprites.placeSprite(13, GameBase.sprites.spriteX(12) + GameBase.sprites.imageWidth(7), chaseY, 7);
				GameBase.sprites.setFrame(15, 0, chaseStep - 2);
				break;
			default :
				break;
		}
	}

	/**
	 * Also called by the menu and alerts so that a key pressed before they open is not acted on.
	 */
	private void clearKeyFlags()
	{
		lastKey = 0;
		leftKeyPressed = false;
		rightKeyPressed = false;
	}

	/**
	 * Captures the two soft-key codes. While setupMode is on, onKeyPressed stores raw keys in
	 * lastKey, and this loop takes the first key other than '#' as each code. '#' skips a key and
	 * leaves its code at 0.
	 */
	private void runSetupSequence()
	{
		setupMode = true; // with this mode, we hook the events and make
		// special cases happen at the onKeyPressed event.
		setupStep = 1;

		lastKey = 0;
		leftKeyCode = 0;
		rightKeyCode = 0;

		GameBase.screenMode = 4; // Setup mode.

		softKeyLeftLabel = "Select Left";
		softKeyRightLabel = "";

		while (leftKeyCode == 0)
		{
			// A left code left at 0 makes the next launch run setup again.
			if ((lastKey != Canvas.KEY_POUND) && (lastKey != 0))
			{
				leftKeyCode = lastKey;
			}
			if (lastKey == Canvas.KEY_POUND)
			{
				break;
			} // early bail outs.
			delay(100);
		}
		lastKey = 0;
		softKeyLeftLabel = "";
		softKeyRightLabel = "";

		// The pause keeps a bounce of the left key from being taken as the right code.
		delay(500);

		softKeyLeftLabel = "";
		softKeyRightLabel = "Select Right ";
		setupStep = 2;

		while (rightKeyCode == 0)
		{
			if ((lastKey != Canvas.KEY_POUND) && (lastKey != 0))
			{
				rightKeyCode = lastKey;
			}
			if (lastKey == Canvas.KEY_POUND)
			{
				break;
			} // early bail outs.
			delay(100);

		}

		softKeyLeftLabel = "";
		softKeyRightLabel = "";
		// Step 50 blanks the setup screen while the codes are saved.
		setupStep = 50;
		delay(100);

		softKeyLeftLabel = "";
		softKeyRightLabel = "";
		setupStep = 50;
		delay(100);

		saveState(true);

		setupStep = 0;
		lastKey = 0;
		setupMode = false;

		// Leaves the game paused. showTitleScreen unpauses it.
		GameBase.setPaused(true);
	}

	/**
	 * Pause menu, polled every 100 ms on the game thread. Key 1 shows help, 2 exits, 6 and 7 open
	 * the reset alerts, and the right soft key, 0 or '#' closes it. The soft-key labels are
	 * restored on close.
	 */
	private void showPauseMenu()
	{
		final String oldLeftLabel = softKeyLeftLabel;
		final String oldRightLabel = softKeyRightLabel;

		softKeyLeftLabel = "";
		softKeyRightLabel = "Cancel";

		boolean stayOpen;
		Runtime.getRuntime().gc();
		lastKey = 0;
		clearKeyFlags();
		stayOpen = true;

		// rightKeyPressed arrives because, with the menu up, onKeyPressed turns the right soft key
		// into that flag.
		while (stayOpen == true && rightKeyPressed == false
				&& lastKey != Canvas.KEY_NUM0
				&& lastKey != Canvas.KEY_POUND)
		{
			if (lastKey == Canvas.KEY_NUM1)
			{
				midlet.showHelp();
				lastKey = 0;
				clearKeyFlags();
			}
			if (lastKey == Canvas.KEY_NUM2)
			{
				// Exit
				stayOpen = false;

				// Save the state of data and close the game engine...
				stopRequested = true;
				saveState(true);
				// Exit the MIDlet here...
				if (GameBase.screenMode != 2)
				{
					// Outside play, exiting quits the app. In play, stopRequested ends the session
					// and run() returns to the title screen.
					midlet.quit();
				}
				lastKey = 0;
				clearKeyFlags();
			}
			// The alerts are shown over the canvas while this loop keeps polling. Their commands
			// reach onCommand with the canvas as listener.
			if (lastKey == Canvas.KEY_NUM6)
			{
				final Alert a = new Alert(
						"Reset Set Up",
						"Set up will be enabled and the game will exit. Restart the game to enter set up. Are you sure you want to do this?",
						null, AlertType.WARNING);
				a.setTimeout(Alert.FOREVER);
				a.addCommand(yesCommand);
				a.addCommand(noCommand);
				a.setCommandListener(GameBase.displayCanvas);
				Display.getDisplay(midlet).setCurrent(a);
				lastKey = 0;
				clearKeyFlags();
			}
			if (lastKey == Canvas.KEY_NUM7)
			{
				final Alert a = new Alert(
						"Reset Winnings",
						"This will set the Score back to the default. Are you sure you want to do this?",
						null, AlertType.WARNING);
				a.setTimeout(Alert.FOREVER);
				a.addCommand(yesResetCommand);
				a.addCommand(noCommand);
				a.setCommandListener(GameBase.displayCanvas);
				Display.getDisplay(midlet).setCurrent(a);
				lastKey = 0;
				clearKeyFlags();
			}

			delay(100);
		}

		lastKey = 0;
		clearKeyFlags();
		// Clearing menuRequested lets the play loop read keys again.
		menuRequested = false;
		softKeyLeftLabel = oldLeftLabel;
		softKeyRightLabel = oldRightLabel;
	}

	/**
	 * Draws s with glyphs from the Numbers.png strip. Each glyph clips a window at x and draws the
	 * strip shifted left by the glyph's offset, then x advances by the glyph's width. Characters
	 * not listed, such as a space, draw nothing and do not advance: "B 3" draws B at x and 3 at
	 * x+27.
	 */
	private void drawDigitString(final Graphics g, int x, final int y, final String s)
	{
		for (textIndex = 0; textIndex < s.length(); textIndex++)
		{
			textChar = s.charAt(textIndex);
			switch (textChar)
			{
				case 'X' :
					g.setClip(x, y, 57, 12);
					g.drawImage(numbersImage, x - 159, y, 0);
					x = x + 60;
					break;
				case 'B' :
					g.setClip(x, y, 23, 12);
					g.drawImage(numbersImage, x - 132, y, 0);
					x = x + 27;
					break;
				case '$' :
					g.setClip(x, y, 10, 12);
					g.drawImage(numbersImage, x, y, 0);
					x = x + 10;
					break;

				case '0' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 13, y, 0);
					x = x + 8;
					break;
				case '1' :
					g.setClip(x, y, 6, 12);
					g.drawImage(numbersImage, x - 26, y, 0);
					x = x + 6;
					break;
				case '2' :
					g.setClip(x, y, 9, 12);
					g.drawImage(numbersImage, x - 36, y, 0);
					x = x + 9;
					break;
				case '3' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 48, y, 0);
					x = x + 8;
					break;
				case '4' :
					g.setClip(x, y, 9, 12);
					g.drawImage(numbersImage, x - 60, y, 0);
					x = x + 9;
					break;
				case '5' :
					g.setClip(x, y, 9, 12);
					g.drawImage(numbersImage, x - 72, y, 0);
					x = x + 9;
					break;
				case '6' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 85, y, 0);
					x = x + 8;
					break;
				case '7' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 97, y, 0);
					x = x + 8;
					break;
				case '8' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 108, y, 0);
					x = x + 8;
					break;
				case '9' :
					g.setClip(x, y, 8, 12);
					g.drawImage(numbersImage, x - 121, y, 0);
					x = x + 8;
					break;
			}
		}
		// Resets the clip so later drawing is not cut to the last glyph.
		g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	}

	/**
	 * Width of s in strip glyphs. Keep these advances in step with drawDigitString, since the win
	 * total is centred with this width. Example: "$25" measures 10 + 9 + 9 = 28.
	 */
	private int measureDigitString(final String s)
	{
		int result = 0;
		for (textIndex = 0; textIndex < s.length(); textIndex++)
		{
			textChar = s.charAt(textIndex);
			switch (textChar)
			{
				case 'X' :
					result = result + 60;
					break;
				case 'B' :
					result = result + 27;
					break;
				case '$' :
					result = result + 10;
					break;
				case '0' :
					result = result + 8;
					break;
				case '1' :
					result = result + 6;
					break;
				case '2' :
					result = result + 9;
					break;
				case '3' :
					result = result + 8;
					break;
				case '4' :
					result = result + 9;
					break;
				case '5' :
					result = result + 9;
					break;
				case '6' :
					result = result + 8;
					break;
				case '7' :
					result = result + 8;
					break;
				case '8' :
					result = result + 8;
					break;
				case '9' :
					result = result + 8;
					break;
			}
		}
		return result;
	}

	// ============================================================
	// Load the data at this url into the memory of the cell phone.
	// ============================================================
	private static String fetchUrlText(final String url) throws IOException
	{
		// Fetches url with a GET and returns the body as text, or the status code as text when it
		// is not 200. The stream and the connection are closed in finally on every path.
		HttpConnection c = null;
		InputStream is = null;

		try
		{
			c = (HttpConnection) Connector.open(url);

			c.setRequestMethod("GET");
			c.setRequestProperty("User-Agent", "Lumen Blackjack");
			c.setRequestProperty("Accept", "text/plain");
			c.setRequestProperty("Content-Type", "text/xml");

			final int rc = c.getResponseCode();

			if (rc != HttpConnection.HTTP_OK)
			{
				return String.valueOf(rc);
			}

			is = c.openInputStream();

			// Get the ContentType
			c.getType();

			// With a known length, it reads into a buffer of that size until full or until read
			// returns -1.
			final int len = (int) c.getLength();
			String s;
			if (len > 0)
			{
				int actual = 0;
				int bytesread = 0;
				final byte[] data = new byte[len];
				while ((bytesread != len) && (actual != -1))
				{
					actual = is.read(data, bytesread, len - bytesread);
					bytesread += actual;
				}
				s = new String(data);
			}
			else
			{
				// With no length given, it reads one byte at a time until the end of the stream.
				s = "";
				int ch;
				while ((ch = is.read()) != -1)
				{
					s = s + ((char) ch);
				}
			}

			return s;

		}
		catch (final ClassCastException e)
		{
			throw new IllegalArgumentException("Not an HTTP URL");
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Succeeds only when the fetched text equals GameMIDlet.VersionNumber exactly. A failed fetch,
	 * or an error status, which fetchUrlText returns as text, also fails the check and sends run()
	 * to the upgrade alert.
	 */
	private boolean checkVersion()
	{
		checkingVersion = true;
		try
		{
			latestVersion = fetchUrlText("http://versions.publisher.example/ABSlotsG.php");
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			checkingVersion = false;
			return false;
		}

		// Do the upgrade version check here

		if (latestVersion.compareTo(GameMIDlet.VersionNumber) != 0)
		{
			checkingVersion = false;
			return false;
		}
		checkingVersion = false;
		return true;
	}

	/**
	 * Blocks on the upgrade alert until OK, then opens the download page and quits.
	 */
	private void showUpgradeRequired()
	{
		upgradeAcknowledged = false;
		okCommand = new Command("OK", Command.OK, 1);

		final Alert a = new Alert(
				"Upgrade Required!",
				"A new version of this game is available. Select OK to open your browser and download the newest version now. You can also upgrade by going to wap.publisher.example on your mobile phone or to www.mobile-publisher.example on your computer.",
				null, AlertType.ERROR);

		a.setTimeout(Alert.FOREVER);
		a.addCommand(okCommand);
		a.setCommandListener(GameBase.displayCanvas);
		Display.getDisplay(midlet).setCurrent(a);

		lastKey = 0;
		clearKeyFlags();

		// onCommand sets this flag when OK is chosen.
		while (!upgradeAcknowledged)
		{
			delay(100);
		}

		Display.getDisplay(midlet).setCurrent(GameBase.displayCanvas);

		try
		{
			midlet
					.platformRequest("http://wap.publisher.example/GamePages/Download/ABSlots/Auto.php");
		}
		catch (final ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}

		midlet.quit();
		stopRequested = true;
		delay(100);
	}

	// Show the advertising notice and wait for the player to accept or quit.
	private boolean showNoticeAndWaitAccept()
	{
		// onCommand sets the flag this loop polls every 10 ms. Accepting also saves noticeAccepted.
		acceptedTerms = false;
		quitRequested = false;
		final Alert a = new Alert(
				"Important Notice",
				"BY CHOOSING TO RUN THE SOFTWARE, YOU EXPRESSLY AGREE TO THE EULA AND THE PRIVACY STATEMENT, "
						+ "AND CONSENT TO AUTOMATICALLY RECEIVE ADVERTISEMENTS ON YOUR MOBILE DEVICE IN CONNECTION WITH YOUR "
						+ "RECEIPT OF THE SMAATO SERVICE. YOUR WIRELESS SERVICE PROVIDER IS LIKELY TO IMPOSE DATA CHARGES AND "
						+ "TAXES (WHICH MAY VARY SIGNIFICANTLY BASED ON YOUR DATA PLAN WITH THE CARRIER) TO DATA TRANSFERS WHEN "
						+ "YOU ACCESS THE SMAATO SERVICE ON YOUR MOBILE DEVICE, INCLUDING THE DOWNLOAD OF SOFTWARE, CONTENT, "
						+ "INFORMATION AND ADVERTISEMENTS FROM CLIENT OR A THIRD PARTY."
						+ "\n\n" + "Visit wap.publisher.example for more information." + "\n\n",
				null, AlertType.WARNING);

		a.setTimeout(Alert.FOREVER);
		a.addCommand(acceptCommand);
		a.addCommand(quitCommand);
		a.setCommandListener(GameBase.displayCanvas);
		Display.getDisplay(midlet).setCurrent(a);

		lastKey = 0;
		clearKeyFlags();

		while (!acceptedTerms && !quitRequested)
		{
			delay(10);
		}

		// Refusing returns false, and run() then quits without saving.
		if (acceptedTerms)
		{
			return true;
		}
		return false;
	}

	/**
	 * Paints the banner, or the splash ad image when no banner came back, over the whole screen.
	 * It draws nothing while downloading, before the first fetch in play, or during a bonus game.
	 */
	private void drawBanner(final Graphics g)
	{
		if (downloading || (!bannerReady && GameBase.screenMode == 2) || miniGameActive)
		{
			return;
		}

		g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		if (banner != null)
		{
			try
			{
				// Banner paint errors are swallowed, so the rest of paintScreen still draws.
				banner.paint(0, 0, GameBase.screenWidth, GameBase.screenHeight, g);
			}
			catch (final Exception ex)
			{

			}
		}
		else
		{
			if (splashImage != null)
			{
				g.drawImage(splashImage, (GameBase.screenWidth - splashImage.getWidth()) / 2, 0, 0);
			}
		}
		g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	}

	/**
	 * Fetches a new banner on the game thread, which blocks play until it returns, and sets the
	 * left soft-key label to match. An access refusal or an I/O failure quits the game; other
	 * failures leave no banner.
	 */
	private void loadBanner()
	{
		downloading = true;
		banner = null;
		// Unpaused so paintScreen keeps drawing "Downloading data..." during the fetch.
		GameBase.setPaused(false);
		try
		{
			banner = midlet.somaLibrary.getBanner(168L);
		}
		catch (final SynchronizationException e)
		{
			downloading = false;
			e.printStackTrace();
			if (e.getReason() == SynchronizationException.REASON_ACCESS_NOT_ALLOWED_BY_USER)
			{
				midlet.quit();
				stopRequested = true;
				exitRequested = true;
				return;
			}
			if (e.getReason() == SynchronizationException.REASON_IO)
			{
				midlet.quit();
				stopRequested = true;
				exitRequested = true;
				return;
			}
		}

		// Left soft key shows the banner's action, or the upgrade offer.
		if (banner != null)
		{
			// The left soft key then runs the banner's own command from onKeyPressed.
			softKeyLeftLabel = banner.getCommand().getLabel();
		}
		else
		{
			softKeyLeftLabel = "Upgrade Free";
		}

		// From here on, drawBanner paints on the play screen.
		bannerReady = true;
		downloading = false;
	}
}
