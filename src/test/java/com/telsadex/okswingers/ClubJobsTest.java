/*
 * Drives the club, event and QR screens end to end under Robolectric, against the server that
 * AppTest runs, and mixes UI steps with direct api calls that set up or check what the server
 * holds. Each test logs in first. When a test logs in more than once, the screens act as the last
 * account, while the earlier tokens still work for api calls made as the other accounts. openClub
 * and openEvent go from a two-row list to the first row's detail screen. frame builds camera
 * preview bytes so the scanner can be given a QR code without a real camera.
 */
package com.telsadex.okswingers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telsadex.okswingers.controllers.Activity_Clubs;
import com.telsadex.okswingers.controllers.Activity_Datos_Club;
import com.telsadex.okswingers.controllers.Activity_Datos_Usuario;
import com.telsadex.okswingers.controllers.Activity_Evento;
import com.telsadex.okswingers.controllers.Activity_Eventos;
import com.telsadex.okswingers.controllers.Activity_Listado_Usuarios_Estaditicas;
import com.telsadex.okswingers.controllers.Activity_QR;
import com.telsadex.okswingers.controllers.Activity_ValidacionQR;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Clubs, events, and verifying each other by QR code. */
public class ClubJobsTest extends AppTest {

    /**
     * Waits for exactly two rows and checks that the first is the expected club. It clicks that
     * row and checks the club code the click stored in the Aplicacion singleton. The cast on
     * return relies on the click having started the club detail screen.
     */
    private Activity_Datos_Club openClub() {
        Activity_Clubs clubs = launch(Activity_Clubs.class, new Intent());
        RecyclerView lv = clubs.findViewById(R.id.lv);
        // The list fills asynchronously, so the rows are polled until they appear rather than read
        // right after launch.
        waitFor(() -> lv.getChildCount() == 2);
        assertEquals("Club Luna", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());
        lv.getChildAt(0).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow can still consume it
        // afterwards.
        waitFor(() -> Shadows.shadowOf(clubs).peekNextStartedActivity() != null);
        assertEquals("C1luna", Aplicacion.getInstance().getClubSeleccionado().getCodigo());
        return (Activity_Datos_Club) follow(clubs);
    }

    @Test
    public void typingPartOfAClubsNameListsOnlyThatClub() {
        // The search matches without regard to case: "SOL" and "sol" both narrow the two clubs to
        // the one row. A query with no match shows lyEmpty, and an empty query brings back both
        // rows with the list visible again.
        login("pareja@example.com", "pareja123");
        Activity_Clubs clubs = launch(Activity_Clubs.class, new Intent());
        RecyclerView lv = clubs.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 2);
        android.support.v7.widget.SearchView search = searchView(clubs);

        search.setQuery("SOL", false);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Club Sol", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());
        search.setQuery("zz", false);
        assertEquals(android.view.View.VISIBLE, clubs.findViewById(R.id.lyEmpty).getVisibility());
        search.setQuery("", false);
        waitFor(() -> lv.getChildCount() == 2 && lv.getVisibility() == android.view.View.VISIBLE);

