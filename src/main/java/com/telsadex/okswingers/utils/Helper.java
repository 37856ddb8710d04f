/*
 * Static helpers shared by the app. The session and the lists of deleted chats and message ids are
 * stored as strings and flags in one private SharedPreferences file, with users and lists kept as
 * JSON text. Messages, notifications and swiped users are Realm rows; each Realm method opens the
 * default instance, works in its own transaction where it writes, and closes the instance before
 * returning. Reads copy Realm rows into plain model objects so that callers never hold managed
 * rows. The remaining methods cover version comparison, distance labels, bitmaps, permissions and
 * screen metrics.
 */
package com.telsadex.okswingers.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.MensajeBD;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.models.NotificacionBD;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.models.UsuarioBD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import io.realm.Realm;

/**
 * Static helpers. The session (stored user, login flag, push token, lock code, update-position
 * flag, deleted chats and messages) lives in SharedPreferences; messages, notifications and the
 * users already swiped live in the default Realm that Aplicacion configures.
 */
public class Helper {
    /**
     * Name of the preferences file; the constants below are its keys.
     */
    private static final String PREFS = "okswingers";
    private static final String USUARIO = "usuario";
    private static final String LOGIN = "login";
    private static final String TOKEN = "token";
    private static final String CODIGO_BLOQUEO = "codigoBloqueo";
    private static final String ACTUALIZAR_POSICION = "actualizarPosicion";
    private static final String CONVERSACIONES_ELIMINADAS = "conversacionesEliminadas";
    private static final String MENSAJES_ELIMINADOS = "mensajesEliminados";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ******************   SESION   ******************

