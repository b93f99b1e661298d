/*
 * Keeps every tracked activity in one list with the newest at index 0, finishes ranges of them,
 * and passes onActivityResult on to registered callbacks. addActivity and removeActivity are the
 * only methods that change the list. The finish helpers only call finish() and set the transition;
 * entries leave the list only when removeActivity is called. Methods that use the activity list
 * are @Synchronized on this object. The callback list and getActivityList are not synchronized.
 */
package com.zenvivex.yourbox.utils

import android.app.Activity
import android.content.Intent

import java.util.LinkedList

/**
 * 管理 Activity 栈(最新的 Activity 位于位置0), 并把 onActivityResult 分发给已注册的回调.
 */
object ActivityUtil : OnActivityCallback {

    /**
     * addActivity keeps this list free of duplicates and ordered newest first.
     */
    private val mActivityList: LinkedList<Activity> by lazy { LinkedList<Activity>() }

    /**
     * Kept in registration order; addCallback keeps out duplicates.
     */
    private val onActivityCallbacks: ArrayList<OnActivityCallback> by lazy { ArrayList<OnActivityCallback>() }

    /**
     * 获取当前的栈中应有的activity的数组
     */
    fun getActivityList(): LinkedList<Activity> {
        // Returns the live list and not a copy, so changes made through it change the tracked
        // stack.
        return mActivityList
    }

    /**
     * 获取最新的正常存活的activity
     */
    @Synchronized
    fun getTopAliveActivity(): Activity? {
        if (mActivityList.isEmpty()) return null
        // Walks from newest to oldest and skips finishing or destroyed entries; for example, [B
        // finishing, A alive] returns A.
        for (activity in mActivityList) {
            if (isActivityAlive(activity)) {
                return activity
            }
        }
        return null
    }

    @Synchronized
    fun findActivity(clz: Class<*>): Activity? {
        for (activity in mActivityList) {
            // This is an exact class match, so subclasses do not match; the newest matching
            // instance is returned.
            if (activity.javaClass == clz) {
                return activity
            }
        }
        return null
    }

