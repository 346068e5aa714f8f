/*
 * Tests CountDownTimerButton with original text "OK" and countdown text "Cancel", both taken from
 * Android's string resources. The paused main looper is advanced by virtual seconds instead of
 * real waiting. Every listener call adds the view it receives to timeUps, so the tests can count
 * the calls and check which view was passed.
 */
package com.sollario.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerButtonTest {
    private final List<View> timeUps = new ArrayList<>();
    private final CountDownTimerButton button = new CountDownTimerButton(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.originalText, "@android:string/ok")
                    .addAttribute(R.attr.countDownText, "@android:string/cancel")
                    .addAttribute(R.attr.defaultCountDownSecs, "2")
                    .build());

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countsDownOnceThenRestoresTextAndCallsListener() {
        assertTrue(button.startTimer(timeUps::add, 2));
        waitSeconds(1);
        assertEquals("Cancel", button.getText().toString());
        // While a countdown runs, a second start is refused. After the 2 s expire, the text is
        // restored, the listener has been called once with the button, and a new start succeeds.
        assertFalse(button.startTimer(timeUps::add, 2));

        waitSeconds(2);
        assertEquals("OK", button.getText().toString());
        assertEquals(List.of(button), timeUps);
        assertTrue(button.startTimer(timeUps::add, 2));
    }

    @Test
    public void cancelRestoresTextWithoutListener() {
        button.startTimer(timeUps::add, 2);
        button.cancelTimer();
        // Waiting past the 2 s timer shows that cancelTimer also stops the listener from firing
        // later.
        waitSeconds(3);

        assertEquals("OK", button.getText().toString());
        assertTrue(timeUps.isEmpty());
    }
}
