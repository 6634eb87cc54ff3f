/*
 * Runs one two-player card game screen: the table, a turn clock, a set of screens numbered by
 * screenState, a chat log and multi-tap text entry, all painted into a 128 by 160 back buffer.
 * Keys arrive in keyPressed, which dispatches on screenState to move over the table, open dialogs
 * and confirmation screens, or hand moves and results to the MauMau instance through startBatch,
 * sendPacket or startTask. Opponent moves come in through onRemoteRound, which parses the script
 * into the Board and picks the next screen with computeNextState. Animations, timeouts and clock
 * ticks run as inner Task objects started through MauMau.runAsync. Each kind waits on its own lock
 * object, and cancel sets a flag and wakes it; renderLock keeps painting apart from the tasks that
 * change the table.
 */
package unnamed;

import cz.galrotix.game.maumau.MauMau;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏屏幕：牌桌、对话框、聊天记录和多击式文字输入。
 *
 * <p>所有内容先画到后备缓冲区，再一次性画到屏幕上。</p>
 */
public final class GameCanvas
    extends Canvas {
  /**
   * The back buffer and every layout coordinate below assume a screen of this width and height in
   * pixels.
   */
  private static final int MAX_WIDTH = 128;
  private static final int MAX_HEIGHT = 160;
  /**
   * Capacity of the chat log in messages, not in wrapped rows; appendLog drops the oldest message
   * once all ten slots are full.
   */
  private static final int LOG_TEXT_LINE_COUNT = 10;

  /** 牌桌背景 */
  private static Image tableImage;
  /** 帮助图标 */
  private static Image helpImage;
  /** 牌桌的绘制偏移 */
  private int offsetX, offsetY;

  // 多击式输入法，数字键 0 到 9 对应的字符
  private static final String[] multiTapChars = {" 0\n", ".,?!1@'-_():;&/%*#+<=>\"$?\u00a7?\u00a4??",
      "abc2\u00e1\u010d\u00e2\u00e4\u0103\u0103\u0105\u0107", "def3\u010f\u00e9\u011b\u0111\u0119",
      "ghi4\u00ed\u00ee", "jkl5\u013a\u013e\u0142?", "mno6\u0148\u00f3\u0144\u00f4\u00f6?",
      "pqrs7\u0159\u0161\u0155\u015b\u015f\u00df$", "tuv8\u0165\u00fa\u016f\u0163\u00fc?",
      "wxyz9\u017e\u00fd\u017a\u017c"};

  // 字符串缓冲区，可见部分的第一个字符的下标，可见字符的数量，光标位置
  private StringBuffer inputText;
  /**
   * viewStart and viewLength pick the slice of inputText shown in the input box; updateTextWindow
   * recomputes both after each edit or cursor move so that cursorPos falls inside the slice.
   */
  private int viewStart;
  private int viewLength;
  /**
   * Insertion point in inputText, from 0 to its length; a new character goes in at this index and
   * the cursor then moves past it.
   */
  private int cursorPos;
  // 上一个被按下的数字键、当前循环到的字符下标
  private int lastKey;
  /**
   * Index into the multiTapChars entry of lastKey; set back to 0 when another key or the timeout
   * commits the character.
   */
  private int cycleIndex;
  /**
   * Toggled every 500 ms by the kind 7 task; drawInputBar draws the cursor only while it is true.
   */
  private boolean cursorBlink;
  /** 离开输入界面后返回的状态 */
  private int pendingState;
  /**
   * Toggled by the pound key on the input screen; insertChar and replaceChar pass each character
   * through Character.toUpperCase while it is set.
   */
  private boolean upperCase;
  private Image messageIcon = Strings.getImage(3);
  /**
   * Toggled by the kind 8 task so that messageIcon blinks over the table after postMessage.
   */
  private boolean iconBlink;
  /**
   * Toggled by the kind 10 task; drawInputBar then draws the clock in the highlight colour,
   * started when an opponent move arrives during text input.
   */
  private boolean timerHighlight;

  // 聊天记录
  private int lineCount = 0;
  /**
   * One entry per message, already wrapped into rows by wrapText at 100 pixels; slots at lineCount
   * and above stay null, which heightFrom and drawLog treat as the end.
   */
  private String[][] messageLines = new String[LOG_TEXT_LINE_COUNT][];
  /**
   * Icon drawn beside the message in the same slot.
   */
  private Image[] lineIcons = new Image[LOG_TEXT_LINE_COUNT];
  /**
   * scrollLine and scrollOffset name the first visible row: the message slot and the row within
   * that message.
   */
  private int scrollLine = 0;
  private int scrollOffset = 0;
  private Image otherIcon = Strings.getImage(4);
  private Image ownIcon = Strings.getImage(6);

  // 等待动画的圆点位置和颜色
  private int[][] dotOffsets = {{4, -2}, {8, 0}, {10, 4}, {8, 8}, {4, 10}, {0, 8}, {-2, 4}, {0, 0}};
  /**
   * Eight colours, one per dot; drawSpinner shifts which colour each dot gets by spinnerPhase, so
   * the shading appears to move around the ring.
   */
  private static final int[] dotColors = {-3300768, -3102356, -2838408, -2442357, -2046306, -1254205, -593948, -1};
  /**
   * Set and cleared together with the kind 5 task in startSpinner and stopSpinner; paint draws the
   * dots only while it is set.
   */
  private boolean showSpinner;
  /**
   * Lowered by one every 60 ms by the kind 5 task, wrapping within 0 to 7.
   */
  private int spinnerPhase;

  /**
   * Bitmap font loaded from the resource "/glyphs"; used for the player names and clocks drawn on
   * the table image.
   */
  public static final BitmapFont GLYPH_FONT;
  /**
   * Small proportional system font used for drawString text and for every wrapping width.
   */
  public static final Font font;

  private MauMau mauMau;
  /**
   * Round counter sent with each move; sendTurnResult sends roundNumber + 1 and onRemoteRound
   * overwrites it with the number received.
   */
  private int roundNumber;
  private Game deal;
  /**
   * Move scripts by player index; re-read from round.scripts after every local or remote move
   * because the Board holds the current array.
   */
  private Script[] players;
  /** 本地玩家索引 */
  public int localIndex;
  /** 对手索引 */
  public int opponentIndex;
  /** 两位玩家的昵称 */
  private String[] playerNames;
  /**
   * Board runs the scripts and holds the scores; TableView draws it and reacts to the cursor keys.
   */
  private Board round;
  private TableView table;
  /** 当前屏幕状态 */
  private int screenState;

  /** 各个后台任务使用的锁 */
  public Object renderLock = new Object();
  /**
   * Each of these locks guards one task field and is also the monitor its task waits on, so cancel
   * can wake the task with notifyAll.
   */
  private Object hintLock = new Object();
  private Object messageLock = new Object();
  private Object keyLock = new Object();
  private Object cursorLock = new Object();
  private Object iconLock = new Object();
  private Object tickLock = new Object();
  private Object spinnerLock = new Object();
  /**
   * Created in the constructor; like the others, each serves as the monitor of its own task kind.
   */
  private Object highlightLock;
  private Object flashLock;

  /* 后台线程，用来实现各种动画效果 */
  private Task renderTask;
  /**
   * A non-null renderTask means a card is being played; keyPressed drops every key until the kind
   * 0 task clears it.
   */
  private Task spinnerTask;
  private Task hintTask;
  private Task showTask;
  private Task messageTask;
  private Task keyTask;
  private Task cursorTask;
  private Task iconTask;
  private Task tickTask;
  private Task highlightTask;
  private Task flashTask;

  /**
   * Wrapped text of the short-lived popup drawn in states 1 and 2; null hides it.
   */
  private String[] popupLines;
  /**
   * Soft-key labels drawn by drawStatusBar in the lower left and lower right corners; set through
   * setLabels, mostly from setState.
   */
  private String topLabel;
  private String bottomLabel;
  /**
   * Wrapped text of the message screens 4 to 15 and 17; filled by setState or showMessage.
   */
  private String[] menuItems;
  /**
   * Index of the player whose turn it is; computeNextState compares it with localIndex to choose
   * between states 1 and 2.
   */
  private int turnPlayer;
  /**
   * Full turn length in milliseconds; the clock restarts from it after each local move and it
   * scales the time bar.
   */
  private long turnTimeMs;
  /**
   * Point in System.currentTimeMillis time when the clock reaches zero; drawn clocks clamp to zero
   * past it.
   */
  private long deadline;

  // 选择对话框
  private String[] dialogItems;
  /**
   * Highlighted item in dialogItems; UP and DOWN wrap it around the list.
   */
  private int dialogSelection;
  /**
   * State saved by showDialog and restored when the dialog is dismissed or left through text
   * input.
   */
  private int dialogReturnState;

  // 花色选择
  private int choiceIndex;
  /**
   * Icons of the four choices in the suit picker; choiceIndex 0 to 3 selects one and
   * table.chooseSuit receives choiceIndex + 1.
   */
  private static final Image[] suitIcons;
  /**
   * Set by showSuitPicker and cleared by the kind 12 task, so the picker disappears as soon as the
   * choice is handed over.
   */
  private boolean suitPickerVisible;

  /** 后备缓冲区 */
  private Image backBuffer;

  static {
    // Images and fonts are static, so they are loaded once when the class initialises and shared
    // by every instance.
    tableImage = Strings.getImage(1);
    helpImage = Strings.getImage(5);
    suitIcons = new Image[] {Strings.getImage(9), Strings.getImage(10), Strings.getImage(11), Strings.getImage(12)};
    GLYPH_FONT = new BitmapFont("/glyphs");
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * 构造函数：创建对象，解析规则和牌型脚本。
   *
   * @param mauMau
   *        调用者的引用
   * @param roundNumber
   *        局数
   * @param turnPlayer
   *        轮到出牌的玩家
   * @param localIndex
   *        自己的序号
   * @param timeLeftMs
   *        剩余时间
   * @param turnTimeMs
   *        出牌的最大间隔时间
   * @param deal
   *        规则的字节数据
   * @param stateScripts
   *        牌型脚本的字节数据
   * @param names
   *        玩家的昵称
   * @throws IOException
   *         IO操作失败
   */
  public GameCanvas(MauMau mauMau, int roundNumber, int turnPlayer, int localIndex,
                    long timeLeftMs, long turnTimeMs, byte[] deal,
                    byte[][] stateScripts, String[] names) throws IOException {
    highlightLock = new Object();
    flashLock = new Object();
    // The back buffer has the fixed layout size, whatever the real canvas size is.
    backBuffer = Image.createImage(MAX_WIDTH, MAX_HEIGHT);
    // Full-screen mode gives the layout the whole area, including the soft-key row at the bottom.
    setFullScreenMode(true);
    this.mauMau = mauMau;
    this.localIndex = localIndex;
    // Two players only: the opponent is whichever of index 0 and 1 is not local.
    opponentIndex = this.localIndex == 0 ? 1 : 0;
    // The clock starts from the time left passed in, not from the full turn length.
    this.deadline = System.currentTimeMillis() + timeLeftMs;
    this.turnTimeMs = turnTimeMs;
    this.roundNumber = roundNumber;

    // 解析游戏规则
    this.deal = Game.parse(new String(deal));
    // 解析当前的牌型脚本
    this.players = new Script[stateScripts.length];
    // names is kept as given and indexed with localIndex and opponentIndex when drawing.
    playerNames = names;
    for (int pair = 0; pair < stateScripts.length; pair++) {
      // A player with no script yet gets an empty one built from the rules, so every slot in
      // players is filled.
      if (stateScripts[pair] == null) {
        players[pair] = Script.createEmpty(this.deal);
      }
      else {
        players[pair] = Script.parse(this.deal, new String(stateScripts[pair]));
      }
    }

    // Board and TableView also receive this canvas; they are built only after players is filled.
    round = new Board(this, this.deal, this.players, this.localIndex);
    table = new TableView(round, this);

    offsetX = 0;
    // 130 is the resting y of the table image; the kind 1 task slides it and returns it here, and
    // the kind 2 task slides it down to 160.
    offsetY = 130;

    // State 0 holds until the canvas is first shown: showNotify then calls refresh, which runs the
    // scripts and picks the real first state.
    setState(0);
    this.turnPlayer = turnPlayer;

    this.cycleIndex = 0;
    // -1 means no pending multi-tap key, so the first digit press inserts rather than replaces.
    this.lastKey = -1;
    inputText = new StringBuffer();
  }

  /** 显示选择菜单，并记住返回的状态。 */
  private void showDialog(String[] items) {
    // The selection starts at the top item, and the current state is saved before switching to
    // state 3 so that the dialog can return to it.
    dialogSelection = 0;
    dialogItems = items;
    dialogReturnState = screenState;
    setState(3);
  }

  /** 运行脚本，并切换到下一个状态。 */
  private void updateRound() {
    // The Board scripts run first because computeNextState reads the last move types they produce;
    // the tick task is restarted afterwards.
    round.runScripts();
    setState(computeNextState());
    startTickTask();
  }

  /** 根据双方最后的牌型，计算下一个状态。 */
  private int computeNextState() {
    Script localScript = this.players[localIndex];
    Script opponentScript = this.players[opponentIndex];
    // Checks run in order: a local last type of 5 wins over all, then the opponent's types 2, 3, 4
    // and 5, and only when none match does the turn owner decide. For example, opponent type 3
    // with local type 2 shows text 17 and returns 8, while opponent type 3 with any other local
    // type throws IllegalStateException.
    int opponentType = opponentScript.lastType(round.round);
    int localType = localScript.lastType(round.round);
    if (localType == 5) {
      return 10;
    }
    if (opponentType == 2) {
      return 6;
    }
    if (opponentType == 3) {
      if (localType == 2) {
        showPopup(Strings.getText(17));
        return 8;
      }
      throw new IllegalStateException();
    }
    if (opponentType == 4) {
      if (localType == 2) {
        showPopup(Strings.getText(18));
        return 1;
      }
      throw new IllegalStateException();
    }
    if (opponentType == 5) {
      return 9;
    }
    // No special move pending: state 1 on the local turn, state 2 while waiting.
    if (turnPlayer == localIndex) {
      return 1;
    }
    return 2;
  }

  private void refresh() {
    updateRound();
  }

  /** 收到对方的一步棋时调用。 */
  public final void onRemoteRound(long timeLeftMs, byte[] opponentScript,
                                  int newRoundNumber) {
    // The clock restarts from the time left reported with the move.
    this.deadline = System.currentTimeMillis() + timeLeftMs;
    // The received text is parsed with the same rules object as the local scripts.
    Script received = Script.parse(deal, new String(opponentScript));
    // An arriving move ends the waiting animation.
    stopSpinner();
    this.roundNumber = newRoundNumber;
    // After a remote move the turn always comes back to the local player.
    turnPlayer = localIndex;
    round.setScript(received);
    // setScript may change the Board's array, so players is re-read from round.scripts.
    players = round.scripts;
    // Any popup still on screen is cleared.
    showPopup(null);
    // States 11, 12 and 13 are the final score screens set by onGameFinished; a move arriving then
    // changes no screen.
    if (screenState != 12 && screenState != 11 && screenState != 13) {
      if (screenState == 16) {
        // 正在输入文字：记下下一个状态，输入结束后再切换
        pendingState = computeNextState();
        // The blinking clock shows the typist that a move arrived; leaving input with star, or
        // with the right soft key on an empty line, stops it and switches to pendingState.
        startHighlightTask();
        return;
      }
      setState(computeNextState());
      return;
    }
  }

  /** 把本方的一步发送给对方，并切换到指定状态。 */
  private void sendRoundAndSetState(int state) {
    // The turn passes to the opponent before sending, and the clock restarts at the full turn
    // length.
    turnPlayer = opponentIndex;
    players = round.scripts;
    long[] scores = new long[players.length];
    for (int i = 0; i < scores.length; i++) {
      scores[i] = players[i].score;
    }
    // Scores of all players and the local script text are sent together with the round number and
    // the opponent's index.
    mauMau.startBatch(scores, players[localIndex].toString().getBytes(), roundNumber, opponentIndex);
    deadline = System.currentTimeMillis() + turnTimeMs;
    setState(state);
  }

  /** 先在后备缓冲区上绘制，再整体画到屏幕上。 */
  public final void paint(Graphics g) {
    // renderLock is held for the whole frame so the kind 0 and 12 tasks cannot change the table
    // while it is being drawn.
    Graphics gc = backBuffer.getGraphics();
    gc.setFont(font);
    synchronized (renderLock) {
      // State 16 replaces the table with the chat screen; every other state draws the table first
      // and its overlay on top.
      if (screenState != 16) {
        gc.setColor(0x000000);
        gc.fillRect(0, 0, MAX_WIDTH, MAX_HEIGHT);
        table.paint(gc);
        drawPlayers(gc, offsetX, offsetY);
        if (showSpinner) {
          drawSpinner(gc);
        }
        if (iconBlink) {
          gc.drawImage(messageIcon, 64, 148, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Overlays by state: 1 and 2 show the popup and the help icon, 3 the selection dialog, the
        // message states menuItems with soft-key labels, and 18 the suit picker.
        switch (screenState) {
        case 1:
        case 2:
          drawPopup(gc, popupLines);
          gc.drawImage(helpImage, 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        case 3:
          drawDialog(gc);
          break;
        case 4:
        case 5:
        case 6:
          drawPopup(gc, menuItems);
          drawStatusBar(gc);
          break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
          drawPopup(gc, menuItems);
          drawStatusBar(gc);
          break;
        case 18:
          // 花色选择框
          if (suitPickerVisible) {
            gc.setColor(0x89c849);
            gc.fillRect(19, 64, 90, 32);
            gc.setColor(0x008800);
            gc.drawRect(19, 64, 90, 32);
            for (int i = 0; i < 4; i++) {
              if (choiceIndex == i) {
                // Icons are 16 pixels apart plus a gap of (i + 1) * 16 / 3 in integer division, so
                // for i = 0 to 3 they start at x 24, 45, 67 and 88; the highlight box starts 2
                // pixels left of its icon.
                int boxX = 19 + (i + 1) * 16 / 3 + i * 16 - 2;
                gc.setColor(0xffcc33);
                gc.drawRect(boxX, 70, 19, 20);
              }
              gc.drawImage(suitIcons[i], 19 + (i + 1) * 16 / 3 + i * 16, 72, Graphics.TOP | Graphics.LEFT);
            }
          }
          break;
        default:
          break;
        }
      }
      else {
        gc.setColor(0x000000);
        gc.fillRect(0, 0, MAX_WIDTH, MAX_HEIGHT);
        drawStatusBar(gc);
        drawInputBar(gc);
        drawLog(gc);
      }
    }
    // The whole 128 x 160 buffer is copied in one call, so the screen
    // never shows a half-drawn frame.
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /** 绘制带滚动条的聊天记录窗口。 */
  private void drawLog(Graphics g) {
    g.setColor(0x000000);
    g.fillRoundRect(3, 3, 122, 118, 6, 6);
    g.setColor(0xffffff);
    g.drawRoundRect(3, 3, 122, 118, 6, 6);
    g.setColor(0xcccccc);
    g.fillRect(119, 6, 3, 112);
    g.setColor(0xffcc33);
    // The scroll thumb is drawn only when there is a message, which also keeps total above zero
    // for the divisions below.
    if (lineCount > 0) {
      // total counts all wrapped rows, pos is the index of the first visible row and len the
      // visible rows, at most 9. For 18 rows scrolled to row 9 the thumb starts at y 6 + 9 * 112 /
      // 18 = 62 and is 9 * 112 / 18 = 56 pixels long.
      int total = heightFrom(0, 0) / 12;
      int pos = lineIndexOf(scrollLine, scrollOffset);
      int len = Math.min(9, heightFrom(scrollLine, scrollOffset) / 12);
      int scLen = len * 112 / total;
      g.fillRect(119, 6 + pos * 112 / total, 3, scLen);
    }
    g.setColor(0xffffff);
    // h is the y offset of the next row; drawing stops once it passes 96, so at most nine rows
    // appear, at y 8 to 104.
    int h = 0;
    // Only the first visible message starts part-way, at scrollOffset; later messages start at row
    // 0.
    int s = this.scrollOffset;
    for (int i = scrollLine; i < lineCount; i++) {
      if (messageLines[i] == null) {
        return;
      }
      // The icon is drawn for every visible message, even when its first row is scrolled out.
      g.drawImage(lineIcons[i], 6, h + 14, Graphics.VCENTER | Graphics.LEFT);
      for (int j = s; j < messageLines[i].length; j++) {
        g.drawString(messageLines[i][j], 17, h + 8, Graphics.TOP | Graphics.LEFT);
        h += 12;
        if (h > 96) {
          return;
        }
      }
      s = 0;
    }
  }

  /** 计算指定消息中指定行在所有行中的序号。 */
  private int lineIndexOf(int line, int offset) {
    // Adds the row counts of all messages before line, then offset; with messages of 3 and 2 rows,
    // lineIndexOf(2, 1) is 6.
    int ret = 0;
    for (int i = 0; i < line; i++) {
      ret += messageLines[i].length;
    }
    return ret + offset;
  }

  /** 插入一条文字信息，缓冲区满时删除最老的一条 */
  private void appendLog(String message, int emotion) {
    // With all ten slots used, each entry moves down one slot, dropping slot 0, so the new message
    // goes into slot 9.
    if (lineCount == LOG_TEXT_LINE_COUNT) {
      for (int i = 1; i < LOG_TEXT_LINE_COUNT; i++) {
        messageLines[i - 1] = messageLines[i];
        lineIcons[i - 1] = lineIcons[i];
      }
      lineCount--;
    }
    // emotion 0, used by postMessage, gets otherIcon; any other value, used for text typed here,
    // gets ownIcon.
    lineIcons[lineCount] = emotion == 0 ? otherIcon : ownIcon;
    // Log rows wrap at 100 pixels, leaving room for the icon column and the scroll bar.
    messageLines[lineCount++] = wrapText(message, 100, font);

    // 自动滚动到最新的消息
    scrollLogToEnd();
  }

  /** 绘制单行输入框和剩余时间。 */
  private void drawInputBar(Graphics g) {
    g.setColor(0x000000);
    g.fillRoundRect(3, 124, 122, 18, 6, 6);
    g.setColor(0xffffff);
    g.drawRoundRect(3, 124, 122, 18, 6, 6);

    g.setColor(0xffffff);
    // Only the slice chosen by updateTextWindow is drawn, so long text stays inside the box.
    String text = inputText.toString().substring(viewStart, viewStart + viewLength);
    g.drawString(text, 6, 127, Graphics.TOP | Graphics.LEFT);
    // The cursor is hidden while a multi-tap key is pending, because the last character may still
    // change.
    if (cursorBlink && keyTask == null) {
      // The cursor x is the width of the visible text before cursorPos plus the 6-pixel margin,
      // minus one so it sits just left of the next character.
      int dx = font.stringWidth(text.substring(0, cursorPos - viewStart)) + 6 - 1;
      g.setColor(0xffcc33);
      g.fillRect(dx, 127, 2, font.getBaselinePosition());
    }

    // 显示时钟
    if (pendingState != 2) {
      long time = Math.max(0L, deadline - System.currentTimeMillis());
      if (timerHighlight) {
        g.setColor(0xffcc33);
      }
      else {
        g.setColor(0xffffff);
      }
      // The clock is centred on x = 64 just above the bottom
      // edge.
      g.drawString(formatTime(time), 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  /** 将毫秒数格式化成分钟和秒的格式 */
  private static String formatTime(long time) {
    // For 125000 ms: minutes 2 and seconds 5, giving "02:05". Minutes are padded to two digits but
    // not capped, so 6000000 ms gives "100:00".
    int minutes = (int) (time / 60000);
    int seconds = (int) ((time % 60000) / 1000);
    StringBuffer builder = new StringBuffer();
    if (minutes < 10) {
      builder.append('0');
    }
    builder.append(minutes);
    builder.append(':');
    if (seconds < 10) {
      builder.append('0');
    }
    builder.append(seconds);
    return builder.toString();
  }

  /** 绘制底部的软键标签栏。 */
  private void drawStatusBar(Graphics g) {
    // The bar covers the bottom 15 rows, from y 145 down to 159.
    g.setColor(0x000000);
    g.fillRect(0, 145, MAX_WIDTH, 15);
    g.setColor(0xffffff);
    g.drawLine(0, 145, MAX_WIDTH, 145);

    // The labels sit in the two lower corners.
    g.drawString(topLabel, 5, 159, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(bottomLabel, 123, 159, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /** 绘制居中的消息对话框。 */
  private static void drawPopup(Graphics g, String[] lines) {
    if (lines == null) {
      return;
    }
    // Each line takes 12 pixels with 6 pixels of margin above and below; the box is centred and
    // then lifted 12 pixels. For three lines: height 48 and top (160 - 48) / 2 - 12 = 44.
    int popupHeight = lines.length * 12 + 12;
    int popupTop = (MAX_HEIGHT - popupHeight) / 2 - 12;

    g.setColor(0x000000);
    g.fillRoundRect(10, popupTop, 108, popupHeight, 6, 6);
    g.setColor(0xffffff);
    g.drawRoundRect(10, popupTop, 108, popupHeight, 6, 6);

    // 逐行居中显示文字
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 64, popupTop + i * 12 + 6, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /** 绘制牌桌、两位玩家的姓名和剩余时间。 */
  private void drawPlayers(Graphics g, int anchorX, int anchorY) {
    // Everything here is drawn relative to (anchorX, anchorY) through translate, which is undone
    // at the end so that later drawing is not shifted.
    g.translate(anchorX, anchorY);
    g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    // Local name left-aligned at the left edge, opponent right-aligned at the right edge, both 12
    // pixels below the top of the table image.
    GLYPH_FONT.drawText(g, playerNames[localIndex], 4, 12, Graphics.TOP | Graphics.LEFT);
    GLYPH_FONT.drawText(g, playerNames[opponentIndex], 124, 12, Graphics.TOP | Graphics.RIGHT);

    // 显示出剩下的时间
    g.setColor(0x33ccff);
    // The bar is 58 pixels long at the full turn length and shrinks with the time left; half the
    // turn left gives 29 pixels.
    long time = Math.max(0L, deadline - System.currentTimeMillis());
    int length = (int) (time * 58L / turnTimeMs);
    // Bar and clock sit on the side of the running clock: left for states 1, 11 and 18, right for
    // state 2, and for the dialog the side of the state it returns to.
    switch (screenState) {
    case 1:
    case 11:
    case 18:
      g.fillRect(4, 5, length, 3);
      GLYPH_FONT.drawText(g, formatTime(time), 32, 27, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 2:
      g.fillRect(66, 5, length, 3);
      GLYPH_FONT.drawText(g, formatTime(time), 96, 27, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    case 3:
      if (dialogReturnState == 2) {
        g.fillRect(66, 5, length, 3);
        GLYPH_FONT.drawText(g, formatTime(time), 96, 27, Graphics.BOTTOM | Graphics.HCENTER);
        break;
      }
      g.fillRect(4, 5, length, 3);
      GLYPH_FONT.drawText(g, formatTime(time), 32, 27, Graphics.BOTTOM | Graphics.HCENTER);
      break;
    default:
      break;
    }
    g.translate(-anchorX, -anchorY);
  }

  /** 绘制带选择项的对话框，当前选定的项高亮显示。 */
  private void drawDialog(Graphics g) {
    // Same box geometry as drawPopup, so a dialog of n items is placed like a popup of n lines.
    int popupHeight = dialogItems.length * 12 + 12;
    int popupTop = (MAX_HEIGHT - popupHeight) / 2 - 12;

    g.setColor(0x000000);
    g.fillRoundRect(10, popupTop, 108, popupHeight, 6, 6);
    g.setColor(0xffffff);
    g.drawRoundRect(10, popupTop, 108, popupHeight, 6, 6);

    for (int i = 0; i < dialogItems.length; i++) {
      if (i == dialogSelection) {
        g.setColor(0xffcc33);
      }
      else {
        g.setColor(0xffffff);
      }
      g.drawString(dialogItems[i], 64, popupTop + i * 12 + 6, Graphics.TOP | Graphics.HCENTER);
    }
    // The soft-key labels are drawn as part of the dialog.
    drawStatusBar(g);
  }

  /** 绘制旋转的等待圆点。 */
  private void drawSpinner(Graphics g) {
    // The spinner is placed relative to offsetY, so it moves with the table.
    int uy = 11 + offsetY;
    g.setColor(0xffffff);
    for (int i = 0; i < dotColors.length; i++) {
      // Dot i takes colour (i + spinnerPhase) mod 8; as the task lowers spinnerPhase, each colour
      // steps to the next dot.
      g.setColor(dotColors[(i + spinnerPhase) % dotColors.length]);
      g.fillArc(56 + dotOffsets[i][0] + 2, uy + dotOffsets[i][1] + 2, 3, 3, 0, 360);
    }
  }

  /** 轮到本方出牌时处理按键。 */
  private void handleTurnKey(int nHardwareCode) {
    // Mapping as in keyPressed: hardware -6 becomes -2, -7 becomes -3, other keys go through
    // getGameAction.
    int keyStat;
    if (nHardwareCode == -6) {
      keyStat = -2;
    }
    else if (nHardwareCode == -7) {
      keyStat = -3;
    }
    else {
      keyStat = getGameAction(nHardwareCode);
    }
    switch (keyStat) {
    case -3:
      // When the local last move type is 2 the menu leaves out text 21, the item that leads to
      // state 5.
      if (players[localIndex].lastType(round.round) == 2) {
        showDialog(new String[] {Strings.getText(50), Strings.getText(22), Strings.getText(23)});
        return;
      }
      showDialog(new String[] {Strings.getText(50), Strings.getText(21), Strings.getText(22), Strings.getText(23)});
      return;
    case UP:
      table.selectFirst();
      return;
    case LEFT:
      table.moveLeft();
      return;
    case RIGHT:
      table.moveRight();
      return;
    case DOWN:
      table.moveDown();
      return;
    case FIRE:
      // 在后台线程中出牌
      renderTask = new Task(0);
      MauMau.runAsync(renderTask);
      return;
    default:
      switch (nHardwareCode) {
      case KEY_STAR:
        // Star opens the chat input and remembers state 1 as the way back.
        pendingState = 1;
        setState(16);
        startCursorTask();
        break;
      case KEY_NUM0:
        return;
      default:
        break;
      }
      return;
    }
  }

  /** 根据当前屏幕状态处理按键。 */
  public final void keyPressed(int nHardwareCode) {
    // Every key first stops the table animation, even one that is then ignored.
    table.stopAnimation();
    // 出牌动画结束之前，忽略所有按键
    synchronized (renderLock) {
      if (renderTask != null) {
        return;
      }
    }
    int nGCode;
    // Hardware -6, -7 and -8 become the codes -2, -3 and -8 used below; other keys go through
    // getGameAction.
    if (nHardwareCode == -6) {
      nGCode = -2;
    }
    else if (nHardwareCode == -7) {
      nGCode = -3;
    }
    else if (nHardwareCode == -8) {
      nGCode = -8;
    }
    else {
      nGCode = getGameAction(nHardwareCode);
    }
    switch (screenState) {
    case 1:
      // State 1 passes the raw code on, since handleTurnKey does its own mapping.
      handleTurnKey(nHardwareCode);
      break;
    case 2:
      // While waiting, the selection can still move over the table, but the menu offers only texts
      // 50 and 23.
      switch (nGCode) {
      case -3:
        showDialog(new String[] {Strings.getText(50), Strings.getText(23)});
        break;
      case UP:
        table.selectFirst();
        break;
      case LEFT:
        table.moveLeft();
        break;
      case RIGHT:
        table.moveRight();
        break;
      case DOWN:
        table.moveDown();
        break;
      default:
        switch (nHardwareCode) {
        case KEY_STAR:
          pendingState = 2;
          setState(16);
          startCursorTask();
          break;
        default:
          break;
        }
        break;
      }
      break;
    case 3:
      switch (nGCode) {
      case -3:
        // The right soft key closes the dialog without acting.
        setState(this.dialogReturnState);
        break;
      case -2:
      case FIRE:
        // Items are told apart by comparing their text with Strings.getText, since the list
        // differs between states 1 and 2.
        if (dialogItems[dialogSelection].equals(Strings.getText(50))) {
          // Input opened from the dialog returns to the state the dialog came from, not to the
          // dialog.
          pendingState = this.dialogReturnState;
          setState(16);
          startCursorTask();
          break;
        }
        if (dialogItems[dialogSelection].equals(Strings.getText(21))) {
          setState(5);
          break;
        }
        if (dialogItems[dialogSelection].equals(Strings.getText(22))) {
          setState(4);
          break;
        }
        if (dialogItems[dialogSelection].equals(Strings.getText(23))) {
          disconnect();
        }
        break;
      case UP:
        // Adding the length keeps the value non-negative: with 3 items, up from 0 gives 2.
        dialogSelection = (dialogSelection - 1 + dialogItems.length) % dialogItems.length;
        break;
      case DOWN:
        dialogSelection = (dialogSelection + 1 + dialogItems.length) % dialogItems.length;
        break;
      default:
        break;
      }
      break;
    case 4:
      switch (nGCode) {
      case -3:
        setState(1);
        break;
      case -2:
      case FIRE:
        // Confirming in state 4 or 5 records the move on the Board first and then sends it; the
        // right soft key goes back to state 1 with nothing changed.
        round.passTurn();
        sendRoundAndSetState(10);
        break;
      default:
        break;
      }
      break;
    case 5:
      switch (nGCode) {
      case -3:
        setState(1);
        break;
      case -2:
      case FIRE:
        round.askDraw();
        sendRoundAndSetState(2);
        break;
      default:
        break;
      }
      break;
    case 6:
      switch (nGCode) {
      case -3:
        // In state 6 the right soft key declines and waits in state 2, while confirming accepts
        // and shows state 7.
        round.answerNo();
        sendRoundAndSetState(2);
        break;
      case -2:
      case FIRE:
        round.answerYes();
        sendRoundAndSetState(7);
        break;
      default:
        break;
      }
      break;
    case 7:
    case 8:
      // Any key on the result screens 7 to 15 sends the outcome; sendRoundInit sends zero scores,
      // and only states 11 to 13 send the real ones.
      sendRoundInit(zeroPair(), 2);
      break;
    case 9:
      sendRoundInit(pairBytes(localIndex), 3);
      break;
    case 10:
      sendRoundInit(reversedPair(localIndex), 3);
      break;
    case 11:
      sendRound(scoresAsLongs(), pairBytes(localIndex), 5);
      break;
    case 12:
      sendRound(scoresAsLongs(), reversedPair(localIndex), 5);
      break;
    case 13:
      sendRound(scoresAsLongs(), zeroPair(), 5);
      break;
    case 14:
      sendRoundInit(reversedPair(localIndex), 4);
      break;
    case 15:
      sendRoundInit(pairBytes(localIndex), 4);
      break;
    case 16: {
      int digit;
      // Digit decoding and the multi-tap update run under keyLock, the monitor the kind 6 timeout
      // waits on, so the timeout cannot reset lastKey part-way through.
      synchronized (keyLock) {
        // 转换数字键到数字，非数字键为 -1
        digit = -1;
        switch (nHardwareCode) {
        case KEY_POUND:
          // Pound and star are handled before any multi-tap logic and return without starting a
          // timeout.
          upperCase = !upperCase;
          return;
        case KEY_STAR:
          stopCursorTask();
          stopHighlightTask();
          setState(pendingState);
          return;
        case KEY_NUM0:
          digit = 0;
          break;
        case KEY_NUM1:
          digit = 1;
          break;
        case KEY_NUM2:
          digit = 2;
          break;
        case KEY_NUM3:
          digit = 3;
          break;
        case KEY_NUM4:
          digit = 4;
          break;
        case KEY_NUM5:
          digit = 5;
          break;
        case KEY_NUM6:
          digit = 6;
          break;
        case KEY_NUM7:
          digit = 7;
          break;
        case KEY_NUM8:
          digit = 8;
          break;
        case KEY_NUM9:
          digit = 9;
          break;
        default:
          break;
        }

        // 多击式输入：超时之前再按同一个键则替换为下一个字符
        if (keyTask != null) {
          keyTask.cancel();
          keyTask = null;
          if (digit == lastKey) {
            // Adding the length and 1 and taking the remainder steps to the next index with
            // wrap-around: digit 4 has six characters, so a seventh press within the timeout
            // returns to index 0.
            cycleIndex = (cycleIndex + multiTapChars[digit].length() + 1) %
                multiTapChars[digit].length();
            replaceChar(multiTapChars[digit].charAt(cycleIndex));
          }
          else if (digit >= 0) {
            cycleIndex = 0;
            insertChar(multiTapChars[digit].charAt(cycleIndex));
          }
        }
        else if (digit >= 0) {
          cycleIndex = 0;
          insertChar(multiTapChars[digit].charAt(cycleIndex));
        }
        // lastKey becomes -1 for non-digit keys, so the next digit always inserts.
        lastKey = digit;
      }
      // Non-digit keys act at once and start no new timeout.
      if (digit == -1) {
        switch (nGCode) {
        case -8:
          cycleIndex = 0;
          // -8 deletes only when there is text; with cursorPos at 0 it removes the character after
          // the cursor.
          if (inputText.length() > 0) {
            deleteChar();
          }
          break;
        case -3:
          cycleIndex = 0;
          // The right soft key deletes, but on an empty line it leaves input and switches to
          // pendingState.
          if (inputText.length() == 0) {
            stopCursorTask();
            stopHighlightTask();
            setState(pendingState);
            break;
          }
          deleteChar();
          break;
        case -2: {
          // The left soft key sends the line, even an empty one, and logs it with ownIcon.
          String s = inputText.toString();
          MauMau.submitText(s);
          inputText.setLength(0);
          scrollOffset = 0;
          scrollLine = 0;
          // logged after the reset, so the log shows its end
          appendLog(s, 1);
          cursorPos = 0;
          viewLength = 0;
          viewStart = 0;
          cycleIndex = 0;
          setLabels("", Strings.getText(14));
          break;
        }
        case UP:
          scrollLogUp();
          break;
        case LEFT:
          // Cursor moves are clamped to 0 through the text length, then updateTextWindow keeps the
          // cursor in view.
          cursorPos--;
          if (cursorPos < 0) {
            cursorPos = 0;
          }
          updateTextWindow();
          break;
        case RIGHT:
          cursorPos++;
          if (cursorPos > inputText.length()) {
            cursorPos = inputText.length();
          }
          updateTextWindow();
          break;
        case DOWN:
          scrollLogDown();
          break;
        default:
          break;
        }
        break;
      }
      // 等待同一个数字键的下一次按下
      keyTask = new Task(6);
      MauMau.runAsync(keyTask);
      break;
    }
    case 17:
      switch (nGCode) {
      case -2:
      case FIRE:
        disconnect();
        break;
      default:
        break;
      }
      break;
    case 18:
      switch (nGCode) {
      case LEFT:
        // Adding 4 before the remainder keeps it non-negative: left from 0 goes to 3.
        choiceIndex = (choiceIndex - 1 + 4) % 4;
        break;
      case RIGHT:
        choiceIndex = (choiceIndex + 1) % 4;
        break;
      case FIRE:
        // Fire hands the choice to the kind 12 task, which applies it under renderLock.
        startSuitTask();
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    repaint();
  }

  private void scrollLogUp() {
    // At row 0 of a message, up moves to the last row of the previous message; at row 0 of the
    // first message nothing happens.
    if (scrollOffset == 0) {
      if (scrollLine > 0) {
        scrollLine--;
        scrollOffset = messageLines[scrollLine].length - 1;
        return;
      }
    }
    else {
      scrollOffset--;
    }
  }

  private void scrollLogDown() {
    // Down moves one row only while more than 108 pixels, nine rows, remain from the top visible
    // row, so the last screen stays full.
    if (messageLines[scrollLine] == null) {
      return;
    }
    if (scrollOffset < messageLines[scrollLine].length - 1) {
      if (heightFrom(scrollLine, scrollOffset) > 108) {
        scrollOffset++;
        return;
      }
    }
    else if (heightFrom(scrollLine, scrollOffset) > 108) {
      // Stepping past the last row of a message goes to the next one, and steps back when there is
      // none.
      scrollLine++;
      if (messageLines[scrollLine] == null) {
        scrollLine--;
        return;
      }
      scrollOffset = 0;
    }
  }

  private void scrollLogToEnd() {
    // Counts rows back from the newest; when the tenth row from the end is reached the view starts
    // one row later, so the last nine rows fill the window. If all rows fit in nine, scrollLine
    // and scrollOffset keep their values.
    int y = 0;
    for (int i = lineCount - 1; i >= 0; i--) {
      for (int j = messageLines[i].length - 1; j >= 0; j--) {
        y += 12;
        if (y > 108) {
          // When the overflowing row is the last of its message, the view starts at row 0 of the
          // next message, because offset j + 1 would run past the end of this one.
          if (j == messageLines[i].length - 1) {
            scrollLine = i + 1;
            scrollOffset = 0;
            return;
          }
          scrollLine = i;
          scrollOffset = j + 1;
          return;
        }
      }
    }
  }

  /** 从指定位置到最后一条消息的总高度 */
  private int heightFrom(int i, int s) {
    // Adds 12 pixels per row from row s of message i to the first null slot; only message i is
    // counted from s, the later ones from row 0.
    int y = 0;
    for (int line = i; line < LOG_TEXT_LINE_COUNT && messageLines[line] != null; line++) {
      y += (messageLines[line].length - s) * 12;
      s = 0;
    }
    return y;
  }

  private void replaceChar(char code) {
    if (upperCase) {
      code = Character.toUpperCase(code);
    }
    // Replaces the character just before the cursor, the one the previous press of the same key
    // inserted.
    inputText.setCharAt(cursorPos - 1, code);
    updateTextWindow();
  }

  private void deleteChar() {
    // With the cursor at 0 the character after it is removed; otherwise the one before it, and the
    // cursor moves left.
    if (cursorPos == 0) {
      inputText.deleteCharAt(0);
    }
    else {
      inputText.deleteCharAt(--cursorPos);
    }
    // An empty line switches back to the single label used for empty input.
    if (inputText.length() == 0) {
      setLabels("", Strings.getText(14));
    }
    updateTextWindow();
  }

  private void insertChar(char code) {
    if (upperCase) {
      code = Character.toUpperCase(code);
    }
    inputText.insert(cursorPos++, code);
    updateTextWindow();
    // With text present the labels become texts 48 and 47, matching what setState uses for state
    // 16.
    setLabels(Strings.getText(48), Strings.getText(47));
  }

  /** 调整输入框的可见部分，使光标始终可见 */
  private void updateTextWindow() {
    // Moving the cursor onto or left of viewStart scrolls so that one character stays visible
    // before it.
    if (cursorPos <= viewStart && cursorPos > 0) {
      viewStart = cursorPos - 1;
    }
    while (true) {
      // viewLength is how much of the text from viewStart fits on the first 116-pixel wrapped row;
      // viewStart grows one character at a time until the cursor fits. Since wrapText prefers
      // breaks at spaces, the slice can be narrower than the box.
      viewLength = firstLine(inputText.toString().substring(viewStart), 116, font).length();
      if (cursorPos <= viewStart + viewLength) {
        return;
      }
      viewStart++;
    }
  }

  /** 发送本局的结果，并停止所有后台任务。 */
  private void sendRound(long[] scores, byte[] results, int code) {
    // Scores, the local script text and the result pair go out in one startTask call together with
    // the outcome code.
    mauMau.startTask(scores, this.players[localIndex].toString().getBytes(), null, results, code);
    // The game ends with its result, whose answer is the portal's home, so MauMau lets go of it
    // and later notices show as screens of their own.
    mauMau.beforeExit();
  }

  /** 以零分发送本局的结果。 */
  private void sendRoundInit(byte[] results, int code) {
    // Every player's score is sent as 0; only states 11 to 13 call sendRound with the real scores.
    long[] ls = new long[this.players.length];
    for (int i = 0; i < ls.length; i++) {
      ls[i] = 0L;
    }
    sendRound(ls, results, code);
  }

  private void disconnect() {
    // Tasks stop before MauMau.exit so that no background thread keeps repainting or ticking for
    // this canvas.
    stopTasks();
    mauMau.exit();
  }

  /** 跳转到指定的状态，并设置软键标签和提示文字。 */
  private void setState(int state) {
    // Each state sets its soft-key labels, and the message states rewrap their text to 96 pixels;
    // screenState itself changes only at the end.
    switch (state) {
    case 1:
    case 2:
      setLabels("", Strings.getText(27));
      break;
    case 3:
      setLabels(Strings.getText(26), Strings.getText(28));
      break;
    case 4:
      setLabels(Strings.getText(24), Strings.getText(25));
      menuItems = wrapText(Strings.getText(30), 96, font);
      break;
    case 5:
      setLabels(Strings.getText(24), Strings.getText(25));
      menuItems = wrapText(Strings.getText(29), 96, font);
      break;
    case 6:
      setLabels(Strings.getText(24), Strings.getText(25));
      menuItems = wrapText(Strings.getText(31), 96, font);
      break;
    case 7:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(33), 96, font);
      // States 7 to 15 end the clock ticking by stopping the tick task.
      stopTickTask();
      break;
    case 8:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(32), 96, font);
      stopTickTask();
      break;
    case 9:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(35), 96, font);
      stopTickTask();
      break;
    case 10:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(34), 96, font);
      stopTickTask();
      break;
    case 11:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(37), 96, font);
      stopTickTask();
      break;
    case 12:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(36), 96, font);
      stopTickTask();
      break;
    case 13:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(38), 96, font);
      stopTickTask();
      break;
    case 14:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(39), 96, font);
      stopTickTask();
      break;
    case 15:
      setLabels(Strings.getText(26), "");
      menuItems = wrapText(Strings.getText(40), 96, font);
      stopTickTask();
      break;
    case 16:
      // Opening the input screen stops the new-message blink, since the log is then on screen.
      stopIconTask();
      if (inputText.length() > 0) {
        setLabels(Strings.getText(48), Strings.getText(47));
        break;
      }
      setLabels("", Strings.getText(14));
      break;
    case 17:
      setLabels(Strings.getText(26), "");
      break;
    // Any other state, such as 0 and 18, shows no labels.
    default:
      setLabels("", "");
      break;
    }
    screenState = state;
  }

  private void setLabels(String top, String bottom) {
    topLabel = top;
    bottomLabel = bottom;
  }

  public final void stopTasks() {
    // Each task is cancelled under its own lock where it has one; tasks with their own stop method
    // also get their field cleared.
    if (showTask != null) {
      showTask.cancel();
    }
    synchronized (renderLock) {
      if (renderTask != null) {
        renderTask.cancel();
      }
    }
    synchronized (hintLock) {
      if (hintTask != null) {
        hintTask.cancel();
      }
    }
    synchronized (messageLock) {
      if (messageTask != null) {
        messageTask.cancel();
      }
    }
    synchronized (keyLock) {
      if (keyTask != null) {
        keyTask.cancel();
      }
    }
    stopSpinner();
    stopCursorTask();
    stopHighlightTask();
    stopIconTask();
    stopTickTask();
    stopFlashTask();
  }

  /** 显示一条会自动消失的提示；参数为 null 时隐藏提示。 */
  public final void showPopup(String message) {
    // A new popup cancels the old timer, so each popup stays up for a full two seconds.
    synchronized (messageLock) {
      if (messageTask != null) {
        messageTask.cancel();
      }
      if (message != null) {
        popupLines = wrapText(message, 96, font);
        messageTask = new Task(4);
        MauMau.runAsync(messageTask);
      }
      else {
        popupLines = null;
        messageTask = null;
      }
    }
  }

  /**
   * iconTask runs kind 8, which toggles iconBlink for the message icon drawn in paint. A running
   * task is kept, not restarted.
   */
  private void startIconTask() {
    synchronized (iconLock) {
      if (iconTask != null) {
        return;
      }
      iconTask = new Task(8);
      MauMau.runAsync(iconTask);
      return;
    }
  }

  private void stopIconTask() {
    synchronized (iconLock) {
      if (iconTask != null) {
        iconTask.cancel();
        iconTask = null;
      }
    }
  }

  private void startHighlightTask() {
    synchronized (highlightLock) {
      // A running highlight task is kept, so repeated moves during input do not restart the blink.
      if (highlightTask != null) {
        return;
      }
      highlightTask = new Task(10);
      MauMau.runAsync(highlightTask);
      return;
    }
  }

  private void stopHighlightTask() {
    synchronized (highlightLock) {
      if (highlightTask != null) {
        highlightTask.cancel();
        highlightTask = null;
      }
    }
  }

  private void startTickTask() {
    synchronized (tickLock) {
      // Unlike the icon and highlight tasks, a running tick task is replaced by a new one.
      if (tickTask != null) {
        stopTickTask();
      }
      tickTask = new Task(9);
      MauMau.runAsync(tickTask);
    }
  }

  private void stopTickTask() {
    synchronized (tickLock) {
      if (tickTask != null) {
        tickTask.cancel();
        tickTask = null;
      }
    }
  }

  /** 启动输入框光标的闪烁 */
  private void startCursorTask() {
    synchronized (cursorLock) {
      cursorTask = new Task(7);
      MauMau.runAsync(cursorTask);
    }
  }

  /** 结束输入框光标的闪烁 */
  private void stopCursorTask() {
    synchronized (cursorLock) {
      if (cursorTask != null) {
        cursorTask.cancel();
        cursorTask = null;
      }
    }
  }

  /** 在后台提交选定的花色 */
  private void startSuitTask() {
    synchronized (renderLock) {
      // The task is started and not kept; it runs once and ends.
      MauMau.runAsync(new Task(12));
    }
  }

  public final void startFlashTask() {
    synchronized (flashLock) {
      // Kind 11 keeps table.flashing set for three seconds.
      flashTask = new Task(11);
      MauMau.runAsync(flashTask);
    }
  }

  private void stopFlashTask() {
    synchronized (flashLock) {
      if (flashTask != null) {
        flashTask.cancel();
        flashTask = null;
      }
    }
  }

  /**
   * spinnerTask runs kind 5, which rotates the spinner dots, and it starts only when
   * MauMau.soundOn is set.
   */
  private void startSpinner() {
    synchronized (spinnerLock) {
      if (MauMau.soundOn) {
        showSpinner = true;
        // A running spinner task is replaced, not kept.
        if (spinnerTask != null) {
          spinnerTask.cancel();
        }
        spinnerTask = new Task(5);
        MauMau.runAsync(spinnerTask);
      }
    }
  }

  private void stopSpinner() {
    synchronized (spinnerLock) {
      // showSpinner is cleared first so that paint stops drawing the dots even before the task
      // sees the cancellation.
      showSpinner = false;
      if (spinnerTask != null) {
        spinnerTask.cancel();
        spinnerTask = null;
      }
    }
  }

  public final void showMessage(String message) {
    // The text is wrapped before switching, and state 17 offers only disconnect on the left soft
    // key or fire.
    menuItems = wrapText(message, 96, font);
    stopTasks();
    setState(17);
  }

  public final void postMessage(String message) {
    appendLog(message, 0);
    // The message is logged in every state; the icon blinks only when the log is not on screen.
    if (screenState != 16) {
      startIconTask();
    }
  }

  public final void setSessionStage(int stage) {
    // Stages 1 and 2 stop the spinner and show result screens 14 and 15, stage 3 starts the
    // spinner, and stage 0 only stops it.
    switch (stage) {
    case 0:
      stopSpinner();
      return;
    case 1:
      stopSpinner();
      setState(14);
      return;
    case 2:
      setState(15);
      stopSpinner();
      return;
    case 3:
      startSpinner();
      break;
    default:
      break;
    }
  }

  public final void showNotify() {
    // While the canvas is shown, the kind 3 task repaints every 150 ms so that the clocks keep
    // counting down.
    showTask = new Task(3);
    MauMau.runAsync(showTask);
    // The first showing, still in state 0, runs the scripts and picks the first real state.
    if (screenState == 0) {
      refresh();
    }
  }

  public final void hideNotify() {
    showTask.cancel();
  }

  /** 计算多行文字中第一行的内容。 */
  private static String firstLine(String s, int width, Font font) {
    // Only the first wrapped row is returned; updateTextWindow uses its length as the visible
    // slice.
    return wrapText(s, width, font)[0];
  }

  /** 按显示宽度把文字拆成多行，优先在空格处断行。 */
  private static String[] wrapText(String s, int width, Font font) {
    // Empty text yields one empty row rather than none, so firstLine can always read index 0.
    if (s.length() == 0) {
      return new String[] {s};
    }
    Vector v = new Vector(8);
    char[] seg = s.toCharArray();
    // h is the pixel width of the current row, b its start index, and last the index of its latest
    // space or -1.
    int h = 0;
    int end = s.length() - 1;
    int i = 0;
    int b = 0;
    int last = -1;
    while (true) {
      char c;
      // Spaces are remembered as break points. A newline always ends the line, resets the width
      // and leaves the new line without a break point.
      if ((c = seg[i]) == ' ') {
        last = i;
      }
      else if (c == '\n') {
        v.addElement(s.substring(b, i));
        b = i + 1;
        last = -1;
        h = 0;
      }
      h += font.charWidth(seg[i]);
      if (i == end) {
        v.addElement(s.substring(b));
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
      }
      // On overflow the row ends at the latest space, which is dropped, or else just before the
      // current character; h restarts with the width of the carried text and the current character
      // is measured again without advancing i. For "ab cd" overflowing at d, the row "ab" is
      // emitted and the next row starts at c.
      if (h > width) {
        int w = last != -1 ? last : i;
        v.addElement(s.substring(b, w));
        h = font.stringWidth(s.substring(w, i));
        b = w;
        if (last != -1) {
          b++;
        }
        last = -1;
        // 当前字符再处理一次
        continue;
      }
      i++;
    }
  }

  /** 判断本地玩家是不是庄家。 */
  public final boolean isHost() {
    // Index 0 counts as the host.
    if (localIndex == 0) {
      return true;
    }
    return false;
  }

  /**
   * Builds a two-byte result with 0 at index who and 1 at the other: who 0 gives {0, 1}, who 1
   * gives {1, 0}.
   */
  private static byte[] pairBytes(int who) {
    if (who == 0) {
      return new byte[] {0, 1};
    }
    return new byte[] {1, 0};
  }

  /** 取相反玩家的结果。 */
  private byte[] reversedPair(int who) {
    // Swaps the roles, so the 1 lands at index who.
    return pairBytes(who == 0 ? 1 : 0);
  }

  private static byte[] zeroPair() {
    return new byte[] {0, 0};
  }

  public final void showSuitPicker() {
    suitPickerVisible = true;
    setState(18);
  }

  public final void sendTurnResult(int newTurnPlayer) {
    // Sends both scores, the local script and the next round number, then gives the opponent a
    // full turn on the clock.
    this.turnPlayer = newTurnPlayer;
    players = round.scripts;
    mauMau.sendPacket(this.players[localIndex].score,
                      this.players[opponentIndex].score,
                      this.players[localIndex].toString().getBytes(),
                      roundNumber + 1, opponentIndex);
    deadline = System.currentTimeMillis() + turnTimeMs;
    setState(2);
  }

  public final void onGameFinished() {
    System.out.println("Game.gameFinished - start");
    // Scores come from the Board's current scripts; a lower local score gives state 11, a higher
    // one 12, and equal scores 13.
    this.players = round.scripts;
    int player = this.players[localIndex].score;
    int opponent = this.players[opponentIndex].score;
    System.out.println("player score: " + player);
    System.out.println("opponent score: " + opponent);
    if (player < opponent) {
      System.out.println("1");
      setState(11);
    }
    else if (player > opponent) {
      System.out.println("2");
      setState(12);
    }
    else {
      System.out.println("3");
      setState(13);
    }
    System.out.println("Game.gameFinished - end, state = " + screenState);
  }

  public final void onRoundFinished() {
    System.out.println("Game.roundFinshed");
    // The table selection goes back to the first card before the splash screen takes over the
    // display.
    table.selectFirst();
    mauMau.show(new SplashScreen(this, playerNames[localIndex],
                                  playerNames[opponentIndex],
                                  this.players[localIndex].score,
                                  this.players[opponentIndex].score,
                                  round.round));
  }

  private long[] scoresAsLongs() {
    // Copies each player's score into a long array in player order for sendRound.
    long[] ls = new long[this.players.length];
    for (int i = 0; i < ls.length; i++) {
      ls[i] = this.players[i].score;
    }
    return ls;
  }

  /** 后台任务；kind 决定执行的动画或计时。 */
  private final class Task implements Runnable {
    /**
     * Chooses what run does and which lock cancel wakes.
     */
    private final int kind;
    /**
     * Set by cancel from another thread; the loops check it after each wait.
     */
    private boolean cancelled;

    Task(int kind) {
      this.kind = kind;
    }

    public final void run() {
      // An exception escaping a kind sets retry and the whole kind runs again from its start; a
      // cancelled task then falls through its checks.
      boolean retry = true;
      while (retry) {
        retry = false;
        try {
          switch (kind) {
          case 0:
            // 出牌
            synchronized (renderLock) {
              // Plays the chosen card under renderLock, then clears renderTask so that keyPressed
              // accepts keys again.
              table.activateCard();
              renderTask = null;
            }
            repaint();
            break;
          case 1:
            // 牌桌上移
            try {
              synchronized (hintLock) {
                int step = 0;
                // Each step waits, repaints and moves the table 3 pixels; the wait starts at 37 ms
                // and drops by 3 ms per step to a floor of 4 ms.
                while (offsetY >= 130 && !cancelled) {
                  step += 3;
                  int delay;
                  if ((delay = 40 - step) < 4) {
                    delay = 4;
                  }
                  hintLock.wait(delay);
                  repaint();
                  offsetY -= 3;
                }
                // Unless cancelled, the table returns to its resting y of 130; an exception puts
                // it there as well.
                if (!cancelled) {
                  offsetY = 130;
                }
              }
            }
            catch (Exception e) {
              offsetY = 130;
            }
            break;
          case 2:
            // 牌桌下移
            try {
              synchronized (hintLock) {
                int step = 0;
                // Slides the table down in 3-pixel steps with the same shrinking delay until
                // offsetY reaches 160, then pins it at 160.
                while (offsetY < 160 && !cancelled) {
                  step += 3;
                  int delay;
                  if ((delay = 40 - step) < 4) {
                    delay = 4;
                  }
                  hintLock.wait(delay);
                  repaint();
                  offsetY += 3;
                }
                if (!cancelled) {
                  offsetY = 160;
                }
              }
            }
            catch (Exception e) {
              offsetY = 160;
            }
            break;
          case 3:
            // 定时重绘
            try {
              // Repaints every 150 ms until cancelled; an interrupt starts the loop again through
              // retry.
              while (!cancelled) {
                repaint();
                Thread.sleep(150L);
              }
            }
            catch (Exception e) {
              retry = true;
            }
            break;
          case 4:
            // 两秒后隐藏提示
            synchronized (messageLock) {
              // Waits two seconds on messageLock, which is released while waiting; cancel wakes it
              // early and the popup is then left alone.
              if (!cancelled) {
                try {
                  messageLock.wait(2000L);
                }
                catch (Exception e) {
                }
              }
            }
            if (!cancelled) {
              // showPopup is called after the synchronized block is left; it takes messageLock on
              // its own.
              showPopup(null);
            }
            break;
          case 5:
            // 等待圆点旋转
            while (!cancelled) {
              // Lowers the phase by one with wrap-around, so 0 becomes 7.
              spinnerPhase = (dotColors.length + spinnerPhase - 1) % dotColors.length;
              repaint();
              synchronized (spinnerLock) {
                try {
                  spinnerLock.wait(60L);
                }
                catch (Exception e) {
                }
              }
            }
            break;
          case 6:
            // 多击式输入的超时
            synchronized (keyLock) {
              try {
                // If no other press cancels it within 1500 ms, the pending character is committed:
                // keyTask is cleared and lastKey reset, so the same digit inserts a new character
                // next time.
                keyLock.wait(1500L);
              }
              catch (Exception e) {
              }
              if (!cancelled) {
                keyTask = null;
                cycleIndex = 0;
                lastKey = -1;
              }
            }
            break;
          case 7:
            // 光标闪烁
            synchronized (cursorLock) {
              try {
                while (!cancelled) {
                  // Toggles every 500 ms; the change appears on the next repaint, such as one from
                  // the kind 3 task.
                  cursorBlink = !cursorBlink;
                  cursorLock.wait(500L);
                }
              }
              catch (Exception e) {
                retry = true;
              }
            }
            break;
          case 8:
            // 新消息图标闪烁
            synchronized (iconLock) {
              try {
                while (!cancelled) {
                  iconBlink = !iconBlink;
                  iconLock.wait(400L);
                }
                // After cancellation the icon is left hidden.
                iconBlink = false;
              }
              catch (Exception e) {
                retry = true;
              }
            }
            break;
          case 9:
            synchronized (tickLock) {
              try {
                while (!cancelled) {
                  // Calls MauMau.tick, then waits for the interval MauMau reports, until
                  // cancelled.
                  MauMau.tick();
                  tickLock.wait(MauMau.tickInterval());
                }
              }
              catch (Exception e) {
                retry = true;
              }
            }
            break;
          case 10:
            // 时钟高亮闪烁
            synchronized (highlightLock) {
              try {
                while (!cancelled) {
                  timerHighlight = !timerHighlight;
                  highlightLock.wait(400L);
                }
                // After cancellation the clock goes back to its normal colour.
                timerHighlight = false;
              }
              catch (Exception e) {
                retry = true;
              }
            }
            break;
          case 11:
            synchronized (flashLock) {
              // table.flashing is set, held for three seconds, then cleared.
              table.flashing = true;
              try {
                flashLock.wait(3000L);
              }
              catch (Exception e) {
                retry = true;
              }
              table.flashing = false;
            }
            break;
          case 12:
            // 提交选定的花色
            synchronized (renderLock) {
              // Hides the picker and passes the choice as 1 to 4, both under renderLock, the lock
              // paint holds while drawing.
              suitPickerVisible = false;
              table.chooseSuit(choiceIndex + 1);
            }
            break;
          default:
            break;
          }
        }
        catch (Exception e) {
          retry = true;
        }
      }
    }

    /** 停止任务并唤醒正在等待的线程。 */
    public final void cancel() {
      // The flag is set first so that a woken loop sees it and exits; kinds without a case below
      // only get the flag and stop at their next check.
      cancelled = true;
      switch (kind) {
      case 1:
      case 2:
        hintLock.notifyAll();
        return;
      case 4:
        messageLock.notifyAll();
        return;
      case 5:
        spinnerLock.notifyAll();
        return;
      case 6:
        keyLock.notifyAll();
        return;
      case 7:
        cursorLock.notifyAll();
        return;
      case 8:
        iconLock.notifyAll();
        return;
      case 9:
        tickLock.notifyAll();
        break;
      default:
        break;
      }
    }
  }
}
