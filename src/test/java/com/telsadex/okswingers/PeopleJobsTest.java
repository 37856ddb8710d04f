/*
 * Robolectric tests that drive the app's people features through its real activities and
 * fragments, against the server that AppTest's login and api calls reach. Each test logs in as a
 * fixture account, launches a screen, acts through clicks, touch events, search queries or dialog
 * buttons, then uses waitFor to poll until asynchronous work shows up. Most tests then check both
 * the views and the server's own answers via api. Tests share state through the Aplicacion
 * singleton (selected user, radar users, impersonated user, own position) and through Helper's
 * store of seen users, which some tests fill before logging in. The private helpers build touch
 * gestures, walk view trees and open the users screen once its first list has arrived.
 */
package com.telsadex.okswingers;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsadex.okswingers.adapters.AdapterPerfilesMain;
import com.telsadex.okswingers.controllers.Activity_Datos_Usuario;
import com.telsadex.okswingers.controllers.Activity_FullScreenImage;
import com.telsadex.okswingers.controllers.Activity_Lista_Bloqueados;
import com.telsadex.okswingers.controllers.Activity_Listado_Usuarios_Estaditicas;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Activity_Usuarios;
import com.telsadex.okswingers.controllers.Fragment_Perfiles_Main;
import com.telsadex.okswingers.controllers.Fragment_Radar;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.tindercard.SwipeFlingAdapterView;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.views.Dot;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Cards, radar, search, a user's profile and what is done from it. */
public class PeopleJobsTest extends AppTest {

