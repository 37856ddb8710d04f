/*
 * Carries one user's profile, counters, relation flags and nested catalogue objects between
 * screens. The constructor sets non-null defaults, and the getters and setters expose the fields
 * directly. writeToParcel and the Parcel constructor turn the whole object into a Parcel and back,
 * field by field in one fixed sequence. CREATOR is the entry Android uses to rebuild a Usuario, or
 * an array of them, from that Parcel.
 */
package com.telsadex.okswingers.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * A user as the server describes them. An empty Usuario (empty token) stands for "nobody":
 * Strings default to empty, lists to empty lists and the nested objects to empty ones, so no
 * getter returns null. Parcelable only, so putExtra("usuario", usuario) stays unambiguous.
 */
public class Usuario implements Parcelable {
    private String token;
    private String codigo;
    private String usuario;
    private String avatar;
    /**
     * pass is kept in memory and travels inside the Parcel like any other String field.
     */
    private String pass;
    private boolean admin;
    /**
     * A boxed Double, unlike distanciaReal, so it can hold null. For that reason it is parceled
     * with writeValue, which also records the type, rather than with writeDouble.
     */
    private Double distancia;
    private double distanciaReal;
    private double latitud;
    private double longitud;
    private Localidad localidad;
    private Pais pais;
    private TipoUsuario tipo;
    private Mensaje mensaje;
    /**
     * The total_ counters are plain ints copied in by setters; nothing here increments or
     * recomputes them.
     */
    private int total_verificaciones;
    private int total_verificaciones_app;
    private int total_meGusta;
    private int total_mePone;
    private int total_amigos;
    /**
     * The relation flags are independent booleans; nothing here ties one to another.
     */
    private boolean esAmigo;
    private boolean meGusta;
    private boolean mePone;
    private boolean solicitudEnviada;
    private boolean solicitudRecibida;
    private boolean verificado;
    private int incluirFotosWeb;
    private String sobreMi;
    private String verificacion;
    /**
     * conversacionCargada has a setter but no getter in this class, yet it is still written to and
     * read from the Parcel, so its value survives the trip.
     */
    private boolean conversacionCargada;
    /**
     * writeSerializable takes a Serializable, which ArrayList is and List is not. Every element of
     * these lists must be serializable too.
     */
    private ArrayList<Perfil> perfiles;
    private ArrayList<Buscan> buscan;
    private ArrayList<Para> para;
    private ArrayList<Idioma> idiomas;
    /**
     * fotos alone goes through writeTypedList and createTypedArrayList with Foto.CREATOR, so Foto
     * is Parcelable, not serialized.
     */
    private ArrayList<Foto> fotos;

