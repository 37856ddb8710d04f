/*
 * Static HTTP client for the app's backend, built on Volley. Each public method builds a URL from
 * the constants below and clears the shared Volley cache. It then queues one request on
 * Aplicacion's RequestQueue with a 100-second timeout and no retries, and reports through
 * OnVolleyCompletionListener.onVolleyComplete. Success listeners parse the JSON body into models
 * such as Usuario, Foto, Evento and Club, and pass a list, one model, a String, a Boolean, an
 * ArrayList of mixed values or null. Error listeners log the HTTP status and body and pass the
 * VolleyError itself, so callers must tell results apart by runtime type. Most methods skip the
 * callback when the body's error field is non-empty, so a caller cannot count on exactly one
 * callback per request.
 */
package com.telsadex.okswingers.ws;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.MultiPartRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Asistir;
import com.telsadex.okswingers.models.Buscan;
import com.telsadex.okswingers.models.Club;
import com.telsadex.okswingers.models.Evento;
import com.telsadex.okswingers.models.Foto;
import com.telsadex.okswingers.models.Idioma;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.OrientacionSexual;
import com.telsadex.okswingers.models.Pais;
import com.telsadex.okswingers.models.Para;
import com.telsadex.okswingers.models.Perfil;
import com.telsadex.okswingers.models.TipoUsuario;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.models.Verificacion;
import com.telsadex.okswingers.utils.Helper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static and the class keeps no instance state. The only shared state it reads
 * is the Aplicacion singleton (request queue, current position, impersonated and selected users)
 * and what Helper loads from device storage. Requests are queued asynchronously, so every method
 * returns before its listener runs.
 */
public class WS {
    private static final String TAG = WS.class.getSimpleName();

    // The backend's address comes from the setting okswingers.api; by default the production one.
    public static final String URL = System.getProperty("okswingers.api", "https://www.socialapp.example/api/v2/");

    /**
     * Endpoint constants are built once, when WS is first initialised, by appending a script name
     * to URL. Changing the okswingers.api setting after that point has no effect on any of them.
     */
    public static final String LOGIN = URL + "login.php";
    public static final String ME_PONE = URL + "send-horny.php";
    public static final String NOTIFICAR_ME_GUSTA = URL + "send-like.php";
    /**
     * Constants that end in '=' expect a raw value appended directly, as bloquear does with the
     * user code. Constants that end in '?' expect whole 'name=value' pairs after them. The
     * appended values go into the query string without URL encoding.
     */
    public static final String BLOQUEAR_DESBLOQUEAR = URL + "block.php?codigo=";
    public static final String BLOQUEADOS = URL + "blocked.php";
    /**
     * Used as a POST target by validarUsuario with nothing appended, so the request goes out with
     * an empty query string after the '?'.
     */
    public static final String VAlIDAR_USUARIO = URL + "verify-qr.php?";
    public static final String REGISTRO = URL + "register.php";
    public static final String SUBIR_FOTOS = URL + "upload-photo.php";
    public static final String BUSCAR_USUARIO = URL + "search-user.php?";
    /**
     * Form-field and header names shared by the getParams and getHeaders overrides below. Renaming
     * one changes what the backend receives in every method that uses it, not just one call.
     */
    public static final String PARAM_NOMBRE = "nombre";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_HWID = "hwid";
    /**
     * Header name for the session token. Methods that need a user put the bare token here, with no
     * scheme prefix such as Bearer.
     */
    public static final String PARAM_AUTHORIZATION = "Authorization";

    /**
     * Header carrying the language code from Helper.obtenerCodigoIdioma. The catalogue methods and
     * login send it alone; the profile, club and event methods send it next to Authorization.
     */
    public static final String PARAM_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * An absolute web page rather than an API script. It is not derived from URL, so it keeps
     * pointing at the web host whatever the okswingers.api setting is.
     */
    public static final String RECUPERAR_PASS = "https://www.socialapp.example/?recuperar=1";
    public static final String EXISTS = URL + "exists.php";
    public static final String ACTUALIZAR_UBICACION = URL + "update-location.php";

    /**
     * Form field that login fills with the value from Helper.loadToken. This is separate from the
     * session token the server returns in its reply.
     */
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_LATITUD = "latitud";
    public static final String PARAM_LONGITUD = "longitud";
    public static final String PARAM_RADIO = "radio";
    public static final String PARAM_ALL = "all";
    public static final String PARAM_CODIGO = "codigo";
    /**
     * Kept with its trailing '[]'. buscarGenteCerca strips those two characters and adds an
     * explicit index, producing keys such as codigos[0] and codigos[1] so each entry stays
     * distinct in the HashMap.
     */
    public static final String PARAM_CODIGOS = "codigos[]";


    /**
     * Ends in '?', and obtenerFotos appends 'codigo=' plus the user code to it.
     */
    public static final String FOTOS = URL + "photos.php?";
    public static final String PARAM_EDAD = "edad";
    public static final String PARAM_MENSAJE = "mensaje";
    public static final String ENVIAR_MENSAJE = URL + "send-message.php";
    /**
     * The radius value is appended straight after 'radio=', so both buscarGenteCerca overloads
     * must add the radius before any other '&name=value' pair.
     */
    public static final String CERCA_MIA = URL + "list-nearby.php?radio=";
    public static final String LISTADO_USUARIOS = URL + "list-conversations.php";
    /**
     * obtenerConversacion appends the other user's code right after 'codigo='.
     */
    public static final String CONVERSACION = URL + "list-messages.php?codigo=";
    /**
     * cargarPerfilUsuario and cargarFotosUsuario both start from this address and then add their
     * own extra query pairs.
     */
    public static final String DATOS_USUARIO = URL + "user.php?codigo=";
    public static final String SELECCIONAR_FOTOS = URL + "user.php?codigo=";
    /**
     * The two orientation catalogue addresses differ only in the hombre flag, 0 here and 1 below.
     * Each has its own loader method with otherwise identical parsing.
     */
    public static final String ORIENTACION_SEXUAL_ELLA = URL + "orientaciones.php?hombre=0";
    public static final String ORIENTACION_SEXUAL_EL = URL + "orientaciones.php?hombre=1";
    public static final String PAISES = URL + "countries.php";
    public static final String ACTUALIZAR_PERFIL = URL + "update-profile.php";
    public static final String IDIOMAS = URL + "idiomas.php";
    public static final String BUSCAN = URL + "buscan.php";
    public static final String PARA = URL + "para.php";
    /**
     * Prefixes for the indexed lists actualizarPerfil sends, such as buscan[0] and para[1]. They
     * carry no '[]' suffix, unlike PARAM_FOTOS and PARAM_CODIGOS.
     */
    public static final String PARAM_BUSCAN = "buscan";
    public static final String PARAM_PARA = "para";
    public static final String PARAM_HABLAN = "hablan";
    public static final String PARAM_FORCE = "force";
    public static final String PARAM_DIRECCION = "direccion";
    public static final String PARAM_ZONA_ID = "zona_id";
    /**
     * Trimmed the same way as PARAM_CODIGOS. actualizarFotos sends 'fotos' plus '[i]' for each
     * slot in the list it is given.
     */
    public static final String PARAM_FOTOS = "fotos[]";
    public static final String PARAM_IMAGEN = "imagen";
    /**
     * Both carry the anchoMiniatura and altoMiniatura int arguments as decimal strings. They are
     * used by actualizarFotos and actualizarPerfil.
     */
    public static final String PARAM_ANCHO_MINIATURA = "ancho";
    public static final String PARAM_ALTO_MINIATURA = "alto";
    /**
     * actualizarPerfil sends this flag as '1' or '0'. cargarPerfilUsuario reads the same key back
     * with optInt.
     */
    public static final String PARAM_INCLUIR_FOTOS_RED = "incluir_fotos_red";
    public static final String PARAM_ONLY_APP = "only_app";
    /**
     * Query name for the page number in cargarListado, which appends the int pagina as text.
     */
    public static final String PARAM_PAGINA = "page";
    public static final String ACTUALIZAR_FOTOS = URL + "update-photos.php";
    /**
     * Bracketed keys send two nested groups, hombre and mujer, each with name, date and
     * orientation. With a single profile, actualizarPerfil fills all six keys and sends the unused
     * group as empty strings.
     */
    public static final String PARAM_PERFILES_HOMBRE_FECHA = "perfiles[hombre][fecha]";
    public static final String PARAM_PERFILES_HOMBRE_NOMBRE = "perfiles[hombre][nombre]";
    public static final String PARAM_PERFILES_HOMBRE_ORIENTACION = "perfiles[hombre][orientacion]";
    public static final String PARAM_PERFILES_MUJER_FECHA = "perfiles[mujer][fecha]";
    public static final String PARAM_PERFILES_MUJER_NOMBRE = "perfiles[mujer][nombre]";
    public static final String PARAM_PERFILES_MUJER_ORIENTACION = "perfiles[mujer][orientacion]";
    /**
     * Ends in '?'. solicitarAmistad appends 'codigo=...', while responderAmistad posts to it with
     * nothing appended and sends the code in the form body instead.
     */
    public static final String PEDIR_AMISTAD = URL + "make-friend-request.php?";
    public static final String PARAM_RECHAZAR = "rechazar";
    public static final String VERIFICAR = URL + "verify.php";
    public static final String PARAM_TIPO = "tipo";
    public static final String LIST_INFO = URL + "list-info.php?";
    public static final String DENUNCIAR = URL + "report.php";
    /**
     * The value is the same field name as PARAM_MENSAJE, so report text and chat text reach the
     * server under the same key.
     */
    public static final String PARAM_DENUNCIA = "mensaje";
    public static final String AMIGOS = URL + "friends.php";
    public static final String TIPO_USUARIO = URL + "buscan.php";
    /**
     * Ends in '?'. cargarVerificacionesDeUsuarios appends codigo and tipo pairs, and
     * MIS_VERIFICACIONES below gets only codigo.
     */
    public static final String LIST_VERIFICACIONES_USUARIO = URL + "list-user-verifications.php?";
    public static final String MIS_VERIFICACIONES = URL + "list-verifications.php?";
    /**
     * Like RECUPERAR_PASS, this is an absolute web page that does not follow the okswingers.api
     * setting.
     */
    public static final String REGISTRO_WEB = "https://www.socialapp.example/no-tengo-cuenta/";
    public static final String IDIOMA = "idioma";
    public static final String PARAM_CODIGO_IDIOMA = "codigoIdioma";
    public static final String CLUBS = URL + "clubs.php";
    /**
     * Detail endpoints for a club and an event. Each takes 'codigo=' plus the code appended after
     * its '?'.
     */
    public static final String INFORMACION_CLUB = URL + "club.php?";
    public static final String EVENTOS = URL + "events.php";
    public static final String INFORMACION_EVENTO = URL + "event.php?";
    public static final String SEGUIR = URL + "follow.php";
    /**
     * asistirEvento appends the event code and 'respuesta' set to the chosen Asistir value, and
     * sends both as a GET query.
     */
    public static final String ASISTIR_EVENTO = URL + "response-event.php?";
    public static final String SEGUIDORES_CLUB = URL + "followers-club.php?";
    public static final String USUARIOS_EVENTO = URL + "users-event.php?";
    /**
     * suplantar appends the target user's code here. The reply's token becomes the listener's
     * result.
     */
    public static final String SUPLANTAR_USUARIO = URL + "supplant.php?";
    public static final String LOGOUT = URL + "logout.php";
    public static final String OBTENER_CODIGO_QR = URL + "qr.php?";
    public static final String COMPROBAR_LIKE = URL + "list-likes.php";

