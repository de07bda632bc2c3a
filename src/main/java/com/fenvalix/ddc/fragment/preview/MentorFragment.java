/*
 * Builds the six preview pages that explain the mentor feature. They are a mentee intro, three
 * numbered mentor steps, a fifth mentee step and a closing note titled important. Each page gets
 * two strings, two colour resources, a drawable and an animation, with -1 where a page has no
 * drawable or no animation.
 */
package com.fenvalix.ddc.fragment.preview;

import android.content.Context;

import com.fenvalix.ddc.R;

import java.util.ArrayList;
import java.util.List;

public class MentorFragment extends AbstractPreviewFragment {


    @Override
    public List<PreviewPage> getPages(Context c) {

        List<PreviewPage> result = new ArrayList<>();

        // The page text joins the summary and the description with a blank line between them, and
        // the page has no animation.
        result.add(new PreviewPage("1) " + r(c, R.string.settings_mentee), r(c, R.string.settings_mentor_summary) + "\n\n" + r(c, R.string.settings_mentor_desc), R.color.tint_dark, R.color.tint_dark, R.drawable.m1,  -1));
        
        result.add(new PreviewPage("2) " + r(c, R.string.settings_mentor), r(c, R.string.settings_mentor_step1), R.color.t1a, R.color.t1a, R.drawable.m2, R.anim.scale_max));
        result.add(new PreviewPage("3) " + r(c, R.string.settings_mentor), r(c, R.string.settings_mentor_step2), R.color.t1a, R.color.t1a, R.drawable.m3, R.anim.shake));
        result.add(new PreviewPage("4) " + r(c, R.string.settings_mentor), r(c, R.string.settings_mentor_step3), R.color.t1a, R.color.t1a, R.drawable.m4, R.anim.click));
        result.add(new PreviewPage("5) " + r(c, R.string.settings_mentee), r(c, R.string.settings_mentor_step4),  R.color.tint_dark, R.color.tint_dark, R.drawable.m5, R.anim.rock));

        // The last page has no number, no drawable and no animation.
        result.add(new PreviewPage(r(c, R.string.important), r(c, R.string.settings_mentor_step5), R.color.t2, R.color.t2, -1, -1));

        return result;
    }

    private String r(Context c, int resId) {
        return c.getString(resId);
    }

    /**
     * Formats args into the string resource.
     */
    private String r(Context c, int resId, Object... args) {
        return c.getString(resId, args);
    }

    /**
     * Layout resource of the fragment that hosts these pages.
     */
    public int getLayout() {
        return R.layout.fragment_preview;
    }
}