    /**
     * distancia starts at 0.0, not null. Each nested object and each list gets its own new
     * instance, so two Usuario never share a default object.
     */
    public Usuario() {
        this.token = "";
        this.codigo = "";
        this.usuario = "";
        this.avatar = "";
        this.pass = "";
        this.admin = false;
        this.distancia = 0.0;
        this.distanciaReal = 0;
        this.latitud = 0;
        this.longitud = 0;
        this.localidad = new Localidad();
        this.pais = new Pais();
        this.tipo = new TipoUsuario();
        this.mensaje = new Mensaje();
        this.total_verificaciones = 0;
        this.total_verificaciones_app = 0;
        this.total_meGusta = 0;
        this.total_mePone = 0;
        this.total_amigos = 0;
        this.esAmigo = false;
        this.meGusta = false;
        this.mePone = false;
        this.solicitudEnviada = false;
        this.solicitudRecibida = false;
        this.verificado = false;
        this.incluirFotosWeb = 0;
        this.sobreMi = "";
        this.verificacion = "";
        this.conversacionCargada = false;
        this.perfiles = new ArrayList<>();
        this.buscan = new ArrayList<>();
        this.para = new ArrayList<>();
        this.idiomas = new ArrayList<>();
        this.fotos = new ArrayList<>();
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * List getters return the stored list itself, not a copy. Adding to getBuscan() or getFotos()
     * therefore changes this Usuario directly.
     */
    public ArrayList<Buscan> getBuscan() {
        return buscan;
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Returns null only if setDistancia was given null; the constructor never leaves it null.
     */
    public Double getDistancia() {
        return distancia;
    }

    public double getDistanciaReal() {
        return distanciaReal;
    }

    public boolean getEsAmigo() {
        return esAmigo;
    }

    public ArrayList<Foto> getFotos() {
        return fotos;
    }

    public ArrayList<Idioma> getIdiomas() {
        return idiomas;
    }

    public int getIncluirFotosWeb() {
        return incluirFotosWeb;
    }

    public double getLatitud() {
        return latitud;
    }

    public Localidad getLocalidad() {
        return localidad;
    }

    public double getLongitud() {
        return longitud;
    }

    public boolean getMeGusta() {
        return meGusta;
    }

    public boolean getMePone() {
        return mePone;
    }

    public Mensaje getMensaje() {
        return mensaje;
    }

    public Pais getPais() {
        return pais;
    }

    public ArrayList<Para> getPara() {
        return para;
    }

    public String getPass() {
        return pass;
    }

    public ArrayList<Perfil> getPerfiles() {
        return perfiles;
    }

    public String getSobreMi() {
        return sobreMi;
    }

    public boolean getSolicitudEnviada() {
        return solicitudEnviada;
    }

    public boolean getSolicitudRecibida() {
        return solicitudRecibida;
    }

    public TipoUsuario getTipo() {
        return tipo;
    }

    public String getToken() {
        return token;
    }

    public int getTotal_amigos() {
        return total_amigos;
    }

    public int getTotal_meGusta() {
        return total_meGusta;
    }

    public int getTotal_mePone() {
        return total_mePone;
    }

    public int getTotal_verificaciones() {
        return total_verificaciones;
    }

    public int getTotal_verificaciones_app() {
        return total_verificaciones_app;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getVerificacion() {
        return verificacion;
    }

    public boolean isVerificado() {
        return verificado;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * List and object setters keep the caller's reference. A null passed in is what the matching
     * getter then returns.
     */
    public void setBuscan(ArrayList<Buscan> buscan) {
        this.buscan = buscan;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setConversacionCargada(boolean conversacionCargada) {
        this.conversacionCargada = conversacionCargada;
    }

    public void setDistancia(Double distancia) {
        this.distancia = distancia;
    }

    public void setDistanciaReal(double distanciaReal) {
        this.distanciaReal = distanciaReal;
    }

    public void setEsAmigo(boolean esAmigo) {
        this.esAmigo = esAmigo;
    }

    public void setIdiomas(ArrayList<Idioma> idiomas) {
        this.idiomas = idiomas;
    }

    public void setIncluirFotosWeb(int incluirFotosWeb) {
        this.incluirFotosWeb = incluirFotosWeb;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public void setLocalidad(Localidad localidad) {
        this.localidad = localidad;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public void setMeGusta(boolean meGusta) {
        this.meGusta = meGusta;
    }

    public void setMePone(boolean mePone) {
        this.mePone = mePone;
    }

    public void setPais(Pais pais) {
        this.pais = pais;
    }

    public void setPara(ArrayList<Para> para) {
        this.para = para;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setPerfiles(ArrayList<Perfil> perfiles) {
        this.perfiles = perfiles;
    }

    public void setSobreMi(String sobreMi) {
        this.sobreMi = sobreMi;
    }

    public void setSolicitudEnviada(boolean solicitudEnviada) {
        this.solicitudEnviada = solicitudEnviada;
    }

    public void setSolicitudRecibida(boolean solicitudRecibida) {
        this.solicitudRecibida = solicitudRecibida;
    }

    public void setTipo(TipoUsuario tipo) {
        this.tipo = tipo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotal_amigos(int total_amigos) {
        this.total_amigos = total_amigos;
    }

    public void setTotal_meGusta(int total_meGusta) {
        this.total_meGusta = total_meGusta;
    }

    public void setTotal_mePone(int total_mePone) {
        this.total_mePone = total_mePone;
    }

    public void setTotal_verificaciones(int total_verificaciones) {
        this.total_verificaciones = total_verificaciones;
    }

    public void setTotal_verificaciones_app(int total_verificaciones_app) {
        this.total_verificaciones_app = total_verificaciones_app;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setVerificacion(String verificacion) {
        this.verificacion = verificacion;
    }

    public void setVerificado(boolean verificado) {
        this.verificado = verificado;
    }

    /**
     * Returning 0 flags no special contents, such as file descriptors, in what writeToParcel
     * writes.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Usuario(Parcel) reads the fields back in exactly this order.
        dest.writeString(this.token);
        dest.writeString(this.codigo);
        dest.writeString(this.usuario);
        dest.writeString(this.avatar);
        dest.writeString(this.pass);
        // Each boolean goes out as one byte, 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte(this.admin ? (byte) 1 : (byte) 0);
        // writeValue puts a type tag before the Double, or a null marker, and readValue consumes
        // it on the other side.
        dest.writeValue(this.distancia);
        dest.writeDouble(this.distanciaReal);
        dest.writeDouble(this.latitud);
        dest.writeDouble(this.longitud);
        // localidad goes through writeParcelable, which writes its class name first. pais, tipo
        // and mensaje use Java serialization. Each write must pair with a read of the same kind at
        // the same position.
        dest.writeParcelable(this.localidad, flags);
        dest.writeSerializable(this.pais);
        dest.writeSerializable(this.tipo);
        dest.writeSerializable(this.mensaje);
        dest.writeInt(this.total_verificaciones);
        dest.writeInt(this.total_verificaciones_app);
        dest.writeInt(this.total_meGusta);
        dest.writeInt(this.total_mePone);
        dest.writeInt(this.total_amigos);
        dest.writeByte(this.esAmigo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.meGusta ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mePone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.solicitudEnviada ? (byte) 1 : (byte) 0);
        dest.writeByte(this.solicitudRecibida ? (byte) 1 : (byte) 0);
        dest.writeByte(this.verificado ? (byte) 1 : (byte) 0);
        dest.writeInt(this.incluirFotosWeb);
        dest.writeString(this.sobreMi);
        dest.writeString(this.verificacion);
        dest.writeByte(this.conversacionCargada ? (byte) 1 : (byte) 0);
        // Each ArrayList is serialized whole, elements included.
        dest.writeSerializable(this.perfiles);
        dest.writeSerializable(this.buscan);
        dest.writeSerializable(this.para);
        dest.writeSerializable(this.idiomas);
        // writeTypedList writes a count and then each Foto without class names, which is why the
        // reader has to name Foto.CREATOR.
        dest.writeTypedList(this.fotos);
    }

    @SuppressWarnings("unchecked")
    protected Usuario(Parcel in) {
        this.token = in.readString();
        this.codigo = in.readString();
        this.usuario = in.readString();
        this.avatar = in.readString();
        this.pass = in.readString();
        this.admin = in.readByte() != 0;
        // The class loader lets readValue resolve the tagged type, and the cast to Double also
        // accepts null.
        this.distancia = (Double) in.readValue(Double.class.getClassLoader());
        this.distanciaReal = in.readDouble();
        this.latitud = in.readDouble();
        this.longitud = in.readDouble();
        // Passing Localidad's class loader lets the class name written by writeParcelable be
        // resolved.
        this.localidad = in.readParcelable(Localidad.class.getClassLoader());
        // readSerializable returns Serializable, so each nested object is cast back to the type
        // written at the same position.
        this.pais = (Pais) in.readSerializable();
        this.tipo = (TipoUsuario) in.readSerializable();
        this.mensaje = (Mensaje) in.readSerializable();
        this.total_verificaciones = in.readInt();
        this.total_verificaciones_app = in.readInt();
        this.total_meGusta = in.readInt();
        this.total_mePone = in.readInt();
        this.total_amigos = in.readInt();
        this.esAmigo = in.readByte() != 0;
        this.meGusta = in.readByte() != 0;
        this.mePone = in.readByte() != 0;
        this.solicitudEnviada = in.readByte() != 0;
        this.solicitudRecibida = in.readByte() != 0;
        this.verificado = in.readByte() != 0;
        this.incluirFotosWeb = in.readInt();
        this.sobreMi = in.readString();
        this.verificacion = in.readString();
        this.conversacionCargada = in.readByte() != 0;
        // These list casts are unchecked because the element type is erased; the annotation on the
        // constructor silences that warning. A wrong element type would surface only when an
        // element is used.
        this.perfiles = (ArrayList<Perfil>) in.readSerializable();
        this.buscan = (ArrayList<Buscan>) in.readSerializable();
        this.para = (ArrayList<Para>) in.readSerializable();
        this.idiomas = (ArrayList<Idioma>) in.readSerializable();
        // Pairs with writeTypedList: the count is read first, then each element is built through
        // Foto.CREATOR.
        this.fotos = in.createTypedArrayList(Foto.CREATOR);
    }

    /**
     * Must stay public, static and named CREATOR, since Android looks the field up by that name
     * when unparceling.
     */
    public static final Parcelable.Creator<Usuario> CREATOR = new Parcelable.Creator<Usuario>() {
        @Override
        public Usuario createFromParcel(Parcel source) {
            return new Usuario(source);
        }

        @Override
        public Usuario[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new Usuario[size];
        }
    };
}
