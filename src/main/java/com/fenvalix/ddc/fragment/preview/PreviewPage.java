/*
 * Holds the data of one preview page for a pager. The main values are fixed at construction, while
 * the layout, the Lottie asset names and the bullet points are set afterwards through chained or
 * plain setters. Hosts read everything through the getters and call adjustLayout on the inflated
 * view and action when the user agrees. The class is Serializable, so any field a subclass adds
 * must be serializable too.
 */
package com.fenvalix.ddc.fragment.preview;

import android.app.Activity;
import android.view.View;

import com.fenvalix.ddc.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of a preview: title, text, top and bottom background colours, an image with its entry
 * animation, optional Lottie assets and up to five bullet points. -1 means no image, no background
 * or no animation. A subclass can add an action that the host runs when the user agrees.
 */
public class PreviewPage implements Serializable {

    private final String title;
    private final String text;
    private final int backgroundResource;
    private final int bottomBackgroundResource;
    private final int imageResource;
    private final int anim;

    /**
     * Always -1 in this class, so getImageBottomResource always reports no bottom image.
     */
    private final int imageBottomResource = -1;

    /**
     * Used unless setLayout replaces it.
     */
    private int pageLayout = R.layout.fragment_preview_page;

    private String lottie;

    private String lottieBackground;

    /**
     * Points keep the order they were added in, and duplicates are kept too.
     */
    private final ArrayList<String> points = new ArrayList<>();

    public PreviewPage(String title, String text, int backgroundResource, int bottomBackgroundResource, int imageResource, int anim) {
        this.title = title;
        this.text = text;
        this.backgroundResource = backgroundResource;
        this.bottomBackgroundResource = bottomBackgroundResource;
        this.imageResource = imageResource;
        this.anim = anim;
    }

    /**
     * Runs when the user agrees on this page. Does nothing by default.
     */
    public void action() {
    }

    /**
     * Always false in this class; a subclass may override it alongside action.
     */
    public boolean needsAction() {
        return false;
    }

    /**
     * Called with the page's view once it is inflated. Does nothing by default.
     */
    public void adjustLayout(Activity activity, View view) {
    }

    /**
     * The layout the page is inflated from, instead of the default page layout.
     */
    public PreviewPage setLayout(int layout) {
        this.pageLayout = layout;
        // Returns this so calls chain, e.g. new PreviewPage(...).setLayout(id).addPoints(a, b).
        return this;
    }

    public PreviewPage addPoints(String... points) {
        // Appends in the order given; a call with no arguments adds nothing.
        Collections.addAll(this.points, points);
        return this;
    }

    public int getPageLayout() {
        return pageLayout;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public int getBottomBackgroundResource() {
        return bottomBackgroundResource;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getImageBottomResource() {
        return imageBottomResource;
    }

    public int getAnim() {
        return anim;
    }

    /**
     * The asset name of the Lottie animation shown over the page, or null.
     */
    public String getLottie() {
        return lottie;
    }

    public void setLottie(String lottie) {
        this.lottie = lottie;
    }

    /**
     * The asset name of the Lottie animation behind the page, or null.
     */
    public String getLottieBackground() {
        return lottieBackground;
    }

    public void setLottieBackground(String lottieBackground) {
        this.lottieBackground = lottieBackground;
    }

    public List<String> getPoints() {
        // This is the live list, not a copy: a caller that changes it changes the page.
        return points;
    }
}
