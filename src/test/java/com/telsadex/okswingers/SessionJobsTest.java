/*
 * Runs the app's screens under Robolectric against the server that AppTest's login and api calls
 * reach. It covers logging in and its errors, the links, location updates, the store-update
 * prompt, the bottom tabs and menu, logout, a refused token and the lock code. Most tests log in
 * first, launch an activity, act through its views or dialogs, and then check the next started
 * intent, the state Helper stores or the server's answer. Server answers and dialogs arrive later
 * on the main looper, so checks on them go through waitFor rather than asserting at once.
 */
package com.telsadex.okswingers;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telsadex.okswingers.controllers.Activity_Amigos;
import com.telsadex.okswingers.controllers.Activity_Codigo_Bloqueo2;
import com.telsadex.okswingers.controllers.Activity_Editar_Perfil;
import com.telsadex.okswingers.controllers.Activity_Login;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Activity_Usuarios;
import com.telsadex.okswingers.controllers.Fragment_Notificaciones;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Opening the app, logging in and out, the position, the update prompt, the tabs and the lock code. */
public class SessionJobsTest extends AppTest {

    /**
     * Opens a fresh login screen, fills both fields and taps the button; it returns the activity
     * so callers can wait for it to finish or read its dialog.
     */
    private Activity_Login typeLogin(String email, String password) {
        Activity_Login login = launch(Activity_Login.class, new Intent());
        ((EditText) login.findViewById(R.id.tbEmail)).setText(email);
        ((EditText) login.findViewById(R.id.tbPass)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        return login;
    }

    @Test
    public void loginStoresTheUserAndReturnsOk() {
        Activity_Login login = typeLogin("pareja@example.com", "pareja123");
        // The server's answer is delivered later on the main looper, so the test waits for the
        // screen to finish before reading its result code.
        waitFor(login::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertTrue(Helper.isLogin(login));
        Usuario usuario = Helper.LoadUsuario(login);
        // The stored user carries the server's code and name, plus a non-empty token for later
        // calls.
        assertEquals("U1pareja", usuario.getCodigo());
        assertEquals("Ana y Luis", usuario.getUsuario());
        assertFalse(usuario.getToken().isEmpty());
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersAnswers() {
        // An empty email is rejected before any request, so its error dialog is already showing
        // and no wait is needed.
        typeLogin("", "x");
        assertTrue(dialogText().contains(string(R.string.error_emailVacio)));
        // A password of a single space counts as empty, so the field is trimmed before it is
        // checked.
        typeLogin("pareja@example.com", " ");
        assertTrue(dialogText().contains(string(R.string.error_passVacio)));

        // A wrong password must keep the screen open and store no login.
        Activity_Login wrong = typeLogin("pareja@example.com", "nope");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.error_login)));
        assertFalse(wrong.isFinishing());
        assertFalse(Helper.isLogin(wrong));

        // A banned account shows the server's own message, and its positive button opens the
        // site's home page.
        Activity_Login banned = typeLogin("vetado@example.com", "vetado123");
        waitFor(() -> dialogText().contains("Tu cuenta está suspendida."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.app-site.example/", Shadows.shadowOf(banned).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginLinksOpenTheirPagesInTheBrowser() {
        // getNextStartedActivity removes each intent as it returns it, so every click has to be
        // checked before the next one.
        Activity_Login login = launch(Activity_Login.class, new Intent());
        login.findViewById(R.id.btRegistro).performClick();
        assertEquals("http://www.app-site.example/no-tengo-cuenta/", Shadows.shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.btOlvidarContrasena).performClick();
        assertEquals("http://www.app-site.example/?recuperar=1", Shadows.shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.btTerminos).performClick();
        assertEquals("http://www.app-site.example/ajax/legal.php", Shadows.shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLocationFixIsKeptAndSentToTheServer() throws Exception {
        // Location permissions are granted before the main screen starts, so it can follow the
        // position.
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        login("carlos@example.com", "carlos123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        // The condition is already true, so this only gives waitFor one pass before the fix is
        // sent.
        waitFor(() -> true);

        // A fresh GPS fix stamped with the current time, pushed through the shadow
        // LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.3874);
        fix.setLongitude(2.1686);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) main.getSystemService(LOCATION_SERVICE)).simulateLocation(fix);
        // The application keeps the latest fix as its own position.
        waitFor(() -> Aplicacion.getInstance().getMiPosicion().latitude == 41.3874);

        // A second user searches around the same point; U2carlos must show up in the answer and
        // U1pareja must not.
        String other = login("marta@example.com", "marta123").getToken();
        waitFor(() -> {
            try {
                // The position upload may not have reached the server yet, so the query is
                // repeated; an exception only means the test tries again.
                String cerca = api(other, "list-nearby.php?radio=1&all=1&latitud=41.3874&longitud=2.1686", null);
                return cerca.contains("U2carlos") && !cerca.contains("U1pareja");
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static final String LOCATION_SERVICE = android.content.Context.LOCATION_SERVICE;

    @Test
    public void aClosedMainScreenNoLongerFollowsTheLocation() {
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        login("carlos@example.com", "carlos123");
        org.robolectric.android.controller.ActivityController<Activity_Main> main = org.robolectric.Robolectric.buildActivity(Activity_Main.class, new Intent()).setup();
        LocationManager manager = (LocationManager) main.get().getSystemService(LOCATION_SERVICE);
        // The screen is paused, stopped and destroyed before the fix arrives, so the fix must no
        // longer reach the application.
        main.pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.3874);
        fix.setLongitude(2.1686);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).simulateLocation(fix);
        waitFor(() -> true);
        // The stored position must not pick up the new latitude.
        assertFalse(Aplicacion.getInstance().getMiPosicion().latitude == 41.3874);
    }


    @Test
    public void aNewerStoreVersionSendsTheUserToTheStore() {
        // Remote config is supplied through system properties here, and the store version 1.1.16
        // has to compare newer than the app's own version for an update to be required.
        System.setProperty("remoteconfig.actualizar_app", "true");
        System.setProperty("remoteconfig.version_playstore", "1.1.16");
        try {
            // onCreate runs again so the application reads the remote config with these
            // properties.
            Aplicacion.getInstance().onCreate();
            waitFor(() -> Aplicacion.getInstance().getNeedUpdateApplication());
            Activity_Login login = launch(Activity_Login.class, new Intent());
            Intent store = Shadows.shadowOf(login).getNextStartedActivity();
            // The login screen sees the update flag and opens the store page for this package.
            assertEquals("market://details?id=com.telsadex.okswingers", store.getDataString());
        } finally {
            System.clearProperty("remoteconfig.actualizar_app");
            System.clearProperty("remoteconfig.version_playstore");
        }
    }

    @Test
    public void tabsAndMenuOpenTheirScreens() {
        login("pareja@example.com", "pareja123");
        // One stored notification and two stored messages feed the bottom-bar badges.
        com.telsadex.okswingers.models.Notificacion like = new com.telsadex.okswingers.models.Notificacion();
        like.setTipo(com.telsadex.okswingers.models.Notificacion.Tipo.LIKE);
        Helper.saveNotificacion(like);
        for (int id = 1; id <= 2; id++) {
            com.telsadex.okswingers.models.Mensaje mensaje = new com.telsadex.okswingers.models.Mensaje();
            mensaje.setId(id);
            Helper.saveMensaje(mensaje);
        }
        Activity_Main main = launch(Activity_Main.class, new Intent());
        assertEquals(string(R.string.radar), main.getSupportActionBar().getTitle());
        java.util.List<String> badges = new java.util.ArrayList<>();
        // Collects every badge view under the bottom bar in view-tree order and keeps only those
        // with text.
        for (android.view.View badge : viewsWithId(main.getBottomBar(), com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)) {
            if (((TextView) badge).getText().length() > 0) badges.add(((TextView) badge).getText().toString());
        }
        // One badge reads 1 and one reads 2, in that order, matching the one notification and the
        // two messages.
        assertEquals(java.util.Arrays.asList("1", "2"), badges);

        // Tab 3 shows the notifications fragment and changes the action bar title.
        main.getBottomBar().setCurrentItem(3);
        assertTrue(main.getAdapter().getCurrentFragment() instanceof Fragment_Notificaciones);
        assertEquals(string(R.string.notificaciones), main.getSupportActionBar().getTitle());

        // Tab 2 opens a menu dialog instead of a screen, and its list fills in later, so the test
        // waits for all six rows.
        main.getBottomBar().setCurrentItem(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.support.v7.widget.RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        waitFor(() -> menu.getChildCount() == 6);
        assertEquals(string(R.string.usuarios), ((TextView) menu.getChildAt(1).findViewById(R.id.lblTexto)).getText());
        // Row 1, labelled Usuarios, starts Activity_Usuarios.
        menu.getChildAt(1).performClick();
        assertEquals(Activity_Usuarios.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search that returns every view with the given id, the root first and then its
     * children in index order.
     */
    private static java.util.List<android.view.View> viewsWithId(android.view.View view, int id) {
        java.util.List<android.view.View> found = new java.util.ArrayList<>();
        if (view.getId() == id) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) found.addAll(viewsWithId(((android.view.ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    @Test
    public void logoutEndsTheSessionOnBothSides() throws Exception {
        // The token is kept so the server can be asked afterwards whether it still accepts it.
        String token = login("pareja@example.com", "pareja123").getToken();
        Activity_Main main = launch(Activity_Main.class, new Intent());
        main.getBottomBar().setCurrentItem(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.support.v7.widget.RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        waitFor(() -> menu.getChildCount() == 6);
        // Row 5, the last of the six, is logout, which asks for confirmation before acting.
        menu.getChildAt(5).performClick();
        waitFor(() -> dialogText().contains(string(R.string.dialogCerrarSesion)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !Helper.isLogin(main));
        // After logout the main screen asks for login with request code 101.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Activity_Login.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        // The old token is now refused: the API answer starts with the status 401.
        assertTrue(api(token, "friends.php", null).startsWith("401"));
    }

    @Test
    public void aRejectedTokenLogsTheUserOutAndRestartsTheApp() {
        // A token the server refuses, with the login flag set, so the friends screen sends it and
        // gets the auth error.
        Usuario usuario = new Usuario();
        usuario.setToken("caducado");
        Helper.saveUsuario(Aplicacion.getInstance(), usuario);
        Helper.saveLogin(Aplicacion.getInstance(), true);
        Activity_Amigos amigos = launch(Activity_Amigos.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.error_authKey)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Helper.isLogin(amigos));
        Intent restart = Shadows.shadowOf(amigos).getNextStartedActivity();
        // The restart goes to the splash screen with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("com.telsadex.okswingers.controllers.Activity_Splash", restart.getComponent().getClassName());
    }

    @Test
    public void comingBackToTheAppAsksForTheLockCode() {
        login("pareja@example.com", "pareja123");
        Helper.saveCodigoBloqueo(Aplicacion.getInstance(), "1234");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        // With a lock code stored, the main screen opens the lock screen for result with request
        // code 114 as soon as it launches.
        ShadowActivity.IntentForResult lock = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Activity_Codigo_Bloqueo2.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(114, lock.requestCode);

        Activity_Codigo_Bloqueo2 pin = launch(Activity_Codigo_Bloqueo2.class, lock.intent);
        EditText tbPass = pin.findViewById(R.id.tbPass);
        // A wrong four-digit code shows its error without any button press, so the check runs as
        // the text changes.
        tbPass.setText("9999");
        assertEquals(string(R.string.error_codigoErroneo), ((TextView) pin.findViewById(R.id.lblInfo)).getText().toString());
        // Back on the lock screen goes to the home screen instead of into the app.
        pin.onBackPressed();
        assertEquals(Intent.CATEGORY_HOME, Shadows.shadowOf(pin).getNextStartedActivity().getCategories().iterator().next());
        // The right code closes the lock screen and marks the code as entered for the whole
        // application.
        tbPass.setText("1234");
        assertTrue(pin.isFinishing());
        assertTrue(Aplicacion.getInstance().isCodigoIntroducido());
    }

    @Test
    public void anEnrolledFingerprintUnlocksLikeTheRightCode() {
        // Every condition for fingerprint unlock is set before launch: a stored code, the
        // permission, detected hardware, one enrolled finger and a secure keyguard.
        Helper.saveCodigoBloqueo(Aplicacion.getInstance(), "1234");
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = Aplicacion.getInstance().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        Shadows.shadowOf(Aplicacion.getInstance().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        // changeCode false opens the screen to unlock rather than to set a code, and
        // showFingerprint true asks for the fingerprint prompt.
        Activity_Codigo_Bloqueo2 pin = launch(Activity_Codigo_Bloqueo2.class,
                new Intent().putExtra("changeCode", false).putExtra("showFingerprint", true));
        // The prompt shows as a dialog, and authentication is only reported once it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        shadowFingerprints.authenticationSucceeds();
        waitFor(pin::isFinishing);
        assertTrue(Aplicacion.getInstance().isCodigoIntroducido());
    }

    @Test
    public void theLockCodeIsSetFromEditProfileAfterRepeatingIt() {
        login("pareja@example.com", "pareja123");
        Activity_Editar_Perfil editar = launch(Activity_Editar_Perfil.class, new Intent());
        editar.findViewById(R.id.btCodigoBloqueo).performClick();
        // The button leads to the lock screen in its set-code mode.
        Activity_Codigo_Bloqueo2 pin = (Activity_Codigo_Bloqueo2) follow(editar);
        EditText tbPass = pin.findViewById(R.id.tbPass);
        TextView info = pin.findViewById(R.id.lblInfo);

        // The first entry is not stored; the screen asks for it to be repeated.
        tbPass.setText("1111");
        assertEquals(string(R.string.repitaCodigoBloqueo), info.getText().toString());
        // A second entry that differs shows a mismatch and stores nothing.
        tbPass.setText("2222");
        assertEquals(string(R.string.error_codigosNoCoinciden), info.getText().toString());
        assertEquals("", Helper.loadCodigoBloqueo(pin));
        // 1111 matches the first entry, which shows that the mismatch kept the first code instead
        // of starting over; the code is then stored and the screen closes.
        tbPass.setText("1111");
        assertEquals("1111", Helper.loadCodigoBloqueo(pin));
        assertTrue(pin.isFinishing());
    }
}
