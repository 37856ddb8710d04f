package com.telsadex.okswingers;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telsadex.okswingers.controllers.Activity_Splash;

import org.junit.Test;

/**
 * The app's start on its host (mvn test -Pstart): launches Activity_Splash as a launcher does,
 * lets its timer run and prints each screen it reaches. Given -Demail and -Dpassword of a seed
 * account it logs in on the login screen and prints what the main screen then shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in on " + server.getApiUrl());
        Activity splash = launch(Activity_Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        print(splash);
        Thread.sleep(3200);
        waitFor(splash::isFinishing);
        Activity main = follow(splash);
        print(main);
        Activity login = follow(main);
        if (login == null) return;
        print(login);
        String email = System.getProperty("email"), password = System.getProperty("password");
        if (email == null || password == null) return;
        ((EditText) login.findViewById(R.id.tbEmail)).setText(email);
        ((EditText) login.findViewById(R.id.tbPass)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!login.isFinishing() && System.currentTimeMillis() < end) waitFor(() -> true);
        if (!login.isFinishing()) {
            print(login);
            return;
        }
        returnResult(main, login);
        waitFor(() -> true);
        print(main);
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts.toString().split("\n")) if (!text.isEmpty()) System.out.println("   " + text);
    }
}
