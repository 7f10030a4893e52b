/*
 * Static helpers that run 500 ms property animations on a view: a vertical slide paired with a
 * fade, or a horizontal slide with no fade. Each call builds and starts a fresh AnimatorSet, so
 * nothing here cancels an animation already running on the same view.
 */
package com.renrivia.guguche_pe.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class AnimationUtils {

	/**
	 * 从底部划入、向底部划出效果
	 */
	public static void slideInFromBelow(View aim_View) {
		ViewUtil.measureView(aim_View);
		// The start offset is the view's measured height, read after ViewUtil.measureView; with a
		// height of 200 px the view begins 200 px below its place and fades in as it rises to it.
		ObjectAnimator translate = ObjectAnimator.ofFloat(aim_View,"translationY",aim_View.getMeasuredHeight(),0);
		ObjectAnimator alpha = ObjectAnimator.ofFloat(aim_View,"alpha",0,1);
		AnimatorSet set = new AnimatorSet();
		set.play(translate).with(alpha);
		set.setDuration(500);
		set.start();
	}

	public static void slideOutFromTop(View aim_View){
		ViewUtil.measureView(aim_View);
		ObjectAnimator translate = ObjectAnimator.ofFloat(aim_View,"translationY",0,aim_View.getMeasuredHeight());
		ObjectAnimator alpha = ObjectAnimator.ofFloat(aim_View,"alpha",1,0);
		AnimatorSet set = new AnimatorSet();
		set.play(translate).with(alpha);
		set.setDuration(500);
		set.start();
	}
	/**
	 * 从右侧划入、向右侧划出效果
	 */
	public static void slideInFromRight(Context context,View aim_View, int master_widthDpValue) {
		ViewUtil.measureView(aim_View);
		// The distance is the dp width converted to pixels by DensityUtil.dip2px, so the view
		// starts that far to the right and slides back to its laid-out position without any fade.
		ObjectAnimator translate = ObjectAnimator.ofFloat(aim_View,"translationX",DensityUtil.dip2px(context,master_widthDpValue),0);
		AnimatorSet set = new AnimatorSet();
		set.play(translate);
		set.setDuration(500);
		set.start();
	}

	public static void slideOutFromLeft(Context context,View aim_View, int master_widthDpValue){
		ViewUtil.measureView(aim_View);
		ObjectAnimator translate = ObjectAnimator.ofFloat(aim_View,"translationX",0,DensityUtil.dip2px(context,master_widthDpValue));
		AnimatorSet set = new AnimatorSet();
		set.play(translate);
		set.setDuration(500);
		set.start();
	}
}
