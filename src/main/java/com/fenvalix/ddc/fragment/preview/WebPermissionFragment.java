/*
 * Builds the preview pages that ask for the accessibility service for web use: one page while the
 * service is off, none once it is on. The page's needsAction checks the service again with a new
 * NoEscapeManager, and action opens the accessibility dialog.
 */
package com.fenvalix.ddc.fragment.preview;

import android.content.Context;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.NoEscapeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebPermissionFragment extends AbstractPreviewFragment implements Serializable {

    @Override
    public List<PreviewPage> getPages(Context c) {

        List<PreviewPage> result = new ArrayList<>();

        NoEscapeManager noEscapeManager = new NoEscapeManager(getActivity());

        if (!noEscapeManager.isAccessibilityEnabled()) {
            // Uses colour e1 in both colour slots and has no animation.
            result.add(new PreviewPage(r(c, R.string.accessibility_service), r(c, R.string.accessibility_web), R.color.e1, R.color.e1, R.drawable.e1, -1) {
                @Override
                public boolean needsAction() {
                    return !new NoEscapeManager(WebPermissionFragment.this.getActivity()).isAccessibilityEnabled();
                }

                @Override
                public void action() {
                    new NoEscapeManager(WebPermissionFragment.this.getActivity()).showAccessibilityDialog(1);
                }
            }.setLayout(R.layout.fragment_preview_page_web_permission) );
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
     * Layout resource of the fragment that hosts this page.
     */
    public int getLayout() {
        return R.layout.fragment_preview_web_permission;
    }

}