    /**
     * Base of the public website. TERMINOS is built from it, not from the API URL.
     */
    public static final String URL_WEB = "https://www.socialapp.example/";
    public static final String TERMINOS = URL_WEB + "ajax/legal.php";

    /**
     * Ends the session on the server. The Authorization header always carries the stored logged-in
     * user's token, even while an impersonated token is set. The body is logged but not parsed, so
     * the listener gets an empty String for any successful reply, whatever it contains.
     */
    public static void cerrarSesionServer(final Context contexto, final OnVolleyCompletionListener listener){
        // Clearing the whole Volley cache first means this request cannot be answered from a
        // stored entry. Every method in the class starts the same way, which also discards cached
        // responses left by other requests.
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = LOGOUT;
        // The URL, and later the raw response, are written to logcat at info level. In other
        // methods these include user codes, coordinates and search text.
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                listener.onVolleyComplete("");
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley leaves networkResponse null when no HTTP reply arrived, for example on a
                // timeout or with no connection. Only real server replies have their status and
                // body logged.
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    // new String(byte[]) decodes with the platform default charset, which is UTF-8
                    // on Android. A body in another encoding is logged garbled but does not throw.
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                // The VolleyError itself becomes the callback argument. Listeners detect failure
                // by checking for VolleyError before casting to the success type.
                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // getHeaders runs when Volley prepares the request, so Helper.LoadUsuario is read
                // then, not when the method was called.
                params.put(PARAM_AUTHORIZATION, Helper.LoadUsuario(contexto).getToken());
                return params;
            }
        };
        // DefaultRetryPolicy(100000 ms, 0 retries, multiplier 1.0) gives one attempt with a
        // 100-second socket timeout. With zero retries the backoff multiplier never comes into
        // play.
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        // Adds the request to the application-wide RequestQueue and returns at once. The listener
        // runs later, when Volley delivers the result.
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Key used for the username in obtenerBloqueados replies and for the search text in the
     * filtrarUsuarios form body.
     */
    public static final String PARAM_USUARIO = "usuario";

    /**
     * Fetches the current account's blocked users. Each entry in 'bloqueados' becomes a Usuario
     * holding only its username and code. A successful but empty array passes an empty list.
     */
    public static void obtenerBloqueados(final Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = BLOQUEADOS;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                // Created before parsing so the catch block can still pass whatever entries were
                // parsed before a JSONException. That list may be partial, or empty if the body
                // was malformed from the start.
                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    // optString returns an empty String when 'error' is absent, so a body without
                    // that key counts as success. A non-empty error value sends no callback at
                    // all.
                    if(json.optString("error").isEmpty()) {
                        // getJSONArray throws when 'bloqueados' is missing or is not an array.
                        // That lands in the catch and delivers the still empty list.
                        JSONArray jsonBlockeds = json.getJSONArray("bloqueados");
                        for (int i = 0; i < jsonBlockeds.length(); i++) {
                            JSONObject jsonBlocked = jsonBlockeds.getJSONObject(i);

                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonBlocked.optString(PARAM_USUARIO));
                            usuario.setCodigo(jsonBlocked.optString(PARAM_CODIGO));

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuarios);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // The impersonated user's token takes precedence over the logged-in user's one
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the language catalogue as Idioma items built from 'id' and 'valor'. Only
     * Accept-Language is sent, so this call does not touch the stored user. The contexto argument
     * is not used in the body.
     */
    public static void obtenerIdiomas(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = IDIOMAS;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                // Doubles as the result on a malformed body, so callers of the catalogue loaders
                // get a list, possibly empty, rather than null.
                ArrayList<Idioma> idiomas = new ArrayList<Idioma>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        JSONArray jsonIdiomas = json.getJSONArray("idiomas");

                        for (int i = 0; i < jsonIdiomas.length(); i++) {
                            JSONObject jsonIdioma = jsonIdiomas.getJSONObject(i);

                            Idioma idioma = new Idioma();
                            // optInt returns 0 for a missing or non-numeric id, so such an item
                            // arrives with id 0 instead of aborting the loop.
                            idioma.setId(jsonIdioma.optInt("id"));
                            // Catalogue items read their label from 'valor'. The same kinds nested
                            // in a user profile (cargarPerfilUsuario) read 'nombre', so the two
                            // sources cannot share one parser unchanged.
                            idioma.setNombre(jsonIdioma.optString("valor"));

                            idiomas.add(idioma);
                        }
                        listener.onVolleyComplete(idiomas);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(idiomas);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the 'para' catalogue as Para items, built the same way as the languages. The ids
     * gathered here are the kind of value actualizarPerfil sends back under para[i].
     */
    public static void obtenerParaQue(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = PARA;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Para> arrayPara = new ArrayList<Para>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayPara = json.getJSONArray("para");
                        for (int i = 0; i < jsonArrayPara.length(); i++) {
                            JSONObject jsonPara = jsonArrayPara.getJSONObject(i);

                            Para para = new Para();
                            para.setId(jsonPara.optInt("id"));
                            para.setNombre(jsonPara.optString("valor"));

                            arrayPara.add(para);
                        }

                        listener.onVolleyComplete(arrayPara);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(arrayPara);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the 'buscan' catalogue as Buscan items with id and 'valor'. actualizarPerfil sends
     * Buscan ids back as buscan[i].
     */
    public static void obtenerQueBuscan(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = BUSCAN;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Buscan> arrayBuscan = new ArrayList<Buscan>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayBuscan = json.getJSONArray("buscan");
                        for (int i = 0; i < jsonArrayBuscan.length(); i++) {
                            JSONObject jsonBusca = jsonArrayBuscan.getJSONObject(i);

                            Buscan busca = new Buscan();
                            busca.setId(jsonBusca.optInt("id"));
                            busca.setNombre(jsonBusca.optString("valor"));

                            arrayBuscan.add(busca);
                        }

                        listener.onVolleyComplete(arrayBuscan);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(arrayBuscan);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the account's friends from 'friends'. Each Usuario gets name (from 'nombre'), code,
     * avatar, raw coordinates, and the town name stored in its Localidad.
     */
    public static void cargarAmigos(final Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = AMIGOS;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonFriends = json.getJSONArray("friends");
                        for (int i = 0; i < jsonFriends.length(); i++) {
                            JSONObject jsonFriend = jsonFriends.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonFriend.optString("nombre"));
                            usuario.setCodigo(jsonFriend.optString("codigo"));
                            usuario.setAvatar(jsonFriend.optString("avatar"));

                            // optDouble gives NaN for a missing or non-numeric coordinate. These
                            // values are stored as received, without the three-decimal rounding
                            // that the paged buscarGenteCerca applies.
                            usuario.setLatitud(jsonFriend.optDouble("latitud"));
                            usuario.setLongitud(jsonFriend.optDouble("longitud"));
                            usuario.getLocalidad().setNombre(jsonFriend.optString("poblacion"));

                            usuarios.add(usuario);
                        }
                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuarios);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Fetches one user's full profile: counters, relationship flags, person profiles, country,
     * wishes, languages, photos and user type. The caller's current position is added to the query
     * next to the code. The server reply supplies the 'distancia' field that is stored on the
     * user.
     */
    public static void cargarPerfilUsuario(final Context contexto, String codigo, final OnVolleyCompletionListener listener){

        Aplicacion.getInstance().getRequest().getCache().clear();

        // The coordinates are concatenated with Double's text form. For example, code X at
        // position 10.5, 20.25 gives 'user.php?codigo=X&latitud=10.5&longitud=20.25'.
        String url = DATOS_USUARIO + codigo
                + "&latitud="
                + Aplicacion.getInstance().getMiPosicion().latitude
                + "&longitud="
                + Aplicacion.getInstance().getMiPosicion().longitude;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                // Created before parsing so a JSONException still delivers this Usuario with
                // whatever fields were set before the failure. The listener cannot tell such a
                // partial profile from a complete one.
                Usuario usuario = new Usuario();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        // Display-name rule: use 'nombre' when it is present and non-empty,
                        // otherwise fall back to 'user'. isNull is true both for a missing key and
                        // for an explicit JSON null, so both take the 'user' branch.
                        if(!json.isNull("nombre")){
                            if(json.optString("nombre").equalsIgnoreCase("")){
                                usuario.setUsuario(json.optString("user"));
                            }else{
                                usuario.setUsuario(json.optString("nombre"));
                            }
                        }else{
                            usuario.setUsuario(json.optString("user"));
                        }
                        usuario.setCodigo(json.optString("codigo"));
                        usuario.setAvatar(json.optString("avatar"));
                        // distanciaReal and distancia both start from the same server value here.
                        // Unlike buscarGenteCerca, there is no rounding and no minimum of 1.
                        usuario.setDistanciaReal(json.optDouble("distancia"));
                        usuario.setDistancia(json.optDouble("distancia"));
                        usuario.getLocalidad().setNombre(json.optString("poblacion"));
                        // Counters are read with optInt and flags with optBoolean, so missing keys
                        // become 0 and false rather than errors.
                        usuario.setTotal_verificaciones(json.optInt("total_verificaciones"));
                        usuario.setTotal_verificaciones_app(json.optInt("total_verificaciones_app"));
                        usuario.setTotal_meGusta(json.optInt("total_megusta"));
                        usuario.setTotal_mePone(json.optInt("total_mepone"));
                        usuario.setTotal_amigos(json.optInt("total_amigos"));
                        usuario.setEsAmigo(json.optBoolean("esAmigo"));
                        usuario.setMeGusta(json.optBoolean("meGusta"));
                        usuario.setMePone(json.optBoolean("mePone"));
                        usuario.setSolicitudEnviada(json.optBoolean("solicitudEnviada"));
                        usuario.setSolicitudRecibida(json.optBoolean("solicitudRecibida"));
                        // Stored as an int. actualizarPerfil later sends the matching setting back
                        // as '1' or '0'.
                        usuario.setIncluirFotosWeb(json.optInt("incluir_fotos_red"));
                        usuario.setVerificado(json.optBoolean("verificado"));
                        usuario.setSobreMi(json.optString("sobre_mi"));

                        // perfiles, para, hablan, photos and tipoUsuario are read with getJSON*,
                        // so a missing one aborts parsing and the partial Usuario comes from the
                        // catch. zona and buscan are optional and skipped when absent.
                        JSONArray jsonArrayPerfiles = json.getJSONArray("perfiles");
                        for (int i=0; i<jsonArrayPerfiles.length(); i++) {
                            JSONObject jsonPerfil = jsonArrayPerfiles.getJSONObject(i);

                            Perfil perfil = new Perfil();
                            perfil.setSexo(jsonPerfil.optString("sexo"));
                            perfil.setNombre(jsonPerfil.optString("nombre"));

                            // A value shaped yyyy/MM/dd or yyyy-MM-dd is normalised to dashes,
                            // split into year, month and day, and rebuilt as dd/MM/yyyy.
                            // actualizarPerfil splits that exact order on '/' when it sends the
                            // date back.
                            String[] fechaNacimiento = jsonPerfil.optString("fechanacimiento").replace("/", "-").split("-");

                            // An empty value, or one with no '/' or '-', splits into a single
                            // element and produces an empty birth date. A value with an empty
                            // first part is also stored as empty.
                            if(fechaNacimiento.length > 1) {
                                if (!fechaNacimiento[0].equalsIgnoreCase("")){
                                    // %02d and %04d pad with zeros, so parts 7, 5 and 980 are
                                    // written as '07', '05' and '0980'. Integer.valueOf drops
                                    // leading zeros first.
                                    perfil.setFechaNacimiento(String.format("%02d/%02d/%04d", Integer.valueOf(fechaNacimiento[2]), Integer.valueOf(fechaNacimiento[1]), Integer.valueOf(fechaNacimiento[0])));
                                }else{
                                    perfil.setFechaNacimiento("");
                                }
                            }else{
                                perfil.setFechaNacimiento("");
                            }
                            perfil.setEdad(jsonPerfil.optInt("edad"));
                            // Every profile must carry an 'orientacion' object. A missing one
                            // throws and skips all remaining profiles and later sections.
                            JSONObject jsonOrientacionSexual = jsonPerfil.getJSONObject("orientacion");
                            OrientacionSexual orientacionSexual = new OrientacionSexual();
                            orientacionSexual.setId(jsonOrientacionSexual.optInt("id"));
                            orientacionSexual.setNombre(jsonOrientacionSexual.optString("nombre"));
                            perfil.setOrientacionSexual(orientacionSexual);
                            usuario.getPerfiles().add(perfil);
                        }

                        // optJSONObject returns null when 'zona' is absent or not an object. In
                        // that case setPais is skipped and the Usuario keeps its own default
                        // country.
                        if(json.optJSONObject("zona") != null){
                            JSONObject jsonPais = json.getJSONObject("zona");
                            Pais pais = new Pais();
                            pais.setId(jsonPais.optInt("id"));
                            pais.setNombre(jsonPais.optString("nombre"));
                            usuario.setPais(pais);
                        }

                        if(json.optJSONObject("buscan") != null){
                            JSONObject jsonBuscan = json.getJSONObject("buscan");
                            // 'buscan' is an object whose values are arrays. Every entry of every
                            // key is flattened into one list on the Usuario, and the keys
                            // themselves are discarded.
                            Iterator<String> keys = jsonBuscan.keys();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    JSONArray jsonArrayBuscan = jsonBuscan.getJSONArray(key);
                                    for (int j=0; j<jsonArrayBuscan.length(); j++){
                                        Buscan buscan = new Buscan();
                                        buscan.setId(jsonArrayBuscan.getJSONObject(j).optInt("id"));
                                        buscan.setNombre(jsonArrayBuscan.getJSONObject(j).optString("nombre"));
                                        usuario.getBuscan().add(buscan);
                                    }
                                } catch (JSONException e) {
                                    // A value that is not an array, or an entry that is not an
                                    // object, abandons the rest of that key only. Entries already
                                    // added stay, and parsing moves on to the next key.
                                    continue;
                                }
                            }
                        }

                        // In this reply 'para' and 'hablan' hold objects with id and 'nombre'. The
                        // nearby search replies instead hold plain strings, which carry no id.
                        JSONArray jsonArrayPara = json.getJSONArray("para");
                        for (int i=0; i<jsonArrayPara.length(); i++){
                            JSONObject jsonPara = jsonArrayPara.getJSONObject(i);
                            Para para = new Para();
                            para.setId(jsonPara.optInt("id"));
                            para.setNombre(jsonPara.optString("nombre"));
                            usuario.getPara().add(para);
                        }


                        JSONArray jsonArrayIdiomas = json.getJSONArray("hablan");
                        for (int i=0; i<jsonArrayIdiomas.length(); i++){
                            JSONObject jsonIdioma = jsonArrayIdiomas.getJSONObject(i);
                            Idioma idioma = new Idioma();
                            idioma.setId(jsonIdioma.optInt("id"));
                            idioma.setNombre(jsonIdioma.optString("nombre"));
                            usuario.getIdiomas().add(idioma);
                        }


                        // Profile photos read the file address from 'url', while obtenerFotos and
                        // the club detail read 'archivo'. Width and height are kept as Strings in
                        // both cases.
                        JSONArray jsonArrayFotos = json.getJSONArray("photos");
                        for (int i=0; i<jsonArrayFotos.length(); i++){
                            JSONObject jsonFoto = jsonArrayFotos.getJSONObject(i);
                            Foto foto = new Foto();
                            foto.setCodigo(jsonFoto.optString("codigo"));
                            foto.setArchivo(jsonFoto.optString("url"));
                            foto.setAncho(jsonFoto.optString("ancho"));
                            foto.setAlto(jsonFoto.optString("alto"));
                            usuario.getFotos().add(foto);
                        }


                        JSONObject jsonTipoUsuario = json.getJSONObject("tipoUsuario");
                        TipoUsuario tipo = new TipoUsuario();
                        tipo.setId(jsonTipoUsuario.optInt("id"));
                        tipo.setNombre(jsonTipoUsuario.optString("nombre"));

                        // The category is matched case-insensitively against each enum's
                        // getValue(). Any other or missing value falls back to PAREJA, so a new
                        // server category shows up as a couple.
                        String tipoUsuarioString = jsonTipoUsuario.optString("categoria");
                        if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.PAREJA.getValue())){
                            tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                        }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.HOMBRE.getValue())){
                            tipo.setCategoria(TipoUsuario.Categoria.HOMBRE);
                        }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.MUJER.getValue())){
                            tipo.setCategoria(TipoUsuario.Categoria.MUJER);
                        }else{
                            tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                        }

                        usuario.setTipo(tipo);

                        listener.onVolleyComplete(usuario);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuario);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                // Sends both the token and the language code, so this is one of the few user calls
                // whose reply may depend on Helper.obtenerCodigoIdioma.
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Lists the account's conversations. Each entry becomes a Usuario with code, username and
     * avatar, and its date and text are placed in the user's Mensaje.
     */
    public static void listadoUsuarios(final Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = LISTADO_USUARIOS;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        // The list is created inside the success branch, so a malformed body
                        // cannot deliver a partial list. The catch passes null instead.
                        ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
                        JSONArray jsonConversaciones = json.getJSONArray("conversations");
                        for (int i=0; i<jsonConversaciones.length(); i++){
                            JSONObject jsonConversacion = jsonConversaciones.getJSONObject(i);

                            Usuario usuario = new Usuario();
                            usuario.setCodigo(jsonConversacion.optString("codigo"));
                            usuario.setUsuario(jsonConversacion.optString("usuario"));
                            usuario.setAvatar(jsonConversacion.optString("avatar"));
                            usuario.getMensaje().setFecha(jsonConversacion.optString("fecha"));
                            usuario.getMensaje().setMensaje(jsonConversacion.optString("mensaje"));
                            // Marks each conversation as not yet loaded. The messages themselves
                            // are fetched separately through obtenerConversacion.
                            usuario.setConversacionCargada(false);

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Paged nearby search. Radius, the all flag and coordinates travel in the query string, and
     * the codes of users already in usuariosVistos travel as a POST body. Results are rounded for
     * display, and the raw distance is kept in distanciaReal.
     */
    public static void buscarGenteCerca(final Context contexto, final LatLng coordenada, final int radioGPS, final int all, final ArrayList<Usuario> usuariosVistos, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        // The URL ends with a bare '&'. For example, radius 50, all 1 and position 10.5, 20.25
        // give 'list-nearby.php?radio=50&all=1&latitud=10.5&longitud=20.25&'.
        String url = CERCA_MIA
                + String.valueOf(radioGPS)
                + "&" + PARAM_ALL + "=" + String.valueOf(all)
                + "&" + PARAM_LATITUD + "=" + String.valueOf(coordenada.latitude)
                + "&" + PARAM_LONGITUD + "=" + String.valueOf(coordenada.longitude)
                + "&";

        Log.i(TAG, "URL Loading: " + url);

        // POST, unlike the four-argument overload, so the getParams map below goes out as a
        // url-encoded form body.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonUsers = json.getJSONArray("users");

                        for (int i=0; i<jsonUsers.length(); i++){
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);

                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonUser.optString("nombre"));
                            usuario.setCodigo(jsonUser.optString("codigo"));
                            usuario.setAvatar(jsonUser.optString("avatar"));
                            // distanciaReal keeps the server value unrounded, including values
                            // below 1, for any code that needs the exact distance.
                            usuario.setDistanciaReal(jsonUser.optDouble("distancia"));

                            // Rounds the distance to three decimals, e.g. 2.34567 becomes
                            // round(2345.67) = 2346, which becomes 2.346. A missing distance is
                            // NaN, and Math.round(NaN) is 0, so it becomes 0.0 before the minimum
                            // below.
                            usuario.setDistancia(Math.round(1000 * jsonUser.optDouble("distancia")) / 1000.0);
                            // Floors the shown distance at 1, so 0.4 and a missing value both end
                            // up as 1.0. distanciaReal is not changed.
                            if (usuario.getDistancia() < 1) {
                                usuario.setDistancia(1.0);
                            }
                            // Coordinates are also rounded to three decimals, a step of roughly
                            // 111 m of latitude. A missing coordinate becomes 0.0 through
                            // Math.round(NaN) = 0.
                            usuario.setLatitud(Math.round(1000 * jsonUser.optDouble("latitud")) / 1000.0);
                            usuario.setLongitud(Math.round(1000 * jsonUser.optDouble("longitud")) / 1000.0);
                            usuario.getLocalidad().setNombre(jsonUser.optString("poblacion"));

                            // 'perfiles' and each profile's 'orientacion' are required. A missing
                            // one throws, and the catch then discards the whole list, not just
                            // this user.
                            JSONArray jsonArrayPerfiles = jsonUser.getJSONArray("perfiles");
                            for (int j=0; j<jsonArrayPerfiles.length(); j++) {
                                JSONObject jsonPerfil = jsonArrayPerfiles.getJSONObject(j);
                                Perfil perfil = new Perfil();
                                perfil.setSexo(jsonPerfil.optString("sexo"));
                                perfil.setNombre(jsonPerfil.optString("nombre"));
                                perfil.setEdad(jsonPerfil.optInt("edad"));

                                JSONObject jsonOrientacionSexual = jsonPerfil.getJSONObject("orientacion");
                                OrientacionSexual orientacionSexual = new OrientacionSexual();
                                orientacionSexual.setId(jsonOrientacionSexual.optInt("id"));
                                orientacionSexual.setNombre(jsonOrientacionSexual.optString("nombre"));
                                perfil.setOrientacionSexual(orientacionSexual);

                                usuario.getPerfiles().add(perfil);
                            }


                            // In this reply the 'buscan' arrays hold plain strings, so each Buscan
                            // gets only a name and its id stays at the class default.
                            // cargarPerfilUsuario reads objects with id and nombre instead.
                            if(jsonUser.optJSONObject("buscan") != null){
                                JSONObject jsonBuscan = jsonUser.getJSONObject("buscan");
                                Iterator<String> keys = jsonBuscan.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    try {
                                        JSONArray jsonArrayBuscan = jsonBuscan.getJSONArray(key);
                                        for (int j=0; j<jsonArrayBuscan.length(); j++){
                                            Buscan buscan = new Buscan();
                                            buscan.setNombre(jsonArrayBuscan.getString(j));
                                            usuario.getBuscan().add(buscan);
                                        }
                                    } catch (JSONException e) {
                                        continue;
                                    }
                                }
                            }

                            // 'para' is optional here and also holds plain strings. A missing or
                            // non-array value leaves the user's list empty.
                            if(jsonUser.optJSONArray("para") != null) {
                                JSONArray jsonArrayPara = jsonUser.optJSONArray("para");
                                for (int j = 0; j < jsonArrayPara.length(); j++){
                                    Para para = new Para();
                                    para.setNombre(jsonArrayPara.getString(j));
                                    usuario.getPara().add(para);
                                }
                            }


                            JSONObject jsonTipoUsuario = jsonUser.getJSONObject("tipoUsuario");
                            TipoUsuario tipo = new TipoUsuario();
                            tipo.setId(jsonTipoUsuario.optInt("id"));
                            tipo.setNombre(jsonTipoUsuario.optString("nombre"));

                            String tipoUsuarioString = jsonTipoUsuario.optString("categoria");
                            if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.PAREJA.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                            }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.HOMBRE.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.HOMBRE);
                            }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.MUJER.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.MUJER);
                            }else{
                                tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                            }

                            usuario.setTipo(tipo);

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure the callback gets null, not the users parsed so far. This
                    // differs from the catalogue loaders, which pass partial lists.
                    listener.onVolleyComplete(null);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();

                // Each seen user becomes codigos[i] keyed by its list position. For example, three
                // seen users give codigos[0], codigos[1] and codigos[2], and an empty list sends
                // an empty body.
                if (!usuariosVistos.isEmpty()) {
                    for (int i = 0; i < usuariosVistos.size(); i++) {
                        // substring removes the two trailing characters of PARAM_CODIGOS, turning
                        // 'codigos[]' into 'codigos', before the explicit index is added. Distinct
                        // indexes keep HashMap entries from overwriting one another.
                        params.put(PARAM_CODIGOS.substring(0, PARAM_CODIGOS.length() - 2) + "[" + String.valueOf(i) + "]", usuariosVistos.get(i).getCodigo());
                    }
                }
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts the given coordinates as the account's location. Success passes an empty String, a
     * parse failure passes null, and a non-empty error field sends no callback.
     */
    public static void actualizarUbicacion(final Context contexto, LatLng coordenada, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url =  ACTUALIZAR_UBICACION;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();

                // String.valueOf(double) sends the full decimal text, e.g. 10.25 becomes '10.25',
                // with none of the rounding the paged search applies to received positions.
                params.put(PARAM_LATITUD, String.valueOf(coordenada.latitude));
                params.put(PARAM_LONGITUD, String.valueOf(coordenada.longitude));

                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Simpler nearby search over GET with only radius and coordinates: no all flag and no
     * exclusion list. Positions and distances are kept unrounded, but the shown distance still has
     * a minimum of 1.
     */
    public static void buscarGenteCerca(final Context contexto, final LatLng coordenada, final int radioGPS, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        // For example, radius 25 at 10.5, 20.25 gives
        // 'list-nearby.php?radio=25&latitud=10.5&longitud=20.25'. There is no trailing '&' here,
        // unlike the paged overload.
        String url = CERCA_MIA
                + String.valueOf(radioGPS)
                + "&" + PARAM_LATITUD + "=" + String.valueOf(coordenada.latitude)
                + "&" + PARAM_LONGITUD + "=" + String.valueOf(coordenada.longitude);

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonUsers = json.getJSONArray("users");

                        DecimalFormat df = new DecimalFormat("#.####");

                        for (int i=0; i<jsonUsers.length(); i++){
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);

                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonUser.optString("nombre"));
                            usuario.setCodigo(jsonUser.optString("codigo"));
                            usuario.setAvatar(jsonUser.optString("avatar"));
                            usuario.setDistanciaReal(jsonUser.optDouble("distancia"));

                            usuario.setDistancia(jsonUser.optDouble("distancia"));
                            // NaN compared with < 1 is false, so a missing distance stays NaN in
                            // this overload. The rounding overload turns it into 1.0 instead.
                            if(usuario.getDistancia() < 1){
                                usuario.setDistancia(1.0);
                            }
                            usuario.setLatitud(jsonUser.optDouble("latitud"));
                            usuario.setLongitud(jsonUser.optDouble("longitud"));
                            usuario.getLocalidad().setNombre(jsonUser.optString("poblacion"));

                            JSONArray jsonArrayPerfiles = jsonUser.getJSONArray("perfiles");
                            for (int j=0; j<jsonArrayPerfiles.length(); j++) {
                                JSONObject jsonPerfil = jsonArrayPerfiles.getJSONObject(j);
                                Perfil perfil = new Perfil();
                                perfil.setSexo(jsonPerfil.optString("sexo"));
                                perfil.setNombre(jsonPerfil.optString("nombre"));
                                perfil.setEdad(jsonPerfil.optInt("edad"));

                                JSONObject jsonOrientacionSexual = jsonPerfil.getJSONObject("orientacion");
                                OrientacionSexual orientacionSexual = new OrientacionSexual();
                                orientacionSexual.setId(jsonOrientacionSexual.optInt("id"));
                                orientacionSexual.setNombre(jsonOrientacionSexual.optString("nombre"));
                                perfil.setOrientacionSexual(orientacionSexual);

                                usuario.getPerfiles().add(perfil);
                            }


                            if(jsonUser.optJSONObject("buscan") != null){
                                JSONObject jsonBuscan = jsonUser.getJSONObject("buscan");
                                Iterator<String> keys = jsonBuscan.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    try {
                                        JSONArray jsonArrayBuscan = jsonBuscan.getJSONArray(key);
                                        for (int j=0; j<jsonArrayBuscan.length(); j++){
                                            Buscan buscan = new Buscan();
                                            buscan.setNombre(jsonArrayBuscan.getString(j));
                                            usuario.getBuscan().add(buscan);
                                        }
                                    } catch (JSONException e) {
                                        continue;
                                    }
                                }
                            }

                            if(jsonUser.optJSONArray("para") != null) {
                                JSONArray jsonArrayPara = jsonUser.optJSONArray("para");
                                for (int j = 0; j < jsonArrayPara.length(); j++){
                                    Para para = new Para();
                                    para.setNombre(jsonArrayPara.getString(j));
                                    usuario.getPara().add(para);
                                }
                            }


                            JSONObject jsonTipoUsuario = jsonUser.getJSONObject("tipoUsuario");
                            TipoUsuario tipo = new TipoUsuario();
                            tipo.setId(jsonTipoUsuario.optInt("id"));
                            tipo.setNombre(jsonTipoUsuario.optString("nombre"));

                            String tipoUsuarioString = jsonTipoUsuario.optString("categoria");
                            if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.PAREJA.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                            }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.HOMBRE.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.HOMBRE);
                            }else if(tipoUsuarioString.equalsIgnoreCase(TipoUsuario.Categoria.MUJER.getValue())){
                                tipo.setCategoria(TipoUsuario.Categoria.MUJER);
                            }else{
                                tipo.setCategoria(TipoUsuario.Categoria.PAREJA);
                            }

                            usuario.setTipo(tipo);

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Logs in with email and password and also sends the values of Helper.loadToken and
     * Helper.getHWID. On success the listener gets a new Usuario holding token, code, avatar,
     * username and admin flag. Nothing here stores it, so persisting the session is left to the
     * caller.
     */
    public static void login(final Context contexto, final String email, final String password, final OnVolleyCompletionListener listener) {

        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = LOGIN;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest  sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // This method, unlike most others, does not log the response body, so the returned
                // token does not reach logcat here.
                try {
                    JSONObject json = new JSONObject(response);

                    // A non-empty error field calls back with null, the same as a malformed body.
                    // The caller therefore sees both as a rejected login, while network failures
                    // arrive as VolleyError.
                    if(json.optString("error").isEmpty()) {

                        Usuario usuario = new Usuario();
                        usuario.setToken(json.optString("token"));
                        // The account code is read from the 'login' key, not 'codigo' as in the
                        // other replies.
                        usuario.setCodigo(json.optString("login"));
                        usuario.setAvatar(json.optString("avatar"));
                        usuario.setUsuario(json.optString("usuario"));
                        usuario.setAdmin(json.optBoolean("admin"));

                        listener.onVolleyComplete(usuario);
                    } else {
                        listener.onVolleyComplete(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // No Authorization header is sent, since this request is what obtains the token.
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());

                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();

                // Credentials travel in the POST form body rather than the URL, so the URL log
                // line above does not include them.
                params.put(PARAM_EMAIL, email);
                params.put(PARAM_PASSWORD, password);
                params.put(PARAM_TOKEN, Helper.loadToken(contexto));
                params.put(PARAM_HWID, Helper.getHWID(contexto));

                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Fetches the photos of the user with the given code. Each item keeps code, file address from
     * 'archivo', and width and height as Strings. A malformed body passes the list parsed so far.
     */
    public static void obtenerFotos(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = FOTOS + "codigo=" + codigo;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Foto> fotos = new ArrayList<Foto>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonFotos = json.getJSONArray("fotos");

                        for (int i=0; i<jsonFotos.length(); i++){
                            JSONObject jsonFoto = jsonFotos.getJSONObject(i);

                            Foto foto = new Foto();
                            foto.setCodigo(jsonFoto.optString("codigo"));
                            foto.setArchivo(jsonFoto.optString("archivo"));
                            foto.setAncho(jsonFoto.optString("ancho"));
                            foto.setAlto(jsonFoto.optString("alto"));

                            fotos.add(foto);
                        }

                        listener.onVolleyComplete(fotos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(fotos);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Reuses the profile endpoint with only_app=1 and keeps only its 'photos' array, reading code
     * and 'url'. Width and height are not set on these Foto objects.
     */
    public static void cargarFotosUsuario(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        // For example, code X gives 'user.php?codigo=X&only_app=1'. Unlike cargarPerfilUsuario, no
        // position is sent.
        String url = DATOS_USUARIO + codigo + "&only_app=1";

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Foto> fotos = new ArrayList<Foto>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonFotos = json.getJSONArray("photos");

                        for (int i=0; i<jsonFotos.length(); i++){
                            JSONObject jsonFoto = jsonFotos.getJSONObject(i);

                            Foto foto = new Foto();
                            foto.setCodigo(jsonFoto.optString("codigo"));
                            foto.setArchivo(jsonFoto.optString("url"));

                            fotos.add(foto);
                        }

                        listener.onVolleyComplete(fotos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(fotos);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }


    /**
     * Loads the message history with the user given by codigo. Each entry becomes a Mensaje with
     * id, text, attachment path and date as sent by the server.
     */
    public static void obtenerConversacion(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = CONVERSACION + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Mensaje> mensajes = new ArrayList<Mensaje>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonMensajes = json.getJSONArray("mensajes");
                        for (int i=0; i<jsonMensajes.length(); i++){
                            JSONObject jsonMensaje = jsonMensajes.getJSONObject(i);

                            Mensaje mensaje = new Mensaje();
                            mensaje.setId(jsonMensaje.optInt("id"));
                            // Each message takes its code from Aplicacion's selected user, not
                            // from the codigo argument. The selected user must therefore be the
                            // same person before calling, or the messages are tagged with another
                            // user's code.
                            mensaje.setCodigo(Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());
                            mensaje.setMensaje(jsonMensaje.optString("mensaje"));
                            mensaje.setArchivo(jsonMensaje.optString("archivo"));
                            mensaje.setFecha(jsonMensaje.optString("fecha"));
                            // Every loaded message is marked as seen with the value 1, whatever
                            // the server says.
                            mensaje.setVisto(1);

                            // 'propio' true means the current account sent it (Mio). A false or
                            // missing flag gives Suyo.
                            if(jsonMensaje.optBoolean("propio")){
                                mensaje.setTipo(Mensaje.Tipo.Mio);
                            }else{
                                mensaje.setTipo(Mensaje.Tipo.Suyo);
                            }

                            mensajes.add(mensaje);
                        }

                        listener.onVolleyComplete(mensajes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(mensajes);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Sends a chat message to the user given by codigo, optionally with an image. Both branches
     * post to the same endpoint and build the same Mensaje on success from the arguments plus the
     * server's id and 'file'.
     */
    public static void enviarMensaje(final Context contexto, final String codigo, final File imagen, final String texto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url=ENVIAR_MENSAJE;
        Log.i(TAG, "URL Loading: " + url);

        // A null imagen chooses the plain form branch. Any non-null File goes multipart, and
        // whether the file exists is not checked here.
        if(imagen != null){
            SimpleMultiPartRequest sr = new SimpleMultiPartRequest(Request.Method.POST, url, new Response.Listener<String>() {
                public void onResponse(String response) {
                    Log.i(TAG, response);

                    Mensaje mensaje = new Mensaje();

                    try {
                        JSONObject json = new JSONObject(response);

                        if(json.optString("error").isEmpty()) {
                            // The Mensaje is assembled locally from the arguments rather than read
                            // back from the server, apart from id and the stored file path.
                            mensaje.setId(json.optInt("id"));
                            mensaje.setCodigo(codigo);
                            mensaje.setMensaje(texto);
                            mensaje.setTipo(Mensaje.Tipo.Mio);
                            mensaje.setVisto(1);
                            mensaje.setArchivo(json.optString("file"));

                            // The timestamp comes from the device clock in its default time zone,
                            // formatted yyyy-MM-dd HH:mm:ss. Calendar.MONTH counts from 0, hence
                            // the +1, so the first month prints as 01.
                            Calendar date = Calendar.getInstance();
                            String hoy = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                                    date.get(Calendar.YEAR),
                                    date.get(Calendar.MONTH)+1,
                                    date.get(Calendar.DATE),
                                    date.get(Calendar.HOUR_OF_DAY),
                                    date.get(Calendar.MINUTE),
                                    date.get(Calendar.SECOND));

                            mensaje.setFecha(hoy);

                            listener.onVolleyComplete(mensaje);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures pass null, while a non-empty error field sends no
                        // callback, so a caller waiting on the send may never hear back in that
                        // case.
                        listener.onVolleyComplete(null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                        if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                    }

                    listener.onVolleyComplete(error);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                    return params;
                }

                @Override
                public Map<String, MultiPartRequest.MultiPartParam> getMultipartParams() {
                    Map<String, MultiPartRequest.MultiPartParam> params = new HashMap<String, MultiPartRequest.MultiPartParam>();
                    // Text parts are sent as text/plain multipart fields. The token still goes in
                    // the Authorization header from getHeaders, not in the body.
                    params.put(PARAM_CODIGO, new MultiPartRequest.MultiPartParam("text/plain", codigo));
                    params.put(PARAM_MENSAJE, new MultiPartRequest.MultiPartParam("text/plain", texto));
                    return params;
                }

                @Override
                public Map<String, String> getFilesToUpload() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Only the absolute path is handed over, and the multipart request reads the
                    // file itself under the field name 'imagen'.
                    params.put("imagen", imagen.getAbsolutePath());
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
            Aplicacion.getInstance().getRequest().add(sr);
        }else{
            // Form branch: same endpoint, headers and reply handling, with codigo and mensaje sent
            // as url-encoded fields.
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                public void onResponse(String response) {
                    Log.i(TAG, response);

                    Mensaje mensaje = new Mensaje();

                    try {
                        JSONObject json = new JSONObject(response);

                        if(json.optString("error").isEmpty()) {


                            mensaje.setId(json.optInt("id"));
                            mensaje.setCodigo(codigo);
                            mensaje.setMensaje(texto);
                            mensaje.setTipo(Mensaje.Tipo.Mio);
                            mensaje.setVisto(1);
                            mensaje.setArchivo(json.optString("file"));

                            Calendar date = Calendar.getInstance();
                            String hoy = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                                    date.get(Calendar.YEAR),
                                    date.get(Calendar.MONTH)+1,
                                    date.get(Calendar.DATE),
                                    date.get(Calendar.HOUR_OF_DAY),
                                    date.get(Calendar.MINUTE),
                                    date.get(Calendar.SECOND));

                            mensaje.setFecha(hoy);

                            listener.onVolleyComplete(mensaje);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onVolleyComplete(null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                        if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                    }

                    listener.onVolleyComplete(error);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> params = new HashMap<String,String>();
                    params.put(PARAM_CODIGO, codigo);
                    params.put(PARAM_MENSAJE, texto);

                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
            Aplicacion.getInstance().getRequest().add(sr);
        }
    }

    /**
     * Uploads one image as the multipart field 'imagen'. The listener gets a Foto whose archivo is
     * the server's 'image' value. actualizarFotos sends archivo for photos whose code is empty, so
     * such a Foto can go straight into that list.
     */
    public static void subirImagen(final Context contexto, final File imagen, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url=SUBIR_FOTOS;
        Log.i(TAG, "URL Loading: " + url);

        // There is no getHeaders override, so this upload carries neither Authorization nor
        // Accept-Language.
        SimpleMultiPartRequest sr = new SimpleMultiPartRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                Foto foto = new Foto();
                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        foto.setArchivo(json.optString("image"));
                        listener.onVolleyComplete(foto);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body still calls back with a Foto, with its archivo left unset.
                    listener.onVolleyComplete(foto);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){

            @Override
            public Map<String, String> getFilesToUpload() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imagen", imagen.getAbsolutePath());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts the full ordered photo list together with the thumbnail size. The listener gets the
     * server's resulting photos, each with code and 'url'.
     */
    public static void actualizarFotos(final Context contexto, final ArrayList<Foto> fotos, final int anchoMiniatura, final int altoMiniatura, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ACTUALIZAR_FOTOS;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                // Inside the listener this local list shadows the fotos argument. It holds the
                // server's reply, not the list that was sent.
                ArrayList<Foto> fotos = new ArrayList<Foto>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayFotos = json.getJSONArray("photos");
                        for (int i=0; i<jsonArrayFotos.length(); i++){
                            JSONObject jsonFoto = jsonArrayFotos.getJSONObject(i);

                            Foto foto = new Foto();
                            foto.setCodigo(jsonFoto.optString("codigo"));
                            foto.setArchivo(jsonFoto.optString("url"));

                            fotos.add(foto);
                        }

                        listener.onVolleyComplete(fotos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(fotos);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();

                params.put(PARAM_ANCHO_MINIATURA, String.valueOf(anchoMiniatura));
                params.put(PARAM_ALTO_MINIATURA, String.valueOf(altoMiniatura));

                // Each position i becomes fotos[i]. An empty code and archivo sends '' to keep the
                // slot; otherwise the code wins over archivo. For example, [code A], [archivo
                // p.jpg] and [empty] give fotos[0]=A, fotos[1]=p.jpg and fotos[2]=''.
                for (int i=0; i<fotos.size(); i++){
                    Foto tmp = fotos.get(i);
                    if(tmp.getCodigo().isEmpty() && tmp.getArchivo().isEmpty()){
                        params.put(PARAM_FOTOS.substring(0, PARAM_FOTOS.length()-2) + "[" + String.valueOf(i) + "]", "");
                    }else{
                        if (tmp.getCodigo().isEmpty()) {
                            params.put(PARAM_FOTOS.substring(0, PARAM_FOTOS.length() - 2) + "[" + String.valueOf(i) + "]", tmp.getArchivo());
                        } else {
                            params.put(PARAM_FOTOS.substring(0, PARAM_FOTOS.length() - 2) + "[" + String.valueOf(i) + "]", tmp.getCodigo());
                        }
                    }
                }

                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the country catalogue as Pais items built from id and 'nombre', not 'valor' as in the
     * other catalogues. Only Accept-Language is sent.
     */
    public static void obtenerPaises(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = PAISES;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Pais> paises = new ArrayList<Pais>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayPaises = json.getJSONArray("paises");
                        for (int i = 0; i < jsonArrayPaises.length(); i++) {
                            JSONObject jsonPais = jsonArrayPaises.getJSONObject(i);

                            Pais pais = new Pais();
                            pais.setId(jsonPais.optInt("id"));
                            pais.setNombre(jsonPais.optString("nombre"));

                            paises.add(pais);
                        }

                        listener.onVolleyComplete(paises);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(paises);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts the editable profile: an optional new password, the web-photo flag, thumbnail size,
     * town name, country id, indexed buscan, para and hablan ids, and up to two person profiles.
     * Success passes the reply's 'codigo' (empty if absent), and a parse failure passes ''.
     */
    public static void actualizarPerfil(final Context contexto, final Usuario usuario, final int anchoMiniatura, final int altoMiniatura, final boolean mostrarFotosWeb, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ACTUALIZAR_PERFIL;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optString(PARAM_CODIGO));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete("");
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();

                // The password field is left out entirely when usuario.getPass() is empty, so an
                // untouched password field is not sent.
                if(!usuario.getPass().isEmpty()) {
                    params.put(PARAM_PASSWORD, usuario.getPass());
                }
                // The boolean becomes '1' or '0', the same integer form cargarPerfilUsuario reads
                // from incluir_fotos_red.
                if(mostrarFotosWeb){
                    params.put(PARAM_INCLUIR_FOTOS_RED, "1");
                }else{
                    params.put(PARAM_INCLUIR_FOTOS_RED, "0");
                }
                params.put(PARAM_ANCHO_MINIATURA, String.valueOf(anchoMiniatura));
                params.put(PARAM_ALTO_MINIATURA, String.valueOf(altoMiniatura));

                // The town name is taken from the user's Localidad and the country from
                // getPais().getId(), both as currently held on the Usuario passed in.
                params.put(PARAM_DIRECCION, usuario.getLocalidad().getNombre());
                params.put(PARAM_ZONA_ID, String.valueOf(usuario.getPais().getId()));

                // Lists are indexed explicitly. For example, two Buscan with ids 3 and 8 give
                // buscan[0]=3 and buscan[1]=8, and an empty list sends no buscan keys at all.
                for (int i=0; i<usuario.getBuscan().size(); i++){
                    params.put(PARAM_BUSCAN + "[" + String.valueOf(i) + "]", String.valueOf(usuario.getBuscan().get(i).getId()));
                }

                for (int i=0; i<usuario.getPara().size(); i++){
                    params.put(PARAM_PARA + "[" + String.valueOf(i) + "]", String.valueOf(usuario.getPara().get(i).getId()));
                }

                for (int i=0; i<usuario.getIdiomas().size(); i++){
                    params.put(PARAM_HABLAN + "[" + String.valueOf(i) + "]", String.valueOf(usuario.getIdiomas().get(i).getId()));
                }

                for(Perfil tmp : usuario.getPerfiles()){
                    // Birth dates are held as dd/MM/yyyy, the form cargarPerfilUsuario produces,
                    // and are reversed to yyyy-MM-dd. Fewer than three parts, including an empty
                    // date, send ''. %02d restores padding, so parts '7' and '5' become '07' and
                    // '05'.
                    String[] fechaNacimiento = tmp.getFechaNacimiento().split("/");
                    String mFecha = fechaNacimiento.length < 3 ? "" : String.format("%04d-%02d-%02d", Integer.valueOf(fechaNacimiento[2]), Integer.valueOf(fechaNacimiento[1]), Integer.valueOf(fechaNacimiento[0]));
                    // With one profile the unused group is sent as empty strings, so the server
                    // receives both groups. With two, each fills its own group, and if both fall
                    // in the same group the later profile overwrites the earlier.
                    if(usuario.getPerfiles().size() == 1){
                        // Orientation ids 21 to 25 and id 203 put the profile in the hombre group.
                        // Every other id, including 0, goes to mujer.
                        if((tmp.getOrientacionSexual().getId() >= 21 && tmp.getOrientacionSexual().getId() <= 25) || (tmp.getOrientacionSexual().getId() == 203) ){
                            params.put(PARAM_PERFILES_HOMBRE_NOMBRE, tmp.getNombre());
                            params.put(PARAM_PERFILES_HOMBRE_FECHA, mFecha);
                            params.put(PARAM_PERFILES_HOMBRE_ORIENTACION, String.valueOf(tmp.getOrientacionSexual().getId()));

                            params.put(PARAM_PERFILES_MUJER_NOMBRE, "");
                            params.put(PARAM_PERFILES_MUJER_FECHA, "");
                            params.put(PARAM_PERFILES_MUJER_ORIENTACION, "");
                        }else{
                            params.put(PARAM_PERFILES_MUJER_NOMBRE, tmp.getNombre());
                            params.put(PARAM_PERFILES_MUJER_FECHA, mFecha);
                            params.put(PARAM_PERFILES_MUJER_ORIENTACION, String.valueOf(tmp.getOrientacionSexual().getId()));

                            params.put(PARAM_PERFILES_HOMBRE_NOMBRE, "");
                            params.put(PARAM_PERFILES_HOMBRE_FECHA, "");
                            params.put(PARAM_PERFILES_HOMBRE_ORIENTACION, "");
                        }
                    }else{
                        if((tmp.getOrientacionSexual().getId() >= 21 && tmp.getOrientacionSexual().getId() <= 25) || (tmp.getOrientacionSexual().getId() == 203) ){
                            params.put(PARAM_PERFILES_HOMBRE_NOMBRE, tmp.getNombre());
                            params.put(PARAM_PERFILES_HOMBRE_FECHA, mFecha);
                            params.put(PARAM_PERFILES_HOMBRE_ORIENTACION, String.valueOf(tmp.getOrientacionSexual().getId()));
                        }else{
                            params.put(PARAM_PERFILES_MUJER_NOMBRE, tmp.getNombre());
                            params.put(PARAM_PERFILES_MUJER_FECHA, mFecha);
                            params.put(PARAM_PERFILES_MUJER_ORIENTACION, String.valueOf(tmp.getOrientacionSexual().getId()));
                        }
                    }
                }


                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads the orientation catalogue for hombre=1 as OrientacionSexual items with id and 'valor'.
     * A malformed body passes the list parsed so far.
     */
    public static void obtenerOrientacionSexualEl(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ORIENTACION_SEXUAL_EL;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<OrientacionSexual> orientaciones = new ArrayList<OrientacionSexual>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayOrientaciones = json.getJSONArray("orientaciones");
                        for (int i = 0; i < jsonArrayOrientaciones.length(); i++) {
                            JSONObject jsonOrientacion = jsonArrayOrientaciones.getJSONObject(i);

                            OrientacionSexual orientacion = new OrientacionSexual();
                            orientacion.setId(jsonOrientacion.optInt("id"));
                            orientacion.setNombre(jsonOrientacion.optString("valor"));

                            orientaciones.add(orientacion);
                        }

                        listener.onVolleyComplete(orientaciones);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(orientaciones);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Same parsing as obtenerOrientacionSexualEl. Only the URL differs, with the hombre flag set
     * to 0.
     */
    public static void obtenerOrientacionSexualElla(Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ORIENTACION_SEXUAL_ELLA;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<OrientacionSexual> orientaciones = new ArrayList<OrientacionSexual>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonArrayOrientaciones = json.getJSONArray("orientaciones");
                        for (int i = 0; i < jsonArrayOrientaciones.length(); i++) {
                            JSONObject jsonOrientacion = jsonArrayOrientaciones.getJSONObject(i);

                            OrientacionSexual orientacion = new OrientacionSexual();
                            orientacion.setId(jsonOrientacion.optInt("id"));
                            orientacion.setNombre(jsonOrientacion.optString("valor"));

                            orientaciones.add(orientacion);
                        }

                        listener.onVolleyComplete(orientaciones);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(orientaciones);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Answers a friend request from the user given by codigo, posting to the same endpoint
     * solicitarAmistad uses. Rejecting adds rechazar=1; accepting sends only the code.
     */
    public static void responderAmistad(final Context contexto, final boolean aceptar, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = PEDIR_AMISTAD;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        // Every status, listed or not, reaches the same call, so the caller
                        // receives the raw status string such as 'friends' or 'deleted' and must
                        // branch on it itself.
                        switch (json.optString("status")){
                            case "request-sended":
                            case "limit-reached":
                            case "error":
                            case "deleted":
                            case "friends":
                            default:
                                listener.onVolleyComplete(json.optString("status"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                // rechazar is sent only when declining. An accept is signalled by the field's
                // absence, not by '0'.
                if(!aceptar){
                    params.put(PARAM_RECHAZAR, "1");
                }
                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts a verification about the user given by codigo, with free text in 'mensaje'. rechazar
     * is always present here as '1' or '0', unlike responderAmistad.
     */
    public static void verificar(final Context contexto, final String texto, final String codigo, final boolean rechazar, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = VERIFICAR;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optString(""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                params.put(PARAM_MENSAJE, texto);
                if(rechazar){
                    params.put(PARAM_RECHAZAR, "1");
                }else{
                    params.put(PARAM_RECHAZAR, "0");
                }
                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Reports the user given by codigo with the text under 'mensaje'. The listener receives a
     * Boolean for any parseable reply, or null when the body is not valid JSON.
     */
    public static void denunciar(final Context contexto, final String texto, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = DENUNCIAR;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    // Success requires the error field to read 'false' ignoring case.
                    // {"error":false} gives optString 'false' and so true, while a body with no
                    // error key gives '' and so false.
                    if(json.optString("error").equalsIgnoreCase("false")) {
                        listener.onVolleyComplete(true);
                    }else{
                        listener.onVolleyComplete(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                params.put(PARAM_DENUNCIA, texto);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Sends the code to block.php as a GET query. Success passes an empty String without any state
     * from the reply, so callers cannot learn the resulting block state from this callback.
     */
    public static void bloquear(final Context contexto, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = BLOQUEAR_DESBLOQUEAR + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The body map is empty. For this GET the code travels only in the URL built
                // above.
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts a like for the user given by codigo, with force sent as '1' or '0'. Success passes an
     * empty String.
     */
    public static void meGusta(final Context contexto, final String codigo, final boolean force, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = NOTIFICAR_ME_GUSTA;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                if(force){
                    params.put(PARAM_FORCE, "1");
                }else{
                    params.put(PARAM_FORCE, "0");
                }
                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts codigo to the send-horny endpoint. The listener receives the reply's 'existia' value
     * as a Boolean, false when the key is absent.
     */
    public static void mePone(final Context contexto, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ME_PONE;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optBoolean("existia"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                return params;
            }

        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Sends a friend request to the user given by codigo with an optional message. The code goes
     * both in the query string and in the form body, and the listener gets the reply's 'status'
     * String.
     */
    public static void solicitarAmistad(final Context contexto, final String codigo, final String message, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = PEDIR_AMISTAD + PARAM_CODIGO + "=" + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optString("status"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                // The "" + prefix turns the message into a String. A null message is therefore
                // sent as the text 'null' rather than being left out.
                params.put(PARAM_MENSAJE, "" + message);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Loads one page of a user list for the given code and tipo. Each entry's 'mensaje' is stored
     * through setVerificacion.
     */
    public static void cargarListado(final Context contexto, String codigo, String tipo, int pagina, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        // For example, code X, tipo T and page 2 give 'list-info.php?codigo=X&tipo=T&page=2'. tipo
        // is passed through as given.
        String url = LIST_INFO + PARAM_CODIGO + "=" + codigo + "&" + PARAM_TIPO + "=" + tipo + "&" + PARAM_PAGINA + "=" + pagina;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        JSONArray jsonUsers = json.getJSONArray("users");

                        for(int i=0; i<jsonUsers.length(); i++){
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonUser.optString("nombre"));
                            usuario.setCodigo(jsonUser.optString("codigo"));
                            usuario.setAvatar(jsonUser.optString("avatar"));
                            usuario.setVerificacion(jsonUser.optString("mensaje"));

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuarios);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }


    /**
     * Loads the verifications left for the user given by codigo and filtered by tipo. Each Usuario
     * takes its name from 'usuario' rather than 'nombre' and its text from 'mensaje'.
     */
    public static void cargarVerificacionesDeUsuarios(final Context contexto, final String codigo, String tipo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = LIST_VERIFICACIONES_USUARIO + PARAM_CODIGO + "=" + codigo + "&" + PARAM_TIPO + "=" + tipo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        JSONArray jsonUsers = json.getJSONArray("verificaciones");

                        for(int i=0; i<jsonUsers.length(); i++){
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonUser.optString("usuario"));
                            usuario.setCodigo(jsonUser.optString("codigo"));
                            usuario.setAvatar(jsonUser.optString("avatar"));
                            usuario.setVerificacion(jsonUser.optString("mensaje"));

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuarios);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }


    /**
     * Loads verifications as Verificacion objects. 'aprobado' and 'tipo' are kept as Strings and
     * 'recibida' as a Boolean, so approval state is whatever text the server sends.
     */
    public static void cargarMisVerificaciones(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = MIS_VERIFICACIONES + PARAM_CODIGO + "=" + codigo;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Verificacion> verificaciones = new ArrayList<Verificacion>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonVerifications = json.getJSONArray("verificaciones");

                        for(int i=0; i<jsonVerifications.length(); i++){
                            JSONObject jsonVerificacion = jsonVerifications.getJSONObject(i);

                            Verificacion verificacion= new Verificacion();
                            verificacion.setAprobado(jsonVerificacion.optString("aprobado"));
                            verificacion.setAvatar(jsonVerificacion.optString("avatar"));
                            verificacion.setCodigo(jsonVerificacion.optString("codigo"));
                            verificacion.setFecha(jsonVerificacion.optString("fecha"));
                            verificacion.setMensaje(jsonVerificacion.optString("mensaje"));
                            verificacion.setNombre(jsonVerificacion.optString("nombre"));
                            verificacion.setRecibida(jsonVerificacion.optBoolean("recibida"));
                            verificacion.setTipo(jsonVerificacion.optString("tipo"));
                            verificacion.setUsuario(jsonVerificacion.optString("usuario"));

                            verificaciones.add(verificacion);
                        }

                        listener.onVolleyComplete(verificaciones);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(verificaciones);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Lists clubs. The current position is added to the query only when neither coordinate is
     * exactly zero. For example, (10.5, 20.25) gives 'clubs.php?latitud=10.5&longitud=20.25',
     * while (0, 20.25) sends plain 'clubs.php'.
     */
    public static void obtenerClubs(final Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = CLUBS;

        if(!(Aplicacion.getInstance().getMiPosicion().latitude == 0) && !(Aplicacion.getInstance().getMiPosicion().longitude == 0)){
            url += "?" + PARAM_LATITUD + "=" + Aplicacion.getInstance().getMiPosicion().latitude
                    + "&" + PARAM_LONGITUD + "=" + Aplicacion.getInstance().getMiPosicion().longitude;
        }

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                ArrayList<Club> clubs = new ArrayList<>();

                try {
                    // This endpoint answers with a bare JSON array. A body starting with '{', such
                    // as an error object, sends no callback, while '[]' passes an empty list.
                    if(!response.trim().startsWith("{")) {
                        JSONArray jsonClubs = new JSONArray(response);
                        for(int i=0; i<jsonClubs.length(); i++){
                            JSONObject jsonClub = jsonClubs.getJSONObject(i);

                            Club club = new Club();
                            club.setUsuario(jsonClub.optString("usuario"));
                            club.setCodigo(jsonClub.optString("codigo"));
                            club.setAvatar(jsonClub.optString("avatar"));
                            club.setPoblacion(jsonClub.optString("poblacion"));
                            club.setEsSeguidor(jsonClub.optBoolean("esSeguidor"));
                            // Distances are stored as received, NaN when missing. There is no
                            // rounding and no minimum here.
                            club.setDistanciaReal(jsonClub.optDouble("distancia"));
                            club.setDistancia(jsonClub.optDouble("distancia"));

                            clubs.add(club);
                        }

                        listener.onVolleyComplete(clubs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(clubs);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Fetches one club with its photos, extra data and events. fotos, datos_adicionales, eventos
     * and each event's restricciones are required arrays, so a missing one delivers the partly
     * filled Club from the catch.
     */
    public static void obtenerInformacionClub(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = INFORMACION_CLUB + PARAM_CODIGO + "=" + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                Club club = new Club();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        club.setUsuario(json.optString("usuario"));
                        club.setCodigo(json.optString("codigo"));
                        club.setAvatar(json.optString("avatar"));
                        club.setPrincipal(json.optString("principal"));
                        club.setPoblacion(json.optString("poblacion"));
                        club.setSobre_mi(json.optString("sobre_mi"));
                        club.setTotal_seguidores(json.optInt("total_seguidores"));
                        club.setLatitud(json.optDouble("latitud"));
                        club.setLongitud(json.optDouble("longitud"));
                        club.setEsSeguidor(json.optBoolean("esSeguidor"));

                        JSONArray jsonArrayFotos = json.getJSONArray("fotos");
                        for (int i=0; i<jsonArrayFotos.length(); i++){
                            JSONObject jsonFoto = jsonArrayFotos.getJSONObject(i);

                            Foto foto = new Foto();
                            foto.setCodigo(jsonFoto.optString("codigo"));
                            foto.setArchivo(jsonFoto.optString("archivo"));
                            foto.setAncho(jsonFoto.optString("ancho"));
                            foto.setAlto(jsonFoto.optString("alto"));

                            club.getFotos().add(foto);
                        }

                        club.setDistanciaReal(json.optDouble("distancia"));
                        club.setDistancia(json.optDouble("distancia"));

                        JSONArray jsonDatosAdicionales = json.getJSONArray("datos_adicionales");
                        for (int i=0; i<jsonDatosAdicionales.length(); i++){
                            JSONObject jsonAdicional = jsonDatosAdicionales.getJSONObject(i);
                            // Each extra datum becomes a name/value pair in the club's map, keyed
                            // by 'nombre' and valued by 'valor'.
                            club.getDatos_adicionales().put(jsonAdicional.optString("nombre"), jsonAdicional.optString("valor"));
                        }

                        JSONArray jsonEventos = json.getJSONArray("eventos");

                        for (int i=0; i<jsonEventos.length(); i++){
                            JSONObject jsonEvento = jsonEventos.getJSONObject(i);
                            Evento evento = new Evento();
                            evento.setFechainicio(jsonEvento.optString("fechainicio"));
                            evento.setFechafin(jsonEvento.optString("fechafin"));
                            evento.setTitulo(jsonEvento.optString("titulo"));
                            evento.setDescripcion(jsonEvento.optString("descripcion"));
                            evento.setCodigo(jsonEvento.optString("codigo"));
                            evento.setAvatar(jsonEvento.optString("avatar"));
                            evento.setLatitud(jsonEvento.optDouble("latitud"));
                            evento.setLongitud(jsonEvento.optDouble("longitud"));
                            evento.setLocalizacion(jsonEvento.optString("localizacion"));
                            evento.setAforo(jsonEvento.optInt("aforo"));
                            evento.setCoste(jsonEvento.optString("coste"));

                            JSONArray jsonRestricciones = jsonEvento.getJSONArray("restricciones");

                            for (int j=0; j<jsonRestricciones.length(); j++){
                                JSONObject jsonRestriccion = jsonRestricciones.getJSONObject(j);

                                OrientacionSexual orientacion = new OrientacionSexual();
                                orientacion.setId(jsonRestriccion.optInt("id"));
                                orientacion.setNombre(jsonRestriccion.optString("nombre"));

                                evento.getRestricciones().add(orientacion);
                            }

                            evento.setTotal_vendidas(jsonEvento.optInt("total_vendidas"));
                            evento.setEntradas_obligatorias(jsonEvento.optBoolean("entradas_obligatorias"));
                            evento.setAutor_usuario(jsonEvento.optString("autor_usuario"));
                            evento.setAutor_codigo(jsonEvento.optString("autor_codigo"));
                            evento.setSubtipo(jsonEvento.optString("subtipo"));

                            // respondido is matched case-insensitively against the Asistir values.
                            // Anything else, including an absent key, becomes NO_RESPONDIDO.
                            String respondido = jsonEvento.optString("respondido");
                            if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                                evento.setRespondido(Asistir.SI);
                            }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                                evento.setRespondido(Asistir.NO);
                            }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                                evento.setRespondido(Asistir.QUIZAS);
                            }else{
                                evento.setRespondido(Asistir.NO_RESPONDIDO);
                            }

                            evento.setInvitado(jsonEvento.optBoolean("invitado"));
                            evento.setTotal_quizas(jsonEvento.optInt("total_quizas"));
                            evento.setTotal_asisten(jsonEvento.optInt("total_asisten"));
                            evento.setTotal_sin_respuesta(jsonEvento.optInt("total_sin_respuesta"));
                            evento.setDistanciaReal(jsonEvento.optDouble("distancia"));
                            evento.setDistancia(jsonEvento.optDouble("distancia"));

                            club.getEventos().add(evento);
                        }

                        listener.onVolleyComplete(club);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(club);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Lists events using the same position rule as obtenerClubs. Each event is parsed field by
     * field exactly as inside obtenerInformacionClub, and a '{' body sends no callback.
     */
    public static void obtenerEventos(final Context contexto, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = EVENTOS;

        if(!(Aplicacion.getInstance().getMiPosicion().latitude == 0) && !(Aplicacion.getInstance().getMiPosicion().longitude == 0)){
            url += "?" + PARAM_LATITUD + "=" + Aplicacion.getInstance().getMiPosicion().latitude
                    + "&" + PARAM_LONGITUD + "=" + Aplicacion.getInstance().getMiPosicion().longitude;
        }

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                ArrayList<Evento> eventos = new ArrayList<>();

                try {
                    if(!response.trim().startsWith("{")) {
                        JSONArray jsonEventos = new JSONArray(response);

                        for (int i=0; i<jsonEventos.length(); i++){
                            JSONObject jsonEvento = jsonEventos.getJSONObject(i);
                            Evento evento = new Evento();
                            evento.setFechainicio(jsonEvento.optString("fechainicio"));
                            evento.setFechafin(jsonEvento.optString("fechafin"));
                            evento.setTitulo(jsonEvento.optString("titulo"));
                            evento.setDescripcion(jsonEvento.optString("descripcion"));
                            evento.setCodigo(jsonEvento.optString("codigo"));
                            evento.setAvatar(jsonEvento.optString("avatar"));
                            evento.setLatitud(jsonEvento.optDouble("latitud"));
                            evento.setLongitud(jsonEvento.optDouble("longitud"));
                            evento.setLocalizacion(jsonEvento.optString("localizacion"));
                            evento.setAforo(jsonEvento.optInt("aforo"));
                            evento.setCoste(jsonEvento.optString("coste"));

                            JSONArray jsonRestricciones = jsonEvento.getJSONArray("restricciones");

                            for (int j=0; j<jsonRestricciones.length(); j++){
                                JSONObject jsonRestriccion = jsonRestricciones.getJSONObject(j);

                                OrientacionSexual orientacion = new OrientacionSexual();
                                orientacion.setId(jsonRestriccion.optInt("id"));
                                orientacion.setNombre(jsonRestriccion.optString("nombre"));

                                evento.getRestricciones().add(orientacion);
                            }

                            evento.setTotal_vendidas(jsonEvento.optInt("total_vendidas"));
                            evento.setEntradas_obligatorias(jsonEvento.optBoolean("entradas_obligatorias"));
                            evento.setAutor_usuario(jsonEvento.optString("autor_usuario"));
                            evento.setAutor_codigo(jsonEvento.optString("autor_codigo"));
                            evento.setSubtipo(jsonEvento.optString("subtipo"));

                            String respondido = jsonEvento.optString("respondido");
                            if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                                evento.setRespondido(Asistir.SI);
                            }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                                evento.setRespondido(Asistir.NO);
                            }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                                evento.setRespondido(Asistir.QUIZAS);
                            }else{
                                evento.setRespondido(Asistir.NO_RESPONDIDO);
                            }

                            evento.setInvitado(jsonEvento.optBoolean("invitado"));
                            evento.setTotal_quizas(jsonEvento.optInt("total_quizas"));
                            evento.setTotal_asisten(jsonEvento.optInt("total_asisten"));
                            evento.setTotal_sin_respuesta(jsonEvento.optInt("total_sin_respuesta"));
                            evento.setDistanciaReal(jsonEvento.optDouble("distancia"));
                            evento.setDistancia(jsonEvento.optDouble("distancia"));

                            eventos.add(evento);
                        }

                        listener.onVolleyComplete(eventos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(eventos);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Fetches one event with its restrictions and attendee lists. Both 'asisten' and
     * 'amigos_asisten' fill separate lists on the Evento, each entry holding avatar, username and
     * code.
     */
    public static void obtenerInformacionEvento(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = INFORMACION_EVENTO + PARAM_CODIGO + "=" + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);
                Evento evento = new Evento();
                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        evento.setFechainicio(json.optString("fechainicio"));
                        evento.setFechafin(json.optString("fechafin"));
                        evento.setTitulo(json.optString("titulo"));
                        evento.setDescripcion(json.optString("descripcion"));
                        evento.setCodigo(json.optString("codigo"));
                        evento.setAvatar(json.optString("avatar"));
                        evento.setLatitud(json.optDouble("latitud"));
                        evento.setLongitud(json.optDouble("longitud"));
                        evento.setLocalizacion(json.optString("localizacion"));
                        evento.setAforo(json.optInt("aforo"));
                        evento.setCoste(json.optString("coste"));

                        JSONArray jsonRestricciones = json.getJSONArray("restricciones");

                        for (int i=0; i<jsonRestricciones.length(); i++){
                            JSONObject jsonRestriccion = jsonRestricciones.getJSONObject(i);

                            OrientacionSexual orientacion = new OrientacionSexual();
                            orientacion.setId(jsonRestriccion.optInt("id"));
                            orientacion.setNombre(jsonRestriccion.optString("nombre"));

                            evento.getRestricciones().add(orientacion);
                        }

                        evento.setTotal_vendidas(json.optInt("total_vendidas"));
                        evento.setEntradas_obligatorias(json.optBoolean("entradas_obligatorias"));
                        evento.setAutor_usuario(json.optString("autor_usuario"));
                        evento.setAutor_codigo(json.optString("autor_codigo"));
                        evento.setSubtipo(json.optString("subtipo"));

                        String respondido = json.optString("respondido");
                        if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                            evento.setRespondido(Asistir.SI);
                        }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                            evento.setRespondido(Asistir.NO);
                        }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                            evento.setRespondido(Asistir.QUIZAS);
                        }else{
                            evento.setRespondido(Asistir.NO_RESPONDIDO);
                        }

                        evento.setInvitado(json.optBoolean("invitado"));
                        evento.setTotal_quizas(json.optInt("total_quizas"));
                        evento.setTotal_asisten(json.optInt("total_asisten"));
                        evento.setTotal_sin_respuesta(json.optInt("total_sin_respuesta"));
                        evento.setDistanciaReal(json.optDouble("distancia"));
                        evento.setDistancia(json.optDouble("distancia"));


                        // 'asistentes' and both of its inner arrays are required. If any is
                        // missing, the partial Evento built so far is delivered from the catch.
                        JSONObject jsonAsistentes = json.getJSONObject("asistentes");
                        JSONArray jsonAsisten = jsonAsistentes.getJSONArray("asisten");
                        JSONArray jsonAmigosAsisten = jsonAsistentes.getJSONArray("amigos_asisten");

                        for (int i=0; i<jsonAsisten.length(); i++){
                            JSONObject jsonUsuario = jsonAsisten.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setAvatar(jsonUsuario.optString("avatar"));
                            usuario.setUsuario(jsonUsuario.optString("usuario"));
                            usuario.setCodigo(jsonUsuario.optString("codigo"));
                            respondido = json.optString("respondido");
                            if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                                evento.setRespondido(Asistir.SI);
                            }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                                evento.setRespondido(Asistir.NO);
                            }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                                evento.setRespondido(Asistir.QUIZAS);
                            }else{
                                evento.setRespondido(Asistir.NO_RESPONDIDO);
                            }
                            evento.getAsistentes().add(usuario);
                        }

                        for (int i=0; i<jsonAmigosAsisten.length(); i++){
                            JSONObject jsonUsuario = jsonAmigosAsisten.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setAvatar(jsonUsuario.optString("avatar"));
                            usuario.setUsuario(jsonUsuario.optString("usuario"));
                            usuario.setCodigo(jsonUsuario.optString("codigo"));
                            respondido = json.optString("respondido");
                            if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                                evento.setRespondido(Asistir.SI);
                            }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                                evento.setRespondido(Asistir.NO);
                            }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                                evento.setRespondido(Asistir.QUIZAS);
                            }else{
                                evento.setRespondido(Asistir.NO_RESPONDIDO);
                            }
                            evento.getAsistentesAmigos().add(usuario);
                        }


                        listener.onVolleyComplete(evento);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(evento);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                params.put(PARAM_ACCEPT_LANGUAGE, Helper.obtenerCodigoIdioma());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts the club or user code to follow.php. Success passes the reply's 'status' String
     * unchanged.
     */
    public static void seguir(final Context contexto, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = SEGUIR;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optString("status"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_CODIGO, codigo);
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Records an event response by GET, with the code and the Asistir value in the query. Success
     * passes a four-element list by position: the resulting Asistir, then total_quizas,
     * total_asisten and total_sin_respuesta as Integers.
     */
    public static void asistirEvento(final Context contexto, String codigo, Asistir respuesta, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = ASISTIR_EVENTO + PARAM_CODIGO + "=" + codigo + "&" + "respuesta" + "=" + respuesta.getValue();
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    ArrayList<Object> objects = new ArrayList<>();
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        // The answer is read from the reply's 'asistir' key. Unknown or absent
                        // values map to NO_RESPONDIDO, the same as in the event parsers above.
                        String respondido = json.optString("asistir");
                        if(respondido.equalsIgnoreCase(Asistir.SI.getValue())){
                            objects.add(Asistir.SI);
                        }else if(respondido.equalsIgnoreCase(Asistir.NO.getValue())){
                            objects.add(Asistir.NO);
                        }else if(respondido.equalsIgnoreCase(Asistir.QUIZAS.getValue())){
                            objects.add(Asistir.QUIZAS);
                        }else{
                            objects.add(Asistir.NO_RESPONDIDO);
                        }

                        objects.add(json.optInt("total_quizas"));
                        objects.add(json.optInt("total_asisten"));
                        objects.add(json.optInt("total_sin_respuesta"));

                        listener.onVolleyComplete(objects);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Lists a club's followers as Usuario objects with avatar, raw coordinates, town, name and
     * code. A malformed body passes null.
     */
    public static void obtenerSeguidoresClub(final Context contexto, String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = SEGUIDORES_CLUB + PARAM_CODIGO + "=" + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    ArrayList<Usuario> usuarios = new ArrayList<>();
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        JSONArray jsonUsuarios = json.getJSONArray("usuarios");

                        for(int i=0; i<jsonUsuarios.length(); i++){
                            JSONObject jsonUsuario = jsonUsuarios.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setAvatar(jsonUsuario.optString("avatar"));

                            usuario.setLatitud(jsonUsuario.optDouble("latitud"));
                            usuario.setLongitud(jsonUsuario.optDouble("longitud"));
                            usuario.getLocalidad().setNombre(jsonUsuario.optString("poblacion"));

                            usuario.setUsuario(jsonUsuario.optString("nombre"));
                            usuario.setCodigo(jsonUsuario.optString("codigo"));

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    public static void obtenerUsuariosEvento(final Context contexto, String codigo, Asistir tipo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        // For example, code X with Asistir.SI gives '?codigo=X&type=' followed by SI's getValue()
        // text.
        String url = USUARIOS_EVENTO + PARAM_CODIGO + "=" + codigo + "&" + "type" + "=" + tipo.getValue();
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    ArrayList<Usuario> usuarios = new ArrayList<>();
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {

                        JSONArray jsonUsuarios = json.getJSONArray("usuarios");

                        for(int i=0; i<jsonUsuarios.length(); i++){
                            JSONObject jsonUsuario = jsonUsuarios.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setAvatar(jsonUsuario.optString("avatar"));

                            usuario.setLatitud(jsonUsuario.optDouble("latitud"));
                            usuario.setLongitud(jsonUsuario.optDouble("longitud"));
                            usuario.getLocalidad().setNombre(jsonUsuario.optString("poblacion"));

                            usuario.setUsuario(jsonUsuario.optString("nombre"));
                            usuario.setCodigo(jsonUsuario.optString("codigo"));

                            usuarios.add(usuario);
                        }

                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Requests the session token of the user given by codigo. Success passes the 'token' String,
     * and the request itself authenticates with whichever token the header rule picks at send
     * time.
     */
    public static void suplantar(final Context contexto, final String codigo, final OnVolleyCompletionListener listener){
        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = SUPLANTAR_USUARIO + PARAM_CODIGO + "=" + codigo;
        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Like login, this method does not log the response, which carries a token.
                try {

                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.optString("token"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Searches users by the given text, posted in the 'usuario' field. Each match holds name,
     * code, avatar, raw coordinates and town, as in cargarAmigos.
     */
    public static void filtrarUsuarios(final Context contexto, final String texto, final OnVolleyCompletionListener listener){

        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = BUSCAR_USUARIO;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        JSONArray jsonFriends = json.getJSONArray("users");
                        for (int i = 0; i < jsonFriends.length(); i++) {
                            JSONObject jsonFriend = jsonFriends.getJSONObject(i);
                            Usuario usuario = new Usuario();
                            usuario.setUsuario(jsonFriend.optString("nombre"));
                            usuario.setCodigo(jsonFriend.optString("codigo"));
                            usuario.setAvatar(jsonFriend.optString("avatar"));

                            usuario.setLatitud(jsonFriend.optDouble("latitud"));
                            usuario.setLongitud(jsonFriend.optDouble("longitud"));
                            usuario.getLocalidad().setNombre(jsonFriend.optString("poblacion"));

                            usuarios.add(usuario);
                        }
                        listener.onVolleyComplete(usuarios);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(usuarios);

                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put(PARAM_USUARIO, texto);
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Posts the given text in the 'json' field to verify-qr.php. Any parseable reply calls back
     * with a two-element list: [true, 'message'] on success or [false, error text] otherwise.
     */
    public static void validarUsuario(final Context contexto, final String texto, final OnVolleyCompletionListener listener){

        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = VAlIDAR_USUARIO;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    // Unlike most methods, a non-empty error is passed to the caller as the second
                    // element of the list rather than being dropped.
                    if(json.optString("error").isEmpty()) {

                        ArrayList<Object> objects = new ArrayList<>();
                        objects.add(true);
                        objects.add(json.optString("message"));
                        listener.onVolleyComplete(objects);
                    }else{
                        ArrayList<Object> objects = new ArrayList<>();
                        objects.add(false);
                        objects.add(json.optString("error"));
                        listener.onVolleyComplete(objects);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("json", texto);
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

    /**
     * Fetches QR data and passes the whole reply re-serialised by JSONObject.toString, leaving all
     * parsing to the caller. Whitespace and key order may differ from the raw body.
     */
    public static void obtenerCodigoQR(final Context contexto, final OnVolleyCompletionListener listener){

        Aplicacion.getInstance().getRequest().getCache().clear();

        String url = OBTENER_CODIGO_QR;

        Log.i(TAG, "URL Loading: " + url);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i(TAG, response);

                ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

                try {
                    JSONObject json = new JSONObject(response);

                    if(json.optString("error").isEmpty()) {
                        listener.onVolleyComplete(json.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVolleyComplete(null);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Log.i(TAG, "Error code: " + error.networkResponse.statusCode);
                    if (error.networkResponse.data != null) Log.i(TAG, "Error message: " + new String(error.networkResponse.data));
                }

                listener.onVolleyComplete(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put(PARAM_AUTHORIZATION, Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty() ? Helper.LoadUsuario(contexto).getToken() : Aplicacion.getInstance().getUsuarioSuplantado().getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 0, 1.0f));
        Aplicacion.getInstance().getRequest().add(sr);
    }

}
