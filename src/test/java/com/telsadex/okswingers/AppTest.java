package com.telsadex.okswingers;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the app's tests: a fresh backend stand-in on loopback for each test, with the app's
 * WS.URL setting pointed at it, and the host's part of running screens (starting the activity an
 * intent names, handing results back, letting the main looper run while the network answers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final int PORT;

    static {
        if (System.getProperty("okswingers.api") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("okswingers.api", "http://127.0.0.1:" + s.getLocalPort() + "/api/v2/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        PORT = Integer.parseInt(System.getProperty("okswingers.api").replaceAll(".*:(\\d+)/.*", "$1"));
    }

    protected Server server;

    @Before
    public void startServer() throws IOException {
        server = Server.start(PORT, new File("stubs/server/seed.json"));
        // The host's media player knows every sound the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    protected static <T extends Activity> T launch(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent);
        controller.setup();
        return controller.get();
    }

    /** Starts the activity that this one asked for, as the host would; null when it asked for none. */
    @SuppressWarnings("unchecked")
    protected static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(clazz, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(parent).getNextStartedActivityForResult();
        ShadowActivity shadowChild = Shadows.shadowOf(child);
        Shadows.shadowOf(parent).receiveResult(started.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    /** The texts that the dialog shown last shows (title, message, buttons). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        StringBuilder texts = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    protected static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the alert dialog shown last. */
    protected static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** The text field of the dialog shown last. */
    protected static android.widget.EditText dialogEdit() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class);
    }

    protected static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands a push message to the app's messaging service on a worker thread, as the push host does. */
    protected static void deliverPush(java.util.Map<String, String> data) throws InterruptedException {
        com.telsadex.okswingers.services.MyFirebaseMessagingService service =
                Robolectric.setupService(com.telsadex.okswingers.services.MyFirebaseMessagingService.class);
        Thread host = new Thread(() -> service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("fcm", data, null)));
        host.start();
        host.join();
        waitFor(() -> true);
    }

    /** Loads the profile and opens it, as the lists do once the block check passes. */
    protected static com.telsadex.okswingers.controllers.Activity_Datos_Usuario openProfile(String codigo, boolean miPerfil) {
        return profile(codigo, miPerfil).get();
    }

    /** Opens the profile as openProfile does, keeping its controller so that it can be left and returned to. */
    protected static ActivityController<com.telsadex.okswingers.controllers.Activity_Datos_Usuario> profile(String codigo, boolean miPerfil) {
        AtomicReference<Object> result = new AtomicReference<>();
        WS.cargarPerfilUsuario(Aplicacion.getInstance(), codigo, result::set);
        waitFor(() -> result.get() != null);
        Aplicacion.getInstance().setUsuarioSeleccionado((Usuario) result.get());
        return Robolectric.buildActivity(com.telsadex.okswingers.controllers.Activity_Datos_Usuario.class, new Intent().putExtra("miPerfil", miPerfil)).setup();
    }

    /** The search field of the screen's toolbar, once its menu is made. */
    protected static android.support.v7.widget.SearchView searchView(Activity activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.actionFiltrar) != null);
        return (android.support.v7.widget.SearchView) toolbar.getMenu().findItem(R.id.actionFiltrar).getActionView();
    }

    /** Asserts that the image button draws its whole image inside its box, padding left out. */
    protected static void assertWholeImage(View view) {
        android.widget.ImageView image = (android.widget.ImageView) view;
        android.graphics.RectF drawn = new android.graphics.RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(drawn);
        int width = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
        int height = image.getHeight() - image.getPaddingTop() - image.getPaddingBottom();
        org.junit.Assert.assertTrue(drawn + " in " + width + "x" + height, width > 0 && drawn.left >= 0 && drawn.top >= 0 && drawn.right <= width && drawn.bottom <= height);
    }

    protected static String string(int id) {
        return Aplicacion.getInstance().getString(id);
    }

    /** Calls the backend directly (GET, or POST with a form body), as another device would. */
    protected static String api(String token, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("okswingers.api") + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", token);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Logs in through WS.login and stores the session as the login screen does. */
    protected static Usuario login(String email, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        WS.login(Aplicacion.getInstance(), email, password, result::set);
        waitFor(() -> result.get() != null);
        Usuario usuario = (Usuario) result.get();
        assertNotNull(usuario.getToken());
        Helper.saveUsuario(Aplicacion.getInstance(), usuario);
        Helper.saveLogin(Aplicacion.getInstance(), true);
        return usuario;
    }
}