    /**
     * The logged-in user as login stored it; an empty Usuario when nobody is stored, never null.
     */
    public static Usuario LoadUsuario(Context context) {
        // Starts from an empty user, so both a missing entry and unreadable JSON give a user with
        // default fields.
        Usuario usuario = new Usuario();
        String stored = prefs(context).getString(USUARIO, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                // optString gives "" and optBoolean gives false for a missing key, so a field
                // saved as null reads back as "".
                usuario.setToken(json.optString("token"));
                usuario.setCodigo(json.optString("codigo"));
                usuario.setUsuario(json.optString("usuario"));
                usuario.setAvatar(json.optString("avatar"));
                usuario.setAdmin(json.optBoolean("admin"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return usuario;
    }

    public static void saveUsuario(Context context, Usuario usuario) {
        try {
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the stored JSON.
            JSONObject json = new JSONObject()
                    .put("token", usuario.getToken())
                    .put("codigo", usuario.getCodigo())
                    .put("usuario", usuario.getUsuario())
                    .put("avatar", usuario.getAvatar())
                    .put("admin", usuario.isAdmin());
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so a LoadUsuario right after this sees the new user.
            prefs(context).edit().putString(USUARIO, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLogin(Context context) {
        return prefs(context).getBoolean(LOGIN, false);
    }

    public static void saveLogin(Context context, boolean login) {
        prefs(context).edit().putBoolean(LOGIN, login).apply();
    }

    /**
     * Signs out on this phone: the stored user, the login flag and the lock code go.
     */
    public static void cerrarSesion(Context context) {
        // The push token, the update-position flag and the deleted chats and messages survive
        // sign-out.
        prefs(context).edit().remove(USUARIO).remove(LOGIN).remove(CODIGO_BLOQUEO).apply();
    }

    public static String loadToken(Context context) {
        // "" when no token was ever saved.
        return prefs(context).getString(TOKEN, "");
    }

    public static void saveToken(Context context, String token) {
        // A null token is stored as "", so loadToken never returns null.
        prefs(context).edit().putString(TOKEN, token == null ? "" : token).apply();
    }

    public static String loadCodigoBloqueo(Context context) {
        return prefs(context).getString(CODIGO_BLOQUEO, "");
    }

    public static void saveCodigoBloqueo(Context context, String codigo) {
        prefs(context).edit().putString(CODIGO_BLOQUEO, codigo).apply();
    }

    public static boolean loadActualizarPosicion(Context context) {
        // Defaults to true until the flag is saved.
        return prefs(context).getBoolean(ACTUALIZAR_POSICION, true);
    }

    public static void saveActualizarPosicion(Context context, boolean actualizar) {
        prefs(context).edit().putBoolean(ACTUALIZAR_POSICION, actualizar).apply();
    }

    // ******************   CONVERSACIONES Y MENSAJES ELIMINADOS   ******************

    /**
     * Every deleted conversation: {"codigo", "fecha" (yyyy-MM-dd HH:mm:ss, when it was deleted),
     * "visible" (true again once a new message arrives)}.
     */
    public static JSONArray loadConversacionesEliminadas(Context context) {
        try {
            // Stored text that cannot be parsed gives an empty list instead of an exception.
            return new JSONArray(prefs(context).getString(CONVERSACIONES_ELIMINADAS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static JSONObject loadConversacionEliminadaUsuario(Context context, String codigo) {
        JSONArray todas = loadConversacionesEliminadas(context);
        for (int i = 0; i < todas.length(); i++) {
            JSONObject conversacion = todas.optJSONObject(i);
            // Returns the first match; an entry without codigo compares as "".
            if (conversacion != null && conversacion.optString("codigo").equals(codigo)) return conversacion;
        }
        // null means the conversation was never deleted.
        return null;
    }

    /**
     * Puts the conversation into the list in place of the one with its codigo, and stores it.
     */
    public static void eliminarConversacion(Context context, JSONObject conversacion, JSONArray todas) {
        // Rebuilds the list without any entry of the same codigo and then appends the new one, so
        // each codigo appears once and the latest entry comes last; entries that are not objects
        // are dropped.
        JSONArray nuevas = new JSONArray();
        for (int i = 0; i < todas.length(); i++) {
            JSONObject otra = todas.optJSONObject(i);
            if (otra != null && !otra.optString("codigo").equals(conversacion.optString("codigo"))) nuevas.put(otra);
        }
        nuevas.put(conversacion);
        prefs(context).edit().putString(CONVERSACIONES_ELIMINADAS, nuevas.toString()).apply();
    }

    public static ArrayList<Integer> loadMensajesEliminados(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(prefs(context).getString(MENSAJES_ELIMINADOS, "[]"));
            // getInt throws on the first non-numeric entry, and the ids read before it are still
            // returned.
            for (int i = 0; i < json.length(); i++) ids.add(json.getInt(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static void eliminarMensaje(Context context, Mensaje mensaje) {
        ArrayList<Integer> ids = loadMensajesEliminados(context);
        // The id is added only once, however often the message is deleted.
        if (!ids.contains(mensaje.getId())) ids.add(mensaje.getId());
        prefs(context).edit().putString(MENSAJES_ELIMINADOS, new JSONArray(ids).toString()).apply();
    }

    // ******************   MENSAJES (Realm)   ******************

    public static void saveMensaje(Mensaje mensaje) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MensajeBD row = new MensajeBD();
        row.setId(mensaje.getId());
        row.setUsuario(mensaje.getUsuario());
        row.setCodigo(mensaje.getCodigo());
        row.setMensaje(mensaje.getMensaje());
        row.setArchivo(mensaje.getArchivo());
        row.setFecha(mensaje.getFecha());
        // Stores 1 for a Mio message and 0 for any other type; the load methods map 1 back to Mio
        // and anything else to Suyo.
        row.setPropio(mensaje.getTipo() == Mensaje.Tipo.Mio ? 1 : 0);
        row.setVisto(mensaje.getVisto());
        row.setTimestamp(mensaje.getTimestamp());
        realm.copyToRealm(row);
        realm.commitTransaction();
        realm.close();
    }

    public static ArrayList<Mensaje> loadMensajesNoVistos() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Mensaje> mensajes = new ArrayList<>();
        // A visto value of 0 marks a message as unseen.
        for (MensajeBD row : realm.where(MensajeBD.class).equalTo("visto", 0).findAll()) {
            // Each row is copied field by field into a plain Mensaje before the Realm is closed,
            // because managed rows cannot be read after close.
            Mensaje mensaje = new Mensaje();
            mensaje.setId(row.getId());
            mensaje.setUsuario(row.getUsuario());
            mensaje.setCodigo(row.getCodigo());
            mensaje.setMensaje(row.getMensaje());
            mensaje.setArchivo(row.getArchivo());
            mensaje.setFecha(row.getFecha());
            mensaje.setTipo(row.getPropio() == 1 ? Mensaje.Tipo.Mio : Mensaje.Tipo.Suyo);
            mensaje.setVisto(row.getVisto());
            mensaje.setTimestamp(row.getTimestamp());
            mensajes.add(mensaje);
        }
        realm.close();
        return mensajes;
    }

    public static int loadCantidadMensajesNoVistosUsuario(String codigo) {
        Realm realm = Realm.getDefaultInstance();
        // Realm counts as a long, and the count is cast to int here.
        int cantidad = (int) realm.where(MensajeBD.class).equalTo("codigo", codigo).equalTo("visto", 0).count();
        realm.close();
        return cantidad;
    }

    /**
     * The text of the newest stored message of that conversation, or "" when none is stored.
     */
    public static String loadUltimoMensaje(String codigo) {
        Realm realm = Realm.getDefaultInstance();
        MensajeBD ultimo = null;
        for (MensajeBD row : realm.where(MensajeBD.class).equalTo("codigo", codigo).findAll()) {
            // With >=, the row that comes later in the results wins a tie on timestamp.
            if (ultimo == null || row.getTimestamp() >= ultimo.getTimestamp()) ultimo = row;
        }
        realm.close();
        return ultimo == null ? "" : ultimo.getMensaje();
    }

    public static void updateMensajesLeidos(String codigo) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Marks every stored message of that conversation as seen, both sent and received.
        for (MensajeBD row : realm.where(MensajeBD.class).equalTo("codigo", codigo).findAll()) row.setVisto(1);
        realm.commitTransaction();
        realm.close();
    }

    // ******************   NOTIFICACIONES (Realm)   ******************

    public static void saveNotificacion(Notificacion notificacion) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NotificacionBD row = new NotificacionBD();
        // The type is stored by its enum name, and loadNotificaciones reads it back with valueOf,
        // so renaming a constant makes its old rows fail to load.
        row.setTipo(notificacion.getTipo().name());
        row.setUsuario(notificacion.getUsuario());
        row.setCodigo(notificacion.getCodigo());
        row.setImagen(notificacion.getImagen());
        row.setFecha(notificacion.getFecha());
        row.setVisto(notificacion.getVisto());
        row.setTimestamp(notificacion.getTimestamp());
        row.setTitulo(notificacion.getTitulo());
        row.setSubtitulo(notificacion.getSubtitulo());
        row.setBoton1(notificacion.getBoton1());
        row.setBoton2(notificacion.getBoton2());
        row.setUrl(notificacion.getUrl());
        row.setAmistadRespondida(notificacion.getAmistadRespondida());
        realm.copyToRealm(row);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Every stored notification, newest first.
     */
    public static ArrayList<Notificacion> loadNotificaciones() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Notificacion> notificaciones = new ArrayList<>();
        for (NotificacionBD row : realm.where(NotificacionBD.class).findAll()) {
            Notificacion notificacion = new Notificacion();
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant.
            notificacion.setTipo(Notificacion.Tipo.valueOf(row.getTipo()));
            notificacion.setUsuario(row.getUsuario());
            notificacion.setCodigo(row.getCodigo());
            notificacion.setImagen(row.getImagen());
            notificacion.setFecha(row.getFecha());
            notificacion.setVisto(row.getVisto());
            notificacion.setTimestamp(row.getTimestamp());
            notificacion.setTitulo(row.getTitulo());
            notificacion.setSubtitulo(row.getSubtitulo());
            notificacion.setBoton1(row.getBoton1());
            notificacion.setBoton2(row.getBoton2());
            notificacion.setUrl(row.getUrl());
            notificacion.setAmistadRespondida(row.getAmistadRespondida());
            notificaciones.add(notificacion);
        }
        realm.close();
        // Reverses the order of the query results.
        Collections.reverse(notificaciones);
        return notificaciones;
    }

    public static ArrayList<Notificacion> loadNotificacionesNoVistas() {
        ArrayList<Notificacion> noVistas = new ArrayList<>();
        for (Notificacion notificacion : loadNotificaciones()) {
            // Filters the full list, so the unseen ones keep the same order.
            if (notificacion.getVisto() == 0) noVistas.add(notificacion);
        }
        return noVistas;
    }

    /**
     * Marks that notification as seen; like deleteNotificacion, it is found by timestamp, codigo
     * and tipo.
     */
    public static void updateNotificacionVista(Notificacion notificacion) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Every row matching all three fields is marked, including duplicates.
        for (NotificacionBD row : realm.where(NotificacionBD.class)
                .equalTo("timestamp", notificacion.getTimestamp())
                .equalTo("codigo", notificacion.getCodigo())
                .equalTo("tipo", notificacion.getTipo().name())
                .findAll()) {
            row.setVisto(1);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Notifications have no id: the one with the same timestamp, codigo and tipo goes.
     */
    public static void deleteNotificacion(Notificacion notificacion) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(NotificacionBD.class)
                .equalTo("timestamp", notificacion.getTimestamp())
                .equalTo("codigo", notificacion.getCodigo())
                .equalTo("tipo", notificacion.getTipo().name())
                .findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Drops the stored friendship requests of that user.
     */
    public static void deletePeticionAmistad(String codigo) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Only AMISTAD rows of that user are removed; other notifications from the user stay.
        realm.where(NotificacionBD.class).equalTo("codigo", codigo).equalTo("tipo", Notificacion.Tipo.AMISTAD.name())
                .findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Marks that user's birthday notifications as seen.
     */
    public static void updateCumpleanos(String codigo) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (NotificacionBD row : realm.where(NotificacionBD.class).equalTo("codigo", codigo)
                .equalTo("tipo", Notificacion.Tipo.CUMPLEANOS.name()).findAll()) {
            row.setVisto(1);
        }
        realm.commitTransaction();
        realm.close();
    }

    // ******************   USUARIOS VISTOS (Realm)   ******************

    public static void saveUsuarioVisto(Usuario usuario, boolean gusta) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UsuarioBD row = new UsuarioBD();
        row.setCodigo(usuario.getCodigo());
        // One new row per call; 1 means liked and 0 means not.
        row.setGusta(gusta ? 1 : 0);
        realm.copyToRealm(row);
        realm.commitTransaction();
        realm.close();
    }

    public static ArrayList<Usuario> loadUsuariosVisto() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Usuario> usuarios = new ArrayList<>();
        // Only the codigo is copied out; the liked flag is not returned.
        for (UsuarioBD row : realm.where(UsuarioBD.class).findAll()) {
            Usuario usuario = new Usuario();
            usuario.setCodigo(row.getCodigo());
            usuarios.add(usuario);
        }
        realm.close();
        return usuarios;
    }

    // ******************   VARIOS   ******************

    public static String obtenerCodigoIdioma() {
        // The language code of the default locale, for example "es".
        return Locale.getDefault().getLanguage();
    }

    public static boolean isInternetDisponible(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no connectivity service or no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getHWID(Context context) {
        // Returns the ANDROID_ID value from Settings.Secure.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Compares dotted versions part by part as numbers: negative when v1 is older than v2.
     */
    public static int versionCompare(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        // Example: "1.10" against "1.9" compares 10 with 9 and returns positive; "2.0" against "2"
        // pads the missing part with 0 and returns 0. A part that is not a number throws
        // NumberFormatException.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    public static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    public static double radiansToDegrees(double radians) {
        return radians * 180 / Math.PI;
    }

    /**
     * A distance in km as the parts of its label: [metres, "m"] below 1 km, [km, "km"] for whole
     * kilometres, else [km, tenths, "km"] (2.5 gives "2", "5", "km").
     */
    public static ArrayList<String> obtenerDistanciaReal(double km) {
        ArrayList<String> valores = new ArrayList<>();
        if (km < 1) {
            // Example: 0.4567 km becomes 457 and "m".
            valores.add(String.valueOf(Math.round(km * 1000)));
            valores.add("m");
            return valores;
        }
        // Rounds to tenths first: 2.96 gives 30, which is "3" and "km" with no tenths part; 12.34
        // gives 123, which is "12", "3" and "km".
        long decimas = Math.round(km * 10);
        valores.add(String.valueOf(decimas / 10));
        if (decimas % 10 != 0) valores.add(String.valueOf(decimas % 10));
        valores.add("km");
        return valores;
    }

    /**
     * Whole days from fecha1 to fecha2, both read with the format; 0 when either cannot be read.
     */
    public static long DifferenceDays(String fecha1, String fecha2, SimpleDateFormat format) {
        try {
            long desde = format.parse(fecha1).getTime();
            long hasta = format.parse(fecha2).getTime();
            // Rounds the millisecond difference to the nearest whole day, so times 36 hours apart
            // give 2. The result is negative when fecha2 is earlier.
            return Math.round((hasta - desde) / 86400000.0);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Launchers take the badge count from the app's notifications; there is nothing to set here.
     */
    public static void addBadge(Context context, int cantidad) {
    }

    /**
     * While the app is flagged as outdated, sends the user to its page in the store.
     */
    public static void startUpdater(Context context) {
        // A null flag counts as not outdated.
        if (Boolean.TRUE.equals(Aplicacion.getInstance().getNeedUpdateApplication())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            // Needed to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The activity of this app on screen, or null while the app is in the background.
     */
    public static ComponentName getVisibleViewController(Context context) {
        // Goes through Foreground.get, which registers the tracker on first use.
        return Foreground.get(context).getVisibleActivity();
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Blocks on the network, so Android rejects the call on the main thread. Returns null
            // on an IO error, and decodeStream returns null when the data is not an image.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // Crops the centre square: a 300x200 bitmap gives size 200, left 50 and top 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle is drawn first; with SRC_IN, the bitmap then shows only where the circle is
        // opaque, and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * True when a location permission is granted; else asks for both with request code 301.
     */
    public static boolean requestLocationPermissions(Activity activity) {
        // Either permission is enough; when neither is granted, the answer reaches the activity's
        // onRequestPermissionsResult with code 301.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 301);
        return false;
    }

    public static int getScreenWidth() {
        // Taken from the system resources, so these are the display's metrics and not the
        // window's.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void copyToClipboard(Context context, String texto) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is used as the clip label as well.
        clipboard.setPrimaryClip(ClipData.newPlainText(texto, texto));
    }

    /**
     * Writes the bitmap as a JPEG of that quality into the app's files.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, int quality, String fileName) {
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(loadFile(context, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file of that name in the app's files; an absolute path is taken as it is.
     */
    public static File loadFile(Context context, String name) {
        File file = new File(name);
        // A relative name resolves under getFilesDir.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), name);
    }
}
