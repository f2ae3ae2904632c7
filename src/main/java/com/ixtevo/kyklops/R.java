package com.ixtevo.kyklops;

public final class R {
  private R() {}

  public static final class color {
    public static int bar_scrim = 2131034294;

    public static int bg_dark = 2131034295;

    public static int black = 2131034296;

    public static int blue_accent = 2131034297;

    public static int blue_primary = 2131034298;

    public static int rec_idle = 2131034996;

    public static int rec_on = 2131034997;

    public static int surface_dark = 2131035004;

    public static int text_secondary = 2131035011;

    public static int white = 2131035014;

    private color() {}
  }

  public static final class drawable {
    public static int dot_indicator = 2131165319;

    public static int ic_launcher_background = 2131165330;

    public static int ic_launcher_fg = 2131165331;

    public static int ic_launcher_foreground = 2131165332;

    public static int ic_photo = 2131165340;

    public static int ic_resolution = 2131165341;

    public static int ic_rotation = 2131165342;

    public static int ic_settings = 2131165344;

    public static int ic_video = 2131165345;

    private drawable() {}
  }

  public static final class id {
    public static int btnLicenses = 2131230823;

    public static int btnOpenPhotos = 2131230824;

    public static int btnOpenVideos = 2131230825;

    public static int btnReport = 2131230826;

    public static int cellPhoto = 2131230833;

    public static int cellResolution = 2131230834;

    public static int cellRotation = 2131230835;

    public static int cellSettings = 2131230836;

    public static int cellVideo = 2131230837;

    public static int controlBar = 2131230864;

    public static int fragment_container = 2131230933;

    public static int hintTv = 2131230948;

    public static int labelVideo = 2131230969;

    public static int previewView = 2131231095;

    public static int recBar = 2131231100;

    public static int recDot = 2131231101;

    public static int recText = 2131231102;

    public static int recTimer = 2131231103;

    public static int resText = 2131231106;

    public static int spLanguage = 2131231152;

    public static int tvChangelog = 2131231225;

    public static int tvCredits = 2131231226;

    public static int tvEmail = 2131231227;

    public static int tvReleaseNotes = 2131231228;

    public static int tvVersion = 2131231229;

    public static int tvWebsite = 2131231230;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_settings = 2131427357;

    public static int fragment_camera = 2131427375;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int about_credits = 2131689499;

    public static int about_version = 2131689500;

    public static int app_name = 2131689502;

    public static int btn_open_photos = 2131689510;

    public static int btn_open_videos = 2131689511;

    public static int btn_photo = 2131689512;

    public static int btn_resolution = 2131689513;

    public static int btn_rotation = 2131689514;

    public static int btn_settings = 2131689515;

    public static int btn_video = 2131689516;

    public static int btn_video_stop = 2131689517;

    public static int dialog_resolution_title = 2131689530;

    public static int hint_connect = 2131689541;

    public static int lang_en = 2131689544;

    public static int lang_es = 2131689545;

    public static int lang_fr = 2131689546;

    public static int lang_ja = 2131689547;

    public static int lang_system = 2131689548;

    public static int lang_zh = 2131689549;

    public static int licenses_intro = 2131689550;

    public static int older_versions = 2131689652;

    public static int rec_label = 2131689667;

    public static int release_notes = 2131689669;

    public static int report_button = 2131689670;

    public static int report_failed = 2131689671;

    public static int report_intro = 2131689672;

    public static int report_send = 2131689673;

    public static int report_sent = 2131689674;

    public static int settings_about = 2131689680;

    public static int settings_contact = 2131689681;

    public static int settings_folders = 2131689682;

    public static int settings_language = 2131689683;

    public static int settings_licenses = 2131689684;

    public static int settings_reset = 2131689685;

    public static int settings_resolution_none = 2131689686;

    public static int settings_resolution_reset_done = 2131689687;

    public static int settings_resolution_title = 2131689688;

    public static int settings_title = 2131689689;

    public static int status_ready = 2131689693;

    public static int toast_camera_not_connected = 2131689694;

    public static int toast_connect_first = 2131689695;

    public static int toast_permissions_required = 2131689696;

    public static int toast_photo_error = 2131689697;

    public static int toast_photo_saved = 2131689698;

    public static int toast_rotation = 2131689699;

    public static int toast_video_error = 2131689700;

    public static int toast_video_saved = 2131689701;

    public static int update_available_msg = 2131689702;

    public static int update_available_title = 2131689703;

    public static int update_download = 2131689704;

    public static int update_later = 2131689705;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Kyklops = 2131755097;

    public static int CameraBarCell = 2131755296;

    public static int CameraBarLabel = 2131755297;

    public static int SettingsDivider = 2131755352;

    public static int SettingsHeader = 2131755353;

    public static int SettingsRadio = 2131755354;

    public static int Theme_Kyklops = 2131755570;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int device_filter = 2131886082;

    private xml() {}
  }
}
