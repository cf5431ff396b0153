package com.telvinia.poapproval;

public final class R {

    /**
     * XML.
     */
    public static final class xml {

        /**
         * Config.
         */
        public static final int config = 0x7f0b0000;

        /**
         * Preferences.
         */
        public static final int preferences = 0x7f0b0001;
    }

    /**
     * Style.
     */
    public static final class style {

        /**
         * My Alert Dialog Style;.
         */
        public static final int MyAlertDialogStyle = 0x7f0a0000;
    }

    /**
     * String.
     */
    public static final class string {

        /**
         * Activity Name;.
         */
        public static final int activity_name = 0x7f090000;

        /**
         * App Name;.
         */
        public static final int app_name = 0x7f090001;

        /**
         * App Picker Name;.
         */
        public static final int app_picker_name = 0x7f090002;

        /**
         * Bookmark Name;.
         */
        public static final int bookmark_picker_name = 0x7f090003;

        /**
         * Button add calender;.
         */
        public static final int button_add_calendar = 0x7f090004;

        /**
         * Button add contact;.
         */
        public static final int button_add_contact = 0x7f090005;

        /**
         * Button back;.
         */
        public static final int button_back = 0x7f090006;

        /**
         * Button book search;.
         */
        public static final int button_book_search = 0x7f090007;

        /**
         * Button cancel;.
         */
        public static final int button_cancel = 0x7f090008;

        /**
         * Button custom product search;.
         */
        public static final int button_custom_product_search = 0x7f090009;

        /**
         * Button dial;.
         */
        public static final int button_dial = 0x7f09000a;

        /**
         * Button done;.
         */
        public static final int button_done = 0x7f09000b;

        /**
         * Button email;.
         */
        public static final int button_email = 0x7f09000c;

        /**
         * Button get directions;.
         */
        public static final int button_get_directions = 0x7f09000d;

        /**
         * Button google shopper;.
         */
        public static final int button_google_shopper = 0x7f09000e;

        /**
         * Button MMS;.
         */
        public static final int button_mms = 0x7f09000f;

        /**
         * Button OK;.
         */
        public static final int button_ok = 0x7f090010;

        /**
         * Button open browser;.
         */
        public static final int button_open_browser = 0x7f090011;

        /**
         * Button product search;.
         */
        public static final int button_product_search = 0x7f090012;

        /**
         * Button Search Book Contents;.
         */
        public static final int button_search_book_contents = 0x7f090013;

        /**
         * Button Share App;.
         */
        public static final int button_share_app = 0x7f090014;

        /**
         * Button Share ByBookMark;.
         */
        public static final int button_share_bookmark = 0x7f090015;

        /**
         * Button Share Email;.
         */
        public static final int button_share_by_email = 0x7f090016;

        /**
         * Button Share SMS;.
         */
        public static final int button_share_by_sms = 0x7f090017;

        /**
         * Button Share Clipboard;.
         */
        public static final int button_share_clipboard = 0x7f090018;

        /**
         * Button Share Contact;.
         */
        public static final int button_share_contact = 0x7f090019;

        /**
         * Button Show Map;.
         */
        public static final int button_show_map = 0x7f09001a;

        /**
         * Button SMS;.
         */
        public static final int button_sms = 0x7f09001b;

        /**
         * Button Web Search;.
         */
        public static final int button_web_search = 0x7f09001c;

        /**
         * Button Wifi;.
         */
        public static final int button_wifi = 0x7f09001d;

        /**
         * Contents Contact;.
         */
        public static final int contents_contact = 0x7f09001e;

        /**
         * Contents Email;.
         */
        public static final int contents_email = 0x7f09001f;

        /**
         * Contents Location;.
         */
        public static final int contents_location = 0x7f090020;

        /**
         * Contents Phone;.
         */
        public static final int contents_phone = 0x7f090021;

        /**
         * Contents SMS;.
         */
        public static final int contents_sms = 0x7f090022;

        /**
         * Contents Text;.
         */
        public static final int contents_text = 0x7f090023;

        /**
         * History Clear One Text;.
         */
        public static final int history_clear_one_history_text = 0x7f090024;

        /**
         * History Clear.
         */
        public static final int history_clear_text = 0x7f090025;

        /**
         * History Email.
         */
        public static final int history_email_title = 0x7f090026;

        /**
         * History Empty.
         */
        public static final int history_empty = 0x7f090027;

