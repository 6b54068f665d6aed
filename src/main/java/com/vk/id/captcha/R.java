package com.vk.id.captcha;

public final class R {
  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static int fade_in = 2130771996;

    public static int fade_out = 2130771997;
  }

  public static final class color {
    private color() {
    }

    public static int vk_background_accent = 2131035080;

    public static int vk_background_modal = 2131035081;

    public static int vk_background_tint = 2131035082;

    public static int vk_text_contrast = 2131035083;

    public static int vk_text_primary = 2131035084;

    public static int vk_text_subhead = 2131035085;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int antenna = 2131165309;

    public static int logo_vkid = 2131165375;

    public static int vk_button_bg = 2131165474;

    public static int vk_captcha_dialog_bg = 2131165475;

    public static int vk_captcha_dialog_bg_inset = 2131165476;

    public static int vk_captcha_progress_bar = 2131165477;
  }

  public static final class id {
    private id() {
    }

    public static int antenna = 2131230803;

    public static int error_description = 2131230915;

    public static int error_title = 2131230916;

    public static int progress_bar = 2131231110;

    public static int retry_btn = 2131231119;

    public static int vkid_logo = 2131231263;

    public static int webview = 2131231264;
  }

  public static final class layout {
    private layout() {
    }

    public static int vk_captcha_activity = 2131427461;

    public static int vk_captcha_fragment = 2131427462;

    public static int vkcaptcha_activity = 2131427463;
  }

  public static final class string {
    private string() {
    }

    public static int vk_loading_error = 2131755299;

    public static int vk_loading_error_description = 2131755300;

    public static int vk_retry = 2131755301;
  }

  public static final class style {
    private style() {
    }

    public static int VKCaptchaTheme = 2131821410;
  }
}
