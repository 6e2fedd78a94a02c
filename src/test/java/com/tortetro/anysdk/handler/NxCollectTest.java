package com.tortetro.anysdk.handler;

import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NxCollectTest {

    private static List<String> events() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NxAppsFlyer")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void oneTimeEventsGoOnceAndTheOthersEveryTime() throws Exception {
        Activity activity = launch();
        login(activity, "plover_7702", "sid7");
        NxCollect collect = NxCollect.getInstance();
        collect.CollectRoleLevelUp(activity, 2);
        collect.CollectRoleLevelUp(activity, 3);
        collect.CollectRoleLevelUp(activity, 20);
        collect.CollectRoleLevelUp(activity, 21);
        collect.CollectRoleVipLevelUp(activity, 0);
        collect.CollectRoleVipLevelUp(activity, 1);
        collect.CollectRoleVipLevelUp(activity, 2);
        collect.CollectGameRegistered(activity);
        collect.CollectGameRegistered(activity);
        collect.CollectGameLogin(activity);
        collect.CollectGameLogin(activity);
        collect.CollectGameRevenue(activity, 0.99f, "USD");
        assertEquals(List.of("tutorial completion", "level 21", "vip user", "registration plover_7702",
                "login", "login", "purchase 0.99 USD"), events());
    }
}
