/*
 * Lists the notifications kept on the phone and reacts to taps on them. Rows come synchronously
 * from Helper.loadNotificaciones into the adapter, which raises click, long-click and
 * answered-request callbacks. A tap either shows a generic notification's modal through the host
 * Activity_Main or fetches the sender's profile, and a long press runs a contextual action mode
 * that deletes selected rows. Each change to seen or deleted rows is followed by
 * activity.actualizarBadges so the host's counters follow the list, and the empty layout is shown
 * whenever the adapter holds no rows.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.error.VolleyError;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterNotificacion;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Notificacion;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Tab 3 of Activity_Main: the notifications stored on this phone, newest first. A tap marks one
 * as seen and opens the user's profile (a generic one shows its modal again); a long press starts
 * selecting notifications to delete. Friendship requests are answered from their row.
 */
public class Fragment_Notificaciones extends Fragment {

    /**
     * Set in onAttach; the cast there means this fragment can only be attached to an
     * Activity_Main.
     */
    public Activity_Main activity;

    private final AdapterNotificacion adapter = new AdapterNotificacion();
    private SwipeRefreshLayout pullToRefresh;
    private View lyEmpty;
    /**
     * Non-null only while rows are being selected; it decides whether a tap selects a row or opens
     * it.
     */
    private ActionMode actionMode;
    /**
     * Set just before the profile request and cleared first thing in its callback, whatever the
     * outcome.
     */
    private boolean isLoadingVC; // Para evitar que suceda más de un evento VC a la vez

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity_Main) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lyEmpty = view.findViewById(R.id.lyEmpty);
        pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loading is synchronous, so the spinner can be stopped right after it.
                loadNotificaciones();
                pullToRefresh.setRefreshing(false);
            }
        });

        RecyclerView lv = (RecyclerView) view.findViewById(R.id.lv);
        lv.setLayoutManager(new LinearLayoutManager(activity));
        adapter.setOnItemClickListener(new AdapterNotificacion.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // While selecting, a tap only toggles that row.
                if (actionMode != null) {
                    seleccionar(position);
                    return;
                }
                Notificacion notificacion = adapter.get(position);
                // Stored through Helper and also set on the row object, so the redrawn row shows
                // as seen without a reload.
                Helper.updateNotificacionVista(notificacion);
                notificacion.setVisto(1);
                adapter.notifyItemChanged(position);
                activity.actualizarBadges();

                if (notificacion.getTipo() == Notificacion.Tipo.GENERICA) {
                    // mostrarModal gets the values by position in this order: title, subtitle,
                    // first button, second button, image, URL.
                    ArrayList<String> valores = new ArrayList<>();
                    valores.add(notificacion.getTitulo());
                    valores.add(notificacion.getSubtitulo());
                    valores.add(notificacion.getBoton1());
                    valores.add(notificacion.getBoton2());
                    valores.add(notificacion.getImagen());
                    valores.add(notificacion.getUrl());
                    activity.mostrarModal(valores);
                } else if (!isLoadingVC) {
                    isLoadingVC = true;
                    comprobarBloqueo(notificacion.getCodigo(), position);
                }
            }
        });
        adapter.setOnItemLongClickListener(new AdapterNotificacion.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (actionMode == null) {
                    // Only the first long press creates the action mode; later ones just toggle
                    // their row in seleccionar.
                    actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.contextual_mensajes, menu);
                            // The copy item of this contextual menu is hidden, leaving delete as
                            // the action offered.
                            menu.findItem(R.id.actionCopiar).setVisible(false);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // False tells the framework the menu did not change.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.actionDelete) {
                                // Selected positions are turned into notification objects before
                                // anything is removed, because each removal shifts the positions
                                // of later rows.
                                ArrayList<Notificacion> seleccionadas = new ArrayList<>();
                                for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                                    seleccionadas.add(adapter.get(adapter.getSelectedIds().keyAt(i)));
                                }
                                for (Notificacion notificacion : seleccionadas) {
                                    Helper.deleteNotificacion(notificacion);
                                    adapter.remove(notificacion);
                                }
                                // Finishing the mode runs onDestroyActionMode, which clears the
                                // selection and shows the empty layout if every row was deleted.
                                mode.finish();
                                activity.actualizarBadges();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            adapter.removeSelection();
                            adapter.notifyDataSetChanged();
                            mostrarVacio();
                            // Cleared so the next long press starts a new action mode.
                            actionMode = null;
                        }
                    });
                }
                seleccionar(position);
                return true;
            }
        });
        adapter.setOnPeticionRespondidaListener(new AdapterNotificacion.OnPeticionRespondidaListener() {
            @Override
            public void onPeticionRespondida() {
                activity.actualizarBadges();
                mostrarVacio();
            }
        });
        lv.setAdapter(adapter);

        loadNotificaciones();
    }

    /**
     * Toggles the row and keeps the mode in step; needs an active action mode. Example: with rows
     * 1 and 4 selected, tapping 4 leaves one and titles the mode 1; tapping 1 then leaves none and
     * finishes the mode.
     */
    private void seleccionar(int position) {
        adapter.toggleSelection(position, !adapter.getSelectedIds().get(position));
        adapter.notifyDataSetChanged();
        if (adapter.getSelectedIds().size() == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(adapter.getSelectedIds().size()));
        }
    }

    /**
     * Replaces the adapter's rows with the stored notifications; public, so callers outside this
     * fragment can refresh the tab.
     */
    public void loadNotificaciones() {
        adapter.setData(Helper.loadNotificaciones());
        adapter.notifyDataSetChanged();
        mostrarVacio();
    }

    private void mostrarVacio() {
        // lyEmpty is null until onViewCreated has run, so calls made before that do nothing here.
        if (lyEmpty != null) {
            lyEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public AdapterNotificacion getAdapter() {
        return adapter;
    }

    /**
     * Opens the profile of the user of the notification at that position, unless one of the two
     * has blocked the other.
     */
    public void comprobarBloqueo(String codigo, int posicion) {
        // A profile that cannot be opened because of a block comes back as a VolleyError whose
        // JSON body carries bloqueado and pormi.
        WS.cargarPerfilUsuario(activity, codigo, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object o) {
                // Cleared before any branch, so every outcome, silent ones included, lets the next
                // tap through.
                isLoadingVC = false;

                if (o instanceof VolleyError) {
                    VolleyError error = (VolleyError) o;
                    // Errors with no response body, such as a failed connection, end here with no
                    // message.
                    if (error.networkResponse == null || error.networkResponse.data == null) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getString(R.string.informacion))
                            .setIcon(R.drawable.logo_redondo);
                    // On 401, once the user accepts, the session is closed through Helper and the
                    // app is relaunched from its launch intent with CLEAR_TOP.
                    if (error.networkResponse.statusCode == 401) {
                        builder.setMessage(activity.getResources().getString(R.string.error_authKey))
                                .setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Helper.cerrarSesion(activity);

                                        Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }).create().show();
                        return;
                    }
                    try {
                        JSONObject jso = new JSONObject(new String(error.networkResponse.data));
                        // optString returns an empty string for a missing key, so a body without
                        // an error field shows no dialog.
                        if (jso.optString("error").isEmpty()) return;
                        // When bloqueado and pormi are both true, the dialog offers to open
                        // Activity_Lista_Bloqueados; any other error gets the second message with
                        // only an accept button.
                        if (jso.optBoolean("bloqueado") && jso.optBoolean("pormi")) {
                            builder.setMessage(activity.getResources().getString(R.string.error_usuarioBloqueado))
                                    .setNegativeButton(activity.getResources().getString(R.string.cancelar), null)
                                    .setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(activity, Activity_Lista_Bloqueados.class));
                                        }
                                    });
                        } else {
                            builder.setMessage(activity.getResources().getString(R.string.error_usuarioBloqueado2))
                                    .setPositiveButton(activity.getResources().getString(R.string.aceptar), null);
                        }
                        builder.create().show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (o != null) {
                    // The profile is handed over through the Aplicacion singleton, not the intent,
                    // and the screen is started from the activity with request code 102, so its
                    // result goes to Activity_Main.
                    Aplicacion.getInstance().setUsuarioSeleccionado((Usuario) o);
                    activity.startActivityForResult(new Intent(activity, Activity_Datos_Usuario.class), 102);
                }
            }
        });
    }
}
