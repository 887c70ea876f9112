package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsarex.purity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {

    private static BlockActivity open(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class);
        if (message != null) intent.putExtra("message", message);
        return Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    }

    /** The screen's views in order: message, subtitle, verse, help button, back button. */
    private static TextView view(BlockActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void showsTheMessageAndVerseAndItsButtonsLeave() {
        BlockActivity activity = open("Este sitio está bloqueado.");
        assertEquals("Este sitio está bloqueado.", view(activity, 0).getText().toString());
        String[] verse = view(activity, 2).getText().toString().split("\n");
        assertEquals(2, verse.length);
        assertTrue(verse[1], verse[1].matches("[0-9 ]*[A-Za-z]+ \\d+:\\d+"));

        assertEquals("Necesito ayuda ahora", view(activity, 3).getText().toString());
        view(activity, 3).performClick();
        Intent panic = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, panic.getAction());
        assertEquals(Uri.parse("com.calsarex.purity:/panico"), panic.getData());
        assertEquals("com.calsarex.purity", panic.getPackage());
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(panic, 0).activityInfo.name);
        assertTrue(activity.isFinishing());

        BlockActivity again = open("Este sitio está bloqueado.");
        assertEquals("Volver", view(again, 4).getText().toString());
        view(again, 4).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutAMessageShowsTheDefaultText() {
        assertEquals("Este contenido está bloqueado.", view(open(null), 0).getText().toString());
    }
}
