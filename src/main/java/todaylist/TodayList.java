/*
 * Shows upcoming calendar events and tasks, read through the JSR-75 PIM API, as a sorted list on
 * an EventListCanvas, with settings screens, an item details screen, delete and complete actions,
 * and a trial and registration check. collectItems opens each event list and to-do list, expands
 * repeating events through computeOccurrences and atTimeOfDay, and passes records to addItem,
 * which keeps one linked list sorted by timestamp. reloadItems hands that list to the view and
 * closes the PIM lists. A per-minute Timer and a week-ahead thread also call reloadItems, which is
 * synchronized; all of them share the date and calendar scratch fields with the other date
 * helpers. Settings are kept in the first record of a record store, written and read through
 * paired open and close stream helpers. Screens are built lazily and dropped on close, and
 * commandAction routes each screen's commands.
 */
package todaylist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;
import javax.microedition.rms.RecordStore;

import unnamed.PaginationException;
import unnamed.EventDetailsScreen;
import unnamed.EventListCanvas;
import unnamed.PimRecord;
import unnamed.Settings;

public class TodayList extends MIDlet implements CommandListener {
  
  /**
   * Milliseconds in a day (24 × 60 × 60 × 1000) and in a week (7 days). Day steps in
   * computeOccurrences ignore summer time changes, which atTimeOfDay corrects afterwards.
   */
  public static final long TWENTY_FOUR_HOURS = 86400000L;
  public static final long ONE_WEEK = 604800000L;
  /**
   * Sentinels in computeOccurrences meaning that a rule has no END date or no COUNT.
   */
  public static final long MAX_TIME = Long.MAX_VALUE;
  public static final int MAX_INT = Integer.MAX_VALUE;
  
  /**
   * Positions of the options in displayOptionsGroup; they must follow the order of its strings.
   */
  public static final int OVERDUE_INDEX = 0;
  public static final int SHOW_PASSED_EVENTS_INDEX = 1;
  public static final int SHOW_WEEK_NUMBER_INDEX = 2;
  public static final int WRAP_TEXT_INDEX = 3;
  
  /**
   * Positions of the options in todayFormatGroup.
   */
  public static final int TODAY_SHOW_DAY_INDEX = 0;
  public static final int TODAY_SHOW_DATE_INDEX = 1;
  public static final int TODAY_SHOW_TIME_INDEX = 2;
  
  /**
   * Positions of the options in timeOptionsGroup.
   */
  public static final int TWENTY_FOUR_HOUR_CLOCK = 0;
  public static final int SHOW_YEAR = 1;
  public static final int TWO_DIGIT_YEAR = 2;
  public static final int DIGIT_MONTH = 3;  
 
  /**
   * Created once by scheduleRefresh and never replaced; refreshScheduled decides whether a tick
   * reloads the items.
   */
  private Timer refreshTimer = null;
  
  private PIM pim = null; 
  private EventList eventList = null;
  private ToDoList toDoList = null;
  
  /**
   * Buffer shared between openDataOutput and closeDataOutput. A write must be closed before
   * another is opened, because a second open replaces the buffer.
   */
  private static ByteArrayOutputStream outputBuffer = null;
    
  public static final String PROPERTIES_FILE = "TodayList.ini";
  
  private Settings settings = new Settings();
  /**
   * Head of the singly linked list built by addItem, sorted by timestamp; itemCount counts its
   * records.
   */
  private PimRecord items = null;    
  private int itemCount = 0;
  
  /**
   * Result buffer of computeOccurrences, reused on every call. Slot 0 holds the count and
   * instances follow from slot 1, so a caller must read it before the next call. It has room for
   * 100 instances.
   */
  private long[] occurrences = new long[101];
  /**
   * First-week instance times for the weekly case, one entry per matching weekday.
   */
  private long[] weekOccurrences = new long[7];
  
  /**
   * Scratch date and calendar shared by getTodayStart, computeOccurrences and atTimeOfDay; each
   * call overwrites them. The calendar is created in startApp.
   */
  private Calendar calendar = null;
  private Date date = new Date();
  
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday.
   */
  private static final int[] weekdayMasks = { RepeatRule.SUNDAY, RepeatRule.MONDAY, RepeatRule.TUESDAY, RepeatRule.WEDNESDAY,
    RepeatRule.THURSDAY, RepeatRule.FRIDAY, RepeatRule.SATURDAY };
  
  private EventListCanvas todayView = null;
  private EventDetailsScreen detailsWindow = null; 
  /**
   * Chooses what returnToMain shows: the list when true, the details screen when false.
   */
  private boolean mainViewActive = true;
  
  /**
   * 0 means nothing pending, 1 delete, 2 mark completed. delete or taskCompleted sets it, and
   * confirmAction carries it out.
   */
  private int pendingAction = 0;
  /**
   * When true, a timer tick reloads the items; when false, a tick only redraws the clock, and only
   * if todayShowTime is set.
   */
  private boolean refreshScheduled = false;
  /**
   * Read when the error alert's Ok is pressed, to either exit the MIDlet or return to the current
   * screen.
   */
  private boolean exitAfterError = false;
  
  public PimRecord selectedItem = null;
  
  /**
   * Set by the close methods of the settings forms when a value changed; leaveSettings saves and
   * reloads only then.
   */
  public boolean settingsChanged = false;
  
  /**
   * Read by collectItems, which then covers eight days instead of showDays.
   */
  public boolean weekAheadMode = false; // true if week-ahead is enabled
  /**
   * While set, refresh is paused; reloadItems and minimize clear it and take the view out of
   * stand-by mode.
   */
  public boolean browsingMode = false;
    
  public Form displaySettingsForm;  
  
  public Command displaySaveCommand;
  
  public Command displayBackCommand;
  
  public ChoiceGroup fontStyleGroup;
  
  public ChoiceGroup fontSizeGroup;
  
  public TextField showDaysField;
  
  public ChoiceGroup displayOptionsGroup;
  
  public Alert confirmAlert; 
  
  public Command confirmOkCommand;
  
  public Command confirmCancelCommand;
  
  public TextField nextDayDelayField;
  
  public List settingsList;
  
  public Command settingsBackCommand;
  
  public Form dateTimeForm;
  
  public ChoiceGroup dateFormatGroup;
  
  public TextField dateSeparatorField;
  
  public ChoiceGroup timeOptionsGroup;
  
  public Command dateTimeSaveCommand;
  
  public Command dateTimeBackCommand;
  
  public TextField timeSeparatorField;
  
  public TextField standbyOffsetField; 
  
  public ChoiceGroup backgroundGroup;
  
  public TextField backgroundPathField;

  public ChoiceGroup todayFormatGroup;

  public Alert errorAlert;
  
  public Form aboutForm;
  
  public StringItem aboutText;
  
  public TextField registrationField;
  
  public Command aboutOkCommand;
  
  public Command aboutBackCommand;
  
  public Command errorOkCommand;

  /**
   * Routes commands by the screen that raised them. Back buttons pass cancel true to the close
   * methods, and Save or Ok pass false. On the settings list the selected index follows the order
   * of its strings: 0 display, 1 date/time, 2 about.
   */
  public void commandAction(Command command, Displayable d) {
    if(d == aboutForm) {
      if(command == aboutBackCommand) {
        finishRegistration(true);
      } else if(command == aboutOkCommand) {
        finishRegistration(false);
      }
    } else if(d == confirmAlert) {
      if(command == confirmCancelCommand) {
        confirmAction(false);
      } else if(command == confirmOkCommand) {
        confirmAction(true);
      }
    } else if(d == dateTimeForm) {
      if(command == dateTimeBackCommand) {
        closeDateTimeSettings(true);
      } else if(command == dateTimeSaveCommand) {
        closeDateTimeSettings(false);
      }
    } else if(d == displaySettingsForm) {
      if(command == displayBackCommand) {
        closeDisplaySettings(true);
      } else if(command == displaySaveCommand) {
        closeDisplaySettings(false);
      }
    } else if(d == errorAlert) {
      if(command == errorOkCommand) {
        if(exitAfterError) {
            exit();
        } else {
            returnToMain();
        }
      }
    } else if(d == settingsList) {
      if(command == settingsBackCommand) {
        leaveSettings();
      } else if(command == List.SELECT_COMMAND) {
        switch(getSettingsList().getSelectedIndex()) {
          case 0:
            openDisplaySettings();
            break;
                    
          case 1:
            showDateTimeSettings();
            break;
          
          case 2:
            showAbout();
            break;
        }
      }
    }
  }

  /**
   * Built once and cached. closeDisplaySettings drops the form and its items, so the next opening
   * starts from fresh items that loadDisplayFields fills.
   */
  private Form getDisplaySettingsForm() {
    if (displaySettingsForm == null) {
      displaySettingsForm = new Form("Display Settings", new Item[] {
        getShowDaysField(),
        getNextDayDelayField(),
        getDisplayOptionsGroup(),
        getTodayFormatGroup(),
        getFontSizeGroup(),
        getFontStyleGroup(),
        getBackgroundGroup(),
        getBackgroundPathField(),
        getStandbyOffsetField() });
      displaySettingsForm.addCommand(getDisplaySaveCommand());
      displaySettingsForm.addCommand(getDisplayBackCommand());
      displaySettingsForm.setCommandListener(this);
    }
    return displaySettingsForm;
  }
  
