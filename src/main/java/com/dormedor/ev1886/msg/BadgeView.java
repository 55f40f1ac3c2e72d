/*
 * TextView badge that inserts itself into the target's view tree in its constructor, so it is
 * visible as soon as it is created; hide sets it to GONE. The target must already have a parent,
 * and inside a RelativeLayout it needs an id for the alignment rules.
 */
package com.dormedor.ev1886.msg;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 小红点：shown over the top right corner of the target view from the start.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof RelativeLayout) {
			// Aligned to the target inside its own parent, so sibling rules naming it still hold.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_TOP, target.getId());
			lp.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
			parent.addView(this, lp);
		} else {
			// The target is wrapped in a FrameLayout that takes its place and layout params.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetLp = target.getLayoutParams();
			// The target is removed first because a view can have only one parent, and it is about
			// to go into the container.
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, targetLp);
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
