/*
 * Keeps a process-wide stack of activities in a static field behind a lazily created singleton, so
 * code can find the top screen or finish every screen. addActivity must run before the other
 * methods because it creates the stack. Finishing an activity does not take it off the stack;
 * removeActivity does that.
 */
package com.renrivia.guguche_pe.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class AppManager {
	private static Stack<Activity> activitystack;
	private static AppManager instance;

	private AppManager() {

	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	// 添加Activity到堆栈
	public void addActivity(Activity activity) {
		if (activitystack == null) {
			activitystack = new Stack<Activity>();
		}
		activitystack.add(activity);
	}

	// 获取当前Activity（堆栈中最后一个压入的）
	public Activity currentActivity() {
		// Stack.lastElement throws NoSuchElementException when the stack is empty.
		Activity activity = activitystack.lastElement();
		return activity;
	}

	// 获取最上层未结束的Activity，即用户所见的界面
	public Activity topActivity() {
		// Scans from the newest entry down and skips entries that are already finishing; returns
		// null if every entry is finishing.
		for (int i = activitystack.size() - 1; i >= 0; i--) {
			if (!activitystack.get(i).isFinishing()) {
				return activitystack.get(i);
			}
		}
		return null;
	}

	// 结束当前Activity（堆栈中最后一个压入的）
	public void finishActivity() {
		Activity activity = activitystack.lastElement();
		finishActivity(activity);
	}

	// 结束指定的Activity
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
	}

	//移除指定的Acitivity
	public void removeActivity(Activity colseActivity){
		// Matches are gathered first and removed afterwards, because removing while the for-each
		// loop walks the stack would throw ConcurrentModificationException.
		List<Activity> removeList = new ArrayList<Activity>();
		for (Activity activity : activitystack) {
			if(activity.equals(colseActivity)){
				removeList.add(activity);
			}
		}
		activitystack.removeAll(removeList);
	}

	public void finishAllActivity(){
		for (Activity activity : activitystack) {
			if(activity!=null){
				activity.finish();
			}
		}
		activitystack.clear();
	}


}
