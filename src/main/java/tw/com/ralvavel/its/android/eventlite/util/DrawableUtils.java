/*
 * Keeps resource ids in static int arrays that callers pick from by index: 0 to 2 is valid for
 * color_PullDownRefresh and 0 to 8 for color_kpmg and bg_color_kpmg.
 */
package tw.com.ralvavel.its.android.eventlite.util;

import tw.com.ralvavel.its.android.eventlite.R;

/**
 * Colour tables: colour resources for the pull-down refresh and the document icons, and nine
 * background drawables (one per colour of color_kpmg) for the agenda and info cards.
 */
public class DrawableUtils {

    /**
     * The first three entries of color_kpmg, in the same order.
     */
    public static final int[] color_PullDownRefresh = {
            R.color.color_kpmg_blue1,
            R.color.color_kpmg_blue2,
            R.color.color_kpmg_blue3};

    /**
     * Nine entries, like bg_color_kpmg; an index outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] color_kpmg = {
            R.color.color_kpmg_blue1,
            R.color.color_kpmg_blue2,
            R.color.color_kpmg_blue3,
            R.color.color_kpmg_purple1,
            R.color.color_kpmg_purple2,
            R.color.color_kpmg_green1,
            R.color.color_kpmg_green2,
            R.color.color_kpmg_orange,
            R.color.color_kpmg_red};

    public static final int[] bg_color_kpmg = {
            R.drawable.bg_kpmg_1,
            R.drawable.bg_kpmg_2,
            R.drawable.bg_kpmg_3,
            R.drawable.bg_kpmg_4,
            R.drawable.bg_kpmg_5,
            R.drawable.bg_kpmg_6,
            R.drawable.bg_kpmg_7,
            R.drawable.bg_kpmg_8,
            R.drawable.bg_kpmg_9};
}
