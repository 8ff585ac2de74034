package org.valrivik.plugin.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valrivik.platform.android.core.GenericActivity;
import org.valrivik.testing.StandIn;

import static org.junit.Assert.assertTrue;
import static org.valrivik.testing.StandIn.app;
import static org.valrivik.testing.StandIn.texts;
import static org.valrivik.testing.StandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Activity launchHome() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo home = app().getPackageManager().resolveActivity(main, 0);
        main.setClassName(app(), home.activityInfo.name);
        return StandIn.launch(GenericActivity.class, main);
    }

    @Test
    public void homeScreenShowsBannersThenTiles() {
        Activity activity = launchHome();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Campus guide"));
        System.out.println(texts(activity.getWindow().getDecorView()));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Configure app"));
    }
}