    /**
     * Grants fine and coarse location to the application's shadow, so screens that check location
     * permission go ahead without asking.
     */
    private void grantLocation() {
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Deck flow: one compatible user is loaded, its card is flung right, the user lands in the
     * seen store, and the like reaches the server.
     */
    @Test
    public void cardsShowCompatibleUsersAndASwipeRightLikesAndSkipsThem() throws Exception {
        grantLocation();
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        // Page 0 of the main screen's pager adapter is the cards fragment; the test reaches its
        // deck and adapter through the fragment's view.
        Fragment_Perfiles_Main cards = (Fragment_Perfiles_Main) main.getAdapter().getItem(0);
        SwipeFlingAdapterView deck = cards.getView().findViewById(R.id.cardsContainer);
        AdapterPerfilesMain adapter = (AdapterPerfilesMain) deck.getAdapter();
        // Clicking the avatar is what starts the load here; the count is polled afterwards because
        // the answer arrives asynchronously.
        cards.getView().findViewById(R.id.imgAvatar).performClick();
        waitFor(() -> adapter.getCount() > 0);
        assertEquals(1, adapter.getCount());
        assertEquals("Marta", adapter.getData().get(0).getUsuario());

        main.getBottomBar().setCurrentItem(0);
        // The drag waits for the top card's photo to finish loading: Glide keeps its Request as
        // the ImageView's tag, and isComplete turns true once that load ends.
        waitFor(() -> deck.getSelectedView() != null
                && deck.getSelectedView().findViewById(R.id.imgFoto).getTag() instanceof com.bumptech.glide.request.Request
                && ((com.bumptech.glide.request.Request) deck.getSelectedView().findViewById(R.id.imgFoto).getTag()).isComplete());
        View card = deck.getSelectedView();
        assertEquals("Marta", ((TextView) card.findViewById(R.id.lblUsuario)).getText().toString());
        // A third of the deck's width, e.g. 360 px on a 1080 px deck, dragged rightwards in five
        // moves of 72 px each.
        drag(card, deck.getWidth() / 3f);
        waitFor(() -> !Helper.loadUsuariosVisto().isEmpty());
        // A translation beyond the deck's whole width means the card was thrown off to the right
        // rather than snapped back to the centre.
        assertTrue(card.getTranslationX() > deck.getWidth());
        assertEquals("U3marta", Helper.loadUsuariosVisto().get(0).getCodigo());
        String marta = login("marta@example.com", "marta123").getToken();
        // The like is checked from the liked user's side and polled, since it may reach the server
        // after the card has gone; any exception counts as not yet.
        waitFor(() -> {
            try {
                return api(marta, "list-info.php?codigo=U3marta&tipo=likes&page=1", null).contains("U1pareja");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A finger drags the view from its centre by dx, in steps, through the window as the window delivers them. */
    private static void drag(View view, float dx) {
        // Window coordinates are needed because the events are dispatched to the root view, which
        // routes them down by position.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Every event of the gesture shares this down time, and each one carries the current
        // uptime so the gesture spans real elapsed time.
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves reach dx in equal steps, e.g. dx 300 gives x + 60, x + 120 and so on up to x
        // + 300, with a waitFor pass between events.
        for (int i = 1; i <= 5; i++) {
            waitFor(() -> true);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        waitFor(() -> true);
        // The finger lifts at the last move's point, so the release adds no further distance.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /**
     * Marking U3marta, the one user the first test's deck holds, as seen before login leaves the
     * deck empty, which brings up the no-compatible-users dialog.
     */
    @Test
    public void anEmptyDeckOffersAWiderSearchOfEverybody() throws Exception {
        grantLocation();
        Usuario usuario = new Usuario();
        usuario.setCodigo("U3marta");
        Helper.saveUsuarioVisto(usuario, false);
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        Fragment_Perfiles_Main cards = (Fragment_Perfiles_Main) main.getAdapter().getItem(0);
        AdapterPerfilesMain adapter = (AdapterPerfilesMain) ((SwipeFlingAdapterView) cards.getView().findViewById(R.id.cardsContainer)).getAdapter();
        cards.getView().findViewById(R.id.imgAvatar).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.noUsuariosCompatibles)));

        // Accepting the dialog asks for the wider search; the test pauses 3.2 s of wall time
        // before polling the adapter for its result.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(3200);
        waitFor(() -> adapter.getCount() > 0);
        ArrayList<String> nombres = new ArrayList<>();
        for (Usuario u : adapter.getData()) nombres.add(u.getUsuario());
        // The wider search brings in users outside the compatible set, yet a user already seen
        // stays out of it.
        assertTrue(nombres.contains("Carlos"));
        assertFalse(nombres.contains("Marta"));
    }

    /**
     * With U2carlos, U3marta and U4admin all marked as seen, the logged-in U1pareja has nobody
     * left, so the wider search ends in the no-users dialog.
     */
    @Test
    public void aWiderSearchThatFindsNobodySaysSo() throws Exception {
        grantLocation();
        for (String codigo : new String[]{"U2carlos", "U3marta", "U4admin"}) {
            Usuario visto = new Usuario();
            visto.setCodigo(codigo);
            Helper.saveUsuarioVisto(visto, false);
        }
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        Fragment_Perfiles_Main cards = (Fragment_Perfiles_Main) main.getAdapter().getItem(0);
        cards.getView().findViewById(R.id.imgAvatar).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.noUsuariosCompatibles)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(3200);
        waitFor(() -> dialogText().contains(string(R.string.noUsuarios)));
    }

    /**
     * Radar flow: three users are placed around the own position, the slider hides farther ones,
     * and a remaining dot leads to that user's profile.
     */
    @Test
    public void theRadarPlacesNearbyUsersAndTheSliderHidesFartherOnes() {
        grantLocation();
        login("pareja@example.com", "pareja123");
        // The last fix, where the server has the user too (Madrid).
        Aplicacion.getInstance().setMiPosicion(new com.google.android.gms.maps.model.LatLng(40.4168, -3.7038));
        Activity_Main main = launch(Activity_Main.class, new Intent());
        // Page 1 of the main screen's pager adapter is the radar fragment; its refresh label
        // starts the search.
        Fragment_Radar radar = (Fragment_Radar) main.getAdapter().getItem(1);
        radar.getView().findViewById(R.id.lblActualizar).performClick();
        waitFor(() -> Aplicacion.getInstance().getUsuariosRadar().size() == 3);
        TextView info = radar.getView().findViewById(R.id.lblRadio);
        waitFor(() -> info.getText().toString().startsWith("3 personas"));

        android.widget.RelativeLayout container = radar.getView().findViewById(R.id.containerRadar);
        ArrayList<Dot> dots = new ArrayList<>();
        // Only Dot children are collected; the container holds other views too, such as the centre
        // image.
        for (int i = 0; i < container.getChildCount(); i++) if (container.getChildAt(i) instanceof Dot) dots.add((Dot) container.getChildAt(i));
        assertEquals(3, dots.size());

        // Advances the main looper's clock by two seconds so delayed main-thread work has run
        // before dot positions are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // North is up: Carlos, south of Madrid, is drawn below the centre.
        View centro = null;
        Dot carlos = null;
        // The centre is taken as a CircleImageView that is not a Dot; ruling out Dot first keeps a
        // dot from being picked as the centre.
        for (int i = 0; i < container.getChildCount(); i++) if (!(container.getChildAt(i) instanceof Dot) && container.getChildAt(i) instanceof de.hdodenhof.circleimageview.CircleImageView) centro = container.getChildAt(i);
        for (Dot dot : dots) if (dot.getUser().getCodigo().equals("U2carlos")) carlos = dot;
        // Screen Y grows downwards, so this holds when the dot is farther below the centre than to
        // either side, e.g. 100 px down and 30 px across passes, 100 down and 120 across fails.
        assertTrue(carlos.getY() - centro.getY() > Math.abs(carlos.getX() - centro.getX()));

        // A filter 1 km short of Carlos hides him.
        double maxima = 0;
        // The largest user distance is taken as the far end of the slider's range.
        for (Usuario u : Aplicacion.getInstance().getUsuariosRadar()) maxima = Math.max(maxima, u.getDistancia());
        SeekBar slider = radar.getView().findViewById(R.id.distanceSlider);
        // Maps a distance onto the slider's track between its paddings: with a maximum of 50, a
        // dot at 21, a 1000 px track and 20 px left padding, (21 − 1) / 50 × 1000 + 20 gives x =
        // 420.
        float x = slider.getPaddingLeft() + (float) ((carlos.getUserDistance() - 1) / maxima) * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        // A press and release at the same point set the slider there without a drag in between.
        touch(slider, x, android.view.MotionEvent.ACTION_DOWN);
        touch(slider, x, android.view.MotionEvent.ACTION_UP);
        waitFor(() -> info.getText().toString().startsWith("1 personas"));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Dot visible = null;
        // After the filter only one dot keeps full opacity; it is taken as the visible one.
        for (Dot dot : dots) if (dot.getAlpha() == 1f) visible = dot;
        // Releasing on the dot fills the strip below the radar with that user, whose row then
        // opens the profile for a result.
        touch(visible, 1, android.view.MotionEvent.ACTION_UP);
        RecyclerView strip = radar.getView().findViewById(R.id.lv);
        waitFor(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent perfil = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Datos_Usuario.class.getName(), perfil.getComponent().getClassName());
        // The row's click also sets the application-wide selected user, the one the profile screen
        // is checked against.
        assertEquals("U4admin", Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());
        // The profile's chat button keeps its placeholder as it is, untouched by the bottom bar's tint.
        android.widget.ImageView chat = launch(Activity_Datos_Usuario.class, perfil).findViewById(R.id.fabChat);
        assertNull(chat.getDrawable().getColorFilter());
        assertWholeImage(chat);
    }

    /**
     * The event goes straight to the view, so x is in the view's own coordinates, unlike drag,
     * which goes through the window; the y is the view's vertical middle, and the times are zero.
     */
    private static void touch(View view, float x, int action) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        waitFor(() -> true);
    }

    /**
     * With the empty filter the list holds all four fixture users; setQuery without submitting is
     * enough to filter it.
     */
    @Test
    public void searchingByNameListsMatchesAndATapOpensTheProfile() {
        login("pareja@example.com", "pareja123");
        Activity_Usuarios usuarios = openUsers();
        RecyclerView lv = usuarios.findViewById(R.id.lv);
        assertEquals(4, lv.getAdapter().getItemCount());

        SearchView search = searchView(usuarios);
        search.setQuery("mar", false);
        waitFor(() -> lv.getAdapter().getItemCount() == 1);
        search.setQuery("zzz", false);
        // A query that matches nobody shows the empty-state layout instead of rows.
        waitFor(() -> usuarios.findViewById(R.id.lyEmpty).getVisibility() == View.VISIBLE);

        search.setQuery("mar", false);
        // Waiting for a laid-out child as well as the adapter's count makes sure there is a row
        // view to click.
        waitFor(() -> lv.getAdapter().getItemCount() == 1 && lv.getChildCount() == 1);
        lv.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(usuarios).peekNextStartedActivityForResult() != null);
        assertEquals(Activity_Datos_Usuario.class.getName(), Shadows.shadowOf(usuarios).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("Marta", Aplicacion.getInstance().getUsuarioSeleccionado().getUsuario());
    }

    /**
     * Two refusals: being blocked by the other user, and having blocked them oneself, which offers
     * the blocked list.
     */
    @Test
    public void aBlockedUsersProfileIsRefusedWithTheRightMessage() throws Exception {
        // Both tokens are taken up front; the session left in the app is the last login's, the
        // U3marta account's.
        String pareja = login("pareja@example.com", "pareja123").getToken();
        login("marta@example.com", "marta123");
        Activity_Usuarios deMarta = openUsers();
        RecyclerView lista = deMarta.findViewById(R.id.lv);
        searchView(deMarta).setQuery("ana", false);
        waitFor(() -> lista.getAdapter().getItemCount() == 1 && lista.getChildCount() == 1);
        // The block is made on the server after the row is shown, so the list still offers the
        // user and the refusal has to come when the profile is opened.
        api(pareja, "block.php?codigo=U3marta", null);
        lista.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(string(R.string.error_usuarioBloqueado2)));

        // Logging in again yields a fresh token and session for the second half, whose block goes
        // the other way.
        String marta = login("marta@example.com", "marta123").getToken();
        Activity_Usuarios usuarios = openUsers();
        RecyclerView lv = usuarios.findViewById(R.id.lv);
        searchView(usuarios).setQuery("car", false);
        waitFor(() -> lv.getAdapter().getItemCount() == 1 && lv.getChildCount() == 1);
        api(marta, "block.php?codigo=U2carlos", null);
        lv.getChildAt(0).performClick();
        // Having blocked the user oneself shows a different message, whose positive button leads
        // to the blocked-users list.
        waitFor(() -> dialogText().contains(string(R.string.error_usuarioBloqueado)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity_Lista_Bloqueados.class.getName(), Shadows.shadowOf(usuarios).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Profile data, the sex icons' rows, and the photo grid leading into the full-screen gallery.
     */
    @Test
    public void aProfileShowsTheUsersDataAndPhotos() {
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        assertEquals("Marta", ((TextView) perfil.findViewById(R.id.lblNombre)).getText().toString());
        assertTrue(((TextView) perfil.findViewById(R.id.lblEdadElla)).getText().toString().endsWith(string(R.string.anos)));
        assertEquals("0", ((TextView) perfil.findViewById(R.id.lblAmigos)).getText().toString());
        // The looking-for row is waited on because it may not be in the layout yet when the
        // profile first opens.
        waitFor(() -> perfil.findViewById(R.id.lblBuscan) != null);
        assertEquals("Parejas, Hombres", ((TextView) perfil.findViewById(R.id.lblBuscan)).getText().toString());
        assertEquals("Alcalá de Henares", ((TextView) perfil.findViewById(R.id.lblCiudad)).getText().toString());
        assertEquals("Español, Francés", ((TextView) perfil.findViewById(R.id.lblIdiomas)).getText().toString());
        assertIconsOnTheirRows(perfil);

        ((android.support.v4.view.ViewPager) perfil.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The click is made inside the poll, on the first recycler that has exactly one child, and
        // returning true ends the wait, so it happens once.
        waitFor(() -> {
            for (RecyclerView rv : recyclers(perfil.findViewById(R.id.viewpager))) {
                if (rv.getChildCount() == 1) {
                    rv.getChildAt(0).performClick();
                    return true;
                }
            }
            return false;
        });
        Intent full = Shadows.shadowOf(perfil).getNextStartedActivity();
        assertEquals(Activity_FullScreenImage.class.getName(), full.getComponent().getClassName());
        Activity_FullScreenImage galeria = launch(Activity_FullScreenImage.class, full);
        android.support.v4.view.ViewPager paginas = galeria.findViewById(R.id.viewpager);
        // The grid shows one photo while the gallery holds two, and the gallery opens on the
        // tapped photo, marta2.png.
        assertEquals(2, paginas.getAdapter().getCount());
        assertTrue(full.getStringArrayListExtra("imagenes").get(paginas.getCurrentItem()).endsWith("/marta2.png"));

        // The U1pareja account's profile is checked for icon rows too, as a second kind of
        // profile.
        Activity_Datos_Usuario pareja = openProfile("U1pareja", false);
        waitFor(() -> pareja.findViewById(R.id.lblBuscan) != null);
        assertIconsOnTheirRows(pareja);
    }

    /** Each sex icon that the profile shows stands on its person's row: 1 and 3 the first person's, 2 and 4 the second's. */
    private static void assertIconsOnTheirRows(Activity_Datos_Usuario perfil) {
        // Icons at even indexes, imgSexo1 and imgSexo3, belong to the row of lblNombre1; odd ones,
        // imgSexo2 and imgSexo4, to lblNombre2's row.
        int[] iconos = {R.id.imgSexo1, R.id.imgSexo2, R.id.imgSexo3, R.id.imgSexo4};
        int mostrados = 0;
        for (int i = 0; i < iconos.length; i++) {
            android.widget.ImageView icono = perfil.findViewById(iconos[i]);
            // Icons that are hidden or have no drawable are not counted and their rows are not
            // checked.
            if (icono.getVisibility() != View.VISIBLE || icono.getDrawable() == null) continue;
            mostrados++;
            assertSame(perfil.findViewById(i % 2 == 0 ? R.id.lblNombre1 : R.id.lblNombre2).getParent(), icono.getParent());
        }
        // Exactly two icons must be shown, whichever rows they stand on.
        assertEquals(2, mostrados);
    }

    /**
     * Opens the users screen and waits for the list that it loads with the empty filter on opening,
     * so that text typed afterwards is not overtaken by that first answer.
     */
    private static Activity_Usuarios openUsers() {
        Activity_Usuarios usuarios = launch(Activity_Usuarios.class, new Intent());
        RecyclerView lv = usuarios.findViewById(R.id.lv);
        waitFor(() -> lv.getAdapter().getItemCount() > 1);
        return usuarios;
    }

    /**
     * Depth-first, a parent before its children; a RecyclerView is added and then searched itself
     * too, since it is a ViewGroup.
     */
    private static ArrayList<RecyclerView> recyclers(View view) {
        ArrayList<RecyclerView> list = new ArrayList<>();
        if (view instanceof RecyclerView) list.add((RecyclerView) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) list.addAll(recyclers(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return list;
    }

    /**
     * The avatar slot is emptied on the server, leaving other photos; the profile must still show
     * an age and list two photos on its second page.
     */
    @Test
    public void aUserWithPhotosButNoAvatarShowsTheirAges() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        // An empty fotos[0] blanks the first photo slot while the remaining photos stay.
        api(carlos, "update-photos.php", "fotos[0]=");
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U2carlos", false);
        assertTrue(((TextView) perfil.findViewById(R.id.lblEdadEl)).getText().toString().endsWith(string(R.string.anos)));
        ((android.support.v4.view.ViewPager) perfil.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> {
            for (RecyclerView rv : recyclers(perfil.findViewById(R.id.viewpager))) if (rv.getChildCount() == 2) return true;
            return false;
        });
    }

    @Test
    public void morePhotosPageOnWithoutRepeatsOrTheAvatar() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        // The api answer's first four characters are skipped before parsing it as JSON; the first
        // entry of photos gives the avatar's code.
        String avatar = new org.json.JSONObject(api(carlos, "user.php?codigo=U2carlos&only_app=1", null).substring(4)).getJSONArray("photos").getJSONObject(0).getString("codigo");
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/media/carlos2.png").toPath());
        // Twenty-two uploads of the same stub image, each then written into slot 1 while slot 0
        // keeps the avatar.
        for (int i = 0; i < 22; i++) {
            java.net.HttpURLConnection subida = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("okswingers.api") + "upload-photo.php").openConnection();
            // A hand-built multipart body with boundary XX and one part named imagen carrying the
            // PNG bytes.
            subida.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
            subida.setDoOutput(true);
            subida.getOutputStream().write("--XX\r\nContent-Disposition: form-data; name=\"imagen\"; filename=\"f.jpg\"\r\n\r\n".getBytes());
            subida.getOutputStream().write(png);
            subida.getOutputStream().write("\r\n--XX--\r\n".getBytes());
            String imagen = new org.json.JSONObject(new String(subida.getInputStream().readAllBytes())).getString("image");
            // The uploaded image's name is URL-encoded, since it goes into a form body.
            api(carlos, "update-photos.php", "fotos[0]=" + avatar + "&fotos[1]=" + java.net.URLEncoder.encode(imagen, "UTF-8"));
        }
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U2carlos", false);
        android.support.v4.view.ViewPager paginas = perfil.findViewById(R.id.viewpager);
        paginas.setCurrentItem(1);
        RecyclerView[] grid = new RecyclerView[1];
        waitFor(() -> {
            // The photo grid is found by its adapter type once its first page holds 21 photos.
            for (RecyclerView rv : recyclers(paginas)) if (rv.getAdapter() instanceof com.telsadex.okswingers.adapters.AdapterFoto && rv.getAdapter().getItemCount() == 21) grid[0] = rv;
            return grid[0] != null;
        });
        // Scrolling far past the end asks for the next page, which brings the total to 23.
        grid[0].scrollBy(0, 100000);
        waitFor(() -> grid[0].getAdapter().getItemCount() == 23);
        // The set compares by identity, so it flags the same object listed twice, not two equal
        // copies.
        java.util.Set<Object> vistas = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object foto : ((com.telsadex.okswingers.adapters.AdapterFoto) grid[0].getAdapter()).getData()) {
            assertTrue(vistas.add(foto));
            assertFalse(((com.telsadex.okswingers.models.Foto) foto).getArchivo().endsWith("carlos1.png"));
        }
    }

    /**
     * Each button asks first, and the profile's flags follow the server's answer; reopening shows
     * the stored counts.
     */
    @Test
    public void likeAndMePoneFlipWithTheServersAnswer() throws Exception {
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        perfil.findViewById(R.id.btMeGusta).performClick();
        assertTrue(dialogText().contains(string(R.string.meGusta)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Aplicacion.getInstance().getUsuarioSeleccionado().getMeGusta());

        perfil.findViewById(R.id.btMePone).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Aplicacion.getInstance().getUsuarioSeleccionado().getMePone());
        // A second tap on the same button offers to undo it, as the dialog's text shows, and the
        // flag goes back to false.
        perfil.findViewById(R.id.btMePone).performClick();
        assertTrue(dialogText().contains(string(R.string.noMePone)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !Aplicacion.getInstance().getUsuarioSeleccionado().getMePone());

        // A fresh profile shows the counts: one like kept, the other undone to zero.
        Activity_Datos_Usuario again = openProfile("U3marta", false);
        assertEquals("1", ((TextView) again.findViewById(R.id.lblMeGusta)).getText().toString());
        assertEquals("0", ((TextView) again.findViewById(R.id.lblMePone)).getText().toString());
    }

    /**
     * U2carlos likes and verifies U3marta, and U3marta verifies U2carlos back; the U3marta
     * account's profile lists only what concerns her.
     */
    @Test
    public void aCounterOpensItsListOfUsers() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-like.php", "codigo=U3marta&force=1");
        api(carlos, "verify.php", "codigo=U3marta&mensaje=Nos+vimos+en+la+fiesta&rechazar=0");
        String marta = login("marta@example.com", "marta123").getToken();
        api(marta, "verify.php", "codigo=U2carlos&mensaje=Gracias&rechazar=0");
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        // The likes counter opens the statistics list with tipo "likes".
        perfil.findViewById(R.id.lyMeGusta).performClick();
        Intent listado = Shadows.shadowOf(perfil).getNextStartedActivity();
        assertEquals("likes", listado.getStringExtra("tipo"));
        Activity_Listado_Usuarios_Estaditicas lista = launch(Activity_Listado_Usuarios_Estaditicas.class, listado);
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Carlos", ((TextView) lv.getChildAt(0).findViewById(R.id.lblNombre)).getText().toString());

        perfil.findViewById(R.id.lyVerificaciones).performClick();
        Activity_Listado_Usuarios_Estaditicas verificaciones = launch(Activity_Listado_Usuarios_Estaditicas.class, Shadows.shadowOf(perfil).getNextStartedActivity());
        RecyclerView filas = verificaciones.findViewById(R.id.lv);
        // Only the verification written about U3marta appears; the one she wrote about U2carlos
        // belongs to his profile.
        waitFor(() -> filas.getChildCount() == 1);
        assertEquals("Nos vimos en la fiesta", ((TextView) filas.getChildAt(0).findViewById(R.id.lblVerificacion)).getText().toString());
    }

    /**
     * A profile kept alive under a second profile opened from it still acts on its own user when
     * it comes back.
     */
    @Test
    public void aProfileLikesItsOwnUserAfterAnotherProfileWasOpenedFromIt() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-like.php", "codigo=U3marta&force=1");
        String pareja = login("pareja@example.com", "pareja123").getToken();
        org.robolectric.android.controller.ActivityController<Activity_Datos_Usuario> marta = profile("U3marta", false);
        Activity_Datos_Usuario perfil = marta.get();
        perfil.findViewById(R.id.lyMeGusta).performClick();
        Activity_Listado_Usuarios_Estaditicas lista = launch(Activity_Listado_Usuarios_Estaditicas.class, Shadows.shadowOf(perfil).getNextStartedActivity());
        // The first profile is paused and stopped, as it would be when the next screen covers it.
        marta.pause().stop();
        RecyclerView lv = lista.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        lv.getChildAt(0).performClick();
        waitFor(() -> Shadows.shadowOf(lista).peekNextStartedActivityForResult() != null);
        launch(Activity_Datos_Usuario.class, Shadows.shadowOf(lista).getNextStartedActivityForResult().intent);
        // Opening the second profile moves the application-wide selection to U2carlos.
        assertEquals("U2carlos", Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());

        // Back on the first profile, its like goes to U3marta, not to the user last selected, as
        // both server answers confirm.
        marta.restart().resume();
        perfil.findViewById(R.id.btMeGusta).performClick();
        assertTrue(dialogText().contains("Marta"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Aplicacion.getInstance().getUsuarioSeleccionado().getMeGusta());
        assertTrue(api(pareja, "list-info.php?codigo=U3marta&tipo=likes&page=1", null).contains("U1pareja"));
        assertFalse(api(pareja, "list-info.php?codigo=U2carlos&tipo=likes&page=1", null).contains("U1pareja"));
    }

    /**
     * The friendship button walks through its labels: request, cancel request, then on the other
     * side accept, and finally friends.
     */
    @Test
    public void friendshipGoesFromRequestToFriends() throws Exception {
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        Button boton = perfil.findViewById(R.id.btSolicitarAmistad);
        assertEquals(string(R.string.solicitarAmistad), boton.getText().toString());
        boton.performClick();
        // The request's message is typed into the dialog's edit field before confirming.
        dialogEdit().setText("Hola");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> boton.getText().toString().equals(string(R.string.cancelarSolicitudAmistad)));

        String marta = login("marta@example.com", "marta123").getToken();
        // The other side sees the request in the requester's data before opening that profile.
        assertTrue(api(marta, "user.php?codigo=U1pareja", null).contains("\"solicitudRecibida\":true"));
        Activity_Datos_Usuario dePareja = openProfile("U1pareja", false);
        Button aceptar = dePareja.findViewById(R.id.btSolicitarAmistad);
        assertEquals(string(R.string.aceptarSolicitudAmistad), aceptar.getText().toString());
        aceptar.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> aceptar.getText().toString().equals(string(R.string.soisAmigos)));
        assertTrue(api(marta, "friends.php", null).contains("U1pareja"));
    }

    /**
     * The menu's verify, report and block each confirm through a dialog, and the server keeps the
     * outcome.
     */
    @Test
    public void verifyReportAndBlockFromTheProfileMenu() throws Exception {
        login("pareja@example.com", "pareja123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);

        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionVerificar);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stays disabled until text is typed into the dialog.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialogEdit().setText("Los conocí en persona");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The success message must come in a later dialog, not the input dialog itself.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && dialogText().contains(string(R.string.verificarUsuarioOK)));

        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionDenunciar);
        android.support.v7.app.AlertDialog report = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialogEdit().setText("Perfil falso");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() != report && dialogText().contains(string(R.string.denunciarOK)));

        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionBloquear);
        assertTrue(dialogText().contains(string(R.string.dialogoBloquear)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains(string(R.string.bloquearOK)));

        String marta = login("marta@example.com", "marta123").getToken();
        assertTrue(api(marta, "list-verifications.php?codigo=U3marta", null).contains("Los conocí en persona"));
        // Once blocked, the blocked account's request for the blocker's data is answered with 403.
        assertTrue(api(marta, "user.php?codigo=U1pareja", null).startsWith("403"));
    }

    /**
     * An admin impersonates U3marta, the own profile shows the impersonation bar, and its back
     * button ends it.
     */
    @Test
    public void anAdminImpersonatesAUserAndReturns() {
        login("admin@example.com", "admin123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionSuplantar);
        waitFor(() -> Shadows.shadowOf(perfil).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(perfil).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("suplantar", false));
        assertEquals("U3marta", Aplicacion.getInstance().getUsuarioSuplantado().getCodigo());
        // Impersonating stores a separate token for the impersonated user.
        assertFalse(Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty());

        Activity_Datos_Usuario propio = openProfile("U1pareja", false);
        assertEquals(View.VISIBLE, propio.findViewById(R.id.snackbarSuplantando).getVisibility());
        propio.findViewById(R.id.btVolver).performClick();
        // Going back leaves the impersonated user's token empty.
        assertTrue(Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty());
        // The default of true makes the check fail if the extra is missing, so it must be present
        // and false.
        assertFalse(Shadows.shadowOf(propio).getNextStartedActivity().getBooleanExtra("suplantar", true));
    }

    /**
     * A refusal, then no answer once the stub server is stopped, both end in the server-error
     * dialog and no screen starts.
     */
    @Test
    public void aRefusedOrUnansweredImpersonationStaysOnTheProfile() {
        login("carlos@example.com", "carlos123");
        Activity_Datos_Usuario perfil = openProfile("U3marta", false);
        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionSuplantar);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialogText().contains(string(R.string.error_servidor)));
        android.app.Dialog refused = ShadowDialog.getLatestDialog();
        server.stop();
        Shadows.shadowOf(perfil).clickMenuItem(R.id.actionSuplantar);
        // The second error must come in a new dialog, not the refusal's one still recorded as
        // latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialogText().contains(string(R.string.error_servidor)));
        assertNull(Shadows.shadowOf(perfil).getNextStartedActivity());
    }
}
