/*
 * The AdapterChat holds both the listed users and the selected positions. A non-null actionMode
 * marks selection mode, in which taps toggle rows instead of opening them. listadoUsuarios runs on
 * each onResume and on pull-to-refresh. It drops users whose saved deleted-conversation entry is
 * not visible, then hands the rest to Aplicacion and the adapter. Deleting saves an entry per
 * selected user, with the current time and visible false, through Helper, and removes those users
 * from the adapter at once. The server is not asked to delete anything.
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
import com.telsadex.okswingers.adapters.AdapterChat;
import com.telsadex.okswingers.adapters.AdapterNotificacion;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Tab 4 of Activity_Main: the conversations from WS.listadoUsuarios, without those deleted on this
 * phone. A tap opens the conversation; a long press starts selecting conversations to delete,
 * which hides them until a new message arrives.
 */
public class Fragment_Chats extends Fragment {

    /**
     * Created with the fragment rather than the view, so its data outlives a view rebuild;
     * onViewCreated attaches the listeners again each time.
     */
    private final AdapterChat adapter = new AdapterChat();
    /**
     * Set in onAttach. The long-press code casts it to Activity_Main to start the action mode.
     */
    private Context activity;
    private SwipeRefreshLayout pullToRefresh;
    private View lyEmpty;
    private ActionMode actionMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_perfil3, which must provide the lyEmpty, pullToRefresh and lv ids used
        // below.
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
                listadoUsuarios();
            }
        });

        RecyclerView lv = (RecyclerView) view.findViewById(R.id.lv);
        lv.setLayoutManager(new LinearLayoutManager(activity));
        adapter.setOnItemClickListener(new AdapterChat.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap toggles the row instead of opening the conversation.
                if (actionMode != null) {
                    seleccionar(position);
                    return;
                }
                Intent i = new Intent(activity, Activity_Conversacion.class);
                // The whole Usuario from the list goes to Activity_Conversacion as the "usuario"
                // extra.
                i.putExtra("usuario", adapter.get(position));
                startActivity(i);
            }
        });
        adapter.setOnItemLongClickListener(new AdapterNotificacion.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (actionMode == null) {
                    // Only the first long press opens the contextual bar; later long presses just
                    // toggle their row.
                    actionMode = ((Activity_Main) activity).startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.contextual_mensajes, menu);
                            // The contextual_mensajes menu is shared, and copying has no meaning
                            // for whole conversations, so that item is hidden.
                            menu.findItem(R.id.actionCopiar).setVisible(false);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // False: the menu never needs refreshing after creation.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if (item.getItemId() == R.id.actionDelete) {
                                eliminarSeleccionadas();
                                mode.finish();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // However the mode ends (delete, back, or unselecting the last row),
                            // the selection is cleared and actionMode reset, so taps open
                            // conversations again.
                            adapter.removeSelection();
                            adapter.notifyDataSetChanged();
                            actionMode = null;
                        }
                    });
                }
                seleccionar(position);
                return true;
            }
        });
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        listadoUsuarios();
        if (activity instanceof Activity_Main) ((Activity_Main) activity).actualizarBadges();
    }

    private void seleccionar(int position) {
        // Flips the tapped row's selected state; the number of selected rows then drives the
        // action mode.
        adapter.toggleSelection(position, !adapter.getSelectedIds().get(position));
        adapter.notifyDataSetChanged();
        // Unselecting the last row ends the mode; otherwise the title shows the count, e.g. "3"
        // for three rows.
        if (adapter.getSelectedIds().size() == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(adapter.getSelectedIds().size()));
        }
    }

    /**
     * Each selected conversation is stored as deleted now and hidden.
     */
    private void eliminarSeleccionadas() {
        // Local time in this format is stored as "fecha" in each deleted-conversation entry.
        String ahora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        ArrayList<Usuario> seleccionados = new ArrayList<>();
        // The users are gathered first because adapter.remove below shifts positions, which would
        // make the later keyAt positions point at the wrong rows.
        for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
            seleccionados.add(adapter.get(adapter.getSelectedIds().keyAt(i)));
        }
        for (Usuario usuario : seleccionados) {
            try {
                JSONObject conversacion = new JSONObject()
                        .put("codigo", usuario.getCodigo())
                        .put("fecha", ahora)
                        .put("visible", false);
                // The saved deleted list is loaded again for each user, not once before the loop.
                Helper.eliminarConversacion(activity, conversacion, Helper.loadConversacionesEliminadas(activity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The row is removed even if building the JSON failed.
            adapter.remove(usuario);
        }
        mostrarVacio();
    }

    private void mostrarVacio() {
        // lyEmpty is null until onViewCreated has run.
        if (lyEmpty != null) {
            lyEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void listadoUsuarios() {
        // Skips the request when the fragment is detached or has no view, since the callback
        // updates views.
        if (activity == null || getView() == null) return;
        WS.listadoUsuarios(activity, new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object response) {
                if (pullToRefresh != null && pullToRefresh.isRefreshing()) {
                    pullToRefresh.setRefreshing(false);
                }
                if (response instanceof VolleyError) {
                    VolleyError error = (VolleyError) response;
                    // Only a 401 received while the fragment is still added shows a dialog;
                    // getResources needs the fragment attached. Other errors change nothing but
                    // the spinner.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401 && isAdded()) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.informacion))
                                .setMessage(getResources().getString(R.string.error_authKey))
                                .setIcon(R.drawable.logo_redondo)
                                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Helper.cerrarSesion(activity);

                                        Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }).create().show();
                    }
                } else if (response != null) {
                    ArrayList<Usuario> visibles = new ArrayList<>();
                    for (Usuario usuario : (ArrayList<Usuario>) response) {
                        JSONObject eliminada = Helper.loadConversacionEliminadaUsuario(activity, usuario.getCodigo());
                        // A user stays when there is no saved entry or its "visible" is true.
                        // optBoolean gives false for a missing key, so an entry without that key
                        // hides the user.
                        if (eliminada == null || eliminada.optBoolean("visible")) visibles.add(usuario);
                    }
                    // Aplicacion receives the same filtered list the adapter shows.
                    Aplicacion.getInstance().setUsuariosListadoChats(visibles);
                    adapter.setData(visibles);
                    adapter.notifyDataSetChanged();
                    mostrarVacio();
                }
            }
        });
    }
}
