/*
 * Starts HomeActivity from the package's launcher intent and checks the empty chime list, the add
 * button and the options menu. It then draws the whole window into a bitmap and writes it as a PNG
 * under target/screens. NATIVE graphics mode makes Robolectric render real pixels, so the saved
 * image shows the screen as drawn. A second test opens a chime's editor in two ways: from an
 * open-chime-settings intent carrying the database id, and from the content intent of the
 * full-screen-intent error notification.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app starts from the launcher intent on the chime list. Also the README's start command:
 * the screen is written to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherOpensTheEmptyChimeList() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.kwad.chime");
        // Null here would mean the manifest has no launcher entry for the package.
        assertNotNull(launcher);
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        HomeActivity activity = controller.get();
        // Idled so that posted work settles before the list and views are read.
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(0, list.getCount());
        // With no chimes saved, the list has no rows and its empty view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_add_chime).isShown());

        Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_about));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/home.png");
        // Creates target/screens relative to the working directory if it is missing; the boolean
        // result is ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that compress wrote image data.
        assertTrue(png.length() > 0);
    }

    @Test
    public void openChimeSettingsIntentsShowTheChimeByIdOrCloudId() {
        Chime chime = new Chime();
        chime.setName("Tea");
        chime.setFirebaseID("cloud-tea");
        // The chime is saved through Utils and the looper idled before it is read back by cloud
        // id, so the copy used below has its database id.
        Utils.saveChime(chime);
        ShadowLooper.idleMainLooper();
        chime = ChimeDBHelper.getInstance(RuntimeEnvironment.getApplication()).getChime("cloud-tea");

        Intent byId = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .setAction(ChimeBroadcastReceiver.ACTION_OPEN_CHIME_SETTINGS).putExtra("_id", chime.getId());
        HomeActivity byIdHome = Robolectric.buildActivity(HomeActivity.class, byId).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Tea", ((EditText) byIdHome.findViewById(R.id.edt_name)).getText().toString());

        // The full-screen-intent error notification names the chime by its cloud id only.
        ChimeBroadcastReceiver.showFullScreenIntentErrorNotification(chime);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The error notification is picked out by its title from whatever else has been posted.
        Notification notification = shadowOf(nm).getAllNotifications().stream().filter(n ->
                byIdHome.getString(R.string.full_screen_intent_denied).equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        // Its content intent is built into a HomeActivity as-is and must open the same chime's
        // editor.
        Intent byCloudId = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, byCloudId).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Tea", ((EditText) home.findViewById(R.id.edt_name)).getText().toString());
    }
}
