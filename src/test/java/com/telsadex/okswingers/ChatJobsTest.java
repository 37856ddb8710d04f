package com.telsadex.okswingers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsadex.okswingers.controllers.Activity_Conversacion;
import com.telsadex.okswingers.controllers.Activity_Datos_Usuario;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Fragment_Chats;
import com.telsadex.okswingers.controllers.Fragment_Notificaciones;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Chats, a conversation, notifications and push messages. */
public class ChatJobsTest extends AppTest {

    private Usuario carlos() {
        Usuario carlos = new Usuario();
        carlos.setCodigo("U2carlos");
        carlos.setUsuario("Carlos");
        return carlos;
    }

    private Activity_Conversacion openChat() {
        Activity_Conversacion chat = launch(Activity_Conversacion.class, new Intent().putExtra("usuario", carlos()));
        waitFor(() -> true);
        return chat;
    }

    private static RecyclerView mensajes(Activity_Conversacion chat) {
        return chat.findViewById(R.id.lv);
    }

    @Test
    public void myConversationsAreListedAndADeletedOneIsHidden() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Hola+pareja");
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        main.getBottomBar().setCurrentItem(4);
        Fragment_Chats chats = (Fragment_Chats) main.getAdapter().getItem(4);
        RecyclerView lv = chats.getView().findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Carlos", ((TextView) lv.getChildAt(0).findViewById(R.id.lblTitulo)).getText().toString());
        assertEquals("Hola pareja", ((TextView) lv.getChildAt(0).findViewById(R.id.lblSubtitulo)).getText().toString());

