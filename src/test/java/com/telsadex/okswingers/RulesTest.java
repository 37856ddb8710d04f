/*
 * Checks Helper's standalone rules (comparing versions, formatting distances, counting days) and
 * the state it keeps: the stored user, login flag and lock code, the stored messages and
 * notifications, and the lock-code flag that the main screen resets. Each test writes through
 * Helper and reads back through Helper's own load methods, so a write and its matching load must
 * agree on what is stored. The last test also logs in through AppTest and builds Activity_Main
 * with Robolectric, so it can check what the main screen does on pause.
 */
package com.telsadex.okswingers;

import android.content.Intent;

import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: versions, distances, days, the stored session and the stored lists. */
public class RulesTest extends AppTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // 1.1.15 beats 1.1.9 because the third parts compare as numbers (15 > 9); compared as
        // text, "15" would sort before "9".
        assertTrue(Helper.versionCompare("1.1.15", "1.1.9") > 0);
        // The second parts decide before the third: 1 < 2, so the longer version still comes out
        // lower.
        assertTrue(Helper.versionCompare("1.1.15", "1.2") < 0);
        // A trailing .0 makes no difference, so the two versions compare equal.
        assertEquals(0, Helper.versionCompare("1.1", "1.1.0"));
    }

    @Test
    public void distancesAreMetresBelowAKilometreAndKilometresWithTenthsAbove() {
        // The input is in kilometres; below one kilometre it is given in metres, so 0.5 becomes
        // "500" with the unit "m".
        assertEquals(Arrays.asList("500", "m"), Helper.obtenerDistanciaReal(0.5));
        // Above one kilometre the result holds whole kilometres and tenths as separate entries;
        // 2.46 rounds to 2.5 rather than being cut to 2.4.
        assertEquals(Arrays.asList("2", "5", "km"), Helper.obtenerDistanciaReal(2.46));
        // A whole number of kilometres gives no tenths entry, so the list has two elements instead
        // of three.
        assertEquals(Arrays.asList("12", "km"), Helper.obtenerDistanciaReal(12.0));
    }

    @Test
    public void daysAreCountedFromTheItemsDateToToday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Yesterday is taken from the current calendar, so the dates hold on any day the test
        // runs.
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DATE, -1);
        String hoy = format.format(Calendar.getInstance().getTime());
        // The same date on both sides gives 0.
        assertEquals(0, Helper.DifferenceDays(hoy, hoy, format));
        // The first argument is the item's date and the second is today, so an earlier item date
        // gives a positive count.
        assertEquals(1, Helper.DifferenceDays(format.format(ayer.getTime()), hoy, format));
        // Swapping the arguments gives -1, so the result is signed and not an absolute difference.
        assertEquals(-1, Helper.DifferenceDays(hoy, format.format(ayer.getTime()), format));
    }

    @Test
    public void theSessionIsKeptUntilLogout() {
        Usuario usuario = new Usuario();
        usuario.setToken("t1");
        usuario.setCodigo("U1pareja");
        usuario.setUsuario("Ana y Luis");
        usuario.setAdmin(true);
        // The user, the login flag and a lock code are all stored, so the logout below has all
        // three to clear.
        Helper.saveUsuario(Aplicacion.getInstance(), usuario);
        Helper.saveLogin(Aplicacion.getInstance(), true);
        Helper.saveCodigoBloqueo(Aplicacion.getInstance(), "1234");

        // Reading back through LoadUsuario shows that the token, the code and the admin flag
        // survive the round trip.
        Usuario guardado = Helper.LoadUsuario(Aplicacion.getInstance());
        assertEquals("t1", guardado.getToken());
        assertEquals("U1pareja", guardado.getCodigo());
        assertTrue(guardado.isAdmin());

        // After logout the token and lock code read back as empty strings, not as null.
        Helper.cerrarSesion(Aplicacion.getInstance());
        assertFalse(Helper.isLogin(Aplicacion.getInstance()));
        assertEquals("", Helper.LoadUsuario(Aplicacion.getInstance()).getToken());
        assertEquals("", Helper.loadCodigoBloqueo(Aplicacion.getInstance()));
    }

    @Test
    public void storedMessagesCountAsUnreadUntilTheirChatIsRead() {
        // Two messages from one sender, with ids 1 and 2 and rising timestamps 1001 and 1002.
        for (int i = 1; i <= 2; i++) {
            Mensaje mensaje = new Mensaje();
            mensaje.setId(i);
            mensaje.setCodigo("U2carlos");
            mensaje.setMensaje("m" + i);
            mensaje.setTimestamp(1000 + i);
            Helper.saveMensaje(mensaje);
        }
        // Saving alone does not mark them read, so both count as unread for U2carlos.
        assertEquals(2, Helper.loadCantidadMensajesNoVistosUsuario("U2carlos"));
        // The last message is the later one, m2.
        assertEquals("m2", Helper.loadUltimoMensaje("U2carlos"));
        // A sender with no stored messages gives an empty string rather than null.
        assertEquals("", Helper.loadUltimoMensaje("U3marta"));
        // Marking U2carlos's chat as read leaves no unread messages anywhere.
        Helper.updateMensajesLeidos("U2carlos");
        assertTrue(Helper.loadMensajesNoVistos().isEmpty());
    }

    @Test
    public void notificationsAreFoundByTimestampCodigoAndTipo() {
        // The two notifications share the codigo U2carlos and the timestamp 7 and differ only in
        // tipo, so the deletes below have to tell them apart by tipo.
        Notificacion like = new Notificacion();
        like.setTipo(Notificacion.Tipo.LIKE);
        like.setCodigo("U2carlos");
        like.setTimestamp(7);
        Helper.saveNotificacion(like);
        Notificacion peticion = new Notificacion();
        peticion.setTipo(Notificacion.Tipo.AMISTAD);
        peticion.setCodigo("U2carlos");
        peticion.setTimestamp(7);
        Helper.saveNotificacion(peticion);

        // Only the AMISTAD request is removed; the LIKE with the same codigo and timestamp stays.
        Helper.deletePeticionAmistad("U2carlos");
        assertEquals(1, Helper.loadNotificaciones().size());
        assertEquals(Notificacion.Tipo.LIKE, Helper.loadNotificaciones().get(0).getTipo());
        // Marking the LIKE as seen empties the unseen list while the LIKE stays stored.
        Helper.updateNotificacionVista(like);
        assertTrue(Helper.loadNotificacionesNoVistas().isEmpty());
        Helper.deleteNotificacion(like);
        assertTrue(Helper.loadNotificaciones().isEmpty());
    }

    @Test
    public void leavingTheAppForgetsThatTheCodeWasEntered() {
        login("pareja@example.com", "pareja123");
        Helper.saveCodigoBloqueo(Aplicacion.getInstance(), "1234");
        ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class, new Intent()).setup();
        // The flag is set by hand after setup, as if the code had just been typed on the lock
        // screen.
        Aplicacion.getInstance().setCodigoIntroducido(true);
        // Pausing the main screen has to clear the flag, so the next return to the app asks for
        // the code again.
        main.pause();
        waitFor(() -> !Aplicacion.getInstance().isCodigoIntroducido());
    }
}
