/*
 * Receives push messages and routes them by the "tipo" data key: private chat messages,
 * user-related notifications, and an app verification event. Each case builds a model object
 * (Mensaje, Notificacion or Usuario) from the string payload. Depending on which activity Helper
 * reports as visible and on Aplicacion's chat state, it hands the object to Helper, forwards it to
 * a Messenger held by Aplicacion, posts a system notification, or a mix of these. Chat messages
 * share one system notification with id 0, while the other notifications use the payload timestamp
 * as their id. A missing or unrecognised tipo does nothing, and a JSONException during
 * handleNotification's parsing ends handling of that message.
 */
package com.telsadex.okswingers.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.controllers.Activity_Conversacion;
import com.telsadex.okswingers.controllers.Activity_Main;
import com.telsadex.okswingers.controllers.Activity_QR;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onMessageReceived is called by the messaging library off the main thread, so the work below runs
 * on a worker thread.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // handleNotification does nothing for a payload without a "tipo" key, so any message with
        // data can be passed to it.
        if (remoteMessage.getData() != null) {
            handleNotification(remoteMessage);
        }
    }

    /**
     * Reads the data map once and checks the visible activity once, then takes exactly one switch
     * branch. visibleActivity can be null, and every branch checks it before use. Only
     * JSONException is caught here; a NumberFormatException from Integer.valueOf on a missing or
     * non-numeric "id" or "timestamp" leaves this method and onMessageReceived uncaught.
     */
    private void handleNotification(RemoteMessage remoteMessage) {
        try {
            final Map<String, String> userInfo = remoteMessage.getData();
            final ComponentName visibleActivity = Helper.getVisibleViewController(MyFirebaseMessagingService.this);

            String tipo = userInfo.get("tipo");
            if (tipo != null) {
                switch (tipo) {
                    case "mensaje": {
                        Log.i(TAG, "tipo mensaje privado");

                        final Mensaje mensaje = new Mensaje();
                        mensaje.setId(Integer.valueOf(userInfo.get("id")));
                        mensaje.setCodigo(userInfo.get("codigo"));
                        mensaje.setUsuario(userInfo.get("nombre"));
                        mensaje.setTipo(Mensaje.Tipo.Suyo);
                        mensaje.setMensaje(userInfo.get("mensaje"));
                        mensaje.setFecha(userInfo.get("fecha"));
                        mensaje.setArchivo(userInfo.get("archivo"));
                        // A message starts unseen; only the branch where the open conversation
                        // matches the sender switches it to seen.
                        mensaje.setVisto(0);
                        mensaje.setTimestamp(Integer.valueOf(userInfo.get("timestamp")));

                        // If Helper returns a deleted-conversation record for the sender's codigo,
                        // it is marked visible and passed, with the whole list of deleted
                        // conversations, to Helper.eliminarConversacion.
                        JSONObject mJson = Helper.loadConversacionEliminadaUsuario(MyFirebaseMessagingService.this, mensaje.getCodigo());
                        if (mJson != null) {
                            // se marca la conversacion como visible
                            mJson.put("visible", true);
                            Helper.eliminarConversacion(MyFirebaseMessagingService.this, mJson, Helper.loadConversacionesEliminadas(MyFirebaseMessagingService.this));
                        }
                        if (visibleActivity != null) {
                            // Chat path: taken when Activity_Conversacion is on screen or
                            // Aplicacion's in-chat flag is set, even if another activity is
                            // reported as visible.
                            if (visibleActivity.getClassName().equalsIgnoreCase(Activity_Conversacion.class.getName()) || Aplicacion.getInstance().isInChat()) {
                                // Codigo values are compared without regard to case, so "AB12" and
                                // "ab12" count as the same conversation.
                                if (Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo().equalsIgnoreCase(mensaje.getCodigo())) {
                                    mensaje.setVisto(1);
                                    Helper.saveMensaje(mensaje);

                                    // The open conversation gets the message through the Messenger
                                    // with arg1 201, and no system notification is posted.
                                    Messenger messenger = Aplicacion.getInstance().getMessenger();
                                    Message msg = Message.obtain();
                                    msg.obj = mensaje;
                                    msg.arg1 = 201;
                                    try {
                                        messenger.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A chat with someone else is open, so the message is stored
                                    // unseen and announced with a notification instead.
                                    mensaje.setVisto(0);
                                    Helper.saveMensaje(mensaje);

                                    mostrarNotificacionMensaje(userInfo);
                                }
                            } else {
                                // Another activity is visible: the message is stored with visto
                                // still 0 from above and notified, and if that activity is
                                // Activity_Main it also receives the message with arg1 200.
                                Helper.saveMensaje(mensaje);

                                mostrarNotificacionMensaje(userInfo);

                                if (visibleActivity.getClassName().equalsIgnoreCase(Activity_Main.class.getName())) {
                                    Messenger messenger = Aplicacion.getInstance().getMessenger();
                                    if (messenger != null) {
                                        Message msg = Message.obtain();
                                        msg.obj = mensaje;
                                        msg.arg1 = 200;
                                        try {
                                            messenger.send(msg);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            // No visible activity: store unseen and post the system notification.
                            mensaje.setVisto(0);
                            Helper.saveMensaje(mensaje);

                            mostrarNotificacionMensaje(userInfo);
                        }
                        break;
                    }
                    case "like":
                    case "horny":
                    case "friendship-request":
                    case "friendship-request-accepted":
                    case "verification":
                    case "birthday":
                    // Seven tipos share one path: fill a Notificacion, store it, show it outside
                    // the app unless tipo is "default", and refresh Activity_Main if it is
                    // visible.
                    case "default": {
                        final Notificacion notificacion = new Notificacion();

                        String texto = "";

                        // Every tipo except "default" must carry a JSON string under "usuario"; if
                        // it cannot be parsed, the JSONException skips the rest, so nothing is
                        // stored or shown.
                        if (!tipo.equalsIgnoreCase("default")) {
                            JSONObject jsonUsuario = new JSONObject(userInfo.get("usuario"));
                            notificacion.setImagen(jsonUsuario.optString("avatar"));
                            notificacion.setUsuario(jsonUsuario.optString("nombre"));
                            notificacion.setCodigo(jsonUsuario.optString("codigo"));
                        } else
                            notificacion.setImagen(userInfo.get("imagen"));

                        if (tipo.equalsIgnoreCase("like")) {
                            Log.i(TAG, "tipo like");
                            notificacion.setTipo(Notificacion.Tipo.LIKE);
                            texto = getResources().getString(R.string.leGustaTuPerfil);
                        } else if (tipo.equalsIgnoreCase("horny")) {
                            Log.i(TAG, "tipo me pone");
                            notificacion.setTipo(Notificacion.Tipo.ME_PONE);
                            texto = getResources().getString(R.string.lePoneTuPerfil);
                        } else if (tipo.equalsIgnoreCase("friendship-request")) {
                            Log.i(TAG, "tipo amistad");

                            // si llega una peticion de amistad se elimina la peticion de amistad enviada al usuario
                            Helper.deletePeticionAmistad(notificacion.getCodigo());

                            notificacion.setTipo(Notificacion.Tipo.AMISTAD);
                            texto = getResources().getString(R.string.quiereSerTuAmigo2);
                        } else if (tipo.equalsIgnoreCase("friendship-request-accepted")) {
                            Log.i(TAG, "tipo like");
                            notificacion.setTipo(Notificacion.Tipo.AMISTAD_ACEPTADA);
                            texto = getResources().getString(R.string.aceptoTuSolicitudDeAmistad);
                        } else if (tipo.equalsIgnoreCase("verification")) {
                            Log.i(TAG, "tipo verificacion");
                            notificacion.setTipo(Notificacion.Tipo.VERIFICACION);
                            texto = getResources().getString(R.string.teHaVerificado);
                        } else if (tipo.equalsIgnoreCase("birthday")) {
                            Log.i(TAG, "tipo cumpleanos");
                            notificacion.setTipo(Notificacion.Tipo.CUMPLEANOS);
                            texto = getResources().getString(R.string.cumpleanosDe);
                        } else if (tipo.equalsIgnoreCase("default")) {
                            Log.i(TAG, "tipo generica");
                            notificacion.setTipo(Notificacion.Tipo.GENERICA);
                            // Missing keys become empty strings, so the getters read below never
                            // return null for these fields.
                            notificacion.setTitulo(userInfo.containsKey("titulo") ? userInfo.get("titulo") : "");
                            notificacion.setSubtitulo(userInfo.containsKey("subtitulo") ? userInfo.get("subtitulo") : "");
                            notificacion.setBoton1(userInfo.containsKey("boton1") ? userInfo.get("boton1") : "");
                            notificacion.setBoton2(userInfo.containsKey("boton2") ? userInfo.get("boton2") : "");
                            notificacion.setImagen(userInfo.containsKey("imagen") ? userInfo.get("imagen") : "");
                            notificacion.setUrl(userInfo.containsKey("url") ? userInfo.get("url") : "");

                            // The "break" below leaves the whole switch, so a generic notification
                            // that finds no Messenger is also never stored.
                            Messenger messenger = Aplicacion.getInstance().getMessenger();
                            // sin messenger la notificacion generica se descarta
                            if (messenger == null)
                                break;

                            Message msg = Message.obtain();
                            // The Messenger receives a list in this fixed order: title, subtitle,
                            // button1, button2, image, url. arg1 stays 0 from Message.obtain,
                            // which tells this message apart from the 200 refresh message sent
                            // further down.
                            ArrayList<String> valores = new ArrayList<>();
                            valores.add(notificacion.getTitulo());
                            valores.add(notificacion.getSubtitulo());
                            valores.add(notificacion.getBoton1());
                            valores.add(notificacion.getBoton2());
                            valores.add(notificacion.getImagen());
                            valores.add(notificacion.getUrl());
                            msg.obj = valores;
                            try {
                                messenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // The subtitle is kept as the text, but the "default" type is never
                            // shown outside the app, so it is only stored.
                            texto = notificacion.getSubtitulo();
                        }
                        notificacion.setVisto(0);
                        notificacion.setAmistadRespondida(0);
                        notificacion.setTimestamp(Integer.valueOf(userInfo.get("timestamp")));

                        Calendar calendar = Calendar.getInstance();
                        // Uses the device's local receive time, not a payload date. Calendar.MONTH
                        // is zero-based, so month index 2 becomes "03"; for example, 9:07:03 on
                        // the 5th of that month gives "-03-05 09:07:03" after the four-digit year.
                        String stringHoy = String.format("%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        notificacion.setFecha(stringHoy);

                        //  ******************   NOTIFICACIONES DENTRO DE LA APP   ******************
                        Helper.saveNotificacion(notificacion);

                        //  ******************   NOTIFICACIONES FUERA DE LA APP   ******************
                        // La notificacion generica no sera mostrada fuera de la app
                        if (!tipo.equalsIgnoreCase("default"))
                            mostrarNotificacionUsuario(userInfo, texto);

                        // si la activity visible es Activity_Main se refresca la lista de notificaciones
                        if (visibleActivity != null)
                            if (visibleActivity.getClassName().equalsIgnoreCase(Activity_Main.class.getName())) {
                                // Activity_Main receives the stored Notificacion with arg1 200,
                                // the same code the chat path uses for a new message.
                                Messenger messenger = Aplicacion.getInstance().getMessenger();
                                if (messenger != null) {
                                    Message msg = Message.obtain();
                                    msg.obj = notificacion;
                                    msg.arg1 = 200;
                                    try {
                                        messenger.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        break;
                    }
                    // Acted on only while Activity_QR is visible and Aplicacion has a QR
                    // Messenger; otherwise the event is dropped and nothing is stored.
                    case "app-verification":
                        if (visibleActivity != null)
                            if (visibleActivity.getClassName().equalsIgnoreCase(Activity_QR.class.getName())) {
                                Messenger messenger = Aplicacion.getInstance().getMessengerQR();
                                if (messenger != null) {
                                    Message msg = Message.obtain();


                                    // Only codigo, nombre and avatar are copied from the "usuario"
                                    // JSON into the Usuario sent to the QR screen.
                                    JSONObject jsonUsuario = new JSONObject(userInfo.get("usuario"));

                                    Usuario usuario = new Usuario();
                                    usuario.setCodigo(jsonUsuario.optString("codigo"));
                                    usuario.setUsuario(jsonUsuario.optString("nombre"));
                                    usuario.setAvatar(jsonUsuario.optString("avatar"));

                                    msg.obj = usuario;
                                    try {
                                        messenger.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the single chat notification. The badge is set to the count of unseen notifications
     * plus unseen messages that Helper returns. Because the notification id is always 0, each new
     * chat message replaces the previous one rather than stacking.
     */
    private void mostrarNotificacionMensaje(Map<String, String> userInfo) {
        final ArrayList<Mensaje> mensajes = Helper.loadMensajesNoVistos();
        Helper.addBadge(MyFirebaseMessagingService.this, Helper.loadNotificacionesNoVistas().size() + mensajes.size());

        // se carga el avatar como imagen circular
        Bitmap image = null;
        // An empty avatar means no large icon, and so does a null bitmap from
        // Helper.getBitmapFromURL; the circular crop is applied only to a non-null bitmap.
        if (!userInfo.get("avatar").isEmpty()) {
            image = Helper.getBitmapFromURL(userInfo.get("avatar"));
            if (image != null)
                image = Helper.getCircularBitmap(image);
        }

        Usuario usuario = new Usuario();
        usuario.setCodigo(userInfo.get("codigo"));
        usuario.setUsuario(userInfo.get("nombre"));
        usuario.setAvatar(userInfo.get("avatar"));

        // Creates an explicit intent for an Activity Activity_Conversacion
        Intent resultIntent = new Intent(MyFirebaseMessagingService.this, Activity_Conversacion.class);
        // Passing the sender as a Usuario lets Activity_Conversacion open on that conversation;
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        resultIntent.putExtra("usuario", usuario);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // This ensures that navigating backward from the Activity leads back to its parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyFirebaseMessagingService.this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Activity_Conversacion.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means all chat notifications share one
        // PendingIntent, whose "usuario" extra is replaced by the latest sender.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this);
        // From Lollipop on, a dedicated status-bar drawable is used; older versions fall back to
        // the launcher mipmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon_okswingers);
        else
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.colorIcono));
        // The LED timing is 1 ms on and 1 ms off, unlike the 1000 ms values used for user
        // notifications.
        notificationBuilder.setLights(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.colorIcono), 1, 1);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // With at most one unseen message, the notification shows the sender's name and text; with
        // more, it switches to a summary. For example, 3 unseen gives the app name as title, "3 "
        // plus the mensajes string as text, and three inbox lines.
        if (mensajes.size() <= 1) {
            if (image != null)
                notificationBuilder.setLargeIcon(image);

            notificationBuilder.setContentTitle(userInfo.get("nombre"));
            notificationBuilder.setContentText(userInfo.get("mensaje"));
        } else {
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setContentText(mensajes.size() + " " + getResources().getString(R.string.mensajes));

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < mensajes.size(); i++) {
                // Index 7 would be the eighth line, so the inbox shows at most seven messages.
                if (i == 7)
                    break;

                // A message with a non-empty archivo is shown with a fixed line in place of the
                // user and text.
                if (mensajes.get(i).getArchivo().isEmpty())
                    style.addLine(mensajes.get(i).getUsuario() + ": " + mensajes.get(i).getMensaje());
                else
                    style.addLine("\uD83D\uDCF7");
            }
            notificationBuilder.setStyle(style);
            // The number is the full unseen count even when the lines are capped, so 10 unseen
            // shows seven lines and the number 10.
            notificationBuilder.setNumber(mensajes.size());
        }
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) MyFirebaseMessagingService.this.getSystemService(MyFirebaseMessagingService.this.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Posts one system notification per user event, opening Activity_Main. A JSONException while
     * reading "usuario" is caught here, so the notification still appears, with an empty title, an
     * empty codigo extra and no image.
     */
    final private void mostrarNotificacionUsuario(final Map<String, String> userInfo, String texto) {
        Helper.addBadge(MyFirebaseMessagingService.this, Helper.loadNotificacionesNoVistas().size() + Helper.loadMensajesNoVistos().size());

        Bitmap image = null;

        String nombre = "";
        String codigo = "";
        try {
            JSONObject jsonUsuario = new JSONObject(userInfo.get("usuario"));
            nombre = jsonUsuario.optString("nombre");
            codigo = jsonUsuario.optString("codigo");

            if (!jsonUsuario.optString("avatar").isEmpty()) {
                image = Helper.getBitmapFromURL(jsonUsuario.optString("avatar"));
                if (image != null)
                    image = Helper.getCircularBitmap(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Creates an explicit intent for an Activity Activity_Main
        Intent resultIntent = new Intent(MyFirebaseMessagingService.this, Activity_Main.class);
        // These extras tell Activity_Main the launch came from a notification, and carry the
        // sender codigo and the raw tipo string.
        resultIntent.putExtra("notificacion", true);
        resultIntent.putExtra("codigo", codigo);
        resultIntent.putExtra("tipo", userInfo.get("tipo"));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // This ensures that navigating backward from the Activity leads back to its parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyFirebaseMessagingService.this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Activity_Main.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The request code is the notification's id (its timestamp), so each notification keeps
        // its own codigo and tipo.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Integer.valueOf(userInfo.get("timestamp")), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon_okswingers);
        else
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.colorIcono));
        // The LED blinks 1000 ms on and 1000 ms off.
        notificationBuilder.setLights(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.colorIcono), 1000, 1000);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
        notificationBuilder.setContentTitle(nombre);
        notificationBuilder.setContentText(texto);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (image != null)
            notificationBuilder.setLargeIcon(image);

        notificationBuilder.setContentIntent(resultPendingIntent);

        // The notify call is posted to the main Looper; the builder is final so the Runnable can
        // use it after this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) MyFirebaseMessagingService.this.getSystemService(MyFirebaseMessagingService.this.NOTIFICATION_SERVICE);
                // el timestamp se usa como id de la notificacion
                notificationManager.notify(Integer.valueOf(userInfo.get("timestamp")), notificationBuilder.build());
            }
        });
    }
}