        /**
         * History Empty Detail.
         */
        public static final int history_empty_detail = 0x7f090028;

        /**
         * History Send.
         */
        public static final int history_send = 0x7f090029;

        /**
         * History Title.
         */
        public static final int history_title = 0x7f09002a;

        /**
         * Launcher Name.
         */
        public static final int launcher_name = 0x7f09002b;

        /**
         * Is open source.
         */

        public static final int library_android_database_sqlcipher_isOpenSource = 0x7f09002e;

        /**
         * Author.
         */

        public static final int library_android_database_sqlcipher_author = 0x7f09002c;

        /**
         * Author website.
         */

        public static final int library_android_database_sqlcipher_authorWebsite = 0x7f09002d;

        /**
         * Library website.
         */

        public static final int library_android_database_sqlcipher_libraryWebsite = 0x7f090032;

        /**
         * Library name.
         */

        public static final int library_android_database_sqlcipher_libraryName = 0x7f090030;

        /**
         * Library description.
         */

        public static final int library_android_database_sqlcipher_libraryDescription = 0x7f09002f;

        /**
         * License link.
         */
        public static final int library_android_database_sqlcipher_licenseLink = 0x7f090033;

        /**
         * Library version.
         */
        public static final int library_android_database_sqlcipher_libraryVersion = 0x7f090031;

        /**
         * Library Repository Link.
         */
        public static final int library_android_database_sqlcipher_repositoryLink = 0x7f090034;

        /**
         * Menu encode MECard.
         */

        public static final int menu_encode_mecard = 0x7f090035;

        /**
         * Menu encode VCard.
         */
        public static final int menu_encode_vcard = 0x7f090036;

        /**
         * Menu help.
         */
        public static final int menu_help = 0x7f090037;

        /**
         * Menu history.
         */
        public static final int menu_history = 0x7f090038;

        /**
         * Menu share.
         */
        public static final int menu_share = 0x7f090039;

        /**
         * MSG bulk mode scanned.
         */
        public static final int msg_bulk_mode_scanned = 0x7f09003a;

        /**
         * MSG camera framework bug.
         */
        public static final int msg_camera_framework_bug = 0x7f09003b;

        /**
         * MSG default format.
         */
        public static final int msg_default_format = 0x7f09003c;

        /**
         * MSG default meta.
         */
        public static final int msg_default_meta = 0x7f09003d;

        /**
         * mms subject default.
         */
        public static final int msg_default_mms_subject = 0x7f09003e;

        /**
         * MSG default status.
         */
        public static final int msg_default_status = 0x7f09003f;

        /**
         * MSG defualt time.
         */
        public static final int msg_default_time = 0x7f090040;

        /**
         * MSG default type.
         */
        public static final int msg_default_type = 0x7f090041;

        /**
         * MSG Encode contents failed.
         */
        public static final int msg_encode_contents_failed = 0x7f090042;

        /**
         * MSG google books.
         */
        public static final int msg_google_books = 0x7f090043;

        /**
         * MSG google product.
         */
        public static final int msg_google_product = 0x7f090044;

        /**
         * google shopper missing.
         */
        public static final int msg_google_shopper_missing = 0x7f090045;

        /**
         * install google shopper.
         */
        public static final int msg_install_google_shopper = 0x7f090046;

        /**
         * MSG intent failed.
         */
        public static final int msg_intent_failed = 0x7f090047;

        /**
         * MSG Redirect.
         */
        public static final int msg_redirect = 0x7f090048;

        /**
         * Book not searchable.
         */
        public static final int msg_sbc_book_not_searchable = 0x7f090049;

        /**
         * Search Book msg failed.
         */
        public static final int msg_sbc_failed = 0x7f09004a;

        /**
         * Searchbook, no page Returned.
         */
        public static final int msg_sbc_no_page_returned = 0x7f09004b;

        /**
         * Searchbook get page.
         */
        public static final int msg_sbc_page = 0x7f09004c;

        /**
         * Searchbook get results.
         */
        public static final int msg_sbc_results = 0x7f09004d;

        /**
         * Searchbook get searching book.
         */
        public static final int msg_sbc_searching_book = 0x7f09004e;

        /**
         * Searchbook snippet unavailable.
         */
        public static final int msg_sbc_snippet_unavailable = 0x7f09004f;

        /**
         * Search book unknown page.
         */
        public static final int msg_sbc_unknown_page = 0x7f090050;

