/*
 * Host shadow: stands in for the window content that the system hands an accessibility service.
 * Robolectric's nodes have no connection to a window, so finding nodes by view id walks the
 * children added to the node instead of asking the system.
 */
package com.calsarex.purity.host;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public class HostAccessibilityNodeInfo extends ShadowAccessibilityNodeInfo {

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            AccessibilityNodeInfo child = getChild(i);
            if (viewId.equals(child.getViewIdResourceName())) found.add(child);
            HostAccessibilityNodeInfo shadow = Shadow.extract(child);
            found.addAll(shadow.findAccessibilityNodeInfosByViewId(viewId));
        }
        return found;
    }
}
