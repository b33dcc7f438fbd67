package com.torsazo.wear.quickcard;

/**
 * One quick card of the watch: the app and class that draw it, its name, its place (mOrder) and
 * its status (0 shown, 1 hidden, 2 fixed: always shown, in its place). Cards sort by order,
 * the higher order first.
 */
public class QuickCardInfo implements Comparable<QuickCardInfo> {
    public static final int STATUS_SHOWN = 0;
    public static final int STATUS_HIDDEN = 1;
    public static final int STATUS_FIXED = 2;

    public String mPackage;
    public String mClass;
    public String mDisplayName;
    public int mOrder;
    public int mStatus;

    public QuickCardInfo(String packageName, String className, String displayName, int order,
            int status) {
        mPackage = packageName;
        mClass = className;
        mDisplayName = displayName;
        mOrder = order;
        mStatus = status;
    }

    public boolean canChangeOrder() {
        return mStatus != STATUS_FIXED;
    }

    public boolean canChangeVisibility() {
        return mStatus != STATUS_FIXED;
    }

    @Override
    public int compareTo(QuickCardInfo another) {
        return Integer.compare(another.mOrder, mOrder);
    }

    @Override
    public String toString() {
        return "QuickCardInfo{" + mPackage + "/" + mClass + " " + mDisplayName + " order=" + mOrder
                + " status=" + mStatus + "}";
    }
}
