/*
 * Builds SplashActivity under Robolectric, prints its title and the text of each visible,
 * non-empty text view found by walking its window's view tree, then names the activity it tried to
 * start, if any.
 */
package dalbenex.irongrudge3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start: Android would launch SplashActivity; here Robolectric builds it and
 * this prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        // setup() runs the activity through creation and resume, so any launch made in those steps
        // is already recorded.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + splash.getTitle());
        printTexts(splash.getWindow().getDecorView());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Started: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }

    private static void printTexts(View view) {
        // Returning here also skips the children, so a hidden group hides all its texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
