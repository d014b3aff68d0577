package com.google.android.apps.uploader;

public final class R {

  public static final class string {
    public static final int account = 2131099665;
    public static final int account_error = 2131099673;
    public static final int album_title_hint = 2131099655;
    public static final int application_name = 2131099663;
    public static final int cancel = 2131099667;
    public static final int create = 2131099658;
    public static final int creating = 2131099659;
    public static final int creating_failed = 2131099660;
    public static final int destination_format = 2131099670;
    public static final int dialog_first_cleanup = 2131099703;
    public static final int dialog_first_cleanup_title = 2131099704;
    public static final int dialog_first_wifi = 2131099701;
    public static final int dialog_first_wifi_title = 2131099702;
    public static final int drop_box_name = 2131099662;
    public static final int enter_a_title = 2131099661;
    public static final int failed_bad_response = 2131099687;
    public static final int failed_network_error = 2131099688;
    public static final int failed_no_file = 2131099686;
    public static final int failed_server_auth = 2131099689;
    public static final int manager_cancel = 2131099693;
    public static final int manager_cleanup = 2131099690;
    public static final int manager_empty = 2131099697;
    public static final int manager_pause = 2131099691;
    public static final int manager_resume = 2131099692;
    public static final int manager_retry = 2131099694;
    public static final int manager_toast_canceled = 2131099695;
    public static final int manager_toast_not_canceled = 2131099696;
    public static final int new_album_label = 2131099654;
    public static final int notify_paused = 2131099700;
    public static final int notify_resolved = 2131099699;
    public static final int notify_uploads = 2131099698;
    public static final int picasa_album = 2131099650;
    public static final int picasa_app_name = 2131099648;
    public static final int picasa_caption = 2131099649;
    public static final int picasa_preview = 2131099651;
    public static final int picasa_toast_file_too_large = 2131099653;
    public static final int upload_failed_notfound = 2131099652;
    public static final int public_album = 2131099656;
    public static final int retry_in_1min = 2131099682;
    public static final int retry_in_2min = 2131099683;
    public static final int retry_in_5min = 2131099684;
    public static final int retry_no_data = 2131099685;
    public static final int settings_title = 2131099664;
    public static final int state_completed = 2131099680;
    public static final int state_failed = 2131099679;
    public static final int state_paused = 2131099681;
    public static final int state_queued = 2131099675;
    public static final int state_uploading = 2131099678;
    public static final int state_waiting_retry = 2131099676;
    public static final int state_waiting_wifi = 2131099677;
    public static final int toast_failed_auth = 2131099674;
    public static final int toast_file_error = 2131099672;
    public static final int toast_intent_error = 2131099671;
    public static final int unlisted_album = 2131099657;
    public static final int upload = 2131099666;
    public static final int uploading_for = 2131099669;
    public static final int uploading_to = 2131099668;
    public static final int yt_access = 2131099710;
    public static final int yt_app_name = 2131099706;
    public static final int yt_country_restricted = 2131099705;
    public static final int yt_default_description = 2131099715;
    public static final int yt_default_tag = 2131099716;
    public static final int yt_description = 2131099709;
    public static final int yt_private_access = 2131099712;
    public static final int yt_public_access = 2131099711;
    public static final int yt_tags = 2131099708;
    public static final int yt_terms = 2131099714;
    public static final int yt_terms_title = 2131099713;
    public static final int yt_title = 2131099707;
    public static final int yt_toast_file_too_large = 2131099717;
  }

  public static final class layout {
    public static final int manager_activity = 2130903040;
    public static final int picasa_new_album_activity = 2130903041;
    public static final int picasa_settings_activity = 2130903042;
    public static final int settings_activity = 2130903043;
    public static final int upload_list_item = 2130903044;
    public static final int youtube_settings_activity = 2130903045;
  }

  public static final class integer {
    public static final int picasa_max_file_size = 2131034112;
    public static final int yt_max_description_length = 2131034114;
    public static final int yt_max_file_size = 2131034118;
    public static final int yt_max_tag_length = 2131034117;
    public static final int yt_max_title_length = 2131034113;
    public static final int yt_max_total_tags_length = 2131034115;
    public static final int yt_min_tag_length = 2131034116;
  }

  public static final class id {
    public static final int accounts = 2131165198;
    public static final int cancel = 2131165200;
    public static final int destination = 2131165202;
    public static final int detail = 2131165205;
    public static final int empty = 2131165184;
    public static final int icon = 2131165195;
    public static final int name = 2131165201;
    public static final int percent = 2131165207;
    public static final int picasa_access = 2131165186;
    public static final int picasa_album_title = 2131165185;
    public static final int picasa_albums = 2131165193;
    public static final int picasa_cancel = 2131165190;
    public static final int picasa_caption_edit = 2131165192;
    public static final int picasa_caption_label = 2131165191;
    public static final int picasa_create = 2131165189;
    public static final int picasa_new_album = 2131165194;
    public static final int picasa_private_access = 2131165188;
    public static final int picasa_public_access = 2131165187;
    public static final int progress_bar = 2131165206;
    public static final int size = 2131165203;
    public static final int state = 2131165204;
    public static final int thumbnail = 2131165196;
    public static final int upload = 2131165199;
    public static final int upload_settings = 2131165197;
    public static final int yt_description = 2131165210;
    public static final int yt_private_access = 2131165212;
    public static final int yt_public_access = 2131165211;
    public static final int yt_tags = 2131165213;
    public static final int yt_terms = 2131165214;
    public static final int yt_title = 2131165209;
    public static final int yt_title_label = 2131165208;
  }

  public static final class drawable {
    public static final int ic_menu_cleanup = 2130837504;
    public static final int ic_menu_pause_all = 2130837505;
    public static final int ic_menu_resume_all = 2130837506;
    public static final int multi_border = 2130837507;
    public static final int picasa_main = 2130837508;
    public static final int stat_upload_warning = 2130837509;
    public static final int stat_uploads_finished = 2130837510;
    public static final int stat_uploads_paused = 2130837511;
    public static final int thumbnail_border = 2130837512;
    public static final int youtube_main = 2130837513;
  }

  public static final class color {
    public static final int shadow = 2130968576;
    public static final int title_background = 2130968577;
  }

  public static final class attr {}
}
