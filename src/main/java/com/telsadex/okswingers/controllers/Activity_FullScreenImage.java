/*
 * Builds its ViewPager in code, with no layout file, and uses a PagerAdapter that creates one
 * ImageView per page when the pager asks for it. The adapter removes that view when the page
 * leaves the pager's kept range. Glide loads each URL into its view and falls back to the mdefault
 * drawable when loading fails.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telsadex.okswingers.Aplicacion;
import com.telsadex.okswingers.R;

import java.util.ArrayList;

/**
 * The photos of the "imagenes" extra (their URLs) full screen, one page each, swiping between
 * them, starting at the "posicion" extra.
 */
public class Activity_FullScreenImage extends Activity_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContext(this);

        final ArrayList<String> imagenes = getIntent().getStringArrayListExtra("imagenes");
        ViewPager viewPager = new ViewPager(this);
        // The pager needs an id to save and restore its current page across recreation.
        viewPager.setId(R.id.viewpager);
        viewPager.setBackgroundColor(getResources().getColor(R.color.black));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing "imagenes" extra yields zero pages instead of a crash.
                return imagenes == null ? 0 : imagenes.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, so the view is simply compared
                // with its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imagen = new ImageView(Activity_FullScreenImage.this);
                imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(Activity_FullScreenImage.this)
                        .load(imagenes.get(position))
                        .error(R.drawable.mdefault)
                        .into(imagen);
                container.addView(imagen);
                return imagen;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter because the pager can only move to a page its adapter has; a
        // position past the last page is clamped to the last one.
        viewPager.setCurrentItem(getIntent().getIntExtra("posicion", 0));
        setContentView(viewPager);
    }

    @Override
    public void setContext(Context context) {
        Aplicacion.getInstance().setCurrentContext(context);
    }
}
