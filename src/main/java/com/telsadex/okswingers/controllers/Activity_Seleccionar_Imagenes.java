/*
 * Lets the signed-in user choose an avatar, a cover image and a grid of further photos, then save
 * the set to the server. On start it loads the user's photos; the first becomes the avatar, the
 * second the cover, and the rest fill the grid, which is padded with empty photos until it holds
 * six. Tapping a slot stores its index in imagenSeleccionada and asks for the source: a photo from
 * the user's profile (request 111) or the device (request 104, saved to a file and uploaded
 * first). The chosen photo is written into that slot of fotos, and Guardar sends fotos to the
 * server only if something changed.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterFoto;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Foto;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.utils.ImagePicker;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Activity_Seleccionar_Imagenes extends Activity_Base {

    private final String TAG = Activity_Seleccionar_Imagenes.class.getSimpleName();

    private Button btGuardar;
    private CircleImageView imgAvatar;
    private ImageView imgPortada;
    private RecyclerView lv;
    /**
     * Size the grid is padded to after loading, not counting the avatar and cover slots.
     */
    private final int TOTAL_FOTOS = 6;
    private final int NUM_COL = 3;

    private Toolbar toolbar;

    private AdapterFoto adapter;
    private GridLayoutManager mLayoutManager;

    /**
     * Hold the photos shown in slots 0 and 1; they start as empty Foto objects so later reads have
     * an object before the server answers.
     */
    private Foto imageAvatar;
    private Foto imagePortada;
    private String codigoAvatar;
    /**
     * Flat list indexed by slot: 0 avatar, 1 cover, 2 and up the grid items in order; this whole
     * list is what actualizarFotos sends.
     */
    private ArrayList<Foto> fotos;
    /**
     * Both thumbnail sizes are the screen width divided by NUM_COL, so thumbnails are square; a
     * 1080 px wide screen gives 360 by 360.
     */
    private int anchoMiniatura;
    private int altoMiniatura;

    /**
     * Slot chosen by the last tap, read when the picked or uploaded photo comes back: 0 avatar, 1
     * cover, grid position plus 2 otherwise.
     */
    private int imagenSeleccionada;
    /**
     * Set once any photo is picked; decides whether Guardar uploads and whether leaving asks for
     * confirmation.
     */
    private boolean cambiado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window contents from the recent-apps
        // preview and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_seleccionar_imagenes);
        setContext(this);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btGuardar = (Button) findViewById(R.id.btGuardar);
        imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);
        imgPortada  = (ImageView) findViewById(R.id.imgPortada);

        lv = (RecyclerView) findViewById(R.id.lv);

        mLayoutManager = new GridLayoutManager(this, NUM_COL);

        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.padding8);

        // The adapter starts with no items; the cargarFotosUsuario callback fills it.
        ArrayList<Object> list = new ArrayList<>();

        adapter = new AdapterFoto(this, list, NUM_COL, spacingInPixels);
        adapter.setOnItemClickListener(new AdapterFoto.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The grid skips the two fixed slots, so grid position 0 maps to slot 2 in fotos
                // and position 3 maps to slot 5.
                imagenSeleccionada = position + 2;
                mostrarDialogoSimpleClick();
            }
        });
        lv.setAdapter(adapter);

        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtGuardar();
            }
        });

        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagenSeleccionada = 0;
                mostrarDialogoSimpleClick();
            }
        });

        imgPortada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagenSeleccionada = 1;
                mostrarDialogoSimpleClick();
            }
        });

        cambiado = false;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Uses the width for both sides so the thumbnail stays square whatever the screen height.
        anchoMiniatura = size.x / NUM_COL;
        altoMiniatura = size.x / NUM_COL;

        // These must exist before cargarFotosUsuario runs, because its callback assigns the avatar
        // and cover and appends to fotos.
        imageAvatar = new Foto();
        imagePortada = new Foto();
        fotos = new ArrayList<>();
        cargarFotosUsuario();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onClickBtGuardar() {
        // With nothing changed there is nothing to send, so the screen just closes.
        if (cambiado) {
            // The server call is started from a background task; the screen is closed later, in
            // the actualizarFotos callback.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    actualizarFotos();
                    return null;
                }
            }.execute();
        } else {
            finish();
        }
    }

    private void mostrarDialogoSimpleClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button picks from the app profile, the negative one from the device; both
        // results return through onActivityResult.
        builder.setMessage(getResources().getString(R.string.seleccioneOrigen)).setCancelable(true).
                setPositiveButton(getResources().getString(R.string.perfilSwinger), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        abrirPerfilOKSwingers();
                    }
                }).setNegativeButton(getResources().getString(R.string.movil), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                abrirGaleria();
            }
        }).setIcon(R.drawable.logo_redondo);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void abrirPerfilOKSwingers() {
        Intent intent = new Intent(Activity_Seleccionar_Imagenes.this, Activity_Seleccionar_Fotos.class);
        // Request code 111 is matched in onActivityResult, which expects a Foto extra named foto.
        startActivityForResult(intent, 111);
    }

    private void abrirGaleria() {
        Intent chooseImageIntent = ImagePicker.getPickImageIntent(this);
        // Request code 104 is matched in onActivityResult, which turns the result into a bitmap
        // and uploads it.
        startActivityForResult(chooseImageIntent, 104);
    }

    private void actualizarFotos() {
        // Sends the full slot list with the square thumbnail size; the callback receives the
        // server's list of photos.
        WS.actualizarFotos(this, fotos, anchoMiniatura, altoMiniatura, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object responseVolley) {
                Log.i(TAG, String.valueOf(responseVolley));
                // A null response leaves the screen open, so the user can press Guardar again.
                if (responseVolley != null) {
                    ArrayList<Foto> fotos = (ArrayList<Foto>) responseVolley;
                    for (Foto tmp:fotos) {
                        // Finds the returned photo whose file name contains the current avatar's
                        // file name, stores it as the saved user's avatar, and stops at the first
                        // match.
                        if(tmp.getArchivo().contains(imageAvatar.getArchivo())){
                            Usuario usuario = Helper.LoadUsuario(Activity_Seleccionar_Imagenes.this);
                            usuario.setAvatar(tmp.getArchivo());
                            Helper.saveUsuario(Activity_Seleccionar_Imagenes.this, usuario);
                            break;
                        }
                    }
                    // The screen closes only after a non-null response, whether or not an avatar
                    // match was found.
                    finish();
                }
            }
        });
    }

    /**
     * Copies code, file and local path into the Foto already held in the slot rather than
     * replacing it, so fotos keeps its size and order.
     */
    private void asignarImagenSeleccionada(Foto imagen, int index){
        // If loading returned nothing, fotos is empty and the pick is dropped, although the caller
        // has already set cambiado.
        if(fotos.isEmpty()){
            return;
        }
        fotos.get(index).setCodigo(imagen.getCodigo());
        fotos.get(index).setArchivo(imagen.getArchivo());
        fotos.get(index).setFotoLocal(imagen.getFotoLocal());

        // The avatar and cover also swap their references to the picked photo, so the preview
        // below and the avatar match on save use it; grid slots instead update the adapter item at
        // index minus 2.
        if(index == 0){
            imageAvatar = imagen;
        }else if(index == 1){
            imagePortada = imagen;
        }else{
            ((Foto) adapter.getData().get(index - 2)).setCodigo(imagen.getCodigo());
            ((Foto) adapter.getData().get(index - 2)).setArchivo(imagen.getArchivo());
            ((Foto) adapter.getData().get(index - 2)).setFotoLocal(imagen.getFotoLocal());
        }
    }

    private void imagenSeleccionada(Foto imagen, boolean fromGallery){
        boolean existe = false;
        // Evaluamos si la imagen existe
        if(existe){
            // Mostramos un dialogo indicando que la imagen ya existe
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_seleccionarFoto)).setCancelable(true).
                    setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setIcon(R.drawable.logo_redondo);
            AlertDialog alert = builder.create();
            alert.show();
        }else{ // No existe la foto
            // Asignamos la imagen seleccionada
            cambiado = true;
            asignarImagenSeleccionada(imagen, imagenSeleccionada);
            // Redraws only the slot that changed: the avatar or cover view directly, or the whole
            // grid for any other slot.
            switch (imagenSeleccionada){
                case 0: // Es el avatar
                    // A profile photo is loaded from its file reference, while an uploaded device
                    // photo is shown from its local file through a file Uri.
                    if(!fromGallery) {
                        Glide.with(Aplicacion.getInstance().getApplicationContext()).load(imageAvatar.getArchivo()).asBitmap().error(R.drawable.mdefault).into(imgAvatar);
                    }else{
                        Uri uri = Uri.fromFile(new File(imagen.getFotoLocal()));
                        Glide.with(Aplicacion.getInstance().getApplicationContext()).load(uri).asBitmap().error(R.drawable.mdefault).into(imgAvatar);
                    }
                    break;
                case 1: // Es la portada
                    if(!fromGallery) {
                        Glide.with(Aplicacion.getInstance().getApplicationContext()).load(imagePortada.getArchivo()).asBitmap().error(R.drawable.mdefault).into(imgPortada);
                    }else{
                        Uri uri = Uri.fromFile(new File(imagen.getFotoLocal()));
                        Glide.with(Aplicacion.getInstance().getApplicationContext()).load(uri).asBitmap().error(R.drawable.mdefault).into(imgPortada);
                    }
                    break;
                default: // Es una foto del listview
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void cargarFotosUsuario() {
        // Loads the photos of the user saved on the device, looked up by that user's code.
        WS.cargarFotosUsuario(this, Helper.LoadUsuario(this).getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object responseVolley) {
                // Evaluamos si la respuesta no es vacia
                if (responseVolley != null) {
                    // Evaluamos si la respuesta es una excepción
                    if (responseVolley instanceof VolleyError) {
                        VolleyError error = (VolleyError) responseVolley;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Seleccionar_Imagenes.this);
                        // 404 and 401 show their own message; any other status code, or none,
                        // shows the server's.
                        switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                            case 404:
                                builder.setTitle(getResources().getString(R.string.informacion)).
                                        setMessage(getResources().getString(R.string.error_usuarioNoEncontrado)).
                                        setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 401:
                                builder.setTitle(getResources().getString(R.string.informacion)).
                                        setMessage(getResources().getString(R.string.error_authKey)).
                                        setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Helper.cerrarSesion(Activity_Seleccionar_Imagenes.this);
                                                // After the session is closed, the app is relaunched
                                                // from its launch intent with CLEAR_TOP, so
                                                // activities above it in the task are dropped.
                                                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                            case 500:
                            default:
                                builder.setTitle(getResources().getString(R.string.informacion)).
                                        setMessage(getResources().getString(R.string.error_servidor)).
                                        setPositiveButton(getResources().getString(R.string.aceptar), null).setIcon(R.drawable.logo_redondo);
                                builder.create().show();
                                break;
                        }
                    }else{
                        // The order of the returned list decides the slots: first avatar, second
                        // cover, the rest grid items.
                        ArrayList<Foto> fotos = (ArrayList<Foto>) responseVolley;
                        // An empty list leaves the grid empty and fotos empty, so later picks are
                        // ignored by asignarImagenSeleccionada.
                        if(fotos.size() > 0) {
                            for (int i = 0; i < fotos.size(); i++) {
                                Foto foto = fotos.get(i);
                                if (i == 0) {
                                    imageAvatar = foto;
                                    Glide.with(Aplicacion.getInstance().getApplicationContext()).load(foto.getArchivo()).error(R.drawable.logo_redondo).into(imgAvatar);
                                } else if (i == 1) {
                                    imagePortada = foto;
                                    Glide.with(Aplicacion.getInstance().getApplicationContext()).load(foto.getArchivo()).error(R.drawable.mdefault).into(imgPortada);
                                }else{
                                    adapter.add(foto);
                                    adapter.notifyDataSetChanged();
                                }
                                // Each returned photo is appended in order, so its index in fotos
                                // matches its slot.
                                Activity_Seleccionar_Imagenes.this.fotos.add(foto);
                            }
                            // With only the avatar returned, the empty cover keeps slot 1.
                            if (fotos.size() == 1) Activity_Seleccionar_Imagenes.this.fotos.add(imagePortada);
                            // Pads the grid with empty photos, adding each to fotos too; with 4
                            // returned (avatar, cover, 2 grid) it adds 4, so fotos ends with 8
                            // entries. With only 1 returned, the cover fills slot 1 and 6 empties
                            // follow, again 8.
                            while (adapter.getData().size() < TOTAL_FOTOS){
                                Foto foto = new Foto();
                                adapter.add(foto);
                                adapter.notifyDataSetChanged();
                                Activity_Seleccionar_Imagenes.this.fotos.add(foto);
                            }
                            Log.i(TAG, "Final cargar fotos");
                        }
                    }
                }else{
                    // A null response shows the select-photo error message and leaves the screen
                    // as loaded so far.
                    new AlertDialog.Builder(Activity_Seleccionar_Imagenes.this).setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_seleccionarFoto))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.logo_redondo).show();
                }
            }
        });
    }

    // Metodo que permite subir la imagen seleccionada al servidor
    // la respuesta es un objeto de la clase Foto con informacion de la imagen
    private void subirImagen(final File imagen) {
        // The server answers with a Foto for the uploaded file, which then goes through the same
        // selection path as a profile pick.
        WS.subirImagen(this, imagen, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object responseVolley) {
                Log.i(TAG, String.valueOf(responseVolley));
                if(responseVolley != null){
                    Foto foto = (Foto)responseVolley;
                    // Keeps the local path so the avatar or cover can be shown from the device
                    // file.
                    foto.setFotoLocal(imagen.getAbsolutePath());
                    imagenSeleccionada(foto, true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unsaved picks get a confirmation before going back; without changes it goes
                // straight back.
                if (cambiado) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Seleccionar_Imagenes.this);
                    builder.setMessage(getResources().getString(R.string.salirSinGuardar)).setCancelable(true).
                            setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onBackPressed();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.logo_redondo);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    onBackPressed();
                }
                break;
            default:
                break;
        }
        // Every item, including home, is also passed to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                // Marks the screen changed as soon as a device pick succeeds, even if no bitmap
                // can be read from it.
                cambiado = true;
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                if(bitmap != null){
                    // The file name is the current time to the second plus .jpg.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String fileName = timeStamp + ".jpg";
                    // Saves at quality 100, then loads the same name back as a File for the
                    // upload.
                    Helper.saveBitmap(this, bitmap, 100, fileName);
                    final File imageFile = Helper.loadFile(this, fileName);
                    // The upload is started from a background task; its callback assigns the photo
                    // to the slot stored in imagenSeleccionada.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            subirImagen(imageFile);
                            return null;
                        }
                    }.execute();

                }
            }
        }else if(requestCode == 111){
            if(resultCode == RESULT_OK){
                // The profile picker returns the chosen photo as a Parcelable under the key foto;
                // fromGallery false makes it load by file reference.
                Foto foto = data.getParcelableExtra("foto");
                imagenSeleccionada(foto, false);
            }
        }
    }

    @Override
    public void setContext(Context context) {
        // Registers this screen as the application's current context.
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
