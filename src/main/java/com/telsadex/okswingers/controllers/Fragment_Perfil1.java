/*
 * Shows the club held by the host Activity_Datos_Club as a vertical list. onAttach keeps the host,
 * and onViewCreated calls initView, which hands the host's club to an AdapterPerfil1 on the
 * RecyclerView. Each resume reports the screen to Firebase Analytics and Google Analytics under
 * the class's simple name. Destroying the view cancels requests filed under this fragment.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterPerfil1;

public class Fragment_Perfil1 extends Fragment {

    private final String TAG = Fragment_Perfil1.class.getSimpleName();
    /**
     * Set only when attached to an Activity_Datos_Club. Both initView and onResume dereference it,
     * so this fragment must be hosted by that activity.
     */
    private Activity_Datos_Club activity;
    private RecyclerView lv;
    private LinearLayoutManager mLayoutManager;
    private AdapterPerfil1 adapter;

    public static Fragment_Perfil1 newInstance() {
        Fragment_Perfil1 fragment = new Fragment_Perfil1();
        return fragment;
    }

    public Fragment_Perfil1() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity_Datos_Club) {
            activity = (Activity_Datos_Club) context;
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
        return inflater.inflate(R.layout.fragment_perfil1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passes this fragment as the tag to cancelAll, so requests queued under it are dropped
        // once its views are gone.
        Aplicacion.getInstance().getRequest().cancelAll(this);
    }

    /*****************************************************************************/
    // MÔøΩTODOS
    /*****************************************************************************/
    private void initView() {

        lv = (RecyclerView) getView().findViewById(R.id.lv);

        mLayoutManager = new LinearLayoutManager(activity);
        lv.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes don't force a relayout of the list itself.
        lv.setHasFixedSize(true);
        adapter = new AdapterPerfil1();
        // The club is read once, when the view is built; this fragment does not push later changes
        // to the host's club into the adapter.
        adapter.setClub(activity.getClub());
        lv.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        // The event carries the simple class name under the key view_item, so each profile
        // fragment reports a distinct value.
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        // Google Analytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
 }
