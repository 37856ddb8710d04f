package com.android.volley;

public final class R
{
  public static final class color
  {
    public static final int photo_crop_dim_color = 2131624074;
    public static final int photo_crop_highlight_color = 2131624075;
    public static final int solid_black = 2131624101;
  }
  
  public static final class dimen
  {
    public static final int photo_crop_stroke_width = 2131362027;
    public static final int photo_crop_width = 2131362028;
    public static final int photo_preview_size = 2131362029;
  }
  
  public static final class string
  {
    public static final int auth_failed = 2131296597;
    public static final int generic_error = 2131296611;
    public static final int generic_server_down = 2131296612;
    public static final int generic_server_timeout = 2131296613;
    public static final int no_internet = 2131296618;
    public static final int no_network_connection = 2131296619;
    public static final int parsing_failed = 2131296620;
  }
}
