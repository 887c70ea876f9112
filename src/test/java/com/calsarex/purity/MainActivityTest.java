package com.calsarex.purity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calsarex.purity.guard.VitalGuardPlugin;
import com.calsarex.purity.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheBridgeWithVitalGuardThatAnswersStatus() throws Exception {
        MainActivity activity = Page.start();

        assertNotNull(activity.getBridge());
        assertTrue(activity.getBridge().getPlugin("VitalGuard").getInstance() instanceof VitalGuardPlugin);
        JSONObject answer = Page.call(activity, "status", null);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(false, answer.getJSONObject("data").getBoolean("configured"));
    }
}