        search.setQuery("sol", false);
        waitFor(() -> lv.getChildCount() == 1);
        lv.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(clubs).peekNextStartedActivity() != null);
        // The club chosen from a filtered list must still be the one under the tap, not the row at
        // that position in the unfiltered list.
        assertEquals("C2sol", Aplicacion.getInstance().getClubSeleccionado().getCodigo());
    }

    /**
     * The same path as openClub but for events. It makes no check on the row's content, and the
     * cast again relies on the click having opened the event detail screen.
     */
    private Activity_Evento openEvent() {
        Activity_Eventos eventos = launch(Activity_Eventos.class, new Intent());
        RecyclerView lv = eventos.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 2);
        lv.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(eventos).peekNextStartedActivity() != null);
        return (Activity_Evento) follow(eventos);
    }

    @Test
    public void aClubFromTheListShowsItsInfoAndItsPlace() {
        login("pareja@example.com", "pareja123");
        Activity_Datos_Club club = openClub();
        assertEquals("Club Luna", ((TextView) club.findViewById(R.id.lblNombre)).getText().toString());
        // The info list is looked up inside the condition because it may not exist yet when the
        // poll begins.
        waitFor(() -> {
            RecyclerView info = club.findViewById(R.id.lv);
            return info != null && info.getChildCount() == 3;
        });
        RecyclerView info = club.findViewById(R.id.lv);
        // Row 1 of the three info rows must carry the "Horario" title.
        assertEquals("Horario", ((TextView) info.getChildAt(1).findViewById(R.id.lblTitulo)).getText().toString());

        ((android.support.v4.view.ViewPager) club.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the ViewPager holds the map. Its container counts as ready once it has exactly
        // one child, the view that is then clicked.
        waitFor(() -> club.findViewById(R.id.map) != null && ((android.view.ViewGroup) club.findViewById(R.id.map)).getChildCount() == 1);
        waitFor(() -> true);
        ((android.view.ViewGroup) club.findViewById(R.id.map)).getChildAt(0).performClick();
        Intent geo = Shadows.shadowOf(club).getNextStartedActivity();
        // Only the coordinate prefix of the geo URI is pinned, so the query part may hold any
        // label.
        assertTrue(geo.getDataString().startsWith("geo:40.424,-3.71?q="));
    }

    @Test
    public void followingAClubCountsAndUnfollowingAsksFirst() throws Exception {
        String token = login("pareja@example.com", "pareja123").getToken();
        Activity_Datos_Club club = openClub();
        TextView seguidores = club.findViewById(R.id.lblSeguidores);
        TextView boton = club.findViewById(R.id.btSolicitarAmistad);
        // The count starts at 0 and the follow is confirmed three ways: the label, the button text
        // and the server's follower list.
        assertEquals("0", seguidores.getText().toString());
        boton.performClick();
        waitFor(() -> seguidores.getText().toString().equals("1"));
        assertEquals(string(R.string.siguiendo), boton.getText().toString());
        assertTrue(api(token, "followers-club.php?codigo=C1luna", null).contains("U1pareja"));

        // A second tap does not unfollow at once; it asks through a dialog first, and only the
        // positive button brings the count back to 0.
        boton.performClick();
        assertTrue(dialogText().contains(string(R.string.dejarDeSeguir)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> seguidores.getText().toString().equals("0"));
        assertEquals(string(R.string.seguir), boton.getText().toString());
    }

    @Test
    public void aClubsFollowersAndEventsOpenTheirLists() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        // A second account follows the club through the api, so the followers screen has exactly
        // one row to show.
        api(carlos, "follow.php", "codigo=C1luna");
        login("pareja@example.com", "pareja123");
        Activity_Datos_Club club = openClub();
        club.findViewById(R.id.lySeguidores).performClick();
        Intent seguidores = Shadows.shadowOf(club).getNextStartedActivity();
        assertEquals(Activity_Listado_Usuarios_Estaditicas.class.getName(), seguidores.getComponent().getClassName());
        // The followers screen is told which list to load by the "tipo" extra; the test launches
        // it by hand from the captured intent.
        assertEquals("followers", seguidores.getStringExtra("tipo"));
        Activity_Listado_Usuarios_Estaditicas lista = launch(Activity_Listado_Usuarios_Estaditicas.class, seguidores);
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);

        club.findViewById(R.id.lyEventos).performClick();
        Activity_Eventos eventos = (Activity_Eventos) follow(club);
        // The events screen opened from a club takes a title built from the eventosDe format and
        // the club name, and lists that club's two events.
        assertEquals(String.format(string(R.string.eventosDe), "Club Luna"), eventos.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) eventos.findViewById(R.id.lv)).getAdapter().getItemCount());
    }

    @Test
    public void blockingAClubBlocksThatClub() throws Exception {
        String token = login("pareja@example.com", "pareja123").getToken();
        Activity_Datos_Club club = openClub();
        Shadows.shadowOf(club).clickMenuItem(R.id.actionBloquear);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains(string(R.string.bloquearOK)));
        // After blocking, the server lists the club among the blocked items and leaves it out of
        // the clubs listing.
        assertTrue(api(token, "blocked.php", null).contains("C1luna"));
        assertFalse(api(token, "clubs.php", null).contains("C1luna"));
    }

    @Test
    public void anEventFromTheListOpensWithItsDetails() {
        login("pareja@example.com", "pareja123");
        Activity_Evento evento = openEvent();
        assertEquals("Fiesta de primavera", ((TextView) evento.findViewById(R.id.lblTitulo)).getText().toString());
        // The place line joins the club name with the address into one comma-separated string.
        assertEquals("Club Luna, Calle Mayor 1, Madrid", ((TextView) evento.findViewById(R.id.lblLocalizacion)).getText().toString());
        assertEquals("3", ((TextView) evento.findViewById(R.id.lblInvitados)).getText().toString());
    }

    @Test
    public void answeringYesCountsMeAndOffersTheCalendar() throws Exception {
        String token = login("pareja@example.com", "pareja123").getToken();
        // Calendar permissions are granted up front so that answering yes can reach the
        // add-to-calendar dialog.
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        Activity_Evento evento = openEvent();
        evento.findViewById(R.id.fabSi).performClick();
        waitFor(() -> ((TextView) evento.findViewById(R.id.lblSi)).getText().toString().equals("1"));
        // After one yes, the yes counter reads 1 and the invited count goes from the 3 seen in the
        // event details to 2. The server records the answer as "si".
        assertEquals("2", ((TextView) evento.findViewById(R.id.lblInvitados)).getText().toString());
        assertTrue(api(token, "event.php?codigo=E1fiesta", null).contains("\"respondido\":\"si\""));

        assertTrue(dialogText().contains(string(R.string.dialogAgregarEvento)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog must start an ACTION_INSERT intent whose title extra is the event's
        // title.
        waitFor(() -> Shadows.shadowOf(evento).peekNextStartedActivity() != null);
        Intent calendario = Shadows.shadowOf(evento).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendario.getAction());
        assertEquals("Fiesta de primavera", calendario.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void aCounterOfAnEventOpensWhoAttends() throws Exception {
        String marta = login("marta@example.com", "marta123").getToken();
        // Another account answers yes through the api first, so the yes list holds exactly that
        // one attendee.
        api(marta, "response-event.php?codigo=E1fiesta&respuesta=si", null);
        login("pareja@example.com", "pareja123");
        Activity_Evento evento = openEvent();
        evento.findViewById(R.id.lySi).performClick();
        waitFor(() -> Shadows.shadowOf(evento).peekNextStartedActivity() != null);
        Intent listado = Shadows.shadowOf(evento).getNextStartedActivity();
        assertEquals("si", listado.getStringExtra("tipo"));
        Activity_Listado_Usuarios_Estaditicas lista = launch(Activity_Listado_Usuarios_Estaditicas.class, listado);
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Marta", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());
    }

    @Test
    public void theEventMapOpensTheMapsAppAndTheDescriptionExpands() {
        login("pareja@example.com", "pareja123");
        Activity_Evento evento = openEvent();
        waitFor(() -> true);
        evento.findViewById(R.id.map).performClick();
        assertTrue(Shadows.shadowOf(evento).getNextStartedActivity().getDataString().startsWith("geo:40.424,-3.71"));

        TextView descripcion = evento.findViewById(R.id.lblDescripcion);
        // The long description is cut off with the verMas marker. Clicking the TextViewReadMore
        // span on the text, as a tap on the link would, swaps the marker for verMenos.
        waitFor(() -> descripcion.getText().toString().endsWith(string(R.string.verMas)));
        android.text.Spanned texto = (android.text.Spanned) descripcion.getText();
        texto.getSpans(0, texto.length(), com.telsadex.okswingers.views.TextViewReadMore.class)[0].onClick(descripcion);
        waitFor(() -> descripcion.getText().toString().endsWith(string(R.string.verMenos)));
    }

    @Test
    public void myQrCodeIsShownAndRenewed() throws Exception {
        login("pareja@example.com", "pareja123");
        java.util.TimeZone zona = java.util.TimeZone.getDefault();
        // The default zone is set to one with a half-hour offset from UTC, and the countdown must
        // still read about two minutes ("01:5x" or "02:00"). The finally block restores the
        // previous default so later tests keep it.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Activity_QR qr = launch(Activity_QR.class, new Intent());
            // Advances the main looper's clock by two seconds so the first code request and the
            // countdown timer can run.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ImageView imagen = qr.findViewById(R.id.imgQR);
            waitFor(() -> imagen.getDrawable() instanceof BitmapDrawable);
            TextView tiempo = qr.findViewById(R.id.lblTiempo);
            waitFor(() -> tiempo.getText().toString().startsWith("01:5") || tiempo.getText().toString().startsWith("02:00"));
            assertNotNull(((BitmapDrawable) imagen.getDrawable()).getBitmap());
        } finally {
            java.util.TimeZone.setDefault(zona);
        }

        // Leaving before the first code is asked for drops that request.
        org.robolectric.android.controller.ActivityController<Activity_QR> dejada = org.robolectric.Robolectric.buildActivity(Activity_QR.class, new Intent()).setup();
        TextView tiempo = dejada.get().findViewById(R.id.lblTiempo);
        dejada.pause().stop().destroy();
        // idleFor moves the looper's clock past any pending timer, while the real sleep gives a
        // background request time to come back. The empty label then shows that nothing filled it
        // in after destroy.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals("", tiempo.getText().toString());
    }

    @Test
    public void scanningAnotherUsersCodeVerifiesThem() throws Exception {
        // The second login makes its account the one on screen. The first token is then used to
        // fetch codes as the other account, whose code gets scanned.
        String carlos = login("carlos@example.com", "carlos123").getToken();
        String pareja = login("pareja@example.com", "pareja123").getToken();
        Activity_QR qr = launch(Activity_QR.class, new Intent());
        qr.findViewById(R.id.btValidar).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult escanear = Shadows.shadowOf(qr).getNextStartedActivityForResult();
        // The scanner must be started for result with this exact request code, because the same
        // intent is used later to hand the result back.
        assertEquals(115, escanear.requestCode);
        Activity_ValidacionQR scanner = launch(Activity_ValidacionQR.class, escanear.intent);
        // The camera preview is the first child of the content view. Firing surfaceCreated on each
        // registered callback lets the scanner set up its camera as if the surface had appeared.
        SurfaceView preview = (SurfaceView) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = Camera.open();
        // The frame is built at the camera's preview size so the scanner reads it with the width
        // and height it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // zxing does not read every code it draws: like a user, the host shows the next code the
        // other phone renews until one is read.
        String codigo = null;
        // At most six codes are tried, and the loop stops as soon as a read makes the scanner
        // finish. The last code sent is kept so it can be compared with the one the scanner
        // returns.
        for (int intento = 0; intento < 6 && !scanner.isFinishing(); intento++) {
            // api answers begin with a status code and a separator, so dropping the first four
            // characters leaves just the code text.
            codigo = api(carlos, "qr.php?", null).substring(4);
            scanner.onPreviewFrame(frame(codigo, size.width, size.height), camera);
        }
        assertTrue(scanner.isFinishing());
        Intent resultado = Shadows.shadowOf(scanner).getResultIntent();
        assertEquals(codigo, resultado.getStringExtra("code"));

        // Feeding the scan result back must end in the verificarCompletado dialog. Confirming it
        // opens that user's profile and records one app verification on the server.
        Shadows.shadowOf(qr).receiveResult(escanear.intent, android.app.Activity.RESULT_OK, resultado);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.verificarCompletado)));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> Shadows.shadowOf(qr).peekNextStartedActivityForResult() != null);
        assertEquals(Activity_Datos_Usuario.class.getName(), Shadows.shadowOf(qr).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("U2carlos", Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());
        assertTrue(api(pareja, "user.php?codigo=U2carlos", null).contains("\"total_verificaciones_app\":1"));

        // Delivering the same result a second time must bring up the literal already-verified
        // message instead of counting a second verification.
        Shadows.shadowOf(qr).receiveResult(escanear.intent, android.app.Activity.RESULT_OK, resultado);
        waitFor(() -> dialogText().contains("Ya has verificado a este usuario"));
    }

    @Test
    public void theOwnerOfACodeIsToldWhoScannedIt() throws Exception {
        // The last login decides the account on screen, so the device shows the code owner while
        // the other token does the verifying.
        String pareja = login("pareja@example.com", "pareja123").getToken();
        String carlos = login("carlos@example.com", "carlos123").getToken();
        Activity_QR qr = launch(Activity_QR.class, new Intent());
        String codigo = api(carlos, "qr.php?", null).substring(4);
        api(pareja, "verify-qr.php?", "json=" + java.net.URLEncoder.encode(codigo, "UTF-8"));
        // Only the first push queued for the code owner is delivered. The dialog must name the
        // verifier by that account's display name.
        deliverPush(server.getPushes("U2carlos").get(0));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && dialogText().contains(String.format(string(R.string.usuarioTeHaVerificado), "Ana y Luis")));
    }

    /** A camera preview frame (NV21) showing the text as a QR code on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn as a square 20 pixels smaller than the short side and centred. For
        // example, at 640x480 the side is 460, the buffer holds 640*480*3/2 = 460800 bytes, and
        // the square starts at left 90, top 10.
        int side = Math.min(width, height) - 20;
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side, null);
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte starts at 255, so the luma plane is white. Only the first width*height bytes
        // (the Y plane of NV21) are then written, and the chroma bytes after it stay at 255.
        java.util.Arrays.fill(frame, (byte) 255);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // A set module in the matrix becomes a black luma pixel, placed at row top+y and
                // column left+x of the Y plane.
                if (matrix.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }
}
