/*
 * Builds one preview page for each no-escape permission that is still off when the pages are
 * built, in this order: usage-stats access, accessibility service, device admin, notification
 * listener. Each page's needsAction checks its permission again with a new NoEscapeManager, so it
 * reports the current state rather than the state at build time. Each page's action opens the
 * matching dialog. If every permission is already on, the list is empty.
 */
package com.fenvalix.ddc.fragment.preview;

import android.content.Context;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.NoEscapeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoEscapeFragment extends AbstractPreviewFragment implements Serializable {

    @Override
    public List<PreviewPage> getPages(Context c) {

        List<PreviewPage> result = new ArrayList<>();

        // Counts the pages added so far, and a page gets slide_up_slow once run exceeds 1. With
        // usage access on and the other three off, run becomes 1, 2, 3: the accessibility page has
        // no animation and the other two slide up.
        int run = 0;

        NoEscapeManager noEscapeManager = new NoEscapeManager(getActivity());

        if (!noEscapeManager.isAppStatEnabled()) {
            // Always the first page when present, so it never animates.
            result.add(new PreviewPage(r(c, R.string.appstat_service), r(c, R.string.appstat_service_justification_2), R.color.tint_dark, R.color.e0, R.drawable.e1,  -1) {
                // Returns true while usage-stats access is off.
                public boolean needsAction() {
                    return !new NoEscapeManager(NoEscapeFragment.this.getActivity()).isAppStatEnabled();
                }

                @Override
                public void action() {
                    new NoEscapeManager(NoEscapeFragment.this.getActivity()).showAppStatDialog(1);
                }
            }.setLayout(R.layout.fragment_preview_page_no_escape));
            // Incremented after adding, unlike the later blocks, but still before the next check,
            // so the count comes out the same.
            run++;
        }

        if (!noEscapeManager.isAccessibilityEnabled()) {
            run++;
            result.add(new PreviewPage(r(c, R.string.accessibility_service), r(c, R.string.accessibility_hide_power_off), R.color.tint_dark, R.color.e1, R.drawable.e1,  run > 1 ? R.anim.slide_up_slow: -1 ) {
                public boolean needsAction() {
                    return !new NoEscapeManager(NoEscapeFragment.this.getActivity()).isAccessibilityEnabled();
                }

                @Override
                public void action() {
                    new NoEscapeManager(NoEscapeFragment.this.getActivity()).showAccessibilityDialog(1);
                }
            }.setLayout(R.layout.fragment_preview_page_no_escape));
        }

        if (!noEscapeManager.isDeviceAdminEnabled()) {
            run++;
            result.add(new PreviewPage(r(c, R.string.device_admin), r(c, R.string.no_escape_justification), R.color.tint_dark, R.color.e2, R.drawable.e1,  run > 1 ? R.anim.slide_up_slow : -1) {
                public boolean needsAction() {
                    return !new NoEscapeManager(NoEscapeFragment.this.getActivity()).isDeviceAdminEnabled();
                }

                @Override
                public void action() {
                    new NoEscapeManager(NoEscapeFragment.this.getActivity()).showDeviceAdminDialog(1);
                }
            }.setLayout(R.layout.fragment_preview_page_no_escape));
        }

        if (!noEscapeManager.isNotificationListenerEnabled()) {
            run++;
            result.add(new PreviewPage(r(c, R.string.notification_listener), r(c, R.string.notification_service_justification_2), R.color.tint_dark, R.color.e3, R.drawable.e1,  run > 1 ? R.anim.slide_up_slow: -1) {
                public boolean needsAction() {
                    return !new NoEscapeManager(NoEscapeFragment.this.getActivity()).isNotificationListenerEnabled();
                }

                @Override
                public void action() {
                    new NoEscapeManager(NoEscapeFragment.this.getActivity()).showNotificationListenerDialog(1);
                }
            }.setLayout(R.layout.fragment_preview_page_no_escape));
        }

        return result;
    }

    private String r(Context c, int resId) {
        return c.getString(resId);
    }

    private String r(Context c, int resId, Object... args) {
        return c.getString(resId, args);
    }

    /**
     * Layout resource of the fragment that hosts these pages.
     */
    public int getLayout() {
        return R.layout.fragment_preview_no_escape;
    }
}
