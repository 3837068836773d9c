/*
 * Drives LevelActivity through Robolectric, launched from the launcher intent, and supplies static
 * helpers that HostedLevelTest and Start reuse. The Level helper adds a shadow accelerometer
 * before the activity resumes and finds the Show view. From the display and bitmap sizes it
 * derives where the bubble rests and how far it can move, so tilt tests can feed synthetic gravity
 * readings and compare both readout texts and bubble positions. Other tests click the toolbar
 * buttons and check the started intents or the help broadcast, the Chinese texts and the
 * resource-name lookup.
 */
package com.tellatra.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {
    /**
     * Gravity in m/s², used to scale each tilt reading, so a flat face-up reading is (0, 0, G).
     */
    static final float G = 9.81f;

    /**
     * Builds the activity from the package's launch intent without starting it, so it receives the
     * same intent a launcher would send.
     */
    static ActivityController<LevelActivity> controller() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tellatra.level");
        return Robolectric.buildActivity(LevelActivity.class, launcher);
    }

    static LevelActivity launch() {
        return controller().setup().get();
    }

    /**
     * Collects the text of every TextView in depth-first order, parent before children, appending
     * to out and returning it. Buttons are TextViews too, so their labels are included.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Depth-first search for the first Show view. A leaf that is not a Show, or a tree without
     * one, gives null, and a null here makes Level's constructor fail when it reads the bitmaps.
     */
    static Show show(View v) {
        if (v instanceof Show) return (Show) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Show found = show(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The plug-in, started standalone or hosted, with an accelerometer and resumed. */
    static class Level {
        final ShadowSensorManager sensors;
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        final Show show;
        /**
         * restX and restY are the bubble's position when the device lies flat, and travel is how
         * many pixels that position can move from rest to the disc edge.
         */
        final float restX, restY;
        final int travel;

        Level(Activity window, Runnable resume) {
            sensors = shadowOf((SensorManager) window.getSystemService(Context.SENSOR_SERVICE));
            // The accelerometer is added before resume runs, so it is already present when the
            // activity registers for readings, and tilt has a listener to reach.
            sensors.addSensor(accelerometer);
            resume.run();
            // Searched from the decor view, which holds the content whether the views were set by
            // the activity itself or by a host.
            show = show(window.getWindow().getDecorView());
            Display display = window.getWindowManager().getDefaultDisplay();
            // Integer halves of the display and the circle: a 480-pixel-wide display and an
            // 80-pixel circle give 240 - 40 = 200.
            restX = display.getWidth() / 2 - show.circle.getWidth() / 2;
            // The rest point sits 12 percent of the display height above center: with an
            // 800-pixel-high display and an 80-pixel circle, 400 - (int)(40 + 96) = 264.
            restY = display.getHeight() / 2 - (int) (show.circle.getHeight() / 2 + display.getHeight() * 0.12);
            // With a 400-pixel disc and an 80-pixel circle, travel is 200 - 40 = 160.
            travel = show.back.getWidth() / 2 - show.circle.getWidth() / 2;
        }

        /** Sends one accelerometer reading of gravity tilted by the given angles, in degrees. */
        void tilt(double xDegrees, double yDegrees, boolean faceUp) {
            // Each axis value is the sine of its angle, so 20 degrees gives about 0.342, a reading
            // of about 3.36 m/s².
            double x = Math.sin(Math.toRadians(xDegrees)), y = Math.sin(Math.toRadians(yDegrees));
            // z takes the rest of unit length and is clamped at zero when both angles are large,
            // since 60 and 60 give 1 - 0.75 - 0.75 < 0. A false faceUp makes z negative, as when
            // the screen faces down.
            float z = (float) Math.sqrt(Math.max(0, 1 - x * x - y * y)) * (faceUp ? G : -G);
            // Delivers one reading to every listener currently registered with the shadow manager,
            // so after pause removes the listener, nothing arrives.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {(float) x * G, (float) y * G, z}).setTimestamp(1).build());
        }
    }

    /**
     * create() alone gives an activity whose sensor manager Level can reach. The rest of the
     * lifecycle runs inside Level once the accelerometer is added.
     */
    static Level standalone(ActivityController<LevelActivity> controller) {
        LevelActivity activity = controller.create().get();
        return new Level(activity, () -> controller.start().postCreate(null).resume().visible());
    }

    @Test
    public void launcherStartShowsTitleBarDiscBubbleAndReadouts() {
        LevelActivity activity = launch();
        List<String> texts = texts(activity.findViewById(android.R.id.content), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Level"));
        // These readouts are what shows before any accelerometer reading, since launch() adds no
        // sensor.
        assertTrue(texts.toString(), texts.contains("-X:122.3°"));
        assertTrue(texts.toString(), texts.contains("-Y:115.9°"));
        for (int id : new int[] {BaseActivity.ID_4_BTN_BACK, BaseActivity.ID_4_BTN_SHARE,
                BaseActivity.ID_4_BTN_FEEDBACK, BaseActivity.ID_4_BTN_HELP}) {
            // Each of the four toolbar buttons must have a background set.
            assertNotNull(activity.findViewById(id).getBackground());
        }
        Show show = show(activity.findViewById(android.R.id.content));
        assertTrue(show.back.getWidth() > show.circle.getWidth());
    }

    @Test
    public void tiltReadingsSetReadoutsAndMoveBubbleUntilPause() {
        ActivityController<LevelActivity> controller = controller();
        Level level = standalone(controller);
        View root = controller.get().findViewById(android.R.id.content);

        level.tilt(0, 0, true);
        assertTrue(texts(root, new ArrayList<>()).containsAll(List.of("X:0.0°", "Y:0.0°")));
        // A flat reading leaves the bubble exactly at rest, so the tolerance is zero.
        assertEquals(level.restX, level.show.position_x, 0);
        assertEquals(level.restY, level.show.position_y, 0);

        level.tilt(20, 0, true);
        assertTrue(texts(root, new ArrayList<>()).containsAll(List.of("X:20.0°", "Y:0.0°")));
        // Tilt maps linearly so that 45 degrees reaches the edge: with travel 160, 20 degrees
        // moves (int)(160 * 20 / 45) = 71 pixels right.
        assertEquals(level.restX + (int) (level.travel * 20f / 45), level.show.position_x, 0);

        controller.pause();
        // Pausing must unregister the activity's sensor listener.
        assertFalse(level.sensors.hasListener(controller.get().mListener));
    }

    @Test
    public void backFinishes() {
        LevelActivity activity = launch();
        activity.findViewById(BaseActivity.ID_4_BTN_BACK).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsSubjectAndText() {
        LevelActivity activity = launch();
        activity.findViewById(BaseActivity.ID_4_BTN_SHARE).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/*", share.getType());
        assertEquals("APP Share", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Very easy to use level tool"));
    }

    @Test
    public void feedbackViewsAddress() {
        LevelActivity activity = launch();
        activity.findViewById(BaseActivity.ID_4_BTN_FEEDBACK).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://en.apps.example/feedback?stype1=feedback_20&stype2=plugin_level",
                feedback.getDataString());
    }

    static Intent helpBroadcast(Activity activity) {
        activity.findViewById(BaseActivity.ID_5_BTN_HELP_BT).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts accumulate on the application for the whole test, so this helper expects the
        // help button to be clicked only once per test.
        assertEquals(1, sent.size());
        assertEquals("tooxbox.action.JUMP_HELP", sent.get(0).getAction());
        return sent.get(0);
    }

    @Test
    public void helpButtonBroadcastsJumpHelp() {
        LevelActivity activity = launch();
        Intent help = helpBroadcast(activity);
        assertEquals("Level", help.getStringExtra("appName"));
        assertTrue(help.getStringExtra("helpText").startsWith("Start the software"));
        assertTrue(help.getStringExtra("appDescribe").startsWith("Very easy"));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The help broadcast carries the display size in pixels.
        assertEquals(display.getWidth(), help.getIntExtra("width", 0));
        assertEquals(display.getHeight(), help.getIntExtra("height", 0));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsChineseTexts() {
        // The zh qualifier selects the Chinese resources, so the title, share subject and help
        // text all switch language.
        LevelActivity activity = launch();
        assertTrue(texts(activity.findViewById(android.R.id.content), new ArrayList<>()).contains("水平仪"));
        activity.findViewById(BaseActivity.ID_4_BTN_SHARE).performClick();
        assertEquals("安卓应用分享", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(helpBroadcast(activity).getStringExtra("helpText").startsWith("打开软件"));
    }

    @Test
    public void resourceIdHelperResolvesNamesAndGivesMinusOneOrNullForUnknown() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, ResourceIdHelper.getResourceId(app, "string", "app_name"));
        assertEquals("Level", ResourceIdHelper.getCustomVarInStringResource(app, "app_name"));
        // An unknown name and an empty type both give -1.
        assertEquals(-1, ResourceIdHelper.getResourceId(app, "string", "no_such_name"));
        assertEquals(-1, ResourceIdHelper.getResourceId(app, "", "app_name"));
        assertNull(ResourceIdHelper.getCustomVarInStringResource(app, "no_such_name"));
    }

    @Test
    public void tiltBeyond45DegreesPinsBubbleToDiscEdge() {
        Level level = standalone(controller());
        level.tilt(60, 0, true);
        // Past 45 degrees the position stops at the disc edge, and the expected values lie 6
        // pixels inside the full travel along x.
        assertEquals(level.restX + level.travel - 6, level.show.position_x, 0);
        level.tilt(-60, 0, true);
        assertEquals(level.restX - level.travel + 6, level.show.position_x, 0);
        level.tilt(0, 60, true);
        // Along y the sign flips, so a positive tilt moves the bubble up. The stop lies about 7
        // pixels inside the travel and is checked to within 1 pixel.
        assertEquals(level.restY - level.travel + 7, level.show.position_y, 1);
        level.tilt(0, -60, true);
        assertEquals(level.restY + level.travel - 7, level.show.position_y, 1);
    }

    @Test
    public void screenFacingDownMirrorsYAnglePast90() {
        ActivityController<LevelActivity> controller = controller();
        Level level = standalone(controller);
        // Facing down, a 30-degree y tilt reads as 180 - 30 = 150, negated like the face-up Y
        // readout.
        level.tilt(0, 30, false);
        assertTrue(texts(controller.get().findViewById(android.R.id.content), new ArrayList<>()).contains("Y:-150.0°"));
    }

    @Test
    public void positionOutsideDiscIsDropped() {
        Level level = standalone(controller());
        level.tilt(20, 0, true);
        float x = level.show.position_x, y = level.show.position_y;
        // Under the linear 45-degree mapping, 40 degrees on both axes asks for about 0.89 of
        // travel along each, which is about 1.26 of travel from center and outside the disc, so
        // the previous position must stay.
        level.tilt(40, 40, true);
        assertEquals(x, level.show.position_x, 0);
        assertEquals(y, level.show.position_y, 0);
    }
}
