/*
 * Scales a bitmap without filtering. Either target dimension may be 0, in which case it is
 * computed from the other dimension using the source aspect ratio.
 */
package com.telsadex.okswingers.utils;

import android.graphics.Bitmap;

public class BitmapResizer {

    public static Bitmap resize(Bitmap bmp, int nuevoAncho, int nuevoAlto){

        // A dimension of 0 is derived from the other one, keeping the aspect ratio
        if(nuevoAncho > 0 && nuevoAlto > 0){
            bmp = Bitmap.createScaledBitmap(bmp, nuevoAncho, nuevoAlto, false);
        }else if(nuevoAncho == 0){
            // Integer division truncates, so a height of 200 on a 640x480 source gives a width of
            // 200*640/480 = 266.
            nuevoAncho = nuevoAlto * bmp.getWidth() / bmp.getHeight();
            bmp = Bitmap.createScaledBitmap(bmp, nuevoAncho, nuevoAlto, false);
        }else if(nuevoAlto == 0){
            nuevoAlto = nuevoAncho * bmp.getHeight() / bmp.getWidth();
            bmp = Bitmap.createScaledBitmap(bmp, nuevoAncho, nuevoAlto, false);
        }

        return bmp;
    }
}