        /**
         * Share Explanation.
         */
        public static final int msg_share_explanation = 0x7f090051;

        /**
         * Share subject line.
         */
        public static final int msg_share_subject_line = 0x7f090052;

        /**
         * Share Text.
         */
        public static final int msg_share_text = 0x7f090053;

        /**
         * Msg Sure.
         */
        public static final int msg_sure = 0x7f090054;

        /**
         * Msg Unmount USB.
         */
        public static final int msg_unmount_usb = 0x7f090055;

        /**
         * Preferences Actions Title.
         */
        public static final int preferences_actions_title = 0x7f090056;

        /**
         * Preferences Auto Focus Title.
         */
        public static final int preferences_auto_focus_title = 0x7f090057;

        /**
         * Preferences bulk mode summary.
         */
        public static final int preferences_bulk_mode_summary = 0x7f090058;

        /**
         * Preferences bulk mode title.
         */
        public static final int preferences_bulk_mode_title = 0x7f090059;

        /**
         * Preferences copy clipboard title.
         */
        public static final int preferences_copy_to_clipboard_title = 0x7f09005a;

        /**
         * Preferences custom product search summary.
         */
        public static final int preferences_custom_product_search_summary = 0x7f09005b;

        /**
         * Preferences custom product search Title.
         */
        public static final int preferences_custom_product_search_title = 0x7f09005c;

        /**
         * Preferences 1D Title.
         */
        public static final int preferences_decode_1D_title = 0x7f09005d;

        /**
         * Preferences Data Matrix Title.
         */
        public static final int preferences_decode_Data_Matrix_title = 0x7f09005e;

        /**
         * Preferences QR Title.
         */
        public static final int preferences_decode_QR_title = 0x7f09005f;

        /**
         * Preferences Device Bug Workarounds.
         */
        public static final int preferences_device_bug_workarounds_title = 0x7f090060;

        /**
         * Preferences Disable Focus Summary.
         */
        public static final int preferences_disable_continuous_focus_summary = 0x7f090061;

        /**
         * Preferences Disable Focus Title.
         */
        public static final int preferences_disable_continuous_focus_title = 0x7f090062;

        /**
         * Preferences Disable Expose Title.
         */
        public static final int preferences_disable_exposure_title = 0x7f090063;

        /**
         * Preferences Front Light Summary.
         */
        public static final int preferences_front_light_summary = 0x7f090064;

        /**
         * Preferences Front Light Title.
         */
        public static final int preferences_front_light_title = 0x7f090065;

        /**
         * Preferences General Title.
         */
        public static final int preferences_general_title = 0x7f090066;

        /**
         * Preferences XML Name.
         */
        public static final int preferences_name = 0x7f090067;

        /**
         * Preferences Play Beep Title.
         */
        public static final int preferences_play_beep_title = 0x7f090068;

        /**
         * Preferences Remember Duplicates Summary.
         */
        public static final int preferences_remember_duplicates_summary = 0x7f090069;

        /**
         * Preferences Remember Duplicates Title.
         */
        public static final int preferences_remember_duplicates_title = 0x7f09006a;

        /**
         * Preferences Result Title.
         */
        public static final int preferences_result_title = 0x7f09006b;

        /**
         * Preferences Scanning Title.
         */
        public static final int preferences_scanning_title = 0x7f09006c;

        /**
         * Preferences Search Country.
         */
        public static final int preferences_search_country = 0x7f09006d;

        /**
         * Preferences Supplimental Summary.
         */
        public static final int preferences_supplemental_summary = 0x7f09006e;

        /**
         * Preferences Supplemental Title.
         */
        public static final int preferences_supplemental_title = 0x7f09006f;

        /**
         * Preferences Try BSPlus.
         */
        public static final int preferences_try_bsplus = 0x7f090070;

        /**
         * Preferences Try BSPlus Summary.
         */
        public static final int preferences_try_bsplus_summary = 0x7f090071;

        /**
         * Preferences Vibrate Title.
         */
        public static final int preferences_vibrate_title = 0x7f090072;

        /**
         * Result Address Book.
         */
        public static final int result_address_book = 0x7f090073;

        /**
         * Result Calendar.
         */
        public static final int result_calendar = 0x7f090074;

        /**
         * Result Email Address.
         */
        public static final int result_email_address = 0x7f090075;