    override
    /*
     * Trigger Activity result events.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every registered callback is called in registration order.
        val iterator = onActivityCallbacks.iterator()
        while (iterator.hasNext()) {
            val callback = iterator.next()
            callback.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Synchronized
    fun finishUntilClass(clz: Class<Activity>, includeTarget: Boolean = false, withoutAnimation: Boolean = false): Boolean {
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()) {
            val currentActivity = iterator.next()
            if (currentActivity.javaClass == clz) {
                if (includeTarget) {
                    finishClass(clz, withoutAnimation)
                }
                return true
            } else {
                // finish() does not remove the entry from mActivityList, so the iterator continues
                // over an unchanged list.
                finishActivity(currentActivity, withoutAnimation)
            }
        }
        return false
    }

    @Synchronized
    fun finishUntilClassWithAnim(clz: Class<Activity>, includeTarget: Boolean = false, enterAnim: Int, exitAnim: Int): Boolean {
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()) {
            val currentActivity = iterator.next()
            if (currentActivity.javaClass == clz) {
                if (includeTarget) {
                    finishClassWithAnim(clz, enterAnim, exitAnim)
                }
                return true
            } else {
                finishActivityWithAnim(currentActivity, enterAnim, exitAnim)
            }
        }
        return false
    }

    /*
     * Close the current Activity until the activity is reached.
     */
    @Synchronized
    fun finishUntilActivity(
        activity: Activity,
        includeTarget: Boolean = false,
        withoutAnimation: Boolean = false
    ): Boolean {
        // Matches by object equality, so with includeTarget only this exact instance is finished,
        // unlike the class variant.
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()) {
            val currentActivity = iterator.next()
            if (currentActivity == activity) {
                if (includeTarget) {
                    finishActivity(activity, withoutAnimation)
                }
                return true
            } else {
                finishActivity(currentActivity, withoutAnimation)
            }
        }
        return false
    }

    @Synchronized
    fun finishUntilActivityWithAnim(activity: Activity, includeTarget: Boolean = false, enterAnim: Int, exitAnim: Int): Boolean {
        val iterator = mActivityList.iterator()
        while (iterator.hasNext()) {
            val currentActivity = iterator.next()
            if (currentActivity == activity) {
                if (includeTarget) {
                    finishActivityWithAnim(activity, enterAnim, exitAnim)
                }
                return true
            } else {
                finishActivityWithAnim(currentActivity, enterAnim, exitAnim)
            }
        }
        return false
    }

    @Synchronized
    fun finishAll(withoutAnimation: Boolean = false) {
        // Entries that are already finishing are finished again, because nothing here checks
        // isActivityAlive.
        for (activity in mActivityList) {
            activity.finish()
            if (withoutAnimation) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    @Synchronized
    fun finishAllWithAnim(enterAnim: Int, exitAnim: Int) {
        for (activity in mActivityList) {
            activity.finish()
            activity.overridePendingTransition(enterAnim, exitAnim)
        }
    }

    /**
     * finish all activity except first one
     */
    @Synchronized
    fun finishAllExceptRoot(withoutAnimation: Boolean = false) {
        // Index 0 is the newest entry and the last one the root, so this keeps the oldest activity
        // and finishes newer ones; for example, [C, B, A] finishes C and B.
        for (i in 0 until mActivityList.size - 1) {
            val activity = mActivityList[i]
            finishActivity(activity, withoutAnimation)
        }
    }

    @Synchronized
    fun finishAllExceptRootWithAnim(enterAnim: Int, exitAnim: Int) {
        for (i in 0 until mActivityList.size - 1) {
            val activity = mActivityList[i]
            finishActivityWithAnim(activity, enterAnim, exitAnim)
        }
    }

    @Synchronized
    fun finishClass(clz: Class<Activity>, withoutAnimation: Boolean = false) {
        for (activity in mActivityList) {
            if (activity.javaClass == clz) {
                activity.finish()
                if (withoutAnimation) {
                    activity.overridePendingTransition(0, 0)
                }
            }
        }
    }

    @Synchronized
    fun finishClassWithAnim(clz: Class<Activity>, enterAnim: Int, exitAnim: Int) {
        for (activity in mActivityList) {
            if (activity.javaClass == clz) {
                activity.finish()
                activity.overridePendingTransition(enterAnim, exitAnim)
            }
        }
    }

    fun addCallback(callback: OnActivityCallback) {
        // The contains check prevents the same callback from being called twice per result.
        if (!onActivityCallbacks.contains(callback)) {
            onActivityCallbacks.add(callback)
        }
    }

    /*
     *  Remove the callback from the collection.
     */
    fun removeCallback(callback: OnActivityCallback) {
        if (onActivityCallbacks.contains(callback)) {
            onActivityCallbacks.remove(callback)
        }
    }

    /**
     * Finish the given [Activity].
     */
    fun finishActivity(activity: Activity, withoutAnimation: Boolean = false) {
        // overridePendingTransition must follow finish() to affect that finish's transition, so
        // the order of these two calls matters.
        activity.finish()
        if (withoutAnimation) {
            activity.overridePendingTransition(0, 0)
        }
    }

    fun finishActivityWithAnim(activity: Activity, enterAnim: Int, exitAnim: Int) {
        activity.finish()
        activity.overridePendingTransition(enterAnim, exitAnim)
    }

    /*
     * Add the current Activity to the collection.
     * When adding, if the Activity is already at the top of the collection,
     * nothing is done. If it is there but not at the top of the collection,
     * it will be removed before adding it to the top.
     */
    @JvmStatic
    @Synchronized
    fun addActivity(activity: Activity) {
        // For example, with [B, A], adding A gives [A, B], and adding B leaves the list unchanged.
        if (mActivityList.contains(activity)) {
            if (mActivityList.first() != activity) {
                mActivityList.remove(activity)
                mActivityList.addFirst(activity)
            }
        } else {
            mActivityList.addFirst(activity)
        }
    }

    /*
     * Remove the current Activity from the set.
     */
    @JvmStatic
    @Synchronized
    fun removeActivity(activity: Activity) {
        // Does nothing if the activity is not tracked.
        mActivityList.remove(activity)
    }

    fun isActivityAlive(activity: Activity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
