/*
 * Drives a chat client on a MIDP phone: it builds its screens from a string table, form-encodes
 * requests into one shared byte buffer, hands them to a request thread, and turns the replies into
 * MessageRecord objects drawn on one canvas. Control enters through commandAction and handleKey,
 * which dispatch on a command's index in commandLabels and on pendingState. Each show method
 * rebuilds chatCanvas, adds its commands and sets pendingState, which paintScreen, the key handler
 * and the Back handling then read. A request runs as writeRequestHeader, then append calls, then
 * startRequest, which sets mode 5. onRequestStatus later leaves mode 5 and picks the next screen
 * by the pendingState saved at the start. The same buffer also holds attachments, kept at its end
 * while a request body is built at its front, and settings persist in a record store under fixed
 * record numbers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Commands, key presses, paint calls and request callbacks all share the fields below, so each
 * show method, each request and the response handler must leave pendingState, previousState, mode
 * and buffer in agreement.
 */
public class TMessengerMIDlet extends MIDlet
implements CommandListener
{
  /**
   * True from construction until startApp has loaded settings, strings and the buffer.
   */
  public boolean starting;
  private static final int STATE_CHAT_LIST = 6;
  private static final int STATE_MESSAGE_VIEW = 19;
  private static final int STATE_COMPOSE = 7;
  private static final int STATE_PROFILE_EDIT = 23;
  private static final int STATE_IMAGE_PREVIEW = 24;
  private static final int STATE_REPLY = 11;
  private static final int STATE_MAIN_MENU_ITEM = 0;
  private static final int STATE_SETTINGS_ITEM = 5;
  private static final int STATE_GROUP_LIST = 17;
  private static final int STATE_REGISTER = 29;
  private static final int STATE_LOGIN = 22;
  private static final int STATE_THREAD_LIST = 12;
  private static final int STATE_FILE_BROWSER = 2;
  private static final int STATE_UPLOAD = 8;
  private static final int STATE_SIGNUP = 25;
  private static final int STATE_ABOUT = 4;
  private static final int STATE_SYSTEM_INFO = 28;
  private static final int STATE_EDIT_PROFILE = 9;
  private static final int STATE_SMILEY_PICK = 1;
  private static final int STATE_ERROR = 26;
  private static final int STATE_STATUS = 21;
  private static final int STATE_IMAGE_VIEW = 31;
  private static final int STATE_USER_INFO = 10;
  private static final int CMD_SAVE_FILE = 32;
  private static final int STATE_SEND_FILE = 3;
  private static final int STATE_PICTURE = 20;
  private static final int STATE_DOWNLOAD = 27;
  private static final int STATE_MESSAGE_LIST = 16;
  private static final int STATE_MEDIA = 15;
  private static final int STATE_PING = 18;
  private static final int STATE_FORWARD = 30;
  private static final int STATE_DELETE = 13;
  private static final int STATE_PURGE = 14;
  private static final int STATE_FONT_LARGE = 29;
  private static final int STATE_FONT_SMALL = 28;
  private static final int SIZE_SMALL = 3;
  private static final int SIZE_MEDIUM = 2;
  private static final int TYPE_TEXT = 0;
  private static final int TYPE_IMAGE = 1;
  /**
   * Indexed by a 4-bit nibble in appendBytes to write the two digits that follow each escape byte.
   */
  private static final byte[] HEX_DIGITS = {
    48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70
  };
  private static final int KIND_NONE = 0;
  private static final int KIND_PICTURE = 1;
  private static final int KIND_VIDEO = 2;
  private static final int KIND_SOUND = 3;
  /**
   * Each row starts with the type code to return, followed by the leading bytes to match;
   * pictureType checks the rows in order.
   */
  private static final short[][] IMAGE_SIGNATURES = {
    {2, (short)0xFF, (short)0xD8}, {1, 71, 73, 70}
  };
  /**
   * Serves as the lower bound for the buffer size in kilobytes when the settings form is saved.
   */
  private static final int DEFAULT_WIDTH = 40;
  private static final int CMD_BACK = 4;
  private static final int CMD_SEND = 3;
  private static final int CMD_REFRESH = 2;
  private static final int CMD_HELP = 7;
  private static final int CMD_EXIT = 5;
  private static final int CMD_MENU = 6;
  private static final int CMD_SELECT = 4;
  private static final int CMD_OPTIONS = 3;
  private static final int CMD_CANCEL = 5;
  private static final int CMD_OK = 1;
  private static final int CMD_NEXT = 8;
  private static final int CMD_PREVIOUS = 26;
  private static final int CMD_DELETE_ITEM = 9;
  public int frameCounter;
  private static final int CMD_ATTACH = 13;
  private static final int CMD_ZOOM_IN = 24;
  private static final int CMD_ZOOM_OUT = 25;
  private static final int CMD_RESULT_100 = 100;
  private static final int CMD_RESULT_17 = 17;
  private static final int CMD_RESULT_22 = 22;
  private static final int CMD_RESULT_31 = 31;
  private static final int CMD_RESULT_12 = 12;
  private static final int CMD_RESULT_16 = 16;
  private static final int CMD_RESULT_14 = 14;
  private static final int CMD_RESULT_97 = 97;
  private static final int CMD_RESULT_27 = 27;
  private static final int CMD_RESULT_15 = 15;
  private static final int CMD_RESULT_99 = 99;
  private static final int CMD_RESULT_11 = 11;
  private static final int CMD_RESULT_30 = 30;
  private static final int CMD_RESULT_20 = 20;
  private static final int CMD_RESULT_98 = 98;
  private static final int CMD_RESULT_18 = 18;
  private static final int CMD_RESULT_21 = 21;
  private static final int CMD_RESULT_23 = 23;
  private static final int CMD_RESULT_19 = 19;
  /**
   * The current screen or request; set by every show method and by startRequest, and read by
   * paintScreen, handleKey, onChatCommand and onRequestStatus to decide what to draw and where to
   * go next.
   */
  private int pendingState;
  /**
   * Set to 5 by startRequest while a request runs, 4 once a status arrives, and 3 after a good
   * reply has been parsed; at 5 only the cancel command is handled and key presses only bump
   * frameCounter.
   */
  private int mode;
  /**
   * Messages per page sent as the size parameter; the settings form clamps it to 5..50 and the
   * default is 15.
   */
  private int pageSize;
  /**
   * Byte count reported by the request thread so far; the progress screen shows it only when it is
   * above zero.
   */
  private int pendingByte;
  private boolean attachmentIsPhoto;
  /**
   * Raised when the cancel command arrives during a request and cleared again by startRequest.
   */
  private boolean isCancelled;
  private ChatCanvas chatCanvas;
  private int gap;
  /**
   * Controls of whichever settings, profile or reply form is open; the save handlers read them by
   * the same positions their builders used, so a builder and its handler must change together.
   */
  private ChoiceGroup[] choiceGroups;
  private int canvasHeight;
  private int canvasWidth;
  /**
   * Labels of the string-table entries of type 0; a command's number everywhere in this class is
   * its position in this vector.
   */
  private Vector commandLabels;
  private HttpRequestThread requestThread;
  private int fontNumber;
  private String replyAddress;
  private String quotedText;
  private Display display;
  /**
   * 1 opens an attachment through platformRequest, any other value downloads it through a request;
   * forced to 0 without MIDP 2.
   */
  private int attachmentMode;
  /**
   * Which screen a chosen template is inserted into: 26 means the reply form, anything else the
   * message text box.
   */
  private int returnState;
  private String lastError;
  private String lastSeenText;
  /**
   * Becomes true after the first jump to the remembered group, so later room-list loads show the
   * summary instead.
   */
  private boolean hasSeenMessage;
  private AbstractFileBrowser fileStore;
  /**
   * 1 when the file class probe succeeded; a nonzero value enables the file browser, file image
   * and save commands.
   */
  private int fileStoreMode;
  private List fileList;
  private BitmapFont font;
  private Form settingsForm;
  /**
   * Room list from the last room request; its index is -1 until a group is chosen.
   */
  private MessageRecord currentMessages;
  /**
   * Buffer size in kilobytes, chosen by available memory, then possibly overridden by the stored
   * setting.
   */
  private int maxSize;
  private Image pictureImage;
  private static final int BUFFER_SIZE_DEFAULT = 32;
  private static final int BUFFER_SIZE_MIN = 32;
  /**
   * When 1, pictures of type 2 skip Image.createImage and go straight to the GifDecoder fallback
   * in showMedia.
   */
  private int ownJpegDecoder;
  private int attachmentSize;
  private String downloadName;
  private GifDecoder gifDecoder;
  /**
   * State that commands 7 and 8 on the canvas return to; many request and show methods copy
   * pendingState into it first.
   */
  private int previousState;
  private String messageText;
  private String privateText;
  private String privateSubject;
  private int reservedIndex;
  private long reservedTimestamp;
  private String lastFileName;
  private long reservedMillis;
  /**
   * Text rendering offset in the range -1..1, stored directly and shown in the settings form as a
   * choice index one higher.
   */
  private int padding;
  private String locale;
  private static final String[] MEDIA_PROPERTIES = {
    "supports.mixing", "supports.audio.capture",
    "supports.video.capture", "supports.recording", "audio.encodings",
    "video.encodings", "video.snapshot.encodings"};
  private MediaPlayer mediaPlayer;
  private boolean hasMediaSupport;
  /**
   * Messages of the current group; an empty record shows the empty-group view.
   */
  private MessageRecord selectedMessage;
  private boolean isMidp2;
  private TextBox messageTextBox;
  private String newAddress;
  private String newPassword;
  private String newSignature;
  private String newUsername;
  private int reservedCount;
  private List settingsList;
  /**
   * Text layout that paintScreen draws in its default case; rebuilt by each show method.
   */
  private ScrollText renderer;
  private String userPassword;
  private List templateList;
  private String platformName;
  private int imageOffsetX;
  private int imageOffsetY;
  private MessageRecord profileRecord;
  private String profilesName;
  private int savedSeconds;
  private Form registerForm;
  private int launchCount;
  private Form uploadForm;
  private Form replyForm;
  private String serverUrl;
  /**
   * 1 loads the smiley images into smileyTable, 0 drops the table; loadSmileys always normalizes
   * it back to 0 or 1.
   */
  private int smileyEnabled;
  private ImageTable smileyTable;
  private boolean hasSmsSupport;
  private String smscAddress;
  /**
   * 1 plays a tone with toneNote, toneDuration and toneVolume after each request ends.
   */
  private int signalMode;
  private int toneDuration;
  private int toneNote;
  private int toneVolume;
  /**
   * Start of this session; savedSeconds plus the time since here gives the total online time.
   */
  private long startMillis = System.currentTimeMillis();
  private RecordStore recordStore;
  /**
   * Source of all labels, colour styles and prepared screens, looked up by a group number and an
   * entry number.
   */
  private RecordFile stringTable;
  private TextField[] textFields;
  private String serverHost;
  private Form profileForm;
  private String userName;
  private boolean hasPhotoSupport;
  private int reservedMode;
  private String[] savedTemplates;
  private Graphics offscreenGraphics;
  /**
   * Single work area for the outgoing request body, the reply and any attachment; its size is
   * maxSize kilobytes, fixed once in startApp.
   */
  public byte[] buffer;
  /**
   * End of the request body written so far; writeRequestHeader resets it to 0.
   */
  public int bufferPos;
  /**
   * Length of the reply; reset to 0 by startRequest and passed to MessageRecord when a reply is
   * parsed.
   */
  public int responseLength;
  /**
   * Copied from serverUrl by startRequest just before the request thread is created.
   */
  public String requestUrl;

  /**
   * Text drafts start empty so their length checks and reply subject logic never see null, and the
   * ten template slots match settings records 19 to 28.
   */
  public TMessengerMIDlet() {
    messageText = "";
    privateSubject = "";
    privateText = "";
    lastSeenText = "";
    savedTemplates = new String[10];
    display = Display.getDisplay(this);
    chatCanvas = new ChatCanvas(this);
    starting = true;
    // The splash canvas is shown at once; onSplashFinished later replaces it with chatCanvas.
    display.setCurrent(new SplashCanvas(this, 0));
  }

  /**
   * A result of 0 builds the main menu before showing the canvas; any other result shows
   * chatCanvas as it stands.
   */
  public void onSplashFinished(int result) {
    if (result == 0) {
      showMainMenu();
      display.setCurrent(chatCanvas);
    }
    else {
      display.setCurrent(chatCanvas);
    }
  }

  /**
   * Adds a command whose label comes from commandLabels; an index past the end of the list adds
   * nothing, so commandLabels must already be loaded by loadStrings.
   */
  private void addMenuCommand(Displayable screen, int labelIndex, int type, int priority) {
    if (commandLabels.size() > labelIndex) {
      String label = (String) commandLabels.elementAt(labelIndex);
      screen.addCommand(new Command(label, type, priority));
    }
  }

  // Copies bytes into the request buffer, form-encoding them when escape is set.
  private void appendBytes(byte[] data, int offset, int length, boolean escape) {
    // A null array writes nothing and leaves bufferPos unchanged.
    if (data != null) {
      if (escape) {
        for (int n = offset; n < offset + length; n++) {
          int value = 0xFF & (int) data[n];

          // Byte 0 and bytes above 127 become three bytes: the escape byte, then the high and low
          // nibble digits; value 200, for example, splits into nibbles 12 and 8. The caller must
          // leave room, since escaped input can grow to three times its length.
          if (value <= 0 || value > 127) {
            buffer[bufferPos++] = 37;
            buffer[bufferPos++] = HEX_DIGITS[value >> 4 & 15];
            buffer[bufferPos++] = HEX_DIGITS[value & 15];
            continue;
          }

          // A space becomes a single substitute byte, and the three listed values get the same
          // three-byte escape as non-ASCII bytes, so they can't split or end a field of the form
          // body.
          switch (value) {
            case 32:
              buffer[bufferPos++] = 43;
              break;
            case 38:
            case 37:
            case 43:
              buffer[bufferPos++] = 37;
              buffer[bufferPos++] = HEX_DIGITS[value >> 4 & 15];
              buffer[bufferPos++] = HEX_DIGITS[value & 15];
              break;
            default:
              buffer[bufferPos++] = (byte) value;
          }
        }

      }
      else {
        // Unescaped data is copied as it stands; bufferPos then points past it for the next
        // append.
        System.arraycopy(data, offset, buffer, bufferPos, length);
        bufferPos += length;
      }
    }
  }

  /**
   * Appends a whole array; null is ignored rather than treated as empty.
   */
  private void appendAllBytes(byte[] data, boolean escape) {
    if (data == null) {
      return;
    }
    appendBytes(data, 0, data.length, escape);
  }

  // Converts the text to the single-byte charset of the string table before appending.
  private void appendString(String text, boolean escape) {

    // One byte per character, so the output length equals the text length; a character of 128 or
    // more that isn't found in the map keeps only its low 8 bits through the cast.
    byte[]data = new byte[text.length()];

    int c, n = 0;
    for (int k = 0; k < text.length(); k++) {
      c = text.charAt(k);
      if (c >= 128) {
        // The search runs from the top of the map, so a character found at index 16 is written as
        // 16 | 128, which is 144.
        for (int i = 127; i >= 0; i--) {
          if (RecordFile.cyrillicMap[i] == c) {
            c = i | 128;
            break;
          }
        }
      }
      data[n++] = (byte) c;
    }

    appendAllBytes(data, escape);
  }

  /**
   * XORs one code per character and returns the decimal result; characters above 127 are first
   * moved into a single-byte range, so 1040 becomes 1040 - 848 = 192. Two equal characters cancel
   * each other, and an empty text gives "0".
   */
  private String xorChecksum(String text) {
    int sum = 0;
    for (int k = 0; k < text.length(); k++) {
      int c = text.charAt(k);
      if (c > 127) {
        if (c == 1025) {
          c = 168;
        }
        else if (c == 1105) {
          c = 184;
        }
        else {
          c -= 848;
        }
      }
      sum ^= c;
    }
    return Integer.toString(sum);
  }

  /**
   * Any unexpected exception leaves the remaining flags at their defaults, so the client still
   * starts on a device that lacks some properties.
   */
  private void readEnvironment() {
    try {
      platformName = System.getProperty("microedition.platform");
      profilesName = System.getProperty("microedition.profiles");
      locale = System.getProperty("microedition.locale");
      // MIDP 2 is assumed when "2" occurs after the first character of the profiles string; a null
      // profiles string throws here, and the outer catch skips every check after it.
      isMidp2 = profilesName.indexOf("2") > 0;
      hasPhotoSupport = false;
      String value = System.getProperty("supports.video.capture");
      if (value != null) {
        hasPhotoSupport = value.compareTo("true") == 0;
      }
      hasMediaSupport = false;
      // Any one of the listed media properties being present is enough to mark media support.
      for (int n = 0; n < MEDIA_PROPERTIES.length; n++) {
        if (System.getProperty(MEDIA_PROPERTIES[n]) != null) {
          hasMediaSupport = true;
          break;
        }
      }
      smscAddress = System.getProperty("wireless.messaging.sms.smsc");
      try {
        // The class is only loaded to test for its presence; failure of any kind means no
        // messaging support.
        Class.forName("javax.wireless.messaging.MessageConnection");
        hasSmsSupport = true;
      }
      catch (Throwable ex) {
        hasSmsSupport = false;
      }
      fileStoreMode = 0;
      try {
        // The file class probe decides file support; on success the browser is rooted at "a:" and
        // fileStoreMode becomes 1, otherwise it stays 0.
        Class.forName("com.siemens.mp.io.File");
        fileStore = new FileBrowser(null, null, "a:");
        fileStoreMode = 1;
      }
      catch (Throwable ex) {
      }
    }
    catch (Throwable ex) {
    }
  }

  /**
   * Parses and clamps into [lowerBound, upperBound]; with bounds 5..50, "3" gives 5, "80" gives
   * 50, and text that doesn't parse gives the lower bound.
   */
  private int parseIntClamped(String text, int lowerBound, int upperBound) {
    try {
      int result = (Integer.parseInt(text));
      if (result < lowerBound) {
        return lowerBound;
      }
      if (result > upperBound) {
        return upperBound;
      }
      return result;
    }
    catch (Exception ex) {
      return lowerBound;
    }
  }

  /**
   * Failures on close are ignored, since this runs only while the MIDlet is being destroyed.
   */
  private void closeRecordStore() {
    try {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }
  }

  /**
   * During a request only command 23 is handled: it marks the request cancelled and asks the
   * running thread to stop; every other command is dropped.
   */
  public void commandAction(Command command, Displayable screen) {
    if (mode == 5) {
      switch (commandIndex(command)) {
        case 23:
          System.err.println("+");
          isCancelled = true;
          if (requestThread != null) {
            requestThread.cancel();
          }
          break;
      }
      return;
    }
    // Routing compares the screen with the fields holding the current screens, so a screen that
    // has since been replaced no longer matches any handler.
    if (screen == chatCanvas) {
      onChatCommand(command);
    }
    else if (screen == messageTextBox) {
      onMessageBoxCommand(command);
    }
    else if (screen == replyForm) {
      onReplyFormCommand(command);
    }
    else if (screen == settingsList) {
      onSettingsListCommand(command);
    }
    else if (screen == templateList) {
      onTemplateListCommand(command);
    }
    else if (screen == settingsForm) {
      onSettingsFormCommand(command);
    }
    else if (screen == profileForm) {
      onProfileFormCommand(command);
    }
    else if (screen == registerForm) {
      onRegisterFormCommand(command);
    }
    else if (screen == fileList) {
      onFileListCommand(command);
    }
    else if (screen == uploadForm) {
      onUploadFormCommand(command);
    }
  }

  /**
   * Command 7 discards the form and command 8 saves it; either way the form and its controls are
   * dropped and the settings list shown again.
   */
  private void onSettingsFormCommand(Command command) {
    switch (commandIndex(command)) {
      case 7:
        settingsForm = null;
        textFields = null;
        choiceGroups = null;
        display.setCurrent(settingsList);
        break;
      case 8:
        // The settings list index picks the form layout built in onSettingsListCommand: 1 paging,
        // 2 display, 3 signal, 4 templates, and anything else the connection fields.
        switch (settingsList.getSelectedIndex()) {
          case 1:
            // Both values are clamped, e.g. a page size of 2 becomes 5 and a buffer size of 900
            // becomes 500; a new buffer size takes effect only after the next start.
            pageSize = parseIntClamped(textFields[0].getString(), 5, 50);
            maxSize = parseIntClamped(textFields[1].getString(),
                                        DEFAULT_WIDTH, 500);
            // The form adds the attachment choice for every device, but it is read only on MIDP 2;
            // elsewhere the mode stays 0.
            if (isMidp2) {
              attachmentMode = choiceGroups[0].getSelectedIndex();
            }
            else {
              attachmentMode = 0;
            }
            break;
          case 3:
            if (hasMediaSupport) {
              signalMode = choiceGroups[0].getSelectedIndex();
            }
            else {
              signalMode = 0;
            }
            toneNote = parseIntClamped(textFields[0].getString(), 0, 127);
            toneDuration = parseIntClamped(textFields[1].getString(), 100,
                                             5000);
            toneVolume = parseIntClamped(textFields[2].getString(), 0, 100);
            break;
          case 4:
            int n = savedTemplates.length;
            for (int k = 0; k < n; k++) {
              savedTemplates[k] = textFields[k].getString();
            }
            break;
          case 2:
            ownJpegDecoder = choiceGroups[0].getSelectedIndex();
            gap = choiceGroups[1].getSelectedIndex();
            // Choice index 0..2 maps back to padding -1..1.
            padding = choiceGroups[2].getSelectedIndex() - 1;
            int oldMode = smileyEnabled;
            smileyEnabled = choiceGroups[3].getSelectedIndex();
            // Smileys are reloaded only when the choice changed, which saves reading the images
            // again.
            if (oldMode != smileyEnabled) {
              loadSmileys();
            }
            break;
          default:
            serverUrl = textFields[0].getString();
            // serverHost is derived again so the progress and result screens show the new host.
            serverHost = extractHost(serverUrl);
            userName = textFields[1].getString();
            userPassword = textFields[2].getString();
            break;
        }
        // The controls are dropped only after all values have been read from them.
        textFields = null;
        choiceGroups = null;
        settingsForm = null;
        display.setCurrent(settingsList);
    }
  }

  /**
   * Command 3 sends the draft, possibly with an attachment; the other commands keep the draft text
   * in messageText before leaving the box, so showComposeForm can restore it.
   */
  private void onMessageBoxCommand(Command command) {
    switch (commandIndex(command)) {
      case 3: {
        String text = messageTextBox.getString();
        messageText = text;
        // An empty text sends nothing and shows result 258 instead.
        if (text.length() == 0) {
          showResult(258);
          display.setCurrent(chatCanvas);
          chatCanvas.repaint();
          break;
        }
        int n = 0;
        int option = 3;
        int size = 0;
        // The attachment sits in the last attachmentSize bytes of buffer; without one the type
        // defaults to 3.
        if (attachmentSize > 0) {
          option = pictureType(buffer, buffer.length - attachmentSize);
          // Base64 takes 4 bytes for 3, and each '+' of it is sent as %2B.
          size = (attachmentSize + 2) / 3 * 4;
          if (size <= buffer.length) {
            // The encoded copy is written at the front of buffer and then moved to the end, which
            // frees the front for the request body built next.
            n = MessageRecord.encodeData(buffer, buffer.length - attachmentSize,
                                       attachmentSize, buffer, 0);
            System.arraycopy(buffer, 0, buffer, buffer.length - n, n);
            for (int k = buffer.length - n; k < buffer.length; k++) {
              if (buffer[k] == 43) {
                size += 2;
              }
            }
          }
        }
        // From here on the front of buffer is overwritten; the encoded attachment at the end must
        // not be reached before it is appended.
        writeRequestHeader(3);
        appendString("&text=", false);
        appendString(text, true);
        appendString("&idgroup=", false);
        // The group id is taken from field 1 of the current group and escaped like any other
        // value.
        appendAllBytes(currentMessages.value(1), true);
        appendString("&size=" + pageSize, false);

        boolean sent = true;
        if (attachmentSize > 0) {
          appendString(
              "&type=" + option + "&asize=" + attachmentSize + "&data="
              , false);
          // A request that the buffer can't hold is refused, and the attachment it overwrote
          // is dropped.
          if (bufferPos + size > buffer.length) {
            // Any attachment that didn't fit is dropped and the error screen shows the buffer
            // length and the attachment size.
            showErrorScreen(18, Integer.toString(buffer.length), attachmentSize,
                            null);
            attachmentSize = 0;
            break;
          }
          // The encoded bytes are escaped as they are appended, which is why each of their '+'
          // characters was counted as three bytes in size.
          appendBytes(buffer, buffer.length - n, n, true);
          sent = false;
        }
        // sent stays true only when there is no attachment, so the request still carries a zero
        // type and size.
        if (sent) {
          appendString("&type=0&asize=0", false);
        }
        // A sent message is handled in onRequestStatus as state 1, which clears the draft and
        // shows the returned messages.
        startRequest(1);
        break;
      }
      // Template selection returns here because its return state 1 isn't 26.
      case 9:
        showTemplateList(1);
        break;
      case 12:
        messageText = messageTextBox.getString();
        // With file support the camera waits behind a screen in state 97; otherwise capture starts
        // at once.
        if (fileStoreMode == 1) {
          showCameraScreen();
        }
        else {
          startCamera();
        }
        break;
      case 13:
        messageText = messageTextBox.getString();
        showPhoto(false);
        break;
      case 29:
        messageText = messageTextBox.getString();
        openFileBrowser();
        break;
      case 30:
        messageText = messageTextBox.getString();
        showImageFromFile(null);
        break;
      case 7:
        messageText = messageTextBox.getString();
        showMessageActions();
        break;
    }
  }

  /**
   * Command 3 sends the reply with group id -1 to the stored reply address; the draft fields are
   * kept until the request succeeds in state 26.
   */
  private void onReplyFormCommand(Command command) {
    switch (commandIndex(command)) {
      case 3:
        privateSubject = textFields[1].getString();
        privateText = textFields[2].getString();
        // An empty body sends nothing and shows result 258.
        if (privateText.length() == 0) {
          showResult(258);
          display.setCurrent(chatCanvas);
          chatCanvas.repaint();
          break;
        }
        writeRequestHeader(9);
        appendString("&idgroup=-1", false);
        appendString("&iduser=", false);
        appendString(replyAddress, true);
        appendString("&pm_sub=", false);
        appendString(privateSubject, true);
        appendString("&pm_text=", false);
        appendString(privateText, true);
        startRequest(26);
        break;
      case 9:
        showTemplateList(26);
        break;
      // Leaving keeps the subject and text, so showReplyForm offers them again next time.
      case 7:
        privateSubject = textFields[1].getString();
        privateText = textFields[2].getString();
        showMessageActions();
        break;
    }
  }

  /**
   * Back returns to the compose box; any other command treats the selected item first as a folder
   * to open.
   */
  private void onFileListCommand(Command command) {
    switch (commandIndex(command)) {
      case 7:
        showComposeForm(true);
        return;
      default:

        String item = fileList.getString(fileList.getSelectedIndex());
        try {
          // listFiles throwing means the item isn't a folder, so the code below treats it as a
          // file.
          fileList = (fileStore.listFiles(item));
          addMenuCommand(fileList, 8, Command.SCREEN, 10);
          addMenuCommand(fileList, 7, Command.BACK, 10);
          display.setCurrent(fileList);
          fileList.setCommandListener(this);
          return;
        }
        catch (Exception ex) {
        }
        // Only names ending in one of the four listed extensions are shown as pictures; any other
        // file is ignored.
        String lower = item.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg")
            || lower.endsWith(".gif") || lower.endsWith(".bmp")) {
          showImageFromFile(item);
        }
    }
  }

  /**
   * Command 10 saves all settings and command 7 only leaves; any other command, such as the list's
   * own select, opens the form for the selected entry.
   */
  private void onSettingsListCommand(Command command) {
    switch (commandIndex(command)) {
      case 10:
        saveSettings(true);
        showMainMenu();
        return;
      case 7:
        showMainMenu();
        return;
      default:

    }
    int n = this.settingsList.getSelectedIndex();
    System.err.println(n);
    // The form title reuses the list entry text, and the layout below must match the reading order
    // in onSettingsFormCommand.
    settingsForm = new Form(settingsList.getString(n));
    switch (n) {
      case 1:
        textFields = new TextField[2];
        choiceGroups = new ChoiceGroup[1];
        textFields[0] = new TextField(stringTable.getString(16, 10),
                                        String.valueOf(pageSize), 3,
                                        TextField.NUMERIC);
        settingsForm.append(textFields[0]);
        textFields[1] = new TextField(stringTable.getString(16, 2),
                                        String.valueOf(maxSize), 6,
                                        TextField.NUMERIC);
        settingsForm.append(textFields[1]);
        choiceGroups[0] = new ChoiceGroup(stringTable.getString(16, 11),
                                            Choice.EXCLUSIVE);
        choiceGroups[0].append(stringTable.getString(16, 12), null);
        choiceGroups[0].append(stringTable.getString(16, 13), null);
        // Masking with 1 keeps a stored value within the two choices.
        choiceGroups[0].setSelectedIndex(attachmentMode & 1, true);
        settingsForm.append(choiceGroups[0]);
        break;
      case 2:
        choiceGroups = new ChoiceGroup[4];
        choiceGroups[0] = new ChoiceGroup(stringTable.getString(16, 14),
                                            Choice.EXCLUSIVE);
        choiceGroups[0].append(stringTable.getString(16, 15), null);
        choiceGroups[0].append(stringTable.getString(16, 16), null);
        choiceGroups[0].setSelectedIndex(ownJpegDecoder & 1, true);
        settingsForm.append(choiceGroups[0]);
        choiceGroups[1] = new ChoiceGroup(stringTable.getString(16, 5),
                                            Choice.EXCLUSIVE);
        choiceGroups[1].append("0", null);
        choiceGroups[1].append("1", null);
        choiceGroups[1].setSelectedIndex(gap & 1, true);
        settingsForm.append(choiceGroups[1]);
        choiceGroups[2] = new ChoiceGroup(stringTable.getString(16, 6),
                                            Choice.EXCLUSIVE);
        choiceGroups[2].append("-1", null);
        choiceGroups[2].append("0", null);
        choiceGroups[2].append("1", null);
        // padding ranges -1..1, so adding one gives choice index 0..2.
        choiceGroups[2].setSelectedIndex(padding + 1, true);
        settingsForm.append(choiceGroups[2]);
        choiceGroups[3] = new ChoiceGroup(stringTable.getString(16, 37),
                                            Choice.EXCLUSIVE);
        choiceGroups[3].append(stringTable.getString(16, 15), null);
        choiceGroups[3].append(stringTable.getString(16, 16), null);
        choiceGroups[3].setSelectedIndex(smileyEnabled & 1, true);
        settingsForm.append(choiceGroups[3]);
        break;
      case 3:
        textFields = new TextField[3];
        choiceGroups = new ChoiceGroup[1];
        choiceGroups[0] = new ChoiceGroup(stringTable.getString(16, 17),
                                            Choice.EXCLUSIVE);
        choiceGroups[0].append(stringTable.getString(16, 15), null);
        choiceGroups[0].append(stringTable.getString(16, 16), null);
        choiceGroups[0].setSelectedIndex(signalMode & 1, true);
        settingsForm.append(choiceGroups[0]);
        textFields[0] = new TextField(stringTable.getString(16, 18),
                                        String.valueOf(toneNote), 3,
                                        TextField.NUMERIC);
        settingsForm.append(textFields[0]);
        textFields[1] = new TextField(stringTable.getString(16, 19),
                                        String.valueOf(toneDuration), 6,
                                        TextField.NUMERIC);
        settingsForm.append(textFields[1]);
        textFields[2] = new TextField(stringTable.getString(16, 20),
                                        String.valueOf(toneVolume), 3,
                                        TextField.NUMERIC);
        settingsForm.append(textFields[2]);
        break;
      // One field per template slot, each up to 80 characters, labelled with its number from 1.
      case 4:
        int length = savedTemplates.length;
        textFields = new TextField[length];
        for (int i = 0; i < length; i++) {
          textFields[i] = new TextField(stringTable.getString(16, 7) + " "
                                          + (i + 1),
                                          savedTemplates[i], 80,
                                          TextField.ANY);
          settingsForm.append(textFields[i]);
        }
        break;
      // The connection form is used for index 0 and for any index not listed above.
      default:
        textFields = new TextField[3];
        textFields[0] = new TextField(stringTable.getString(16, 1),
                                        serverUrl, 80, TextField.ANY);
        settingsForm.append(textFields[0]);
        textFields[1] = new TextField(stringTable.getString(16, 8),
                                        userName, 80, TextField.ANY);
        settingsForm.append(textFields[1]);
        textFields[2] = new TextField(stringTable.getString(16, 9),
                                        userPassword, 80, TextField.ANY);
        settingsForm.append(textFields[2]);
    }
    addMenuCommand(settingsForm, 8, Command.SCREEN, 10);
    addMenuCommand(settingsForm, 7, Command.BACK, 10);
    settingsForm.setCommandListener(this);
    display.setCurrent(settingsForm);
  }

  /**
   * Command 8 inserts the chosen template at the caret of the screen named by returnState; command
   * 7 returns to that screen unchanged. The list is dropped in both cases.
   */
  private void onTemplateListCommand(Command command) {
    switch (commandIndex(command)) {
      case 8: {
        String item = templateList.getString(templateList.getSelectedIndex());
        switch (returnState) {
          case 26:
            textFields[2].insert(item, textFields[2].getCaretPosition());
            display.setCurrent(replyForm);
            break;
          default:
            messageTextBox.insert(item, messageTextBox.getCaretPosition());
            display.setCurrent(messageTextBox);
        }
        templateList = null;
        return;
      }
      case 7: {
        switch (returnState) {
          case 26:
            display.setCurrent(replyForm);
            break;
          default:
            display.setCurrent(messageTextBox);
        }
        templateList = null;
        return;
      }
    }
  }

  /**
   * Command 7 drops the form; command 3 sends profile changes as request mode 7, handled later as
   * state 8.
   */
  private void onProfileFormCommand(Command command) {
    switch (commandIndex(command)) {
      case 7:
        textFields = null;
        profileForm = null;
        showMainMenu();
        return;
      case 3:
        previousState = pendingState;
        writeRequestHeader(7);
        appendString("&newusername=", false);
        // The name comes from the login rather than the form, since the form's name field can't be
        // edited.
        appendString(userName, true);
        appendString("&newpass=", false);
        newPassword = textFields[1].getString();
        appendString(newPassword, true);
        appendString("&newuser_adres=", false);
        appendString(textFields[2].getString(), true);
        appendString("&newuser_sign=", false);
        appendString(textFields[3].getString(), true);
        appendString("&newuser_about=", false);
        // The about field is filled with the device summary from buildClientInfo, not with user
        // input.
        appendString(buildClientInfo(), true);
        textFields = null;
        profileForm = null;
        startRequest(8);
        return;
    }
  }

  /**
   * Command 3 sends a registration as request mode 10, handled later as state 9, which switches
   * the login to the new name and password on success.
   */
  private void onRegisterFormCommand(Command command) {
    switch (commandIndex(command)) {
      case 7:
        textFields = null;
        profileForm = null;
        showMainMenu();
        return;
      case 3:
        previousState = pendingState;
        writeRequestHeader(10);
        appendString("&newname=", false);
        newUsername = textFields[0].getString();
        // An empty name or password stops here with the form still shown and nothing sent.
        if ( (newUsername == null) | (newUsername.length() == 0)) {
          return;
        }
        appendString(newUsername, true);
        appendString("&newpass=", false);
        newPassword = textFields[1].getString();
        if ( (newPassword == null) | (newPassword.length() == 0)) {
          return;
        }
        appendString(newPassword, true);
        appendString("&newuser_adres=", false);
        newAddress = textFields[2].getString();
        appendString(newAddress, true);
        appendString("&newuser_sign=", false);
        newSignature = textFields[3].getString();
        appendString(newSignature, true);
        appendString("&newuser_about=", false);
        appendString(buildClientInfo(), true);
        textFields = null;
        registerForm = null;
        startRequest(9);
        return;
    }
  }

  /**
   * Command 8 writes the first attachmentSize bytes of buffer, where a downloaded attachment was
   * decoded, to the folder and name entered; a failure shows an alert that returns to the form.
   */
  private void onUploadFormCommand(Command command) {
    switch (commandIndex(command)) {
      case 8: {
        String name = textFields[1].getString() + "\\"
            + textFields[0].getString();
        try {
          fileStore.writeBytes(buffer, 0, attachmentSize, name);
          display.setCurrent(chatCanvas);
          chatCanvas.repaint();

        }
        catch (Exception ex) {
          display.setCurrent(new Alert(null, ex.getMessage(), null,
                                       AlertType.ERROR), uploadForm);
        }
        return;
      }
      case 7:
        display.setCurrent(chatCanvas);
        chatCanvas.repaint();
        return;
    }
  }

  /**
   * Handles the commands of every canvas screen; many of them read pendingState or previousState
   * to decide where to go.
   */
  private void onChatCommand(Command command) {
    switch (commandIndex(command)) {
      // A room list without a chosen group opens a room only when hasNext() reports true; in any
      // state but 12 an existing list is shown again; otherwise the room list is requested anew.
      case 0: {
        boolean os = true;
        if (currentMessages != null) {
          if (currentMessages.index == -1) {
            if (currentMessages.hasNext()) {
              showRoom();
              os = false;
            }
          }
          else if (pendingState != 12) {
            showRoom();
            os = false;
          }
        }
        if (os) {
          requestRooms();
        }
        break;
      }
      // Mode 0 asks for the first page and mode 1 for the page starting at the selected message.
      case 1:
        requestMessageThread(0);
        break;
      case 2:
        requestMessageThread(1);
        break;
      case 3:
        showComposeForm(true);
        break;
      case 4:
        showSettingsMenu();
        break;
      case 5:
        openHelp();
        break;
      // Statistics become the return point, since previousState records where to go back to.
      case 6:
        previousState = pendingState;
        showStatistics();
        chatCanvas.repaint();
        break;
      // Command 7 returns from photo, file image and camera screens to the compose box, and from
      // the player screen to the room or message view.
      case 7:
        switch (previousState) {
          case 20:
            showComposeForm(true);
            break;
          case 25:
            if (selectedMessage == null) {
              showRoom();
            }
            else {
              showMessageActions();
            }
            break;
          case 31:
          case 97:
            showComposeForm(true);
            break;
        }
        break;
      // Command 8 is Back for most screens, routed by previousState; state 14 first drops the
      // picture and attachment and then takes the same path as states 1, 2, 11 and 18.
      case 8:
        switch (previousState) {
          case 14:
            clearPicture();
            attachmentSize = 0;
            // falls through
          case 1:
          case 2:
          case 11:
          case 18:
            if (selectedMessage == null) {
              showRoom();
            }
            else {
              showMessageActions();
            }
            clearPicture();
            attachmentSize = 0;
            break;
          // After a room list or room view, Back shows the room, or the main menu when no room
          // list has been loaded.
          case 3:
          case 12:
            if (currentMessages == null) {
              showMainMenu();
            }
            else {
              showRoom();
            }
            break;
          // Back from the live viewfinder takes a snapshot and shows it.
          case 19:
            showPhoto(true);
            break;
          case 20:
            showComposeForm(false);
            break;
          // State 25 is the player screen after platformRequest returned true, which under MIDP
          // means the MIDlet must exit before the request is served.
          case 25:
            destroyApp(true);
            notifyDestroyed();
            break;
          case 31:
            showComposeForm(false);
            break;
          default:
            showMainMenu();
            break;
        }
        chatCanvas.repaint();
        break;
      case 11:
        destroyApp(true);
        notifyDestroyed();
        break;
      // The capture command starts the camera only from the photo screen or the camera wait
      // screen.
      case 12:
        switch (pendingState) {
          case 20:
          case 97:
            startCamera();
            break;
        }
        break;
      case 14:
        requestUserInfo();
        break;
      case 15:
        requestRoomUsers();
        break;
      // Video (state 23) releases all player resources, sound (state 24) only the player;
      // afterwards the view returns and the attachment is cleared.
      case 16:
        if (mediaPlayer != null) {
          switch (pendingState) {
            case 23:
              mediaPlayer.releaseAll();
              mediaPlayer = null;
              break;
            case 24:
              mediaPlayer.release();
              mediaPlayer = null;
              break;
          }
        }
        if (selectedMessage == null) {
          showMainMenu();
        }
        else {
          showMessageActions();
        }
        clearPicture();
        attachmentSize = 0;
        break;
      case 17:
      case 18:
      case 19:
        openAttachment();
        break;
      case 20:
      case 21:
        showReplyForm();
        break;
      case 22:
        showMainMenu();
        break;
      case 24:
        requestProfile();
        break;
      case 26:
        showRegisterForm();
        break;
      // Command 27 remembers the current group as the one to reopen at the next start, command 31
      // forgets it; both persist at once.
      case 27:
        if ( (currentMessages != null) &&
            (currentMessages.index >= 0)) {
          lastSeenText = currentMessages.field(1);
          saveSettings(true);
        }
        break;
      case 28:
        previousState = pendingState;
        showSystemInfo();
        break;
      case 29:
        if (pendingState == 31) {
          openFileBrowser();
        }
        break;
      case 31:
        if ( (currentMessages != null) &&
            (currentMessages.index >= 0)) {
          lastSeenText = "";
          saveSettings(true);
        }
        break;
      case CMD_SAVE_FILE:
        showUploadForm();
        break;
    }
  }

  /**
   * Every request starts here: bufferPos goes back to 0 and the body begins with the client
   * version, the request type and the escaped credentials, e.g. mode=3 for a sent message.
   */
  private void writeRequestHeader(int requestType) {
    bufferPos = 0;
    appendString("midlet=0.32&mode=" + requestType + "&username=",
                 false);
    appendString(userName, true);
    appendString("&password=", false);
    appendString(userPassword, true);
  }

  /**
   * Only the counters and font are written on exit, through the short form of saveSettings; errors
   * are ignored so exit always completes.
   */
  public void destroyApp(boolean unconditional) {
    try {
      saveSettings(false);
      closeRecordStore();
    }
    catch (Exception ex) {}
  }

  /**
   * Drops both picture sources so paintScreen falls back to its text box in the picture states.
   */
  private void clearPicture() {
    pictureImage = null;
    gifDecoder = null;
  }

  private String describeBytes(byte[] data) {
    return null;
  }

  // Maps a numeric or textual content type to the kind of viewer used for it.
  private int mediaKind(String contentType) {
    int s;
    try {
      s = Integer.parseInt(contentType);
    }
    catch (Exception e) {
      s = -1;
    }
    switch (s) {
      case 0:
        return KIND_NONE;
      case 1:
      case 2:
      case 3:
      case 4:
        return KIND_PICTURE;
      case 5:
        return KIND_VIDEO;
      default:
        if (contentType.toLowerCase().indexOf("video") != -1) {
          return KIND_VIDEO;
        }
        if (contentType.toLowerCase().indexOf("audio") != -1) {
          return KIND_SOUND;
        }
        if (contentType.toLowerCase().indexOf("image") != -1) {
          return KIND_PICTURE;
        }

        return KIND_NONE;
    }
  }

  /**
   * Compares the bytes at offset with each signature row; a match on the first row returns 2, on
   * the second 1, and no match returns 3. The data must hold at least three bytes from offset.
   */
  private int pictureType(byte[] data, int offset) {
    for (int n = 0; n < IMAGE_SIGNATURES.length; n++) {
      boolean matches = true;
      for (int k = 0; k < IMAGE_SIGNATURES[n].length - 1; k++) {
        if ( (data[offset + k] & 0xFF) != IMAGE_SIGNATURES[n][k + 1]) {
          matches = false;
          break;
        }
      }
      if (matches) {
        return IMAGE_SIGNATURES[n][0];
      }
    }

    return 3;
  }

  /**
   * Joins the platform, profile, screen size, locale and supported features with ", ", then cuts
   * the final separator; the base string always ends in one, so the cut is never empty.
   */
  private String buildClientInfo() {
    String value = platformName + ", " + profilesName + ", " + canvasWidth +
        "*" +
        canvasHeight + ", " + locale + ", ";
    if (hasMediaSupport) {
      value += "MMedia, ";
    }
    if (hasPhotoSupport) {
      value += "Photo, ";
    }
    if (hasSmsSupport) {
      value += "Sms, ";
      if (smscAddress != null) {
        value += smscAddress + ", ";
      }
    }
    if (fileStoreMode != 0) {
      value += "File, ";
    }
    return value.substring(0, value.length() - 2);
  }

  /**
   * Formats total online time as hours:minutes:seconds with two-digit fields; 3725 seconds becomes
   * "01:02:05". Hours above 99 simply take more digits.
   */
  private String formatOnlineTime() {
    long now = System.currentTimeMillis();

    int n = savedSeconds + (int) ( (now - startMillis) / 1000L);
    String s = "";
    if (n / 3600 < 10) {
      s = "0";
    }
    s += Integer.toString(n / 3600) + ":";
    n %= 3600;
    if (n / 60 < 10) {
      s += "0";
    }
    s += Integer.toString(n / 60) + ":";
    n %= 60;
    if (n < 10) {
      s += "0";
    }
    s += Integer.toString(n);
    return s;
  }

  /**
   * Any store error returns errorValue, so callers can pass their own default or null.
   */
  private byte[] readRecord(int recordIndex, byte[] errorValue) {
    try {
      return (recordStore.getRecord(recordIndex));
    }
    catch (Exception ex) {
    }
    return errorValue;
  }

  // Records hold strings as big-endian 16-bit character pairs.
  private String readStringRecord(int recordIndex, String defaultValue) {
    byte[] data = readRecord(recordIndex, null);
    if ( (data == null) || (data.length == 1)) {
      return defaultValue;
    }
    String value = "";
    int ch = 0;
    // Even bytes hold the high byte and odd bytes complete the character, so a two-character value
    // uses four bytes.
    for (int n = 0; n < data.length; n++) {
      if ( (n & 1) == 0) {
        ch = (int) data[n];
      }
      else {
        ch = (ch << 8) | (data[n] & 0xFF);
        value += (char) (ch);

      }
    }
    return value;
  }

  /**
   * Reads the value as decimal text; a placeholder record gives the default through its string
   * form, and unparsable text gives the default directly.
   */
  private int readIntRecord(int recordIndex, int defaultValue) {
    String value = "";
    try {
      return Integer.parseInt(readStringRecord(recordIndex,
                                                 String.valueOf(defaultValue)));
    }
    catch (Exception ex) {
      return defaultValue;
    }
  }

  /**
   * Inserts one separator before the last three digits only, so 1234567 becomes "1234.567" and 999
   * stays "999".
   */
  private String formatThousands(int value) {
    String s = String.valueOf(value);
    int length = s.length();
    if (length > 3) {
      return s.substring(0, length - 3) + '.' + s.substring(length - 3);
    }
    return s;
  }

  private String extractHost(String url) {
      int offset = url.indexOf("//");
      if (offset < 0) {
        return url;
      }
      offset += 2;
      int b = url.indexOf("/", offset);
      if (b < 0) {
        b = url.length();
      }
      return url.substring(offset, b);
  }

  /**
   * Commands are matched by label text, so -1 comes back for a label not in the list, and that
   * falls to the default or to no case in each handler.
   */
  private int commandIndex(Command cmd) {
    return commandLabels.indexOf(cmd.getLabel());
  }

  /**
   * A missing name counts as the demo account, and the comparison ignores case.
   */
  private boolean isDemoUser() {
    boolean demo = true;
    if (userName != null) {
      demo = userName.toUpperCase().equals("DEMO");
    }
    return demo;
  }

  /**
   * During a request a key only adds 1000 to frameCounter and repaints.
   */
  public void handleKey(int gameAction, int keyCode) {
    if (mode == 5) {
      frameCounter += 1000;
      chatCanvas.repaint();
      return;
    }
    // Digit keys keep their code; for any other key the game action decides which digit it stands
    // for.
    switch (keyCode) {
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        break;
      default:
        // Game actions are mapped onto the matching digit keys.
        switch (gameAction) {
          // Canvas.UP, LEFT, RIGHT, DOWN and FIRE map to digits 2, 4, 6, 8 and 5; any other game
          // action leaves the key code unchanged.
          case 1:
            keyCode = 50;
            break;
          case 2:
            keyCode = 52;
            break;
          case 5:
            keyCode = 54;
            break;
          case 6:
            keyCode = 56;
            break;
          case 8:
            keyCode = 53;
            break;
        }
        break;
    }
    switch (keyCode) {
      case 35:
        requestMessageThread(1);
        break;
      case 42:
        requestMessageThread(0);
        break;
      case 48:
        // In the message view key 0 opens the reply form for a group id containing "-" and the
        // compose box otherwise.
        if (pendingState == 11) {
          if (currentMessages.field(1).indexOf("-") >= 0) {
            showReplyForm();
            break;
          }
          showComposeForm(true);
        }
        break;
      case 49:
        requestUserInfo();
        break;
      case 50:
        switch (pendingState) {
          // In the picture states 14, 20 and 31, keys move the image by 32 pixels; elsewhere keys
          // 2 and 8 scroll the text.
          case 14:
          case 20:
          case 31:
            imageOffsetY += 32;
            break;
          default:
            renderer.popPosition();
            break;
        }
        break;
      case 51:
        openAttachment();
        break;
      case 52:
        // Key 4 steps to the previous message or room when there is one.
        switch (pendingState) {
          case 11:
            if (selectedMessage.hasPrevious()) {
              showMessageActions();
            }
            break;
          case 12:
            if (currentMessages.hasPrevious()) {
              showRoom();
            }
            break;
          case 14:
          case 20:
          case 31:
            imageOffsetX += 32;
            break;
        }
        break;
      // Key 5 takes a snapshot in the viewfinder, starts capture on the camera wait screen, and
      // otherwise cycles the font 0, 1, 2, 3 and back to 0.
      case 53:
        switch (pendingState) {
          case 19:
            showPhoto(true);
            break;
          case 97:
            startCamera();
            break;
          default:
            fontNumber++;
            if (fontNumber > 3) {
              fontNumber = 0;
            }
            loadFont(fontNumber);
            renderer.setMetrics(font, padding, gap);
            break;
        }
        break;
      // Key 6 mirrors key 4 in the forward direction.
      case 54:
        switch (pendingState) {
          case 11:
            if (selectedMessage.hasNext()) {
              showMessageActions();
            }
            break;
          case 12:
            if (currentMessages.hasNext()) {
              showRoom();
            }
            break;
          case 14:
          case 20:
          case 31:
            imageOffsetX -= 32;
            break;
        }
        break;
      case 55:
        showSettingsMenu();
        break;
      case 56:
        switch (pendingState) {
          case 14:
          case 20:
          case 31:
            imageOffsetY -= 32;
            break;
          default:
            renderer.pushPosition();
            break;
        }
        break;
      case 57:
        requestRooms();
        break;
    }
    // Every handled key ends with a repaint, even one that changed nothing.
    chatCanvas.repaint();
  }

  /**
   * Records are read in a fixed order starting at 1; saveSettings writes the same numbers, so both
   * lists must change together.
   */
  private void loadSettings() {
    int n = 1;
    serverUrl = readStringRecord(n++,
                                   "http://chat.example/chat/index.php");

    serverHost = extractHost(serverUrl);
    userName = readStringRecord(n++, "demo");
    userPassword = readStringRecord(n++, "demo");
    pageSize = readIntRecord(n++, 15);
    // The default here is the size startApp chose by available memory, used only when nothing is
    // stored yet.
    maxSize = readIntRecord(n++, maxSize);
    padding = readIntRecord(n++, 0);
    gap = readIntRecord(n++, 0);
    launchCount = readIntRecord(n++, 0);
    savedSeconds = readIntRecord(n++, 0);
    fontNumber = readIntRecord(n++, 0);
    attachmentMode = readIntRecord(n++, 0);
    ownJpegDecoder = readIntRecord(n++, 0);
    signalMode = readIntRecord(n++, 0);
    toneNote = readIntRecord(n++, 80);
    toneDuration = readIntRecord(n++, 700);
    toneVolume = readIntRecord(n++, 90);
    lastSeenText = readStringRecord(n++, "");
    smileyEnabled = readIntRecord(n++, 1);
    // The ten templates take records 19 to 28, within the 30 records opened at start.
    for (int k = 0; k < savedTemplates.length; k++) {
      savedTemplates[k] = readStringRecord(n++, "");
    }
  }

  /**
   * Font files are named by index, so fontNumber must stay within the files present.
   */
  private void loadFont(int index) {
    font = new BitmapFont("/font" + index + ".dat");
  }

  /**
   * Reads the resource into the front of buffer and returns the count; the end of a shorter
   * resource ends the loop with an exception, and a longer one is cut at buffer.length.
   */
  private int readResourceIntoBuffer(String fileName) {
    int k = 0;
    DataInputStream data = null;
    try {
      InputStream stream = getClass().getResourceAsStream(fileName);
      data = new DataInputStream(stream);
      // A resource shorter than the buffer ends in an EOFException.
      for (int n = 0; n < buffer.length; n++) {
        buffer[k] = data.readByte();
        k++;
      }
      return k;
    }
    catch (IOException ex) {
      System.out.println("io error " + ex);
    }
    finally {
      try {
        data.close();
      }
      catch (Exception ex) {
      }
    }
    return k;
  }

  /**
   * When enabled, each smiley text is paired with its image, some texts sharing one; a load
   * failure keeps the pairs added so far.
   */
  private void loadSmileys() {
    if (smileyEnabled != 0) {
      try {
        smileyTable = new ImageTable(8);
        Image image = Image.createImage("/sm01.png");
        smileyTable.add(":)", image);
        image = Image.createImage("/sm02.png");
        smileyTable.add(":(", image);
        image = Image.createImage("/sm03.png");
        smileyTable.add(";)", image);
        image = Image.createImage("/sm04.png");
        smileyTable.add(":p", image);
        smileyTable.add(":P", image);
        image = Image.createImage("/sm05.png");
        smileyTable.add("8)", image);
        smileyTable.add("%)", image);
      }
      catch (Exception ex1) {}
      smileyEnabled = 1;
    }
    else {
      smileyTable = null;
      smileyEnabled = 0;
    }
  }

  /**
   * commandLabels comes from here, so addMenuCommand and commandIndex work only after this has
   * run.
   */
  private void loadStrings() {
    stringTable = new RecordFile("/strings.dat");
    commandLabels = stringTable.getAllByType(0);
  }

  /**
   * A new store is padded with one-byte placeholder records up to recordCount, so setRecord on
   * each fixed number has a record to replace.
   */
  private void openRecordStore(int recordCount) {
    try {
      recordStore = RecordStore.openRecordStore("chatreader", true);
      int n = recordStore.getNumRecords();
      byte[] data = new byte[1];
      data[0] = 0;
      if (n < recordCount) {
        for (int k = n; k < recordCount; k++) {
          recordStore.addRecord(data, 0, data.length);
        }
      }
    }
    catch (Exception ex) {}
  }

  /**
   * The clip size is stored as the canvas size, which the show methods use for layout and
   * centering.
   */
  public synchronized void paintScreen(Graphics graphics) {
    canvasWidth = graphics.getClipWidth();
    canvasHeight = graphics.getClipHeight();
    // In the live viewfinder only a two-pixel frame is drawn, leaving the inner area that
    // startCamera gives to the video.
    if (pendingState == 19) {
      graphics.setColor(0x00FF00);
      graphics.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
      graphics.setColor(0xFF0000);
      graphics.drawRect(1, 1, canvasWidth - 3, canvasHeight - 3);
    }
    else {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      // The picture states draw the image or GIF at the current offsets; a GIF paint failure drops
      // the decoder and shows the error text instead.
      switch (pendingState) {
        case 14:
        case 20:
        case 31: {
          boolean showText = true;
          if (pictureImage != null) {
            graphics.drawImage(pictureImage, imageOffsetX, imageOffsetY,
                               Graphics.TOP | Graphics.LEFT);
            showText = false;
          }
          else if (gifDecoder != null) {
            try {
              gifDecoder.paint(imageOffsetX, imageOffsetY, 0, 0, canvasWidth,
                               canvasHeight, graphics);
              showText = false;
            }
            catch (Exception ex) {
              lastError = ex.getMessage();
              gifDecoder = null;
            }
          }
          // Without a picture a styled box is drawn, with lastError added when there is one.
          if (showText) {
            ByteSequence style = stringTable.getEntry(8, 153);
            graphics.setColor(style.background);
            graphics.fillRect(8, 8, canvasWidth - 15, canvasHeight - 15);
            ScrollText text = new ScrollText(font, padding, gap);
            text.setBounds(10, 10, canvasWidth - 20, canvasHeight - 20);
            text.addHeader(style);
            if (lastError != null && lastError.length() > 0) {
              ByteSequence errorStyle = stringTable.getEntry(8, 152);
              text.addItem(new ByteSequence(lastError.getBytes(),
                                            errorStyle.background,
                                            errorStyle.foreground));
            }
            text.paint(graphics);
            graphics.setColor(0x000040);
            graphics.drawRect(7, 7, canvasWidth - 14, canvasHeight - 14);
          }
          break;
        }
        // Wait and player states show a single styled message chosen by state.
        case 24:
        case 27:
        case 97:
        case 98:
        case 99: {
          ByteSequence style;
          switch (pendingState) {
            case 24:
              style = stringTable.getEntry(12, 2);
              break;
            case 27:
              style = stringTable.getEntry(12, 3);
              break;
            case 97:
            case 98:
              style = stringTable.getEntry(12, 1);
              break;
            default:
              style = stringTable.getEntry(12, 0);
              break;
          }
          graphics.setColor(style.background);
          graphics.fillRect(8, 8, canvasWidth - 15, canvasHeight - 15);
          ScrollText text = new ScrollText(font, padding, gap);
          text.setBounds(10, 10, canvasWidth - 20, canvasHeight - 20);
          text.addHeader(style);
          text.paint(graphics);
          graphics.setColor(0x000040);
          graphics.drawRect(7, 7, canvasWidth - 14, canvasHeight - 14);
          break;
        }
        default:
          // While a request runs the progress screen shows the host and, once bytes arrive, the
          // byte count.
          if (mode == 5) {
            // Progress screen shown while a request is running.
            ByteSequence style = stringTable.getEntry(17, 0);
            graphics.setColor(style.background);
            ScrollText text = new ScrollText(font, padding, gap);
            // Screens narrower than 176 pixels get thinner margins.
            if (canvasWidth < 176) {
              graphics.fillRect(2, 2, canvasWidth - 4, canvasHeight - 4);
              text.setBounds(3, 3, canvasWidth - 6, canvasHeight - 6);
            }
            else {
              graphics.fillRect(8, 8, canvasWidth - 15, canvasHeight - 15);
              text.setBounds(10, 10, canvasWidth - 20, canvasHeight - 20);
            }
            text.addHeader(style);
            text.addHeader(stringTable.getEntry(17, 4));
            ByteSequence hostStyle = stringTable.getEntry(17, 2);
            text.addHeader(new ByteSequence(serverHost.getBytes(),
                                            hostStyle.background,
                                            hostStyle.foreground));
            if (pendingByte > 0) {
              text.addHeader(stringTable.getEntry(17, 1));
              ByteSequence sizeStyle = stringTable.getEntry(17, 2);
              String s = " " + formatThousands(pendingByte) + " ";
              text.addHeader(new ByteSequence(s.getBytes(),
                                              sizeStyle.background,
                                              sizeStyle.foreground));
              text.addHeader(stringTable.getEntry(17, 3));
            }
            text.paint(graphics);
            graphics.setColor(0x000040);
            if (canvasWidth < 176) {
              graphics.drawRect(1, 1, canvasWidth - 3, canvasHeight - 3);
              break;
            }
            graphics.drawRect(7, 7, canvasWidth - 14, canvasHeight - 14);
            break;
          }
          // Any other state draws the text prepared by the last show method.
          renderer.paint(graphics);
          break;
      }
    }
  }

  public void pauseApp() {
  }

  /**
   * Loads a bundled resource into buffer and shows it like a downloaded attachment.
   */
  private void openResourceMedia(String fileName, String contentType) {
    int size = readResourceIntoBuffer(fileName);
    showMedia(buffer, 0, size, contentType);
  }

  /**
   * Plays the tone only when the signal is enabled.
   */
  private void playSignal() {
    if (signalMode == 1) {
      MediaPlayer.playTone(toneNote, toneDuration, toneVolume);
    }
  }

  /**
   * Does nothing without a chosen group, a selected message, or when the message's field 6 is "0".
   */
  private void openAttachment() {
    if ( (currentMessages == null) || (currentMessages.index < 0) ||
        (selectedMessage == null) ||
        (selectedMessage.field(6).compareTo("0") == 0)) {
      return;
    }
    switch (attachmentMode) {
      case 1:
        try {
          // The name and password are form-encoded, as in a request.
          bufferPos = 0;
          appendString("username=", false);
          appendString(userName, true);
          appendString("&password=", false);
          appendString(userPassword, true);
          // The query carries the credentials and the message id from field 0; a true result shows
          // the player screen.
          boolean status = platformRequest("http://" + serverHost +
              "/chat/show.php?" + new String(buffer, 0, bufferPos) +
              "&messageid=" +
              selectedMessage.field(0));
          if (status) {
            showPlayerScreen();
          }
          System.err.println(status);

        }
        catch (ConnectionNotFoundException ex) {
          System.err.println(ex.getMessage());
        }
        return;
      default:

        // Otherwise the attachment is fetched as request mode 4, parsed in state 4 and shown by
        // showMedia.
        previousState = pendingState;
        writeRequestHeader(4);
        appendString("&messageid=", false);
        appendAllBytes(selectedMessage.value(0), true);
        startRequest(4);
        return;
    }
  }

  /**
   * Asks for the room list; the reply is parsed in state 3.
   */
  private void requestRooms() {
    writeRequestHeader(1);
    appendString("&la=1&pm=1", false);
    startRequest(3);
  }

  /**
   * Needs a chosen group; mode 1 continues from field 1 of the selected message, and mode 0, or no
   * selection, starts from "0".
   */
  private void requestMessageThread(int mode) {
    if ( (currentMessages == null) || (currentMessages.index < 0)) {
      return;
    }
    String startId = "0";
    if (mode == 1) {
      if (selectedMessage != null) {
        startId = selectedMessage.field(1);
      }
    }
    writeRequestHeader(2);
    appendString("&msgcount=" + startId + "&size=" + pageSize +
                 "&idgroup=", false);
    appendAllBytes(currentMessages.value(1), true);

    startRequest(2);
  }

  /**
   * The profile reply arrives in state 7 and fills the profile form.
   */
  private void requestProfile() {
    previousState = pendingState;
    writeRequestHeader(6);

    startRequest(7);
  }

  /**
   * The user id field is 5 in a group whose id contains "-" and 4 otherwise.
   */
  private void requestUserInfo() {
    if ( (currentMessages == null) || (currentMessages.index < 0) ||
        (selectedMessage == null)) {
      return;
    }
    previousState = pendingState;
    writeRequestHeader(5);
    appendString("&iduser=", false);
    if (currentMessages.field(1).indexOf("-") >= 0) {
      appendAllBytes(selectedMessage.value(5), true);
    }
    else {
      appendAllBytes(selectedMessage.value(4), true);
    }
    startRequest(5);
  }

  /**
   * The member list arrives in state 6 and is shown by showRoomUsers.
   */
  private void requestRoomUsers() {
    if ( (currentMessages == null) || (currentMessages.index < 0)) {
      return;
    }
    previousState = pendingState;
    writeRequestHeader(8);
    appendString("&idgroup=", false);
    appendAllBytes(currentMessages.value(1), true);
    startRequest(6);
  }

  /**
   * full writes every record; the short form skips records 1 to 7, writes records 8 to 10, and
   * stops.
   */
  private void saveSettings(boolean full) {
    int n = 1;
    if (full) {
      writeStringRecord(n++, serverUrl);
      writeStringRecord(n++, userName);
      writeStringRecord(n++, userPassword);
      writeIntRecord(n++, pageSize);
      writeIntRecord(n++, maxSize);
      writeIntRecord(n++, padding);
      writeIntRecord(n++, gap);
    }
    else {
      n += 7;
    }

    // The stored counters come from the values loaded at start, so repeated saves in one session
    // write the same launch count and the time elapsed so far.
    writeIntRecord(n++, launchCount + 1);
    long delta = System.currentTimeMillis() - startMillis;
    writeIntRecord(n++, savedSeconds + (int) (delta / 1000L) );
    writeIntRecord(n++, fontNumber);
    if (!full) {
      return;
    }

    writeIntRecord(n++, attachmentMode);
    writeIntRecord(n++, ownJpegDecoder);
    writeIntRecord(n++, signalMode);
    writeIntRecord(n++, toneNote);
    writeIntRecord(n++, toneDuration);
    writeIntRecord(n++, toneVolume);
    writeStringRecord(n++, lastSeenText);
    writeIntRecord(n++, smileyEnabled);
    for (int k = 0; k < savedTemplates.length; k++) {
      writeStringRecord(n++, savedTemplates[k]);
    }
  }

  /**
   * Works only with a loaded room list; passing true clears attachmentSize, and the attachment
   * commands appear only while an attachment is kept.
   */
  private void showComposeForm(boolean keepAttachment) {
    if (currentMessages != null) {
      clearPicture();
      if (keepAttachment) {
        attachmentSize = 0;
      }
      // The box restores the saved draft, up to 900 characters.
      messageTextBox = new TextBox(null, messageText, 900,
                                           TextField.ANY);
      addMenuCommand(messageTextBox, 3, Command.SCREEN, 10);
      if (hasPhotoSupport) {
        addMenuCommand(messageTextBox, 12, Command.SCREEN, 30);
      }
      if (fileStoreMode != 0) {
        addMenuCommand(messageTextBox, 29, Command.SCREEN, 40);
      }
      if (attachmentSize > 0) {
        if (attachmentIsPhoto) {
          if (hasPhotoSupport) {
            addMenuCommand(messageTextBox, 13, Command.SCREEN, 31);
          }
        }
        else if (fileStoreMode != 0) {
          addMenuCommand(messageTextBox, 30, Command.SCREEN, 41);
        }
      }
      addMenuCommand(messageTextBox, 9, Command.SCREEN, 50);
      addMenuCommand(messageTextBox, 7, Command.BACK, 60);
      messageTextBox.setCommandListener(this);
      display.setCurrent(messageTextBox);
    }
  }

  /**
   * Copies the quoted text and reply address from the selected message; the fields used depend on
   * whether the group id contains "-".
   */
  private void showReplyForm() {
    clearPicture();

    attachmentSize = 0;
    String subject;
    if (currentMessages.field(1).indexOf("-") >= 0) {
      quotedText = selectedMessage.field(4);
      replyAddress = selectedMessage.field(5);
      String prefix = stringTable.getString(18, 4);
      subject = selectedMessage.field(2);
      // A subject already typed wins; otherwise the prefix is added only if the subject doesn't
      // already start with it.
      if (privateSubject.length() > 0) {
        subject = privateSubject;
      }
      else if (subject.indexOf(prefix) != 0) {
        subject = prefix + subject;
      }
    }
    else {
      quotedText = selectedMessage.field(3);
      replyAddress = selectedMessage.field(4);
      subject = privateSubject;
    }
    replyForm = new Form(stringTable.getString(18, 0));
    textFields = new TextField[3];
    textFields[0] = new TextField(stringTable.getString(18, 1),
                                    quotedText,
                                    900, TextField.UNEDITABLE);
    replyForm.append(textFields[0]);
    textFields[1] = new TextField(stringTable.getString(18, 2),
                                    subject, 80,
                                    TextField.ANY);
    replyForm.append(textFields[1]);
    textFields[2] = new TextField(stringTable.getString(18, 3),
                                    privateText, 500, TextField.ANY);
    replyForm.append(textFields[2]);
    addMenuCommand(replyForm, 3, Command.SCREEN, 10);

    addMenuCommand(replyForm, 9, Command.SCREEN, 20);
    addMenuCommand(replyForm, 7, Command.BACK, 30);
    replyForm.setCommandListener(this);
    display.setCurrent(replyForm);
  }

  /**
   * Statistics come from a prepared string-table screen followed by device info, launch count and
   * online time.
   */
  private void showStatistics() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = stringTable.createRenderer(3, font, padding, gap, 0, 0,
                                            canvasWidth, canvasHeight);

    ByteSequence marker = stringTable.getEntry(7, 5);
    renderer.addItem(stringTable.getEntry(7, 37));
    renderer.addItem(new ByteSequence(buildClientInfo().getBytes(),
                                       marker.background, marker.foreground));
    String launches = Integer.toString(launchCount);
    renderer.addItem(stringTable.getEntry(7, 35));
    renderer.addItem(new ByteSequence(launches.getBytes(),
                                       marker.background, marker.foreground));
    renderer.addItem(stringTable.getEntry(7, 36));
    renderer.addItem(new ByteSequence(formatOnlineTime().getBytes(),
                                       marker.background, marker.foreground));
    pendingState = 13;
    display.setCurrent(chatCanvas);

  }

  /**
   * Resets the picture state and the offsets, then chooses a viewer by mediaKind; downloadName
   * keeps the type for the save form.
   */
  private void showMedia(byte[] data, int offset, int length, String contentType) {
    imageOffsetX = 0;
    imageOffsetY = 0;
    pictureImage = null;
    gifDecoder = null;
    downloadName = contentType;
    switch (mediaKind(contentType)) {
      case KIND_PICTURE:
        try {
          // The thrown codes only route to the catch below, where type 2 retries with GifDecoder.
          if (pictureType(data, offset) == 2 && ownJpegDecoder == 1) {
            throw new Exception("001");
          }

          pictureImage = Image.createImage(data, offset, length);
          if (pictureImage == null) {
            throw new Exception("002");
          }
          int width = pictureImage.getWidth();
          int height = pictureImage.getHeight();
          if ( (width <= 0) | (height <= 0)) {
            pictureImage = null;
            throw new Exception("003");
          }
          // A smaller picture is centered: width 100 on a 176-wide canvas gives offset (176 - 100)
          // >> 1 = 38.
          if (width < canvasWidth) {
            imageOffsetX = canvasWidth - width >> 1;
          }
          if (height < canvasHeight) {
            imageOffsetY = canvasHeight - height >> 1;
          }
          chatCanvas = new ChatCanvas(this);
          addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
          if (fileStoreMode != 0) {
            addMenuCommand(chatCanvas, CMD_SAVE_FILE, Command.OK, 10);
          }
          chatCanvas.setCommandListener(this);
          pendingState = 14;
          display.setCurrent(chatCanvas);
          chatCanvas.repaint();
        }
        catch (Exception ex) {
          // Type 2 data gets a second try: state 27 is painted first, so a message shows during
          // the slow decode, then the decoder result is shown as state 14.
          if (pictureType(data, offset) == 2) {
            try {
              pictureImage = null;
              pendingState = 27;
              chatCanvas.repaint();
              chatCanvas.serviceRepaints();
              gifDecoder = new GifDecoder(data, offset, data, length + 2);
              imageOffsetX = 0;
              imageOffsetY = 0;
              pendingState = 14;
              chatCanvas = new ChatCanvas(this);
              addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
              if (fileStoreMode != 0) {
                addMenuCommand(chatCanvas, CMD_SAVE_FILE, Command.OK,
                               10);
              }
              chatCanvas.setCommandListener(this);
              display.setCurrent(chatCanvas);
              chatCanvas.repaint();
            }
            catch (Exception ex2) {
              // The error shows the first exception's message along with the data length.
              showErrorScreen(18, ex.getMessage(), length, null);
              gifDecoder = null;

            }
          }
          else {
            showErrorScreen(18, ex.getMessage(), length, null);

            pictureImage = null;
          }
        }
        break;
      // State 99 is painted while the player is created, then 23 marks video, so Stop picks
      // releaseAll.
      case KIND_VIDEO:
        chatCanvas = new ChatCanvas(this);
        pendingState = 99;
        addMenuCommand(chatCanvas, 16, Command.CANCEL, 10);
        if (fileStoreMode != 0) {
          addMenuCommand(chatCanvas, CMD_SAVE_FILE, Command.OK, 10);
        }
        chatCanvas.setCommandListener(this);
        display.setCurrent(chatCanvas);
        pendingState = 23;
        chatCanvas.repaint();

        mediaPlayer = new MediaPlayer();
        if (mediaPlayer.playVideo(buffer, contentType, chatCanvas, 0, 0,
                                  canvasWidth, canvasHeight)) {
          chatCanvas.repaint();
        }
        else {
          showErrorScreen(16, mediaPlayer.describeStatus(),
                          length, mediaPlayer);

          mediaPlayer = null;
        }
        break;

      // State 24 marks sound, so Stop releases only the player.
      case KIND_SOUND:
        chatCanvas = new ChatCanvas(this);
        pendingState = 99;
        addMenuCommand(chatCanvas, 16, Command.CANCEL, 10);
        chatCanvas.setCommandListener(this);
        display.setCurrent(chatCanvas);
        pendingState = 24;
        chatCanvas.repaint();
        mediaPlayer = new MediaPlayer();
        if (mediaPlayer.playMedia(buffer, contentType)) {
          chatCanvas.repaint();
        }
        else {
          showErrorScreen(17, mediaPlayer.describeStatus(),
                          length, mediaPlayer);
          mediaPlayer = null;
        }
        break;
      // An unknown type shows error 8 with the type quoted.
      default:
        showErrorScreen(8, "'" + contentType + "'", length, null);

    }
  }

  /**
   * Both pendingState and previousState become 25, so Back exits the MIDlet and command 7 returns
   * to the room or message.
   */
  private void showPlayerScreen() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    addMenuCommand(chatCanvas, 7, Command.SCREEN, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addItem(stringTable.getEntry(13, 0));
    pendingState = 25;
    previousState = 25;
    display.setCurrent(chatCanvas);
  }

  /**
   * Lets the canvas report its size before the first paint.
   */
  public void setCanvasSize(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * Shows two texts with total and free memory in a plain style, in state 100.
   */
  private void showDebugInfo(String type, String info) {

    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(new ByteSequence(type.getBytes(),
                                         0xFFFFFF, 0));
    renderer.addHeader(new ByteSequence(info.getBytes(),
                                         0xFFFFFF, 0));
    String m = " Total memory: " + Runtime.getRuntime().totalMemory();
    renderer.addHeader(new ByteSequence(m.getBytes(),
                                         0xFFFFFF, 0));
    m = " Free memory: " + Runtime.getRuntime().freeMemory();
    renderer.addHeader(new ByteSequence(m.getBytes(),
                                         0xFFFFFF, 0));
    pendingState = 100;
    display.setCurrent(chatCanvas);
  }

  /**
   * Picks a heading by the state that ended, sets pendingState to the screen Back should reach,
   * then stores that in previousState and shows the result in state 17.
   */
  private void showResult(int eventCode) {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(7, 0));
    ByteSequence mode;
    // The default sits in the middle, but cases 3, 9 and 8 below it are still matched by value.
    switch (pendingState) {
      case 1:
        mode = stringTable.getEntry(7, 3);
        if (selectedMessage == null) {
          pendingState = 12;
        }
        else {
          pendingState = 11;
        }
        break;
      case 2:
      case 4:
      case 5:
      case 6:
        mode = stringTable.getEntry(7, 2);
        if (selectedMessage == null) {
          pendingState = 12;
        }
        else {
          pendingState = 11;
        }
        break;
      default:
        mode = stringTable.getEntry(7, 4);
        if (selectedMessage == null) {
          pendingState = 12;
        }
        else {
          pendingState = 11;
        }
        break;
      case 3:
        mode = stringTable.getEntry(7, 1);
        if (currentMessages == null) {
          pendingState = 15;
        }
        else {
          pendingState = 12;
        }
        break;
      case 9:
        mode = stringTable.getEntry(7, 38);
        pendingState = 15;
        break;
      case 8:
        mode = stringTable.getEntry(7, 39);
        pendingState = 15;
        break;
    }

    renderer.addItem(mode);
    ByteSequence resultSeq = stringTable.getEntry(7, 6);
    renderer.addItem(resultSeq);
    ByteSequence style = stringTable.getEntry(7, 5);
    renderer.addItem(new ByteSequence(serverHost.getBytes(),
                                       style.background, style.foreground));
    renderer.addItem(style);

    // Code 0 means the server returned a non-200 code kept in lastError; when it doesn't parse,
    // the generic 256 is used.
    int n;
    try {
      if (eventCode == 0) {
        n = Integer.parseInt(lastError);
      }
      else {
        n = eventCode;
      }
    }
    catch (Exception ex) {
      n = 256;
    }
    // 257 and 258 get their own messages; any other code shows the generic message followed by
    // lastError.
    switch (n) {
      case 257:
        renderer.addItem(stringTable.getEntry(7, 42));
        break;
      case 258:
        renderer.addItem(stringTable.getEntry(7, 41));
        break;
      default:
        style = stringTable.getEntry(7, 40);
        renderer.addItem(style);
        if (lastError != null && lastError.length() > 0) {
          renderer.addItem(new ByteSequence(lastError.getBytes(),
              style.background, style.foreground));
        }
    }

    previousState = pendingState;
    pendingState = 17;
    display.setCurrent(chatCanvas);
  }

  /**
   * Shows the error heading by code, the message (or "null"), and the number passed as offset
   * followed by ". ".
   */
  private void showErrorScreen(int errorCode, String errorMessage,
                               int offset, MediaPlayer player) {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(7, errorCode));
    ByteSequence marker = stringTable.getEntry(7, 5);
    renderer.addItem(stringTable.getEntry(7, 23));

    if (errorMessage == null) {
      errorMessage = "null";
    }
    renderer.addItem(new ByteSequence(errorMessage.getBytes(),
                                       marker.background, marker.foreground));
    String indep = offset + ". ";
    renderer.addItem(stringTable.getEntry(7, 24));
    renderer.addItem(new ByteSequence(indep.getBytes(),
                                       marker.background, marker.foreground));
    pendingState = 22;
    display.setCurrent(chatCanvas);
  }

  /**
   * Opens at the folder of the last file chosen; a failure shows an alert over the current screen.
   */
  private void openFileBrowser() {
    try {
      fileStore.setCurrentPath(lastFileName);
      fileList = (fileStore.listFolders(null));
      addMenuCommand(fileList, 8, Command.CANCEL, 10);
      addMenuCommand(fileList, 7, Command.SCREEN, 10);
      fileList.setCommandListener(this);
      display.setCurrent(fileList);
    }
    catch (Exception ex) {
      display.setCurrent(new Alert(null, ex.getMessage(), null,
                                   AlertType.ERROR), display.getCurrent());
    }
  }

  /**
   * A null name shows the attachment already at the end of buffer; a name loads the file into the
   * front of buffer and moves it to the end.
   */
  private void showImageFromFile(String fileName) {
    imageOffsetX = 0;
    imageOffsetY = 0;
    pictureImage = null;
    attachmentIsPhoto = false;
    try {
      if (fileName != null) {
        lastFileName = fileStore.getCurrentPath();
        attachmentSize = fileStore.readBytes(buffer, 0, fileName);
        System.arraycopy(buffer, 0, buffer, buffer.length - attachmentSize,
                         attachmentSize);
      }

      pictureImage = Image.createImage(buffer,
                                         buffer.length - attachmentSize,
                                         attachmentSize);

      int width = pictureImage.getWidth();
      int height = pictureImage.getHeight();
      // A picture with no width or height is dropped, so the text box shows instead.
      if ( (width <= 0) | (height <= 0)) {
        pictureImage = null;
      }
      else {
        if (width < canvasWidth) {
          imageOffsetX = canvasWidth - width >> 1;
        }
        if (height < canvasHeight) {
          imageOffsetY = canvasHeight - height >> 1;
        }
      }
    }
    catch (Exception ex) {
      pictureImage = null;
      lastError = ex.getMessage();
    }

    // State 31 is both current and return state, so Back leads to the compose box.
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    addMenuCommand(chatCanvas, 29, Command.SCREEN, 10);
    addMenuCommand(chatCanvas, 7, Command.SCREEN, 20);
    chatCanvas.setCommandListener(this);
    pendingState = 31;
    previousState = pendingState;
    display.setCurrent(chatCanvas);
    chatCanvas.repaint();
  }

  /**
   * The mark command shown depends on whether this group is the remembered one.
   */
  private void showRoom() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 1, Command.CANCEL, 10);
    addMenuCommand(chatCanvas, 15, Command.SCREEN, 20);
    if (currentMessages.field(1).compareTo(lastSeenText) == 0) {
      addMenuCommand(chatCanvas, 31, Command.SCREEN, 22);
    }
    else {
      addMenuCommand(chatCanvas, 27, Command.SCREEN, 22);
    }
    addMenuCommand(chatCanvas, 1, Command.SCREEN, 25);
    addMenuCommand(chatCanvas, 0, Command.SCREEN, 30);
    addMenuCommand(chatCanvas, 22, Command.SCREEN, 40);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    ByteSequence marker;
    // A group id containing "-" uses the other header layout, without the room number.
    if (currentMessages.field(1).indexOf("-") >= 0) {
      renderer.addHeader(stringTable.getEntry(5, 6));
      renderer.addHeader(stringTable.getEntry(5, 1));
      marker = stringTable.getEntry(5, 3);
      renderer.addItem(stringTable.getEntry(5, 7));
    }
    else {
      ByteSequence seq1 = stringTable.getEntry(5, 0);
      renderer.addHeader(seq1);
      // The room number is shown from 1, one above the list index.
      String s1 = " " + String.valueOf(currentMessages.index + 1) + " ";
      renderer.addHeader(new ByteSequence(s1.getBytes(), seq1.background,
          seq1.foreground));
      renderer.addHeader(stringTable.getEntry(5, 1));
      renderer.addItem(stringTable.getEntry(5, 2));
      marker = stringTable.getEntry(5, 3);
      renderer.addItem(currentMessages.value(0, marker));
      renderer.addItem(stringTable.getEntry(5, 4));
    }
    String s2 = " " + currentMessages.field(2) + " ";
    renderer.addItem(new ByteSequence(s2.getBytes(), marker.background,
                                       marker.foreground));
    renderer.addItem(stringTable.getEntry(5, 5));
    String s3 = " " + currentMessages.field(3) + " ";
    renderer.addItem(new ByteSequence(s3.getBytes(), marker.background,
                                       marker.foreground));
    pendingState = 12;
    display.setCurrent(chatCanvas);

  }

  /**
   * Help is a prepared string-table screen, in state 16.
   */
  private void showHelp() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = stringTable.createRenderer(2, font, padding, gap, 0, 0,
                                            canvasWidth, canvasHeight);
    pendingState = 16;
    display.setCurrent(chatCanvas);
  }

  /**
   * Shows how many rooms came back, or an empty message when there are none.
   */
  private void showRoomsSummary() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 0, Command.CANCEL, 10);
    addMenuCommand(chatCanvas, 22, Command.SCREEN, 20);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(4, 0));
    if (currentMessages.count() == 0) {
      renderer.addItem(stringTable.getEntry(4, 5));
    }
    else {
      renderer.addItem(stringTable.getEntry(4, 1));
      ByteSequence value = stringTable.getEntry(4, 2);
      String s = " " + String.valueOf(currentMessages.count()) + " ";
      renderer.addItem(new ByteSequence(s.getBytes(), value.background,
                                         value.foreground));
      renderer.addItem(stringTable.getEntry(4, 3));
      renderer.addItem(stringTable.getEntry(4, 4));
    }
    pendingState = 12;
    display.setCurrent(chatCanvas);
  }

  /**
   * A demo login is offered registration, any other login its profile.
   */
  private void showMainMenu() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 0, Command.BACK, 10);
    if (isDemoUser()) {
      addMenuCommand(chatCanvas, 26, Command.SCREEN, 20);
    }
    else {
      addMenuCommand(chatCanvas, 24, Command.SCREEN, 20);
    }
    addMenuCommand(chatCanvas, 4, Command.SCREEN, 25);

    addMenuCommand(chatCanvas, 28, Command.SCREEN, 27);
    addMenuCommand(chatCanvas, 5, Command.SCREEN, 30);
    addMenuCommand(chatCanvas, 6, Command.SCREEN, 40);
    addMenuCommand(chatCanvas, 11, Command.SCREEN, 50);
    chatCanvas.setCommandListener(this);
    renderer = stringTable.createRenderer(1, font, padding, gap, 0, 0,
                                            canvasWidth, canvasHeight);
    pendingState = 15;
    display.setCurrent(chatCanvas);
  }

  /**
   * Waits in state 97 until command 12 starts the camera.
   */
  private void showCameraScreen() {
    chatCanvas = new ChatCanvas(this);
    pendingState = 97;
    display.setCurrent(chatCanvas);
    addMenuCommand(chatCanvas, 12, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
  }

  /**
   * The five entries must keep this order, since the handlers read the selected index.
   */
  private void showSettingsMenu() {
    settingsList = new List(stringTable.getString(16, 0),
                              Choice.IMPLICIT);
    settingsList.append(stringTable.getString(16, 32), null);
    settingsList.append(stringTable.getString(16, 33), null);
    settingsList.append(stringTable.getString(16, 34), null);
    settingsList.append(stringTable.getString(16, 35), null);
    settingsList.append(stringTable.getString(16, 36), null);
    addMenuCommand(settingsList, 25, Command.BACK, 0);
    addMenuCommand(settingsList, 10, Command.SCREEN, 10);
    addMenuCommand(settingsList, 7, Command.SCREEN, 20);
    settingsList.setCommandListener(this);
    display.setCurrent(settingsList);
  }

  /**
   * An empty record shows the empty-group view; otherwise the layout and the fields read depend on
   * whether the group id contains "-".
   */
  private void showMessageActions() {
    chatCanvas = new ChatCanvas(this);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.setDecorator(smileyTable);
    if (selectedMessage.count() == 0) {
      addMenuCommand(chatCanvas, 3, Command.SCREEN, 30);
      addMenuCommand(chatCanvas, 15, Command.SCREEN, 50);
      addMenuCommand(chatCanvas, 0, Command.SCREEN, 60);
      addMenuCommand(chatCanvas, 22, Command.SCREEN, 70);
      renderer.addHeader(stringTable.getEntry(6, 5));
      renderer.addItem(stringTable.getEntry(6, 6));
    }
    else {
      String contentType;
      if (currentMessages.field(1).indexOf("-") >= 0) {
        addMenuCommand(chatCanvas, 2, Command.SCREEN, 20);
        addMenuCommand(chatCanvas, 21, Command.SCREEN, 30);
        addMenuCommand(chatCanvas, 14, Command.SCREEN, 40);
        addMenuCommand(chatCanvas, 0, Command.SCREEN, 60);
        addMenuCommand(chatCanvas, 22, Command.SCREEN, 70);
        ByteSequence numberStyle = stringTable.getEntry(6, 0);
        renderer.addItem(stringTable.getEntry(5, 6));
        String s1 = " (" + String.valueOf(selectedMessage.index + 1) + "):";
        renderer.addItem(new ByteSequence(s1.getBytes(), numberStyle.background,
                                           numberStyle.foreground));
        ByteSequence senderStyle = stringTable.getEntry(6, 22);
        renderer.addItem(selectedMessage.value(2, senderStyle));
        ByteSequence subjectStyle = stringTable.getEntry(6, 1);
        renderer.addItem(selectedMessage.value(3, subjectStyle));
        renderer.addItem(subjectStyle);
        renderer.addItem(stringTable.getEntry(6, 2));
        ByteSequence textStyle = stringTable.getEntry(6, 3);
        renderer.addItem(new ByteSequence(selectedMessage.value(4),
                                           textStyle.background, textStyle.foreground));
        ByteSequence dateStyle = stringTable.getEntry(6, 4);
        String s2 = " " + selectedMessage.field(6);
        renderer.addItem(new ByteSequence(s2.getBytes(), dateStyle.background,
                                           dateStyle.foreground));
        // Messages in the "-" layout carry no attachment type, so mediaKind("") gives none.
        contentType = "";
      }
      else {
        addMenuCommand(chatCanvas, 2, Command.SCREEN, 20);
        addMenuCommand(chatCanvas, 3, Command.SCREEN, 30);
        if (currentMessages.field(1).compareTo(lastSeenText) == 0) {
          addMenuCommand(chatCanvas, 31, Command.SCREEN, 33);
        }
        else {
          addMenuCommand(chatCanvas, 27, Command.SCREEN, 33);
        }
        addMenuCommand(chatCanvas, 0, Command.SCREEN, 35);
        addMenuCommand(chatCanvas, 20, Command.SCREEN, 36);
        addMenuCommand(chatCanvas, 14, Command.SCREEN, 40);
        addMenuCommand(chatCanvas, 15, Command.SCREEN, 50);
        addMenuCommand(chatCanvas, 22, Command.SCREEN, 70);
        ByteSequence numberStyle = stringTable.getEntry(6, 0);
        renderer.addItem(currentMessages.value(0, numberStyle));
        String s1 = " (" + String.valueOf(selectedMessage.index + 1) + "):";
        renderer.addItem(new ByteSequence(s1.getBytes(), numberStyle.background,
                                           numberStyle.foreground));
        ByteSequence senderStyle = stringTable.getEntry(6, 1);
        renderer.addItem(selectedMessage.value(2, senderStyle));
        renderer.addItem(senderStyle);
        renderer.addItem(stringTable.getEntry(6, 2));
        ByteSequence textStyle = stringTable.getEntry(6, 3);
        renderer.addItem(new ByteSequence(selectedMessage.value(3),
                                           textStyle.background, textStyle.foreground));
        ByteSequence dateStyle = stringTable.getEntry(6, 4);
        String s2 = " " + selectedMessage.field(5);
        renderer.addItem(new ByteSequence(s2.getBytes(), dateStyle.background,
                                           dateStyle.foreground));
        contentType = selectedMessage.field(6);
      }
      int entry;
      // The kind decides the open command and the label; with none, command 1 becomes the cancel
      // action instead.
      switch (mediaKind(contentType)) {
        case KIND_PICTURE:
          entry = 10;
          addMenuCommand(chatCanvas, 17, Command.CANCEL, 5);
          break;
        case KIND_VIDEO:
          entry = 11;
          addMenuCommand(chatCanvas, 18, Command.CANCEL, 5);
          break;
        case KIND_SOUND:
          entry = 12;
          addMenuCommand(chatCanvas, 19, Command.CANCEL, 5);
          break;
        default:
          entry = 0;
          break;
      }
      if (entry == 0) {
        addMenuCommand(chatCanvas, 1, Command.CANCEL, 10);
      }
      else {
        addMenuCommand(chatCanvas, 1, Command.SCREEN, 10);
        renderer.addItem(stringTable.getEntry(6, entry));
        ByteSequence style = stringTable.getEntry(6, 16);
        renderer.addItem(new ByteSequence((" " + contentType).getBytes(),
                                           style.background, style.foreground));
        // Field 7 is the size; a value that doesn't parse leaves the size lines out.
        try {
          int size = Integer.parseInt(selectedMessage.field(7));
          renderer.addItem(stringTable.getEntry(6, 9));
          renderer.addItem(new ByteSequence(formatThousands(size).getBytes(),
                                             style.background, style.foreground));
          renderer.addItem(stringTable.getEntry(6, 8));
        }
        catch (Exception ex) {
        }
      }
    }
    pendingState = 11;
    display.setCurrent(chatCanvas);
  }

  /**
   * Filled from the profile reply; a demo login gets no send command.
   */
  private void showProfileForm() {
    profileForm = new Form(stringTable.getString(9, 6));
    textFields = new TextField[5];
    textFields[0] = new TextField(stringTable.getString(9, 2), userName,
                                    80,
                                    TextField.UNEDITABLE);
    profileForm.append(textFields[0]);
    textFields[1] = new TextField(stringTable.getString(9, 7), userPassword,
                                    80, TextField.ANY);
    profileForm.append(textFields[1]);
    textFields[2] = new TextField(stringTable.getString(9, 3),
                                    profileRecord.text(0, 1), 80,
                                    TextField.ANY);
    profileForm.append(textFields[2]);
    textFields[3] = new TextField(stringTable.getString(9, 4),
                                    profileRecord.text(0, 2), 80,
                                    TextField.ANY);
    profileForm.append(textFields[3]);
    addMenuCommand(profileForm, 7, Command.CANCEL, 10);
    if (!isDemoUser()) {
      addMenuCommand(profileForm, 3, Command.SCREEN, 10);
    }
    profileForm.setCommandListener(this);
    pendingState = 28;
    display.setCurrent(profileForm);
  }

  /**
   * Memory, platform, screen size, colours and feature flags, with the media types listed when
   * media is supported.
   */
  private void showSystemInfo() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(7, 48));
    ByteSequence marker = stringTable.getEntry(7, 5);
    String s = Long.toString(Runtime.getRuntime().totalMemory());
    renderer.addItem(stringTable.getEntry(7, 25));
    renderer.addItem(new ByteSequence(s.getBytes(), marker.background,
                                       marker.foreground));
    s = Long.toString(Runtime.getRuntime().freeMemory());
    renderer.addItem(stringTable.getEntry(7, 26));
    renderer.addItem(new ByteSequence(s.getBytes(), marker.background,
                                       marker.foreground));
    s = platformName + ", " + profilesName + ", " + locale;
    renderer.addItem(stringTable.getEntry(7, 37));
    renderer.addItem(new ByteSequence(s.getBytes(), marker.background,
                                       marker.foreground));
    s = canvasWidth + "*" + canvasHeight;
    renderer.addItem(stringTable.getEntry(7, 34));
    renderer.addItem(new ByteSequence(s.getBytes(), marker.background,
                                       marker.foreground));
    s = Integer.toString(display.numColors());
    renderer.addItem(stringTable.getEntry(7, 27));
    renderer.addItem(new ByteSequence(s.getBytes(), marker.background,
                                       marker.foreground));

    renderer.addItem(stringTable.getEntry(7, 49));
    if (fileStoreMode != 0) {
      renderer.addItem(stringTable.getEntry(7, 45));
    }
    else {
      renderer.addItem(stringTable.getEntry(7, 46));
    }
    renderer.addItem(stringTable.getEntry(7, 44));

    if (hasSmsSupport) {
      renderer.addItem(stringTable.getEntry(7, 45));
    }
    else {
      renderer.addItem(stringTable.getEntry(7, 46));
    }
    renderer.addItem(stringTable.getEntry(7, 43));
    if (hasMediaSupport) {
      renderer.addItem(stringTable.getEntry(7, 45));
      if (hasPhotoSupport) {
        renderer.addItem(stringTable.getEntry(7, 47));
        renderer.addItem(stringTable.getEntry(7, 45));
      }
      renderer.addItem(stringTable.getEntry(7, 33));
      String[] types = MediaPlayer.getSupportedContentTypes();
      for (int i = 0; i < types.length; i++) {
        renderer.addItem(new ByteSequence( (types[i] + "\t").getBytes(),
            marker.background, marker.foreground));
      }
    }
    else {
      renderer.addItem(stringTable.getEntry(7, 46));
    }
    pendingState = 30;
    display.setCurrent(chatCanvas);
  }

  /**
   * capture takes a new snapshot into buffer; the image is then read from the last attachmentSize
   * bytes, where attachments are kept.
   */
  private void showPhoto(boolean capture) {
    imageOffsetX = 0;
    imageOffsetY = 0;
    pictureImage = null;
    attachmentIsPhoto = true;
    try {
      if (capture) {
        attachmentSize = mediaPlayer.grabSnapshot(buffer);
      }

      pictureImage = Image.createImage(buffer,
                                         buffer.length - attachmentSize,
                                         attachmentSize);
      int width = pictureImage.getWidth();
      int height = pictureImage.getHeight();
      if ( (width <= 0) | (height <= 0)) {
        pictureImage = null;
      }
      else {
        if (width < canvasWidth) {
          imageOffsetX = canvasWidth - width >> 1;
        }
        if (height < canvasHeight) {
          imageOffsetY = canvasHeight - height >> 1;
        }
      }
    }
    catch (Exception ex) {
      pictureImage = null;
      // With no bytes the player status explains the failure; otherwise the decode exception does.
      if (attachmentSize == 0) {
        lastError = mediaPlayer.describeStatus();
      }
      else {
        lastError = ex.getMessage();
      }
    }

    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    addMenuCommand(chatCanvas, 12, Command.SCREEN, 10);
    addMenuCommand(chatCanvas, 7, Command.SCREEN, 20);
    chatCanvas.setCommandListener(this);
    pendingState = 20;
    previousState = pendingState;
    display.setCurrent(chatCanvas);
    chatCanvas.repaint();
  }

  /**
   * State 98 is painted before the player starts, since starting capture can block.
   */
  private void startCamera() {
    if (hasPhotoSupport) {
      chatCanvas = new ChatCanvas(this);
      pendingState = 98;
      display.setCurrent(chatCanvas);
      chatCanvas.repaint();
      chatCanvas.serviceRepaints();
      mediaPlayer = new MediaPlayer();
      if (mediaPlayer.startCapture()) {
        addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
        addMenuCommand(chatCanvas, 7, Command.SCREEN, 10);
        chatCanvas.setCommandListener(this);
        // The video fills the area inside the two-pixel frame that paintScreen draws in state 19.
        pendingState = 19;
        previousState = pendingState;
        mediaPlayer.showVideo(chatCanvas, 2, 2, canvasWidth - 4,
                              canvasHeight - 4);
      }
      else {
        showErrorScreen(21, mediaPlayer.describeStatus(), 0, mediaPlayer);
        mediaPlayer = null;
      }
    }
  }

  /**
   * Replaces an existing record; errors are ignored, so a setting that fails to save keeps its old
   * value.
   */
  private void writeRecord(int recordIndex, byte[] data) {
    try {
      recordStore.setRecord(recordIndex, data, 0, data.length);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Each character is stored as high byte then low byte, the form readStringRecord expects.
   */
  private void writeStringRecord(int recordIndex, String value) {
    byte[] data = new byte[value.length() * 2];
    int n = 0;
    for (int k = 0; k < value.length(); k++) {
      int ch = value.charAt(k);
      data[n++] = (byte) (ch >> 8);
      data[n++] = (byte) (ch & 0xFF);
    }
    writeRecord(recordIndex, data);
  }

  /**
   * Integers are stored as decimal text in the same two-byte form.
   */
  private void writeIntRecord(int recordIndex, int value) {
    writeStringRecord(recordIndex, Integer.toString(value));
  }

  /**
   * Prefilled from the last attempt, so a failed registration can be retried without retyping.
   */
  private void showRegisterForm() {
    registerForm = new Form(stringTable.getString(9, 8));
    textFields = new TextField[5];
    textFields[0] = new TextField(stringTable.getString(9, 2), newUsername,
                                    80,
                                    TextField.ANY);
    registerForm.append(textFields[0]);
    textFields[1] = new TextField(stringTable.getString(9, 7), newPassword,
                                    80, TextField.ANY);
    registerForm.append(textFields[1]);
    textFields[2] = new TextField(stringTable.getString(9, 3), newAddress, 80,
                                    TextField.ANY);
    registerForm.append(textFields[2]);
    textFields[3] = new TextField(stringTable.getString(9, 4), newSignature,
                                    80, TextField.ANY);
    registerForm.append(textFields[3]);
    addMenuCommand(registerForm, 7, Command.CANCEL, 10);
    addMenuCommand(registerForm, 3, Command.SCREEN, 10);
    registerForm.setCommandListener(this);
    pendingState = 29;
    display.setCurrent(registerForm);
  }

  /**
   * Sets mode 5, shows the progress screen with its cancel command and forces a paint before the
   * request thread is created with the body already in buffer.
   */
  private void startRequest(int state) {
    responseLength = 0;
    pendingByte = 0;
    isCancelled = false;
    this.pendingState = state;
    mode = 5;
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 23, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    display.setCurrent(chatCanvas);
    chatCanvas.repaint();
    chatCanvas.serviceRepaints();
    requestUrl = serverUrl;
    chatCanvas.setProgress(0);
    requestThread = new HttpRequestThread(this);
  }

  /**
   * The default name is the low 16 bits of attachmentSize XOR the time in hex, plus an extension
   * taken after the "/" of the download type, or "dat" when there is none.
   */
  private void showUploadForm() {
    uploadForm = new Form(stringTable.getString(18, 7));
    textFields = new TextField[3];
    String fileName = Integer.toHexString( (int) (attachmentSize ^ System.currentTimeMillis()) &
                                            0xffff) +
        ".";
    if (downloadName == null) {
      fileName += "dat";
    }
    else {
      int i = downloadName.indexOf("/");
      if (i > 0) {
        fileName += downloadName.substring(i + 1);
      }
      else {
        fileName += downloadName;
      }
    }
    textFields[0] = new TextField(stringTable.getString(18, 6), fileName,
                                    80, TextField.ANY);
    uploadForm.append(textFields[0]);
    textFields[1] = new TextField(stringTable.getString(18, 5),
                                    "a:\\Pictures", 80,
                                    TextField.UNEDITABLE);
    uploadForm.append(textFields[1]);
    textFields[2] = new TextField(stringTable.getString(18, 9),
                                    Integer.toString(attachmentSize), 80,
                                    TextField.UNEDITABLE);
    uploadForm.append(textFields[2]);

    addMenuCommand(uploadForm, 8, Command.SCREEN, 10);
    addMenuCommand(uploadForm, 7, Command.SCREEN, 30);
    uploadForm.setCommandListener(this);
    display.setCurrent(uploadForm);
  }

  /**
   * Shows name, address, signature and about text from the first row of the reply.
   */
  private void showUserInfo() {
    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(9, 0));
    ByteSequence marker = stringTable.getEntry(9, 1);
    renderer.addItem(stringTable.getEntry(9, 2));
    renderer.addItem(new ByteSequence(profileRecord.bytes(0, 0),
                                       marker.background, marker.foreground));
    renderer.addItem(marker);
    renderer.addItem(stringTable.getEntry(9, 3));
    renderer.addItem(new ByteSequence(profileRecord.bytes(0, 1),
                                       marker.background, marker.foreground));
    renderer.addItem(marker);
    renderer.addItem(stringTable.getEntry(9, 4));
    renderer.addItem(new ByteSequence(profileRecord.bytes(0, 2),
                                       marker.background, marker.foreground));
    renderer.addItem(marker);
    renderer.addItem(stringTable.getEntry(9, 5));
    renderer.addItem(new ByteSequence(profileRecord.bytes(0, 3),
                                       marker.background, marker.foreground));
    renderer.addItem(marker);
    pendingState = 18;
    display.setCurrent(chatCanvas);

  }

  /**
   * Shows column 0 of every row of the member list.
   */
  private void showRoomUsers() {

    chatCanvas = new ChatCanvas(this);
    addMenuCommand(chatCanvas, 8, Command.CANCEL, 10);
    chatCanvas.setCommandListener(this);
    renderer = new ScrollText(font, padding, gap);
    renderer.setBounds(0, 0, canvasWidth, canvasHeight);
    renderer.addHeader(stringTable.getEntry(10, 0));
    ByteSequence marker = stringTable.getEntry(9, 1);
    for (int k = 0; k < profileRecord.count(); k++) {
      renderer.addItem(new ByteSequence(profileRecord.bytes(k, 0),
                                         marker.background, marker.foreground));
      renderer.addItem(marker);
    }
    pendingState = 21;
    display.setCurrent(chatCanvas);
  }

  /**
   * Stores the current state so Back from help returns there.
   */
  private void openHelp() {
    previousState = pendingState;
    showHelp();
  }

  /**
   * Lists only non-empty templates; returnState tells onTemplateListCommand where to insert.
   */
  private void showTemplateList(int returnState) {
    this.returnState = returnState;
    templateList = new List(stringTable.getString(16, 7), Choice.IMPLICIT);
    for (int k = 0; k < savedTemplates.length; k++) {
      if (savedTemplates[k].length() > 0) {
        templateList.append(savedTemplates[k], null);
      }
    }
    addMenuCommand(templateList, 8, Command.SCREEN, 10);
    addMenuCommand(templateList, 7, Command.BACK, 10);
    templateList.setCommandListener(this);
    display.setCurrent(templateList);
  }

  // Called by the request thread: negative codes are failures, 0 means the
  // response is in the buffer, any other value is the byte count so far.
  public void onRequestStatus(int status) {
    // -1 and -2 are reported as results 257 and 258.
    try {
      if (status == -1) {
        mode = 4;
        showResult(257);
        playSignal();
      }
      else if (status == -2) {
        mode = 4;
        showResult(258);
        playSignal();
      }
      else if (status == 0) {
        String code = "";
        int bodyStart = 0;
        // The reply begins with a status code ending at the first byte of value 1; without that
        // byte the reply is treated as malformed.
        for (int n = 0; n < buffer.length; n++) {
          if (buffer[n] == 1) {
            bodyStart = n + 1;
            code = new String(buffer, 0, n);
            break;
          }
        }
        mode = 4;
        // Every branch that has already chosen its own screen leaves the block, skipping the
        // shared message parse at its end.
        handled: {
          if (bodyStart == 0) {
            showResult(256);
          }
          else if (code.compareTo("200") != 0) {
            lastError = code;
            showResult(0);
          }
          else {
            switch (pendingState) {
              case 1:
                messageText = "";
                break;
              case 2:
                break;
              // A room list starts without a chosen group; once per session a remembered group
              // found in it is opened by a second request.
              case 3: {
                mode = 3;
                currentMessages = new MessageRecord(buffer, responseLength);
                currentMessages.index = -1;
                boolean restore = false;
                if (!hasSeenMessage && lastSeenText != null) {
                  restore = lastSeenText.length() > 0;
                }
                if (restore) {
                  restore = false;
                  currentMessages.index = 0;
                  // The group is found by comparing field 1 of each row with the stored text; if
                  // none matches, the summary is shown.
                  for (int k = 0; k < currentMessages.count(); k++) {
                    if (currentMessages.text(k, 1).compareTo(lastSeenText) == 0) {
                      restore = true;
                      currentMessages.index = k;
                      break;
                    }
                  }
                  if (restore) {
                    hasSeenMessage = true;
                    writeRequestHeader(2);
                    appendString("&msgcount=0&size=" + pageSize
                                 + "&idgroup=", false);
                    appendString(lastSeenText, true);
                    startRequest(2);
                  }
                }
                if (!restore) {
                  showRoomsSummary();
                }
                break handled;
              }
              // The attachment reply splits on bytes of value 2: after the second comes the type,
              // after the third the data, and the fourth ends it; with separators at 5, 9, 20 and
              // 100 the type is bytes 10 to 19 and the data bytes 21 to 99.
              case 4: {
                mode = 3;
                int separators = 0;
                int dataStart = 0;
                int dataLength = 0;
                int typeStart = 0;
                String contentType = "0";
                for (int n = 0; n < buffer.length; n++) {
                  if (buffer[n] == 2) {
                    switch (separators) {
                      case 1:
                        typeStart = n + 1;
                        break;
                      case 2:
                        contentType = new String(buffer, typeStart, n - typeStart);
                        dataStart = n + 1;
                        break;
                      case 3:
                        dataLength = n - dataStart;
                        break;
                    }
                    separators++;
                  }
                }
                // Decoding writes to the front of buffer, and its count becomes attachmentSize for
                // viewing and saving.
                attachmentSize = MessageRecord.decodeData(buffer, dataStart,
                                                          dataLength, buffer, 0);
                showMedia(buffer, 0, attachmentSize, contentType);
                break handled;
              }
              case 5:
                mode = 3;
                profileRecord = new MessageRecord(buffer, responseLength);
                showUserInfo();
                break handled;
              case 6:
                mode = 3;
                profileRecord = new MessageRecord(buffer, responseLength);
                showRoomUsers();
                break handled;
              case 7:
                mode = 3;
                profileRecord = new MessageRecord(buffer, responseLength);
                showProfileForm();
                break handled;
              case 8:
                mode = 3;
                userPassword = newPassword;
                showMainMenu();
                break handled;
              case 9:
                mode = 3;
                userName = newUsername;
                userPassword = newPassword;
                showMainMenu();
                break handled;
              // A sent reply clears the whole draft and drops the form, then shows the returned
              // messages from the start.
              case 26:
                privateText = "";
                privateSubject = "";
                replyAddress = "";
                quotedText = "";
                textFields = null;
                replyForm = null;
                mode = 3;
                selectedMessage = new MessageRecord(buffer, responseLength);
                selectedMessage.index = 0;
                currentMessages.index = 0;
                showMessageActions();
                break handled;
              default:
                break handled;
            }
            // States 1 and 2 arrive here and show the returned messages from the first one.
            mode = 3;
            selectedMessage = new MessageRecord(buffer, responseLength);
            selectedMessage.index = 0;
            showMessageActions();
          }
        }
        // The tone plays after both successful and failed replies.
        playSignal();
      }
      else {
        this.pendingByte = status;
      }
      chatCanvas.repaint();
      chatCanvas.serviceRepaints();
    }
    catch (Exception ex) {
      lastError = ex.getMessage();
      showResult(259);
      chatCanvas.serviceRepaints();
      chatCanvas.setProgress(100);
    }
    if (mode == 3) {
      chatCanvas.setProgress(100);
    }
  }

  /**
   * The order matters: the record store must exist before settings load, and strings must be
   * loaded before any menu is built.
   */
  public void startApp() {
    readEnvironment();
    System.err.println(buildClientInfo());
    openRecordStore(30);
    // Devices with at least 220000 bytes of memory default to a 128-kilobyte buffer, others to 48.
    if ( (int) Runtime.getRuntime().totalMemory() >= 220000) {
      maxSize = 128;
    }
    else {
      maxSize = 48;
    }
    loadSettings();
    // Stored choices that the device can't support are reset after loading.
    if (!isMidp2) {
      attachmentMode = 0;
    }
    if (!hasMediaSupport) {
      signalMode = 0;
    }
    loadFont(fontNumber);
    loadStrings();
    loadSmileys();
    try {
      // maxSize << 10 converts kilobytes to bytes, so 48 gives 49152.
      if (maxSize < 16) {
        maxSize = 16;
      }
      buffer = new byte[maxSize << 10];
    }
    catch (Throwable ex) {
      // Fall back to smaller buffers until one can be allocated.
      for (int n = 48; n > 10; n--) {
        // Each size from 48 down to 11 is tried in turn; the first allocation that succeeds sets
        // maxSize.
        try {
          maxSize = n;
          buffer = new byte[maxSize << 10];
          break;
        }
        catch (Throwable ex2) {
        }
      }
    }

    // State 0 marks the start before any screen has set its own state.
    pendingState = 0;
    starting = false;
  }
}
