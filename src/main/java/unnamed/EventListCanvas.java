package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import todaylist.TodayList;

public final class EventListCanvas
	extends Canvas
	implements CommandListener {

	private static Image stopImage = null;
	private static int stopImageWidth = 0;
	private static Image backgroundImage = null;
	private int backgroundX = 0;
	private int backgroundY = 0;
	private int selectedIndex = -1;
	private int firstVisible = -1;
	private int lastVisible = -1;
	private int scrollOffset = 0;
	private int canvasHeight = 0;
	private int canvasWidth = 0;
	private AgendaItemView[] items = null;
	private TodayList app = null;
	private boolean placeholderShown = false;
	private boolean overflowing = false;
	private Font font = null;
	private int fontHeight = 0;
	private DateTimeFormatter formatter = null;
	private Settings settings;
	private boolean fullScreen = false;

	// Commands
	public Command exitCommand = null;
	public Command deleteCommand = null;
	public Command setCompletedCommand = null;
	public Command minimizeCommand = null;
	public Command backCommand = null;
	public Command standByCommand = null;
	public Command weekAheadCommand = null;
	public Command settingsCommand = null;
	public Command fullScreenCommand = null;

	private Display display = null;

	public EventListCanvas(TodayList app, Settings displaySettings)
		throws PaginationException {
		super();
		try {
			this.app = app;
			settings = displaySettings;
			display = Display.getDisplay(this.app);
			setCommandListener(this);
			addCommand(getMinimizeCommand());
			addCommand(getWeekAheadCommand());
			addCommand(getSetCompletedCommand());
			addCommand(getDeleteCommand());
			addCommand(getFullScreenCommand());
			addCommand(getSettingsCommand());
			addCommand(getExitCommand());
			updateFont(settings);
			AgendaItemView.loadIcons();
			updateBackground(settings);
		}
		catch (Exception e) {
			// Any failure during setup, including a background load error, reaches the caller as a
			// PaginationException.
			throw new PaginationException(e.getMessage());
		}
	}

	/**
	 * Loaded once and shared by all instances; if loading fails it stays null and is tried again
	 * on the next paint, with width 0.
	 */
	private Image loadStopImage() {
		if (stopImage == null) {
			try {
				stopImage = Image.createImage("/stop.png");
				stopImageWidth = stopImage.getWidth();
			}
			catch (IOException e) {
			}
		}
		return stopImage;
	}

	// Get date formatter
	private DateTimeFormatter getFormatter() {
		if (formatter == null) {
			formatter = new DateTimeFormatter(settings);
		}
		return formatter;
	}

	// Returns two element array with viewport width and height, querying
	// Sony Ericsson extension if can find a match in the lookup table.
	public final int[] getViewportSize() {
		int viewportSize[] = new int[2];
		viewportSize[0] = canvasWidth;
		viewportSize[1] = canvasHeight;
		if (settings.hasSonyEricssonApi) {
			// The last row whose column 0 equals the canvas height sets the height; with no match
			// the canvas height is kept.
			for (int i = 0; i < Settings.sizeTable.length; i++) {
				if (Settings.sizeTable[i][0] == canvasHeight) {
					viewportSize[1] = Settings.sizeTable[i][1];
				}
			}
		}
		return viewportSize;
	}

	/**
	 * Loads background image from file system
	 */
	private Image loadBackground()
		throws IOException {
		// backgroundType 1 uses a bundled resource; any other non-zero type reads the file at
		// imagePath.
		if (settings.backgroundType == 1) {
			return Image.createImage("/xp9.jpg");
		}
		else {
			Image backgroundImage = null;
			FileConnection fc = null;
			InputStream in = null;
			try {
				fc = (FileConnection) Connector.open(settings.imagePath,
					Connector.READ);
				if (!fc.exists()) {
					fc.close();
					throw new IOException(
						"Error reading image file. "
						+ "Either it doesn't exist or is "
						+ "not in the right format. "
						+ "Reverting to no background.");
				}
				else {
					// A directory path yields no image and null is returned without an error.
					if (!fc.isDirectory()) {
						in = fc.openInputStream();
						backgroundImage = Image.createImage(in);
						in.close();
					}
				}
				fc.close();
				return backgroundImage;
			}
			catch (IOException e) {
				if (fc != null) {
					fc.close();
				}
				if (in != null) {
					in.close();
				}
				throw new IOException(
					"Error reading image file. Either it doesn't exist "
					+ "or is not in the right format. "
					+ "Reverting to no background.");
			}
			catch (OutOfMemoryError e) {
				if (fc != null) {
					fc.close();
				}
				if (in != null) {
					in.close();
				}
				throw new IOException(
					"Image is too large to fit in memory. "
					+ "Please resize it to fit in display. "
					+ "Reverting to no background.");
			}
		}
	}

	private void updateBackground(Settings displaySettings)
		throws PaginationException {
		try {
			// no background for this color scheme
			if (displaySettings.backgroundType == 0) {
				backgroundImage = null;
				return;
			}
			// consumeBackgroundChange runs on every call past the type check, so a pending change is
			// used up here even when the image is loaded anyway.
			boolean imageChanged = displaySettings.consumeBackgroundChange();
			if ((backgroundImage == null) || (imageChanged == true)) {
				backgroundImage = loadBackground();
			}
			// Before the first size is known only the image is loaded; sizeChanged calls this
			// again to place it. A folder path loads no image, and there is nothing to place.
			if ((canvasWidth == 0) || (backgroundImage == null)) {
				return;
			}
			backgroundX = 0;
			backgroundY = 0;
			int bgWidth = canvasWidth;
			int bgHeight = canvasHeight;
			int imageHeight = backgroundImage.getHeight();
			int imageWidth = backgroundImage.getWidth();
			// Only with the Sony Ericsson API is the image moved; otherwise it stays at the top
			// left.
			if (displaySettings.hasSonyEricssonApi) {
				// compare image and viewport size, adjust image position
				if (imageHeight > canvasHeight) {
					// image is larger than viewport
					for (int i = 0; i < Settings.sizeTable.length; i++) {
						// Rows of sizeTable are matched on column 0 against the canvas height;
						// column 1 is the viewport height and column 2 the vertical offset. The
						// last matching row wins.
						if (Settings.sizeTable[i][0] == canvasHeight) {
							// add viewport offset to
							// center viewport vertically
							backgroundY = 0
								- Settings.sizeTable[i][2];
							// set viewport height
							bgHeight = Settings.sizeTable[i][1];
						}
					}
				}
				// check image size as well
				if (imageHeight > bgHeight) {
					// image is larger than viewport
					backgroundY =
						0 - ((imageHeight - canvasHeight) / 2);
				}
				// check if image width is larger than canvas width
				if (imageWidth > bgWidth) {
					//  image is larger than canvas
					backgroundX =
						0 - ((imageWidth - canvasWidth) / 2);
				}
			}
		}
		catch (IOException ex) {
			// On failure the background is dropped and the app is told before the error goes up.
			backgroundImage = null;
			app.backgroundLoadError();
			throw new PaginationException(ex.getMessage());
		}
	}

	/**
	 * Updates canvas size
	 */
	public final void updateSize() {
		canvasHeight = getHeight();
		canvasWidth = getWidth();
	}

	/**
	 * Creates and returns exit command
	 * @return exit command
	 */
	private Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.HELP, 7);
		}
		return exitCommand;
	}

	/**
	 * Get delete command
	 */
	private Command getDeleteCommand() {
		if (deleteCommand == null) {
			deleteCommand = new Command("Delete", Command.HELP, 2);
		}
		return deleteCommand;
	}

	private Command getFullScreenCommand() {
		if (fullScreenCommand == null) {
			fullScreenCommand = new Command("Toggle full screen",
				Command.HELP, 5);
		}
		return fullScreenCommand;
	}

	/**
	 * Get week ahead command
	 */
	private Command getWeekAheadCommand() {
		if (weekAheadCommand == null) {
			weekAheadCommand = new Command("Week Ahead", Command.HELP, 4);
		}
		return weekAheadCommand;
	}

	/**
	 * Gets set completed command
	 */
	private Command getSetCompletedCommand() {
		if (setCompletedCommand == null) {
			setCompletedCommand = new Command(
				"Set Completed", Command.HELP, 3);
		}
		return setCompletedCommand;
	}

	/**
	 * Gets settings command
	 */
	private Command getSettingsCommand() {
		if (settingsCommand == null) {
			settingsCommand = new Command("Settings", Command.HELP, 6);
		}
		return settingsCommand;
	}

	/**
	 * Gets minimize command
	 */
	private Command getMinimizeCommand() {
		if (minimizeCommand == null) {
			minimizeCommand = new Command("Minimize", Command.BACK, 1);
		}
		return minimizeCommand;
	}

	/**
	 * Gets back navigation command
	 */
	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	/**
	 * Gets stand by command
	 */
	private Command getStandByCommand() {
		if (standByCommand == null) {
			standByCommand = new Command("Stand by", Command.BACK, 1);
		}
		return standByCommand;
	}

	/**
	 * Called when command is selected
	 * @param cmd Command selected
	 */
	public final void commandAction(Command cmd, Displayable dsp) {
		if (dsp == this) {
			// Exit application command
			if (cmd == exitCommand) {
				app.exit();
			}
			// Show settings dialog
			else if (cmd == settingsCommand) {
				app.showSettings();
			}
			// Delete this event
			else if (cmd == deleteCommand) {
				// if stand by mode is active
				if (selectedIndex != -1) {
					if (items != null) {
						app.delete(items[selectedIndex].entry);
					}
				}
			}
			// Set selected item completed
			else if (cmd == setCompletedCommand) {
				if (selectedIndex != -1) {
					if (items != null) {
						app.taskCompleted(items[selectedIndex].entry);
					}
				}
			}
			// Minimize application
			else if (cmd == minimizeCommand) {
				// deactivate stand by mode
				if (selectedIndex != -1) {
					if (items != null) {
						items[selectedIndex].selected = false;
					}
					selectedIndex = -1;
					firstVisible = 0;
					layoutItems(true);
					repaint();
				}
				// disable full screen
				if (settings.hasSonyEricssonApi) {
					if (fullScreen == true) {
						fullScreen = false;
						setFullScreenMode(fullScreen);
					}
				}
				app.minimize();
			}
			// back to week view
			else if (cmd == backCommand) {
				// deactivate stand by mode
				if (selectedIndex != -1) {
					if (items != null) {
						items[selectedIndex].selected = false;
					}
					selectedIndex = -1;
					firstVisible = 0;
					layoutItems(true);
				}
				app.hideWeekAhead();
			}
			// stand by mode
			else if (cmd == standByCommand) {
				// deactivate stand by mode
				if (selectedIndex != -1) {
					if (items != null) {
						items[selectedIndex].selected = false;
					}
					selectedIndex = -1;
					firstVisible = 0;
					layoutItems(true);
				}
				app.changeBrowsingMode(false);
				setStandByMode(false);
				repaint();
			}
			// Toggle fullscreen mode
			else if (cmd == fullScreenCommand) {
				fullScreen = !fullScreen;
				setFullScreenMode(fullScreen);
			}
			// Show week ahead
			else if (cmd == weekAheadCommand) {
				app.showWeekAhead();
			}
		}
	}

	// Handle size change event: readjust size in pixels of component and repaint
	public final void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
		try {
			updateBackground(settings);
		}
		catch (PaginationException ex) {
			// Ignore
		}
		layoutItems(true);
		repaint();
	}

	private void updateFont(Settings displaySettings) {
		font = Font.getFont(Settings.fontFaces[displaySettings.faceIndex],
			Settings.styleIds[displaySettings.styleIndex],
			Settings.fontSizes[displaySettings.sizeIndex]);
		fontHeight = font.getHeight();
	}

	// Key pressed event handler: hard buttons / d-pad
	// int keyCode : constant that identifies the key that caused the action
	public final void keyPressed(int keyCode) {
		// Get game action (navigation)
		int gameAction = getGameAction(keyCode);
		if (items == null) {
			return;
		}
		if (items.length < 1) {
			// no events on display
			return;
		}
		if (items.length == 1) {
			// only show event
			if (placeholderShown) {
				// place holder is only item event
				return;
			}
		}
		// by default navigation starts at first event, except if
		// placeholder is shown as first item
		int selectionMin = 0;
		// The placeholder at index 0 can never be selected.
		if (placeholderShown) {
			selectionMin = 1;
		}
		// if item selection is not active
		if (selectedIndex == -1) {
			if ((gameAction == Canvas.DOWN)
				|| (gameAction == Canvas.UP)
				|| (gameAction == Canvas.FIRE)) {
				app.changeBrowsingMode(true);
				selectedIndex = selectionMin;
				items[selectedIndex].selected = true;
				setStandByMode(true);
				repaint();
			}
		}
		else {
			if (gameAction == DOWN) {
				if (selectedIndex < (items.length - 1)) {
					items[selectedIndex].selected = false;
					selectedIndex++;
					items[selectedIndex].selected = true;
					// selected item out of bounds
					if ((selectedIndex >= lastVisible)
						&& (overflowing == true)) {
						lastVisible = selectedIndex;
						// repage
						layoutItems(false);
					}
					repaint();
				}
			}
			else if (gameAction == UP) {
				if (selectedIndex > selectionMin) {
					items[selectedIndex].selected = false;
					selectedIndex--;
					items[selectedIndex].selected = true;
					if (selectedIndex <= firstVisible) {
						// Moving up to the first record while a placeholder exists scrolls to 0 so
						// the placeholder stays on screen.
						if ((placeholderShown == true)
							&& (selectedIndex == 1)) {
							firstVisible = 0;
						}
						else {
							firstVisible = selectedIndex;
						}
						layoutItems(true);
					}
					repaint();
				}
			}
			else if (keyCode == -8) {
				// delete command fired with backspace key
				app.delete(items[selectedIndex].entry);
			}
			else if ((gameAction == FIRE) || (keyCode == '3')) {
				// show event details
				app.showEventDetails(items[selectedIndex].entry);
			}
		}
	}

	// Key repeated event handler: hard buttons / d-pad
	// key constant that identifies the key that caused the action
	public final void keyRepeated(int keyCode) {
		// Get game action (navigation)
		int gameAction = getGameAction(keyCode);
		// Only UP and DOWN repeat; holding FIRE or the delete key does not trigger its action
		// again.
		if ((gameAction == Canvas.DOWN)
			|| (gameAction == Canvas.UP)) {
			keyPressed(keyCode);
		}
	}

	/**
	 * Updates item header using current time and formatting options.
	 */
	private void updateItemText(long currentTime,
		AgendaItemView item) {
		getFormatter().setTime(currentTime);
		String dateStr = null;
		String timeStr = null;
		String weekStr = null;
		if (settings.todayShowDate) {
			dateStr = getFormatter().formatDate(settings.todayShowDay);
		}
		else if (settings.todayShowDay) {
			dateStr = getFormatter().getDayName();
		}
		if (settings.todayShowTime) {
			timeStr = getFormatter().formatTime();
		}
		if (settings.showWeekNumber) {
			weekStr = getFormatter().getWeekNumber();
		}
		// Fields whose setting is off are passed as null.
		item.setData(dateStr, timeStr, weekStr, true);
	}

	/**
	 * Sets events linked list to be displayed
	 * @param evtList
	 * @throws PaginationException
	 */
	public final void setEvents(PimRecord evtList, int length,
		Settings displaySettings)
		throws PaginationException {
		updateBackground(displaySettings);
		updateFont(displaySettings);
		placeholderShown = false;
		// current timestamp
		long start = System.currentTimeMillis();
		// start of tomorrow
		long end = app.getTodayStart(start) + TodayList.TWENTY_FOUR_HOURS;
		StringBuffer buffTemp = new StringBuffer();
		//to iterate through items
		PimRecord iterator = evtList;
		// Empty event list
		items = new AgendaItemView[length];
		selectedIndex = -1;
		// items always ends up with at least one entry: an empty list gets a lone placeholder, so
		// refreshTime can write to items[0].
		if (length > 0) {
			// A placeholder goes first when nothing falls before tomorrow; e.g. length 3 with the
			// first record tomorrow gives 4 items, items[0] the placeholder and items[1..3] the
			// records.
			if (evtList.timestamp >= end) {
				// First event is after tomorrow / today has no upcoming events
				placeholderShown = true;
				items = new AgendaItemView[length + 1];
			}
			else {
				items = new AgendaItemView[length];
			}
		}
		else {
			placeholderShown = true;
			items = new AgendaItemView[1];
		}
		// Starts empty so the first real header always counts as a change and opens a group.
		String prevHeader = "";
		String header = null;
		for (int i = 0; i < items.length; i++) {
			AgendaItemView item = null;
			// placeholder inserted before first item
			if ((i == 0) && (placeholderShown == true)) {
				item = new AgendaItemView("No upcoming events",
					getWidth(), display, -1,
					displaySettings, null);
				item.highlighted = true;
				// generate header text
				getFormatter().setTime(start);
				header = getFormatter().formatDate(
					displaySettings.todayShowDay);
				items[i] = item;
			}
			else if (iterator.type == 1) {
				getFormatter().setTime(iterator.endTime);
				String endStr = getFormatter().formatTime();
				// retrieve time for start
				getFormatter().setTime(iterator.timestamp);
				String startStr = getFormatter().formatTime();
				header = getFormatter().formatDate(true);
				buffTemp.append(startStr);
				// Zero-length entries show a single time instead of a range.
				if (iterator.timestamp != iterator.endTime) {
					buffTemp.append('-');
					buffTemp.append(endStr);
				}
				buffTemp.append(' ');
				buffTemp.append(iterator.title);
				item = new AgendaItemView(buffTemp.toString(),
					getWidth(), display, 0,
					displaySettings, iterator);
				// A started event that is still running gets the completed flag; one already ended
				// is highlighted.
				if (iterator.timestamp <= start) {
					// event has started
					if (iterator.endTime >= start) {
						item.completed = true;
					}
					else {
						item.highlighted = true;
					}
				}
				items[i] = item;
			}
			else {
				if (iterator.overdue == false) {
					// get date/time text for ToDo
					getFormatter().setTime(iterator.timestamp);
					String dateStr = getFormatter().formatTime();
					header = getFormatter().formatDate(true);
					buffTemp.append(dateStr);
					buffTemp.append(' ');
				}
				else {
					header = "Overdue tasks";
				}
				buffTemp.append(iterator.title);
				item = new AgendaItemView(buffTemp.toString(),
					getWidth(), display, 1,
					displaySettings, iterator);
				if (iterator.timestamp <= start) {
					// task is overdue
					item.highlighted = true;
				}
				items[i] = item;
			}
			if ((i == 0) && (placeholderShown == true)) {
				updateItemText(start, item);
			}
			else {
				// header changed: start a new group
				if (prevHeader.compareTo(header) != 0) {
					if (i == 0) {
						updateItemText(start, item);
					}
					else {
						item.setTitle(header + ':', false);
						if ((displaySettings.showWeekNumber)
							&& (iterator.overdue == false)) {
							item.detailText = getFormatter().getWeekNumber();
						}
					}
				}
			}
			prevHeader = header;
			// The buffer is shared by all iterations and must be emptied here, or each item's text
			// would carry the previous ones.
			buffTemp.delete(0, buffTemp.length());
			// The placeholder slot has no record behind it, so the iterator is not advanced for it
			// and the next pass still reads the first record.
			if ((i != 0) || (placeholderShown == false)) {
				// link to next record
				iterator = iterator.linked;
			}
		}
		//  invalidate layout and repaint if component is not null
		if (items.length > 0) {
			firstVisible = 0;
			layoutItems(true);
		}
		repaint();
	}

	/**
	 * Layout items
	 * @param fromTop
	 */
	private void layoutItems(boolean fromTop) {
		if (items == null) {
			return;
		}
		if (firstVisible == -1) {
			return;
		}
		// Lays out downwards from firstVisible and counts a partly visible last item; e.g.
		// canvasHeight 100, standbyOffset 10, heights 40 each: 50, 90, 130, so lastVisible is
		// firstVisible + 2 and overflowing is true.
		if (fromTop == true) {
			// internal var to store current addidion height
			int currentHeight = 0;
			// for loop index
			int i;
			// addition for each loop iteration
			int loopInc;
			// lay available items
			if ((selectedIndex == -1) || (overflowing == false)) {
				currentHeight = settings.standbyOffset;
			}
			scrollOffset = currentHeight;
			overflowing = false;
			// starts from first visible
			for (i = firstVisible; i < items.length; i++) {
				// if within bounds
				if (currentHeight < canvasHeight) {
					// add current item height to total
					loopInc = items[i].itemHeight;
					currentHeight += loopInc;
					if (currentHeight >= canvasHeight) {
						overflowing = true;
					}
				}
				else {
					break;
				}
			}
			// keep reference to last item
			lastVisible = i - 1;
		}
		else {
			// page from current position to beginning of list
			// get maximum value for items on canvas
			int available = canvasHeight - 1;
			// id of last visible item
			int selected = lastVisible;
			while (available >= 0) {
				available = available - items[selected].itemHeight;
				selected--;
				if (selected < 0) {
					break;
				}
			}
			scrollOffset = available;
			firstVisible = selected + 1;
		}
	}

	/**
	 * show screen
	 */
	public final void show() {
		Display.getDisplay(app).setCurrent(this);
	}

	/**
	 * Paint items
	 */
	public final void paint(Graphics g) {
		//  var to store current y position
		int currentY = scrollOffset;
		// retrieve background color config from parent
		// object and set it on the back buffer
		int cbgr = display.getColor(Display.COLOR_BACKGROUND);
		// Size is read again on every paint so drawing follows the current canvas.
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		g.setColor(cbgr);
		// fill background rectangle
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		//check if background image is set
		if (backgroundImage != null) {
			//go top left
			g.drawImage(backgroundImage, backgroundX, backgroundY,
				Graphics.LEFT | Graphics.TOP);
		}
		if ((items != null) && (firstVisible != -1)) {
			// draw each item that is in view
			for (int i = firstVisible; i <= lastVisible; i++) {
				// draw item
				items[i].paint(g, 0, currentY);
				currentY += items[i].itemHeight;
			}
		}
		// stand by mode is ON, draw stop icon
		if (selectedIndex != -1) {
			// Drawn at the right edge with a 5 pixel margin, one font height from the top.
			g.drawImage(loadStopImage(), canvasWidth
				- stopImageWidth - 5, fontHeight, Graphics.LEFT
				| Graphics.TOP);
		}
	}

	public final void setBackMode(boolean backMode) {
		if (backMode == true) {
			removeCommand(getMinimizeCommand());
			addCommand(getBackCommand());
		}
		else {
			removeCommand(getBackCommand());
			addCommand(getMinimizeCommand());
			// Nulling backCommand is what makes setStandByMode restore Minimize instead of Back.
			backCommand = null;
		}
	}

	/**
	 * Whether backCommand is null tells which of Back or Minimize is on screen, so the right one
	 * is removed and restored.
	 */
	public final void setStandByMode(boolean standByMode) {
		if (standByMode == true) {
			if (backCommand == null) {
				removeCommand(getMinimizeCommand());
			}
			else {
				removeCommand(getBackCommand());
			}
			addCommand(getStandByCommand());
		}
		else {
			removeCommand(getStandByCommand());
			if (backCommand == null) {
				addCommand(getMinimizeCommand());
			}
			else {
				addCommand(getBackCommand());
			}
			// Dropped so the next stand-by entry creates a new command.
			standByCommand = null;
		}
	}

	public final void refreshTime() {
		getFormatter().setTime(System.currentTimeMillis());
		String timeString = getFormatter().formatTime();
		if (items != null) {
			items[0].dateText = timeString;
		}
		repaint();
	}
}
