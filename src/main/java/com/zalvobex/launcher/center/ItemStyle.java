/*
 * Maps a color index, and for icons a button state, to theme resources for the download center's
 * rows and buttons. Each method is a pure static lookup. Indices 0 to 5 pick purple, green, blue,
 * yellow, blue_b and green_b, and out-of-range values fall back differently per method. The
 * progress and thumb drawables fall back to purple, getItemColor wraps the index modulo 6, and
 * getDownloadIcon sends unknown indices to the green_b set.
 */
package com.zalvobex.launcher.center;

import android.content.Context;
import android.content.res.Resources;

import com.pep.platform.R;

public class ItemStyle {

    /**
     * Seek bar progress drawable for the index; any value outside 0 to 5, negatives included,
     * gives purple. Example: 7 gives purple.
     */
    public static int getProgressDrawable(int colorIndex) {
        int response = R.drawable.center_item_progress_seekbar_purple;
        switch(colorIndex) {
            case 0: response = R.drawable.center_item_progress_seekbar_purple;
                break;
            case 1: response = R.drawable.center_item_progress_seekbar_green;
                break;
            case 2: response = R.drawable.center_item_progress_seekbar_blue;
                break;
            case 3: response = R.drawable.center_item_progress_seekbar_yellow;
                break;
            case 4: response = R.drawable.center_item_progress_seekbar_blue_b;
                break;
            case 5: response = R.drawable.center_item_progress_seekbar_green_b;
                break;
            default: response = R.drawable.center_item_progress_seekbar_purple;
                break;
        }

        return response;
    }

    /**
     * Two-level lookup: colorIndex picks the color family, and state picks the icon within it.
     * States 1 and 4 share the "down" icon, and any state outside 0 to 4 (AppContentView passes 5
     * for Error) gets "retry". Example: colorIndex 9 with state 2 falls to the green_b set and
     * returns its install icon.
     */
    public static int getDownloadIcon(int colorIndex, int state){
        // Every outer branch, default included, reassigns this value, so this initial value is
        // never returned.
        int response = R.drawable.content_download_item_purple_update;
        switch (colorIndex) {
            case 1:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_green_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_green_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_green_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_green_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_green_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_green_retry;
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_blue_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_blue_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_blue_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_blue_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_blue_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_blue_retry;
                        break;
                }
                break;
            case 3:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_yellow_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_yellow_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_yellow_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_yellow_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_yellow_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_yellow_retry;
                        break;
                }
                break;
            case 4:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_blue_b_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_blue_b_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_blue_b_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_blue_b_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_blue_b_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_blue_b_retry;
                        break;
                }
                break;
            // Case 5 shares the default branch, so any index not listed, negatives included, gets
            // the green_b icons rather than purple.
            case 5:
            default:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_green_b_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_green_b_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_green_b_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_green_b_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_green_b_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_green_b_retry;
                        break;
                }
                break;

            // Switch labels match by value, not order, so index 0 still reaches this purple set
            // even though it follows default.
            case 0:
                switch (state) {
                    case 0:
                        response = R.drawable.content_download_item_purple_update;
                        break;
                    case 1:
                        response = R.drawable.content_download_item_purple_down;
                        break;
                    case 2:
                        response = R.drawable.content_download_item_purple_install;
                        break;
                    case 3:
                        response = R.drawable.content_download_item_purple_finish;
                        break;
                    case 4:
                        response = R.drawable.content_download_item_purple_down;
                        break;

                    default:
                        response = R.drawable.content_download_item_purple_retry;
                        break;
                }
                break;

        }

                return response;
    }

    /**
     * Wraps the index with % 6, so 7 gives green and 12 gives purple. A negative index leaves a
     * negative remainder (for example -1 % 6 = -1), which hits default and keeps the purple set
     * first.
     */
    public static int getItemColor(Context context, int colorIndex) {
        int response = context.getResources().getColor(R.color.center_item_bg_purple_color);
        switch(colorIndex % 6) {
            case 0: response = context.getResources().getColor(R.color.center_item_bg_purple_color);
                break;
            case 1: response = context.getResources().getColor(R.color.center_item_bg_green_color);
                break;
            case 2: response = context.getResources().getColor(R.color.center_item_bg_blue_color);
                break;
            case 3: response = context.getResources().getColor(R.color.center_item_bg_yellow_color);
                break;
            case 4: response = context.getResources().getColor(R.color.center_item_bg_blue_b_color);
                break;
            case 5: response = context.getResources().getColor(R.color.center_item_bg_green_b_color);
                break;
            default: break;
        }


        return response;
    }

    /**
     * Same index mapping and purple fallback as getProgressDrawable, but for the seek bar thumb;
     * the two are applied together to each row's bar.
     */
    public static int getThumbDrawable(int colorIndex) {
        int response = R.drawable.seekbar_thumb_purple;
        switch(colorIndex) {
            case 0: response = R.drawable.seekbar_thumb_purple;
                break;
            case 1: response = R.drawable.seekbar_thumb_green;
                break;
            case 2: response = R.drawable.seekbar_thumb_blue;
                break;
            case 3: response = R.drawable.seekbar_thumb_yellow;
                break;
            case 4: response = R.drawable.seekbar_thumb_blue_b;
                break;
            case 5: response = R.drawable.seekbar_thumb_green_b;
                break;
            default: response = R.drawable.seekbar_thumb_purple;
                break;
        }

        return response;
    }
}
