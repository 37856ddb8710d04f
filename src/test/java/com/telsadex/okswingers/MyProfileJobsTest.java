/*
 * Tests the profile screens: viewing and editing one's own profile, the pickers for persons,
 * languages, seeks and purposes, photos, received verifications, blocked users and friends. Like
 * the other job tests, each one logs in, sets up server state through api calls where needed, then
 * drives the screens with Robolectric and checks both the UI and what the server now returns.
 * GeocoderHost replaces Geocoder for the whole class through @Config, so town searches get a fixed
 * answer. usuario loads a full user through the app's own WS call so it can be passed to the
 * Activity_Perfiles screen.
 */
package com.telsadex.okswingers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsadex.okswingers.controllers.Activity_Amigos;
import com.telsadex.okswingers.controllers.Activity_Buscan;
import com.telsadex.okswingers.controllers.Activity_Buscar_Amigo;
import com.telsadex.okswingers.controllers.Activity_Buscar_Localizacion;
import com.telsadex.okswingers.controllers.Activity_Datos_Usuario;
import com.telsadex.okswingers.controllers.Activity_Editar_Perfil;
import com.telsadex.okswingers.controllers.Activity_Idiomas;
import com.telsadex.okswingers.controllers.Activity_Lista_Bloqueados;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Activity_Mis_Verificaciones;
import com.telsadex.okswingers.controllers.Activity_Para;
import com.telsadex.okswingers.controllers.Activity_Perfiles;
import com.telsadex.okswingers.controllers.Activity_Seleccionar_Imagenes;
import com.telsadex.okswingers.models.Idioma;
import com.telsadex.okswingers.models.Localidad;
import com.telsadex.okswingers.models.Perfil;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import com.telsadex.okswingers.ws.WS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** My profile, editing it, my photos, my verifications, blocked users and friends. */
@Config(shadows = MyProfileJobsTest.GeocoderHost.class)
public class MyProfileJobsTest extends AppTest {

    /** The host's answer to a place-name lookup: one town of that name. */
    @Implements(Geocoder.class)
    public static class GeocoderHost {
        /**
         * Ignores maxResults and always returns a single Spanish-locale Address. Its locality is
         * the query with the first letter upper-cased, so "oporto" becomes "Oporto". The name must
         * be non-empty, because substring(0, 1) throws on an empty string.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(new Locale("es", "ES"));
            address.setLocality(name.substring(0, 1).toUpperCase() + name.substring(1));
            return Collections.singletonList(address);
        }
    }

    /**
     * Calls WS.cargarPerfilUsuario with a callback that stores whatever it is given, then polls
     * until something arrives. The cast assumes the callback received a Usuario.
     */
    private Usuario usuario(String codigo) {
        AtomicReference<Object> result = new AtomicReference<>();
        WS.cargarPerfilUsuario(Aplicacion.getInstance(), codigo, result::set);
        waitFor(() -> result.get() != null);
        return (Usuario) result.get();
    }