        /**
         * Result Geo.
         */
        public static final int result_geo = 0x7f090076;

        /**
         * Result ISBN.
         */
        public static final int result_isbn = 0x7f090077;

        /**
         * Result Product.
         */
        public static final int result_product = 0x7f090078;

        /**
         * Result SMS.
         */
        public static final int result_sms = 0x7f090079;

        /**
         * Result Telephone.
         */
        public static final int result_tel = 0x7f09007a;

        /**
         * Result Text.
         */
        public static final int result_text = 0x7f09007b;

        /**
         * Result URI.
         */
        public static final int result_uri = 0x7f09007c;

        /**
         * Result WIFI.
         */
        public static final int result_wifi = 0x7f09007d;

        /**
         * Searcbook Name.
         */
        public static final int sbc_name = 0x7f09007e;

        /**
         * Share Name.
         */
        public static final int share_name = 0x7f09007f;

        /**
         * WIFI Changing Network.
         */
        public static final int wifi_changing_network = 0x7f090080;

        /**
         * WIFI SSID Label.
         */
        public static final int wifi_ssid_label = 0x7f090081;

        /**
         * WIFI Type Label.
         */
        public static final int wifi_type_label = 0x7f090082;
    }



    /**
     * Raw.
     */
    public static final class raw {

        /**
         * beep.
         */
        public static final int beep = 0x7f080000;

    }

    /**
     * Menu.
     */
    public static final class menu {

        /**
         * capture.
         */
        public static final int capture = 0x7f070000;

        /**
         * encode.
         */
        public static final int encode = 0x7f070001;

        /**
         * history
         */
        public static final int history = 0x7f070002;

    }

    /**
     * Layout.
     */
    public static final class layout {

        /**
         * bookmark picker list item.
         */
        public static final int bookmark_picker_list_item = 0x7f060000;

        /**
         * capture.
         */
        public static final int capture = 0x7f060001;

        /**
         * Encode.
         */
        public static final int encode = 0x7f060002;

        /**
         * help.
         */
        public static final int help = 0x7f060003;

        /**
         * History list item.
         */
        public static final int history_list_item = 0x7f060004;

        /**
         * Search Book Contents.
         */
        public static final int search_book_contents = 0x7f060005;

        /**
         * Search Book Context header.
         */
        public static final int search_book_contents_header = 0x7f060006;

        /**
         * Search book contents list item.
         */
        public static final int search_book_contents_list_item = 0x7f060007;

        /**
         * Share.
         */
        public static final int share = 0x7f060008;
    }

    /**
     * Id.
     */
    public static final class id {

        /**
         * Back Button ID.
         */
        public static final int back_button = 0x7f050000;

        /**
         * Barcode Image View.
         */
        public static final int barcode_image_view = 0x7f050001;

        /**
         * Book Title.
         */
        public static final int bookmark_title = 0x7f050002;

        /**
         * Bookmark URL.
         */
        public static final int bookmark_url = 0x7f050003;

        /**
         * Contents Supplement Text.
         */
        public static final int contents_supplement_text_view = 0x7f050004;

        /**
         * Contents Text.
         */
        public static final int contents_text_view = 0x7f050005;

        /**
         * Decode.
         */
        public static final int decode = 0x7f050006;

        /**
         * Decode View Failure.
         */
        public static final int decode_failed = 0x7f050007;

        /**
         * Decode View Success.
         */
        public static final int decode_succeeded = 0x7f050008;

        /**
         * Done Button.
         */
        public static final int done_button = 0x7f050009;

        /**
         * Format Text.
         */
        public static final int format_text_view = 0x7f05000a;

        /**
         * Content of help.
         */
        public static final int help_contents = 0x7f05000b;

        /**
         * history detail.
         */
        public static final int history_detail = 0x7f05000c;

        /**
         * History Title.
         */
        public static final int history_title = 0x7f05000d;

        /**
         * Image view.
         */
        public static final int image_view = 0x7f05000e;

        /**
         * Lanch product query.
         */
        public static final int launch_product_query = 0x7f05000f;

        /**
         * History clear text.
         */
        public static final int menu_history_clear_text = 0x7f050010;
        /**
         * History Send.
         */
        public static final int menu_history_send = 0x7f050011;

        /**
         * History Meta TExt View.
         */
        public static final int meta_text_view = 0x7f050012;

        /**
         * History Meta Text View label.
         */
        public static final int meta_text_view_label = 0x7f050013;

