/*
 * Shows photos in a three-column grid, up to 21 per load, for either the selected user or a club,
 * depending on the host activity. With a club host the list comes from the club already in memory.
 * Otherwise obtenerFotos asks WS for the selected user's photos and skips the one whose file
 * matches the avatar. Both paths put the first page into AdapterFoto. When EndlessScrollListener
 * reports a new page, onLoadMore takes later pages from the same fotos list after a delay, showing
 * a progress item meanwhile. Tapping a photo opens Activity_FullScreenImage with every file name
 * and the tapped photo's index.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterFoto;
import com.telsadex.okswingers.interfaces.EndlessScrollListener;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Foto;
import com.telsadex.okswingers.models.ProgressStub;
import com.telsadex.okswingers.utils.GridSpacingItemDecoration;
import com.telsadex.okswingers.utils.GridWithProgressLayoutManager;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

public class Fragment_Perfil3 extends Fragment implements EndlessScrollListener.OnLoadMoreListener {

    private final String TAG = Fragment_Perfil3.class.getSimpleName();
    private Activity_Datos_Usuario activity;
    /**
     * Set instead of activity when the host is an Activity_Datos_Club. Whether it is null chooses
     * between the club path and the user path in initView.
     */
    private Activity_Datos_Club activityClub;

    private NestedScrollView lyEmpty;
    private RecyclerView lv;
    private AdapterFoto adapter;
    private ArrayList<Foto> fotos;
    // The avatar's file name from its last "/" on; empty when every photo goes in the grid.
    private String cadena = "";
    private GridWithProgressLayoutManager mLayoutManager;
    private EndlessScrollListener scrollListener;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Static, so it is shared by all instances; initView replaces it with a new Handler each time
     * a view is built.
     */
    private static Handler handler = new Handler();
    private final int NUM_COL = 3;
    /**
     * Page size: at most this many photos are added per load, both on the first fill and in each
     * onLoadMore.
     */
    private final int NUM_FOTOS_CARGA = 21;
    /**
     * Milliseconds that onLoadMore waits before adding the next page, while the progress item is
     * shown.
     */
    private final int LOAD_DELAY = 2000;
    /**
     * Count of photos added during the current load. It is reset to 0 before every fill loop and
     * compared with NUM_FOTOS_CARGA.
     */
    private int cargada = 0;
    int unitMargin = 0;

    public static Fragment_Perfil3 newInstance() {
        Fragment_Perfil3 fragment = new Fragment_Perfil3();
        return fragment;
    }

    public Fragment_Perfil3() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity_Datos_Usuario) {
            activity = (Activity_Datos_Usuario) context;
        } else if (context instanceof Activity_Datos_Club) {
            activityClub = (Activity_Datos_Club) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Aplicacion.getInstance().getRequest().cancelAll(this);
    }


    private void initView() {

        lv = (RecyclerView) getView().findViewById(R.id.lv);
        pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.pullToRefresh);
        lyEmpty = (NestedScrollView) getView().findViewById(R.id.lyEmpty);

        handler = new Handler();
        fotos = new ArrayList<>();
        pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));

        unitMargin = getResources().getDimensionPixelSize(R.dimen.padding2);
        // The adapter starts empty and holds Object, so it can mix Foto items with the
        // ProgressStub added while paging.
        adapter = new AdapterFoto(Aplicacion.getInstance().getBaseContext(), new ArrayList<Object>(), NUM_COL, unitMargin);

        mLayoutManager = new GridWithProgressLayoutManager(Aplicacion.getInstance().getBaseContext(), NUM_COL, adapter);
        scrollListener = new EndlessScrollListener(1, mLayoutManager);
        // registrar el listener de scroll infinito (carga de otra pÔøΩgina)
        scrollListener.setOnLoadMoreListener(this);
        lv.setLayoutManager(mLayoutManager);
        lv.setHasFixedSize(true);

        // The scroll listener was given this fragment as its load-more callback above, so
        // scrolling the grid drives onLoadMore.
        lv.addOnScrollListener(scrollListener);
        lv.addItemDecoration(new GridSpacingItemDecoration(NUM_COL, unitMargin));
        lv.setAdapter(adapter);

        adapter.setOnItemClickListener(new AdapterFoto.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the file of every photo in fotos, not only those already in the grid,
                // together with the tapped photo's place among them.
                ArrayList<String> fotos = new ArrayList<String>();
                for (Foto tmp : Fragment_Perfil3.this.fotos) {
                    fotos.add(tmp.getArchivo());
                }

                Intent intent = new Intent(Aplicacion.getInstance().getBaseContext(), Activity_FullScreenImage.class);
                intent.putExtra("imagenes", fotos);
                intent.putExtra("posicion", Fragment_Perfil3.this.fotos.indexOf(adapter.getData().get(position)));
                startActivity(intent);
            }
        });

        // Any host that is not a club fetches from the server. A club uses its own photo list
        // directly, and cadena stays empty on this path, so no club photo is filtered out.
        if (activityClub == null) {
            obtenerFotos();
        } else {
            this.fotos = activityClub.getClub().getFotos();
            cargada = 0;
            // Copies up to 21 photos from the start. A club with 30 photos shows indices 0–20 now
            // and 21–29 after the next onLoadMore.
            for (int i = 0; i < fotos.size() && cargada < NUM_FOTOS_CARGA; i++) {
                adapter.add(fotos.get(i));
                cargada++;
            }

            // Switches between the grid and the empty placeholder so that exactly one of them is
            // visible.
            if (adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
                lv.setVisibility(View.VISIBLE);
                lyEmpty.setVisibility(View.GONE);
            } else {
                lyEmpty.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Aplicacion.getInstance().getBaseContext());
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        // Google Analytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void obtenerFotos() {

        // The request runs asynchronously; the callback below fills the grid when the answer
        // arrives.
        WS.obtenerFotos(getActivity(), Aplicacion.getInstance().getUsuarioSeleccionado().getCodigo(), new OnVolleyCompletionListener() {
            @Override
            public void onVolleyComplete(Object result) {
                // On a null result or a VolleyError, the adapter stays empty and neither the grid
                // nor the placeholder is toggled.
                if (result == null || result instanceof VolleyError)
                    return;
                ArrayList<Foto> fotos = (ArrayList<Foto>) result;
                Fragment_Perfil3.this.fotos = fotos;

                String avatar = Aplicacion.getInstance().getUsuarioSeleccionado().getAvatar();
                cadena = "";
                if (!avatar.isEmpty()) {
                    // Keeps the text from the last "/" on, slash included. An avatar ending in
                    // "/a.jpg" gives "/a.jpg", and a photo is skipped when its file name contains
                    // that text.
                    cadena = avatar.substring(avatar.lastIndexOf("/"));
                }

                cargada = 0;
                for (int i = 0; i < fotos.size() && cargada < NUM_FOTOS_CARGA; i++) {
                    // Skipped photos don't count toward cargada, so a page still adds up to 21
                    // photos. With the avatar at index 3, the first page takes indices 0–2 and
                    // 4–21.
                    if (cadena.isEmpty() || !fotos.get(i).getArchivo().contains(cadena)) {
                        adapter.add(fotos.get(i));
                        cargada++;
                    }
                }

                if (adapter.getItemCount() > 0) {
                    adapter.notifyDataSetChanged();
                    lv.setVisibility(View.VISIBLE);
                    lyEmpty.setVisibility(View.GONE);
                } else {
                    lyEmpty.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onLoadMore(final int currentPage) {
        // si es la subsecuente carga de paginas entonces agregar el progressbar al final de la lista
        final ProgressStub progressStub = new ProgressStub();
        // The first page is filled by initView or obtenerFotos, so only later pages put a progress
        // item at the end of the grid.
        if (currentPage > 1)
            adapter.add(progressStub);

        // el handler es para mostrar el progressbar y que no sea tan brusco cargar la segunda pagina
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // eliminar el progressbar
                if (currentPage > 1)
                    adapter.remove(progressStub);

                // Ends a pull-to-refresh spinner if one is showing, since this run is what
                // completes the load.
                if (pullToRefresh.isRefreshing())
                    pullToRefresh.setRefreshing(false);

                cargada = 0;
                // añadir las siguientes fotos de la lista ya obtenida, tras la última mostrada
                int startNum = adapter.getItemCount() == 0 ? 0 : fotos.indexOf(adapter.getData().get(adapter.getItemCount() - 1)) + 1;
                // Once startNum reaches fotos.size(), the loop adds nothing and the grid is left
                // as it was.
                for (int i = startNum; i < fotos.size() && cargada < NUM_FOTOS_CARGA; i++) {
                    if (cadena.isEmpty() || !fotos.get(i).getArchivo().contains(cadena)) {
                        adapter.add(fotos.get(i));
                        cargada++;
                    }
                }

                // notificar el adapter para que cargue los nuevos datos obtenidos
                adapter.notifyDataSetChanged();
            }
        }, LOAD_DELAY);
    }
}
