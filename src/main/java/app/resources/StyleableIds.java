/*
 * Groups fixed integer ID arrays with named int constants that give positions within those arrays.
 * Each constant's prefix names the array it indexes, so a caller reads an entry by name instead of
 * a bare number. Every member is static final, and nothing here runs logic or changes state.
 */
package app.resources;

public abstract class StyleableIds {
	/**
	 * Positions 0 through 5 into the six-entry ANIMATED_STATE_LIST_DRAWABLE_COMPAT array, e.g.
	 * EXIT_FADE_DURATION = 5 picks its last entry.
	 */
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_DITHER = 0x0000_0000;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_VISIBLE = 0x0000_0001;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_VARIABLE_PADDING = 0x0000_0002;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_CONSTANT_SIZE = 0x0000_0003;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_ENTER_FADE_DURATION = 0x0000_0004;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_COMPAT_EXIT_FADE_DURATION = 0x0000_0005;

	/**
	 * Indexes 0 and 1 into the two-entry ANIMATED_STATE_LIST_DRAWABLE_ITEM array.
	 */
	public static final int ANIMATED_STATE_LIST_DRAWABLE_ITEM_ID = 0x0000_0000;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_ITEM_DRAWABLE = 0x0000_0001;

	/**
	 * These restart at 0, so the same number selects a different entry depending on which array it
	 * is applied to.
	 */
	public static final int ANIMATED_STATE_LIST_DRAWABLE_TRANSITION_DRAWABLE = 0x0000_0000;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_TRANSITION_TO_ID = 0x0000_0001;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_TRANSITION_FROM_ID = 0x0000_0002;
	public static final int ANIMATED_STATE_LIST_DRAWABLE_TRANSITION_REVERSIBLE = 0x0000_0003;

	public static final int[] ANIMATED_STATE_LIST_DRAWABLE_COMPAT = {
		0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D
	};

	public static final int[] ANIMATED_STATE_LIST_DRAWABLE_ITEM = {
		0x010100D0, 0x01010199
	};

	/**
	 * Its first entry equals the second entry of ANIMATED_STATE_LIST_DRAWABLE_ITEM and the only
	 * entry of STATE_LIST_DRAWABLE_ITEM.
	 */
	public static final int[] ANIMATED_STATE_LIST_DRAWABLE_TRANSITION = {
		0x01010199, 0x01010449, 0x0101044A, 0x0101044B
	};

	public static final int[] COLOR_STATE_LIST_ITEM = {
		0x010101A5, 0x0101031F, 0x01010647, 0x7F02002A, 0x7F0200A8
	};

	public static final int[] FONT_FAMILY = {
		0x7F02008C, 0x7F02008D, 0x7F02008E, 0x7F02008F, 0x7F020090, 0x7F020091, 0x7F020092
	};

	public static final int[] FONT_FAMILY_FONT = {
		0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7F02008A, 0x7F020093, 0x7F020094,
		0x7F020095, 0x7F020128
	};

	public static final int[] GRADIENT_COLOR = {
		0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201, 0x0101020B,
		0x01010510, 0x01010511, 0x01010512, 0x01010513
	};

	/**
	 * Starts with the same ID as the first entry of COLOR_STATE_LIST_ITEM.
	 */
	public static final int[] GRADIENT_COLOR_ITEM = {
		0x010101A5, 0x01010514
	};

	/**
	 * Same six IDs, in the same order, as ANIMATED_STATE_LIST_DRAWABLE_COMPAT.
	 */
	public static final int[] STATE_LIST_DRAWABLE = {
		0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D
	};

	public static final int[] STATE_LIST_DRAWABLE_ITEM = {
		0x01010199
	};
}