    @Test
    public void menuEntryZeroOpensMyOwnProfileAsEditable() {
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        // Bottom-bar item 2 opens a dialog holding a six-row menu, and row 0 of that menu leads to
        // the user's own profile.
        main.getBottomBar().setCurrentItem(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        waitFor(() -> menu.getChildCount() == 6);
        assertWholeImage(ShadowDialog.getLatestDialog().findViewById(R.id.btCancelar));
        menu.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity_Datos_Usuario perfil = (Activity_Datos_Usuario) follow(main);
        assertEquals("Ana y Luis", ((TextView) perfil.findViewById(R.id.lblNombre)).getText().toString());
        // On one's own profile the like button is hidden, no chat button is inflated, and the
        // friend-request button is relabelled editarPerfil and opens the edit screen.
        assertEquals(View.INVISIBLE, perfil.findViewById(R.id.btMeGusta).getVisibility());
        assertNull(perfil.findViewById(R.id.fabChat));
        Button editar = perfil.findViewById(R.id.btSolicitarAmistad);
        assertEquals(string(R.string.editarPerfil), editar.getText().toString());
        editar.performClick();
        assertEquals(Activity_Editar_Perfil.class.getName(), Shadows.shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editingTheProfileSavesCountryCityAndPassword() throws Exception {
        login("pareja@example.com", "pareja123");
        Activity_Editar_Perfil editar = launch(Activity_Editar_Perfil.class, new Intent());
        Button pais = editar.findViewById(R.id.btPais);
        // The screen counts as loaded once the country button shows the profile's saved country.
        waitFor(() -> pais.getText().toString().equals("España"));

        pais.performClick();
        ListView paises = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing row 1 of the country dialog switches the button to "Portugal".
        Shadows.shadowOf(paises).performItemClick(1);
        assertEquals("Portugal", pais.getText().toString());

        editar.findViewById(R.id.btLocalidad).performClick();
        Activity_Buscar_Localizacion ciudades = (Activity_Buscar_Localizacion) follow(editar);
        // The lower-case query goes through GeocoderHost, which returns the single town "Oporto".
        // The picked Localidad travels back in the "localizacion" extra, and returnResult hands it
        // to the edit screen.
        searchView(ciudades).setQuery("oporto", false);
        RecyclerView lv = ciudades.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        lv.getChildAt(0).performClick();
        Localidad elegida = Shadows.shadowOf(ciudades).getResultIntent().getParcelableExtra("localizacion");
        assertEquals("Oporto", elegida.getNombre());
        returnResult(editar, ciudades);
        assertEquals("Oporto", ((Button) editar.findViewById(R.id.btLocalidad)).getText().toString());

        ((EditText) editar.findViewById(R.id.tbPass)).setText("nueva123");
        Shadows.shadowOf(editar).clickMenuItem(R.id.actionGuardarPerfil);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.perfilActualizado)));

        String token = Helper.LoadUsuario(editar).getToken();
        String perfil = api(token, "user.php?codigo=U1pareja", null);
        // The server must now hold zona id 2 and the town name, and the new password must log in
        // with a 200 answer.
        assertTrue(perfil.contains("\"zona\":{\"id\":2"));
        assertTrue(perfil.contains("\"poblacion\":\"Oporto\""));
        assertTrue(api(null, "login.php", "email=pareja@example.com&password=nueva123").startsWith("200"));
    }

    @Test
    public void savingAProfileThatSeeksNobodyIsRefused() {
        // Saving with this account's profile as loaded must stop at the error_queBuscanVacio
        // dialog.
        login("admin@example.com", "admin123");
        Activity_Editar_Perfil editar = launch(Activity_Editar_Perfil.class, new Intent());
        waitFor(() -> ((Button) editar.findViewById(R.id.btPais)).getText().toString().equals("España"));
        Shadows.shadowOf(editar).clickMenuItem(R.id.actionGuardarPerfil);
        assertTrue(dialogText().contains(string(R.string.error_queBuscanVacio)));
    }

    /** Logs Carlos in once his birth date was left empty, as the web form can leave it. */
    private void loginCarlosWithNoBirthDate() throws Exception {
        String token = login("carlos@example.com", "carlos123").getToken();
        // Sends an empty fecha for the single person, along with the other fields the update
        // needs, so the stored profile has no birth date.
        api(token, "update-profile.php", "incluir_fotos_red=0&direccion=Getafe&zona_id=1&buscan[0]=1&para[0]=2&hablan[0]=1"
                + "&perfiles[hombre][nombre]=Carlos&perfiles[hombre][fecha]=&perfiles[hombre][orientacion]=21");
    }

