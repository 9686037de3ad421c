/*
 * Defines the button-action layouts of five control modes and the pickable action items shown in
 * per-category lists. modeFor maps a ControlMode key to one of the ModeDefinition singletons, each
 * exposing five action slots as an id plus a title resource, four of them read from the inherited
 * presets. The static block fills itemsById with one shared ModeItem per action id and seeds two
 * checked-state maps; buildItems then picks a category's key row, stamps each shared item with its
 * checked flag from one map, and returns them. Because items are shared, the flags from the latest
 * buildItems call are what every earlier list now shows.
 */
package com.melnovan.mynt;

import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.preset.ControlPresets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlModes extends ControlPresets {

    /**
     * Row indexes 0 to 4 into the five-row key tables below; the first four values also select the
     * category in buildItems.
     */
    public static final int ROW_FIRST = 0;
    public static final int ROW_SECOND = 1;
    public static final int ROW_THIRD = 2;
    public static final int ROW_FOURTH = 3;
    public static final int ROW_FIFTH = 4;

    /**
     * Aliases of the first four row values, so a list type and a row index with the same number
     * select the same case in buildItems.
     */
    public static final int LIST_TYPE_FIRST = ROW_FIRST;
    public static final int LIST_TYPE_SECOND = ROW_SECOND;
    public static final int LIST_TYPE_THIRD = ROW_THIRD;
    public static final int LIST_TYPE_FOURTH = ROW_FOURTH;

    /**
     * The action value of a button linked to nothing, which is also what a button shows before
     * its action is known.
     */
    public static final int NO_ACTION_VALUE = NO_ACTION_ID;
    /**
     * Same value as NO_ACTION_VALUE, taken from the inherited NO_ACTION_ID.
     */
    public static final int DEFAULT_ACTION = NO_ACTION_ID;

    /**
     * Returns the definition for a stored mode key; any ControlMode constant not listed leaves def
     * null, so callers must handle null, and a null from ControlMode.get makes the switch throw
     * NullPointerException.
     */
    public static ModeDefinition modeFor(int key) {
        ControlMode mode = ControlMode.get(key);
        ModeDefinition def = null;
        switch (mode) {
            case CONTROL_MODE_DEFAULT:
                def = DEFAULT_MODE;
                break;
            case CONTROL_MODE_MUSIC:
                def = MUSIC_MODE;
                break;
            case CONTROL_MODE_CAMERA:
                def = CAMERA_MODE;
                break;
            case CONTROL_MODE_PPT:
                def = PPT_MODE;
                break;
            case CONTROL_MODE_CUSTOM:
                def = CUSTOM_MODE;
                break;
            // A mode of none still yields the custom definition, so this key gets a layout too.
            case CONTROL_MODE_NONE:
                def = CUSTOM_MODE;
                break;
            default:
                break;
        }
        return def;
    }

    /**
     * Unlike the other four definitions, this one hard-codes its five action ids instead of
     * reading a preset; only its name comes from DEFAULT_PRESET.
     */
    public static ModeDefinition DEFAULT_MODE = new ModeDefinition() {

        @Override
        public int getTitleRes() {
            return R.string.MODE_DEFAULT;
        }

        @Override
        public int getModeId() {
            return DEFAULT_MODE_ID;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.list_control_default_125dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.control_settings_default_40dp;
        }

        @Override
        public int getIconRes() {
            return R.drawable.control_settings_click_default_55x55dp;
        }

        @Override
        public String getName() {
            return DEFAULT_PRESET.name;
        }

        @Override
        public int getFirstActionId() {
            return PLAY_PAUSE_ID;
        }

        @Override
        public int getFirstActionTitleRes() {
            return R.string.MODE_MUSIC_PLAYPAUSE;
        }

        @Override
        public int getSecondActionId() {
            return PLAY_NEXT_ID;
        }

        @Override
        public int getSecondActionTitleRes() {
            return R.string.MODE_MUSIC_NEXT;
        }

        @Override
        public int getThirdActionId() {
            return PLAY_PREV_ID;
        }

        @Override
        public int getThirdActionTitleRes() {
            return R.string.MODE_MUSIC_PREVIOUS;
        }

        // The fourth slot pairs the long-press-down action with the alarm title, the same title
        // that action's ModeItem gets in the static block.
        @Override
        public int getFourthActionId() {
            return LONG_PRESS_DOWN_ID;
        }

        @Override
        public int getFourthActionTitleRes() {
            return R.string.MODE_PHONE_ALARM;
        }

        @Override
        public int getFifthActionId() {
            return VOLUME_DOWN_ID;
        }

        @Override
        public int getFifthActionTitleRes() {
            return R.string.MODE_MUSIC_VOLUMEDOWN;
        }

    };

    /**
     * Action ids come from MUSIC_PRESET in a fixed order: the first to fifth slots read click,
     * double click, triple click, long click and click-hold, the same mapping CAMERA_MODE,
     * PPT_MODE and CUSTOM_MODE use.
     */
    public static ModeDefinition MUSIC_MODE = new ModeDefinition() {

        @Override
        public int getTitleRes() {
            return R.string.MODE_MUSIC;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.list_control_music_125dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.control_settings_custom_music_30x30dp;
        }

        @Override
        public int getIconRes() {
            return R.drawable.control_settings_click_music_55x55dp;
        }

        @Override
        public int getModeId() {
            return MUSIC_MODE_ID;
        }

        @Override
        public String getName() {
            return MUSIC_PRESET.name;
        }

        @Override
        public int getFirstActionId() {
            return MUSIC_PRESET.clickAction;
        }

        // Titles are fixed resources while the ids are read from the preset, so if MUSIC_PRESET's
        // actions change these titles must be changed by hand; nothing ties the two together.
        @Override
        public int getFirstActionTitleRes() {
            return R.string.MODE_MUSIC_PLAYPAUSE;
        }

        @Override
        public int getSecondActionId() {
            return MUSIC_PRESET.doubleClickAction;
        }

        @Override
        public int getSecondActionTitleRes() {
            return R.string.MODE_MUSIC_NEXT;
        }

        @Override
        public int getThirdActionId() {
            return MUSIC_PRESET.tripleClickAction;
        }

        @Override
        public int getThirdActionTitleRes() {
            return R.string.MODE_MUSIC_PREVIOUS;
        }

        @Override
        public int getFourthActionId() {
            return MUSIC_PRESET.longClickAction;
        }

        @Override
        public int getFourthActionTitleRes() {
            return R.string.MODE_MUSIC_VOLUMEUP;
        }

        @Override
        public int getFifthActionId() {
            return MUSIC_PRESET.clickHoldAction;
        }

        @Override
        public int getFifthActionTitleRes() {
            return R.string.MODE_MUSIC_VOLUMEDOWN;
        }

    };

    /**
     * Camera mode titles only the click and long-click slots; the other three return 0, which is
     * never a valid Android resource id and so marks a slot without a title.
     */
    public static ModeDefinition CAMERA_MODE = new ModeDefinition() {

        @Override
        public int getTitleRes() {
            return R.string.MODE_SHUTTER;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.list_control_camera_125dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.control_settings_custom_camera_30x30dp;
        }

        @Override
        public int getIconRes() {
            return R.drawable.control_settings_click_camera_55x55dp;
        }

        @Override
        public int getModeId() {
            return CAMERA_MODE_ID;
        }

        @Override
        public String getName() {
            return CAMERA_PRESET.name;
        }

        @Override
        public int getFirstActionId() {
            return CAMERA_PRESET.clickAction;
        }

        @Override
        public int getFirstActionTitleRes() {
            return R.string.MODE_SHUTTER_TAKE;
        }

        @Override
        public int getSecondActionId() {
            return CAMERA_PRESET.doubleClickAction;
        }

        @Override
        public int getSecondActionTitleRes() {
            return 0;
        }

        @Override
        public int getThirdActionId() {
            return CAMERA_PRESET.tripleClickAction;
        }

        @Override
        public int getThirdActionTitleRes() {
            return 0;
        }

        @Override
        public int getFourthActionId() {
            return CAMERA_PRESET.longClickAction;
        }

        @Override
        public int getFourthActionTitleRes() {
            return R.string.MODE_SHUTTER_BURST;
        }

        @Override
        public int getFifthActionId() {
            return CAMERA_PRESET.clickHoldAction;
        }

        @Override
        public int getFifthActionTitleRes() {
            return 0;
        }

    };

    /**
     * Slide mode titles the click, double-click and long-click slots; the triple-click and
     * click-hold slots return 0.
     */
    public static ModeDefinition PPT_MODE = new ModeDefinition() {

        @Override
        public int getTitleRes() {
            return R.string.MODE_PPT;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.list_control_slide_125dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.control_settings_custom_slide_30x30dp;
        }

        @Override
        public int getIconRes() {
            return R.drawable.control_settings_click_slide_55x55dp;
        }

        @Override
        public int getModeId() {
            return PPT_MODE_ID;
        }

        @Override
        public String getName() {
            return PPT_PRESET.name;
        }

        @Override
        public int getFirstActionId() {
            return PPT_PRESET.clickAction;
        }

        @Override
        public int getFirstActionTitleRes() {
            return R.string.MODE_PPT_NEXT;
        }

        @Override
        public int getSecondActionId() {
            return PPT_PRESET.doubleClickAction;
        }

        @Override
        public int getSecondActionTitleRes() {
            return R.string.MODE_PPT_PREVIOUS;
        }

        @Override
        public int getThirdActionId() {
            return PPT_PRESET.tripleClickAction;
        }

        @Override
        public int getThirdActionTitleRes() {
            return 0;
        }

        @Override
        public int getFourthActionId() {
            return PPT_PRESET.longClickAction;
        }

        @Override
        public int getFourthActionTitleRes() {
            return R.string.MODE_PPT_INTERRUPT;
        }

        @Override
        public int getFifthActionId() {
            return PPT_PRESET.clickHoldAction;
        }

        @Override
        public int getFifthActionTitleRes() {
            return 0;
        }

    };

    /**
     * The custom definition reads all five ids from CUSTOM_PRESET and titles none of them, since
     * every title getter returns 0.
     */
    public static ModeDefinition CUSTOM_MODE = new ModeDefinition() {

        @Override
        public int getTitleRes() {
            return R.string.MODE_CUSTOM;
        }

        @Override
        public int getLargeIconRes() {
            return R.drawable.list_control_customization_125dp;
        }

        @Override
        public int getSmallIconRes() {
            return R.drawable.control_settings_custom_customization_30x30dp;
        }

        @Override
        public int getIconRes() {
            return R.drawable.control_settings_click_customization_55x55dp;
        }

        @Override
        public int getModeId() {
            return CUSTOM_MODE_ID;
        }

        // Returns a fixed name rather than a preset field, unlike the other four definitions.
        @Override
        public String getName() {
            return "custom";
        }

        @Override
        public int getFirstActionId() {
            return CUSTOM_PRESET.clickAction;
        }

        @Override
        public int getFirstActionTitleRes() {
            return 0;
        }

        @Override
        public int getSecondActionId() {
            return CUSTOM_PRESET.doubleClickAction;
        }

        @Override
        public int getSecondActionTitleRes() {
            return 0;
        }

        @Override
        public int getThirdActionId() {
            return CUSTOM_PRESET.tripleClickAction;
        }

        @Override
        public int getThirdActionTitleRes() {
            return 0;
        }

        @Override
        public int getFourthActionId() {
            return CUSTOM_PRESET.longClickAction;
        }

        @Override
        public int getFourthActionTitleRes() {
            return 0;
        }

        @Override
        public int getFifthActionId() {
            return CUSTOM_PRESET.clickHoldAction;
        }

        @Override
        public int getFifthActionTitleRes() {
            return 0;
        }

    };

    /**
     * One shared ModeItem per action id, filled in the static block; buildItems hands out these
     * same instances rather than copies.
     */
    private static Map<Integer, ModeItem> itemsById = new HashMap<Integer, ModeItem>();
    /**
     * Checked state per action id for rows 0 to 2 in buildItems; public and mutable, so a change
     * here shows up on the next buildItems call.
     */
    public static Map<Integer, Boolean> enabledById = new HashMap<Integer, Boolean>();
    /**
     * Checked state used for rows 3 and 4; in the seeded data each id is true in exactly one of
     * the two maps, e.g. PLAY_PAUSE_ID is true in enabledById and false here.
     */
    public static Map<Integer, Boolean> enabledAltById = new HashMap<Integer, Boolean>();

    /**
     * Looks up the shared item for an action id; returns null for an id the static block did not
     * register.
     */
    public static ModeItem getItem(int id) {
        return itemsById.get(id);
    }

    /**
     * Builds the action list for one category: listType picks the key table and row picks a row
     * inside it. Since every row of each table holds the same keys, row in effect only chooses
     * which checked-state map applies. An unknown listType gives an empty list; a row outside 0 to
     * 4 throws ArrayIndexOutOfBoundsException.
     */
    public static List<ModeItem> buildItems(int listType, int row, boolean alt) {
        List<ModeItem> items = new ArrayList<ModeItem>();
        int[] keys = null;
        switch (listType) {
            case ROW_FIRST:
                keys = shutterRows[row];
                break;
            case ROW_SECOND:
                keys = phoneRows[row];
                break;
            case ROW_THIRD:
                keys = musicRows[row];
                break;
            case ROW_FOURTH:
                keys = slideRows[row];
                break;
            default:
                break;
        }
        if (keys != null) {
            for (int key : keys) {
                // Each key must be in itemsById and in both enabled maps: a missing item fails on
                // setChecked, and a missing flag fails when the null Boolean is unboxed, both with
                // NullPointerException.
                ModeItem item = itemsById.get(key);
                // the fourth and fifth rows take their checked state from the alternate map
                if (row == ROW_FOURTH || row == ROW_FIFTH) {
                    // Example: listType ROW_THIRD with row ROW_FOURTH reads musicRows[3], so
                    // play/pause, next and previous come out unchecked and the two volume items
                    // checked.
                    item.setChecked(enabledAltById.get(key));
                } else {
                    item.setChecked(enabledById.get(key));
                }
                // The same object goes into every list built for this key, so a later call with
                // another row flips the flag seen through lists returned earlier.
                items.add(item);
            }
        }
        return items;
    }

    static {
        // The no-action entry has no icon (0) and group -1, which matches no listType.
        itemsById.put(NO_ACTION_ID, new ModeItem(NO_ACTION_ID, R.string.MODE_NONE, 0, -1));
        // The group argument matches the listType whose key table lists the action: 0 camera, 1
        // phone, 2 music, 3 slides. Example: PLAY_PAUSE_ID is in musicRows, read for ROW_THIRD =
        // 2, and gets group 2.
        itemsById.put(PLAY_PAUSE_ID, new ModeItem(PLAY_PAUSE_ID, R.string.MODE_MUSIC_PLAYPAUSE,
                R.drawable.control_settings_custom_music_play_15x15dp, 2));
        itemsById.put(PLAY_NEXT_ID, new ModeItem(PLAY_NEXT_ID, R.string.MODE_MUSIC_NEXT,
                R.drawable.control_settings_custom_music_next_15x15dp, 2));
        itemsById.put(PLAY_PREV_ID, new ModeItem(PLAY_PREV_ID, R.string.MODE_MUSIC_PREVIOUS,
                R.drawable.control_settings_custom_music_previous_15x15dp, 2));
        itemsById.put(VOLUME_UP_ID, new ModeItem(VOLUME_UP_ID, R.string.MODE_MUSIC_VOLUMEUP,
                R.drawable.control_settings_custom_music_volume_up_15x15dp, 2));
        itemsById.put(VOLUME_DOWN_ID, new ModeItem(VOLUME_DOWN_ID, R.string.MODE_MUSIC_VOLUMEDOWN,
                R.drawable.control_settings_custom_music_volume_up_15x15dp, 2));
        itemsById.put(CAMERA_SHUTTER_ID, new ModeItem(CAMERA_SHUTTER_ID, R.string.MODE_SHUTTER_TAKE,
                R.drawable.control_settings_custom_camera_take_photo_15x15dp, 0));
        itemsById.put(CAMERA_BURST_ID, new ModeItem(CAMERA_BURST_ID, R.string.MODE_SHUTTER_BURST,
                R.drawable.control_settings_custom_camera_burst_shot_15x15dp, 0));
        itemsById.put(PPT_NEXT_ID, new ModeItem(PPT_NEXT_ID, R.string.MODE_PPT_NEXT,
                R.drawable.control_settings_custom_slide_next_15x15dp, 3));
        itemsById.put(PPT_PREV_ID, new ModeItem(PPT_PREV_ID, R.string.MODE_PPT_PREVIOUS,
                R.drawable.control_settings_custom_slide_previous_15x15dp, 3));
        itemsById.put(PPT_EXIT_ID, new ModeItem(PPT_EXIT_ID, R.string.MODE_PPT_INTERRUPT,
                R.drawable.control_settings_custom_slide_interrupt_15x15dp, 3));
        itemsById.put(FLASHLIGHT_ID, new ModeItem(FLASHLIGHT_ID, R.string.MODE_PHONE_FLASH,
                R.drawable.control_settings_custom_customization_light_15x15dp, 1));
        itemsById.put(LONG_PRESS_DOWN_ID, new ModeItem(LONG_PRESS_DOWN_ID, R.string.MODE_PHONE_ALARM,
                R.drawable.control_settings_custom_customization_phonealarm_15x15dp, 1));
        // HELP_ID is registered for getItem but sits in no key table and has no entry in either
        // enabled map, so buildItems never returns it; adding it to a table also needs entries in
        // both maps.
        itemsById.put(HELP_ID, new ModeItem(HELP_ID, R.string.MODE_PHONE_ASK_FRIEND,
                R.drawable.control_settings_custom_customization_help_15dp, 1));

        // Initial checked flags for rows 0 to 2: the first three music actions, shutter, the first
        // two slide actions and flashlight start checked.
        enabledById.put(PLAY_PAUSE_ID, true);
        enabledById.put(PLAY_NEXT_ID, true);
        enabledById.put(PLAY_PREV_ID, true);
        enabledById.put(VOLUME_UP_ID, false);
        enabledById.put(VOLUME_DOWN_ID, false);
        enabledById.put(CAMERA_SHUTTER_ID, true);
        enabledById.put(CAMERA_BURST_ID, false);
        enabledById.put(PPT_NEXT_ID, true);
        enabledById.put(PPT_PREV_ID, true);
        enabledById.put(PPT_EXIT_ID, false);
        enabledById.put(FLASHLIGHT_ID, true);
        enabledById.put(LONG_PRESS_DOWN_ID, false);

        // Mirror image of enabledById: every id checked there is unchecked here and the reverse.
        enabledAltById.put(PLAY_PAUSE_ID, false);
        enabledAltById.put(PLAY_NEXT_ID, false);
        enabledAltById.put(PLAY_PREV_ID, false);
        enabledAltById.put(VOLUME_UP_ID, true);
        enabledAltById.put(VOLUME_DOWN_ID, true);
        enabledAltById.put(CAMERA_SHUTTER_ID, false);
        enabledAltById.put(CAMERA_BURST_ID, true);
        enabledAltById.put(PPT_NEXT_ID, false);
        enabledAltById.put(PPT_PREV_ID, false);
        enabledAltById.put(PPT_EXIT_ID, true);
        enabledAltById.put(FLASHLIGHT_ID, false);
        enabledAltById.put(LONG_PRESS_DOWN_ID, true);
    }

    /**
     * Key tables indexed by row, each of the five rows holding the same keys. The static block
     * above runs before these initializers, which causes no trouble because it never reads them.
     */
    private static int[][] shutterRows = {
            { CAMERA_SHUTTER_ID, CAMERA_BURST_ID },
            { CAMERA_SHUTTER_ID, CAMERA_BURST_ID },
            { CAMERA_SHUTTER_ID, CAMERA_BURST_ID },
            { CAMERA_SHUTTER_ID, CAMERA_BURST_ID },
            { CAMERA_SHUTTER_ID, CAMERA_BURST_ID },
    };

    /**
     * Phone category, selected by listType 1: the long-press-down and flashlight actions.
     */
    private static int[][] phoneRows = {
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
    };

    private static int[][] phoneAltRows = {
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
            { LONG_PRESS_DOWN_ID, FLASHLIGHT_ID },
    };

    /**
     * Music category, listType 2, in the order play/pause, next, previous, volume up, volume down.
     */
    private static int[][] musicRows = {
            { PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID },
            { PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID },
            { PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID },
            { PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID },
            { PLAY_PAUSE_ID, PLAY_NEXT_ID, PLAY_PREV_ID, VOLUME_UP_ID, VOLUME_DOWN_ID },
    };

    /**
     * Slide category, listType 3.
     */
    private static int[][] slideRows = {
            { PPT_NEXT_ID, PPT_PREV_ID, PPT_EXIT_ID },
            { PPT_NEXT_ID, PPT_PREV_ID, PPT_EXIT_ID },
            { PPT_NEXT_ID, PPT_PREV_ID, PPT_EXIT_ID },
            { PPT_NEXT_ID, PPT_PREV_ID, PPT_EXIT_ID },
            { PPT_NEXT_ID, PPT_PREV_ID, PPT_EXIT_ID },
    };

    /**
     * Contract for one control mode: identity (name, mode id), three icon sizes and a title, then
     * five action slots, each an action id with a string resource for its label.
     */
    public static abstract class ModeDefinition {

        public abstract String getName();

        public abstract int getModeId();

        public abstract int getTitleRes();

        public abstract int getIconRes();

        public abstract int getSmallIconRes();

        public abstract int getLargeIconRes();

        public abstract int getFirstActionId();

        public abstract int getFirstActionTitleRes();

        public abstract int getSecondActionId();

        public abstract int getSecondActionTitleRes();

        public abstract int getThirdActionId();

        public abstract int getThirdActionTitleRes();

        public abstract int getFourthActionId();

        public abstract int getFourthActionTitleRes();

        public abstract int getFifthActionId();

        public abstract int getFifthActionTitleRes();

    }

    /**
     * One selectable action: key is the action id, titleRes and iconRes are Android resources,
     * group is the category number from the static block, and checked stays false from the
     * constructor until buildItems sets it.
     */
    public static class ModeItem {

        public int key;
        public int titleRes;
        public int iconRes;
        public int group;
        public boolean checked;

        public ModeItem(int key, int title, int iconRes, int group) {
            this.titleRes = title;
            this.key = key;
            this.iconRes = iconRes;
            this.group = group;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

}
