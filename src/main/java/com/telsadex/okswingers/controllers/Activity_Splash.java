package com.telsadex.okswingers.controllers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.telsadex.okswingers.R;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_Splash extends AppCompatActivity {

    private final String TAG = Activity_Splash.class.getSimpleName();

    private static final long SPLASH_SCREEN_DELAY = 3000;

    private ImageView bg;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and the title bar are set before setContentView, because requesting a window
        // feature after content is set throws.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        bg = (ImageView) findViewById(R.id.imageView2);

        //Cargamos el Intent destino
        final Intent mainIntent = new Intent().setClass(Activity_Splash.this, Activity_Main.class);
        // Every extra, such as one from a notification, is forwarded as a String, so non-string
        // values arrive as their text form.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                mainIntent.putExtra(key, String.valueOf(value));
            }
        }

        //Creamos un nuevo Timer
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Pasados los 3 segundos pasamos a la sig. actividad
                startActivity(mainIntent);
                //Cerramos ésta activity
                finish();
            }
        };
        // The task runs on the Timer's own thread after 3000 ms. It then closes the splash, so
        // Back does not return to it. Leaving the splash first cancels it.
        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

}
