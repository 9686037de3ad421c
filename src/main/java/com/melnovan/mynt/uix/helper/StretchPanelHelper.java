/*
 * Inflates a content view and a stretch view into a StretchPanel, then toggles the stretch view
 * open or closed on click with a 200 ms animation and notifies an optional listener. The enabled
 * flag is checked on each click, so setEnabled can lock the panel without removing click
 * listeners.
 */
package com.melnovan.mynt.uix.helper;

import android.content.Context;
import android.view.View;

import com.melnovan.mynt.uix.view.widget.StretchPanel;

import java.lang.ref.WeakReference;

public class StretchPanelHelper {

    private StretchPanel panel;
    private View contentView;
    private View stretchView;
    private StretchPanelStateChangeListener listener;
    private boolean enabled = true;

    /**
     * Read by getPanel; the panel field also holds a strong reference, so this is not cleared
     * while the helper is reachable.
     */
    protected WeakReference<StretchPanel> panelRef;

    public StretchPanelHelper(Context context, StretchPanel panel, int contentViewResId, int stretchViewResId) {
        this.panel = panel;
        // Inflated with no parent, so the root layout params in the resource are not applied here.
        contentView = View.inflate(context, contentViewResId, null);
        stretchView = View.inflate(context, stretchViewResId, null);
        this.panel.setStretchView(stretchView);
        this.panel.setContentView(contentView);

        panelRef = new WeakReference<StretchPanel>(this.panel);
    }

    public void setStateChangeListener(StretchPanelStateChangeListener listener) {
        this.listener = listener;
    }

    public View getContentView() {
        return contentView;
    }

    public View getStretchView() {
        return stretchView;
    }

    public void attachClickListener(View view) {
        // The content click is reported on every click, even while disabled; onStateChange fires
        // only when the panel toggles, with true for opening.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContentViewClick(view);
            }
            if (isPanelOpen()) {
                if (enabled) {
                    closePanel();
                    if (listener != null) {
                        listener.onStateChange(false);
                    }
                }
            } else {
                if (enabled) {
                    openPanel();
                    if (listener != null) {
                        listener.onStateChange(true);
                    }
                }
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public StretchPanel getPanel() {
        return (panelRef == null ? null : panelRef.get());
    }

    public boolean isPanelOpen() {
        StretchPanel panel = getPanel();
        return ((panel != null) && panel.isStretchViewOpened());
    }

    public void openPanel() {
        StretchPanel panel = getPanel();
        // Opening an open panel, or closing a closed one, does nothing.
        if ((panel != null) && (!panel.isStretchViewOpened())) {
            panel.openStretchView(200L);
        }
    }

    public void closePanel() {
        StretchPanel panel = getPanel();
        if ((panel != null) && (panel.isStretchViewOpened())) {
            panel.closeStretchView(200L);
        }
    }

    public interface StretchPanelStateChangeListener {
        void onContentViewClick(View view);
        void onStateChange(boolean isOpening);
    }
}
