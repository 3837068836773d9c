package com.tellatra.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

    static LevelActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tellatra.level");
        return Robolectric.buildActivity(LevelActivity.class, launcher).setup().get();
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void launcherStartShowsTitleBarDiscBubbleAndReadouts() {
        LevelActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        List<String> texts = texts(root, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Level"));
        assertTrue(texts.toString(), texts.contains("-X:122.3°"));
        assertTrue(texts.toString(), texts.contains("-Y:115.9°"));
        for (int id : new int[] {BaseActivity.ID_4_BTN_BACK, BaseActivity.ID_4_BTN_SHARE,
                BaseActivity.ID_4_BTN_FEEDBACK, BaseActivity.ID_4_BTN_HELP}) {
            assertNotNull(activity.findViewById(id).getBackground());
        }
    }
}
