/*
 * Shows a one-to-one chat with the user stored as the selected user in the Aplicacion singleton,
 * and sends text and photos to that user. initView stores the user passed in the intent and
 * registers a Messenger over the activity's handler, so that pushed messages with arg1 201 are
 * appended to the list. It then loads the history through WS.obtenerConversacion, hides locally
 * deleted messages, and wires the toolbar, emoji keyboard, send button and attach button. Text and
 * photos both go through enviarMensaje, whose callback appends the Mensaje the server returns.
 * Photos come back through onActivityResult with request code 105 (camera) or 104 (gallery), and
 * long clicks open a contextual mode to copy or delete the selected messages.
 */
package com.telsadex.okswingers.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.orhanobut.logger.Logger;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterConversacion;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Mensaje;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Conversacion extends Activity_Base implements View.OnClickListener {
    /**
     * Used both as the log tag and as the screen name reported to Firebase and Google Analytics in
     * onResume.
     */
    private final String TAG = Activity_Conversacion.class.getSimpleName();

    /**
     * Root view the emoji popup is attached to; it is handed to EmojIconActions together with the
     * text field and the emoji toggle button.
     */
    private View contentRoot;
    private EmojIconActions emojIcon;
    private EmojiconEditText tbMensaje;
    private ImageView btEnviar;
    private ImageView btEmoji;
    private ImageView btAdjuntar;
    private Toolbar toolbar;
    private CircleImageView imgAvatar;
    private TextView lblNombre;
    private RecyclerView lv;
    private RelativeLayout toolbarConversation;
    private RelativeLayout snackbarSuplantando;
    private Button btVolver;
    /**
     * Built in initView with stack-from-end, so a short conversation sits at the bottom of the
     * list next to the input bar.
     */
    private LinearLayoutManager mLinearLayoutManager;

    //Imagen
    private Bitmap bitmap;
    /**
     * Assigned only by abrirCamara, as the file the camera app is asked to write into.
     */
    private File filePathImageCamera;
    /**
     * Re-entry guard shared by the attach flow and the profile check: it is set to true before a
     * chooser or request is started and a tap is ignored while it is true. It is cleared by the
     * chooser's item and cancel listeners, by the comprobarBloqueo callback and at the start of
     * every onActivityResult.
     */
    private boolean isLoadingVC;

    /**
     * Holds the list of Mensaje rows and also the selection state, a SparseBooleanArray keyed by
     * row position, that the contextual mode reads.
     */
    private AdapterConversacion adapter;
    /**
     * Non-null only while the contextual copy/delete bar is showing; onListItemSelect starts it
     * and onDestroyActionMode resets it to null.
     */
    private ActionMode actionMode;

    /**
     * Receives what other code sends through the Messenger registered in initView; it is created
     * during construction on the main thread, so handleMessage runs there and may touch the views.
     */
    private Handler hanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only arg1 == 201 is handled, and obj must then be a Mensaje. The list scrolls to
            // getItemCount(), one past the last index, and the message sound is played.
            if (msg.arg1 == 201) {
                Mensaje mensaje = (Mensaje) msg.obj;
                adapter.add(mensaje);
                adapter.notifyDataSetChanged();
                lv.smoothScrollToPosition(adapter.getItemCount());
                playSound();
            }
        }
    };

    /**
     * Passed to TedPermission in adjuntar. On grant it opens the source chooser, but only if no
     * chooser is already pending, so two quick grants give one dialog.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (!isLoadingVC) {
                isLoadingVC = true;
                seleccionarFoto();
            }
        }

        // Denial needs no handling here, because TedPermission shows its own denied dialog with
        // the title, text and buttons configured in adjuntar.
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the chat out of screenshots, screen recordings and non-secure displays
        // for the whole life of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_conversacion);
        // Registers this activity as the application's current context, through the override of
        // setContext at the end of this class.
        setContext(this);
        initView();
    }

    /**
     * Order matters here: the selected user must be set before obtenerConversacion and
     * Helper.updateMensajesLeidos, since both read its code. Without a "usuario" extra, whatever
     * user Aplicacion already holds is used.
     */
    private void initView() {
        isLoadingVC = false;

        if (getIntent().hasExtra("usuario")) {
            Aplicacion.getInstance().setUsuarioSeleccionado((Usuario) getIntent().getParcelableExtra("usuario"));
        }

        // From here on, pushed messages can be delivered to hanlder and the application is told a
        // chat is open; onDestroy and the home button set the in-chat flag back to false.
        Aplicacion.getInstance().setMessenger(new Messenger(hanlder));
        Aplicacion.getInstance().setInChat(true);

        obtenerConversacion();
        Helper.updateMensajesLeidos(Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());

        snackbarSuplantando = (RelativeLayout) findViewById(R.id.snackbarSuplantando);
        btVolver = (Button) snackbarSuplantando.findViewById(R.id.btVolver);
        // Leaves impersonation by resetting the impersonated user to an empty Usuario and
        // returning to Activity_Main with "suplantar" false. FLAG_ACTIVITY_CLEAR_TOP drops this
        // chat and any other activities above Activity_Main.
        btVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Aplicacion.getInstance().setUsuarioSuplantado(new Usuario());
                Intent intent = new Intent(Activity_Conversacion.this, Activity_Main.class);
                intent.putExtra("suplantar", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The impersonation banner is shown only when the impersonated user has a non-empty token;
        // the empty Usuario set by btVolver hides it again.
        if (Aplicacion.getInstance().getUsuarioSuplantado().getToken().isEmpty()) {
            snackbarSuplantando.setVisibility(View.GONE);
        } else {
            snackbarSuplantando.setVisibility(View.VISIBLE);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarConversation = (RelativeLayout) findViewById(R.id.toolbarConversation);
        contentRoot = (View) findViewById(R.id.contentRoot);
        tbMensaje = (EmojiconEditText) findViewById(R.id.tbMensaje);
        btEnviar = (ImageView) findViewById(R.id.btEnviar);
        btEmoji = (ImageView) findViewById(R.id.btEmoji);
        btAdjuntar = (ImageView) findViewById(R.id.btAdjuntar);
        lv = (RecyclerView) findViewById(R.id.lv);
        imgAvatar = (CircleImageView) findViewById(R.id.imageToolbar);
        lblNombre = (TextView) findViewById(R.id.action_bar_title_1);

        mLinearLayoutManager = new LinearLayoutManager(this);
        // Rows fill from the bottom, so the newest message stays next to the input field instead
        // of leaving a gap under a short conversation.
        mLinearLayoutManager.setStackFromEnd(true);
        lv.setLayoutManager(mLinearLayoutManager);

        // Tapping the header opens the other user's profile after a block check on the server.
        // isLoadingVC stops repeated taps from firing several requests until the callback clears
        // it.
        toolbarConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLoadingVC) {
                    isLoadingVC = true;
                    comprobarBloqueo(Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo());
                }
            }
        });

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Toolbar", "Clicked");
            }
        });

        // The avatar is loaded as a bitmap, with the round logo used both while loading and when
        // the URL fails.
        Glide.with(this)
                .load(Aplicacion.getInstance().getUsuarioSeleccionado().getAvatar())
                .asBitmap()
                .placeholder(R.drawable.logo_redondo)
                .error(R.drawable.logo_redondo)
                .into(imgAvatar);

        lblNombre.setText(Aplicacion.getInstance().getUsuarioSeleccionado().getUsuario());
        adapter = new AdapterConversacion(this);
        // While the contextual mode is open, a tap only toggles selection. Otherwise a message
        // with a non-empty file opens the full-screen viewer with a one-image list at position 0;
        // text-only messages do nothing.
        adapter.setOnItemClickListener(new AdapterConversacion.OnItemClickListener() {
            @Override
            public void onClickImage(View view, int position) {
                if (actionMode != null) {
                    onListItemSelect(view, position);
                } else {
                    Mensaje mensaje = adapter.get(position);
                    if (!mensaje.getArchivo().isEmpty()) {
                        ArrayList<String> fotos = new ArrayList<String>();
                        fotos.add(mensaje.getArchivo());

                        Intent intent = new Intent(Activity_Conversacion.this, Activity_FullScreenImage.class);
                        intent.putExtra("imagenes", fotos);
                        intent.putExtra("posicion", 0);
                        startActivity(intent);
                    }
                }
            }

        });
        // A long click always toggles the row's selection, starting the contextual mode on the
        // first one; returning true consumes the event so no normal click follows it.
        adapter.setOnItemLongClickListener(new AdapterConversacion.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                onListItemSelect(view, position);
                return true;
            }
        });
        lv.setAdapter(adapter);

        //Emojis
        emojIcon = new EmojIconActions(this, contentRoot, tbMensaje, btEmoji);
        // The emoji button switches between the keyboard icon and the smile icon depending on
        // which input is showing.
        emojIcon.setIconsIds(R.drawable.ic_vector_keyboard, R.drawable.ic_vector_smile);
        emojIcon.ShowEmojIcon();

        // ** Action **
        btAdjuntar.setOnClickListener(this);
        // Both buttons share the activity's onClick, which tells them apart by view id.
        btEnviar.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //-- Tracker de Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs on every resume, not only on creation, so returning from the image viewer or
        // profile screen logs the view again.
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        //-- Tracker de GoogleAnalytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        // The screen is reported under the class's simple name, the same TAG used for logging.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the in-chat flag set in initView when the activity is torn down by any route, not
        // only by the home button.
        Aplicacion.getInstance().setInChat(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow also forgets the selected user, by storing an empty Usuario, and
            // reports RESULT_OK to the caller before finishing; the call then falls through to
            // super.
            case android.R.id.home:
                Aplicacion.getInstance().setInChat(false);
                Aplicacion.getInstance().setUsuarioSeleccionado(new Usuario());
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btAdjuntar:
                adjuntar();
                break;
            case R.id.btEnviar:
                enviar();
                break;
        }
    }

    /**
     * Concatenates the text of every selected message, each followed by the platform line
     * separator, in ascending position order as SparseBooleanArray keeps its keys sorted. For
     * example, selected rows 5 "Adiós" and 2 "Hola" give "Hola", newline, "Adiós", newline. The
     * selection is cleared and the mode closed in every case.
     */
    private void copiarMensajes() {
        String textoFinal = "";
        SparseBooleanArray selected = adapter.getSelectedIds();
        Mensaje mensaje;

        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                mensaje = (Mensaje) adapter.getData().get(selected.keyAt(i));
                textoFinal += mensaje.getMensaje() + System.getProperty("line.separator");
            }
        }

        // If all selected messages have empty text, as image-only messages may, nothing is copied
        // and no toast is shown.
        if (!textoFinal.isEmpty()) {
            Helper.copyToClipboard(this, textoFinal);
            Toast.makeText(this, getResources().getString(R.string.copiado), Toast.LENGTH_SHORT).show();
        }

        adapter.removeSelection();
        // Finishing the mode also triggers onDestroyActionMode, which clears the selection again
        // and sets actionMode to null.
        actionMode.finish();
    }

    /**
     * Only the positive button deletes. Cancelling or dismissing the dialog leaves the selection
     * and the contextual bar as they were, so the user can change the selection or try again.
     */
    private void dialogBorrarMensajes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.informacion))
                .setMessage(getResources().getString(R.string.dialogEliminarMensaje))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        borrarMensajes();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.logo_redondo);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Walks the selected keys from highest to lowest so that removing a row never shifts a row
     * still to be handled. With rows 1 and 3 selected, 3 goes first and row 1 is still at index 1;
     * going upwards, removing 1 would move the old row 3 to index 2.
     */
    private void borrarMensajes() {
        SparseBooleanArray selected = adapter.getSelectedIds();
        Mensaje mensaje;

        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                mensaje = (Mensaje) adapter.getData().get(selected.keyAt(i));
                Helper.eliminarMensaje(this, mensaje);
                adapter.remove(mensaje);
                // notifyItemRemoved uses the original position, which stays valid only because of
                // the descending order above.
                adapter.notifyItemRemoved(selected.keyAt(i));
            }
        }

        adapter.removeSelection();
        actionMode.finish();
    }

    private void enviar() {
        // Text that is blank after trimming sends nothing. Otherwise the trimmed text goes out
        // with no image, and the field is cleared at once, before the server answers.
        if (!tbMensaje.getText().toString().trim().equalsIgnoreCase("")) {
            String texto = tbMensaje.getText().toString().trim();
            enviarMensaje(texto, null);
            tbMensaje.setText("");
        }
    }

    private void adjuntar() {
        // Asks for camera, write-storage and read-storage permissions in one check; the listener
        // continues only when all are granted, and denial shows TedPermission's dialog with a
        // button to the app settings.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedTitle(getResources().getString(R.string.error_permisoDenegado))
                .setDeniedMessage(getResources().getString(R.string.error_textoPermisoDenegado))
                .setGotoSettingButtonText(getResources().getString(R.string.opciones))
                .setDeniedCloseButtonText(getResources().getString(R.string.cerrar))
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    //-- Selecciona de donde seleccionar la foto
    private void seleccionarFoto() {
        // The list index picked in the dialog maps to 0 = camera, 1 = gallery and 2 = cancel, as
        // the switch below expects.
        final CharSequence[] items = {getResources().getString(R.string.camara), getResources().getString(R.string.galeria), getResources().getString(R.string.cancelar)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.seleccioneOrigen));

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isLoadingVC = false;
            }
        });

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The flag is cleared for every choice, including cancel, so the attach button
                // works again; a back-press dismissal is covered by the OnCancelListener above.
                isLoadingVC = false;
                switch (item) {
                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera is told to write temp.jpg in the external storage root, and
                        // the 105 branch of onActivityResult looks for a file of that name in the
                        // same folder.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        startActivityForResult(intent, 105);
                        break;
                    case 1:
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        photoPickerIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(photoPickerIntent, ""), 104);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.show();
    }

    private void onListItemSelect(View view, int position) {
        // SparseBooleanArray.get returns false for a position never touched, so the first click on
        // a row selects it.
        adapter.toggleSelection(position, !adapter.getSelectedIds().get(position));
        adapter.notifyItemChanged(position);

        // The number of entries in the adapter's selection map is taken as the count of selected
        // rows; it decides whether the mode should be open and is shown as the bar's title, for
        // example "2".
        boolean tieneItemsSeleccionados = adapter.getSelectedIds().size() > 0 ? true : false;

        if (tieneItemsSeleccionados && actionMode == null) {
            // The mode is started only on the transition from no selection to some and finished on
            // the transition back, so it is never started twice.
            actionMode = startSupportActionMode(actionModeCallback);
        } else if (!tieneItemsSeleccionados && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedIds().size()));
        }
    }

    /**
     * Callbacks for the copy/delete bar; its menu comes from contextual_mensajes, and clearing the
     * selection and the actionMode field is done here when the bar goes away.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_mensajes, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Below API 11, MenuItemCompat keeps delete in the overflow menu; on newer versions it
            // is always shown as an icon on the bar.
            if (Build.VERSION.SDK_INT < 11) {
                MenuItemCompat.setShowAsAction(menu.findItem(R.id.actionDelete), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            } else {
                menu.findItem(R.id.actionDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Copy acts at once and closes the mode itself; delete first asks for confirmation,
            // and only borrarMensajes closes the mode.
            switch (item.getItemId()) {
                case R.id.actionCopiar:
                    copiarMensajes();
                    break;

                case R.id.actionDelete:
                    dialogBorrarMensajes();
                    break;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Whether the bar was closed by code or by the user, the selection is cleared and
            // every row is redrawn so no highlight remains; the null lets the next long click
            // start a new mode.
            adapter.removeSelection();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    };

    //-- Abrir la camara
    private void abrirCamara() {
        // The file name is the current time in this pattern followed by "camera.jpg", saved in the
        // public Pictures folder. hh is the 12-hour clock with no AM/PM, so two shots twelve hours
        // apart get the same name.
        String dateFormat = "yyyy-MM-dd_hhmmss";
        final CharSequence date = DateFormat.format(dateFormat, new Date());

        filePathImageCamera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), date.toString() + "camera.jpg");

        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filePathImageCamera));
        // Uses the same request code 105 as the camera option in seleccionarFoto, so its result
        // goes to the same branch of onActivityResult.
        startActivityForResult(it, 105);
    }

    private void abrirGaleria() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.seleccioneOrigen)), 104);
    }

    private void enviarMensaje(String texto, File imagen) {
        // Sends the text and optional image file to the selected user's code. In the callback a
        // VolleyError with status 404, 401 or 500 shows a dialog, while other statuses or no
        // network response show nothing. Any other non-null response is taken as the saved Mensaje
        // and appended, and null shows a generic error.
        WS.enviarMensaje(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), imagen, texto, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 404:
                                    AlertDialog.Builder builder404 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder404.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder404.create().show();
                                    break;

                                case 401:
                                    AlertDialog.Builder builder401 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder401.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // On 401 the session is closed and the app restarts
                                                    // from its launcher activity, with CLEAR_TOP
                                                    // removing this chat from the stack.
                                                    Helper.cerrarSesion(Activity_Conversacion.this);
                                                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(R.drawable.logo_redondo);
                                    builder401.create().show();
                                    break;

                                case 500:
                                    AlertDialog.Builder builder500 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder500.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder500.create().show();
                                    break;
                            }
                        }
                    } else {
                        Mensaje mensaje = (Mensaje) response;
                        adapter.add(mensaje);
                        adapter.notifyDataSetChanged();
                        playSound();
                        // scrollToPosition jumps straight to the last index, size - 1, without the
                        // smooth scroll the push handler uses.
                        lv.scrollToPosition(adapter.getData().size() - 1);
                    }
                } else {
                    new AlertDialog.Builder(Activity_Conversacion.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_conversacion))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    private void comprobarBloqueo(String codigo) {
        // Fetches the other user's profile. The server answers a blocked user with an error whose
        // body is JSON, and this check reads that body to tell the two blocking cases apart.
        WS.cargarPerfilUsuario(this, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                // The guard is cleared first, so a failed or blocked check still lets the header
                // be tapped again.
                isLoadingVC = false;

                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        String responseString;

                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                responseString = new String(error.networkResponse.data);
                                JSONObject json = new JSONObject(responseString);
                                // optString gives "" and optBoolean gives false for missing keys,
                                // so an error body without "error" shows nothing. With both
                                // "bloqueado" and "pormi" true, the user is offered the
                                // blocked-users list; any other error body gets the second
                                // message.
                                if (!json.optString("error").isEmpty()) {
                                    if (json.optBoolean("bloqueado") && json.optBoolean("pormi")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Conversacion.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado))
                                                .setNegativeButton(getResources().getString(R.string.cancelar), null)
                                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(Activity_Conversacion.this, Activity_Lista_Bloqueados.class);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Conversacion.this);
                                        builder.setTitle(getResources().getString(R.string.informacion))
                                                .setMessage(getResources().getString(R.string.error_usuarioBloqueado2))
                                                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                                .setIcon(R.drawable.logo_redondo);
                                        builder.create().show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON is only logged, so the tap ends with no
                                // dialog.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // On success the selected user is replaced by the freshly loaded profile
                        // before the profile screen opens. onActivityResult has no branch for
                        // request 102, so its result only clears isLoadingVC.
                        Aplicacion.getInstance().setUsuarioSeleccionado((Usuario) response);
                        Intent intent = new Intent(Activity_Conversacion.this, Activity_Datos_Usuario.class);
                        intent.putExtra("fromChat", true);
                        startActivityForResult(intent, 102);
                    }
                }
            }
        });
    }

    private void obtenerConversacion() {
        // Loads the whole history and appends it to the adapter, skipping messages deleted on this
        // device. For each message the deleted-conversation record found by the message's codigo
        // and the stored list of deleted message ids are both read again.
        WS.obtenerConversacion(this, Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                Log.i(TAG, String.valueOf(response));
                if (response != null) {
                    if (response instanceof VolleyError) {
                        VolleyError error = (VolleyError) response;
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 404:
                                    AlertDialog.Builder builder404 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder404.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder404.create().show();
                                    break;

                                case 401:
                                    AlertDialog.Builder builder401 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder401.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_authKey))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Helper.cerrarSesion(Activity_Conversacion.this);
                                                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(R.drawable.logo_redondo);
                                    builder401.create().show();
                                    break;

                                case 500:
                                    AlertDialog.Builder builder500 = new AlertDialog.Builder(Activity_Conversacion.this);
                                    builder500.setTitle(getResources().getString(R.string.informacion))
                                            .setMessage(getResources().getString(R.string.error_servidor))
                                            .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                            .setIcon(R.drawable.logo_redondo);
                                    builder500.create().show();
                                    break;
                            }
                        }
                    } else {
                        ArrayList<Mensaje> mensajes = (ArrayList<Mensaje>) response;

                        if (mensajes.size() > 0) {
                            for (Mensaje tmp : mensajes) {
                                JSONObject jsonConversacionEliminada = Helper.loadConversacionEliminadaUsuario(Activity_Conversacion.this, tmp.getCodigo());
                                ArrayList<Integer> mensajesSueltos = Helper.loadMensajesEliminados(Activity_Conversacion.this);

                                //Comprobamos si tenemos la conversacion borrada
                                if (jsonConversacionEliminada != null) {
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date fecha1 = sdf.parse(jsonConversacionEliminada.optString("fecha"));
                                        Date fecha2 = sdf.parse(tmp.getFecha());

                                        // With a deleted-conversation record, only messages
                                        // strictly newer than its fecha and not in the deleted
                                        // list are shown. On the same day, with the record at
                                        // 10:00:00, a message at 10:00:01 appears and one at
                                        // exactly 10:00:00 does not.
                                        if (fecha2.compareTo(fecha1) > 0 && !mensajesSueltos.contains(tmp.getId())) {
                                            adapter.add(tmp);
                                        }

                                        Log.i(TAG, "" + fecha1.compareTo(fecha2));
                                    } catch (ParseException e) {
                                        // If either date fails to parse, the add is skipped, so
                                        // that message stays hidden.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Without a record, only the per-message deleted list filters
                                    // the history.
                                    if (!mensajesSueltos.contains(tmp.getId())) {
                                        adapter.add(tmp);
                                    }
                                }
                            }

                            // The list is refreshed once after all rows are added; an empty
                            // history changes nothing and shows no message.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // A null response, as opposed to an HTTP error, gets this generic dialog.
                    new AlertDialog.Builder(Activity_Conversacion.this)
                            .setTitle(getResources().getString(R.string.informacion))
                            .setMessage(getResources().getString(R.string.error_enviarMensaje))
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.logo_redondo)
                            .show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for any request code and result, including a cancelled camera or gallery screen,
        // so the attach button is usable again.
        isLoadingVC = false;

        if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                // Searches the external storage root for temp.jpg, the name the camera option
                // writes to.
                File dirImagesDownloaded = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = dirImagesDownloaded.listFiles();
                // Si no se encuentra temp.jpg se sigue con el propio directorio
                File temp = dirImagesDownloaded;
                for (File f : files) {
                    if (f.getName().equals("temp.jpg")) {
                        temp = f;
                        break;
                    }
                }
                try {
                    // The photo is decoded in full. If decoding gives null, the getWidth call
                    // below throws and the outer catch shows the photo error dialog.
                    bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath());
                    Uri localUri = Uri.fromFile(temp);
                    int rotate = 0;

                    try {
                        ExifInterface exif = new ExifInterface(temp.getAbsolutePath());
                        // EXIF orientation is turned into degrees; only 90, 180 and 270 are mapped
                        // and every other value leaves 0, and a failure to read EXIF also leaves
                        // 0, so the photo is sent unrotated.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // Rotating by 90 or 270 swaps the dimensions, so a 4000x3000 capture becomes
                    // 3000x4000; the true flag filters the result while it is transformed.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // The rotated bitmap is saved through Helper at quality 100 under a name built
                    // from the current time, such as a name ending in "_143005.jpg" for 14:30:05,
                    // and then reloaded as a File to send.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = timeStamp + ".jpg";

                    Helper.saveBitmap(this, bitmap, 100, imageFileName);
                    final File file = Helper.loadFile(this, imageFileName);

                    // The send is started from a background task with empty text and the saved
                    // file.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            enviarMensaje("", file);
                            return null;
                        }
                    }.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.informacion)).setMessage(getResources().getString(R.string.error_seleccionarFoto))
                            .setPositiveButton(R.string.aceptar, null).setIcon(R.drawable.logo_redondo).show();
                }
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data Intent means nothing was picked and nothing is sent.
                if (data != null) {
                    final Uri fullPhotoUri = data.getData();
                    Uri parsed;

                    if (fullPhotoUri.toString().contains("content")) {
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(fullPhotoUri, filePath, null, null, null);
                        // Only the first row of the query is read.
                        c.moveToFirst();

                        String picturePath = c.getString(c.getColumnIndex(filePath[0]));
                        c.close();
                        if (picturePath == null) {
                            new PictureAsyncTask(fullPhotoUri).execute();
                        } else {
                            parsed = Uri.parse(picturePath);
                            final File file = new File(picturePath);

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    enviarMensaje("", file);
                                    return null;
                                }
                            }.execute();
                        }
                    } else {
                        String picturePath = fullPhotoUri.getPath().replace("file://", "");
                        parsed = Uri.parse(picturePath);
                        // This branch loads the file through Helper.loadFile with the stripped
                        // path, instead of building the File from the path as the content branch
                        // does.
                        final File file = Helper.loadFile(this, picturePath);

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                enviarMensaje("", file);
                                return null;
                            }
                        }.execute();
                    }
                }
            }
        }
    }

    private void playSound() {
        // The sound plays only in normal ringer mode; silent and vibrate play nothing, since the
        // switch has no other case.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                // A new MediaPlayer is created for each sound, so rapid messages can overlap.
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.message_sent);
                // Each player is released once its sound has played.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 300 is handled: if its first permission was granted, the attach flow
        // is started again.
        switch (requestCode) {
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adjuntar();
                }
                break;
        }
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        // Inserts the bitmap into the system image store with the title "Title" and returns the
        // URI of the new entry; the JPEG written to the local byte stream is not passed on.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public String getRealPathFromURI(Uri uri) {
        // Queries the URI and returns the DATA column of its first row, the file path
        // PictureAsyncTask needs to build a File.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }

    //-- Copia la foto del Uri a la galeria y devuelve el Uri de la copia
    private class PictureAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Shown while the picked image is copied and dismissed in onPostExecute whatever the
         * outcome; it cannot be cancelled, so the user waits for the copy to finish.
         */
        private ProgressDialog dialog;
        /**
         * The content URI returned by the picker, which had no file path in MediaStore.
         */
        private Uri mUri;

        public PictureAsyncTask(Uri uri) {
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(Activity_Conversacion.this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.dialogoDescargandoFoto));
            dialog.setIndeterminate(true);
            // The spinner is indeterminate because the copy reports no progress.
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            InputStream inputStream = null;
            String uri = null;

            try {
                // Opens the picked content, decodes it into the activity's shared bitmap field and
                // inserts it into MediaStore. Any failure is logged and leaves the result null.
                inputStream = getContentResolver().openInputStream(mUri);
                bitmap = BitmapFactory.decodeStream(inputStream);
                uri = getImageUri(Activity_Conversacion.this, bitmap).toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is released even when decoding or the
                // insert fails.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return uri;
        }

        @Override
        protected void onPostExecute(String parsableString) {
            // A null result sends nothing and shows no error, so a failed copy ends silently after
            // the spinner goes away.
            dialog.dismiss();

            if (parsableString != null) {
                Logger.d(parsableString);
                // The new MediaStore entry is resolved to its file path, and the file is sent from
                // another background task with empty text.
                final File file = new File(getRealPathFromURI(Uri.parse(parsableString)));

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        enviarMensaje("", file);
                        return null;
                    }
                }.execute();
            }
        }
    }
}
