/*
 * Runs LevelActivity as a plug-in inside a plain Robolectric Activity that acts as host, calling
 * the plug-in's lifecycle methods directly instead of through an activity controller. The plug-in
 * gets its host through setActivity before onCreate. The shared Level helper from
 * LevelActivityTest then adds an accelerometer to the host's sensor manager before running
 * onResume. Both tests send one tilt reading and look for the readouts among the host's texts. The
 * first test also checks that art copied into the host's files directory is decoded, that the
 * toolbar buttons act on the host, and that onPause removes the sensor listener.
 */
package com.tellatra.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The example of a toolbox host: it unpacks the plug-in's art under its files directory, hands
 * itself to LevelActivity and drives its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedLevelTest {

    @Test
    public void hostedPluginDrawsHostFilesArtReadsTiltAndActsOnHost() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The hosted plug-in looks for its drawables under this path below the host's files
        // directory, and mkdirs creates each missing parent on the way.
        File art = new File(host.getFilesDir(), "level/res/drawable-xhdpi");
        art.mkdirs();
        // The source path is relative to the working directory, so the test expects to run from
        // the module root.
        for (File png : new File("src/main/res/drawable-xhdpi").listFiles()) {
            Files.copy(png.toPath(), new File(art, png.getName()).toPath());
        }

        LevelActivity plugin = new LevelActivity();
        plugin.setActivity(host);
        Bundle start = new Bundle();
        start.putBoolean(BaseActivity.EXTRA_START_FROM_TOOLBOX, true);
        // The extra marks the start as coming from the toolbox, the hosted mode used by both tests
        // here.
        plugin.onCreate(start);
        LevelActivityTest.Level level = new LevelActivityTest.Level(host, plugin::onResume);

        // Read from the copied files: background.png is 400 pixels square and circle.png 80; a
        // missing file would decode to 100 x 100.
        assertEquals(400, level.show.back.getWidth());
        assertEquals(400, level.show.back.getHeight());
        assertEquals(80, level.show.circle.getWidth());

        // A 20-degree tilt about y shows as a Y readout of -20.0, with the sign reversed.
        level.tilt(0, 20, true);
        List<String> texts = LevelActivityTest.texts(host.findViewById(android.R.id.content), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Level", "X:0.0°", "Y:-20.0°")));

        host.findViewById(BaseActivity.ID_4_BTN_SHARE).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(host).getNextStartedActivity().getAction());
        host.findViewById(BaseActivity.ID_4_BTN_BACK).performClick();
        assertTrue(host.isFinishing());

        plugin.onPause();
        // mListener is the listener registered during onResume, and after onPause the shadow
        // manager must no longer hold it.
        assertFalse(level.sensors.hasListener(plugin.mListener));
    }

    /** Real decoding gives null for a file that is not there; the plug-in still starts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hostedPluginStartsAndReadsTiltWithoutItsArt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LevelActivity plugin = new LevelActivity();
        plugin.setActivity(host);
        Bundle start = new Bundle();
        start.putBoolean(BaseActivity.EXTRA_START_FROM_TOOLBOX, true);
        plugin.onCreate(start);
        new LevelActivityTest.Level(host, plugin::onResume).tilt(0, 20, true);
        List<String> texts = LevelActivityTest.texts(host.findViewById(android.R.id.content), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Level", "X:0.0°", "Y:-20.0°")));
    }
}
