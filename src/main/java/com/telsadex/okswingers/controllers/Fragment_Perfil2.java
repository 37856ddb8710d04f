/*
 * Fills a read-only profile card for the user stored as selected in Aplicacion, hosted by
 * Activity_Datos_Usuario. onViewCreated calls initView, which looks up every label and image once
 * and then runs rellenarInformacion. That method reads the selected user, picks a one- or
 * two-person layout from the user's category, and joins list fields into comma-separated text.
 * Nothing is fetched here: onResume only logs the screen to both analytics services, and
 * onDestroyView cancels requests tagged with this fragment.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.models.Usuario;

public class Fragment_Perfil2 extends Fragment {

    private final String TAG = Fragment_Perfil2.class.getSimpleName();
    /**
     * Assigned only when the host is an Activity_Datos_Usuario. onResume passes it to
     * FirebaseAnalytics.getInstance, so any other host leaves it null there.
     */
    private Activity_Datos_Usuario activity;

    /**
     * Taken from Aplicacion each time rellenarInformacion runs, so a rebuilt view shows whichever
     * user is selected at that moment.
     */
    private Usuario usuario;
    private TextView lblNombre1;
    private TextView lblNombre2;
    private TextView lblOrientacionSexual1;
    private TextView lblOrientacionSexual2;
    private ImageView imgSexo1;
    private ImageView imgSexo2;
    private ImageView imgSexo3;
    private ImageView imgSexo4;
    private TextView lblBuscan;
    private TextView lblPara;
    private TextView lblCiudad;
    private TextView lblIdiomas;
    private TextView lblSobreMi;
    private TextView lblTituloSobreMi;

    public static Fragment_Perfil2 newInstance() {
        Fragment_Perfil2 fragment = new Fragment_Perfil2();
        return fragment;
    }

    public Fragment_Perfil2() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity_Datos_Usuario) {
            activity = (Activity_Datos_Usuario) context;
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
        return inflater.inflate(R.layout.fragment_perfil2, container, false);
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

    /*****************************************************************************/
    // MÔøΩTODOS
    /*****************************************************************************/
    private void initView() {

        imgSexo1 = (ImageView) getView().findViewById(R.id.imgSexo1);
        imgSexo2 = (ImageView) getView().findViewById(R.id.imgSexo2);
        imgSexo3 = (ImageView) getView().findViewById(R.id.imgSexo3);
        imgSexo4 = (ImageView) getView().findViewById(R.id.imgSexo4);

        lblNombre1 = (TextView) getView().findViewById(R.id.lblNombre1);
        lblNombre2 = (TextView) getView().findViewById(R.id.lblNombre2);
        lblOrientacionSexual1 = (TextView) getView().findViewById(R.id.lblOrientacionSexual1);
        lblOrientacionSexual2 = (TextView) getView().findViewById(R.id.lblOrientacionSexual2);
        lblBuscan = (TextView) getView().findViewById(R.id.lblBuscan);
        lblPara = (TextView) getView().findViewById(R.id.lblPara);
        lblCiudad = (TextView) getView().findViewById(R.id.lblCiudad);
        lblIdiomas = (TextView) getView().findViewById(R.id.lblIdiomas);
        lblTituloSobreMi = (TextView) getView().findViewById(R.id.lblTituloSobreMi);
        lblSobreMi = (TextView) getView().findViewById(R.id.lblsobreMi);

        // Runs only after every lookup above, because rellenarInformacion writes into all of these
        // fields.
        rellenarInformacion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("view_item", TAG);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        // Google Analytics
        Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void rellenarInformacion() {
        // The user comes from Aplicacion's shared selection rather than from fragment arguments,
        // so the caller must set it before this fragment's view is created.
        usuario = Aplicacion.getInstance().getUsuarioSeleccionado();

        // With no profiles, nothing below runs, and every label and image keeps what the layout
        // inflated.
        if (usuario.getPerfiles().size() > 0) {
            // A category other than PAREJA, MUJER or HOMBRE matches no case and leaves the name,
            // orientation and sex views untouched, but the fields after the switch are still
            // filled.
            switch (usuario.getTipo().getCategoria()) {
                // A couple reads profile 0 and profile 1, so the user needs at least two profiles
                // here. Profile 0 gets the man icon and profile 1 the woman icon.
                case PAREJA:
                    lblTituloSobreMi.setText(getResources().getString(R.string.sobreNosotros));
                    // An empty name, or the literal text "null" in any letter case such as "NULL",
                    // shows the sinNombre string instead.
                    if (usuario.getPerfiles().get(0).getNombre().isEmpty() || usuario.getPerfiles().get(0).getNombre().equalsIgnoreCase("null")) {
                        lblNombre1.setText(getResources().getString(R.string.sinNombre));
                    } else {
                        lblNombre1.setText(usuario.getPerfiles().get(0).getNombre());
                    }
                    if (usuario.getPerfiles().get(1).getNombre().isEmpty() || usuario.getPerfiles().get(1).getNombre().equalsIgnoreCase("null")) {
                        lblNombre2.setText(getResources().getString(R.string.sinNombre));
                    } else {
                        lblNombre2.setText(usuario.getPerfiles().get(1).getNombre());
                    }
                    lblOrientacionSexual1.setText(usuario.getPerfiles().get(0).getOrientacionSexual().getNombre());
                    lblOrientacionSexual2.setText(usuario.getPerfiles().get(1).getOrientacionSexual().getNombre());
                    imgSexo1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.hombre_color));
                    imgSexo2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mujer_color));
                    // Each case sets the second person's views explicitly, so the result never
                    // depends on their visibility in the inflated layout.
                    lblNombre2.setVisibility(View.VISIBLE);
                    lblOrientacionSexual2.setVisibility(View.VISIBLE);
                    imgSexo2.setVisibility(View.VISIBLE);
                    imgSexo4.setVisibility(View.VISIBLE);
                    break;
                case MUJER:
                    lblTituloSobreMi.setText(getResources().getString(R.string.sobreMi));
                    if (usuario.getPerfiles().get(0).getNombre().isEmpty() || usuario.getPerfiles().get(0).getNombre().equalsIgnoreCase("null")) {
                        lblNombre1.setText(getResources().getString(R.string.sinNombre));
                    } else {
                        lblNombre1.setText(usuario.getPerfiles().get(0).getNombre());
                    }
                    lblOrientacionSexual1.setText(usuario.getPerfiles().get(0).getOrientacionSexual().getNombre());
                    // A single woman gets the woman icon in both imgSexo1 and imgSexo3.
                    imgSexo1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mujer_color));
                    imgSexo3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mujer_color));
                    // INVISIBLE rather than GONE keeps the room these views take in the layout
                    // while hiding the second person.
                    lblNombre2.setVisibility(View.INVISIBLE);
                    lblOrientacionSexual2.setVisibility(View.INVISIBLE);
                    imgSexo2.setVisibility(View.INVISIBLE);
                    imgSexo4.setVisibility(View.INVISIBLE);
                    break;
                case HOMBRE:
                    lblTituloSobreMi.setText(getResources().getString(R.string.sobreMi));
                    if (usuario.getPerfiles().get(0).getNombre().isEmpty() || usuario.getPerfiles().get(0).getNombre().equalsIgnoreCase("null")) {
                        lblNombre1.setText(getResources().getString(R.string.sinNombre));
                    } else {
                        lblNombre1.setText(usuario.getPerfiles().get(0).getNombre());
                    }
                    lblOrientacionSexual1.setText(usuario.getPerfiles().get(0).getOrientacionSexual().getNombre());
                    // Mirrors the MUJER case with the man icon in imgSexo1 and imgSexo3.
                    imgSexo1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.hombre_color));
                    imgSexo3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.hombre_color));
                    lblNombre2.setVisibility(View.INVISIBLE);
                    lblOrientacionSexual2.setVisibility(View.INVISIBLE);
                    imgSexo2.setVisibility(View.INVISIBLE);
                    imgSexo4.setVisibility(View.INVISIBLE);
                    break;
            }

            // Cleared first because the loops below build their text by appending to getText(), so
            // any layout text would otherwise become a prefix. lblSobreMi is cleared so that an
            // empty about-me text shows nothing.
            lblBuscan.setText("");
            lblPara.setText("");
            lblIdiomas.setText("");
            lblSobreMi.setText("");

            // An empty list shows noEspecificado instead of a blank label.
            if (usuario.getBuscan().size() == 0) {
                lblBuscan.setText(getResources().getString(R.string.noEspecificado));
            } else {
                // Each pass reads the label back and appends to it, with ", " before every item
                // after the first; items named A and B give "A, B".
                for (int i = 0; i < usuario.getBuscan().size(); i++) {
                    if (i > 0) {
                        lblBuscan.setText(lblBuscan.getText() + ", ");
                    }
                    lblBuscan.setText(lblBuscan.getText() + usuario.getBuscan().get(i).getNombre());
                }
            }
            // Same join as lblBuscan, with noEspecificado for an empty list.
            if (usuario.getPara().size() == 0) {
                lblPara.setText(getResources().getString(R.string.noEspecificado));
            } else {
                for (int i = 0; i < usuario.getPara().size(); i++) {
                    if (i > 0) {
                        lblPara.setText(lblPara.getText() + ", ");
                    }
                    lblPara.setText(lblPara.getText() + usuario.getPara().get(i).getNombre());
                }
            }
            // Only an empty locality name falls back to noEspecificado.
            if (usuario.getLocalidad().getNombre().isEmpty()) {
                lblCiudad.setText(getResources().getString(R.string.noEspecificado));
            } else {
                lblCiudad.setText(usuario.getLocalidad().getNombre());
            }
            // Languages use the same comma join and empty-list fallback as the two lists above.
            if (usuario.getIdiomas().size() == 0) {
                lblIdiomas.setText(getResources().getString(R.string.noEspecificado));
            } else {
                for (int i = 0; i < usuario.getIdiomas().size(); i++) {
                    if (i > 0) {
                        lblIdiomas.setText(lblIdiomas.getText() + ", ");
                    }
                    lblIdiomas.setText(lblIdiomas.getText() + usuario.getIdiomas().get(i).getNombre());
                }
            }
            // An empty about-me leaves the label blank, as cleared above, rather than showing
            // noEspecificado.
            if (!usuario.getSobreMi().isEmpty()) {
                lblSobreMi.setText(usuario.getSobreMi());
            }
        }
    }
}
