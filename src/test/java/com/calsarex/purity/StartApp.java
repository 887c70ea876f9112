/*
 * The README's start: launches MainActivity under Robolectric, its host here, as Android starts
 * the launcher activity, and prints what Capacitor's bridge answers to the page's status call.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
package com.calsarex.purity;

import com.calsarex.purity.host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Page.start();
        System.out.println("VitalGuard registered: " + (activity.getBridge().getPlugin("VitalGuard") != null));
        System.out.println("status -> " + Page.call(activity, "status", null).toString(2));
    }
}