        /**
         * Number of Pages in Book.
         */
        public static final int page_number_view = 0x7f050014;

        /**
         * Preview View.
         */
        public static final int preview_view = 0x7f050015;

        /**
         * Query Button.
         */
        public static final int query_button = 0x7f050016;

        /**
         * Text Query.
         */
        public static final int query_text_view = 0x7f050017;

        /**
         * Quit Id.
         */
        public static final int quit = 0x7f050018;

        /**
         * Restart Id.
         */
        public static final int restart_preview = 0x7f050019;

        /**
         * Result Button View.
         */
        public static final int result_button_view = 0x7f05001a;

        /**
         * Result List View.
         */
        public static final int result_list_view = 0x7f05001b;

        /**
         * Result View.
         */
        public static final int result_view = 0x7f05001c;

        /**
         * Return Scan Result.
         */
        public static final int return_scan_result = 0x7f05001d;

        /**
         * Share App Button ID.
         */
        public static final int share_app_button = 0x7f05001e;

        /**
         * Share Book Marks ID.
         */
        public static final int share_bookmark_button = 0x7f05001f;

        /**
         * Share Clip Board ID.
         */
        public static final int share_clipboard_button = 0x7f050020;

        /**
         * Share Contact ID.
         */
        public static final int share_contact_button = 0x7f050021;

        /**
         * Share Text View ID.
         */
        public static final int share_text_view = 0x7f050022;

        /**
         * Shopper Button.
         */
        public static final int shopper_button = 0x7f050023;

        /**
         * Snippet View ID.
         */
        public static final int snippet_view = 0x7f050024;

        /**
         * History Status View ID.
         */
        public static final int status_view = 0x7f050025;

        /**
         * History Time Text View ID.
         */
        public static final int time_text_view = 0x7f050026;

        /**
         * History Type Text View ID.
         */
        public static final int type_text_view = 0x7f050027;

        /**
         * View finder View ID.
         */
        public static final int viewfinder_view = 0x7f050028;
    }

    /**
     * Drawable.
     */
    public static final class drawable {

        /**
         * Action next item.
         */
        public static final int ic_action_next_item = 0x7f040000;

        /**
         * Action Previous Item.
         */
        public static final int ic_action_previous_item = 0x7f040001;

        /**
         * Action remove item.
         */
        public static final int ic_action_remove = 0x7f040002;

        /**
         * Icon Image.
         */
        public static final int icon = 0x7f040003;

        /**
         * Launcher icon.
         */
        public static final int launcher_icon = 0x7f040004;

        /**
         * Share via Barcode.
         */
        public static final int share_via_barcode = 0x7f040005;

        /**
         * Shoper Icon.
         */
        public static final int shopper_icon = 0x7f040006;

        /**
         * Splash.
         */
        public static final int splash = 0x7f040007;

    }

    /**
     * Dimension.
     */
    public static final class dimen {

        /**
         * Half Padding.
         */
        public static final int half_padding = 0x7f030000;

        /**
         * Standard Padding.
         */
        public static final int standard_padding = 0x7f030001;

    }

    /**
     * Color.
     */
    public static final class color {

        /**
         * Progress color.
         */
        public static final int af_progress = 0x7f020000;

        /**
         * Contents Text.
         */
        public static final int contents_text = 0x7f020001;

        /**
         * Encode View.
         */
        public static final int encode_view = 0x7f020002;

        /**
         * Possible Result Points.
         */
        public static final int possible_result_points = 0x7f020003;

        /**
         * Result Minor Text.
         */
        public static final int result_minor_text = 0x7f020004;

        /**
         * Result Point Color.
         */
        public static final int result_points = 0x7f020005;

        /**
         * Result Text.
         */
        public static final int result_text = 0x7f020006;

        /**
         * Result View.
         */
        public static final int result_view = 0x7f020007;

        /**
         * Status Text.
         */
        public static final int status_text = 0x7f020008;

        /**
         * Transparent Color.
         */
        public static final int transparent = 0x7f020009;

        /**
         * view finder Laser Light.
         */
        public static final int viewfinder_laser = 0x7f02000a;

        /**
         * View finder Mask.
         */
        public static final int viewfinder_mask = 0x7f02000b;
    }

    /**
     * Array.
     */
    public static final class array {

        /**
         * Country Codes.
         */
        public static final int country_codes = 0x7f010000;
    }
}