    @Test
    public void aProfileWithNoBirthDateIsSaved() throws Exception {
        // A profile with no birth date must still save and show perfilActualizado.
        loginCarlosWithNoBirthDate();
        Activity_Editar_Perfil editar = launch(Activity_Editar_Perfil.class, new Intent());
        waitFor(() -> ((Button) editar.findViewById(R.id.btPais)).getText().toString().equals("España"));
        Shadows.shadowOf(editar).clickMenuItem(R.id.actionGuardarPerfil);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.perfilActualizado)));
    }

    @Test
    public void anEmptyBirthDateOpensThePickerAndNoProfilesLetTheScreenGo() throws Exception {
        loginCarlosWithNoBirthDate();
        Activity_Perfiles perfiles = launch(Activity_Perfiles.class, new Intent().putExtra("usuario", usuario("U2carlos")));
        // An empty birth date must open a DatePickerDialog instead of failing.
        perfiles.findViewById(R.id.btFechaNacimiento1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);

        // A user whose person list is empty gets the error_cargarUsuario dialog. Once a name is
        // typed, back still lets the screen finish.
        Usuario sinPerfiles = usuario("U2carlos");
        sinPerfiles.setPerfiles(new ArrayList<Perfil>());
        Activity_Perfiles vacia = launch(Activity_Perfiles.class, new Intent().putExtra("usuario", sinPerfiles));
        assertTrue(dialogText().contains(string(R.string.error_cargarUsuario)));
        ((EditText) vacia.findViewById(R.id.tbNombre1)).setText("Carlos");
        vacia.onBackPressed();
        assertTrue(vacia.isFinishing());
    }

    @Test
    public void personsNeedANameBeforeLeaving() {
        login("pareja@example.com", "pareja123");
        Activity_Perfiles perfiles = launch(Activity_Perfiles.class, new Intent().putExtra("usuario", usuario("U1pareja")));
        EditText nombre = perfiles.findViewById(R.id.tbNombre1);
        assertEquals("Luis", nombre.getText().toString());
        // A name made only of a space counts as empty: back shows error_nombreElVacio and the
        // screen stays open.
        nombre.setText(" ");
        perfiles.onBackPressed();
        assertTrue(dialogText().contains(string(R.string.error_nombreElVacio)));
        assertTrue(!perfiles.isFinishing());

        nombre.setText("Luis Alberto");
        perfiles.onBackPressed();
        assertTrue(perfiles.isFinishing());
        // The edited person comes back first and the other person second, under the "perfiles"
        // extra.
        ArrayList<Perfil> result = (ArrayList<Perfil>) Shadows.shadowOf(perfiles).getResultIntent().getSerializableExtra("perfiles");
        assertEquals("Luis Alberto", result.get(0).getNombre());
        assertEquals("Ana", result.get(1).getNombre());
    }

    @Test
    public void languagesSeeksAndForCannotBeLeftEmpty() {
        login("pareja@example.com", "pareja123");
        // Each row holds the screen class, the extra key used both to send and to return the
        // selection, the error shown when nothing is chosen, and the number of rows the screen
        // loads.
        Object[][] pantallas = {
                {Activity_Idiomas.class, "idioma", R.string.error_seleccioneIdiomasVacio, 4},
                {Activity_Buscan.class, "busca", R.string.error_queBuscanVacio, 3},
                {Activity_Para.class, "para", R.string.error_paraQueVacio, 3}};
        for (Object[] p : pantallas) {
            @SuppressWarnings("unchecked")
            Activity pantalla = launch((Class<? extends Activity>) p[0], new Intent().putExtra((String) p[1], new ArrayList<Idioma>()));
            RecyclerView lv = pantalla.findViewById(R.id.lv);
            waitFor(() -> lv.getChildCount() == (int) p[3]);
            pantalla.onBackPressed();
            assertTrue(dialogText().contains(string((int) p[2])));
            assertTrue(!pantalla.isFinishing());
            // After row 0 is picked, back finishes the screen and returns a list with exactly one
            // entry under the same key.
            lv.getChildAt(0).performClick();
            pantalla.onBackPressed();
            assertTrue(pantalla.isFinishing());
            assertEquals(1, ((ArrayList<?>) Shadows.shadowOf(pantalla).getResultIntent().getSerializableExtra((String) p[1])).size());
        }
    }

    @Test
    public void aListThatDoesNotLoadIsToldAndCanBeLeft() {
        login("pareja@example.com", "pareja123");
        // With the server stopped, each list screen must report error_servidor. Once the dialog is
        // dismissed, back must still close the screen.
        server.stop();
        for (Class<? extends Activity> clase : java.util.Arrays.asList(Activity_Idiomas.class, Activity_Buscan.class, Activity_Para.class, Activity_Seleccionar_Imagenes.class)) {
            Activity pantalla = launch(clase, new Intent());
            waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.error_servidor)));
            ShadowDialog.getLatestDialog().dismiss();
            pantalla.onBackPressed();
            assertTrue(pantalla.isFinishing());
        }
    }

    @Test
    public void aPhotoFromThePhoneBecomesTheAvatar() throws Exception {
        login("carlos@example.com", "carlos123");
        Activity_Seleccionar_Imagenes fotos = launch(Activity_Seleccionar_Imagenes.class, new Intent());
        RecyclerView grid = fotos.findViewById(R.id.lv);
        // The grid is taken as loaded once its adapter holds six items.
        waitFor(() -> grid.getAdapter().getItemCount() == 6);
        fotos.findViewById(R.id.imgAvatar).performClick();
        // The negative button of the source dialog starts the phone's image picker for result with
        // this request code.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = Shadows.shadowOf(fotos).getNextStartedActivityForResult();
        assertEquals(104, picker.requestCode);

        Uri imagen = Uri.parse("content://media/external/images/media/7");
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/media/marta2.png").toPath());
        // The content resolver is given the PNG bytes for the picked URI, so the screen reads a
        // real image when the result arrives.
        Shadows.shadowOf(fotos.getContentResolver()).registerInputStream(imagen, new ByteArrayInputStream(png));
        Shadows.shadowOf(fotos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(imagen));
        // A real pause, not looper time, lets work outside the main looper finish before saving.
        Thread.sleep(300);
        waitFor(() -> true);
        fotos.findViewById(R.id.btGuardar).performClick();
        waitFor(fotos::isFinishing);

        String avatar = Helper.LoadUsuario(fotos).getAvatar();
        // The saved avatar is a .jpg even though the picked file was a PNG. The server profile
        // must name the same file, compared from the last slash on.
        assertTrue(avatar.endsWith(".jpg"));
        String token = Helper.LoadUsuario(fotos).getToken();
        assertTrue(api(token, "user.php?codigo=U2carlos", null).contains(avatar.substring(avatar.lastIndexOf('/'))));
    }

    @Test
    public void aWebPhotoBecomesTheCover() throws Exception {
        login("pareja@example.com", "pareja123");
        Activity_Seleccionar_Imagenes fotos = launch(Activity_Seleccionar_Imagenes.class, new Intent());
        RecyclerView grid = fotos.findViewById(R.id.lv);
        waitFor(() -> grid.getAdapter().getItemCount() == 6);
        fotos.findViewById(R.id.imgPortada).performClick();
        // The positive button leads to the web photo list. Row 3 of its four rows finishes it at
        // once, and its result intent is passed back to the photo screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult elegir = Shadows.shadowOf(fotos).getNextStartedActivityForResult();
        com.telsadex.okswingers.controllers.Activity_Seleccionar_Fotos web = launch(com.telsadex.okswingers.controllers.Activity_Seleccionar_Fotos.class, elegir.intent);
        RecyclerView lista = web.findViewById(R.id.lv);
        waitFor(() -> lista.getChildCount() == 4);
        lista.getChildAt(3).performClick();
        assertTrue(web.isFinishing());
        Shadows.shadowOf(fotos).receiveResult(elegir.intent, Activity.RESULT_OK, Shadows.shadowOf(web).getResultIntent());
        fotos.findViewById(R.id.btGuardar).performClick();
        waitFor(fotos::isFinishing);
        String token = Helper.LoadUsuario(fotos).getToken();
        // Escaped slashes are undone, then the regex requires the file name inside the second
        // brace-delimited object of the app-only profile answer, right after the first object
        // closes.
        assertTrue(api(token, "user.php?codigo=U1pareja&only_app=1", null).replace("\\/", "/").matches(".*\\{[^}]*\\},\\{[^}]*pareja_web\\.png.*"));
    }

    @Test
    public void aReceivedVerificationIsAcceptedWithAMessage() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        // Another account sends a verification with a message and rechazar=0, so the list shows
        // one row with the accept button visible.
        api(carlos, "verify.php", "codigo=U1pareja&mensaje=Son+encantadores&rechazar=0");
        String pareja = login("pareja@example.com", "pareja123").getToken();
        Activity_Mis_Verificaciones lista = launch(Activity_Mis_Verificaciones.class, new Intent());
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        View aceptar = lv.getChildAt(0).findViewById(R.id.btAceptar);
        assertEquals(View.VISIBLE, aceptar.getVisibility());
        assertWholeImage(lv.getChildAt(0).findViewById(R.id.btCancelar));
        assertWholeImage(aceptar);
        aceptar.performClick();
        dialogEdit().setText("Gracias");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting with a reply keeps the row but hides its accept button, and the server then
        // counts one verification.
        waitFor(() -> lv.getChildCount() == 1 && lv.getChildAt(0).findViewById(R.id.btAceptar).getVisibility() != View.VISIBLE);
        assertTrue(api(pareja, "user.php?codigo=U1pareja", null).contains("\"total_verificaciones\":1"));
    }

    /** Pareja blocks Carlos and opens her blocked list, once it shows him. */
    private Activity_Lista_Bloqueados blockedListWithCarlos() throws Exception {
        String pareja = login("pareja@example.com", "pareja123").getToken();
        // The block is made through the api, and the helper returns only once the blocked list
        // shows that single user.
        api(pareja, "block.php?codigo=U2carlos", null);
        Activity_Lista_Bloqueados lista = launch(Activity_Lista_Bloqueados.class, new Intent());
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        return lista;
    }

    @Test
    public void aBlockedUserIsUnblockedFromTheList() throws Exception {
        Activity_Lista_Bloqueados lista = blockedListWithCarlos();
        String pareja = Helper.LoadUsuario(lista).getToken();
        RecyclerView lv = lista.findViewById(R.id.lv);
        assertEquals("Carlos", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());
        lv.getChildAt(0).performClick();
        assertTrue(dialogText().contains(string(R.string.dialogoDesbloquear)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The confirm dialog is followed by a desbloquearOK dialog that must also be dismissed.
        // Only after that does the list show lyEmpty, and the unblocked user's profile loads again
        // with a 200 answer.
        waitFor(() -> dialogText().contains(string(R.string.desbloquearOK)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lista.findViewById(R.id.lyEmpty).getVisibility() == View.VISIBLE);
        assertTrue(api(pareja, "user.php?codigo=U2carlos", null).startsWith("200"));
    }

    @Test
    public void aFailedUnblockIsToldAsFailed() throws Exception {
        RecyclerView lv = blockedListWithCarlos().findViewById(R.id.lv);
        // The server is stopped after the list has loaded, so only the unblock request fails and
        // error_servidor is shown.
        server.stop();
        lv.getChildAt(0).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains(string(R.string.error_servidor)));
    }

    @Test
    public void theWebButtonOpensTheSite() {
        login("pareja@example.com", "pareja123");
        Activity_Editar_Perfil editar = launch(Activity_Editar_Perfil.class, new Intent());
        editar.findViewById(R.id.btWeb).performClick();
        // The web button must start an intent carrying exactly the site address as its data.
        assertEquals("http://www.sitio-web.example/", Shadows.shadowOf(editar).getNextStartedActivity().getDataString());
    }

    @Test
    public void friendsAreListedAndFilteredByName() throws Exception {
        String marta = login("marta@example.com", "marta123").getToken();
        // Each account sends the other a request through the api, so both sides are then listed as
        // friends and the friends list holds exactly one row.
        api(marta, "make-friend-request.php?codigo=U1pareja", "codigo=U1pareja&mensaje=");
        String pareja = login("pareja@example.com", "pareja123").getToken();
        api(pareja, "make-friend-request.php?", "codigo=U3marta");

        Activity_Amigos amigos = launch(Activity_Amigos.class, new Intent());
        RecyclerView lv = amigos.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Marta", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());
        Shadows.shadowOf(amigos).clickMenuItem(R.id.actionBuscar);
        Activity_Buscar_Amigo buscar = (Activity_Buscar_Amigo) follow(amigos);
        SearchView search = searchView(buscar);
        RecyclerView filtrados = buscar.findViewById(R.id.lv);
        // The name filter ignores case, as "MAR" matches one friend, and a query with no match
        // shows lyEmpty.
        search.setQuery("zz", false);
        waitFor(() -> buscar.findViewById(R.id.lyEmpty).getVisibility() == View.VISIBLE);
        search.setQuery("MAR", false);
        waitFor(() -> filtrados.getAdapter().getItemCount() == 1);
    }
}
