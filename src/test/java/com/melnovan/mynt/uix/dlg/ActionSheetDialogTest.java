/*
 * Shows an action sheet with two items on a bare activity and reads its rows back as text views in
 * layout order. It then checks that clicking an item hands its index and tag to the listener and
 * closes the dialog.
 */
package com.melnovan.mynt.uix.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {

    /**
     * Walks depth-first, parent before children, so the list follows the order of views in the
     * layout; a TextView is added as a leaf and is not searched further.
     */
    private static void collectTexts(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void listsItsItemsAndReturnsTheOneClicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Holds the listener's arguments, since a lambda cannot assign to local variables.
        Object[] picked = new Object[2];
        ActionSheetDialog.OnSheetItemClickListener listener = (which, tag) -> {
            picked[0] = which;
            picked[1] = tag;
        };

        ActionSheetDialog sheet = new ActionSheetDialog(activity).builder();
        sheet.addSheetItem("Rename", 0, ActionSheetDialog.SheetItemColor.Blue, listener);
        sheet.addSheetItem("Remove", "remove", ActionSheetDialog.SheetItemColor.Red, listener);
        sheet.setCancelable(true);
        sheet.show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> rows = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), rows);
        List<String> texts = new ArrayList<>();
        for (TextView row : rows) {
            texts.add(row.getText().toString());
        }
        // Both items come before the cancel row in layout order, so positions 0 and 1 are the two
        // items.
        assertEquals("Rename", texts.get(0));
        assertEquals("Remove", texts.get(1));
        assertEquals(3, texts.size()); // and the cancel row

        rows.get(1).performClick();
        // The second item reports index 1 and the tag it was added with.
        assertEquals(1, picked[0]);
        assertEquals("remove", picked[1]);
        assertFalse(dialog.isShowing());
    }
}
