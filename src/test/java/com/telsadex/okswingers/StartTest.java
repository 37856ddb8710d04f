/*
 * Checks a cold start. The splash screen, launched with a notification's tipo and timestamp
 * extras, has to pass them on to Activity_Main once its delay ends. With no stored login,
 * Activity_Main then asks for Activity_Login for result with request code 101.
 */
package com.telsadex.okswingers;

import android.content.Intent;

import com.telsadex.okswingers.controllers.Activity_Login;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Activity_Splash;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void splashForwardsItsExtrasToMainWhichAsksForLoginWhenNobodyIsLoggedIn() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("tipo", "like").putExtra("timestamp", 42);
        Activity_Splash splash = launch(Activity_Splash.class, launcher);
        // The splash only moves on after real time has passed, so the test sleeps before waiting
        // for it to finish.
        Thread.sleep(3300);
        waitFor(splash::isFinishing);

        Intent main = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        // The timestamp goes in as an int and comes out as the string "42", so the extras are
        // forwarded as strings.
        assertEquals("42", main.getStringExtra("timestamp"));
        assertEquals("like", main.getStringExtra("tipo"));

        Activity_Main activity = launch(Activity_Main.class, main);
        ShadowActivity.IntentForResult login = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity_Login.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(101, login.requestCode);
    }
}