  private Command getDisplaySaveCommand() {
    if (displaySaveCommand == null) {
      displaySaveCommand = new Command("Save", Command.OK, 1);
    }
    return displaySaveCommand;
  }
  
  private Command getDisplayBackCommand() {
    if (displayBackCommand == null) {
      displayBackCommand = new Command("Back", Command.BACK, 1);
    }
    return displayBackCommand;
  }
  
  private ChoiceGroup getFontStyleGroup() {
    if (fontStyleGroup == null) {
      // Created empty. loadDisplayFields appends the names from Settings.styleNames each time the
      // form opens, which relies on the group being discarded on close so the names are not
      // appended twice.
      fontStyleGroup = new ChoiceGroup("Font Style", ChoiceGroup.EXCLUSIVE, new String[] {  }, new Image[] {  });
      fontStyleGroup.setSelectedFlags(new boolean[] {  });
    }
    return fontStyleGroup;
  }
  
  private ChoiceGroup getFontSizeGroup() {
    if (fontSizeGroup == null) {
      // Filled with Settings.sizeNames by loadDisplayFields, in the same way as the style group.
      fontSizeGroup = new ChoiceGroup("Font Size", ChoiceGroup.EXCLUSIVE, new String[] {  }, new Image[] {  });
      fontSizeGroup.setSelectedFlags(new boolean[] {  });
    }
    return fontSizeGroup;
  }
  
  private TextField getShowDaysField() {
    if (showDaysField == null) {
      // Two digits wide, so at most 99 days can be entered.
      showDaysField = new TextField("Show days", "", 2, TextField.NUMERIC);
    }
    return showDaysField;
  }
  
