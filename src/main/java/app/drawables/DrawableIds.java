package app.drawables;

/**
 * RES_ID_A and RES_ID_B reappear as values in StyleableIds.COLOR_STATE_LIST_ITEM.
 */
public abstract class DrawableIds {
	public static final int RES_ID_A = 0x7F02002A;
	public static final int RES_ID_B = 0x7F0200A8;
	public static final int RES_ID_C = 0x7F0200CA;
}
