/*
 * Stand-in for the app's PHP backend: the data (loaded from the seed file at start and kept in
 * memory, photos on disk) and the rules of each endpoint, answering what ws/WS.java reads.
 * Every answer is computed from the store; pushes for the app are kept in an outbox.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import server.Server.Peticion;
import server.Server.Respuesta;

class Backend {
    private static final int SLOTS = 8;
    private static final int PAGE = 20;
    private static final int MAX_NEARBY = 50;
    private static final int MAX_REQUESTS = 50;
    private static final long QR_SECONDS = 130;

    static final class User {
        String codigo, email, password, nombre, user, sobreMi = "", poblacion = "", banMessage, banUrl = "";
        int tipo, zona, incluirFotosRed;
        boolean admin, ubicado;
        double lat, lng;
        List<Persona> perfiles = new ArrayList<>();
        List<Integer> buscan = new ArrayList<>(), para = new ArrayList<>(), hablan = new ArrayList<>();
        String[] slots = new String[SLOTS];
    }

    static final class Persona {
        String sexo, nombre, fecha;
        int orientacion;
    }

    static final class Photo {
        String codigo, owner, file;
    }

    static final class Session {
        String user, impersonatedBy;
    }

    static final class Message {
        int id;
        String from, to, texto, archivo, fecha;
    }

    static final class Verif {
        String codigo, from, to, tipo, mensaje, respuesta = "", estado, fecha;
    }

    static final class Club {
        String codigo, nombre, avatar, principal, poblacion, sobreMi;
        double lat, lng;
        JSONArray datos;
        List<String> fotos = new ArrayList<>();
    }

    static final class Event {
        String codigo, autor, titulo, descripcion, avatar, inicio, fin, localizacion, coste, subtipo;
        double lat, lng;
        int aforo, vendidas;
        boolean entradasObligatorias;
        List<Integer> restricciones = new ArrayList<>();
        Set<String> invitados = new LinkedHashSet<>();
    }

    private final String base;
    private final File seedMedia;
    private final File uploads;
    private final JSONObject catalogos;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Verif> verifs = new ArrayList<>();
    private final Map<String, Club> clubs = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Set<String> likes = new LinkedHashSet<>(), hornies = new LinkedHashSet<>(), blocks = new HashSet<>();
    private final Set<String> friends = new LinkedHashSet<>(), follows = new LinkedHashSet<>();
    private final Map<String, String> requests = new LinkedHashMap<>();
    private final Map<String, String> answers = new LinkedHashMap<>();
    private final Map<String, Object[]> qrs = new HashMap<>();
    private final List<String[]> reports = new ArrayList<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    private int nextMessage = 1;

    Backend(File seed, String base) throws IOException {
        this.base = base;
        this.seedMedia = new File(seed.getParentFile(), "media");
        this.uploads = Files.createTempDirectory("backend-media").toFile();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            catalogos = json.getJSONObject("catalogos");
            JSONArray us = json.getJSONArray("usuarios");
            for (int i = 0; i < us.length(); i++) cargarUsuario(us.getJSONObject(i));
            JSONArray cs = json.getJSONArray("clubs");
            for (int i = 0; i < cs.length(); i++) cargarClub(cs.getJSONObject(i));
            JSONArray es = json.getJSONArray("eventos");
            for (int i = 0; i < es.length(); i++) cargarEvento(es.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed, e);
        }
    }

    private void cargarUsuario(JSONObject o) throws JSONException {
        User u = new User();
        u.codigo = o.getString("codigo");
        u.email = o.getString("email");
        u.password = o.getString("password");
        u.nombre = o.getString("nombre");
        u.user = o.optString("user", u.nombre);
        u.tipo = o.getInt("tipo");
        u.sobreMi = o.optString("sobre_mi");
        u.poblacion = o.optString("poblacion");
        u.zona = o.optInt("zona");
        u.admin = o.optBoolean("admin");
        u.incluirFotosRed = o.optInt("incluir_fotos_red");
        u.banMessage = o.has("ban_message") ? o.getString("ban_message") : null;
        u.banUrl = o.optString("ban_url");
        if (o.has("latitud")) {
            u.lat = o.getDouble("latitud");
            u.lng = o.getDouble("longitud");
            u.ubicado = true;
        }
        JSONArray ps = o.getJSONArray("perfiles");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            Persona persona = new Persona();
            persona.sexo = p.getString("sexo");
            persona.nombre = p.getString("nombre");
            persona.fecha = p.getString("fechanacimiento");
            persona.orientacion = p.getInt("orientacion");
            u.perfiles.add(persona);
        }
        u.buscan = ints(o.optJSONArray("buscan"));
        u.para = ints(o.optJSONArray("para"));
        u.hablan = ints(o.optJSONArray("hablan"));
        Arrays.fill(u.slots, "");
        JSONArray fs = o.optJSONArray("fotos");
        for (int i = 0; fs != null && i < fs.length(); i++) {
            Photo photo = nuevaFoto(u.codigo, fs.getJSONObject(i).getString("file"));
            if (fs.getJSONObject(i).has("slot")) u.slots[fs.getJSONObject(i).getInt("slot")] = photo.codigo;
        }
        users.put(u.codigo, u);
    }

    private void cargarClub(JSONObject o) throws JSONException {
        Club c = new Club();
        c.codigo = o.getString("codigo");
        c.nombre = o.getString("nombre");
        c.avatar = o.getString("avatar");
        c.principal = o.getString("principal");
        c.poblacion = o.optString("poblacion");
        c.sobreMi = o.optString("sobre_mi");
        c.lat = o.getDouble("latitud");
        c.lng = o.getDouble("longitud");
        c.datos = o.getJSONArray("datos_adicionales");
        JSONArray fs = o.getJSONArray("fotos");
        for (int i = 0; i < fs.length(); i++) c.fotos.add(nuevaFoto(c.codigo, fs.getString(i)).codigo);
        clubs.put(c.codigo, c);
    }

    private void cargarEvento(JSONObject o) throws JSONException {
        Event e = new Event();
        e.codigo = o.getString("codigo");
        e.autor = o.getString("autor_codigo");
        e.titulo = o.getString("titulo");
        e.descripcion = o.getString("descripcion");
        e.avatar = o.getString("avatar");
        e.inicio = o.getString("fechainicio");
        e.fin = o.getString("fechafin");
        e.lat = o.getDouble("latitud");
        e.lng = o.getDouble("longitud");
        e.localizacion = o.getString("localizacion");
        e.aforo = o.optInt("aforo");
        e.coste = o.optString("coste");
        e.subtipo = o.optString("subtipo");
        e.vendidas = o.optInt("total_vendidas");
        e.entradasObligatorias = o.optBoolean("entradas_obligatorias");
        e.restricciones = ints(o.optJSONArray("restricciones"));
        JSONArray inv = o.optJSONArray("invitados");
        for (int i = 0; inv != null && i < inv.length(); i++) e.invitados.add(inv.getString(i));
        events.put(e.codigo, e);
    }

    private static List<Integer> ints(JSONArray a) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getInt(i));
        return list;
    }

    private Photo nuevaFoto(String owner, String file) {
        Photo p = new Photo();
        p.codigo = "F" + (photos.size() + 1) + UUID.randomUUID().toString().substring(0, 6);
        p.owner = owner;
        p.file = file;
        photos.put(p.codigo, p);
        return p;
    }

    synchronized List<Map<String, String>> pushes(String codigo) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> push : outbox) {
            if (codigo.equals(push.get("to"))) {
                Map<String, String> data = new HashMap<>(push);
                data.remove("to");
                list.add(data);
            }
        }
        return list;
    }

    File mediaFile(String name) {
        if (name.contains("..")) return null;
        File f = new File(uploads, name);
        if (f.isFile()) return f;
        f = new File(seedMedia, name);
        return f.isFile() ? f : null;
    }

    // ******************   helpers   ******************

    private String url(String file) {
        return file == null || file.isEmpty() ? "" : base + "/media/resize/400/400/1/" + file;
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static int timestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static Respuesta ok(Object json) {
        return new Respuesta(200, json.toString());
    }

    private static Respuesta fail(int status, String error) {
        return new Respuesta(status, new JSONObject(Map.of("error", error)).toString());
    }

    private static String par(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private boolean bloqueado(String a, String b) {
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    /** The body read by the app's block checks: bloqueado, and pormi when the requester blocked. */
    private Respuesta bloqueo(String yo, String otro) throws JSONException {
        return new Respuesta(403, new JSONObject().put("error", "blocked").put("bloqueado", true)
                .put("pormi", blocks.contains(yo + ">" + otro)).put("tipo", false).toString());
    }

    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double num(String s) {
        try {
            return s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The point a request measures from: the one it sends, else the requester's stored one. */
    private double[] punto(Peticion p, User yo) {
        double lat = num(p.get("latitud")), lng = num(p.get("longitud"));
        if (lat == 0 && lng == 0) return new double[]{yo.lat, yo.lng};
        return new double[]{lat, lng};
    }

    /** Values of the PHP array keys name[0], name[1] ... in index order. */
    private static List<String> lista(Peticion p, String name) {
        TreeMap<Integer, String> values = new TreeMap<>();
        for (Map.Entry<String, String> e : p.params.entrySet()) {
            if (e.getKey().startsWith(name + "[") && e.getKey().endsWith("]")) {
                try {
                    values.put(Integer.parseInt(e.getKey().substring(name.length() + 1, e.getKey().length() - 1)), e.getValue());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new ArrayList<>(values.values());
    }

    private String label(JSONObject item, String idioma) {
        String lang = idioma == null || idioma.length() < 2 ? "es" : idioma.substring(0, 2);
        return item.optString(lang, item.optString("es"));
    }

    private JSONObject catalogo(String nombre, int id) throws JSONException {
        JSONArray a = catalogos.getJSONArray(nombre);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    private JSONObject idNombre(String cat, int id, String idioma) throws JSONException {
        JSONObject item = catalogo(cat, id);
        return new JSONObject().put("id", id).put("nombre", item == null ? "" : label(item, idioma));
    }

    private String categoria(User u) throws JSONException {
        JSONObject t = catalogo("tipos", u.tipo);
        return t == null ? "pareja" : t.getString("categoria");
    }

    private JSONObject tipoUsuario(User u, String idioma) throws JSONException {
        JSONObject t = catalogo("tipos", u.tipo);
        return new JSONObject().put("id", u.tipo).put("nombre", t == null ? "" : label(t, idioma)).put("categoria", categoria(u));
    }

    private Set<String> categoriasBuscadas(User u) throws JSONException {
        Set<String> cats = new HashSet<>();
        for (int id : u.buscan) {
            JSONObject b = catalogo("buscan", id);
            if (b != null) cats.add(b.getString("categoria"));
        }
        return cats;
    }

    /** Each seeks the other's kind of account. */
    private boolean compatibles(User a, User b) throws JSONException {
        return categoriasBuscadas(a).contains(categoria(b)) && categoriasBuscadas(b).contains(categoria(a));
    }

    private static int edad(String fecha) {
        try {
            return Period.between(LocalDate.parse(fecha.replace('/', '-')), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JSONArray perfiles(User u, boolean conFecha, String idioma) throws JSONException {
        JSONArray a = new JSONArray();
        for (Persona p : u.perfiles) {
            JSONObject o = new JSONObject().put("sexo", p.sexo).put("nombre", p.nombre).put("edad", edad(p.fecha))
                    .put("orientacion", idNombre("orientaciones", p.orientacion, idioma));
            if (conFecha) o.put("fechanacimiento", p.fecha);
            a.put(o);
        }
        return a;
    }

    private String avatar(User u) {
        Photo p = photos.get(u.slots[0]);
        if (p == null) {
            for (String s : u.slots) if (photos.containsKey(s)) return url(photos.get(s).file);
            return "";
        }
        return url(p.file);
    }

    private String nombre(String codigo) {
        if (users.containsKey(codigo)) return users.get(codigo).nombre;
        return clubs.containsKey(codigo) ? clubs.get(codigo).nombre : "";
    }

    private JSONObject mini(User u) throws JSONException {
        return new JSONObject().put("codigo", u.codigo).put("nombre", u.nombre).put("avatar", avatar(u))
                .put("latitud", u.lat).put("longitud", u.lng).put("poblacion", u.poblacion);
    }

    private JSONArray minis(Iterable<String> codigos) throws JSONException {
        JSONArray a = new JSONArray();
        for (String c : codigos) if (users.containsKey(c)) a.put(mini(users.get(c)));
        return a;
    }

    private void push(String to, Map<String, String> data) {
        Map<String, String> push = new HashMap<>(data);
        push.put("to", to);
        push.put("timestamp", String.valueOf(timestamp()));
        outbox.add(push);
    }

    private void pushUsuario(String to, String tipo, User de) throws JSONException {
        Map<String, String> data = new HashMap<>();
        data.put("tipo", tipo);
        data.put("usuario", new JSONObject().put("codigo", de.codigo).put("nombre", de.nombre).put("avatar", avatar(de)).toString());
        push(to, data);
    }

    // ******************   routing   ******************

    synchronized Respuesta handle(String endpoint, Peticion p) {
        try {
            switch (endpoint) {
                case "login.php": return login(p);
                case "upload-photo.php": return subirFoto(p);
                case "idiomas.php": return catalogo(p, "idiomas", "idiomas", "valor");
                case "para.php": return catalogo(p, "para", "para", "valor");
                case "buscan.php": return catalogo(p, "buscan", "buscan", "valor");
                case "countries.php": return catalogo(p, "paises", "paises", "nombre");
                case "orientaciones.php": return orientaciones(p);
            }
            Session s = p.token == null ? null : sessions.get(p.token);
            if (s == null) return fail(401, "unauthorized");
            User yo = users.get(s.user);
            switch (endpoint) {
                case "logout.php": return logout(p);
                case "update-location.php":
                    yo.lat = num(p.get("latitud"));
                    yo.lng = num(p.get("longitud"));
                    yo.ubicado = true;
                    return ok(new JSONObject());
                case "list-nearby.php": return cerca(p, yo);
                case "user.php": return usuario(p, yo);
                case "photos.php": return fotos(p);
                case "update-photos.php": return actualizarFotos(p, yo);
                case "update-profile.php": return actualizarPerfil(p, yo);
                case "list-conversations.php": return conversaciones(yo);
                case "list-messages.php": return mensajes(p, yo);
                case "send-message.php": return enviarMensaje(p, yo);
                case "friends.php": return ok(new JSONObject().put("friends", minis(amigos(yo.codigo))));
                case "search-user.php": return buscar(p, yo);
                case "make-friend-request.php": return amistad(p, yo);
                case "send-like.php": return meGusta(p, yo);
                case "send-horny.php": return mePone(p, yo);
                case "verify.php": return verificar(p, yo);
                case "report.php":
                    reports.add(new String[]{yo.codigo, p.get("codigo"), p.get("mensaje"), ahora()});
                    return ok(new JSONObject().put("error", false));
                case "block.php": return bloquear(p, yo);
                case "blocked.php": return bloqueados(yo);
                case "list-info.php": return listado(p);
                case "list-user-verifications.php": return verificacionesDe(p);
                case "list-verifications.php": return misVerificaciones(yo);
                case "clubs.php": return clubs(p, yo);
                case "club.php": return club(p, yo);
                case "follow.php": return seguir(p, yo);
                case "followers-club.php": return ok(new JSONObject().put("usuarios", minis(seguidores(p.get("codigo")))));
                case "events.php": return eventos(p, yo);
                case "event.php": return evento(p, yo);
                case "response-event.php": return responder(p, yo);
                case "users-event.php": return usuariosEvento(p);
                case "supplant.php": return suplantar(p, s);
                case "qr.php": return qr(yo);
                case "verify-qr.php": return validarQr(p, yo);
                default: return fail(404, "not found");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ******************   session   ******************

    private Respuesta login(Peticion p) throws JSONException {
        User u = null;
        for (User c : users.values()) if (c.email.equalsIgnoreCase(p.get("email").trim())) u = c;
        if (u == null || !u.password.equals(p.get("password"))) return fail(404, "login");
        if (u.banMessage != null) {
            return new Respuesta(403, new JSONObject().put("error", "banned").put("message", u.banMessage).put("url", u.banUrl).toString());
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session();
        s.user = u.codigo;
        sessions.put(token, s);
        return ok(new JSONObject().put("token", token).put("login", u.codigo).put("avatar", avatar(u))
                .put("usuario", u.nombre).put("admin", u.admin));
    }

    /** Ends the session and the impersonations it started. */
    private Respuesta logout(Peticion p) {
        Session s = sessions.remove(p.token);
        sessions.values().removeIf(o -> s.user.equals(o.impersonatedBy));
        return ok(new JSONObject());
    }

    private Respuesta suplantar(Peticion p, Session s) throws JSONException {
        String admin = s.impersonatedBy != null ? s.impersonatedBy : s.user;
        if (!users.get(admin).admin) return fail(403, "forbidden");
        if (!users.containsKey(p.get("codigo"))) return fail(404, "not found");
        String token = UUID.randomUUID().toString().replace("-", "");
        Session nueva = new Session();
        nueva.user = p.get("codigo");
        nueva.impersonatedBy = admin;
        sessions.put(token, nueva);
        return ok(new JSONObject().put("token", token));
    }

    // ******************   catalogues   ******************

    private Respuesta catalogo(Peticion p, String nombre, String clave, String campo) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray a = catalogos.getJSONArray(nombre);
        for (int i = 0; i < a.length(); i++) {
            out.put(new JSONObject().put("id", a.getJSONObject(i).getInt("id")).put(campo, label(a.getJSONObject(i), p.idioma)));
        }
        return ok(new JSONObject().put(clave, out));
    }

    private Respuesta orientaciones(Peticion p) throws JSONException {
        boolean hombre = p.get("hombre").equals("1");
        JSONArray out = new JSONArray();
        JSONArray a = catalogos.getJSONArray("orientaciones");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getBoolean("hombre") == hombre) out.put(new JSONObject().put("id", o.getInt("id")).put("valor", label(o, p.idioma)));
        }
        return ok(new JSONObject().put("orientaciones", out));
    }

    // ******************   users   ******************

    private Respuesta cerca(Peticion p, User yo) throws JSONException {
        double[] punto = punto(p, yo);
        double radio = num(p.get("radio"));
        // The cards ask all=0 for compatible users only; the radar sends no all and sees everybody.
        boolean todos = !p.get("all").equals("0");
        Set<String> vistos = new HashSet<>(lista(p, "codigos"));
        List<Object[]> cerca = new ArrayList<>();
        for (User u : users.values()) {
            if (u == yo || !u.ubicado || vistos.contains(u.codigo) || bloqueado(yo.codigo, u.codigo)) continue;
            double d = distancia(punto[0], punto[1], u.lat, u.lng);
            if (d <= radio && (todos || compatibles(yo, u))) cerca.add(new Object[]{d, u});
        }
        cerca.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        JSONArray out = new JSONArray();
        for (Object[] o : cerca.subList(0, Math.min(MAX_NEARBY, cerca.size()))) {
            User u = (User) o[1];
            JSONObject buscan = new JSONObject();
            for (int id : u.buscan) {
                JSONObject b = catalogo("buscan", id);
                if (b != null) buscan.append(b.getString("categoria"), label(b, p.idioma));
            }
            JSONArray para = new JSONArray();
            for (int id : u.para) para.put(idNombre("para", id, p.idioma).getString("nombre"));
            out.put(new JSONObject().put("nombre", u.nombre).put("codigo", u.codigo).put("avatar", avatar(u))
                    .put("distancia", o[0]).put("latitud", u.lat).put("longitud", u.lng).put("poblacion", u.poblacion)
                    .put("perfiles", perfiles(u, false, p.idioma)).put("buscan", buscan).put("para", para)
                    .put("tipoUsuario", tipoUsuario(u, p.idioma)));
        }
        return ok(new JSONObject().put("users", out));
    }

    private Respuesta usuario(Peticion p, User yo) throws JSONException {
        User u = users.get(p.get("codigo"));
        if (u == null) return fail(404, "not found");
        if (p.get("only_app").equals("1")) {
            JSONArray slots = new JSONArray();
            for (String s : u.slots) {
                Photo f = photos.get(s);
                slots.put(new JSONObject().put("codigo", f == null ? "" : f.codigo).put("url", f == null ? "" : url(f.file)));
            }
            return ok(new JSONObject().put("photos", slots));
        }
        if (bloqueado(yo.codigo, u.codigo)) return bloqueo(yo.codigo, u.codigo);
        double[] punto = punto(p, yo);
        JSONObject buscan = new JSONObject();
        for (int id : u.buscan) {
            JSONObject b = catalogo("buscan", id);
            if (b != null) buscan.append(b.getString("categoria"), idNombre("buscan", id, p.idioma));
        }
        JSONArray para = new JSONArray(), hablan = new JSONArray(), fotos = new JSONArray();
        for (int id : u.para) para.put(idNombre("para", id, p.idioma));
        for (int id : u.hablan) hablan.put(idNombre("idiomas", id, p.idioma));
        for (Photo f : fotosDe(u.codigo)) {
            fotos.put(new JSONObject().put("codigo", f.codigo).put("url", url(f.file)).put("ancho", 400).put("alto", 400));
        }
        String a = yo.codigo, b = u.codigo;
        JSONObject json = new JSONObject().put("nombre", u.nombre).put("user", u.user).put("codigo", u.codigo)
                .put("avatar", avatar(u)).put("distancia", u.ubicado ? distancia(punto[0], punto[1], u.lat, u.lng) : 0)
                .put("poblacion", u.poblacion)
                .put("total_verificaciones", contarVerificaciones(b, "manual"))
                .put("total_verificaciones_app", contarVerificaciones(b, "app"))
                .put("total_megusta", recibidos(likes, b).size()).put("total_mepone", recibidos(hornies, b).size())
                .put("total_amigos", amigos(b).size()).put("esAmigo", friends.contains(par(a, b)))
                .put("meGusta", likes.contains(a + ">" + b)).put("mePone", hornies.contains(a + ">" + b))
                .put("solicitudEnviada", requests.containsKey(a + ">" + b)).put("solicitudRecibida", requests.containsKey(b + ">" + a))
                .put("incluir_fotos_red", u.incluirFotosRed).put("verificado", verificacion(a, b, "manual") != null)
                .put("sobre_mi", u.sobreMi).put("perfiles", perfiles(u, true, p.idioma))
                .put("buscan", buscan).put("para", para).put("hablan", hablan).put("photos", fotos)
                .put("tipoUsuario", tipoUsuario(u, p.idioma));
        if (u.zona != 0) json.put("zona", idNombre("paises", u.zona, p.idioma));
        return ok(json);
    }

    private List<Photo> fotosDe(String owner) {
        List<Photo> list = new ArrayList<>();
        for (Photo f : photos.values()) if (f.owner.equals(owner)) list.add(f);
        return list;
    }

    private Respuesta fotos(Peticion p) throws JSONException {
        String codigo = p.get("codigo");
        if (!users.containsKey(codigo) && !clubs.containsKey(codigo)) return fail(404, "not found");
        JSONArray out = new JSONArray();
        for (Photo f : fotosDe(codigo)) {
            out.put(new JSONObject().put("codigo", f.codigo).put("archivo", url(f.file)).put("ancho", "400").put("alto", "400"));
        }
        return ok(new JSONObject().put("fotos", out));
    }

    /** Keeps the file until update-photos claims it; its reference is its future URL. */
    private Respuesta subirFoto(Peticion p) throws JSONException {
        byte[] data = p.files.get("imagen");
        if (data == null) return fail(500, "no image");
        String file = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        try {
            Files.write(new File(uploads, file).toPath(), data);
        } catch (IOException e) {
            return fail(500, "storage");
        }
        pending.put(url(file), file);
        return ok(new JSONObject().put("image", url(file)));
    }

    private Respuesta actualizarFotos(Peticion p, User yo) throws JSONException {
        String[] slots = new String[SLOTS];
        Arrays.fill(slots, "");
        for (int i = 0; i < SLOTS; i++) {
            String v = p.get("fotos[" + i + "]");
            Photo f = photos.get(v);
            if (f != null && f.owner.equals(yo.codigo)) {
                slots[i] = f.codigo;
            } else if (pending.containsKey(v)) {
                slots[i] = nuevaFoto(yo.codigo, pending.remove(v)).codigo;
            }
        }
        yo.slots = slots;
        JSONArray out = new JSONArray();
        for (String s : slots) {
            if (!s.isEmpty()) out.put(new JSONObject().put("codigo", s).put("url", url(photos.get(s).file)));
        }
        return ok(new JSONObject().put("photos", out));
    }

    private Respuesta actualizarPerfil(Peticion p, User yo) throws JSONException {
        if (!p.get("password").isEmpty()) yo.password = p.get("password");
        yo.incluirFotosRed = p.get("incluir_fotos_red").equals("1") ? 1 : 0;
        yo.poblacion = p.get("direccion");
        yo.zona = (int) num(p.get("zona_id"));
        yo.buscan = enteros(lista(p, "buscan"));
        yo.para = enteros(lista(p, "para"));
        yo.hablan = enteros(lista(p, "hablan"));
        List<Persona> perfiles = new ArrayList<>();
        for (String sexo : new String[]{"hombre", "mujer"}) {
            String nombre = p.get("perfiles[" + sexo + "][nombre]");
            if (nombre.isEmpty()) continue;
            Persona persona = new Persona();
            persona.sexo = sexo;
            persona.nombre = nombre;
            persona.fecha = p.get("perfiles[" + sexo + "][fecha]");
            persona.orientacion = (int) num(p.get("perfiles[" + sexo + "][orientacion]"));
            perfiles.add(persona);
        }
        if (!perfiles.isEmpty()) yo.perfiles = perfiles;
        return ok(new JSONObject().put("codigo", yo.codigo));
    }

    private static List<Integer> enteros(List<String> values) {
        List<Integer> list = new ArrayList<>();
        for (String v : values) list.add((int) num(v));
        return list;
    }

    private Respuesta buscar(Peticion p, User yo) throws JSONException {
        String texto = p.get("usuario").trim().toLowerCase();
        List<String> encontrados = new ArrayList<>();
        for (User u : users.values()) {
            if (u == yo || bloqueado(yo.codigo, u.codigo)) continue;
            if (u.nombre.toLowerCase().contains(texto) || u.user.toLowerCase().contains(texto)) encontrados.add(u.codigo);
        }
        return ok(new JSONObject().put("users", minis(encontrados)));
    }

    // ******************   relations   ******************

    private List<String> amigos(String codigo) {
        List<String> list = new ArrayList<>();
        for (String f : friends) {
            String[] ab = f.split("\\|");
            if (ab[0].equals(codigo)) list.add(ab[1]);
            else if (ab[1].equals(codigo)) list.add(ab[0]);
        }
        return list;
    }

    private static List<String> recibidos(Set<String> relacion, String codigo) {
        List<String> list = new ArrayList<>();
        for (String r : relacion) if (r.endsWith(">" + codigo)) list.add(r.substring(0, r.indexOf('>')));
        return list;
    }

    /** The friendship state machine, seen from the requester A towards B. */
    private Respuesta amistad(Peticion p, User yo) throws JSONException {
        String a = yo.codigo, b = p.get("codigo");
        String estado;
        if (!users.containsKey(b) || b.equals(a) || bloqueado(a, b)) {
            estado = "error";
        } else if (p.get("rechazar").equals("1")) {
            requests.remove(b + ">" + a);
            friends.remove(par(a, b));
            estado = "deleted";
        } else if (friends.contains(par(a, b))) {
            friends.remove(par(a, b));
            estado = "deleted";
        } else if (requests.containsKey(b + ">" + a)) {
            requests.remove(b + ">" + a);
            friends.add(par(a, b));
            pushUsuario(b, "friendship-request-accepted", yo);
            estado = "friends";
        } else if (requests.containsKey(a + ">" + b)) {
            requests.remove(a + ">" + b);
            estado = "request-sended";
        } else if (enviadasPor(a) >= MAX_REQUESTS) {
            estado = "limit-reached";
        } else {
            requests.put(a + ">" + b, p.get("mensaje"));
            pushUsuario(b, "friendship-request", yo);
            estado = "request-sended";
        }
        return ok(new JSONObject().put("status", estado));
    }

    private int enviadasPor(String from) {
        int n = 0;
        for (String r : requests.keySet()) if (r.startsWith(from + ">")) n++;
        return n;
    }

    private Respuesta meGusta(Peticion p, User yo) throws JSONException {
        String b = p.get("codigo");
        if (!users.containsKey(b)) return fail(404, "not found");
        String key = yo.codigo + ">" + b;
        boolean existia = likes.contains(key);
        if (existia && !p.get("force").equals("1")) {
            likes.remove(key);
            return ok(new JSONObject().put("status", "unliked"));
        }
        likes.add(key);
        if (!existia) pushUsuario(b, "like", yo);
        return ok(new JSONObject().put("status", "liked"));
    }

    private Respuesta mePone(Peticion p, User yo) throws JSONException {
        String b = p.get("codigo");
        if (!users.containsKey(b)) return fail(404, "not found");
        String key = yo.codigo + ">" + b;
        boolean existia = hornies.remove(key);
        if (!existia) {
            hornies.add(key);
            pushUsuario(b, "horny", yo);
        }
        return ok(new JSONObject().put("existia", existia));
    }

    private Respuesta bloquear(Peticion p, User yo) throws JSONException {
        String b = p.get("codigo");
        String key = yo.codigo + ">" + b;
        if (blocks.remove(key)) return ok(new JSONObject().put("status", "unblocked"));
        blocks.add(key);
        friends.remove(par(yo.codigo, b));
        requests.remove(key);
        requests.remove(b + ">" + yo.codigo);
        return ok(new JSONObject().put("status", "blocked"));
    }

    private Respuesta bloqueados(User yo) throws JSONException {
        JSONArray out = new JSONArray();
        for (String k : blocks) {
            if (k.startsWith(yo.codigo + ">")) {
                String c = k.substring(k.indexOf('>') + 1);
                out.put(new JSONObject().put("usuario", nombre(c)).put("codigo", c));
            }
        }
        return ok(new JSONObject().put("bloqueados", out));
    }

    // ******************   verifications   ******************

    private Verif verificacion(String from, String to, String tipo) {
        for (Verif v : verifs) {
            if (v.from.equals(from) && v.to.equals(to) && v.tipo.equals(tipo) && !v.estado.equals("rechazada")) return v;
        }
        return null;
    }

    private int contarVerificaciones(String to, String tipo) {
        int n = 0;
        for (Verif v : verifs) if (v.to.equals(to) && v.tipo.equals(tipo) && v.estado.equals("aprobada")) n++;
        return n;
    }

    /** codigo is the other user's or a verification's. */
    private Respuesta verificar(Peticion p, User yo) throws JSONException {
        String x = p.get("codigo");
        boolean rechazar = p.get("rechazar").equals("1");
        Verif recibida = null;
        for (Verif v : verifs) {
            if (v.to.equals(yo.codigo) && v.estado.equals("pendiente") && (v.from.equals(x) || v.codigo.equals(x))) recibida = v;
        }
        if (recibida != null) {
            recibida.estado = rechazar ? "rechazada" : "aprobada";
            recibida.respuesta = p.get("mensaje");
        } else if (rechazar) {
            verifs.remove(verificacion(yo.codigo, x, "manual"));
        } else if (users.containsKey(x) && !x.equals(yo.codigo) && verificacion(yo.codigo, x, "manual") == null) {
            Verif v = new Verif();
            v.codigo = "V" + (verifs.size() + 1);
            v.from = yo.codigo;
            v.to = x;
            v.tipo = "manual";
            v.mensaje = p.get("mensaje");
            v.estado = "pendiente";
            v.fecha = ahora();
            verifs.add(v);
            pushUsuario(x, "verification", yo);
        }
        return ok(new JSONObject().put("status", "ok"));
    }

    private Respuesta verificacionesDe(Peticion p) throws JSONException {
        JSONArray out = new JSONArray();
        for (Verif v : verifs) {
            if (v.to.equals(p.get("codigo")) && v.estado.equals("aprobada") && (p.get("tipo").isEmpty() || p.get("tipo").equals(v.tipo))) {
                User de = users.get(v.from);
                out.put(new JSONObject().put("usuario", de.nombre).put("codigo", de.codigo).put("avatar", avatar(de)).put("mensaje", v.mensaje));
            }
        }
        return ok(new JSONObject().put("verificaciones", out));
    }

    /** Received ones (pending or approved) and sent ones once approved. */
    private Respuesta misVerificaciones(User yo) throws JSONException {
        JSONArray out = new JSONArray();
        for (Verif v : verifs) {
            boolean recibida = v.to.equals(yo.codigo);
            if (v.estado.equals("rechazada") || (!recibida && !(v.from.equals(yo.codigo) && v.estado.equals("aprobada")))) continue;
            User otro = users.get(recibida ? v.from : v.to);
            out.put(new JSONObject().put("aprobado", v.estado.equals("aprobada") ? "1" : "0").put("avatar", avatar(otro))
                    .put("codigo", otro.codigo).put("fecha", v.fecha).put("mensaje", v.mensaje).put("nombre", otro.nombre)
                    .put("recibida", recibida).put("tipo", v.tipo).put("usuario", otro.nombre));
        }
        return ok(new JSONObject().put("verificaciones", out));
    }

    private Respuesta qr(User yo) throws JSONException {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        long exp = System.currentTimeMillis() / 1000 + QR_SECONDS;
        qrs.put(nonce, new Object[]{yo.codigo, exp});
        return ok(new JSONObject().put("code", yo.codigo).put("qr", nonce).put("exp", exp));
    }

    private Respuesta validarQr(Peticion p, User yo) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject(p.get("json"));
        } catch (JSONException e) {
            return ok(new JSONObject().put("error", "Código no válido"));
        }
        Object[] q = qrs.get(json.optString("qr"));
        if (q == null || !q[0].equals(json.optString("code"))) return ok(new JSONObject().put("error", "Código no válido"));
        if ((Long) q[1] < System.currentTimeMillis() / 1000) return ok(new JSONObject().put("error", "Código caducado"));
        if (q[0].equals(yo.codigo)) return ok(new JSONObject().put("error", "No puedes verificarte a ti mismo"));
        if (verificacion(yo.codigo, (String) q[0], "app") != null) return ok(new JSONObject().put("error", "Ya has verificado a este usuario"));
        Verif v = new Verif();
        v.codigo = "V" + (verifs.size() + 1);
        v.from = yo.codigo;
        v.to = (String) q[0];
        v.tipo = "app";
        v.mensaje = "";
        v.estado = "aprobada";
        v.fecha = ahora();
        verifs.add(v);
        pushUsuario(v.to, "app-verification", yo);
        return ok(new JSONObject().put("message", "Has verificado a " + users.get(v.to).nombre));
    }

    // ******************   messages   ******************

    private Respuesta conversaciones(User yo) throws JSONException {
        LinkedHashMap<String, Message> ultimos = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.from.equals(yo.codigo)) ultimos.put(m.to, m);
            else if (m.to.equals(yo.codigo)) ultimos.put(m.from, m);
        }
        List<Map.Entry<String, Message>> lista = new ArrayList<>(ultimos.entrySet());
        lista.sort((x, y) -> y.getValue().id - x.getValue().id);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Message> e : lista) {
            User otro = users.get(e.getKey());
            out.put(new JSONObject().put("codigo", otro.codigo).put("usuario", otro.nombre).put("avatar", avatar(otro))
                    .put("fecha", e.getValue().fecha).put("mensaje", e.getValue().texto));
        }
        return ok(new JSONObject().put("conversations", out));
    }

    private Respuesta mensajes(Peticion p, User yo) throws JSONException {
        String otro = p.get("codigo");
        if (!users.containsKey(otro)) return fail(404, "not found");
        JSONArray out = new JSONArray();
        for (Message m : messages) {
            boolean mio = m.from.equals(yo.codigo) && m.to.equals(otro);
            if (mio || (m.from.equals(otro) && m.to.equals(yo.codigo))) {
                out.put(new JSONObject().put("id", m.id).put("mensaje", m.texto).put("archivo", url(m.archivo))
                        .put("fecha", m.fecha).put("propio", mio));
            }
        }
        return ok(new JSONObject().put("mensajes", out));
    }

    private Respuesta enviarMensaje(Peticion p, User yo) throws JSONException {
        String to = p.get("codigo");
        if (!users.containsKey(to)) return fail(404, "not found");
        if (bloqueado(yo.codigo, to)) return bloqueo(yo.codigo, to);
        Message m = new Message();
        m.id = nextMessage++;
        m.from = yo.codigo;
        m.to = to;
        m.texto = p.get("mensaje");
        m.archivo = "";
        m.fecha = ahora();
        byte[] imagen = p.files.get("imagen");
        if (imagen != null) {
            m.archivo = UUID.randomUUID().toString().replace("-", "") + ".jpg";
            try {
                Files.write(new File(uploads, m.archivo).toPath(), imagen);
            } catch (IOException e) {
                return fail(500, "storage");
            }
        }
        messages.add(m);
        Map<String, String> data = new HashMap<>();
        data.put("tipo", "mensaje");
        data.put("id", String.valueOf(m.id));
        data.put("codigo", yo.codigo);
        data.put("nombre", yo.nombre);
        data.put("mensaje", m.texto);
        data.put("fecha", m.fecha);
        data.put("archivo", url(m.archivo));
        data.put("avatar", avatar(yo));
        push(to, data);
        return ok(new JSONObject().put("id", m.id).put("file", url(m.archivo)));
    }

    // ******************   lists   ******************

    private Respuesta listado(Peticion p) throws JSONException {
        String c = p.get("codigo");
        Map<String, String> mensajes = new HashMap<>();
        List<String> codigos;
        switch (p.get("tipo")) {
            case "likes": codigos = recibidos(likes, c); break;
            case "hornies": codigos = recibidos(hornies, c); break;
            case "friends": codigos = amigos(c); break;
            case "followers": codigos = seguidores(c); break;
            case "verifications":
                codigos = new ArrayList<>();
                for (Verif v : verifs) {
                    if (v.to.equals(c) && v.estado.equals("aprobada")) {
                        codigos.add(v.from);
                        mensajes.put(v.from, v.mensaje);
                    }
                }
                break;
            case "si": case "quizas": codigos = respondieron(c, p.get("tipo")); break;
            case "invitados": codigos = sinRespuesta(c); break;
            default: codigos = new ArrayList<>();
        }
        int page = Math.max(1, (int) num(p.get("page")));
        int from = Math.min((page - 1) * PAGE, codigos.size());
        JSONArray out = new JSONArray();
        for (String u : codigos.subList(from, Math.min(from + PAGE, codigos.size()))) {
            User user = users.get(u);
            JSONObject o = new JSONObject().put("nombre", user.nombre).put("codigo", user.codigo).put("avatar", avatar(user));
            if (mensajes.containsKey(u)) o.put("mensaje", mensajes.get(u));
            out.put(o);
        }
        return ok(new JSONObject().put("users", out));
    }

    // ******************   clubs and events   ******************

    private List<String> seguidores(String club) {
        List<String> list = new ArrayList<>();
        for (String f : follows) if (f.startsWith(club + ">")) list.add(f.substring(club.length() + 1));
        return list;
    }

    private Respuesta clubs(Peticion p, User yo) throws JSONException {
        double[] punto = punto(p, yo);
        List<Club> lista = new ArrayList<>(clubs.values());
        lista.removeIf(c -> blocks.contains(yo.codigo + ">" + c.codigo));
        lista.sort(Comparator.comparingDouble(c -> distancia(punto[0], punto[1], c.lat, c.lng)));
        JSONArray out = new JSONArray();
        for (Club c : lista) {
            out.put(new JSONObject().put("usuario", c.nombre).put("codigo", c.codigo).put("avatar", url(c.avatar))
                    .put("poblacion", c.poblacion).put("esSeguidor", follows.contains(c.codigo + ">" + yo.codigo))
                    .put("distancia", distancia(punto[0], punto[1], c.lat, c.lng)));
        }
        return ok(out);
    }

    private Respuesta club(Peticion p, User yo) throws JSONException {
        Club c = clubs.get(p.get("codigo"));
        if (c == null) return fail(404, "not found");
        if (blocks.contains(yo.codigo + ">" + c.codigo)) return bloqueo(yo.codigo, c.codigo);
        JSONArray fotos = new JSONArray(), eventos = new JSONArray();
        for (String f : c.fotos) {
            fotos.put(new JSONObject().put("codigo", f).put("archivo", url(photos.get(f).file)).put("ancho", "400").put("alto", "400"));
        }
        for (Event e : events.values()) if (e.autor.equals(c.codigo)) eventos.put(evento(e, yo, p.idioma));
        return ok(new JSONObject().put("usuario", c.nombre).put("codigo", c.codigo).put("avatar", url(c.avatar))
                .put("principal", url(c.principal)).put("poblacion", c.poblacion).put("sobre_mi", c.sobreMi)
                .put("total_seguidores", seguidores(c.codigo).size()).put("latitud", c.lat).put("longitud", c.lng)
                .put("esSeguidor", follows.contains(c.codigo + ">" + yo.codigo))
                .put("distancia", distancia(yo.lat, yo.lng, c.lat, c.lng))
                .put("fotos", fotos).put("datos_adicionales", c.datos).put("eventos", eventos));
    }

    private Respuesta seguir(Peticion p, User yo) throws JSONException {
        String club = p.get("codigo");
        if (!clubs.containsKey(club)) return ok(new JSONObject().put("status", "error"));
        String key = club + ">" + yo.codigo;
        if (follows.remove(key)) return ok(new JSONObject().put("status", "deleted"));
        follows.add(key);
        return ok(new JSONObject().put("status", "followed"));
    }

    private List<String> respondieron(String evento, String respuesta) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> a : answers.entrySet()) {
            if (a.getKey().startsWith(evento + ">") && a.getValue().equals(respuesta)) list.add(a.getKey().substring(evento.length() + 1));
        }
        return list;
    }

    private List<String> sinRespuesta(String evento) {
        List<String> list = new ArrayList<>();
        Event e = events.get(evento);
        if (e != null) for (String u : e.invitados) if (!answers.containsKey(evento + ">" + u)) list.add(u);
        return list;
    }

    private JSONObject evento(Event e, User yo, String idioma) throws JSONException {
        JSONArray restricciones = new JSONArray();
        for (int id : e.restricciones) restricciones.put(idNombre("orientaciones", id, idioma));
        String respondido = answers.get(e.codigo + ">" + yo.codigo);
        return new JSONObject().put("fechainicio", e.inicio).put("fechafin", e.fin).put("titulo", e.titulo)
                .put("descripcion", e.descripcion).put("codigo", e.codigo).put("avatar", url(e.avatar))
                .put("latitud", e.lat).put("longitud", e.lng).put("localizacion", e.localizacion).put("aforo", e.aforo)
                .put("coste", e.coste).put("restricciones", restricciones).put("total_vendidas", e.vendidas)
                .put("entradas_obligatorias", e.entradasObligatorias).put("autor_usuario", nombre(e.autor))
                .put("autor_codigo", e.autor).put("subtipo", e.subtipo).put("respondido", respondido == null ? "" : respondido)
                .put("invitado", e.invitados.contains(yo.codigo))
                .put("total_quizas", respondieron(e.codigo, "quizas").size()).put("total_asisten", respondieron(e.codigo, "si").size())
                .put("total_sin_respuesta", sinRespuesta(e.codigo).size())
                .put("distancia", distancia(yo.lat, yo.lng, e.lat, e.lng));
    }

    private Respuesta eventos(Peticion p, User yo) throws JSONException {
        String ahora = ahora();
        JSONArray out = new JSONArray();
        for (Event e : events.values()) {
            if (e.fin.compareTo(ahora) >= 0 && !blocks.contains(yo.codigo + ">" + e.autor)) out.put(evento(e, yo, p.idioma));
        }
        return ok(out);
    }

    private Respuesta evento(Peticion p, User yo) throws JSONException {
        Event e = events.get(p.get("codigo"));
        if (e == null) return fail(404, "not found");
        if (bloqueado(yo.codigo, e.autor)) return bloqueo(yo.codigo, e.autor);
        JSONArray asisten = new JSONArray(), amigos = new JSONArray();
        List<String> misAmigos = amigos(yo.codigo);
        for (String c : respondieron(e.codigo, "si")) {
            User u = users.get(c);
            JSONObject o = new JSONObject().put("avatar", avatar(u)).put("usuario", u.nombre).put("codigo", u.codigo);
            asisten.put(o);
            if (misAmigos.contains(c)) amigos.put(o);
        }
        return ok(evento(e, yo, p.idioma).put("asistentes", new JSONObject().put("asisten", asisten).put("amigos_asisten", amigos)));
    }

    private Respuesta responder(Peticion p, User yo) throws JSONException {
        Event e = events.get(p.get("codigo"));
        if (e == null) return fail(404, "not found");
        if (bloqueado(yo.codigo, e.autor)) return bloqueo(yo.codigo, e.autor);
        String r = p.get("respuesta");
        if (r.equals("si") || r.equals("no") || r.equals("quizas")) answers.put(e.codigo + ">" + yo.codigo, r);
        String guardada = answers.get(e.codigo + ">" + yo.codigo);
        return ok(new JSONObject().put("asistir", guardada == null ? "" : guardada)
                .put("total_quizas", respondieron(e.codigo, "quizas").size()).put("total_asisten", respondieron(e.codigo, "si").size())
                .put("total_sin_respuesta", sinRespuesta(e.codigo).size()));
    }

    private Respuesta usuariosEvento(Peticion p) throws JSONException {
        String codigo = p.get("codigo");
        if (!events.containsKey(codigo)) return fail(404, "not found");
        String tipo = p.get("type");
        List<String> lista = tipo.isEmpty() ? sinRespuesta(codigo) : respondieron(codigo, tipo);
        return ok(new JSONObject().put("usuarios", minis(lista)));
    }
}
