/*
 * Lists the users returned by WS.obtenerBloqueados in a RecyclerView, with a pull-to-refresh
 * gesture and an empty-state layout for when the list has no entries. Tapping a row opens a
 * confirmation dialog, and accepting it calls desbloquear with that row's codigo. desbloquear
 * sends WS.bloquear and, once its result dialog is acknowledged, reloads the list through
 * obtenerBloqueados. Both requests answer through OnVolleyCompletionListener with a single Object
 * that is null, a VolleyError or the payload, and each callback branches on that.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;
import com.telsadex.okswingers.adapters.AdapterAmigo;
import com.telsadex.okswingers.interfaces.OnVolleyCompletionListener;
import com.telsadex.okswingers.models.Usuario;
import com.telsadex.okswingers.utils.Helper;
import com.telsadex.okswingers.ws.WS;

import java.util.ArrayList;

public class Activity_Lista_Bloqueados extends Activity_Base {

	/**
	 * Simple class name, used as the screen name and the view_item value in onResume's analytics
	 * calls.
	 */
	private final String TAG = Activity_Lista_Bloqueados.class.getSimpleName();
	private Toolbar toolbar;

	private RecyclerView lv;
	private LinearLayoutManager mLayoutManager;
	private SwipeRefreshLayout pullToRefresh;
	/**
	 * Shown instead of lv when the fetched list is empty; the two are toggled together, so after
	 * each successful load exactly one of them is visible.
	 */
	private RelativeLayout lyEmpty;

	/**
	 * Shared by the row click listener, which reads the tapped Usuario from it, and by the fetch
	 * callback, which replaces its data.
	 */
	private AdapterAmigo adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays,
		// including the recent-apps thumbnail.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_listado_bloqueados);

		// Called before initView because initView already starts the first request.
		setContext(this);

		initView();
	}

	private void initView() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.listaBloqueados));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lyEmpty = (RelativeLayout) findViewById(R.id.lyEmpty);
		lv = (RecyclerView) findViewById(R.id.lv);
		pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);

		mLayoutManager = new LinearLayoutManager(this);
		lv.setLayoutManager(mLayoutManager);
		lv.setHasFixedSize(true);

		pullToRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// The spinner started by the gesture is stopped inside the fetch callback, not
				// here.
				obtenerBloqueados();
			}
		});

		adapter = new AdapterAmigo();
		adapter.setOnItemClickListener(new AdapterAmigo.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {

				// The Usuario is captured when the row is tapped, so the positive button acts on
				// that object even if the list reloads while the dialog is open.
				Usuario usuario = adapter.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Lista_Bloqueados.this);
				builder.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
						.setMessage(getResources().getString(R.string.dialogoDesbloquear))
						.setNegativeButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						})
						.setPositiveButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								// The only path into desbloquear; cancelling closes the dialog
								// without sending a request.
								desbloquear(usuario.getCodigo());
							}
						});
				builder.create().show();
			}
		});
		lv.setAdapter(adapter);

		// First load; later loads come from the pull gesture and from the dialog shown after
		// desbloquear.
		obtenerBloqueados();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from another screen logs another view_item event and
		// screen view.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Activity_Lista_Bloqueados.this);
		Bundle bundle = new Bundle();
		bundle.putString("view_item", TAG);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		//GoogleAnalytics
		Tracker mTracker = Aplicacion.getInstance().getDefaultTracker();
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void desbloquear(final String codigo) {

		// The list is not changed locally here; it is only refetched after the user dismisses the
		// result dialog.
		WS.bloquear(Activity_Lista_Bloqueados.this, codigo, new OnVolleyCompletionListener() {
			@Override
			public void onVolleyComplete(Object result) {

				// A non-null result shows the confirmation, or the server error when the unblock
				// failed; otherwise nothing is shown and the list stays as it was.
				if (result != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Lista_Bloqueados.this);
					builder.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
							.setMessage(getResources().getString(result instanceof VolleyError ? R.string.error_servidor : R.string.desbloquearOK))
							.setPositiveButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Runs after both the success message and the server-error
									// message, so the list is refetched whatever the outcome.
									obtenerBloqueados();
								}
							});
					builder.create().show();
				}
			}
		});
	}

	private void obtenerBloqueados() {

		WS.obtenerBloqueados(Activity_Lista_Bloqueados.this, new OnVolleyCompletionListener() {
			@Override
			public void onVolleyComplete(Object result) {

				// Done first so the spinner stops for every outcome, including the error branches
				// that return early or show a dialog.
				if (pullToRefresh.isRefreshing())
					pullToRefresh.setRefreshing(false);

				if (result != null) {

					if (result instanceof VolleyError) {

						VolleyError volleyError = (VolleyError) result;
						// Built before the status checks; a status other than 401, 404 or 500
						// matches no case and leaves without showing any dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Lista_Bloqueados.this);
						// Errors without a server response (no connection, timeout) have no status code
						if (volleyError.networkResponse == null)
							return;
						switch (volleyError.networkResponse.statusCode) {
							case 401:
								builder.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
										.setMessage(getResources().getString(R.string.error_authKey))
										.setPositiveButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												// Ends the session, then relaunches the package's
												// launch activity; FLAG_ACTIVITY_CLEAR_TOP removes
												// activities above it if it is already in the task.
												Helper.cerrarSesion(Activity_Lista_Bloqueados.this);
												Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
												mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(mStartActivity);
											}
										})
										.setIcon(R.drawable.logo_redondo)
								;
								builder.create().show();
								break;
							case 404:
								builder.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
										.setMessage(getResources().getString(R.string.error_usuarioNoEncontrado))
										.setPositiveButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.aceptar), null)
										.setIcon(R.drawable.logo_redondo)
								;
								builder.create().show();
								break;

							case 500:
								builder.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
										.setMessage(getResources().getString(R.string.error_servidor))
										.setPositiveButton(Activity_Lista_Bloqueados.this.getResources().getString(R.string.aceptar), null)
										.setIcon(R.drawable.logo_redondo)
								;
								builder.create().show();
								break;
						}
					} else {

						// Unchecked cast: any non-null result that is not a VolleyError is treated
						// as the user list.
						ArrayList<Usuario> datos = (ArrayList<Usuario>)result;
						// For example, three users hide lyEmpty and show lv, while an empty list
						// does the reverse; the adapter is updated in both cases so stale rows
						// disappear.
						if (datos.size() > 0) {
							lyEmpty.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
						} else {
							lyEmpty.setVisibility(View.VISIBLE);
							lv.setVisibility(View.GONE);
						}
						adapter.setData(datos);
						adapter.notifyDataSetChanged();
					}
				} else {
					// A null result means the request ended with neither data nor a VolleyError;
					// only a message is shown, and the current rows stay in place.
					new AlertDialog.Builder(Activity_Lista_Bloqueados.this)
							.setTitle(Activity_Lista_Bloqueados.this.getResources().getString(R.string.informacion))
							.setMessage(getResources().getString(R.string.error_obtenerUsuariosBloqueados))
							.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
								}
							})
							.setIcon(R.drawable.logo_redondo)
							.show()
					;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow acts as back, and the result of super is still returned.
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setContext(Context context) {

		// Stores this activity as the application's current context; onCreate calls it before any
		// request starts.
		Aplicacion.getInstance().setCurrentContext(context);
	}
}