  private ChoiceGroup getDisplayOptionsGroup() {
    if (displayOptionsGroup == null) {
      displayOptionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "Show overdue tasks", "Show passed events", "Show week number", "Wrap text" }, new Image[] { null, null, null, null });
      displayOptionsGroup.setSelectedFlags(new boolean[] { false, false, false, false });
    }
    return displayOptionsGroup;
  }
  
  private Alert getConfirmAlert() {
    if (confirmAlert == null) {
      // FOREVER keeps the alert up until Ok or Cancel is chosen; confirmAction discards it
      // afterwards.
      confirmAlert = new Alert("Confirm", null, null, AlertType.CONFIRMATION);
      confirmAlert.addCommand(getConfirmOkCommand());
      confirmAlert.addCommand(getConfirmCancelCommand());
      confirmAlert.setCommandListener(this);
      confirmAlert.setTimeout(Alert.FOREVER);
    }
    return confirmAlert;
  }
  
  private Command getConfirmOkCommand() {
    if (confirmOkCommand == null) {
      confirmOkCommand = new Command("Ok", Command.OK, 1);
    }
    return confirmOkCommand;
  }
  
  private Command getConfirmCancelCommand() {
    if (confirmCancelCommand == null) {
      confirmCancelCommand = new Command("Cancel", Command.BACK, 1);
    }
    return confirmCancelCommand;
  }
  
  private TextField getNextDayDelayField() {
    if (nextDayDelayField == null) {
      // closeDisplaySettings keeps a new value only when it is below 24.
      nextDayDelayField = new TextField("Next day delay (0-23 hrs)", null, 2, TextField.NUMERIC);
    }
    return nextDayDelayField;
  }
  
  private List getSettingsList() {
    if (settingsList == null) {
      // An implicit list, so choosing an entry sends List.SELECT_COMMAND to commandAction.
      settingsList = new List("Settings", List.IMPLICIT, new String[] { "Display Settings", "Date/Time Settings", "About" }, new Image[] { null, null, null });
      settingsList.addCommand(getSettingsBackCommand());
      settingsList.setCommandListener(this);
      settingsList.setSelectedFlags(new boolean[] { false, false, false });
    }
    return settingsList;
  }
  
  private Command getSettingsBackCommand() {
    if (settingsBackCommand == null) {
      settingsBackCommand = new Command("Back", Command.BACK, 1);
    }
    return settingsBackCommand;
  }
  
  private Form getDateTimeForm() {
    if (dateTimeForm == null) {
      dateTimeForm = new Form("Date/Time Settings", new Item[] {
        getDateFormatGroup(),
        getDateSeparatorField(),
        getTimeSeparatorField(),
        getTimeOptionsGroup() });
      dateTimeForm.addCommand(getDateTimeSaveCommand());
      dateTimeForm.addCommand(getDateTimeBackCommand());
      dateTimeForm.setCommandListener(this);
    }    
    return dateTimeForm;
  }
  
  private ChoiceGroup getDateFormatGroup() {
    if (dateFormatGroup == null) {
      // The index of the selected format is stored as settings.dateFormat.
      dateFormatGroup = new ChoiceGroup("Date Format", ChoiceGroup.EXCLUSIVE, new String[] { "DMY", "MDY", "YDM", "YMD" }, new Image[] { null, null, null, null });
      dateFormatGroup.setSelectedFlags(new boolean[] { false, false, false, false });
    }
    return dateFormatGroup;
  }
  
  private TextField getDateSeparatorField() {
    if (dateSeparatorField == null) {
      // Each separator field holds one character.
      dateSeparatorField = new TextField("Date Separator", null, 1, TextField.ANY);
    }
    return dateSeparatorField;
  }
  
  private ChoiceGroup getTimeOptionsGroup() {
    if (timeOptionsGroup == null) {
      timeOptionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "24 hour clock", "Show year", "2 digit year", "Month as number" }, new Image[] { null, null, null, null });
      timeOptionsGroup.setSelectedFlags(new boolean[] { false, false, false, false });
    }
    return timeOptionsGroup;
  }
  
  private Command getDateTimeSaveCommand() {
    if (dateTimeSaveCommand == null) {
      dateTimeSaveCommand = new Command("Save", Command.OK, 1);
    }
    return dateTimeSaveCommand;
  }
  
  private Command getDateTimeBackCommand() {
    if (dateTimeBackCommand == null) {
      dateTimeBackCommand = new Command("Back", Command.BACK, 1);
    }
    return dateTimeBackCommand;
  }
  
  private TextField getTimeSeparatorField() {
    if (timeSeparatorField == null) {
      timeSeparatorField = new TextField("Time Separator", null, 1, TextField.ANY);
    }
    return timeSeparatorField;
  }
  
  private TextField getStandbyOffsetField() {
    if (standbyOffsetField == null) {
      standbyOffsetField = new TextField("Offset from top of screen when in stand-by mode (0-99 pixels)", null, 3, TextField.NUMERIC);
    }
    return standbyOffsetField;
  }
  
  private ChoiceGroup getBackgroundGroup() {
    if (backgroundGroup == null) {
      // Index 0, None, is the type that backgroundLoadError falls back to.
      backgroundGroup = new ChoiceGroup("Background image", ChoiceGroup.EXCLUSIVE, new String[] { "None", "Default", "User defined" }, new Image[] { null, null, null });
      backgroundGroup.setSelectedFlags(new boolean[] { false, false, false });
    }    
    return backgroundGroup;
  }
  
  private TextField getBackgroundPathField() {
    if (backgroundPathField == null) {
      // The label is set in loadDisplayFields, using the view's viewport size.
      backgroundPathField = new TextField(null, null, 240, TextField.ANY);
    }    
    return backgroundPathField;
  }
  
  private ChoiceGroup getTodayFormatGroup() {
    if (todayFormatGroup == null) {
      todayFormatGroup = new ChoiceGroup("Today format:", ChoiceGroup.MULTIPLE, new String[] { "Show day", "Show date", "Show time" }, new Image[] { null, null, null });
      todayFormatGroup.setSelectedFlags(new boolean[] { false, false, false });
    }
    return todayFormatGroup;
  }
  
  private Alert getErrorAlert() {
    if (errorAlert == null) {
      // Stays up until Ok is pressed; commandAction then exits or returns according to
      // exitAfterError.
      errorAlert = new Alert("Error", null, null, AlertType.ERROR);
      errorAlert.addCommand(getErrorOkCommand());
      errorAlert.setCommandListener(this);
      errorAlert.setTimeout(Alert.FOREVER);
    }    
    return errorAlert;
  }
  
  private Form getAboutForm() {
    if (aboutForm == null) {
      aboutForm = new Form("About", new Item[] {
        getAboutText(),
        getRegistrationField() });
      aboutForm.addCommand(getAboutOkCommand());
      aboutForm.addCommand(getAboutBackCommand());
      aboutForm.setCommandListener(this);
    }
    return aboutForm;
  }
  
  private StringItem getAboutText() {
    if (aboutText == null) {
      aboutText = new StringItem(null, null);
    }
    return aboutText;
  }
  
  private TextField getRegistrationField() {
    if (registrationField == null) {
      // The code is parsed as a decimal long in finishRegistration.
      registrationField = new TextField("Registration Code", "", 25, TextField.NON_PREDICTIVE);
    }
    return registrationField;
  }
  
  private Command getAboutOkCommand() {
    if (aboutOkCommand == null) {
      aboutOkCommand = new Command("Ok", Command.OK, 1);
    }
    return aboutOkCommand;
  }
  
  private Command getAboutBackCommand() {
    if (aboutBackCommand == null) {
      aboutBackCommand = new Command("Back", Command.BACK, 1);
    } 
    return aboutBackCommand;
  }
  
  private Command getErrorOkCommand() {
    if (errorOkCommand == null) {
      errorOkCommand = new Command("Ok", Command.OK, 1);
    }
    return errorOkCommand;
  }
  
  /**
   * Pauses reloads while the settings screens are open, and clears settingsChanged so that only
   * changes made from here on count.
   */
  public void showSettings() {
    pauseRefresh();
    settingsChanged = false;
    Display.getDisplay(this).setCurrent(getSettingsList());
  }

  private void openDisplaySettings() {
    // Fields are loaded from settings before the form is shown, so each opening reflects the
    // stored values.
    loadDisplayFields();
    Display.getDisplay(this).setCurrent(getDisplaySettingsForm());
  }
  
  private void showAbout() {
    updateAboutText();
    Display.getDisplay(this).setCurrent(getAboutForm());
  }
  
  private void showDateTimeSettings() {
    loadDateTimeFields();
    Display.getDisplay(this).setCurrent(getDateTimeForm());
  }

  public void exit() {
    // Clears the screen; destroyApp then pauses refresh and saves settings before notifyDestroyed
    // ends the MIDlet.
    Display.getDisplay(this).setCurrent(null);
    // exit app
    destroyApp(true);
    notifyDestroyed();        
  }
  
  private boolean isValidRegistration(long code) {
    long codeValue = 0L;
    if(code < 0) {
      return false;
    }
    long accountType = code >> 48;
    if((accountType & 0x2000L) != 0x2000L) {
      return false;
    }
    if((accountType & 0x4000L) != 0x0000L) {
      return false;
    }
    return false;
  }
  
  /**
   * The trial lasts 20 days from settings.createdTime, counted in whole days: a copy created 5.5
   * days ago gives 20 − 5 = 15. A result outside 1 to 22, or any result once dirty marks the trial
   * expired, gives 0.
   */
  private long getRemainingTrialDays() {
    long currentTimestamp = System.currentTimeMillis();
    long result = 20L - ((currentTimestamp - settings.createdTime) / TWENTY_FOUR_HOURS);
    if((result >= 1) && (result <= 22L) && !settings.dirty) {
      return result;
    }
    return 0L;
  }
  
  /**
   * A settings.lastUpdate of -1 marks an unregistered copy; any other value is the stored code,
   * which is shown back in the field.
   */
  private void updateAboutText() {
    StringBuffer sb = new StringBuffer();
    sb.append(getAppProperty("MIDlet-Name"));
    sb.append("\n");
    sb.append("Version: ");
    sb.append(getAppProperty("MIDlet-Version"));
    sb.append("\n");
    sb.append(getAppProperty("MIDlet-Vendor"));
    sb.append("\n");
    sb.append(getAppProperty("MIDlet-Info-URL"));
    if(settings.lastUpdate == -1L) {
      long days = getRemainingTrialDays();
      sb.append("\n");
      sb.append("Unregistered version.");
      sb.append("\nDays left: ");
      sb.append(days);
    } else {
      sb.append("\n");
      sb.append("Registered version.");
      getRegistrationField().setString(String.valueOf(settings.lastUpdate));
    }
    getAboutText().setText(sb.toString());
  }
  
  private void loadDateTimeFields() {
    getDateFormatGroup().setSelectedIndex(settings.dateFormat, true);
    getDateSeparatorField().setString(settings.dateSeparator);
    getTimeSeparatorField().setString(settings.timeSeparator);
    getTimeOptionsGroup().setSelectedIndex(TWENTY_FOUR_HOUR_CLOCK, settings.twentyFourHour);
    getTimeOptionsGroup().setSelectedIndex(SHOW_YEAR, settings.showYear);
    getTimeOptionsGroup().setSelectedIndex(TWO_DIGIT_YEAR, settings.shortYear);
    getTimeOptionsGroup().setSelectedIndex(DIGIT_MONTH, settings.numericMonth);
  }
  
  /**
   * Needs todayView to exist, because its viewport size goes into the background path label.
   */
  private void loadDisplayFields() {
    getShowDaysField().setString(String.valueOf(settings.showDays));
    getNextDayDelayField().setString(String.valueOf(settings.nextDayDelay));

    // Names must be appended before setSelectedIndex, which needs the chosen index to exist in the
    // group.
    for(int i = 0; i <= (Settings.sizeNames.length - 1); i++) {
      getFontSizeGroup().append(Settings.sizeNames[i], null);
    }
    
    getFontSizeGroup().setSelectedIndex(settings.sizeIndex, true);
    
    for(int i = 0; i <= (Settings.styleNames.length - 1); i++) {
      getFontStyleGroup().append(Settings.styleNames[i], null);
    }
    
    getFontStyleGroup().setSelectedIndex(settings.styleIndex, true);
    
    getDisplayOptionsGroup().setSelectedIndex(OVERDUE_INDEX, settings.showOverdue);
    getDisplayOptionsGroup().setSelectedIndex(SHOW_PASSED_EVENTS_INDEX, settings.showPassedEvents);
    getDisplayOptionsGroup().setSelectedIndex(SHOW_WEEK_NUMBER_INDEX, settings.showWeekNumber);
    getDisplayOptionsGroup().setSelectedIndex(WRAP_TEXT_INDEX, settings.wrapText);
    getTodayFormatGroup().setSelectedIndex(TODAY_SHOW_DAY_INDEX, settings.todayShowDay);
    getTodayFormatGroup().setSelectedIndex(TODAY_SHOW_DATE_INDEX, settings.todayShowDate);
    getTodayFormatGroup().setSelectedIndex(TODAY_SHOW_TIME_INDEX, settings.todayShowTime);
    getBackgroundGroup().setSelectedIndex(settings.backgroundType, true);
    
    // Example label: a 240 by 300 viewport gives "Path to background image (240x300 pixels)".
    StringBuffer s = new StringBuffer();
    s.append("Path to background image ");
    int[] viewportSize = todayView.getViewportSize();
    s.append('(');
    s.append(viewportSize[0]);
    s.append('x');
    s.append(viewportSize[1]);
    s.append(' ');
    s.append("pixels");
    s.append(')');
    
    getBackgroundPathField().setLabel(s.toString());
    
    getBackgroundPathField().setString(String.valueOf(settings.imagePath));
    getStandbyOffsetField().setString(String.valueOf(settings.standbyOffset));
  }

  /**
   * settingsList is dropped so it is rebuilt next time. If something changed, settings are saved
   * and the items reloaded, which also restarts refresh. Otherwise refresh restarts unless the
   * view is in browsing mode, where it stays paused.
   */
  private void leaveSettings() {
    boolean settingsSaved = settingsChanged;
    settingsChanged = false;
    settingsList = null;

    try {
      // Set first so that returnToMain shows the list rather than a details screen.
      mainViewActive = true;
      if(settingsSaved) {
        saveSettings();
        reloadItems();
      } else if(!browsingMode) {
        scheduleRefresh();
      }
      returnToMain();
    } catch(PaginationException e) {
      showError(e.getMessage(), false);
    }
  }

  /**
   * When dirty (the trial expired) is set, leaving without a valid code shows an exiting error.
   */
  private void finishRegistration(boolean cancel) {
    // dirty marks an expired trial. Starting with exit true means that backing out, or leaving the
    // code empty, ends the MIDlet.
    boolean exit = false;
    boolean trialActive = settings.dirty;
    if(trialActive) {
      exit = true;
    }
    if(!cancel) {
        String key = getRegistrationField().getString();
        if(key != null) {
          // A code is only checked while the copy is unregistered and something was typed. A valid
          // code is stored in lastUpdate, clears dirty and is saved at once.
          if(settings.lastUpdate == -1L && key.length() > 0) {
            try {
                long code = Long.parseLong(key);
                if(isValidRegistration(code)) {
                    settings.lastUpdate = code;
                    settings.dirty = false;
                    saveSettings();
                    exit = false;
                } else {
                    exit = true;
                }
            } catch(NumberFormatException nfe) {
                exit = true;
            }
          }
        }
    }
    // The About screen is dropped so that updateAboutText fills a fresh one next time.
    registrationField = null;
    aboutText = null;
    aboutForm = null;
    if(exit) {
        showError("Registration failed.\nInvalid registration code.\nExiting..", true);
    } else if(trialActive) {
        showTodayScreen();
    } else {
        Display.getDisplay(this).setCurrent(getSettingsList());
    }
  }

  /**
   * Cancel leaves settings untouched. Save compares each item with the stored value and sets
   * settingsChanged only when they differ. Either way the form is dropped and the settings list is
   * shown again.
   */
  private void closeDateTimeSettings(boolean cancel) {
    if(!cancel) {
      int idx = getDateFormatGroup().getSelectedIndex();
      if(idx != settings.dateFormat) {
        settings.dateFormat = idx;
        settingsChanged = true;
      }
      
      String newSep = getDateSeparatorField().getString();
      if(newSep.compareTo(settings.dateSeparator) != 0) {
        settings.dateSeparator = newSep;
        settingsChanged = true;
      }
      
      newSep = getTimeSeparatorField().getString();
      if(newSep.compareTo(settings.timeSeparator) != 0) {
        settings.timeSeparator = newSep;
        settingsChanged = true;
      }
      
      boolean opt = getTimeOptionsGroup().isSelected(TWENTY_FOUR_HOUR_CLOCK);
      if(opt != settings.twentyFourHour) {
        settings.twentyFourHour = opt;
        settingsChanged = true;
      }
      
      opt = getTimeOptionsGroup().isSelected(SHOW_YEAR);
      if(opt != settings.showYear) {
        settings.showYear = opt;
        settingsChanged = true;
      }
      
      opt = getTimeOptionsGroup().isSelected(TWO_DIGIT_YEAR);
      if(opt != settings.shortYear) {
        settings.shortYear = opt;
        settingsChanged = true;
      }
      
      opt = getTimeOptionsGroup().isSelected(DIGIT_MONTH);
      if(opt != settings.numericMonth) {
        settings.numericMonth = opt;
        settingsChanged = true;
      }
    }
    dateFormatGroup = null;
    dateSeparatorField = null;
    timeSeparatorField = null;
    timeOptionsGroup = null;
    dateTimeForm = null;
    Display.getDisplay(this).setCurrent(getSettingsList());
  }
  
  /**
   * Save copies changed values into settings and flags settingsChanged; Back only discards the
   * form.
   */
  private void closeDisplaySettings(boolean cancel) {
    if(!cancel) {
      // All three numbers are parsed in one try block. If one is empty or not numeric, that field
      // and the ones after it keep their stored values; for example, an empty show-days field
      // leaves the standby offset and the delay unchanged.
      try {
        int val = Integer.parseInt(getShowDaysField().getString());
        if(val != settings.showDays) {
          settings.showDays = val;
          settingsChanged = true;
        }
        val = Integer.parseInt(getStandbyOffsetField().getString());
        if(val != settings.standbyOffset) {
          settings.standbyOffset = val;
          settingsChanged = true;
        }        
        val = Integer.parseInt(getNextDayDelayField().getString());
        if(val != settings.nextDayDelay) {
          // Hours of 24 and up are ignored, and the old delay is kept.
          if(val < 24) {
            settings.nextDayDelay = val;
            settingsChanged = true;
          }
        }
      } catch(NumberFormatException nfe) { }
      
      boolean opt = getDisplayOptionsGroup().isSelected(OVERDUE_INDEX);
      if(opt != settings.showOverdue) {
        settings.showOverdue = opt;
        settingsChanged = true;
      }
      
      opt = getDisplayOptionsGroup().isSelected(SHOW_PASSED_EVENTS_INDEX);
      if(opt != settings.showPassedEvents) {
        settings.showPassedEvents = opt;
        settingsChanged = true;
      }
      
      opt = getDisplayOptionsGroup().isSelected(SHOW_WEEK_NUMBER_INDEX);
      if(opt != settings.showWeekNumber) {
        settings.showWeekNumber = opt;
        settingsChanged = true;
      }
      
      opt = getDisplayOptionsGroup().isSelected(WRAP_TEXT_INDEX);
      if(opt != settings.wrapText) {
        settings.wrapText = opt;
        settingsChanged = true;
      }
      
      opt = getTodayFormatGroup().isSelected(TODAY_SHOW_DAY_INDEX);
      if(opt != settings.todayShowDay) {
        settings.todayShowDay = opt;
        settingsChanged = true;
      }
      
      opt = getTodayFormatGroup().isSelected(TODAY_SHOW_DATE_INDEX);
      if(opt != settings.todayShowDate) {
        settings.todayShowDate = opt;
        settingsChanged = true;
      }
      
      opt = getTodayFormatGroup().isSelected(TODAY_SHOW_TIME_INDEX);
      if(opt != settings.todayShowTime) {
        settings.todayShowTime = opt;
        settingsChanged = true;
      }
      
      int newFontStyle = getFontStyleGroup().getSelectedIndex();
      if(newFontStyle != settings.styleIndex) {
        settings.styleIndex = newFontStyle;
        settingsChanged = true;
      }
      
      int newFontSize = getFontSizeGroup().getSelectedIndex();
      if(newFontSize != settings.sizeIndex) {
        settings.sizeIndex = newFontSize;
        settingsChanged = true;
      }
      
      int newBgIdx = getBackgroundGroup().getSelectedIndex();
      // backgroundChanged is called whenever either the type or the path differs from the stored
      // value.
      if(newBgIdx != settings.backgroundType) {
        settings.backgroundType = newBgIdx;
        settings.backgroundChanged();        
        settingsChanged = true;
      }      
      
      String newBgPath = getBackgroundPathField().getString();
      if(newBgPath.compareTo(settings.imagePath) != 0) {
        settings.imagePath = newBgPath;
        settings.backgroundChanged();
        settingsChanged = true;
      }
    }
    // Every item and the form are dropped, so the next opening rebuilds them empty.
    showDaysField = null;
    nextDayDelayField = null;
    displayOptionsGroup = null;
    fontStyleGroup = null;
    fontSizeGroup = null;
    todayFormatGroup = null;
    standbyOffsetField = null; 
    backgroundPathField = null;
    backgroundGroup = null;
    displaySettingsForm = null;
    Display.getDisplay(this).setCurrent(getSettingsList());
  }

  /**
   * The trial check runs only while unregistered. An expired trial sets dirty, and lastUpdate is
   * forced to -1 and saved when it held another value or the trial has expired.
   */
  private void checkTrial() {
    if(!isValidRegistration(settings.lastUpdate)) {
      long time = settings.loadTimestamp();
      // The earlier of the stored timestamp and createdTime is kept.
      if(time < settings.createdTime) {
        settings.createdTime = time;
      }
      long daysLeft = getRemainingTrialDays();
      if(daysLeft <= 0L) {
        settings.dirty = true;
      }
      if(settings.lastUpdate != -1L || settings.dirty) {
        settings.lastUpdate = -1L;
        saveSettings();
      }
    }
  }

  /**
   * An expired trial shows the About form, where a code can be entered, instead of the list;
   * otherwise the items are loaded and the list is shown.
   */
  private void showTodayScreen() {
    checkTrial();
    if(settings.dirty) {
      showAbout();
      return;
    }

    try {
      reloadItems();
      mainViewActive = true;
      returnToMain();
    } catch(PaginationException e) {
      showError(e.getMessage(), false);
    }
  }

  public void startApp() {
    // Without PIM support nothing else can work, so the app shows an exiting error and stops here.
    if(!Settings.hasPim()) {
      showError("This device does not support the Java JSR-75 PIM package to access the calendar. Exiting..", true);
      return;
    }
    
    // calendar doubles as a once-only flag: startApp also runs on resume, and settings must be
    // loaded only the first time.
    if(calendar == null) {          
      calendar = Calendar.getInstance();
      loadSettings();
    }
    showTodayScreen();

    // The warning comes over the list, which its Ok returns to; never over the About form of an
    // expired trial.
    if(!Settings.hasFileConnection() && !settings.dirty) {
      showError("This device does not support the Java JSR-75 File Access package. You will not be able to load your own background pictures.", false);
    }    
  }
    
  // schedules timer to run every minute
  private void scheduleRefresh() {
    // The flag is set even when the timer already exists, which resumes reloads after
    // pauseRefresh; the timer itself is built only once.
    refreshScheduled = true;
    if(refreshTimer != null) {
      return;
    }
    
    Date timestamp = new Date();
    long timeMillis = timestamp.getTime();
    // Rounds down to the current minute, then adds one. At 12:00:57.5 the next minute, 12:01:00,
    // is only 2.5 s away, so the first run moves to 12:02:00.
    long nextTimeInMinutes = (timeMillis / 60000L) * 60000L;
    long futureTimeMillis = nextTimeInMinutes + 60000L;
    if(futureTimeMillis - timeMillis < 4000L) { // next full minute is less than 4 seconds away
      futureTimeMillis += 60000L; // skip this minute
    }
    timestamp.setTime(futureTimeMillis);
    refreshTimer = new Timer();
    // Runs on the timer thread; reloadItems is synchronized against the UI and week-ahead threads.
    // Errors are dropped so the fixed-rate schedule keeps going.
    TimerTask task = new TimerTask() { 
        public final void run() {
          try {        
            if(refreshScheduled) {
              reloadItems();
            } else if(settings.todayShowTime) {
              getTodayView().refreshTime();
            }
          } catch(PaginationException e) { }
        }
      };
    refreshTimer.scheduleAtFixedRate(task, timestamp, 60000L);
  }

  /**
   * Only clears the flag; the timer keeps ticking and then just updates the clock.
   */
  private void pauseRefresh() {
    refreshScheduled = false;
  }
  
  /**
   * Browsing stops reloads so the list does not change under the user; leaving browsing mode
   * restarts them.
   */
  public void changeBrowsingMode(boolean browsing) {
    if(browsing) {
      browsingMode = true;
      pauseRefresh();
    } else {
      browsingMode = false;
      scheduleRefresh();
    }
  }

  /**
   * Writes settings as the first record of the store. Failures are ignored, which leaves the
   * earlier record in place.
   */
  private void saveSettings() {
    try {
      DataOutput output = openDataOutput(PROPERTIES_FILE);
      settings.write(output);
      closeDataOutput(output, PROPERTIES_FILE);
    } catch(PaginationException e) {
      // ignore
    } catch(IOException ioe) {
      // ignore
    }
  }

  /**
   * A missing or unreadable store is replaced by writing the current values of settings.
   */
  private void loadSettings() {
    try {
      DataInput input = openDataInput(PROPERTIES_FILE);
      settings.read(input);
      closeDataInput(input, PROPERTIES_FILE);
    } catch(PaginationException e) {
      saveSettings();
    } catch(IOException e) {
      saveSettings();
    }
  }
  
  /**
   * Opens the store without creating it. A missing store, an empty one or any other failure closes
   * whatever was opened and throws PaginationException. The record is copied into memory, so the
   * store is closed before the stream is returned.
   */
  public static DataInput openDataInput(String recordStoreName) throws PaginationException {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(recordStoreName, false);
      if(rs.getNumRecords() <= 0) {
        throw new PaginationException();
      }
      // read first record
      byte[] bytes = rs.getRecord(1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(bytes));
    } catch(Exception e) {
      try {
        if(rs != null) {
          rs.closeRecordStore();
        }
      } catch(Exception ce) { }
      throw new PaginationException();
    }
  }
    
  /**
   * Only allocates the shared buffer; nothing reaches the record store until closeDataOutput.
   */
  public static DataOutput openDataOutput(String recordStoreName) throws PaginationException {
    outputBuffer = new ByteArrayOutputStream();
    return new DataOutputStream(outputBuffer);
  }
    
  /**
   * Creates the store if needed and flushes the stream so that all bytes are in outputBuffer. It
   * then overwrites record 1, or adds it when the store is empty; in a new store the first added
   * record gets id 1, which openDataInput reads.
   */
  public static void closeDataOutput(DataOutput output, String recordStoreName) throws PaginationException {
    try {
      RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
      ((DataOutputStream)output).flush();
      if(rs.getNumRecords() > 0) {
        // update the first record
        rs.setRecord(1, outputBuffer.toByteArray(), 0, outputBuffer.size());
      } else {
        // add the first record
        rs.addRecord(outputBuffer.toByteArray(), 0, outputBuffer.size());
      }
      rs.closeRecordStore();
      ((DataOutputStream)output).close();
      outputBuffer = null;
    } catch(Exception e) {
      throw new PaginationException();
    }
  }
    
  /**
   * Closing a byte-array stream releases no store, because openDataInput already closed it.
   */
  public static void closeDataInput(DataInput input, String recordStoreName) throws PaginationException {
    try {
      ((DataInputStream)input).close();
    } catch(IOException e) {
      throw new PaginationException();
    }
  }

  /**
   * Returns local midnight of the day that holds timestamp, using the shared calendar. It
   * overwrites date and calendar, so callers must not rely on their earlier contents.
   */
  public long getTodayStart(long timestamp) {
    date.setTime(timestamp);
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime().getTime();
  }
  
  /**
   * Synchronized because the refresh timer, the week-ahead thread and UI commands all call it. A
   * successful reload also leaves browsing mode and makes sure refresh runs.
   */
  private synchronized void reloadItems() throws PaginationException {
    try {
      collectItems();
      getTodayView().setEvents(items, itemCount, settings);
      closeTodayList();

      if(browsingMode) {
        browsingMode = false;
        getTodayView().setStandByMode(false);
      }
      scheduleRefresh();
    } catch (SecurityException e) {
      closeTodayList();
      showError("Access denied to the Calendar or File System. Please enable access permissions to use MobyToday. Exiting..", true);
    } catch (Exception e) {
      // Any other failure, such as a PIMException from collectItems, still restores normal mode
      // and refresh, and is then rethrown as a PaginationException with the same message.
      closeTodayList();
      if(browsingMode) {
        try {
          browsingMode = false;
          getTodayView().setStandByMode(false);
        } catch(PaginationException pe) { }
      }
      scheduleRefresh();
      throw new PaginationException(e.getMessage());
    }
  }

  // inserts the item into the list sorted by timestamp
  private void addItem(PimRecord newItem) {
    // Equal timestamps go after the records already present, because only a strictly smaller
    // timestamp inserts before one. Example: with a list of 9:00 and 10:00, a new 10:00 record is
    // appended after the existing 10:00.
    if(items == null) {
      items = newItem;
    } else {
      PimRecord iterator = items;
      PimRecord prev = null;

      for(boolean inserting = true; inserting;) {
        // last item in the list
        if(iterator == null) {
          prev.linked = newItem;
          inserting = false;
        }

        // newItem goes before the first record with a later timestamp; a null prev means that
        // record is the head.
        if(newItem.timestamp < iterator.timestamp) {
          newItem.linked = iterator;
          if(prev != null) {
            prev.linked = newItem;
          } else {
            items = newItem;
          }
          inserting = false;
        } else if(iterator.linked == null) {
          iterator.linked = newItem;
          inserting = false;
        } else {
          prev = iterator;
        }

        iterator = iterator.linked;
      }
    }
    itemCount++;
  }

  /**
   * Returns the start times of a repeating event's instances that overlap viewStart to viewEnd, in
   * the shared occurrences buffer (count in slot 0). start and end are the first instance's times.
   * An END date counts through its whole day, so its expiry is the following local midnight.
   */
  private long[] computeOccurrences(RepeatRule rule, long start, long end, long viewStart, long viewEnd) {
    int frequency = rule.getInt(RepeatRule.FREQUENCY);
    int fields[] = rule.getFields();
    long endDateExpiry = MAX_TIME;
    int countExpiry = MAX_INT;
    int interval = 1;
    // -1 means no DAY_IN_WEEK was given; the weekly case then uses the weekday of the series
    // start.
    int byDayMask = -1;
    int byMonthMask = 0;
    int weekInMonthMask = 0;
    int dayInMonthMask = 0;
    int dayInYearMask = 0;
    // Resets the count, so a rule whose frequency matches no case returns no instances.
    occurrences[0] = 0;

    for(int i = 0; i < fields.length; i++) {
      if(fields[i] == RepeatRule.END) {
        endDateExpiry = getTodayStart(rule.getDate(RepeatRule.END)) + TWENTY_FOUR_HOURS;
      } else if(fields[i] == RepeatRule.COUNT) {
        countExpiry = rule.getInt(RepeatRule.COUNT);
      } else if(fields[i] == RepeatRule.INTERVAL) {
        interval = rule.getInt(RepeatRule.INTERVAL);
      } else if(fields[i] == RepeatRule.DAY_IN_WEEK) {
        byDayMask = rule.getInt(RepeatRule.DAY_IN_WEEK);
      } else if(fields[i] == RepeatRule.MONTH_IN_YEAR) {
        byMonthMask = rule.getInt(RepeatRule.MONTH_IN_YEAR);
      } else if(fields[i] == RepeatRule.WEEK_IN_MONTH) {
        weekInMonthMask = rule.getInt(RepeatRule.WEEK_IN_MONTH);
      } else if(fields[i] == RepeatRule.DAY_IN_MONTH) {
        dayInMonthMask = rule.getInt(RepeatRule.DAY_IN_MONTH);
      } else if(fields[i] == RepeatRule.DAY_IN_YEAR) {
        dayInYearMask = rule.getInt(RepeatRule.DAY_IN_YEAR);
      }
    }

    boolean pastExpiry = false;
    int count = 0;
    long startOfWeek;
    
    switch(frequency) {        
      case RepeatRule.DAILY:
        long startTime = start;
        long endTime = end;
        long daysExpiry = Long.MAX_VALUE;

        if(countExpiry != MAX_INT) {
          // Start of the last counted instance. For example, COUNT 3 with INTERVAL 2 gives start +
          // 2 × 2 × 24 h, which is start + 4 days. Half a day more keeps that instance when a
          // summer time change moves it an hour later.
          daysExpiry = startTime + TWENTY_FOUR_HOURS * (countExpiry - 1) * interval + TWENTY_FOUR_HOURS / 2;
        }

        // No instance can fall in a view that starts after the last allowed one.
        if(viewStart >= endDateExpiry || viewStart > daysExpiry) {
          break;
        }

        // Moves the series' time of day onto the view start's date. For a 09:00–09:30 series and a
        // view starting Thursday 08:00, the candidate is Thursday 09:00. If the candidate ended
        // before the view start, the next day is tried.
        date.setTime(startTime);
        calendar.setTime(date);

        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        int startMinute = calendar.get(Calendar.MINUTE);
        int startSec = calendar.get(Calendar.SECOND);
        int startMillis = calendar.get(Calendar.MILLISECOND);
        date.setTime(viewStart);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, startSec);
        calendar.set(Calendar.MILLISECOND, startMillis);
        startTime = calendar.getTime().getTime();
        endTime = startTime + end - start;
        if(endTime < viewStart) {
          startTime += TWENTY_FOUR_HOURS;
          endTime += TWENTY_FOUR_HOURS;
        }
        // A series that begins inside the view has no instances before its own start.
        if(startTime < start) {
          startTime = start;
          endTime = end;
        }

        // Example with INTERVAL 2 and a series starting Monday 09:00: the Thursday candidate is 3
        // days in, and 3 % 2 = 1, so it moves to Friday, 4 days in, which matches. Later instances
        // then step by 2 days.
        boolean intersecting = false;
        // Instances are kept while they end before viewEnd, start before the END expiry and start
        // no later than the COUNT limit.
        while((endTime < viewEnd) && ((startTime < endDateExpiry) && (startTime <= daysExpiry))) {
          if(!intersecting) {
            // advance until the first day that matches the interval; days are counted to the
            // nearest, as a summer time change makes one an hour shorter or longer
            if(((startTime - start + TWENTY_FOUR_HOURS / 2) / TWENTY_FOUR_HOURS) % interval != 0L) {
              startTime += TWENTY_FOUR_HOURS;
              endTime += TWENTY_FOUR_HOURS;
              continue;
            }
            intersecting = true;
          }
          occurrences[0]++;
          occurrences[(int)occurrences[0]] = startTime;
          startTime += TWENTY_FOUR_HOURS * interval;
          endTime += TWENTY_FOUR_HOURS * interval;
        }
        break;

      // Weekly: the first seven days from the series start are scanned for weekdays in the mask,
      // and then each day found is moved on by INTERVAL weeks in turn. The scan starts at the
      // series start, not at the view, so the walk covers every week since the series began.
      case RepeatRule.WEEKLY:
        date.setTime(start);
        calendar.setTime(date);
        long duration = (end - start);

        startOfWeek = start;
        count = 0;
        int currentDay = 0;
        
        // initialize byDayMask
        if(byDayMask == -1) {
          // Calendar counts weekdays from Sunday = 1, hence the minus one.
          int startWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
          byDayMask = weekdayMasks[startWeekday];
        }
        
        for(int i = 0; i < 7; i++) {
          date.setTime(startOfWeek);
          calendar.setTime(date);
          int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
          int weekdayMask = weekdayMasks[weekday];
          if(byDayMask == -1) {
            byDayMask = weekdayMask;
          }
          if((byDayMask & weekdayMask) == weekdayMask) {
            weekOccurrences[currentDay] = startOfWeek;
            currentDay++;
            count++;
            // Stops scanning once a matching day lies past the view end, past the END date or past
            // the count.
            if((startOfWeek > viewEnd) || (startOfWeek >= endDateExpiry) || (count > countExpiry)) {
              pastExpiry = true;
              break;
            }
            // Listed only if the instance ends after the view start; one that ends earlier still
            // counts toward COUNT.
            if(startOfWeek + duration > viewStart) {
              occurrences[0]++;
              occurrences[(int)occurrences[0]] = startOfWeek;
            }
          }
          startOfWeek += TWENTY_FOUR_HOURS;
        }
        
        // Round robin: with Monday and Thursday found, j alternates 0, 1, 0, …, and INTERVAL weeks
        // are added to each slot before it is listed, so instances come out in time order. count
        // keeps counting listed and unlisted instances against COUNT.
        if(!pastExpiry && (currentDay != 0)) {
          int j = 0;
          weekOccurrences[0] += ONE_WEEK * interval;
          count++;
          while((weekOccurrences[j] < viewEnd) && ((weekOccurrences[j] < endDateExpiry) && (count <= countExpiry))) {
            if(weekOccurrences[j] + duration > viewStart) {
              occurrences[0]++;
              occurrences[(int)occurrences[0]] = weekOccurrences[j];
            }
            
            if(j == currentDay - 1) {
              j = 0;
            } else {
              j++;
            }
            
            weekOccurrences[j] += ONE_WEEK * interval;
            count++;
          }
        }
        break;

      // Monthly: each instance keeps the day of month and time of the series start, and only the
      // month and year change per step.
      case RepeatRule.MONTHLY:
        date.setTime(start);
        calendar.setTime(date);
        int startMonth = calendar.get(Calendar.MONTH);
        long instanceStart = start;
        int monthStartYear = calendar.get(Calendar.YEAR);

        long monthExpiry = Long.MAX_VALUE;
        if(countExpiry != MAX_INT) {
          // Last counted instance: for a series starting in March with COUNT 4 and INTERVAL 3, the
          // offset is 2 + 3 × 3 = 11, which is December of the start year; an offset of 13 would
          // roll over to February of the next year.
          int monthOffset = startMonth + (countExpiry - 1) * interval;
          int year = monthStartYear + monthOffset / 12;
          int month = monthOffset % 12;
          calendar.set(Calendar.MONTH, month);
          calendar.set(Calendar.YEAR, year);
          monthExpiry = calendar.getTime().getTime();
        }

        if((viewStart >= endDateExpiry) || (viewStart > monthExpiry)) {
          break;
        }

        date.setTime(viewStart);
        calendar.setTime(date);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        
        // begin one month before the view start
        if(currentMonth == 0) {
          currentMonth = 11;
          currentYear--;          
        } else {
          currentMonth--;
        }
        
        pastExpiry = false;
        // The calendar holds the series start, so setting month and year below changes only those
        // fields.
        date.setTime(instanceStart);
        calendar.setTime(date);
        // add each month until the end of the view is reached
        while(!pastExpiry) {
          try {
            calendar.set(Calendar.MONTH, currentMonth);
            calendar.set(Calendar.YEAR, currentYear);
            // Example: for a series from January 2023 with INTERVAL 2, March 2024 is 12 + 2 = 14
            // months on, an even count, so it is kept.
            instanceStart = calendar.getTime().getTime();
            long instanceEnd = instanceStart + end - start;
            if(instanceStart < viewEnd) {
              // Months are counted across years from the series start, and an instance must lie
              // between the start and the END date or COUNT.
              if(((instanceStart > viewStart) || (instanceEnd > viewStart)) &&
                  (instanceStart >= start) && (instanceStart <= monthExpiry) && (instanceStart < endDateExpiry) &&
                  ((((currentYear - monthStartYear) * 12 + currentMonth - startMonth) % interval) == 0)) {
                occurrences[0]++;
                occurrences[(int)occurrences[0]] = instanceStart;
              }
            } else {
              pastExpiry = true;
            }
          } catch(Exception ex) {}

          if(!pastExpiry) {
            if(currentMonth == 11) {
              currentMonth = 0;
              currentYear++;
            } else {
              currentMonth++;
            }
          }
        }
        break;

      // Yearly: instances keep the month, day and time of the series start.
      case RepeatRule.YEARLY:
        date.setTime(start);
        calendar.setTime(date);
        int startYear = calendar.get(Calendar.YEAR);
        int endYear;

        long yearExpiry = Long.MAX_VALUE;
        if(countExpiry != MAX_INT) {
          // COUNT 3 with INTERVAL 2 from 2020 makes 2024 the last year; yearExpiry is the start
          // date moved into that year.
          endYear = startYear + (countExpiry - 1) * interval;
          calendar.set(Calendar.YEAR, endYear);
          yearExpiry = calendar.getTime().getTime();
        }

        if((viewStart >= endDateExpiry) || (viewStart > yearExpiry)) {
          break;
        }

        date.setTime(viewStart);
        calendar.setTime(date);
        // From here endYear is reused as the year being tried, starting at the view start's year.
        endYear = calendar.get(Calendar.YEAR);
        date.setTime(viewEnd);
        calendar.setTime(date);
        // Each year from the view start's to the view end's is checked. A year yields an instance
        // only when it lies a whole number of intervals from the start year, and not past the END
        // date or COUNT.
        for(int lastYear = calendar.get(Calendar.YEAR); endYear <= lastYear; endYear++) {
          count = (endYear - startYear) % interval;
          if(count == 0) {
            date.setTime(start);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, endYear);
            instanceStart = calendar.getTime().getTime();
            long instanceEnd = instanceStart + end - start;
            if((instanceStart < viewEnd) && ((instanceStart > viewStart) || (instanceEnd > viewStart)) &&
                (instanceStart <= yearExpiry) && (instanceStart < endDateExpiry)) {
              occurrences[0]++;
              occurrences[(int)occurrences[0]] = instanceStart;
            }
          }
        }
        break;
    }
    return occurrences;
  }

  /**
   * Daily and weekly instances are found in whole-day steps, which land an hour off once a summer
   * time change lies between them and the series start. This moves an instance back to the time
   * of day of the series start; monthly and yearly instances already have it. Changes the shared
   * date and calendar fields.
   */
  private long atTimeOfDay(long instance, long seriesStart) {
    // Example: for a 09:00 series whose instance lands at 10:00 after a change, 540 − 600 = −60
    // minutes, which moves the instance back one hour.
    date.setTime(seriesStart);
    calendar.setTime(date);
    int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    date.setTime(instance);
    calendar.setTime(date);
    minutes -= calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    // A step across midnight reads as nearly a whole day the other way.
    if(minutes > 720) {
      minutes -= 1440;
    } else if(minutes < -720) {
      minutes += 1440;
    }
    // Only hours and minutes are compared; the instance's seconds and milliseconds are kept.
    return instance + minutes * 60000L;
  }

  /**
   * Turns each event of one PIM list into PimRecords between timestamp and listEnd. A repeating
   * event is expanded into one record per instance; a single event becomes one record unless it
   * has already ended.
   */
  private void collectEvents(Enumeration events, String listName, long timestamp, long listEnd) {
    boolean multipleDatesSupported = true;    
    // In lists without END, each event has zero length; in lists without SUMMARY, instance records
    // get an empty summary.
    if(!eventList.isSupportedField(Event.END)) {
      multipleDatesSupported = false;
    }
    boolean summarySupported = true;
    if(!eventList.isSupportedField(Event.SUMMARY)) {
      summarySupported = false;
    }
    
    while(events.hasMoreElements()) {
      Event nextEvent = (Event)events.nextElement();
      long startTime = nextEvent.getDate(Event.START, 0);
      long endTime = startTime;
      if(multipleDatesSupported) {
        if(nextEvent.countValues(Event.END) > 0) {
          endTime = nextEvent.getDate(Event.END, 0);
        }
      }

      // Skips events whose first start is at or after the list end, including repeating series
      // that begin later.
      if(startTime >= listEnd) {
        continue;
      }
      
      RepeatRule rule = nextEvent.getRepeat();

      if(rule != null) {
        long occurrences[] = computeOccurrences(rule, startTime, endTime, timestamp, listEnd);

        String uid = null;
        String summary = null;
        // UID and summary are read once per event and shared by all its instance records.
        if(occurrences[0] > 0) {
          uid = nextEvent.getString(Event.UID, 0);
          summary = "";
          if(summarySupported && (nextEvent.countValues(Event.SUMMARY) > 0)) {
            summary = nextEvent.getString(Event.SUMMARY, 0);
          }
        }

        for(int i = 0; i < occurrences[0]; i++) {
          PimRecord record;
          // Instances are moved back onto the series start's time of day before being compared
          // with exception dates, which match only at the same millisecond.
          long instanceTime = atTimeOfDay(occurrences[i + 1], startTime);

          boolean include = true;
          Enumeration exceptions = rule.getExceptDates();
          if(exceptions != null) {
            while(exceptions.hasMoreElements()) {
              Date exception = (Date)exceptions.nextElement();
              if(instanceTime == exception.getTime()) {
                include = false;
              }
            }
          }

          if(include) {
            // Each instance gets the series' duration.
            record = new PimRecord(instanceTime, instanceTime + (endTime - startTime), summary, uid, listName);
            addItem(record);
          }
        }

      } else {
        PimRecord nextItem;
        // A single event is dropped only when both its start and its end are at or before the view
        // start; one still in progress is kept.
        if((startTime <= timestamp) && (endTime <= timestamp)) {
          continue;
        }

        // insert into the sorted item list
        nextItem = new PimRecord(nextEvent, startTime, endTime, eventList, false);
        addItem(nextItem);
      }
    }
  }

  /**
   * Adds unfinished tasks due before listEnd. A task due at or before timestamp is overdue and is
   * shown only when showOverdue is set. A task with no due date counts as due at time 0, so it is
   * overdue as well.
   */
  private void collectTasks(Enumeration tasks, String listName, long timestamp, long listEnd) {
    boolean completedSupported = true;
    if(!toDoList.isSupportedField(ToDo.COMPLETED)) {
      completedSupported = false;
    }
    boolean dueSupported = true;
    if(!toDoList.isSupportedField(ToDo.DUE)) {
      dueSupported = false;
    }    
    
    while(tasks.hasMoreElements()) {
      ToDo nextTask = (ToDo)tasks.nextElement();
      long taskEnd = 0;
      if(dueSupported) {
        if(nextTask.countValues(ToDo.DUE) > 0) {
          taskEnd = nextTask.getDate(ToDo.DUE, 0);
        }
      }

      boolean completed = false;
      if(completedSupported) {
        if(nextTask.countValues(ToDo.COMPLETED) > 0) {
          completed = nextTask.getBoolean(ToDo.COMPLETED, 0);
        }
      }

      boolean overdue = (taskEnd <= timestamp);
      if((!overdue || settings.showOverdue) && (taskEnd < listEnd) && (!completed)) {
        PimRecord nextItem;
        if(overdue) {
          // Overdue tasks are sorted to the end of the list by giving them the largest timestamp.
          taskEnd = Long.MAX_VALUE;
        }
        
        nextItem = new PimRecord(nextTask, taskEnd, overdue, toDoList, false);
        addItem(nextItem);
      }
    }
  }

  /**
   * Clears the item list and rebuilds it from every event list and to-do list the PIM reports. The
   * view starts now, or at today's midnight when passed events are shown, and ends DAY_COUNT
   * midnights later.
   */
  private void collectItems() throws PIMException {
    long currentTime = System.currentTimeMillis();
    long viewStart = currentTime;
    long todayStart = getTodayStart(currentTime);

    if(settings.showPassedEvents) {
      viewStart = todayStart;
    }

    int DAY_COUNT;
    if(weekAheadMode) {
      // Week-ahead covers eight midnights: today plus seven days.
      DAY_COUNT = 8;
    } else {
      DAY_COUNT = settings.showDays;
      // Next-day delay: until that many hours after midnight, one day fewer is shown. With
      // showDays 2 and a delay of 3, at 01:30 only today is listed, ending at the coming midnight;
      // from 03:00 on, tomorrow is included.
      if((DAY_COUNT > 1) && (((currentTime - (settings.nextDayDelay * 3600000L)) < todayStart))) {
        DAY_COUNT--;
      }
    }
    
    long listEnd = todayStart + TWENTY_FOUR_HOURS * DAY_COUNT;

    items = null;
    itemCount = 0;
    
    // A list left open from earlier is reused when its name comes up again, instead of being
    // opened a second time.
    EventList existingEventList = null;
    String existingEventsListLocation = null;
    if(eventList != null) {
      existingEventList = eventList;
      existingEventsListLocation = eventList.getName();
    }
    
    ToDoList existingToDoList = null;
    String existingTasksListLocation = null;
    if(toDoList != null) {
      existingToDoList = toDoList;
      existingTasksListLocation = toDoList.getName();
    }
    
    Enumeration events;

    String[] events_id = getPim().listPIMLists(PIM.EVENT_LIST);
    for(int j = 0; j < events_id.length; j++) {
      if(existingEventList == null) {
        eventList = (EventList) getPim().openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY, events_id[j]);
      } else {
        String eventsListLocation = events_id[j];
        if(existingEventsListLocation.compareTo(eventsListLocation) == 0) {
            eventList = existingEventList;
        } else {
            eventList = (EventList) getPim().openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY, events_id[j]);
        }
      }
        
      // sonyEricssonDevice hands every event to collectEvents for filtering. Otherwise the platform is
      // asked for events occurring in the view, including repeat instances.
      if(settings.sonyEricssonDevice) {
        // load all events
        events = eventList.items();
      } else {
        events = eventList.items(EventList.OCCURRING, viewStart, listEnd, false);
      }
      collectEvents(events, events_id[j], viewStart, listEnd);
      // Each list is closed and its field cleared after use, so on success closeTodayList finds
      // nothing left open.
      eventList.close();
      eventList = null;
    }
    
    Enumeration tasks;

    String[] tasks_id = getPim().listPIMLists(PIM.TODO_LIST);
    for(int j = 0; j < tasks_id.length; j++) {
      if(existingToDoList == null) {
        toDoList = (ToDoList) getPim().openPIMList(PIM.TODO_LIST, PIM.READ_ONLY, tasks_id[j]);
      } else {
        String tasksListLocation = tasks_id[j];
        if(existingTasksListLocation.compareTo(tasksListLocation) == 0) {
            toDoList = existingToDoList;
        } else {
            toDoList = (ToDoList) getPim().openPIMList(PIM.TODO_LIST, PIM.READ_ONLY, tasks_id[j]);
        }
      }
      
      // Tasks are not queried by date here, so every task is read and then filtered by
      // collectTasks.
      tasks = toDoList.items();
      collectTasks(tasks, tasks_id[j], viewStart, listEnd);
      toDoList.close();
      toDoList = null;
    }
  }

  /**
   * Closes whatever lists are still open, ignoring errors, and drops the PIM instance so that
   * getPim fetches it again on next use.
   */
  public void closeTodayList() {
    try {
      if(eventList != null) {
        eventList.close();
      }
    } catch(PIMException pe) { 
    } catch(Exception e) { }
    
    try {
      if(toDoList != null) {
        toDoList.close();
      }
    } catch(PIMException pe) { 
    } catch(Exception e) { }    
    
    eventList = null;
    toDoList = null;
    pim = null;
    System.gc();
  }

  private EventListCanvas getTodayView() throws PaginationException {
    if(todayView == null) {
      // Built on first use, and updateSize is called once at creation.
      todayView = new EventListCanvas(this, settings);
      todayView.updateSize();
    }
    return todayView;
  }

  private EventDetailsScreen getDetailsWindow() {
    if(detailsWindow == null) {
      detailsWindow = new EventDetailsScreen(this, settings);
    }
    return detailsWindow;
  }

  /**
   * Leaves browsing mode, restarts reloads and hides the MIDlet by clearing the current display.
   */
  public void minimize() {
    if(browsingMode) {
      try {
        browsingMode = false;
        getTodayView().setStandByMode(false);
      } catch(PaginationException e) { }
    }
    scheduleRefresh();
    Display.getDisplay(this).setCurrent(null);
  }
    
  private PIM getPim() {
    if(pim == null) {
      pim = PIM.getInstance();
    }
    return pim;
  }
    
  /**
   * Opens the item's list for writing and leaves it in eventList, so the caller can remove or read
   * the event; closeTodayList closes it later. The first event with the same UID is returned.
   */
  private Event findEvent(PimRecord item) throws PIMException {
    eventList = (EventList)getPim().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE, item.listName);
    Event matchingEvent = eventList.createEvent();
    matchingEvent.addString(Event.UID, 0, item.uid);
    Enumeration iterator = eventList.items(matchingEvent);
    if(iterator.hasMoreElements()) {
      return (Event)iterator.nextElement();
    }
    throw new PIMException("Item was not found. It might have been removed by another application.");
  }

  private ToDo findToDo(PimRecord item) throws PIMException {
    toDoList = (ToDoList) getPim().openPIMList(PIM.TODO_LIST, PIM.READ_WRITE, item.listName);
    ToDo matchingToDo = toDoList.createToDo();
    matchingToDo.addString(ToDo.UID, 0, item.uid);
    Enumeration iterator = toDoList.items(matchingToDo);
    if(iterator.hasMoreElements()) {
      return (ToDo)iterator.nextElement();
    }
    throw new PIMException("Item was not found. It might have been removed by another application.");
  }
  
  private void showConfirmation(String s) {
    getConfirmAlert().setString(s);
    Display.getDisplay(this).setCurrent(getConfirmAlert());    
  }
  
  /**
   * The main screen is restored first, so an error raised by the action appears over it. The
   * pending state and the alert are cleared whatever the choice.
   */
  private void confirmAction(boolean ok) {
    returnToMain();
    if(ok) {
      if(pendingAction == 1) {
        deleteItem(selectedItem);
      } else if(pendingAction == 2) {
        completeTask(selectedItem);
      }
    }
    pendingAction = 0;
    selectedItem = null;
    confirmAlert = null;
    System.gc();
  }
  
  private void returnToMain() {
    try {
      if(mainViewActive) {
          getTodayView().show();
      } else {
          getDetailsWindow().show();
      }    
    } catch(PaginationException e) { }
  }

  /**
   * Only asks for confirmation; the deletion runs from confirmAction once Ok is chosen.
   */
  public void delete(PimRecord item) {
    pendingAction = 1;
    selectedItem = item;
    showConfirmation("Delete: " + item.title);
  }

  public void taskCompleted(PimRecord item) {
    pendingAction = 2;
    selectedItem = item;
    showConfirmation("Set Completed: " + item.title);
  }

  /**
   * Removal goes through the list that findEvent or findToDo left open, and reloadItems then
   * closes it. A delete made from the details screen also closes that screen.
   */
  private void deleteItem(PimRecord item) {
    try {
      // type 1 is an event, anything else a task
      if(item.type == 1) {
        Event event = findEvent(item);
        eventList.removeEvent(event);
      } else {
        ToDo task = findToDo(item);
        toDoList.removeToDo(task);
      }

      reloadItems();
      if(!mainViewActive) {
        discardDetailsWindow();
      }      
    } catch(PIMException pe) {
      closeTodayList();
      showError("Error accessing calendar\nDetails:\n" + pe.getMessage(), false);
    } catch(SecurityException se) {
      closeTodayList();
      showError("Access denied to the Calendar or File System. Please enable access permissions to use MobyToday. Exiting..", true);
    } catch(Exception e) {
      closeTodayList();
      showError(e.getMessage(), false);
    }
  }

  /**
   * Sets COMPLETED, replacing an existing value or adding one; the task then drops out of the list
   * on reload, because collectTasks skips completed tasks. In lists without COMPLETED support
   * nothing changes, but the items are still reloaded.
   */
  private void completeTask(PimRecord item) {
    try {

      // type 0 is a task
      if(item.type == 0) {
        ToDo task = findToDo(item);
        if(toDoList.isSupportedField(ToDo.COMPLETED)) {          
          if(task.countValues(ToDo.COMPLETED) > 0) {
            task.setBoolean(ToDo.COMPLETED, 0, 0, true);
          } else {
            task.addBoolean(ToDo.COMPLETED, 0, true);
          }
          task.commit();  
        }
        
        reloadItems();
        if(!mainViewActive) {
          discardDetailsWindow();
        }        
      } else {
        showError("Item is not of Task type", false);
      }
    } catch(PIMException pe) {
      closeTodayList();
      showError("Error accessing calendar\nDetails:\n" + pe.getMessage(), false);
    } catch(SecurityException se) {
      closeTodayList();
      showError("Access denied to the Calendar or File System. Please enable access permissions to use MobyToday. Exiting..", true);
    } catch(Exception e) {
      closeTodayList();
      showError(e.getMessage(), false);
    }
  }

  /**
   * Looks the item up again by UID and builds a details record from it; for events the list
   * record's instance times are passed, so a repeated event shows the chosen instance. The lists
   * are then closed and the details screen becomes current.
   */
  public void showEventDetails(PimRecord item) {
    try {
      PimRecord detailsRecord = null;
      
      if(item.type == 1) {
        Event event = findEvent(item);
        detailsRecord = new PimRecord(event, item.timestamp, item.endTime, eventList, true);
      } else {
        ToDo task = findToDo(item);
        detailsRecord = new PimRecord(task, toDoList, true);
      }
      
      closeTodayList();
      getDetailsWindow().showEvent(detailsRecord);
      mainViewActive = false;
      returnToMain();
    } catch(PIMException pe) {
      closeTodayList();
      showError("Error accessing calendar\nDetails:\n" + pe.getMessage(), false);
    } catch(SecurityException se) {
      closeTodayList();
      showError("Access denied to the Calendar or File System. Please enable access permissions to use MobyToday. Exiting..", true);
    } catch(Exception e) {
      closeTodayList();
      showError(e.getMessage(), false);
    }
  }
  
  /**
   * Drops the details screen so that the next showEventDetails builds a fresh one, and returns to
   * the list.
   */
  private void discardDetailsWindow() {
    detailsWindow = null;
    mainViewActive = true;
    returnToMain();
  }

  public void closeEventDetailsWindow() {
    discardDetailsWindow();
    System.gc();
  }

  /**
   * Falls back to background type 0, None, and saves the change so it persists.
   */
  public void backgroundLoadError() {
    settings.backgroundType = 0;
    settings.backgroundChanged();
    saveSettings();
  }
  
  /**
   * The reload runs on its own thread so the command handler returns at once; errors come back as
   * an error alert. todayView is used directly, so the view must already exist.
   */
  private void loadWeekAhead(final boolean weekAhead) {
    weekAheadMode = weekAhead;
    
    Thread t = new Thread() {
      public final void run() {
        try {
          todayView.setBackMode(weekAheadMode);
          reloadItems();
        } catch(PaginationException pe) {
          showError(pe.getMessage(), false);
        }
      }
    };
    t.start();
  }
  
  public void showWeekAhead() {
    loadWeekAhead(true);
  }

  public void hideWeekAhead() {
    loadWeekAhead(false);
  }

  public void pauseApp() {
  }
  
  /**
   * Stops reloads and saves settings; exit also calls it.
   */
  public void destroyApp(boolean unconditional) {
    pauseRefresh();
    saveSettings();
  }

  /**
   * Replaces the text of the single error alert and shows it; exit decides what its Ok does.
   */
  public void showError(String s, boolean exit) {
    exitAfterError = exit;
    getErrorAlert().setString(s);
    Display.getDisplay(this).setCurrent(getErrorAlert());
  }
}
