/*
 * Groups fixed int ids by kind: ViewIds for views and LayoutIds for layouts, each a public static
 * final field in a nested final class. Fields initialised inline are compile-time constants that
 * the compiler copies into every class using them. The rest, such as the ad_, btn_, im_, tv_ and
 * view_ entries, are assigned in static blocks. Those are not constants: they are read at run time
 * once the nested class is initialised and cannot be used as switch case labels. Changing an
 * inline value needs every user recompiled; changing a static-block value does not.
 */
package com.zalroren.ids;

/**
 * Acts only as a holder: the class and its nested classes are final and declare no methods, so ids
 * are reached as ResourceIds.ViewIds.name or ResourceIds.LayoutIds.name.
 */
public final class ResourceIds {

  public final static class ViewIds {

    /**
     * An inline initializer like this makes the field a constant expression, so a switch elsewhere
     * may use it as a case label.
     */
    public final static int action0 = 2131558668;
    public final static int action_container = 2131558665;
    public final static int action_divider = 2131558672;
    public final static int action_image = 2131558666;
    public final static int action_text = 2131558667;
    public final static int actions = 2131558681;
    /**
     * This is a blank final with a static initializer: Java requires exactly one assignment before
     * ViewIds finishes initializing, and callers read the value at run time instead of inlining
     * it.
     */
    public final static int ad_advertiser;
    static {
      ad_advertiser = 2131558706;
    }
    public final static int ad_app_icon;
    static {
      ad_app_icon = 2131558704;
    }
    public final static int ad_body;
    static {
      ad_body = 2131558710;
    }
    public final static int ad_call_to_action;
    static {
      ad_call_to_action = 2131558712;
    }
    public final static int ad_choices_container;
    static {
      ad_choices_container = 2131558716;
    }
    public final static int ad_headline;
    static {
      ad_headline = 2131558705;
    }
    public final static int ad_media;
    static {
      ad_media = 2131558703;
    }
    public final static int ad_price;
    static {
      ad_price = 2131558708;
    }
    public final static int ad_stars;
    static {
      ad_stars = 2131558707;
    }
    public final static int ad_store;
    static {
      ad_store = 2131558709;
    }
    /**
     * async, blocking and forever sit between the static-block entries but are inline, so they
     * remain constants.
     */
    public final static int async = 2131558488;
    public final static int blocking = 2131558489;
    public final static int btn_content_action;
    static {
      btn_content_action = 2131558721;
    }
    public final static int cancel_action = 2131558669;
    public final static int chronometer = 2131558677;
    public final static int end_padder = 2131558683;
    /**
     * fl_content_action and the lv_ entries are inline, while btn_content_action, im_content_ad
     * and the tv_content_ entries use static blocks, so only the former are constants.
     */
    public final static int fl_content_action = 2131558711;
    public final static int forever = 2131558490;
    public final static int icon = 2131558515;
    public final static int icon_group = 2131558682;
    public final static int im_content_ad;
    static {
      im_content_ad = 2131558715;
    }
    public final static int im_content_logo;
    static {
      im_content_logo = 2131558717;
    }
    public final static int info = 2131558678;
    public final static int italic = 2131558491;
    public final static int item_touch_helper_previous_elevation = 2131558412;
    public final static int line1 = 2131558414;
    public final static int line3 = 2131558415;
    public final static int lv_ad_body = 2131558723;
    public final static int lv_ad_title = 2131558722;
    public final static int lv_content_ad = 2131558714;
    public final static int media_actions = 2131558671;
    public final static int normal = 2131558445;
    public final static int notification_background = 2131558680;
    public final static int notification_main_column = 2131558674;
    public final static int notification_main_column_container = 2131558673;
    public final static int right_icon = 2131558679;
    public final static int right_side = 2131558675;
    public final static int status_bar_latest_event_content = 2131558670;
    public final static int text = 2131558432;
    public final static int text2 = 2131558433;
    public final static int time = 2131558676;
    public final static int title = 2131558436;
    public final static int tv_ad_sponsored_label;
    static {
      tv_ad_sponsored_label = 2131558719;
    }
    public final static int tv_content_body;
    static {
      tv_content_body = 2131558720;
    }
    public final static int tv_content_headline;
    static {
      tv_content_headline = 2131558718;
    }
    /**
     * Static blocks run in textual order the first time ViewIds is initialized, each assigning
     * only its own field.
     */
    public final static int view_light;
    static {
      view_light = 2131558713;
    }
  }

  /**
   * LayoutIds follows the same split: the notification_ entries are inline constants, and the
   * view_ entries after them are set in static blocks.
   */
  public final static class LayoutIds {

    public final static int notification_action = 2130903097;
    public final static int notification_action_tombstone = 2130903098;
    public final static int notification_media_action = 2130903099;
    public final static int notification_media_cancel_action = 2130903100;
    public final static int notification_template_big_media = 2130903101;
    public final static int notification_template_big_media_custom = 2130903102;
    public final static int notification_template_big_media_narrow = 2130903103;
    public final static int notification_template_big_media_narrow_custom = 2130903104;
    public final static int notification_template_custom_big = 2130903105;
    public final static int notification_template_icon_group = 2130903106;
    public final static int notification_template_lines_media = 2130903107;
    public final static int notification_template_media = 2130903108;
    public final static int notification_template_media_custom = 2130903109;
    public final static int notification_template_part_chronometer = 2130903110;
    public final static int notification_template_part_time = 2130903111;
    /**
     * Reading a static-block field such as this one triggers initialization of LayoutIds, whereas
     * reading an inline constant does not, since its value was already copied at compile time.
     */
    public final static int view_admob_ad_unified;
    static {
      view_admob_ad_unified = 2130903120;
    }
    public final static int view_admob_ad_unified_big;
    static {
      view_admob_ad_unified_big = 2130903121;
    }
    public final static int view_fb_ad_larget;
    static {
      view_fb_ad_larget = 2130903122;
    }
    public final static int view_fb_ad_light_big;
    static {
      view_fb_ad_light_big = 2130903123;
    }
    public final static int view_fb_ad_light_middle;
    static {
      view_fb_ad_light_middle = 2130903124;
    }
    public final static int view_fb_ad_middle;
    static {
      // Adding an entry in this style needs both the blank declaration and a static block that
      // assigns it, or the class fails to compile.
      view_fb_ad_middle = 2130903125;
    }
  }
}
