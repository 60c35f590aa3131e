/*
 * Holds the calendar screen's shared state: string preferences read from persistent storage, the
 * chosen entry from a built-in city table, scaled glyph images for a custom right-to-left Hebrew
 * text renderer, and two bit masks describing today and tomorrow. The constructor loads
 * preferences, writing defaults when the store is empty, loads and optionally inverts the glyphs,
 * then computes both masks and calls updateDisplay. computeFlags derives a day's mask from the
 * Hebrew date, weekday number and diaspora setting, and many later rules test bits set by earlier
 * ones. updateDisplay compares the clock with sunset to choose the evening or daytime date and
 * builds the ticker text of labels and times. drawText, measureText and wrapText lay text out from
 * the glyph widths, with wrapText, findLineBreak and nextSpace sharing the wrap* fields as their
 * state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

public final class JewishCalendarScreen
{
	public MainMIDLet midlet;
	private MenuList prayerList;

	private MenuScreen menuList;
	SummaryForm zmanimView;
	SettingsForm settingsForm;

	public Ticker ticker = new Ticker("");
	/**
	 * Masks from computeFlags(0) and computeFlags(1); currentFlags picks between them by
	 * afterSunset, and updateDisplay recomputes both as its last step, so text built during one
	 * updateDisplay call reads the masks left by the previous computation.
	 */
	public long todayFlags;
	public long tomorrowFlags;

	/**
	 * Indexed by the computeFlags offset, so it has room for offsets 0 and 1; each rule that names
	 * the day overwrites the slot, so the last matching rule wins, and a day that matches no rule
	 * and has no parasha keeps whatever an earlier call stored.
	 */
	private String[] holidayNames = new String[2];

	public String nusach;

	// calculation
	private boolean initialized = false;
	/**
	 * Written only by updateDisplay; when true, currentFlags returns tomorrowFlags and getOmerDay,
	 * getSukkotDay and getChanukahDay step their tracker forward one day before reading the date.
	 */
	public boolean afterSunset = false;

	// configuration variables
	public PersistentSettings prefs;
	public int purimMode;		// bit 0: purim on the 14th, bit 1: purim on the 15th
	/**
	 * Bit masks tested against purimMode in computeFlags; the constructor maps the stored string
	 * "YD" to 1, "TU" to 2 and any other value to 3, which sets both bits so the 14th and the 15th
	 * both count.
	 */
	public static final int PURIM_BI = 1;
	public static final int PURIM_BTU = 2;
	public boolean vaanenu;
	public boolean doctor;
	public String doctorNames;
	public boolean censor;
	public Holiday city;
	public Holiday[] cities;
	public boolean summerTime;
	public boolean diaspora;
	/**
	 * One image per character of LETTERS in the same order, so a LETTERS.indexOf result selects
	 * both the image and its width in letterWidths; slot i is loaded from resource file i + 1.
	 */
	private Image[] letterImages = new Image[54];
	private int[] letterWidths = new int[54];
	public int letterHeight;
	public boolean letterNightMode; // the display mode the letters were loaded in, until the next start
	/**
	 * Integer scale factor applied to every glyph by scaleImage and multiplied into the fixed
	 * pixel spacings of drawText and measureText; 1 keeps glyphs at their source size.
	 */
	public int ratio;
	public boolean fullScreen;
	/**
	 * Selects the glyph folder "letters<fontIndex>" and the diacritic offset tables in drawText;
	 * the gap after each letter is (3 - fontIndex) * ratio, e.g. font 1 at ratio 1 adds 2 pixels
	 * and font 2 adds 1.
	 */
	public int fontIndex;
	public boolean nightMode;
	public ColorRange specialColor;
	public ColorRange koteretColor;

	// colors
	public final ColorRange redColor = new ColorRange(0, 255, 0, 0);
	public final ColorRange blueColor = new ColorRange(0, 0, 0, 255);
	public final ColorRange greenColor = new ColorRange(0, 0, 150, 0);
	public final ColorRange purpleColor = new ColorRange(0, 190, 50, 215);

	// line wrapping: state machine variables
	private String wrapSource;
	private int wrapLength;
	private int wrapWidth;
	private int wrapPos;
	private int wrapLineStart;

	/**
	 * Steps run in a required order: the city table must exist before the stored city id is
	 * matched, and city must be resolved before diaspora is derived from it and before
	 * computeFlags and updateDisplay read it.
	 */
	public JewishCalendarScreen(MainMIDLet jMidlet)
	{
		midlet = jMidlet;
		menuList = new MenuScreen(this);

		// showPrayerList maps "a", "s" and "em" to list titles; "s" is the starting value.
		nusach = "s";
		// Built-in city table; the first argument of each entry is the id matched against the
		// "city" preference below, running 1 to 120 in table order. Entries after the non-israel
		// marker pass false for the boolean argument where earlier entries pass true.
		cities =
			new Holiday[]
				{
					new Holiday(
						1,
						new int[] { 32, 49, 25, 0 },
						new int[] { 35, 45, 57, 0 },
						"אבני איתן, ישראל",
						21,
						true,
						2.0,
						385),
					new Holiday(
						2,
						new int[] { 32, 17, 9, 0 },
						new int[] { 35, 4, 20, 0 },
						"אבני חפץ, ישראל",
						21,
						true,
						2.0,
						200),
					new Holiday(
						3,
						new int[] { 29, 33, 26, 0 },
						new int[] { 34, 57, 46, 0 },
						"אילת, ישראל",
						21,
						true,
						2.0,
						1),
					new Holiday(
						4,
						new int[] { 32, 14, 10, 0 },
						new int[] { 35, 19, 54, 0 },
						"אלון מורה, ישראל",
						21,
						true,
						2.0,
						635),
					new Holiday(
						5,
						new int[] { 31, 39, 17, 0 },
						new int[] { 35, 7, 32, 0 },
						"אלון שבות, ישראל",
						21,
						true,
						2.0,
						965),
					new Holiday(
						6,
						new int[] { 33, 2, 35, 0 },
						new int[] { 35, 50, 16, 0 },
						"אלוני הבשן, ישראל",
						21,
						true,
						2.0,
						960),
					new Holiday(
						7,
						new int[] { 32, 3, 0, 0 },
						new int[] { 34, 57, 18, 0 },
						"אלעד, ישראל",
						21,
						true,
						2.0,
						120),
					new Holiday(
						8,
						new int[] { 31, 39, 29, 0 },
						new int[] { 35, 9, 11, 0 },
						"אפרת, ישראל",
						21,
						true,
						2.0,
						910),
					new Holiday(
						9,
						new int[] { 32, 6, 22, 0 },
						new int[] { 35, 11, 16, 0 },
						"אריאל, ישראל",
						21,
						true,
						2.0,
						560),
					new Holiday(
						10,
						new int[] { 31, 48, 0, 0 },
						new int[] { 34, 38, 24, 0 },
						"אשדוד, ישראל",
						21,
						true,
						2.0,
						23),
					new Holiday(
						11,
						new int[] { 31, 40, 11, 0 },
						new int[] { 34, 34, 28, 0 },
						"אשקלון, ישראל",
						21,
						true,
						2.0,
						10),
					new Holiday(
						12,
						new int[] { 31, 15, 1, 0 },
						new int[] { 34, 47, 53, 0 },
						"באר שבע, ישראל",
						30,
						true,
						2.0,
						247),
					new Holiday(
						13,
						new int[] { 31, 56, 30, 0 },
						new int[] { 35, 13, 22, 0 },
						"בית אל, ישראל",
						21,
						true,
						2.0,
						860),
					new Holiday(
						14,
						new int[] { 32, 29, 48, 0 },
						new int[] { 35, 29, 55, 0 },
						"בית שאן, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						15,
						new int[] { 31, 44, 49, 0 },
						new int[] { 34, 59, 17, 0 },
						"בית שמש, ישראל",
						21,
						true,
						2.0,
						219),
					new Holiday(
						16,
						new int[] { 31, 41, 52, 0 },
						new int[] { 35, 6, 56, 0 },
						"ביתר עילית, ישראל",
						21,
						true,
						2.0,
						870),
					new Holiday(
						17,
						new int[] { 32, 5, 24, 0 },
						new int[] { 34, 51, 0, 0 },
						"בני ברק, ישראל",
						21,
						true,
						2.0,
						24),
					new Holiday(
						18,
						new int[] { 32, 4, 41, 0 },
						new int[] { 34, 50, 56, 0 },
						"גבעת שמואל, ישראל",
						21,
						true,
						2.0,
						50),
					new Holiday(
						19,
						new int[] { 32, 4, 7, 0 },
						new int[] { 34, 48, 28, 0 },
						"גבעתיים, ישראל",
						21,
						true,
						2.0,
						10),
					new Holiday(
						20,
						new int[] { 31, 49, 3, 0 },
						new int[] { 34, 47, 6, 0 },
						"גדרה, ישראל",
						21,
						true,
						2.0,
						39),
					new Holiday(
						21,
						new int[] { 31, 55, 38, 0 },
						new int[] { 34, 56, 28, 0 },
						"גמזו, ישראל",
						21,
						true,
						2.0,
						161),
					new Holiday(
						22,
						new int[] { 32, 11, 34, 0 },
						new int[] { 35, 15, 55, 0 },
						"הר ברכה, ישראל",
						21,
						true,
						2.0,
						850),
					new Holiday(
						23,
						new int[] { 32, 9, 15, 0 },
						new int[] { 34, 50, 41, 0 },
						"הרצליה, ישראל",
						21,
						true,
						2.0,
						20),
					new Holiday(
						24,
						new int[] { 31, 31, 57, 0 },
						new int[] { 35, 5, 59, 0 },
						"חברון, ישראל",
						21,
						true,
						2.0,
						927),
					new Holiday(
						25,
						new int[] { 32, 26, 9, 0 },
						new int[] { 34, 55, 12, 0 },
						"חדרה, ישראל",
						21,
						true,
						2.0,
						25),
					new Holiday(
						26,
						new int[] { 32, 50, 42, 0 },
						new int[] { 35, 47, 33, 0 },
						"חיספין, ישראל",
						21,
						true,
						2.0,
						415),
					new Holiday(
						27,
						new int[] { 32, 49, 12, 0 },
						new int[] { 34, 59, 24, 0 },
						"חיפה, ישראל",
						30,
						true,
						2.0,
						290),
					new Holiday(
						28,
						new int[] { 32, 58, 54, 0 },
						new int[] { 35, 32, 31, 0 },
						"חצור הגלילית, ישראל",
						21,
						true,
						2.0,
						340),
					new Holiday(
						29,
						new int[] { 31, 55, 59, 0 },
						new int[] { 35, 1, 29, 0 },
						"חשמונאים, ישראל",
						21,
						true,
						2.0,
						190),
					new Holiday(
						30,
						new int[] { 32, 47, 20, 0 },
						new int[] { 35, 31, 20, 0 },
						"טבריה, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						31,
						new int[] { 31, 55, 48, 0 },
						new int[] { 35, 7, 12, 0 },
						"טלמון, ישראל",
						21,
						true,
						2.0,
						560),
					new Holiday(
						32,
						new int[] { 31, 52, 35, 0 },
						new int[] { 34, 44, 16, 0 },
						"יבנה, ישראל",
						21,
						true,
						2.0,
						30),
					new Holiday(
						33,
						new int[] { 31, 47, 50, 0 },
						new int[] { 34, 49, 17, 0 },
						"יד בנימין, ישראל",
						21,
						true,
						2.0,
						70),
					new Holiday(
						34,
						new int[] { 30, 59, 20, 0 },
						new int[] { 34, 56, 2, 0 },
						"ירוחם, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						35,
						new int[] { 31, 46, 42, 0 },
						new int[] { 35, 14, 9, 0 },
						"ירושלים, ישראל",
						40,
						true,
						2.0,
						766),
					new Holiday(
						36,
						new int[] { 31, 12, 22, 0 },
						new int[] { 34, 19, 36, 0 },
						"יתד, ישראל",
						21,
						true,
						2.0,
						82),
					new Holiday(
						37,
						new int[] { 31, 59, 23, 0 },
						new int[] { 34, 50, 57, 0 },
						"כפר חב\"ד, ישראל",
						21,
						true,
						2.0,
						57),
					new Holiday(
						38,
						new int[] { 31, 36, 31, 0 },
						new int[] { 35, 6, 0, 0 },
						"כרמי צור, ישראל",
						21,
						true,
						2.0,
						950),
					new Holiday(
						39,
						new int[] { 32, 54, 48, 0 },
						new int[] { 35, 17, 56, 0 },
						"כרמיאל, ישראל",
						21,
						true,
						2.0,
						262),
					new Holiday(
						40,
						new int[] { 31, 56, 55, 0 },
						new int[] { 34, 53, 20, 0 },
						"לוד, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						41,
						new int[] { 31, 54, 18, 0 },
						new int[] { 35, 0, 39, 0 },
						"מודיעין, ישראל",
						21,
						true,
						2.0,
						262),
					new Holiday(
						42,
						new int[] { 32, 49, 40, 0 },
						new int[] { 35, 14, 7, 0 },
						"מורשת, ישראל",
						21,
						true,
						2.0,
						309),
					new Holiday(
						43,
						new int[] { 31, 46, 38, 0 },
						new int[] { 35, 18, 9, 0 },
						"מעלה אדומים, ישראל",
						21,
						true,
						2.0,
						500),
					new Holiday(
						44,
						new int[] { 31, 48, 58, 0 },
						new int[] { 35, 23, 39, 0 },
						"מצפה יריחו, ישראל",
						21,
						true,
						2.0,
						160),
					new Holiday(
						45,
						new int[] { 33, 0, 13, 0 },
						new int[] { 35, 5, 33, 0 },
						"נהריה, ישראל",
						21,
						true,
						2.0,
						15),
					new Holiday(
						46,
						new int[] { 31, 40, 43, 0 },
						new int[] { 35, 8, 37, 0 },
						"נווה דניאל, ישראל",
						21,
						true,
						2.0,
						930),
					new Holiday(
						47,
						new int[] { 31, 52, 16, 0 },
						new int[] { 34, 59, 29, 0 },
						"נוף איילון, ישראל",
						21,
						true,
						2.0,
						164),
					new Holiday(
						48,
						new int[] { 31, 37, 48, 0 },
						new int[] { 34, 57, 16, 0 },
						"נחושה, ישראל",
						21,
						true,
						2.0,
						421),
					new Holiday(
						49,
						new int[] { 31, 44, 15, 0 },
						new int[] { 34, 37, 21, 0 },
						"ניצן, ישראל",
						21,
						true,
						2.0,
						43),
					new Holiday(
						50,
						new int[] { 31, 44, 42, 0 },
						new int[] { 35, 3, 29, 0 },
						"נס הרים, ישראל",
						21,
						true,
						2.0,
						575),
					new Holiday(
						51,
						new int[] { 31, 25, 23, 0 },
						new int[] { 34, 35, 43, 0 },
						"נתיבות, ישראל",
						21,
						true,
						2.0,
						41),
					new Holiday(
						52,
						new int[] { 32, 19, 48, 0 },
						new int[] { 34, 51, 36, 0 },
						"נתניה, ישראל",
						21,
						true,
						2.0,
						60),
					new Holiday(
						53,
						new int[] { 31, 23, 32, 0 },
						new int[] { 35, 6, 48, 0 },
						"סוסיא, ישראל",
						21,
						true,
						2.0,
						800),
					new Holiday(
						54,
						new int[] { 31, 21, 43, 0 },
						new int[] { 34, 54, 10, 0 },
						"סנסנה, ישראל",
						21,
						true,
						2.0,
						526),
					new Holiday(
						55,
						new int[] { 31, 28, 13, 0 },
						new int[] { 34, 32, 6, 0 },
						"סעד, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						56,
						new int[] { 32, 0, 2, 0 },
						new int[] { 35, 10, 38, 0 },
						"עטרת, ישראל",
						21,
						true,
						2.0,
						720),
					new Holiday(
						57,
						new int[] { 32, 55, 44, 0 },
						new int[] { 35, 4, 35, 0 },
						"עכו, ישראל",
						21,
						true,
						2.0,
						10),
					new Holiday(
						58,
						new int[] { 32, 4, 12, 0 },
						new int[] { 35, 16, 12, 0 },
						"עלי, ישראל",
						21,
						true,
						2.0,
						710),
					new Holiday(
						59,
						new int[] { 31, 15, 37, 0 },
						new int[] { 35, 12, 49, 0 },
						"ערד, ישראל",
						21,
						true,
						2.0,
						570),
					new Holiday(
						60,
						new int[] { 32, 36, 34, 0 },
						new int[] { 35, 17, 27, 0 },
						"עפולה, ישראל",
						21,
						true,
						2.0,
						60),
					new Holiday(
						61,
						new int[] { 32, 3, 45, 0 },
						new int[] { 35, 3, 11, 0 },
						"פדואל, ישראל",
						21,
						true,
						2.0,
						400),
					new Holiday(
						62,
						new int[] { 31, 53, 57, 0 },
						new int[] { 35, 13, 26, 0 },
						"פסגות, ישראל",
						21,
						true,
						2.0,
						860),
					new Holiday(
						63,
						new int[] { 32, 5, 24, 0 },
						new int[] { 34, 52, 48, 0 },
						"פתח תקוה, ישראל",
						40,
						true,
						2.0,
						56),
					new Holiday(
						64,
						new int[] { 32, 59, 11, 0 },
						new int[] { 35, 29, 34, 0 },
						"צפת, ישראל",
						21,
						true,
						2.0,
						642),
					new Holiday(
						65,
						new int[] { 32, 59, 32, 0 },
						new int[] { 35, 41, 30, 0 },
						"קצרין, ישראל",
						21,
						true,
						2.0,
						320),
					new Holiday(
						66,
						new int[] { 32, 3, 23, 0 },
						new int[] { 34, 51, 38, 0 },
						"קריית אונו, ישראל",
						21,
						true,
						2.0,
						65),
					new Holiday(
						67,
						new int[] { 31, 36, 22, 0 },
						new int[] { 34, 46, 18, 0 },
						"קריית גת, ישראל",
						21,
						true,
						2.0,
						125),
					new Holiday(
						68,
						new int[] { 33, 12, 30, 0 },
						new int[] { 35, 34, 21, 0 },
						"קריית שמונה, ישראל",
						21,
						true,
						2.0,
						80),
					new Holiday(
						69,
						new int[] { 32, 10, 18, 0 },
						new int[] { 35, 5, 52, 0 },
						"קרני שומרון, ישראל",
						21,
						true,
						2.0,
						340),
					new Holiday(
						70,
						new int[] { 32, 58, 44, 0 },
						new int[] { 35, 48, 33, 0 },
						"קשת, ישראל",
						21,
						true,
						2.0,
						710),
					new Holiday(
						71,
						new int[] { 32, 5, 42, 0 },
						new int[] { 34, 57, 29, 0 },
						"ראש העין, ישראל",
						21,
						true,
						2.0,
						30),
					new Holiday(
						72,
						new int[] { 31, 57, 40, 0 },
						new int[] { 34, 48, 38, 0 },
						"ראשון לציון, ישראל",
						21,
						true,
						2.0,
						40),
					new Holiday(
						73,
						new int[] { 31, 53, 34, 0 },
						new int[] { 34, 48, 41, 0 },
						"רחובות, ישראל",
						21,
						true,
						2.0,
						49),
					new Holiday(
						74,
						new int[] { 31, 55, 43, 0 },
						new int[] { 34, 51, 52, 0 },
						"רמלה, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						75,
						new int[] { 31, 42, 53, 0 },
						new int[] { 34, 59, 58, 0 },
						"רמת בית שמש, ישראל",
						21,
						true,
						2.0,
						422),
					new Holiday(
						76,
						new int[] { 32, 4, 14, 0 },
						new int[] { 34, 49, 36, 0 },
						"רמת גן, ישראל",
						21,
						true,
						2.0,
						5),
					new Holiday(
						77,
						new int[] { 32, 11, 0, 0 },
						new int[] { 34, 53, 0, 0 },
						"רעננה, ישראל",
						21,
						true,
						2.0,
						49),
					new Holiday(
						78,
						new int[] { 32, 3, 15, 0 },
						new int[] { 35, 18, 39, 0 },
						"שבות רחל, ישראל",
						21,
						true,
						2.0,
						700),
					new Holiday(
						79,
						new int[] { 32, 15, 50, 0 },
						new int[] { 35, 11, 6, 0 },
						"שבי שומרון, ישראל",
						21,
						true,
						2.0,
						350),
					new Holiday(
						80,
						new int[] { 32, 26, 25, 0 },
						new int[] { 35, 30, 54, 0 },
						"שדה אליהו, ישראל",
						21,
						true,
						2.0,
						0),
					new Holiday(
						81,
						new int[] { 31, 31, 22, 0 },
						new int[] { 34, 35, 44, 0 },
						"שדרות, ישראל",
						21,
						true,
						2.0,
						103),
					new Holiday(
						82,
						new int[] { 32, 3, 14, 0 },
						new int[] { 35, 17, 52, 0 },
						"שילה, ישראל",
						21,
						true,
						2.0,
						700),
					new Holiday(
						83,
						new int[] { 32, 4, 12, 0 },
						new int[] { 34, 46, 12, 0 },
						"תל אביב, ישראל",
						21,
						true,
						2.0,
						0),

					// non-israel
					new Holiday(
						84,
						new int[] { 33, 51, 36, 1 },
						new int[] { 151, 12, 40, 0 },
						"סידני, אוסטרליה",
						18,
						false,
						10.0,
						0),
					new Holiday(
						85,
						new int[] { 34, 52, 0, 1 },
						new int[] { 56, 10, 0, 1 },
						"מונטווידאו, אורוגוואי",
						18,
						false,
						-3.0,
						43),
					new Holiday(
						86,
						new int[] { 51, 30, 26, 0 },
						new int[] { 0, 7, 39, 1 },
						"לונדון, אנגליה",
						18,
						false,
						0.0,
						24),
					new Holiday(
						87,
						new int[] { 53, 28, 0, 0 },
						new int[] { 2, 13, 0, 1 },
						"מנצ'סטר, אנגליה",
						18,
						false,
						0.0,
						38),
					new Holiday(
						88,
						new int[] { 34, 36, 13, 1 },
						new int[] { 58, 22, 54, 1 },
						"בואנוס איירס, ארגנטינה",
						18,
						false,
						-3.0,
						10),
					new Holiday(
						89,
						new int[] { 30, 18, 1, 0 },
						new int[] { 97, 44, 50, 1 },
						"אוסטין, ארה\"ב",
						18,
						false,
						-6.0,
						149),
					new Holiday(
						90,
						new int[] { 39, 17, 11, 0 },
						new int[] { 76, 36, 54, 1 },
						"בולטימור, ארה\"ב",
						18,
						false,
						-5.0,
						10),
					new Holiday(
						91,
						new int[] { 39, 45, 3, 0 },
						new int[] { 104, 54, 35, 1 },
						"דנוור, ארה\"ב",
						18,
						false,
						-7.0,
						1600),
					new Holiday(
						92,
						new int[] { 42, 19, 54, 0 },
						new int[] { 83, 2, 51, 1 },
						"דטרויט, ארה\"ב",
						18,
						false,
						-5.0,
						183),
					new Holiday(
						93,
						new int[] { 38, 54, 36, 0 },
						new int[] { 77, 1, 12, 1 },
						"וושינגטון די. סי., ארה\"ב",
						18,
						false,
						-5.0,
						60),
					new Holiday(
						94,
						new int[] { 34, 3, 8, 0 },
						new int[] { 118, 14, 36, 1 },
						"לוס אנג'לס, ארה\"ב",
						18,
						false,
						-8.0,
						71),
					new Holiday(
						95,
						new int[] { 25, 46, 48, 0 },
						new int[] { 80, 12, 36, 1 },
						"מיאמי, ארה\"ב",
						18,
						false,
						-5.0,
						2),
					new Holiday(
						96,
						new int[] { 44, 58, 48, 0 },
						new int[] { 93, 15, 7, 1 },
						"מיניאפוליס, ארה\"ב",
						18,
						false,
						-6.0,
						264),
					new Holiday(
						97,
						new int[] { 35, 7, 3, 0 },
						new int[] { 89, 58, 16, 1 },
						"ממפיס, ארה\"ב",
						18,
						false,
						-6.0,
						103),
					new Holiday(
						98,
						new int[] { 40, 40, 12, 0 },
						new int[] { 73, 56, 24, 1 },
						"ניו יורק, ארה\"ב",
						18,
						false,
						-5.0,
						10),
					new Holiday(
						99,
						new int[] { 37, 46, 45, 0 },
						new int[] { 122, 25, 9, 1 },
						"סן פרנסיסקו, ארה\"ב",
						18,
						false,
						-8.0,
						16),
					new Holiday(
						100,
						new int[] { 41, 54, 0, 0 },
						new int[] { 87, 39, 0, 1 },
						"שיקגו, ארה\"ב",
						18,
						false,
						-6.0,
						182),
					new Holiday(
						101,
						new int[] { 45, 30, 0, 0 },
						new int[] { 9, 15, 0, 0 },
						"מילאנו, איטליה",
						18,
						false,
						1.0,
						120),
					new Holiday(
						102,
						new int[] { 41, 53, 44, 0 },
						new int[] { 12, 28, 56, 0 },
						"רומא, איטליה",
						18,
						false,
						1.0,
						20),
					new Holiday(
						103,
						new int[] { 51, 13, 0, 0 },
						new int[] { 4, 24, 0, 0 },
						"אנטוורפן, בלגיה",
						18,
						false,
						1.0,
						0),
					new Holiday(
						104,
						new int[] { 23, 33, 1, 1 },
						new int[] { 46, 38, 2, 1 },
						"סאו פאולו, ברזיל",
						18,
						false,
						-3.0,
						760),
					new Holiday(
						105,
						new int[] { 52, 22, 29, 0 },
						new int[] { 4, 53, 32, 0 },
						"אמסטרדם, הולנד",
						18,
						false,
						1.0,
						2),
					new Holiday(
						106,
						new int[] { 29, 6, 0, 1 },
						new int[] { 26, 13, 0, 0 },
						"בלומפונטיין, דרום אפריקה",
						18,
						false,
						2.0,
						1395),
					new Holiday(
						107,
						new int[] { 29, 51, 0, 1 },
						new int[] { 31, 1, 0, 0 },
						"דרבן, דרום אפריקה",
						18,
						false,
						2.0,
						0),
					new Holiday(
						108,
						new int[] { 26, 12, 16, 1 },
						new int[] { 28, 2, 44, 0 },
						"יוהנסבורג, דרום אפריקה",
						18,
						false,
						2.0,
						1753),
					new Holiday(
						109,
						new int[] { 33, 55, 0, 1 },
						new int[] { 18, 25, 0, 0 },
						"קייפטאון, דרום אפריקה",
						18,
						false,
						2.0,
						0),
					new Holiday(
						110,
						new int[] { 42, 9, 18, 0 },
						new int[] { 19, 7, 15, 0 },
						"זאבליאק, מונטנגרו",
						18,
						false,
						1.0,
						1435),
					new Holiday(
						111,
						new int[] { 55, 51, 29, 0 },
						new int[] { 4, 15, 32, 1 },
						"גלאזגו, סקוטלנד",
						18,
						false,
						0.0,
						0),
					new Holiday(
						112,
						new int[] { 52, 13, 47, 0 },
						new int[] { 21, 0, 44, 0 },
						"ורשה, פולין",
						18,
						false,
						1.0,
						100),
					new Holiday(
						113,
						new int[] { 50, 3, 53, 0 },
						new int[] { 19, 56, 42, 0 },
						"קראקוב, פולין",
						18,
						false,
						1.0,
						219),
					new Holiday(
						114,
						new int[] { 8, 59, 0, 0 },
						new int[] { 79, 31, 0, 1 },
						"פנמה סיטי, פנמה",
						18,
						false,
						-5.0,
						2),
					new Holiday(
						115,
						new int[] { 43, 17, 51, 0 },
						new int[] { 5, 22, 38, 0 },
						"מרסיי, צרפת",
						18,
						false,
						1.0,
						0),
					new Holiday(
						116,
						new int[] { 48, 51, 36, 0 },
						new int[] { 2, 20, 24, 0 },
						"פריז, צרפת",
						18,
						false,
						1.0,
						100),
					new Holiday(
						117,
						new int[] { 43, 39, 0, 0 },
						new int[] { 79, 23, 0, 1 },
						"טורונטו, קנדה",
						18,
						false,
						-5.0,
						76),
					new Holiday(
						118,
						new int[] { 45, 30, 32, 0 },
						new int[] { 73, 33, 15, 1 },
						"מונטריאול, קנדה",
						18,
						false,
						-5.0,
						0),
					new Holiday(
						119,
						new int[] { 42, 38, 27, 0 },
						new int[] { 18, 6, 32, 0 },
						"דוברובניק, קרואטיה",
						18,
						false,
						1.0,
						21),
					new Holiday(
						120,
						new int[] { 47, 22, 48, 0 },
						new int[] { 8, 32, 24, 0 },
						"ציריך, שווייץ",
						18,
						false,
						1.0,
						408)};

		// Values are strings under fixed keys; when the store is empty every key is written with
		// its default and saved once, and each read below still falls back to the same default if
		// a key is missing.
		prefs = new PersistentSettings("tfilonPrefs");
		if (prefs.isEmpty())
		{
			prefs.put("purim", "YD");
			prefs.put("censor", "true");
			prefs.put("vaanenu", "false");
			prefs.put("doctor", "false");
			prefs.put("doctorNames", "");
			prefs.put("city", "1");
			prefs.put("summerTime", "false");
			prefs.put("font", "1");
			prefs.put("ratio", "1");
			prefs.put("full", "false");
			prefs.put("night", "false");
			prefs.put("specialText", "red");
			prefs.put("koteretText", "blue");
			prefs.save();
		}

		String prefValue;

		// load preferences
		prefValue = prefs.get("purim");
		if (prefValue == null)
		{
			prefValue = "YD";
		}
		// "YD" gives 1 (bit 0 only), "TU" gives 2 (bit 1 only), and any other text gives 3, so
		// both days satisfy the Purim tests in computeFlags.
		purimMode =
			(
				prefValue.compareTo("YD") == 0
			? 1
				: prefValue.compareTo("TU") == 0
			? 2
				: 3);

		prefValue = prefs.get("censor");
		if (prefValue == null)
		{
			prefValue = "true";
		}
		// Boolean preferences are true only for the exact text "true"; any other stored value
		// reads as false.
		censor = (prefValue.compareTo("true") == 0);

		prefValue = prefs.get("vaanenu");
		if (prefValue == null)
		{
			prefValue = "false";
		}
		vaanenu = (prefValue.compareTo("true") == 0);

		prefValue = prefs.get("doctor");
		if (prefValue == null)
		{
			prefValue = "false";
		}
		doctor = (prefValue.compareTo("true") == 0);

		doctorNames = prefs.get("doctorNames");
		if (doctorNames == null)
		{
			doctorNames = "";
		}

		prefValue = prefs.get("city");
		if (prefValue == null)
		{
			prefValue = "1";
		}
		// Linear search for the first entry whose id equals the stored number; the default "1"
		// selects the first table entry. Integer.parseInt throws on non-numeric text, and a number
		// matching no id leaves city unchanged.
		for (int i = 0; i < cities.length; i++)
		{
			if (cities[i].id == Integer.parseInt(prefValue))
			{
				city = cities[i];
				break;
			}
		}

		prefValue = prefs.get("summerTime");
		if (prefValue == null)
		{
			prefValue = "false";
		}
		summerTime = (prefValue.compareTo("true") == 0);

		prefValue = prefs.get("font");
		if (prefValue == null)
		{
			prefValue = "1";
		}
		// Parsed as a decimal integer; the value also forms the glyph resource folder name used
		// below.
		fontIndex = Integer.parseInt(prefValue);

		prefValue = prefs.get("ratio");
		if (prefValue == null)
		{
			prefValue = "1";
		}
		ratio = Integer.parseInt(prefValue);

		prefValue = prefs.get("full");
		if (prefValue == null)
		{
			prefValue = "false";
		}
		fullScreen = (prefValue.compareTo("true") == 0);

		prefValue = prefs.get("night");
		if (prefValue == null)
		{
			prefValue = "false";
		}
		nightMode = (prefValue.compareTo("true") == 0);

		prefValue = prefs.get("specialText");
		if (prefValue == null)
		{
			prefValue = "red";
		}
		// Maps the stored name to one of the four fixed ColorRange instances; a name outside red,
		// blue, green and purple yields null. The same mapping is repeated for koteretColor with a
		// blue default.
		specialColor =
			(
				prefValue.compareTo("red") == 0
			? redColor
				: prefValue.compareTo("blue") == 0
			? blueColor
				: prefValue.compareTo("green") == 0
			? greenColor
				: prefValue.compareTo("purple") == 0 ? purpleColor : null);

		prefValue = prefs.get("koteretText");
		if (prefValue == null)
		{
			prefValue = "blue";
		}
		koteretColor =
			(
				prefValue.compareTo("red") == 0
			? redColor
				: prefValue.compareTo("blue") == 0
			? blueColor
				: prefValue.compareTo("green") == 0
			? greenColor
				: prefValue.compareTo("purple") == 0 ? purpleColor : null);

		// load letters
		letterNightMode = nightMode;
		// Any exception while loading is printed and stops the loop, so the slots after the
		// failing one stay null and letterHeight is not set if the first glyph failed.
		try
		{
			// Loads letters<fontIndex>/<i + 1>.PNG for each of the 54 slots and scales it by ratio
			// before any recolouring, so the night inversion and the stored widths both apply to
			// the scaled image.
			for (int i = 0; i < letterImages.length; i++)
			{
				letterImages[i] =
					scaleImage(
						Image
							.createImage(
								this
									.getClass()
									.getResourceAsStream(
										"letters"
											+ fontIndex
											+ "/"
											+ (i + 1)
											+ ".PNG")),
						ratio);

				// Night mode inverts each glyph once here; letterNightMode keeps the mode they
				// were loaded in, and getLetterImage uses it to decide which pixels to recolour.
				if (nightMode)
				{
					int[] data =
						new int[letterImages[i].getWidth() * letterImages[i].getHeight()];
					letterImages[i]
						.getRGB(
							data,
							0,
							letterImages[i].getWidth(),
							0,
							0,
							letterImages[i].getWidth(),
							letterImages[i].getHeight());
					// Alpha is kept and only RGB flips: any pixel with non-zero RGB becomes black,
					// e.g. 0xFF102030 becomes 0xFF000000, while a black pixel becomes white, e.g.
					// 0x80000000 becomes 0x80FFFFFF.
					for (int j = 0; j < data.length; j++)
					{
						if ((data[j] & 0x00FFFFFF) != 0)
						{
							data[j] &= ~0x00FFFFFF;
						}
						else
						{
							data[j] |= 0x00FFFFFF;
						}
					}
					// processAlpha is true, so the alpha channel kept by the loop above still
					// controls transparency in the rebuilt image.
					letterImages[i] =
						Image
							.createRGBImage(
								data,
								letterImages[i].getWidth(),
								letterImages[i].getHeight(),
								true);
				}

				// Widths are read after scaling and recolouring, so they already include ratio.
				letterWidths[i] = letterImages[i].getWidth();
			}
			// All glyphs share one height, taken from the first slot.
			letterHeight = letterImages[0].getHeight();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}

		settingsForm = new SettingsForm(this);

		// Must follow the city lookup; computeFlags reads diaspora for second-day and season
		// rules, and updateDisplay later sets it again from the same city.
		diaspora = !city.inIsrael;
		// Both masks are computed before the first updateDisplay because updateDisplay builds its
		// text from them and only recomputes them at its end.
		todayFlags = this.computeTodayFlags();
		tomorrowFlags = this.computeFlags(1);
		this.updateDisplay();
	}

	public final long currentFlags()
	{
		// Tomorrow's mask applies once updateDisplay has seen the clock at or past the sunset
		// minute.
		return (afterSunset ? tomorrowFlags : todayFlags);
	}

	public final void show(Displayable d)
	{
		// Switches the MIDlet's visible screen to the given Displayable.
		Display.getDisplay(midlet).setCurrent(d);
	}

	/**
	 * The title stays empty for a nusach other than "a", "s" or "em". updateDisplay runs before
	 * MenuList is constructed, so afterSunset, the ticker and both masks are refreshed first.
	 */
	public final void showPrayerList()
	{
		System.gc();
		String title = "";
		if (nusach.compareTo("a") == 0)
		{
			title = "אשכנז";
		}
		else if (nusach.compareTo("s") == 0)
		{
			title = "ספרד";
		}
		else if (nusach.compareTo("em") == 0)
		{
			title = "עדות המזרח";
		}
		updateDisplay();
		prayerList = new MenuList(title, this);
		System.gc();
		show(prayerList);
	}

	/**
	 * Rebuilds the menu from scratch and restores the previously selected index so the user's
	 * position survives the rebuild; the old instance is released before the new one is built.
	 */
	final void refreshMenu()
	{
		int index = menuList.getSelectedIndex();
		menuList = null;
		System.gc();
		menuList = new MenuScreen(this);
		menuList.setSelectedIndex(index, true);
		show(menuList);
	}

	/**
	 * Reads a whole resource into a String using the platform default encoding. The buffer is
	 * sized from available(), so the read relies on the stream reporting its full length up front.
	 * Any failure, including a missing resource for which getResourceAsStream returns null,
	 * returns the fixed placeholder text instead of throwing.
	 */
	public final String readResourceText(final String path)
	{
		byte b[];
		InputStream is = getClass().getResourceAsStream(path);
		String ret =
			"([\r\n"
				+ "שגיאה: בעיה בקריאה מקובץ.\r\n"
				+ "])\r\n";

		try
		{
			b = new byte[is.available()];
		}
		catch (final Exception ex)
		{
			System.out.println(path);
			return ret;
		}

		try
		{
			// readFully blocks until the buffer is full and throws EOFException if the stream ends
			// first, which takes the placeholder path.
			new DataInputStream(is).readFully(b);
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			System.out.println(path);
			return ret;
		}
		finally
		{
			// The stream is closed on both the success and failure paths; errors from close are
			// ignored.
			try
			{
				is.close();
			}
			catch (final Exception ex)
			{
			}
		}

		ret = new String(b);

		return ret;
	}

	/**
	 * Builds the mask for today plus offset days and records a name key in holidayNames[offset].
	 * Rules run in a fixed order and later ones read earlier bits: the weekday-0 block tests
	 * 0x4000 and 0x10, tachanun tests 0x8 and 0x80000000, and the hallel rules test 0x1, 0x8, 0x20
	 * and 0x40, so moving a block can change the result.
	 */
	public final long computeFlags(final int offset)
	{
		long flags = 0L;
		// Called before any DateTracker is created, as in every other date method here.
		Bootstrap.init();
		ZmanimCalculator zmanimView = new ZmanimCalculator();

		// Mode 0 for cities in Israel and 1 elsewhere; it is passed to ParashaLookup, so the
		// parasha index depends on the city.
		if (city.inIsrael)
		{
			zmanimView.calcMode = 0;
		}
		else
		{
			zmanimView.calcMode = 1;
		}

		// update tracker to the correct day
		DateTracker tracker = new DateTracker();
		// Positions the tracker on the current date, then moves it offset days forward.
		tracker.checkToday();
		tracker.checkOffset(offset);

		// get parasha
		int parasha = ParashaLookup.getParashaIndex(tracker, zmanimView);
		// Keys in the order of the index ParashaLookup returns; -1 records no parasha key, leaving
		// the slot to the holiday rules below or to an earlier value.
		String[] parashaKeys =
			{
				"bereshit",
				"noach",
				"lech_lecha",
				"vayera",
				"chayei_sara",
				"toledot",
				"vayetze",
				"vayishlach",
				"vayeshev",
				"miketz",
				"vayigash",
				"vaychi",
				"shemot",
				"vaera",
				"bo",
				"beshalach",
				"yitro",
				"mishpatim",
				"teruma",
				"tetzave",
				"ki_tisa",
				"vayakhel",
				"pekudei",
				"vayikra",
				"tzav",
				"shemini",
				"tazria",
				"metzora",
				"acharei_mot",
				"kedoshim",
				"emor",
				"behar",
				"bechukotai",
				"bemidbar",
				"naso",
				"behaalotecha",
				"shelach_lecha",
				"korach",
				"chukat",
				"balak",
				"pinechas",
				"matot",
				"masei",
				"devarim",
				"vaetchanan",
				"ekev",
				"ree",
				"shofetim",
				"ki_tetze",
				"ki_tavo",
				"nitzavim",
				"vayelech",
				"haazinu",
				"vezot_haberacha" };
		if (parasha != -1)
		{
			holidayNames[offset] = parashaKeys[parasha];
		}

		// get holidays
		final int day = tracker.hebrewDate.day;
		final int month = tracker.hebrewDate.month;
		final int year = tracker.hebrewDate.year;
		final boolean boolLeap = HebrewCalendar.isLeapYear(year);

		if (boolLeap)
		{
			flags |= 0x4L;
		}

		// tracker.index % 7 is the weekday number used throughout; updateDisplay treats 5 as erev
		// Shabbat, 4 as Thursday and 3 as Wednesday. Weekdays 1 to 5 each set their own bits here,
		// which updateDisplay reads for the month 0 day 26 to 28 label.
		if (tracker.index % 7 == 1)
		{
			flags |= 0x2001200000L;
		}

		if (tracker.index % 7 == 2)
		{
			flags |= 0x2000000L;
		}

		if (tracker.index % 7 == 3)
		{
			flags |= 0x4000000L;
		}

		if (tracker.index % 7 == 4)
		{
			flags |= 0x2008200000L;
		}

		if (tracker.index % 7 == 5)
		{
			flags |= 0x10000000L;
		}

		// Diaspora adds the extra days 17 and 23 of month 0, 8 of month 2 and 17 and 24 of month 6
		// to the in-Israel days.
		if (month == 0 && (day == 16 || day == 22 || (diaspora && (day == 17 || day == 23)))
			|| month == 2 && (day == 7 || (diaspora && day == 8))
			|| month == 6
				&& (day == 3
					|| day == 11
					|| day == 16
					|| day == 23
					|| (diaspora && (day == 17 || day == 24))))
		{
			flags |= 0xc0000000000L;
		}

		// Day 1 and day 30 both set 0x1 and the "rh" key; later rules such as Chanukah can
		// overwrite the key. In a leap year from month 6 on, 0x2 is added.
		if (day == 1 || day == 30)
		{
			flags |= 0x2000000001L;
			holidayNames[offset] = "rh";

			if (boolLeap && month >= 6)
			{
				flags |= 0x2L;
			}
		}

		// Names run "sucot0" to "sucot6" for days 15 to 21; day 21 also sets 0x10000, which
		// updateDisplay reads to add its extra Sukkot line.
		if (month == 6 && day >= 15 && day <= 21)
		{
			// sukot
			flags |= 0x2000000020L;
			if (day == 21)
			{
				flags |= 0x400010000L;
			}

			holidayNames[offset] = "sucot" + (day - 15);
		}

		// Exactly one of 0x800 and 0x400 is always set; 0x800 covers month 6 from day 23 through
		// month 0 day 14, and updateDisplay prints a line for whichever is set.
		if (month == 6 && day >= 23 || month >= 7 || (month == 0 && day <= 14))
		{
			flags |= 0x800L;
		}
		else
		{
			flags |= 0x400L;
		}

		if (diaspora)
		{
			// The diaspora window reads the Gregorian date: Gregorian month 11 from day 5, or day
			// 6 when year % 4 == 3, all of Gregorian months 0 and 1, Hebrew months 10 and later,
			// or month 0 up to day 14 set 0x2000; otherwise 0x1000. Exactly one of the two is set.
			DateFields max = tracker.gregorianDate;
			int maxDay = max.day;
			int maxMonth = max.month;
			int maxYear = max.year;
			if ((maxMonth == 11 && maxDay >= (maxYear % 4 == 3 ? 6 : 5))
				|| maxMonth == 0
				|| maxMonth == 1
				|| month >= 10
				|| (month == 0 && day <= 14))
			{
				flags |= 0x2000L;
			}
			else
			{
				flags |= 0x1000L;
			}
		}
		else
		{
			// In Israel the 0x2000 window starts at month 7 day 7 and runs to month 0 day 14;
			// every other day gets 0x1000.
			if (month == 7 && day >= 7 || month >= 8 || (month == 0 && day <= 14))
			{
				flags |= 0x2000L;
			}
			else
			{
				flags |= 0x1000L;
			}
		}

		if (boolLeap)
		{
			// Day 14 counts when bit 0 is on, day 15 when bit 1 is on, and day 14 on weekday 5
			// counts regardless of the setting.
			if (
			// purim is 14 or 15 depending on the purim setting
			month == 12
				&& (day == 14 && (purimMode & 1) != 0
					|| day == 15 && ((purimMode & 2) != 0)
					|| (day == 14 && tracker.index % 7 == 5)))
			{
				// purim
				flags |= 0x2000000010L;

				holidayNames[offset] = "purim";
			}

			// The fast falls on day 13, or on day 11 when that is weekday 4; it sets the fast bit
			// 0x8000 that updateDisplay and the later rules read.
			if (
			// tanit esther is erev purim
			month == 12
				&& (day == 13 || (day == 11 && tracker.index % 7 == 4)))
			{
				// Esther's fast
				flags |= 0x502000008000L;

				holidayNames[offset] = "taanit";
			}
		}
		else
		{
			if (
			// purim is 14 or 15 depending on the purim setting
			month == 11
				&& (day == 14 && (purimMode & 1) != 0
					|| day == 15 && ((purimMode & 2) != 0)
					|| (day == 14 && tracker.index % 7 == 5)))
			{
				// purim
				flags |= 0x2000000010L;

				holidayNames[offset] = "purim";
			}

			if (
			// tanit esther is erev purim
			month == 11
				&& (day == 13 || (day == 11 && tracker.index % 7 == 4)))
			{
				// Esther's fast
				flags |= 0x502000008000L;

				holidayNames[offset] = "taanit";
			}
		}

		// Day 10 counts only on weekday 0, the case where day 9 is not used; 0x4000 here is what
		// the weekday-0 block and updateDisplay test to tell this fast from the others.
		if (month == 4 && (day == 9 || (day == 10 && tracker.index % 7 == 0)))
		{
			// tisha b'av
			flags |= 0x200000c000L;

			holidayNames[offset] = "tishaa_beav";
		}

		if (month == 4 && (day == 10 || day == 11) && tracker.index % 7 == 1)
		{
			flags |= 0x80000000000L;
		}

		// On weekday 0, 0x10000000000 is added only outside the listed ranges of months 0, 2, 5
		// and 6 and only when neither 0x4000 nor Purim's 0x10 is set; then exactly one of
		// 0x80000000000 and 0x4000000000000 follows from 0x4000.
		if (tracker.index % 7 == 0)
		{
			flags |= 0x2040000800000L;
			if ((month != 0 || day < 10 || day > 21)
				&& (month != 2 || day > 6)
				&& (month != 5 || day < 25)
				&& (month != 6 || day < 5 || day >= 10)
				&& (month != 6 || day < 10 || day > 22 || day == 16)
				&& (flags & 0x4000L) != 0x4000L
				&& (flags & 0x10L) != 0x10L)
			{
				flags |= 0x10000000000L;
			}
			if ((flags & 0x4000L) == 0L)
			{
				flags |= 0x80000000000L;
			}
			else
			{
				flags |= 0x4000000000000L;
			}
			if ((flags & 0x10L) == 0L && (flags & 0x4000L) == 0L)
			{
				flags |= 0x20000000000L;
			}
		}

		if (month == 0 && day >= 15 && day <= 21)
		{
			// pesach
			flags |= 0x2000000040L;

			// Names run "pesach0" to "pesach6"; day 18 on weekday 0 and day 19 on weekday 1 switch
			// to "pesach2" and "pesach3".
			holidayNames[offset] = "pesach" + (day - 15);
			if (day == 18 && tracker.index % 7 == 0)
			{
				holidayNames[offset] = "pesach2";
			}
			if (day == 19 && tracker.index % 7 == 1)
			{
				holidayNames[offset] = "pesach3";
			}
		}

		if (month == 1)
		{
			// The day moves with the weekday: day 4 on weekday 2, day 5 on weekday 1, or day 2 or
			// 3 on weekday 3 sets 0x200000000; the next rule marks the following day the same way
			// with 0x480000000.
			if (day == 4 && tracker.index % 7 == 2
				|| day == 5 && tracker.index % 7 == 1
				|| (day == 3 || day == 2) && tracker.index % 7 == 3)
			{
				flags |= 0x200000000L;
			}

			if (day == 5 && tracker.index % 7 == 3
				|| day == 6 && tracker.index % 7 == 2
				|| (day == 4 || day == 3) && tracker.index % 7 == 4)
			{
				flags |= 0x480000000L;
			}

			// Day 28 of month 1 sets 0x500000000; updateDisplay labels 0x100000000, and the
			// tachanun and hallel rules below test it.
			if (day == 28)
			{
				flags |= 0x500000000L;
			}
		}

		// Days 1 to 10 of month 6 set 0x80, which blocks 0x8000000000000 below and makes
		// updateDisplay add its label; day 9 adds 0x100.
		if (month == 6 && day > 0 && day <= 10)
		{
			// aseret yemei teshuva
			flags |= 0x100000000080L;
			if (day == 9)
			{
				flags |= 0x100L;
			}
		}

		if (month == 6 && day == 11)
		{
			flags |= 0x2000000000200L;
		}

		// The window is month 0 from day 16, all of month 1, and month 2 up to day 5;
		// updateDisplay appends getOmerDay when this bit is set.
		if (month == 1 || (month == 0 && day >= 16) || (month == 2 && day <= 5))
		{
			// sefirat haomer
			flags |= 0x20000L;
		}

		// Month 6 day 3, or day 4 on weekday 0; month 9 day 10; month 3 day 17, or day 18 on
		// weekday 0. Each sets the fast bit 0x8000 plus a month-specific bit.
		if (month == 6 && (day == 3 || (day == 4 && tracker.index % 7 == 0))
			|| month == 9 && day == 10
			|| month == 3 && (day == 17 || (day == 18 && tracker.index % 7 == 0)))
		{
			// taanit
			flags |= 0x102000008000L;

			if (month == 3)
			{
				flags |= 0x200000000000L;
			}
			else if (month == 6)
			{
				flags |= 0x1000000000000L;
			}
			else if (month == 9)
			{
				flags |= 0x800000000000L;
			}

			holidayNames[offset] = "taanit";
		}

		// From day 25 of month 8, names run "chanuka1" to "chanuka6"; day 30 is renamed
		// "rhTevet6", overriding the "rh" key set earlier.
		if (month == 8 && day >= 25)
		{
			flags |= 0x2000000008L;

			holidayNames[offset] = "chanuka" + (day - 24);

			if (day == 30)
			{
				holidayNames[offset] = "rhTevet6";
			}
		}

		// Whether month 8 has a day 30 is tested by asking a temporary tracker for day 30 of month
		// 8 of this year. With 30 days, month 9 days 1 and 2 are "rhTevet7" and "chanuka8";
		// without, days 1 to 3 are "rhTevet6", "chanuka7" and "chanuka8".
		if (month == 9)
		{
			DateFields fields = new DateFields(30, 8, year);

			DateTracker tempTracker = new DateTracker();
			tempTracker.isDateAllowed(fields, true);

			if (tempTracker.hebrewDate.day == 30)
			{
				if (day <= 2)
				{
					flags |= 0x2000000008L;

					holidayNames[offset] = "chanuka" + (day + 6);
					if (day == 1)
					{
						holidayNames[offset] = "rhTevet7";
					}
				}
			}
			else
			{
				// 30 didn't exist
				if (day <= 3)
				{
					flags |= 0x2000000008L;

					holidayNames[offset] = "chanuka" + (day + 5);
					if (day == 1)
					{
						holidayNames[offset] = "rhTevet6";
					}
				}
			}
		}

		// Set for all of month 5 and for month 6 up to day 21.
		if (month == 5 || (month == 6 && day <= 21))
		{
			flags |= 0x40000L;
		}

		// tachanun
		if (day != 1
			&& day != 30
			&& month != 0
			&& (month != 1 || (day != 5 && day != 18 && day != 14))
			&& (flags & 0x100000000L) != 0x100000000L
			&& (flags & 0x80000000L) != 0x80000000L
			&& (month != 2 || day > 12)
			&& (month != 4
				|| (day != 9 && (day != 10 || tracker.index % 7 != 0) && day != 15))
			&& (month != 5 || day != 29)
			&& (month != 6 || day < 9)
			&& (flags & 0x8L) != 0x8L
			&& (month != 10 || day != 15)
			&& (month != 11 || (day != 14 && day != 15))
			&& (month != 12 || (day != 14 && day != 15)))
		{
			// 0x80000 is set only on days that pass every exclusion above, including any day with
			// 0x100000000, 0x80000000 or the Chanukah bit 0x8; updateDisplay prints its
			// no-tachanun line when this bit is clear.
			flags |= 0x80000L;
		}

		// Requires 0x80000 with neither 0x80 nor 0x20000; in Israel it is also skipped when year %
		// 7 == 0.
		if ((flags & 0x80000L) == 0x80000L
			&& (flags & 0x80L) == 0L
			&& (flags & 0x20000L) == 0L
			&& (diaspora || (!diaspora && year % 7 != 0)))
		{
			flags |= 0x8000000000000L;
		}

		// tachanun at mincha
		if (day != 1
			&& day != 30
			&& day != 29
			&& month != 0
			&& (month != 1
				|| (day != 18 && day != 17 && day != 27 && day != 14))
			&& (flags & 0x80000000L) != 0x80000000L
			&& (flags & 0x100000000L) != 0x100000000L
			&& (flags & 0x200000000L) != 0x200000000L
			&& (month != 2 || day > 12)
			&& (month != 4
				|| (day != 9 && (day != 10 || tracker.index % 7 != 0) && day != 8 && day != 15 && day != 14))
			&& (month != 6 || day < 9)
			&& (flags & 0x8L) != 0x8L
			&& (month != 8 || (day != 24))
			&& (month != 10 || (day != 15 && day != 14))
			&& (month != 11 || (day != 14 && day != 13 && day != 15))
			&& (month != 12 || (day != 14 && day != 13 && day != 15))
			&& tracker.index % 7 != 5)
		{
			// The afternoon variant excludes more days than 0x80000, e.g. day 29 of any month and
			// every weekday 5, so updateDisplay can show the afternoon-only line when 0x80000 is
			// set but this bit is clear.
			flags |= 0x100000L;
		}

		// hallel
		if ((flags & 0x1L) == 0x1L
			&& (flags & 0x8L) != 0x8L
			|| (flags & 0x40L) == 0x40L)
		{
			// 0x20000000 is set for 0x1 without 0x8, or for 0x40.
			flags |= 0x20000000L;
		}

		// full hallel
		if ((flags & 0x8L) == 0x8L
			|| (flags & 0x80000000L) == 0x80000000L
			|| (flags & 0x20L) == 0x20L
			|| (flags & 0x100000000L) == 0x100000000L)
		{
			// Each of 0x8, 0x80000000, 0x20 and 0x100000000 sets both 0x40000000 and 0x20000000,
			// so 0x40000000 never appears without 0x20000000.
			flags |= 0x40000000L | 0x20000000L;
		}

		if ((flags & 0x20L) == 0x20L
			|| (flags & 0x1L) == 0x1L
			|| (flags & 0x40L) == 0x40L)
		{
			// Set for any of 0x20, 0x1 or 0x40, and then read by the next large exclusion.
			flags |= 0x800000000L;
		}

		if ((flags & 0x8000L) == 0x8000L
			&& month != 6)
		{
			// Fast days outside month 6 get 0x400000, so the month 6 day 3 fast does not.
			flags |= 0x400000L;
		}

		if ((flags & 0x8L) != 0x8L
			&& (month != 4 || (day != 9 && (day != 10 || tracker.index % 7 != 0) && day != 15))
			&& (flags & 0x800000000L) != 0x800000000L
			&& (month != 1 || day != 18)
			&& (flags & 0x80000000L) != 0x80000000L
			&& (flags & 0x100000000L) != 0x100000000L
			&& (month != 11 || day != 14 && day != 15)
			&& (month != 12 || day != 14 && day != 15)
			&& (month != 10 || day != 15)
			&& (month != 5 || day != 29)
			&& (month != 6 || day != 9 && day != 14 && day != 21 && day != 23 && (!diaspora || day != 24))
			&& (month != 2 || day != 5 && day != 7 && (!diaspora || day != 8))
			&& (month != 0 || day != 14 && day != 22 && (!diaspora || day != 23)))
		{
			// Cleared by 0x8, 0x800000000, 0x80000000 or 0x100000000 and by the listed days; the
			// diaspora-only days are excluded only when diaspora is true.
			flags |= 0x1000000000L;
		}

		if (month != 0 || day < 14 || day > 21)
		{
			if (month != 6 || day != 9)
			{
				// Set on every day except month 0 days 14 to 21 and month 6 day 9.
				flags |= 0x4000000000L;
			}
		}

		// bein hametzarim
		if (month == 3 && day >= 17 || month == 4 && day <= 9)
		{
			// Covers month 3 from day 17 through month 4 day 9; updateDisplay adds its label when
			// this bit is set.
			flags |= 0x8000000000L;
		}

		return flags;
	}

	public final long computeTodayFlags()
	{
		return computeFlags(0);
	}

	/**
	 * Builds a day count by adding monthLengths of every earlier month to the day of month, then
	 * subtracts start. For months 0 to 2, month 1 day 1 after a 30-day month 0 gives 30 + 1 - 15 =
	 * 16. Months 3 and 4 use start 105, end 21 and OR in BIT_AFTER_PESACH; other months, and
	 * counts outside 1..end, return -1.
	 */
	public final int getOmerDay()
	{
		Bootstrap.init();
		DateTracker tracker = new DateTracker();
		tracker.checkToday();
		if (afterSunset)
		{
			tracker.checkOffset(1);
		}

		int month = tracker.hebrewDate.month;
		int start;
		int end;

		final int BIT_AFTER_PESACH = 0x100;
		int add;

		if (month <= 2)
		{
			start = 15;
			end = 49;
			add = 0;
		}
		else if (month >= 3 && month <= 4)
		{
			start = 105;
			end = 21;
			add = BIT_AFTER_PESACH;
		}
		else
		{
			return -1;
		}

		int day = tracker.hebrewDate.day;
		for (int i = 0; i < month; i++)
		{
			day += tracker.monthLengths[i];
		}

		day = day - start;

		if (day > 0 && day <= end)
		{
			return day | add;
		}

		return -1;
	}

	/**
	 * Returns 1 to 7 for days 15 to 21 of month 6, e.g. day 15 gives 1, and 0 on any other day.
	 */
	public final int getSukkotDay()
	{
		Bootstrap.init();
		DateTracker tracker = new DateTracker();
		tracker.checkToday();
		if (afterSunset)
		{
			tracker.checkOffset(1);
		}

		DateFields df = tracker.hebrewDate;
		if (df.month != 6 || df.day < 15 || df.day > 21)
		{
			return 0;
		}

		return df.day - 14;
	}

	/**
	 * Month 8 from day 24 returns day - 24, so day 24 gives 0 and day 30 gives 6. In month 9 it
	 * repeats computeFlags' test for a day 30 in month 8 and returns 7 and 8 for days 1 and 2 when
	 * it exists, or 6 to 8 for days 1 to 3 when not; otherwise -1.
	 */
	public final int getChanukahDay()
	{
		Bootstrap.init();
		DateTracker tracker = new DateTracker();
		tracker.checkToday();
		if (afterSunset)
		{
			tracker.checkOffset(1);
		}

		DateFields df = tracker.hebrewDate;
		if (df.month == 8 && df.day >= 24)
		{
			return df.day - 24;
		}

		if (df.month == 9)
		{
			DateFields fields = new DateFields(30, 8, df.year);

			DateTracker tempTracker = new DateTracker();
			tempTracker.isDateAllowed(fields, true);

			if (tempTracker.hebrewDate.day == 30)
			{
				if (df.day <= 2)
				{
					return df.day + 6;
				}
			}
			else
			{
				if (df.day <= 3)
				{
					return df.day + 5;
				}
			}
		}
		return -1;
	}

	public final void exitApp()
	{
		// destroyApp runs before notifyDestroyed, so the MIDlet's cleanup happens before the
		// platform is told it has ended.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Recomputes afterSunset from the clock, builds the whole ticker string from the masks
	 * computed before this call, then replaces the zmanimView field with a new SummaryForm and
	 * recomputes both masks.
	 */
	public final void updateDisplay()
	{
		boolean isErevShabat = false, isThursday = false, isWednesday = false, isErevYomTov = false;
		boolean twoDaysYomTov = false, threeDaysYomTov = false, motzeiShabbat = false, motzeiYomTov = false;
		long flags;

		flags = todayFlags;

		// init tracker
		Bootstrap.init();
		DateTracker tracker = new DateTracker();
		tracker.checkToday();

		// calculate zmanim
		ZmanimCalculator zmanimView = new ZmanimCalculator();

		// The first sunset and sunrise use the city's elevation; the pair used for the hour ratio
		// is computed after the elevation is set to 0.
		zmanimView.setLatitude(city.latitude);
		zmanimView.setLongitude(city.longitude);
		zmanimView.setElevation(city.elevation);

		// Splits the UTC offset into whole hours, minutes and a west flag: -3.0 gives {3, 0, 1},
		// 2.0 gives {2, 0, 0}, and 5.5 would give {5, 30, 0}.
		int[] corr = new int[3];
		double num = city.utcOffset;

		boolean west = false;
		if (num < 0)
		{
			west = true;
			num = -num;
		}

		corr[0] = (int) num;
		num = num - corr[0];
		corr[1] = (int) (60 * num);
		corr[2] = (west ? 1 : 0);

		if (summerTime)
		{
			zmanimView.method = 1;
		}
		else
		{
			zmanimView.method = 0;
		}
		zmanimView.setCorrection(corr);

		// get all zmanim
		int tempSunset = zmanimView.getSunset(tracker);
		int shkiahTime = tempSunset;
		int shkiahTime2 = tempSunset;
		int shkiahHour = tempSunset / 3600;
		int shkiahMinute = minuteOf(shkiahTime);
		int hanetzTime = zmanimView.getSunrise(tracker);

		zmanimView.setElevation(0);
		int sunset = zmanimView.getSunset(tracker);
		int sunrise = zmanimView.getSunrise(tracker);

		// The device clock is read in the default time zone and compared with sunset at
		// whole-minute precision.
		Calendar calendar = Calendar.getInstance();
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nowMinute = calendar.get(Calendar.MINUTE);

		if (tracker.index % 7 == 5)
		{
			isErevShabat = true;
		}
		else if (tracker.index % 7 == 4)
		{
			isThursday = true;
		}
		else if (tracker.index % 7 == 3)
		{
			isWednesday = true;
		}

		// display if calculating zmanim for tonight or tomorrow night
		String nightPrefix;
		{
			nightPrefix = "";
			// At or after the sunset minute the next Hebrew day applies: the tracker steps
			// forward, tomorrowFlags replace todayFlags for the text and the evening prefix is
			// added; afterSunset is written on both branches.
			if (nowHour > shkiahHour || (nowHour == shkiahHour && nowMinute >= shkiahMinute))
			{
				afterSunset = true;
				tracker.checkOffset(1);
				flags = tomorrowFlags;
				nightPrefix += "אור ל";
			}
			else
			{
				afterSunset = false;
			}
		}

		// calculate shaot zmaniyot
		float smolGadol = hourRatio(sunrise, sunset);

		String[] days =
			new String[] {
				"א'",
				"ב'",
				"ג'",
				"ד'",
				"ה'",
				"ו'",
				"ז'",
				"ח'",
				"ט'",
				"י'",
				"י\"א",
				"י\"ב",
				"י\"ג",
				"י\"ד",
				"ט\"ו",
				"ט\"ז",
				"י\"ז",
				"י\"ח",
				"י\"ט",
				"כ'",
				"כ\"א",
				"כ\"ב",
				"כ\"ג",
				"כ\"ד",
				"כ\"ה",
				"כ\"ו",
				"כ\"ז",
				"כ\"ח",
				"כ\"ט",
				"ל'" };
		String[] months =
			new String[] {
				"ניסן",
				"אייר",
				"סיוון",
				"תמוז",
				"אב",
				"אלול",
				"תשרי",
				"מרחשוון",
				"כסלו",
				"טבת",
				"שבט",
				"אדר" };

		DateFields date = tracker.hebrewDate;
		int day = date.day;
		int month = date.month;
		int year = date.year;
		boolean leap = HebrewCalendar.isLeapYear(year);
		// days has 30 entries, so day must be 1 to 30.
		String displaySpecDay = days[day - 1];

		String displaySpecMonth;
		// Month 12 always gets the second-Adar label and month 11 gets the first-Adar label only
		// in a leap year; other months index months directly.
		if (month == 12)
		{
			displaySpecMonth = "אדר ב'";
		}
		else if (leap && month == 11)
		{
			displaySpecMonth = "אדר א'";
		}
		else
		{
			displaySpecMonth = months[month];
		}

		// Steps the tracker back by one and re-reads day and month, undoing the evening step so
		// the erev rules below test the daytime date while the label above keeps the evening date.
		if (afterSunset)
		{
			tracker.checkOffset(-1);
			day = date.day;
			month = date.month;
		}

		// diaspora is reset from the city on every refresh; calcMode is what ParashaLookup
		// receives below.
		if (city.inIsrael)
		{
			diaspora = false;
			zmanimView.calcMode = 0;
		}
		else
		{
			diaspora = true;
			zmanimView.calcMode = 1;
		}

		// Segments are joined with eight-space separators to keep ticker items apart.
		String text = nightPrefix + displaySpecDay + " ב" + displaySpecMonth;

		if ((flags & 0x20000L) == 0x20000L)
		{
			text += "        " + getOmerDay() + " ימים לעומר";
		}

		if ((flags & 0x8000000000L) == 0x8000000000L)
		{
			text += "        ";
			text += "שלושת השבועות (בין המצרים)";
		}

		if ((flags & 0x80L) == 0x80L)
		{
			text += "        ";
			text += "עשרת ימי תשובה";
		}

		// When several apply, 0x1 takes priority over 0x20, which takes priority over 0x40, and
		// the shared closing line follows any of them.
		if ((flags & 0x1L) == 0x1L
			|| (flags & 0x20L) == 0x20L
			|| (flags & 0x40L) == 0x40L)
		{
			text += "        ";

			if ((flags & 0x1L) == 0x1L)
			{
				text += "ראש חודש";
			}
			else if ((flags & 0x20L) == 0x20L)
			{
				text += "סוכות";
				if ((flags & 0x10000L) == 0x10000L)
				{
					text += "        ";
					text += "הושענה רבה";
				}
			}
			else
			{
				text += "פסח";
			}

			text += "        ";
			text += "יעלה ויבא";
		}

		// 0x8 takes priority over 0x10; on the eighth day, where getChanukahDay returns 8, an
		// extra Chanukah line is added.
		if (
			(flags & 0x8L) == 0x8L
			|| (flags & 0x10L) == 0x10L)
		{
			if ((flags & 0x8L) == 0x8L)
			{
				text += "        חנוכה נר " + getChanukahDay();
				if (getChanukahDay() == 8)
				{
					text += "        זאת חנוכת";
				}
			}
			else
			{
				text += "        פורים";
			}
			text += "        על הניסים";
		}

		// miscellaneous
		if (month == 0
			&& (
				(day == 27
					&& ((flags & 0x2000000L) == 0x2000000L
						|| (flags & 0x8000000L) == 0x8000000L)
					|| (day == 28
						&& (flags & 0x1000000L) == 0x1000000L)
					|| (day == 26
						&& (flags & 0x8000000L) == 0x8000000L))))
		{
			// Day 27 shows when weekday bit 0x2000000 or 0x8000000 is set (weekdays 2 and 4), day
			// 28 when 0x1000000 is set (weekday 1), and day 26 when 0x8000000 is set (weekday 4).
			text += "        יום הזכרון לשואה ולגבורה";
		}

		if ((flags & 0x200000000L) == 0x200000000L)
		{
			text += "        יום הזכרון לחללי מערכות ישראל ולנפגעי פעולות האיבה";
		}

		if ((flags & 0x80000000L) == 0x80000000L)
		{
			text += "        יום העצמאות";
		}

		if ((flags & 0x100000000L) == 0x100000000L)
		{
			text += "        יום שחרור ירושלים";
		}

		// 0x4000 selects the specific fast label; other fasts are labelled only before sunset.
		if ((flags & 0x8000L) == 0x8000L)
		{
			if ((flags & 0x4000L) == 0x4000L)
			{
				text += "        תשעה באב";
			}
			else if (!afterSunset)
			{
				text += "        תענית";
			}
		}
		// A clear 0x80000 shows the no-tachanun line; before sunset, 0x80000 set with 0x100000
		// clear shows the afternoon-only line instead.
		if ((flags & 0x80000L) == 0L)
		{
			text += "        א\"א תחנון";
		}
		if (
			!afterSunset
				&& (flags & 0x80000L) == 0x80000L
				&& (flags & 0x100000L) == 0L)
		{
			text += "        א\"א תחנון במנחה";
		}

		// One line from each pair 0x800/0x400 and 0x2000/0x1000 is expected, since computeFlags
		// sets exactly one bit of each pair.
		if ((flags & 0x800L) == 0x800L)
		{
			text += "        משיב הרוח ומוריד הגשם";
		}

		if ((flags & 0x400L) == 0x400L)
		{
			text += "        מוריד הטל";
		}

		if ((flags & 0x2000L) == 0x2000L)
		{
			text += "        ותן טל ומטר";
		}

		if ((flags & 0x1000L) == 0x1000L)
		{
			text += "        ותן ברכה";
		}

		// reference day of the daf yomi count
		DateTracker dafYomiStart = new DateTracker();
		dafYomiStart.isDateAllowed(new DateFields(21, 11, 5765), true);
		DurationFormat.init();
		text +=
			"        דף יומי: "
				+ DurationFormat.format(tracker.index - dafYomiStart.index);

		// erev flags
		if (!afterSunset)
		{
			// Only checked before sunset. Month 5 day 29 always starts a run: on a Wednesday it is
			// three days; otherwise two, labelled with motzeiShabbat when the day is Thursday and
			// motzeiYomTov otherwise.
			if (day == 29 && month == 5)
			{
				if (isWednesday)
				{
					threeDaysYomTov = true;
				}
				else
				{
					twoDaysYomTov = true;
					if (isThursday)
					{
						motzeiShabbat = true;
					}
					else
					{
						motzeiYomTov = true;
					}
				}
			}
			else if (
				(month == 6 && (day == 9 || day == 14 || day == 21))
					|| (month == 0 && (day == 14 || day == 20)
						|| (month == 2 && day == 5)))
			{
				// In the diaspora every listed erev except month 6 day 9 is a two- or three-day
				// run; in Israel a Thursday gives two days, and any other day is a single erev
				// whose closing label depends on whether it is also erev Shabbat.
				if (diaspora && (month != 6 || day != 9))
				{
					if (isWednesday)
					{
						threeDaysYomTov = true;
					}
					else
					{
						twoDaysYomTov = true;
						if (isThursday)
						{
							motzeiShabbat = true;
						}
						else
						{
							motzeiYomTov = true;
						}
					}
				}
				else if (isThursday)
				{
					twoDaysYomTov = true;
				}
				else
				{
					isErevYomTov = true;
					if (isErevShabat)
					{
						motzeiShabbat = true;
					}
					else
					{
						motzeiYomTov = true;
					}
				}
			}
			else if (
				isErevShabat
					&& ((month == 0 && day == 13) || (month == 2 && day == 4)))
			{
				// Erev Shabbat on month 0 day 13 or month 2 day 4 leads into a holiday on Sunday:
				// two days in Israel, three in the diaspora.
				if (!diaspora)
				{
					twoDaysYomTov = true;
					motzeiYomTov = true;
				}
				else
				{
					threeDaysYomTov = true;
					motzeiYomTov = true;
				}
			}
		}

		// parasha & holidays
		if ((isErevShabat || isErevYomTov) || (twoDaysYomTov || threeDaysYomTov))
		{
			// With parasha names on erev Shabbat, the label uses the first name and joins a second
			// with "-" when two are returned; without names it falls back to the erev Shabbat and
			// holiday labels.
			String[] o = ParashaLookup.getParashaNames(tracker, zmanimView);
			if (o != null && isErevShabat)
			{
				String parasha =
					"        ערב שבת "
						+ o[0]
						+ (o.length == 2 ? ("-" + o[1]) : "");
				text += parasha;
			}
			else if (isErevShabat)
			{
				if (isErevYomTov)
				{
					text += "        ערב שבת ויו\"ט";
				}
				else
				{
					text += "        ערב שבת חוה\"מ";
				}
			}
			else
			{
				text += "        ערב יו\"ט";
			}

			if (twoDaysYomTov)
			{
				text += "        2 ימים רצופים";
			}
			else if (threeDaysYomTov)
			{
				text += "        3 ימים רצופים";
			}

			// Candle lighting is sunset minus the city's minutes: with 18 minutes and sunset
			// 65700, 65700 - 1080 = 64620, shown as "17:57".
			text +=
				"        הדלקת נרות: "
					+ formatTime(shkiahTime - (city.candleLightingMinutes * 60));

			// The closing times come from the day after the run: offset 2 for two days, 3 for
			// three, 1 otherwise, measured from the current date rather than the possibly shifted
			// tracker.
			DateTracker nextDay = new DateTracker();
			nextDay.checkToday();
			nextDay.checkOffset((twoDaysYomTov ? 2 : (threeDaysYomTov ? 3 : 1)));

			// The city elevation is restored only for this sunset and reset to 0 right after, so
			// the later times use the zero-elevation setting.
			zmanimView.setElevation(city.elevation);
			int nextSunset = zmanimView.getSunset(nextDay);
			zmanimView.setElevation(0);

			text +=
				("        "
					+ (motzeiYomTov
						? "מוציו\"ט"
						: (motzeiShabbat ? "מוצשויו\"ט" : "מוצ\"ש"))
					+ ": "
					+ formatTime(
						zmanimView.wrapToDay(
							SunTimes.timeForZenith(354600))));

			text +=
				("        "
					+ (motzeiYomTov
						? "מוציו\"ט"
						: (motzeiShabbat ? "מוצשויו\"ט" : "מוצ\"ש"))
					+ " (ריבונו תם): "
					+ formatTime(nextSunset + 4320));

			zmanimView.getSunset(tracker);
		}

		// dawn and nightfall are both wrapped into one day; smol is the proportional hour between
		// dawn and the matching evening value, used for the times counted from dawn.
		int dawn = zmanimView.wrapToDay(SunTimes.timeForZenith(-395280));
		int nightfall = zmanimView.wrapToDay(SunTimes.timeForZenith(345420));
		float smol = hourRatio(dawn, zmanimView.wrapToDay(SunTimes.timeForZenith(395280)));
		text += "        עלות השחר: " + formatTime(dawn);
		text += "        משיכיר: " + formatTime(zmanimView.wrapToDay(SunTimes.timeForZenith(-363600)));
		text += "        הנץ החמה: " + formatTime(hanetzTime);
		// Each time is a start point plus a multiple of a proportional hour: with smol 4000
		// seconds, dawn + 3 * 4000 adds 12000 seconds.
		text +=
			"        סזק\"ש (מג\"א): " + formatTime(dawn + (int) (3.0f * smol));
		text +=
			"        סזק\"ש (גר\"א): " + formatTime(sunrise + (int) (3.0f * smolGadol));

		text +=
			"        סזת\"פ (מג\"א): "
				+ formatTime(dawn + (int) (4.0f * smol));
		text +=
			"        סזת\"פ (גר\"א): "
				+ formatTime(sunrise + (int) (4.0f * smolGadol));

		text +=
			"        חצות היום: "
				+ formatTime(sunrise + (int) (6.0f * smolGadol));
		// Uses the later of the two: smolGadol 3000 gives 6 * 3000 + 1800 = 19800 instead of 6.5 *
		// 3000 = 19500, while smolGadol 4000 gives 6.5 * 4000 = 26000.
		text +=
			"        מנחה גדולה: "
				+ formatTime(
					smolGadol < 3600 ? sunrise + (int) (6.0f * smolGadol) + 1800 : sunrise
						+ (int) (6.5 * smolGadol));
		text +=
			"        מנחה קטנה: " + formatTime(sunrise + (int) (9.5 * smolGadol));
		text +=
			"        פלג המנחה: "
				+ formatTime(sunrise + (int) (10.75 * smolGadol));
		text += "        שקיעה: " + formatTime(shkiahTime);
		text += "        צאה\"כ: " + formatTime(nightfall);

		ticker.setString(text);

		// Assigns the field; the local variable of the same name declared above shadows it inside
		// this method. The masks are recomputed last, after the ticker text has been built.
		this.zmanimView = new SummaryForm(this);
		todayFlags = this.computeFlags(0);
		tomorrowFlags = this.computeFlags(1);
	}

	/**
	 * Span divided by 12; a set earlier than rise is taken as the next day by adding 86400, e.g.
	 * rise 21600 and set 64800 give 43200 / 12 = 3600.
	 */
	private static float hourRatio(int rise, int set)
	{
		if (set < rise)
		{
			set += 86400;
		}
		return (float) (set - rise) / 12.0f;
	}

	private static int minuteOf(int tsc)
	{
		// Minute within the hour, e.g. 64620 gives 3420 / 60 = 57.
		return (tsc % 3600) / 60;
	}

	/**
	 * Hours are not padded and minutes are padded to two digits, e.g. 64620 gives "17:57"; values
	 * of 86400 or more print hours of 24 or above.
	 */
	private String formatTime(int wtsc)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(wtsc / 3600);
		ret.append(":");

		int mt = minuteOf(wtsc);
		ret.append(mt < 10 ? ("0" + mt) : ("" + mt));
		return ret.toString();
	}

	/**
	 * Nearest-neighbour scale by an integer factor: each target pixel copies source pixel (x * w /
	 * newWidth, y * h / newHeight), so with w = 5 and mult 2, target x = 3 reads source x = 1.
	 * Alpha is kept through createRGBImage.
	 */
	private static Image scaleImage(final Image in, final int mult)
	{
		int w = in.getWidth(), h = in.getHeight();
		int newWidth = w * mult, newHeight = h * mult;

		int[] buffer = new int[w * h];
		in.getRGB(buffer, 0, w, 0, 0, w, h);

		int[] newBuffer = new int[newWidth * newHeight];

		for (int y = 0; y < newHeight; y++)
		{
			int lineOffset = y * newWidth;
			int lineOffsetSource = (y * h / newHeight) * w;
			for (int x = 0; x < newWidth; x++)
			{
				int x1 = x * w / newWidth;
				newBuffer[lineOffset + x] = buffer[lineOffsetSource + x1];
			}
		}

		return Image.createRGBImage(newBuffer, newWidth, newHeight, true);
	}

	/**
	 * Draws right to left: xCoord is the right edge, each glyph is anchored at its top-right, and
	 * x moves left after each letter. Diacritics do not advance x and are placed relative to the
	 * last letter drawn. A '~' becomes '-' when censor is on and is skipped otherwise.
	 */
	final void drawText(
		final String text,
		final Graphics g,
		int xCoord,
		final int yCoord,
		int r,
		int gr,
		int b)
	{
		char[] chars = text.toCharArray();

		char lastChar = 0;
		g.setColor(r, gr, b);
		// Matches the starting width of 2 in measureText, so a measured width fits the drawn run.
		xCoord -= 2;

		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == '~')
				if (censor)
				{
					chars[i] = '-';
				}
				else
					continue;
			if (chars[i] == ' ')
			{
				xCoord -= 4 * ratio;
			}
			else if (!isDiacritic(chars[i]))
			{
				g.drawImage(
					getLetterImage(chars[i], r, gr, b),
					xCoord,
					yCoord,
					Graphics.TOP | Graphics.RIGHT);
				// The advance is the glyph width plus the (3 - fontIndex) * ratio gap, the same
				// amount measureText adds.
				xCoord -= this.charWidth2(chars[i]) + (3 - fontIndex) * ratio;
				lastChar = chars[i];
			}
			else
			{
				// place the diacritic relative to the last drawn letter
				final Image letter = getLetterImage(chars[i], r, gr, b);
				final int tempX = xCoord;
				char char1 = chars[i];
				char char2 = lastChar;
				int adjustment = 0;
				if (fontIndex == 1)
				{
					switch (char1)
					{
						case 'K' :
						case (char) 0x05B0 :
						case (char) 0x05B1 :
						case (char) 0x05B2 :
						case (char) 0x05B3 :
						case (char) 0x05B4 :
						case (char) 0x05B5 :
						case (char) 0x05B6 :
						case (char) 0x05B7 :
						case (char) 0x05B8 :
						case (char) 0x05BB : // kubutz
							// Centres the mark under the previous letter: with a letter of width
							// 10 and a mark of width 4 the adjustment is -7. At font 1, ratio 1, x
							// has already moved 10 + 2 past the letter's right edge R, so the
							// mark's right edge lands at R - 12 + 7 + 2 = R - 3, centred at R - 5.
							adjustment
								-=
									charWidth2(char2) / 2 + letterWidths[LETTERS
										.indexOf(char1)]
										/ 2;
							break;

						case (char) 0x05B9 :
							// holam
							if (char2 == (char) 0x05D5) // vav
							{
								adjustment -= 3 * ratio;
							}
							break;

						case (char) 0x05BC :
							// dagesh
							switch (char2)
							{
								case (char) 0x05D0 : // alef
								case (char) 0x05D4 : // he
								case (char) 0x05D8 : // tet
								case (char) 0x05DE : // mem
								case (char) 0x05E1 : // samech
								case (char) 0x05E4 : // pe
								case (char) 0x05E7 : // kuf
									adjustment -= 5 * ratio;
									break;
								case (char) 0x05D1 : // bet
								case (char) 0x05DA : // kaf sofit
								case (char) 0x05DB : // kaf
								case (char) 0x05E8 : // resh
									adjustment -= 4 * ratio;
									break;
								case (char) 0x05D2 : // gimel
								case (char) 0x05E0 : // nun
								case (char) 0x05E6 : // tzadi
									adjustment -= 2 * ratio;
									break;
								case (char) 0x05D3 : // dalet
								case (char) 0x05DC : // lamed
									adjustment -= 3 * ratio;
									break;
								case (char) 0x05D5 : // vav
								case (char) 0x05D6 : // zayin
								case (char) 0x05D9 : // yud
									adjustment -= ratio;
									break;
								case (char) 0x05E9 : // shin
									adjustment -= 8 * ratio;
									break;
								case (char) 0x05EA : // tav
									adjustment -= 7 * ratio;
									break;
								default :
									break;
							}
							break;

						case (char) 0x05C1 :
							// shin dot
							adjustment -= 10 * ratio;
							break;

						case (char) 0x05C2 :
							// sin dot
							if (char2 == (char) 0x05E9) // shin
							{
								adjustment -= 2 * ratio;
							}
							break;

						default :
							// For any other mark the half widths are subtracted instead of added,
							// shifting it toward the previous letter's right side.
							adjustment
								-=
									charWidth2(
										char2) / 2
										- letterWidths[LETTERS
											.indexOf(char1)]
											/ 2;
							break;
					}
				}
				else
				{
					switch (char1)
					{
						case 'K' :
						case (char) 0x05B0 :
						case (char) 0x05B1 :
						case (char) 0x05B2 :
						case (char) 0x05B3 :
						case (char) 0x05B4 :
						case (char) 0x05B5 :
						case (char) 0x05B6 :
						case (char) 0x05B7 :
						case (char) 0x05B8 :
						case (char) 0x05BB : // kubutz
							adjustment
								-=
									charWidth2(char2) / 2 + letterWidths[LETTERS
										.indexOf(char1)]
										/ 2;
							break;

						case (char) 0x05B9 :
							// holam
							if (char2 == (char) 0x05D5) // vav
							{
								adjustment -= ratio * 2;
							}
							break;

						case (char) 0x05BC :
							// dagesh
							switch (char2)
							{
								case (char) 0x05D0 : // alef
								case (char) 0x05D1 : // bet
								case (char) 0x05D4 : // he
								case (char) 0x05DA : // kaf sofit
								case (char) 0x05DB : // kaf
								case (char) 0x05E7 : // kuf
								case (char) 0x05E8 : // resh
									adjustment -= 4 * ratio;
									break;
								case (char) 0x05D2 : // gimel
								case (char) 0x05D3 : // dalet
								case (char) 0x05E0 : // nun
									adjustment -= 2 * ratio;
									break;
								case (char) 0x05D5 : // vav
								case (char) 0x05D6 : // zayin
								case (char) 0x05D9 : // yud
								case (char) 0x05E6 : // tzadi
									adjustment -= ratio;
									break;
								case (char) 0x05D8 : // tet
								case (char) 0x05DE : // mem
									adjustment -= 5 * ratio;
									break;
								case (char) 0x05DC : // lamed
									adjustment -= 3 * ratio;
									break;
								case (char) 0x05E1 : // samech
								case (char) 0x05E4 : // pe
								case (char) 0x05E9 : // shin
								case (char) 0x05EA : // tav
									adjustment -= 6 * ratio;
									break;
								default :
									break;
							}
							break;

						case (char) 0x05C1 :
							// shin dot
							adjustment -= 10 * ratio;
							break;

						case (char) 0x05C2 :
							// sin dot
							if (char2 == (char) 0x05E9) // shin
							{
								adjustment -= ratio;
							}
							break;

						default :
							adjustment
								-=
									charWidth2(
										char2) / 2
										- letterWidths[LETTERS
											.indexOf(char1)]
											/ 2;
							break;
					}
				}
				// Moves back right by the adjustment and the letter gap that was applied after the
				// previous letter.
				int diacriticX = tempX - adjustment + (3 - fontIndex) * ratio;

				// adjust height of the diacritic
				int yOffset = 0;
				// Vertical placement: marks in the first group sit at the bottom at letterHeight -
				// 3 * ratio, dagesh offsets depend on the previous letter, and the other marks go
				// slightly above the line.
				if (fontIndex == 1)
				{
					switch (char1)
					{
						case 'K' :
						case (char) 0x05B0 :
						case (char) 0x05B1 :
						case (char) 0x05B2 :
						case (char) 0x05B3 :
						case (char) 0x05B4 :
						case (char) 0x05B5 :
						case (char) 0x05B6 :
						case (char) 0x05B7 :
						case (char) 0x05B8 :
						case (char) 0x05BB : // kubutz
							yOffset = letterHeight - 3 * ratio;
							break;

						case (char) 0x05B9 : // holam
							if (char2 == (char) 0x05DC) // lamed
								yOffset = -4 * ratio;
							else
								yOffset = -2 * ratio;
							break;

						case (char) 0x05BC :
							// dagesh
							switch (char2)
							{
								case (char) 0x05D0 : // alef
									yOffset = letterHeight - 7 * ratio;
									break;
								case (char) 0x05D1 : // bet
								case (char) 0x05D3 : // dalet
								case (char) 0x05D4 : // he
								case (char) 0x05D5 : // vav
								case (char) 0x05D6 : // zayin
								case (char) 0x05DA : // kaf sofit
								case (char) 0x05DB : // kaf
								case (char) 0x05E0 : // nun
								case (char) 0x05E1 : // samech
								case (char) 0x05E8 : // resh
								case (char) 0x05EA : // tav
									yOffset = letterHeight - 11 * ratio;
									break;
								case (char) 0x05D2 : // gimel
								case (char) 0x05D9 : // yud
								case (char) 0x05E4 : // pe
									yOffset = letterHeight - 13 * ratio;
									break;
								case (char) 0x05D8 : // tet
								case (char) 0x05DE : // mem
								case (char) 0x05E6 : // tzadi
								case (char) 0x05E9 : // shin
									yOffset = letterHeight - 10 * ratio;
									break;
								case (char) 0x05DC : // lamed
								case (char) 0x05E7 : // kuf
									yOffset = letterHeight - 12 * ratio;
									break;
								default :
									break;
							}
							break;

						case (char) 0x05C1 : // shin dot
						case (char) 0x05C2 : // sin dot
							yOffset = -2 * ratio;
							break;

						default :
							// A mark with no case here is drawn letterHeight - 1000 pixels from
							// the top, far above the line, so it does not overlap the text.
							yOffset = letterHeight - 1000;
							break;
					}
				}
				else
				{
					switch (char1)
					{
						case 'K' :
						case (char) 0x05B0 :
						case (char) 0x05B1 :
						case (char) 0x05B2 :
						case (char) 0x05B3 :
						case (char) 0x05B4 :
						case (char) 0x05B5 :
						case (char) 0x05B6 :
						case (char) 0x05B7 :
						case (char) 0x05B8 :
						case (char) 0x05BB : // kubutz
							yOffset = letterHeight - 3 * ratio;
							break;

						case (char) 0x05B9 : // holam
							if (char2 == (char) 0x05DC) // lamed
								yOffset = -2 * ratio;
							else
								yOffset = -ratio;
							break;

						case (char) 0x05BC :
							// dagesh
							switch (char2)
							{
								case (char) 0x05D0 : // alef
									yOffset = letterHeight - 7 * ratio;
									break;
								case (char) 0x05D1 : // bet
								case (char) 0x05D2 : // gimel
								case (char) 0x05D3 : // dalet
								case (char) 0x05D4 : // he
								case (char) 0x05D5 : // vav
								case (char) 0x05D6 : // zayin
								case (char) 0x05D8 : // tet
								case (char) 0x05DA : // kaf sofit
								case (char) 0x05DB : // kaf
								case (char) 0x05DC : // lamed
								case (char) 0x05DE : // mem
								case (char) 0x05E0 : // nun
								case (char) 0x05E1 : // samech
								case (char) 0x05E7 : // kuf
								case (char) 0x05E8 : // resh
								case (char) 0x05EA : // tav
									yOffset = letterHeight - 10 * ratio;
									break;
								case (char) 0x05D9 : // yud
									yOffset = letterHeight - 11 * ratio;
									break;
								case (char) 0x05E4 : // pe
								case (char) 0x05E6 : // tzadi
								case (char) 0x05E9 : // shin
									yOffset = letterHeight - 9 * ratio;
									break;
								default :
									break;
							}
							break;

						case (char) 0x05C1 : // shin dot
						case (char) 0x05C2 : // sin dot
							yOffset = -ratio;
							break;

						default :
							yOffset = letterHeight - 1000;
							break;
					}
				}
				// draw
				g
					.drawImage(
						letter,
						diacriticX,
						yCoord + yOffset,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Mirrors drawText's advance: starts at 2, adds 4 * ratio per space and glyph width plus gap
	 * per letter, and skips '\r' and diacritics.
	 */
	private int measureText(final String text)
	{
		char[] chars = text.toCharArray();
		int sum = 2;
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == ' ')
			{
				sum += 4 * ratio;
			}
			else if (chars[i] != '\r' && !isDiacritic(chars[i]))
			{
				sum += this.charWidth2(chars[i]) + (3 - fontIndex) * ratio;
			}
		}

		return sum;
	}

	// order of the letter images; indices 37-51 are diacritics
	static final String LETTERS =
		"\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea\u05da\u05dd\u05df\u05e3\u05e5.,:'()[]-\"\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05c2\u05c1\u05b9\u05bc\u05bbK?;";

	/**
	 * Diacritics are LETTERS indices 37 to 51 inclusive; characters absent from LETTERS give -1
	 * and count as ordinary characters.
	 */
	private boolean isDiacritic(final char what)
	{
		final int where = LETTERS.indexOf(what);

		if (where < 37 || where > 51)
		{
			return false;
		}
		return true;
	}

	/**
	 * LETTERS characters use their scaled glyph width; '~' takes the width of '-' when censor is
	 * on and 0 otherwise; any other character uses the default system font's width.
	 */
	private int charWidth2(char what)
	{
		int where = LETTERS.indexOf(what);

		if (where != -1)
		{
			return letterWidths[where];
		}
		if (what == '~')
		{
			if (censor)
			{
				return charWidth2('-');
			}
			else
				return 0;
		}
		return Font.getDefaultFont().charWidth(what);
	}

	// line wrapping algorithm (state machine)
	public final Vector wrapText(final String text, final int width)
	{
		// Every call resets the shared wrap state before scanning.
		wrapSource = text;
		wrapLength = text.length();
		wrapWidth = width;
		wrapPos = 0;
		wrapLineStart = 0;
		String str;

		Vector returnVector = new Vector();
		// iterate
		while (wrapPos < wrapLength - 1)
		{
			{
				int textLength = wrapSource.length();
				// findLineBreak advances wrapPos and returns it as the end of the next line.
				int n = findLineBreak(); // returns wrapPos

				if (wrapLineStart < textLength && n <= textLength)
				{
					str = wrapSource.substring(wrapLineStart, n);
					wrapLineStart = n;

					// A single space or newline at the break is skipped so the next line does not
					// start with it; the check stops short of the final character.
					if (wrapSource.length() - 1 > wrapLineStart
						&& (wrapSource.charAt(wrapLineStart) == '\n'
							|| wrapSource.charAt(wrapLineStart) == ' '))
					{
						wrapPos++;
						wrapLineStart++;
					}
				}
				else
				{
					str = null;
				}
			}
			// Each line is trimmed before it is stored.
			returnVector.addElement(str.trim());
		}
		return returnVector;
	}

	/**
	 * Greedy scan: extends the candidate line one word at a time while its measured width fits
	 * wrapWidth, recording the last separator passed; a newline ends the scan at once.
	 */
	private int findLineBreak()
	{
		int space = nextSpace(wrapPos);
		int lastTraversedSpace = -1;
		int tempWidth = measureText(wrapSource.substring(wrapPos, space));
		while (space < wrapLength && tempWidth <= wrapWidth)
		{
			if (wrapSource.charAt(space) == ' ')
			{
				lastTraversedSpace = space;
			}
			else if (wrapSource.charAt(space) == '\n')
			{
				lastTraversedSpace = space;
				break;
			}
			space++;
			if (space < wrapLength)
			{
				space = nextSpace(space);
				tempWidth =
					measureText(wrapSource.substring(wrapPos, space));
			}
		}

		// The whole remainder fits, so the line runs to the end; a separator at the line start
		// advances one character; with no separator past the start, the break falls at the first
		// overflow point so an overlong word still gets a line; otherwise it breaks at the last
		// fitting separator.
		if (space == wrapLength && tempWidth <= wrapWidth)
		{
			wrapPos = space;
		}
		else if (lastTraversedSpace == wrapPos)
		{
			wrapPos++;
		}
		else if (lastTraversedSpace < wrapPos)
		{
			wrapPos = space;
		}
		else
		{
			wrapPos = lastTraversedSpace;
		}
		return wrapPos;
	}

	/**
	 * Returns the earlier of the next space and the next newline at or after index, or wrapLength
	 * when neither follows.
	 */
	private int nextSpace(int index)
	{
		int space = wrapSource.indexOf(' ', index);
		int newLine = wrapSource.indexOf('\n', index);
		if (space == -1)
		{
			space = wrapLength;
		}
		if (newLine == -1)
		{
			newLine = wrapLength;
		}
		if (space < newLine)
		{
			return space;
		}
		return newLine;
	}

	/**
	 * Black returns the stored image directly. Otherwise a new recoloured image is built on each
	 * call: in night mode the non-black pixels take the colour, in day mode the black ones do, so
	 * red 255, 0, 0 turns a day-mode 0xFF000000 pixel into 0xFFFF0000 while keeping alpha.
	 */
	private Image getLetterImage(char letter, int r, int gr, int b)
	{
		int where = LETTERS.indexOf(letter);
		if (r == 0 && gr == 0 && b == 0)
			return letterImages[where];

		final int[] data = new int[letterImages[where].getWidth() * letterImages[where].getHeight()];
		letterImages[where]
			.getRGB(
				data,
				0,
				letterImages[where].getWidth(),
				0,
				0,
				letterImages[where].getWidth(),
				letterImages[where].getHeight());
		for (int j = 0; j < data.length; j++)
		{
			if (letterNightMode)
			{
				if ((data[j] & 0x00FFFFFF) != 0)
				{
					data[j] = data[j] & ~0x00FFFFFF | (r << 16) | (gr << 8) | b;
				}
			}
			else
			{
				if ((data[j] & 0x00FFFFFF) == 0)
				{
					data[j] = data[j] & ~0x00FFFFFF | (r << 16) | (gr << 8) | b;
				}
			}
		}
		return Image
			.createRGBImage(
				data,
				letterImages[where].getWidth(),
				letterImages[where].getHeight(),
				true);
	}
}
