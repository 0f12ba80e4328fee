package com.welrotec.silo.signingapp.demo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060037;

    public static int colorPrimaryDark = 0x7f060038;

    public static int iconBackground = 0x7f06007c;

    public static int splashscreen_background = 0x7f060268;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0800e3;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0800e4;

    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0800e5;

    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0800e6;

    public static int rn_edit_text_material = 0x7f0800f5;

    public static int splashscreen = 0x7f0800f6;

    public static int splashscreen_image = 0x7f0800f7;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0034;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_ttripplebold = 0x7f0f0000;

    public static int assets_fonts_ttrippleextrabold = 0x7f0f0001;

    public static int assets_fonts_ttripplelight = 0x7f0f0002;

    public static int assets_fonts_ttripplemedium = 0x7f0f0003;

    public static int assets_fonts_ttrippleregular = 0x7f0f0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001f;

    public static int default_web_client_id = 0x7f100061;

    public static int expo_runtime_version = 0x7f100068;

    public static int expo_splash_screen_resize_mode = 0x7f100069;

    public static int expo_splash_screen_status_bar_translucent = 0x7f10006a;

    public static int firebase_database_url = 0x7f10007e;

    public static int gcm_defaultSenderId = 0x7f10007f;

    public static int google_api_key = 0x7f100083;

    public static int google_app_id = 0x7f100084;

    public static int google_crash_reporting_api_key = 0x7f100085;

    public static int google_storage_bucket = 0x7f100086;

    public static int project_id = 0x7f1000df;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000a;

    public static int ResetEditText = 0x7f110139;

    public static int Theme_App_SplashScreen = 0x7f110208;
  }
}
