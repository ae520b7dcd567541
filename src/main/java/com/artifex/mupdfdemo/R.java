package com.artifex.mupdfdemo;

public final class R {
    public static final class animator {
        public static final int info = 2131034112;
    }
    public static final class color {
        public static final int busy_indicator = 2131099661;
        public static final int button_normal = 2131099662;
        public static final int button_pressed = 2131099663;
        public static final int canvas = 2131099658;
        public static final int page_indicator = 2131099660;
        public static final int seek_progress = 2131099670;
        public static final int seek_thumb = 2131099669;
        public static final int text_border_focused = 2131099668;
        public static final int text_border_normal = 2131099666;
        public static final int text_border_pressed = 2131099667;
        public static final int text_normal = 2131099664;
        public static final int text_pressed = 2131099665;
        public static final int toolbar = 2131099659;
    }
    public static final class drawable {
        public static final int busy = 2130837618;
        public static final int button = 2130837619;
        public static final int darkdenim3 = 2130837687;
        public static final int ic_arrow_left = 2130837735;
        public static final int ic_arrow_right = 2130837736;
        public static final int ic_arrow_up = 2130837737;
        public static final int ic_cancel = 2130837738;
        public static final int ic_clipboard = 2130837739;
        public static final int ic_dir = 2130837740;
        public static final int ic_doc = 2130837741;
        public static final int ic_link = 2130837743;
        public static final int ic_list = 2130837744;
        public static final int ic_magnifying_glass = 2130837745;
        public static final int ic_reflow = 2130837750;
        public static final int ic_select = 2130837751;
        public static final int ic_strike = 2130837752;
        public static final int ic_updir = 2130837753;
        public static final int icon = 2130837754;
        public static final int page_num = 2130837791;
        public static final int search = 2130837794;
        public static final int seek_progress = 2130837832;
        public static final int seek_thumb = 2130837833;
        public static final int tiled_background = 2130837858;
    }
    public static final class id {
        public static final int cancel = 2131165433;
        public static final int cancelSelectButton = 2131165438;
        public static final int copySelectButton = 2131165440;
        public static final int docNameText = 2131165426;
        public static final int icon = 2131165264;
        public static final int info = 2131165444;
        public static final int linkButton = 2131165427;
        public static final int lowerButtons = 2131165441;
        public static final int name = 2131165556;
        public static final int outlineButton = 2131165429;
        public static final int page = 2131165543;
        public static final int pageNumber = 2131165443;
        public static final int pageSlider = 2131165442;
        public static final int reflowButton = 2131165430;
        public static final int searchBack = 2131165435;
        public static final int searchButton = 2131165431;
        public static final int searchForward = 2131165436;
        public static final int searchText = 2131165434;
        public static final int selectButton = 2131165428;
        public static final int strikeOutButton = 2131165439;
        public static final int switcher = 2131165424;
        public static final int title = 2131165265;
        public static final int topBar = 2131165425;
        public static final int topBar2 = 2131165432;
        public static final int topBar3 = 2131165437;
    }
    public static final class layout {
        public static final int buttons = 2130903085;
        public static final int main = 2130903111;
        public static final int outline_entry = 2130903114;
        public static final int picker_entry = 2130903117;
        public static final int textentry = 2130903135;
    }
    public static final class string {
        public static final int app_name = 2131230747;
        public static final int cancel = 2131230753;
        public static final int content_failure = 2131230752;
        public static final int copy = 2131230766;
        public static final int enter_password = 2131230759;
        public static final int link_control = 2131230762;
        public static final int no_further_occurences_found = 2131230763;
        public static final int no_media_hint = 2131230750;
        public static final int no_media_warning = 2131230749;
        public static final int open_failed = 2131230751;
        public static final int outline_title = 2131230758;
        public static final int picker_title = 2131230757;
        public static final int search = 2131230765;
        public static final int search_backwards = 2131230754;
        public static final int search_document = 2131230756;
        public static final int search_forwards = 2131230755;
        public static final int searching_ = 2131230761;
        public static final int select = 2131230764;
        public static final int strike_out = 2131230767;
        public static final int text_not_found = 2131230760;
        public static final int version = 2131230748;
    }
}
