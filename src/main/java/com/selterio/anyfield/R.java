package com.selterio.anyfield;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int anyfield_logo = 2130968576;

    public static int ic_collection_back = 2130968577;

    public static int ic_collection_close = 2130968578;

    public static int ic_collection_delete = 2130968579;

    public static int ic_collection_menu = 2130968580;

    public static int ic_collection_phone = 2130968581;

    public static int ic_collection_scan = 2130968582;

    public static int ic_expand_more = 2130968583;
  }

  public static final class string {
    private string() {}

    public static int collection_photo_count_compact = 2131296257;

    public static int collection_quantity_value = 2131296258;

    public static int collection_record_list_empty = 2131296259;

    public static int collection_record_list_title = 2131296260;

    public static int collection_record_photo_total = 2131296261;

    public static int collection_record_title = 2131296262;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131361792;

    public static int PrivacyGateTheme = 2131361793;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int collection_camera_paths = 2131492865;

    public static int data_extraction_rules = 2131492866;
  }
}
