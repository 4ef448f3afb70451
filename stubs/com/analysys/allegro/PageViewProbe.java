/* Stand-in for the app-side probe that instrumented fragments call: it logs what it receives. */
package com.analysys.allegro;

public class PageViewProbe {
    public static void onFragmentResume(Object fragment, boolean autoPage) {
        System.out.println("onResume " + fragment + " autoPage=" + autoPage);
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean visible, boolean autoPage) {
        System.out.println("setUserVisibleHint(" + visible + ") " + fragment + " autoPage=" + autoPage);
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden, boolean autoPage) {
        System.out.println("onHiddenChanged(" + hidden + ") " + fragment + " autoPage=" + autoPage);
    }
}
