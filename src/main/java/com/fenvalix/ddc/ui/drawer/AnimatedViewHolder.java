/*
 * RecyclerView view holder that starts an animation on its item view, ignoring repeat requests
 * within one second.
 */
package com.fenvalix.ddc.ui.drawer;

import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

public class AnimatedViewHolder extends RecyclerView.ViewHolder {
    private long lastAnimationTime = -1L;

    public AnimatedViewHolder(View view) {
        super(view);
    }

    public void startAnimation(Animation animation) {
        // The -1 marker lets the first request always run; later ones wait over 1000 ms.
        if (lastAnimationTime != -1L && (System.currentTimeMillis() - lastAnimationTime <= 1000L)) {
            return;
        }

        this.itemView.startAnimation(animation);
        this.lastAnimationTime = System.currentTimeMillis();
    }
}