        lv.getChildAt(0).performLongClick();
        main.findViewById(R.id.actionDelete).performClick();
        waitFor(() -> lv.getAdapter().getItemCount() == 0);
        assertFalse(Helper.loadConversacionEliminadaUsuario(main, "U2carlos").optBoolean("visible", true));
        chats.listadoUsuarios();
        waitFor(() -> true);
        assertEquals(0, lv.getAdapter().getItemCount());
    }

    @Test
    public void aConversationShowsMineRightAndTheirsLeft() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Hola");
        String pareja = login("pareja@example.com", "pareja123").getToken();
        api(pareja, "send-message.php", "codigo=U2carlos&mensaje=Buenas");
        Activity_Conversacion chat = openChat();
        RecyclerView lv = mensajes(chat);
        waitFor(() -> lv.getChildCount() == 2);
        assertEquals(1, lv.getAdapter().getItemViewType(0));
        assertEquals(0, lv.getAdapter().getItemViewType(1));
        assertEquals("Buenas", ((TextView) lv.getChildAt(1).findViewById(R.id.lblMensaje)).getText().toString());
        assertEquals("Carlos", ((TextView) chat.findViewById(R.id.action_bar_title_1)).getText().toString());
    }

    @Test
    public void aTextIsSentAndTheOtherAccountReadsIt() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Hola");
        login("pareja@example.com", "pareja123");
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> sonidos = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
        Activity_Conversacion chat = openChat();
        // The conversation loads on opening: typing waits for it, or its answer could land after the sent text.
        waitFor(() -> mensajes(chat).getAdapter().getItemCount() == 1);
        EditText texto = chat.findViewById(R.id.tbMensaje);
        texto.setText("   ");
        chat.findViewById(R.id.btEnviar).performClick();
        texto.setText("¿Quedamos? 😀");
        chat.findViewById(R.id.btEnviar).performClick();
        assertEquals("", texto.getText().toString());
        waitFor(() -> mensajes(chat).getAdapter().getItemCount() == 2);
        // The sent sound's player is released once it has played.
        waitFor(() -> !sonidos.isEmpty() && sonidos.get(0).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.END);

        String leidos = api(carlos, "list-messages.php?codigo=U1pareja", null);
        assertTrue(leidos.contains("¿Quedamos? 😀"));
        assertEquals(2, leidos.split("\"id\"").length - 1);
        List<Map<String, String>> pushes = server.getPushes("U2carlos");
        assertEquals("mensaje", pushes.get(0).get("tipo"));
    }

    @Test
    public void aPhotoFromTheGalleryIsSent() throws Exception {
        login("pareja@example.com", "pareja123");
        Shadows.shadowOf(Aplicacion.getInstance()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity_Conversacion chat = openChat();
        chat.findViewById(R.id.btAdjuntar).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView origen = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(origen).performItemClick(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult galeria = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(104, galeria.requestCode);

        File foto = new File(chat.getCacheDir(), "galeria.png");
        Files.copy(new File("stubs/server/media/carlos2.png").toPath(), foto.toPath());
        Shadows.shadowOf(chat).receiveResult(galeria.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        waitFor(() -> mensajes(chat).getAdapter().getItemCount() == 1);
        assertEquals(2, mensajes(chat).getAdapter().getItemViewType(0));

        String carlos = login("carlos@example.com", "carlos123").getToken();
        String leidos = api(carlos, "list-messages.php?codigo=U1pareja", null);
        String archivo = leidos.replaceAll(".*\"archivo\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        try (java.io.InputStream in = new java.net.URL(archivo).openStream()) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(foto.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void messagesAreCopiedAndDeletedOnThisPhoneOnly() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Primero");
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Segundo");
        login("pareja@example.com", "pareja123");
        Activity_Conversacion chat = openChat();
        RecyclerView lv = mensajes(chat);
        waitFor(() -> lv.getChildCount() == 2);

        lv.getChildAt(0).findViewById(R.id.contentMensaje).performLongClick();
        chat.findViewById(R.id.actionCopiar).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Primero" + System.lineSeparator(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> !lv.hasPendingAdapterUpdates() && !lv.isLayoutRequested());

        longPress(lv.getChildAt(1).findViewById(R.id.contentMensaje));
        assertEquals(1, ((com.telsadex.okswingers.adapters.AdapterConversacion) lv.getAdapter()).getSelectedIds().size());
        chat.findViewById(R.id.actionDelete).performClick();
        assertTrue(dialogText().contains(string(R.string.dialogEliminarMensaje)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lv.getAdapter().getItemCount() == 1);

        Activity_Conversacion again = openChat();
        waitFor(() -> mensajes(again).getChildCount() == 1);
        assertEquals("Primero", ((TextView) mensajes(again).getChildAt(0).findViewById(R.id.lblMensaje)).getText().toString());
        assertTrue(api(carlos, "list-messages.php?codigo=U1pareja", null).contains("Segundo"));
    }

    /** A finger held on the view past the long-press time, then lifted, as the window delivers it. */
    private static void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + 5, y = at[1] + 5;
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 600));
        long up = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, up, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    @Test
    public void theToolbarOpensThePartnersProfileWithoutTheChatButton() {
        login("pareja@example.com", "pareja123");
        Activity_Conversacion chat = openChat();
        chat.findViewById(R.id.toolbarConversation).performClick();
        waitFor(() -> Shadows.shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent perfil = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Datos_Usuario.class.getName(), perfil.getComponent().getClassName());
        assertTrue(perfil.getBooleanExtra("fromChat", false));
        Activity_Datos_Usuario datos = launch(Activity_Datos_Usuario.class, perfil);
        assertEquals(View.GONE, datos.findViewById(R.id.fabChat).getVisibility());
    }

    @Test
    public void aMessageArrivingWhileTheChatIsOpenIsAppended() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        login("pareja@example.com", "pareja123");
        Activity_Conversacion chat = openChat();
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Estoy+llegando");
        deliverPush(server.getPushes("U1pareja").get(0));
        waitFor(() -> mensajes(chat).getAdapter().getItemCount() == 1);
        assertTrue(Helper.loadMensajesNoVistos().isEmpty());
    }

    @Test
    public void aFriendshipRequestIsStoredAndAnsweredFromTheNotifications() throws Exception {
        String marta = login("marta@example.com", "marta123").getToken();
        api(marta, "make-friend-request.php?codigo=U1pareja", "codigo=U1pareja&mensaje=Hola");
        login("pareja@example.com", "pareja123");
        Activity_Main main = launch(Activity_Main.class, new Intent());
        deliverPush(server.getPushes("U1pareja").get(0));
        Fragment_Notificaciones notificaciones = (Fragment_Notificaciones) main.getAdapter().getItem(3);
        main.getBottomBar().setCurrentItem(3);
        RecyclerView lv = notificaciones.getView().findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Marta", ((TextView) lv.getChildAt(0).findViewById(R.id.lblTitulo)).getText().toString());
        assertEquals(string(R.string.quiereSerTuAmigo2), ((TextView) lv.getChildAt(0).findViewById(R.id.lblSubtitulo)).getText().toString());
        assertEquals(1, Helper.loadNotificacionesNoVistas().size());
        assertWholeImage(lv.getChildAt(0).findViewById(R.id.btCancelar));
        assertWholeImage(lv.getChildAt(0).findViewById(R.id.btAceptar));

        lv.getChildAt(0).findViewById(R.id.btAceptar).performClick();
        waitFor(() -> lv.getAdapter().getItemCount() == 0);
        assertTrue(Helper.loadNotificaciones().isEmpty());
        assertTrue(api(marta, "friends.php", null).contains("U1pareja"));
    }

    @Test
    public void tappingABirthdayOpensTheNotificationsAndThatProfile() {
        login("pareja@example.com", "pareja123");
        Intent tap = new Intent().putExtra("notificacion", "true").putExtra("tipo", "birthday").putExtra("codigo", "U3marta");
        Activity_Main main = launch(Activity_Main.class, tap);
        assertEquals(string(R.string.notificaciones), main.getSupportActionBar().getTitle());
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(Activity_Datos_Usuario.class.getName(), Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("Marta", Aplicacion.getInstance().getUsuarioSeleccionado().getUsuario());
    }

    @Test
    public void eachPushTypeIsStoredNotifiedAndOpensItsScreen() throws Exception {
        String carlos = login("carlos@example.com", "carlos123").getToken();
        api(carlos, "send-like.php", "codigo=U1pareja&force=1");
        api(carlos, "send-message.php", "codigo=U1pareja&mensaje=Hola");
        String marta = login("marta@example.com", "marta123").getToken();
        login("pareja@example.com", "pareja123");
        List<Map<String, String>> pushes = server.getPushes("U1pareja");
        NotificationManager notifications = (NotificationManager) Aplicacion.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        deliverPush(pushes.get(0));
        Notification like = Shadows.shadowOf(notifications).getNotification(Integer.parseInt(pushes.get(0).get("timestamp")));
        assertNotNull(like);
        assertEquals(string(R.string.leGustaTuPerfil), Shadows.shadowOf(like).getContentText().toString());
        Intent tap = Shadows.shadowOf(like.contentIntent).getSavedIntent();
        assertEquals(Activity_Main.class.getName(), tap.getComponent().getClassName());
        assertEquals("like", tap.getStringExtra("tipo"));
        assertEquals(1, Helper.loadNotificacionesNoVistas().size());
        // A newer like from someone else, a second later (its own notification), leaves this one opening Carlos.
        Thread.sleep(1100);
        api(marta, "send-like.php", "codigo=U1pareja&force=1");
        deliverPush(server.getPushes("U1pareja").get(2));
        assertEquals("U2carlos", Shadows.shadowOf(like.contentIntent).getSavedIntent().getStringExtra("codigo"));

        deliverPush(pushes.get(1));
        Notification mensaje = Shadows.shadowOf(notifications).getNotification(0);
        assertEquals("Hola", Shadows.shadowOf(mensaje).getContentText().toString());
        Intent abrirChat = Shadows.shadowOf(mensaje.contentIntent).getSavedIntent();
        assertEquals(Activity_Conversacion.class.getName(), abrirChat.getComponent().getClassName());
        assertEquals("U2carlos", ((Usuario) abrirChat.getParcelableExtra("usuario")).getCodigo());
        assertEquals(1, Helper.loadMensajesNoVistos().size());

        Activity_Main main = launch(Activity_Main.class, new Intent());
        java.util.HashMap<String, String> generica = new java.util.HashMap<>();
        generica.put("tipo", "default");
        generica.put("titulo", "Fiesta");
        generica.put("subtitulo", "Este sábado en Club Luna");
        generica.put("boton1", "Ver");
        generica.put("boton2", "Cerrar");
        generica.put("imagen", "ic_vector_event");
        generica.put("url", "http://www.app-site.example/fiesta");
        generica.put("timestamp", "1700000000");
        deliverPush(generica);
        waitFor(() -> dialogText().contains("Este sábado en Club Luna"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.app-site.example/fiesta", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
    }
}
