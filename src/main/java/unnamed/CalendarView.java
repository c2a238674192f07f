/*
 * Draws a one-month calendar grid with Monday first and lets key presses move a selection among
 * its days. The constructor turns a day list into one marked flag per shown day and fixes the
 * first shown date. onLayout then derives the day number of each cell, which cells are enabled,
 * the cell size and the text positions, and paintContent and onKey read those results. All state
 * is static, so a new instance overwrites the previous one's data. The static helpers convert the
 * selected cell to a day index or to a rank among enabled days, and back.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CalendarView extends BaseScreen {
  /**
   * Initials start on Monday to match the firstDayOffset mapping; entries 5 and 6 are drawn in the
   * weekend colour.
   */
  private static final String[] dayInitials =
      new String[]{"L", "M", "M", "J", "V", "S", "D"};
  private static final String[] monthNames =
      new String[]{
        "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
      };
  private static String[] dayNames = dayInitials;
  private static String[] monthLabels = monthNames;
  /**
   * The February entry is rewritten from the year in both the constructor and onLayout, treating
   * every year divisible by four as a leap year.
   */
  private static int[] daysInMonth =
      new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  private static Calendar calendar;
  private static int year;
  private static int month;
  /**
   * Column of the first shown date, with 0 for Monday; it is also the number of leading cells that
   * come before that date.
   */
  private static int firstDayOffset;
  /**
   * Adding this to a cell index gives that cell's day of the month; a sum of 0 or less falls in
   * the previous month.
   */
  private static int dayOffset;
  private static int rowCount;
  private static int cellCount;
  /**
   * Day number for each cell. A 0 marks an empty cell, which is never drawn or selectable.
   */
  private static int[] cellDays;
  /**
   * Holds a cell index, not a day number. Neither the constructor nor onLayout resets it.
   */
  private static int selectedIndex;
  /**
   * One flag per shown day, starting at the first shown date.
   */
  private static boolean[] markedDays;
  /**
   * One flag per cell, set only for cells whose day is marked.
   */
  private static boolean[] enabledDays;
  /**
   * When set, key moves may land on unmarked days too.
   */
  private static boolean allowAll = false;
  private static boolean showAdjacent;
  private static int calendarWidth;
  private static int calendarHeight;
  private static int originX;
  private static int originY;
  private static int calendarHeaderHeight;
  private static int weekdayHeight;
  private static String yearText;
  private static String monthText;
  private static int yearX;
  private static int monthX;
  private static int cellWidth;
  private static int cellHeight;
  private static int gridHeight;
  private static boolean compact;
  private static int backColor;
  private static int headerTextColor;
  private static int calendarHeaderColor;
  private static int weekdayTextColor;
  private static int weekdayColor;
  private static int selectionColor;
  private static int weekendColor;
  private static int markedColor;
  private static int plainColor;
  private static int gridColor;
  private static int gridLineColor;

  /**
   * With wholeMonth, the grid starts at day 1 and dayList names the marked days, or is null to
   * mark every day. Otherwise the shown range runs from the first listed day to the last, so
   * dayList must hold at least one day.
   */
  public CalendarView(
      Image emblem,
      int iconAlign,
      int yearValue,
      int monthIndex,
      int[] dayList,
      boolean allowAllDays,
      boolean wholeMonth,
      boolean showAdjacentDays) {
    super(false);
    this.setContent(emblem, iconAlign, null);
    showAdjacent = showAdjacentDays;
    allowAll = allowAllDays;
    daysInMonth[1] = yearValue % 4 == 0 ? 29 : 28;

    Calendar firstDay = Calendar.getInstance();
    firstDay.set(Calendar.MONTH, monthIndex);
    boolean[] marked = null;
    int dayCount;
    if (wholeMonth) {
      firstDay.set(Calendar.DAY_OF_MONTH, 1);
      dayCount = daysInMonth[monthIndex];
      marked = new boolean[dayCount];

      int markerIndex = 0;
      boolean finished = false;
      if (dayList != null) {
        for (int i = 0; i < dayCount; i++) {
          if (!finished) {
            // markerIndex moves forward only on a match, so days must be listed in ascending order
            // to be marked. Example: {3, 5} marks indices 2 and 4.
            if (i == dayList[markerIndex] - 1) {
              marked[i] = true;
              ++markerIndex;
              if (markerIndex == dayList.length) {
                finished = true;
              }
            } else {
              marked[i] = false;
            }
          } else {
            marked[i] = false;
          }
        }
      } else {
        marked = null;
      }
    } else {
      firstDay.set(Calendar.DAY_OF_MONTH, dayList[0]);
      // Example: {10, 12, 15} gives dayCount 6, with indices 0, 2 and 5 marked.
      dayCount = dayList[dayList.length - 1] - dayList[0] + 1;
      int startDay = dayList[0];
      marked = new boolean[dayCount];
      int markerIndex = 0;
      boolean finished = false;
      if (dayList != null) {
        for (int i = 0; i < dayCount; i++) {
          if (!finished) {
            if (i + startDay == dayList[markerIndex]) {
              marked[i] = true;
              ++markerIndex;
              if (markerIndex == dayList.length) {
                finished = true;
              }
            } else {
              marked[i] = false;
            }
          } else {
            marked[i] = false;
          }
        }
      } else {
        marked = null;
      }
    }

    firstDay.set(Calendar.YEAR, yearValue);
    calendar = firstDay;
    markedDays = marked;
    // Every layout value is derived from calendar and markedDays, so those two fields must be set
    // first.
    this.onLayout();
  }

  /**
   * Rebuilds every derived value from calendar, markedDays and the current body size. GameCanvas
   * calls it again after a size change.
   */
  public final void onLayout() {
    year = calendar.get(Calendar.YEAR);
    daysInMonth[1] = year % 4 == 0 ? 29 : 28;

    switch (calendar.get(Calendar.MONTH)) {
      case Calendar.JANUARY:
        month = 0;
        break;
      case Calendar.FEBRUARY:
        month = 1;
        break;
      case Calendar.MARCH:
        month = 2;
        break;
      case Calendar.APRIL:
        month = 3;
        break;
      case Calendar.MAY:
        month = 4;
        break;
      case Calendar.JUNE:
        month = 5;
        break;
      case Calendar.JULY:
        month = 6;
        break;
      case Calendar.AUGUST:
        month = 7;
        break;
      case Calendar.SEPTEMBER:
        month = 8;
        break;
      case Calendar.OCTOBER:
        month = 9;
        break;
      case Calendar.NOVEMBER:
        month = 10;
        break;
      default:
        month = 11;
    }

    // The offset is Monday-first, so Monday is 0 and Sunday is 6.
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        firstDayOffset = 0;
        break;
      case Calendar.TUESDAY:
        firstDayOffset = 1;
        break;
      case Calendar.WEDNESDAY:
        firstDayOffset = 2;
        break;
      case Calendar.THURSDAY:
        firstDayOffset = 3;
        break;
      case Calendar.FRIDAY:
        firstDayOffset = 4;
        break;
      case Calendar.SATURDAY:
        firstDayOffset = 5;
        break;
      default:
        firstDayOffset = 6;
    }

    int daysThis = daysInMonth[month];
    int dayPrev = daysInMonth[(month + 11) % 12];
    // A null flag array, meaning a whole month with no day list, becomes every day of the month
    // marked.
    if (markedDays == null) {
      markedDays = new boolean[daysInMonth[month]];

      for (int i = 0; i < daysInMonth[month]; i++) {
        markedDays[i] = true;
      }
    }

    // Counts the trailing blank cells. Example: 31 days starting on a Wednesday (offset 2) gives
    // 33 % 7 = 5, so 2 trailing cells make 35 cells in 5 rows. A total that is already a multiple
    // of 7 gives 0.
    int offset = (markedDays.length + firstDayOffset) % 7;
    offset = 7 - offset;
    if (offset == 7) {
      offset = 0;
    }

    int k = calendar.get(Calendar.DAY_OF_MONTH);
    int i;
    // Example: when the 1st falls on a Wednesday, dayOffset is -1, so cell 2 shows day 1.
    dayOffset = k - firstDayOffset;
    rowCount = (markedDays.length + firstDayOffset + offset) / 7;
    if (rowCount * 7 < markedDays.length + firstDayOffset + offset) {
      ++rowCount;
    }

    cellCount = rowCount * 7;
    cellDays = new int[cellCount];
    i = 0;
    int j;
    // Continuing the example with a 30-day previous month, cells 0 and 1 get 29 and 30 when
    // adjacent days are shown, and stay 0 otherwise.
    while (i + dayOffset <= 0) {
      if (showAdjacent) {
        cellDays[i] = dayPrev + dayOffset + i;
      }

      ++i;
    }

    j = i;

    // Days run to the month's end even when markedDays covers a shorter range; those extra days
    // are drawn but stay disabled.
    for (; j < cellCount && j + dayOffset <= daysThis; ++j) {
      cellDays[j] = j + dayOffset;
    }

    // Cells after the last day are numbered from 1 upward as next-month days.
    if (showAdjacent) {
      for (; j < cellCount; ++j) {
        cellDays[j] = j + dayOffset - daysThis;
      }
    }

    enabledDays = new boolean[cellCount];

    for (j = 0; j < firstDayOffset; ++j) {
      enabledDays[j] = false;
    }

    // markedDays is shifted right by firstDayOffset so that it lines up with the cells.
    for (i = j; i < firstDayOffset + markedDays.length; ++i) {
      enabledDays[i] = markedDays[i - firstDayOffset];
    }

    for (j = i; j < cellCount; ++j) {
      enabledDays[j] = false;
    }

    calendarHeaderHeight = textFont.getHeight() + 4;
    weekdayHeight = textFont.getHeight() + 4;
    i = 4;
    // This is the height left for the grid after both header rows and a 4-pixel margin.
    j = bodyHeight - calendarHeaderHeight - weekdayHeight - i;
    int contentWidth = super.contentWidth - 4;
    // Cells are square and take the smaller of the width-limited and height-limited sizes.
    // Example: a content width of 172 allows 24, but 100 pixels over 5 rows allows 20, so the
    // cells are 20.
    if (contentWidth / 7 < j / rowCount) {
      cellWidth = cellHeight = contentWidth / 7;
    } else {
      cellHeight = j / rowCount;
      cellWidth = cellHeight;
    }

    compact = cellWidth < 20 || cellHeight < 15;
    gridHeight = rowCount * cellHeight;
    // The extra 6 pixels are a 2-pixel top margin, a 2-pixel gap below the month header and a
    // 2-pixel bottom margin.
    calendarHeight = calendarHeaderHeight + weekdayHeight + gridHeight + 2 * 3;
    calendarWidth = cellWidth * 7 + 2 * 2;
    originX = (super.contentWidth - calendarWidth) / 2;
    originY = headerHeight + (bodyHeight - calendarHeight) / 2;
    monthText = monthLabels[month];
    yearText = String.valueOf(year);
    i = textFont.stringWidth(monthText);
    j = textFont.stringWidth(yearText);
    contentWidth = calendarWidth - 2 * 3;
    // k is the width left in the header row after the month and year texts.
    k = contentWidth - i - j;
    if (k < 0) {
      // When the texts overflow, the month text is truncated to its width minus the overflow, and
      // the year follows it directly.
      monthText = TextUtils.truncate(monthText, textFont, i + k, ".");
      monthX = originX + 2 + 2;
      yearX = monthX + i + k;
    } else {
      // Otherwise one third of the spare width goes before the month and one third between month
      // and year. Example: calendarWidth 144 leaves 138; with a month width of 60 and a year width
      // of 30, k is 48, giving 16 and 16.
      monthX = originX + 2 + 2 + k / 3;
      yearX = monthX + i + k / 3;
    }
  }

  /**
   * Paints from the top down using positions from onLayout, so onLayout must have run first.
   */
  public final void paintContent(Graphics graphics) {
    int y = originY;
    graphics.setFont(textFont);
    graphics.setColor(backColor);
    graphics.fillRect(originX, originY, calendarWidth, calendarHeight);
    y += 2;
    graphics.setColor(calendarHeaderColor);
    graphics.fillRect(originX + 2, y, calendarWidth - 2 * 2, calendarHeaderHeight);
    graphics.setColor(headerTextColor);
    graphics.drawString(monthText, monthX, y + 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(yearText, yearX, y + 2, Graphics.TOP | Graphics.LEFT);
    y = y + (calendarHeaderHeight + 2);
    graphics.setColor(weekdayColor);
    graphics.fillRect(originX + 2, y, calendarWidth - 2 * 2, weekdayHeight);
    graphics.setColor(weekdayTextColor);
    int x = originX + 2 + cellWidth / 2;

    for (int i = 0; i < 7; ++i) {
      // The colour set at Saturday also stays in effect for Sunday.
      if (i == 5) {
        graphics.setColor(weekendColor);
      }

      graphics.drawString(dayNames[i], x, y + 2, Graphics.TOP | Graphics.HCENTER);
      x += cellWidth;
    }

    y = y + weekdayHeight;
    graphics.setColor(gridColor);
    graphics.fillRect(originX + 2, y, calendarWidth - 2 * 2, gridHeight);
    // Compact grids get separators: six column lines, plus a line under every row except the last,
    // each drawn on the last pixel of its cell.
    if (compact) {
      graphics.setColor(gridLineColor);
      x = originX + 2 + cellWidth - 1;
      int gridBottomY = y + rowCount * cellHeight - 1;

      for (int k = 0; k < 6; ++k) {
        graphics.drawLine(x, y, x, gridBottomY);
        x += cellWidth;
      }

      x = originX + 2;
      int rightX = x + 7 * cellWidth - 1;
      int lineY = y + cellHeight - 1;

      for (int k = 0; k < rowCount - 1; ++k) {
        graphics.drawLine(x, lineY, rightX, lineY);
        lineY += cellHeight;
      }
    }

    // y becomes the text top for the first row, centring the font height inside the cell; each
    // later row adds cellHeight.
    y = y + (cellHeight - font.getHeight()) / 2;

    for (int j = 0; j < cellCount; ++j) {
      if (j % 7 == 0) {
        x = originX + 2 + cellWidth / 2;
        if (j > 0) {
          y = y + cellHeight;
        }
      }

      if (j == selectedIndex) {
        graphics.setColor(selectionColor);
        graphics.fillRect(
            x - cellWidth / 2,
            y - (cellHeight - font.getHeight()) / 2,
            cellWidth - 1,
            cellHeight - 1);
      }

      // Enabled weekday columns use markedColor, enabled Saturday and Sunday columns use
      // weekendColor, and everything else uses plainColor.
      if (enabledDays[j]) {
        if (j % 7 < 5) {
          graphics.setColor(markedColor);
        } else {
          graphics.setColor(weekendColor);
        }
      } else {
        graphics.setColor(plainColor);
      }

      if (cellDays[j] > 0) {
        graphics.drawString(String.valueOf(cellDays[j]), x, y, Graphics.TOP | Graphics.HCENTER);
      }

      x = x + cellWidth;
    }
  }

  public final void onKey(int keyCode) {
    int selected = selectedIndex;

    // Moves wrap around the grid.
    switch (canvas.getGameAction(keyCode)) {
      case Canvas.UP:
        // cellCount is a multiple of 7, so wrapping up or down keeps the column.
        selected -= 7;
        if (selected < 0) {
          selected += cellCount;
        }
        break;
      case Canvas.LEFT:
        --selected;
        if (selected < 0) {
          selected = cellCount - 1;
        }
        break;
      case Canvas.RIGHT:
        ++selected;
        if (selected >= cellCount) {
          selected = 0;
        }
        break;
      case Canvas.DOWN:
        selected += 7;
        if (selected >= cellCount) {
          selected -= cellCount;
        }
        break;
      case Canvas.FIRE:
        // FIRE forwards the select command with the canvas as source and leaves the selection
        // unchanged.
        commandListener.commandAction(List.SELECT_COMMAND, canvas);
    }

    // A move onto an empty or disabled cell is dropped rather than skipped over, so the selection
    // stays put. allowAll lifts only the disabled check.
    if (selected != selectedIndex
        && (allowAll || enabledDays[selected])
        && cellDays[selected] > 0) {
      selectedIndex = selected;
      canvas.repaint();
    }
  }

  public static void setColors(
      int background,
      int monthYearTextColor,
      int headerColor,
      int weekdayText,
      int weekdayColor,
      int selectionColor,
      int weekendColor,
      int markedColor,
      int plainColor,
      int gridColor,
      int gridLineColor) {
    backColor = background;
    headerTextColor = monthYearTextColor;
    calendarHeaderColor = headerColor;
    weekdayTextColor = weekdayText;
    CalendarView.weekdayColor = weekdayColor;
    CalendarView.selectionColor = selectionColor;
    CalendarView.weekendColor = weekendColor;
    CalendarView.markedColor = markedColor;
    CalendarView.plainColor = plainColor;
    CalendarView.gridColor = gridColor;
    CalendarView.gridLineColor = gridLineColor;
  }

  public final void setBackgroundImage(int bgColor, Image overlayImage, int overlayAlign) {
    super.setBackgroundImage(bgColor, overlayImage, overlayAlign);
    setColors(0, bgColor);
  }

  /**
   * Returns the selection as an index from the first shown date, matching markedDays. Example:
   * firstDayOffset 2 and selectedIndex 5 give 3.
   */
  public static int getSelectedIndex() {
    return selectedIndex - firstDayOffset;
  }

  /**
   * Returns the zero-based rank of the selected cell among enabled cells, or -1 when the selected
   * cell is not enabled; selectByRank reverses it.
   */
  public static int countEnabledBefore() {
    if (!enabledDays[selectedIndex]) {
      return -1;
    } else {
      int index = 0;

      for (int i = firstDayOffset; i < selectedIndex; ++i) {
        if (enabledDays[i]) {
          ++index;
        }
      }

      return index;
    }
  }

  /**
   * A rank of 0 picks the first enabled cell. A rank past the last enabled cell falls back to the
   * first shown date's cell, even when that cell is disabled.
   */
  public static void selectByRank(int rank) {
    for (int i = firstDayOffset; i < cellCount; ++i) {
      if (enabledDays[i] && --rank < 0) {
        selectedIndex = i;
        return;
      }
    }

    selectedIndex = firstDayOffset;
  }

  /**
   * The array is indexed by month 0 to 11, so it needs twelve entries, and it is read at the next
   * onLayout.
   */
  public static void setMonthNames(String[] names) {
    monthLabels = names;
  }
}
