/*
 * Shows a club's location on a Google map hosted inside this fragment. onCreateView supplies an
 * empty container with the map id, onViewCreated puts a SupportMapFragment in it and asks for the
 * map, and onMapReady marks the club stored as selected in Aplicacion and wires a tap that hands
 * its coordinates to an external maps app.
 */
package com.telsadex.okswingers.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Club;

/**
 * The location tab of a club: a map with a marker at the selected club. Panning is off; a tap
 * opens the place in a maps app, as Activity_Evento does for an event.
 */
public class Fragment_Mapa extends Fragment implements OnMapReadyCallback {
    /**
     * Zoom level the camera animates to after centring on the club.
     */
    private static final int ZOOM = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(R.id.map);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looking the map up first reuses the one the child fragment manager restored after
        // recreation, instead of adding a second map.
        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFrag == null) {
            mapFrag = new SupportMapFragment();
            // commitNow attaches the map synchronously, so it exists before getMapAsync is called.
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFrag).commitNow();
        }
        mapFrag.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap mapa) {
        // The club is read once, when the map is ready; the tap handler keeps using this same
        // object.
        final Club club = Aplicacion.getInstance().getClubSeleccionado();
        mapa.setIndoorEnabled(false);
        mapa.getUiSettings().setMyLocationButtonEnabled(true);
        mapa.getUiSettings().setScrollGesturesEnabled(false);

        LatLng pos = new LatLng(club.getLatitud(), club.getLongitud());
        mapa.addMarker(new MarkerOptions().position(pos));
        // moveCamera centres at once at the current zoom; animateCamera then zooms to ZOOM around
        // that centre.
        mapa.moveCamera(CameraUpdateFactory.newLatLng(pos));
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapa.animateCamera(CameraUpdateFactory.zoomTo(ZOOM));

        mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Example: 40.4, -3.7 and user Club Sol give
                // geo:40.4,-3.7?q=40.4%2C-3.7(Club%20Sol)&z=16.
                String uriBegin = "geo:" + club.getLatitud() + "," + club.getLongitud();
                String query = club.getLatitud() + "," + club.getLongitud() + "(" + club.getUsuario() + ")";
                Uri uri = Uri.parse(uriBegin + "?q=" + Uri.encode(query) + "&z=16");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }
}
