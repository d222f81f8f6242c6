/*
 * Holds Android resource ID numbers as int fields, with one nested class for each kind of
 * resource: colors, drawables, dimensions, view IDs, strings, layouts and arrays. No method
 * computes anything. Each nested class declares blank final fields and fills them in its own
 * static initializer, which runs the first time any of its fields is read. The fields get no value
 * at declaration, so they are not compile-time constants: callers read them at run time, and the
 * numbers are never copied into a caller's compiled code. Lookups through
 * android.content.res.Resources return the intended item only while these numbers match the IDs of
 * the packaged resources.
 */
package net.torlelix.res;

// Android resource identifiers, grouped by resource type.
public final class ResourceIds {
    /**
     * Every value in ColorRes lies in 0x7F070000..0x7F07FFFF, so none can equal a value from
     * another nested class here, whose upper halves are 0x7F02 to 0x7F06 and 0x7F08. The fields
     * hold IDs, not ARGB colors: passing one straight to a method that expects a color int would
     * paint some arbitrary colour. Resolve it first through Resources, for example with getColor.
     * The 31 fields hold 31 distinct entry numbers between 14 and 108.
     */
    public static final class ColorRes {
        /**
         * The four fields ending in _text_color (actionbar_fitting_mode, avatar_setting_mode_menu,
         * body_size_setting_mode_menu, bottom_two_button) hold consecutive entries 105..108, that
         * is 0x7F070069..0x7F07006C. These are the highest entries in ColorRes.
         */
        public static final int actionbar_fitting_mode_text_color;
        public static final int avatar_setting_mode_menu_text_color;
        public static final int body_size_setting_mode_menu_text_color;
        public static final int bottom_two_button_text_color;
        /**
         * Worked example: the value 2131165198 minus the class base 2131165184 (0x7F070000) gives
         * entry 14, which is 0x0E, so the ID is 0x7F07000E. This is the lowest entry in ColorRes;
         * color_tab_bg, two lines below, is entry 31.
         */
        public static final int color_actionbar_bg;
        /**
         * The three avatar_setting colors form the block of entries 15..17. They are assigned in
         * the order 15, 17, 16, which is harmless, because each field is written once and no field
         * reads another.
         */
        public static final int color_avatar_setting_bg_opacity_60;
        public static final int color_avatar_setting_divider;
        public static final int color_avatar_setting_nor_bg_opacity_95;
        /**
         * color_black is entry 18, color_black_opacity_40 is 19 and color_black_opacity_90 is 21.
         * The number in a name is not part of the ID and is not an alpha value that can be read
         * from it; the opacity lives in the resource itself.
         */
        public static final int color_black;
        public static final int color_black_opacity_40;
        public static final int color_black_opacity_90;
        public static final int color_button_divider;
        public static final int color_fitting_mode_radio_sel;
        public static final int color_menu_contents;
        public static final int color_menu_divider;
        /**
         * color_selected_text is entry 30 and color_tab_bg is entry 31. color_button_divider,
         * declared just above, is entry 22.
         */
        public static final int color_selected_text;
        public static final int color_tab_bg;
        /**
         * color_white is entry 32. color_white_opacity_40, _60 and _65 follow as 33, 34 and 35, so
         * the four white variants occupy the contiguous range 32..35.
         */
        public static final int color_white;
        public static final int color_white_opacity_40;
        public static final int color_white_opacity_60;
        public static final int color_white_opacity_65;
        /**
         * The four dialog_ colors are entries 40..43 (0x7F070028..0x7F07002B). The pressed button
         * background sits right after the normal one, at 41 against 40.
         */
        public static final int dialog_btn_background_normal;
        public static final int dialog_btn_background_pressed;
        public static final int dialog_divider;
        public static final int dialog_text_color;
        /**
         * The need_to_take_face_pic button colors are entries 71..74. In each pair the _pre field
         * is the _nor field plus one: cancel 71/72 and ok 73/74. The offline_mode pair that
         * follows continues with 75 and 76.
         */
        public static final int need_to_take_face_pic_cancel_btn_nor;
        public static final int need_to_take_face_pic_cancel_btn_pre;
        public static final int need_to_take_face_pic_ok_btn_nor;
        public static final int need_to_take_face_pic_ok_btn_pre;
        public static final int offline_mode_background_color;
        public static final int offline_mode_text_color;

        static {
            // The assignments do not follow declaration order. That is allowed, because the
            // compiler checks definite assignment per field and no line here reads another field.
            // A new color needs both a declaration above and one assignment here, or the class
            // will not compile.
            color_actionbar_bg = 2131165198;
            color_tab_bg = 2131165215;
            color_white = 2131165216;
            color_black = 2131165202;
            color_avatar_setting_bg_opacity_60 = 2131165199;
            color_avatar_setting_nor_bg_opacity_95 = 2131165201;
            color_avatar_setting_divider = 2131165200;
            color_menu_contents = 2131165211;
            color_menu_divider = 2131165212;
            color_black_opacity_40 = 2131165203;
            color_white_opacity_40 = 2131165217;
            color_white_opacity_60 = 2131165218;
            color_black_opacity_90 = 2131165205;
            color_fitting_mode_radio_sel = 2131165210;
            color_white_opacity_65 = 2131165219;
            dialog_btn_background_normal = 2131165224;
            dialog_btn_background_pressed = 2131165225;
            dialog_divider = 2131165226;
            dialog_text_color = 2131165227;
            color_button_divider = 2131165206;
            color_selected_text = 2131165214;
            // From here to the end of the block the values are 105..108 and 71..76, after the
            // 14..43 range above, so the IDs are not sorted by value across the block either.
            actionbar_fitting_mode_text_color = 2131165289;
            avatar_setting_mode_menu_text_color = 2131165290;
            body_size_setting_mode_menu_text_color = 2131165291;
            bottom_two_button_text_color = 2131165292;
            need_to_take_face_pic_cancel_btn_nor = 2131165255;
            need_to_take_face_pic_cancel_btn_pre = 2131165256;
            need_to_take_face_pic_ok_btn_nor = 2131165257;
            need_to_take_face_pic_ok_btn_pre = 2131165258;
            offline_mode_background_color = 2131165259;
            offline_mode_text_color = 2131165260;
        }
    }

    /**
     * Every value in DrawableRes lies in 0x7F020000..0x7F02FFFF, with entries from 7 to 191 across
     * 86 fields and no repeated value. As with the other classes, a field holds only the ID. The
     * image or state list it names is loaded through Resources or Context, for example
     * getDrawable.
     */
    public static final class DrawableRes {
        /**
         * actionbar_radio_btn_bg, at entry 7 (0x7F020007), is the lowest entry in this class.
         * avatar_setting_menu_seekbar_progress and _thumb follow as 14 and 15, and the three
         * body_size_ drawables are 18, 19 and 20.
         */
        public static final int actionbar_radio_btn_bg;
        public static final int avatar_setting_menu_seekbar_progress;
        public static final int avatar_setting_menu_seekbar_thumb;
        public static final int body_size_back_to_easy_setting_btn;
        public static final int body_size_go_to_detailed_setting_btn;
        public static final int body_size_setting_menu_bg;
        /**
         * Each _nor/_pre pair in this class keeps _pre equal to _nor plus one. Worked example:
         * btn_add_clothes_nor is 2130837530 − 2130837504 = 26 and btn_add_clothes_pre is 27. The
         * same holds for adv_setting 30/31, back 37/38, reset 62/63, stop 72/73 and the rest.
         */
        public static final int btn_add_clothes_nor;
        public static final int btn_add_clothes_pre;
        public static final int btn_adv_setting_nor;
        public static final int btn_adv_setting_pre;
        public static final int btn_all_clothes_off_nor;
        public static final int btn_all_clothes_off_pre;
        public static final int btn_avt_set_nor;
        public static final int btn_avt_set_pre;
        public static final int btn_back_nor;
        public static final int btn_back_pre;
        public static final int btn_bs_back_nor;
        public static final int btn_bs_back_pre;
        public static final int btn_d_avt_change_nor;
        public static final int btn_d_avt_change_pre;
        public static final int btn_dialog_background;
        public static final int btn_face_camera_nor;
        public static final int btn_face_camera_pre;
        public static final int btn_reset_nor;
        public static final int btn_reset_pre;
        /**
         * The three btn_sel_buy states are consecutive: dim 65, nor 66 and pre 67, which is
         * 0x7F020041..0x7F020043.
         */
        public static final int btn_sel_buy_dim;
        public static final int btn_sel_buy_nor;
        public static final int btn_sel_buy_pre;
        /**
         * btn_size_control is entry 70. It is not part of a _nor/_pre pair.
         */
        public static final int btn_size_control;
        public static final int btn_stop_nor;
        public static final int btn_stop_pre;
        public static final int btn_t_delete_nor;
        public static final int btn_t_delete_pre;
        public static final int btn_t_download_nor;
        public static final int btn_t_download_pre;
        public static final int btn_video_setting_nor;
        public static final int btn_video_setting_pre;
        /**
         * change_face_camera_btn is entry 89. The seven clothes_item_ drawables that follow run
         * from 90 to 96 in the same alphabetical order as their declarations: add, buy,
         * cancel_download, delete, download, progressbar, selection_bg.
         */
        public static final int change_face_camera_btn;
        public static final int clothes_item_add_btn;
        public static final int clothes_item_buy_btn;
        public static final int clothes_item_cancel_download_btn;
        public static final int clothes_item_delete_btn;
        public static final int clothes_item_download_btn;
        public static final int clothes_item_progressbar;
        public static final int clothes_item_selection_bg;
        /**
         * contorl_seekbar_ani/_nor (entries 98 and 99) and control_seekbar_ani/_nor (entries 102
         * and 103) are four separate fields with four different IDs. Swapping one spelling for the
         * other in a caller selects a different drawable.
         */
        public static final int contorl_seekbar_ani;
        public static final int contorl_seekbar_nor;
        public static final int control_pointer_nor;
        public static final int control_pointer_pre;
        public static final int control_seekbar_ani;
        public static final int control_seekbar_nor;
        /**
         * custom_progress is entry 104. The f_btn_ pairs below are 119/120 for back and 121/122
         * for change, again with _pre one above _nor.
         */
        public static final int custom_progress;
        public static final int f_btn_back_nor;
        public static final int f_btn_back_pre;
        public static final int f_btn_change_nor;
        public static final int f_btn_change_pre;
        /**
         * figure_bg is entry 136, and fitting_actionbar_back_btn and fitting_actionbar_option_btn
         * are 137 and 138. The fitting_room_bg series right after them continues at 139 with no
         * gap.
         */
        public static final int figure_bg;
        public static final int fitting_actionbar_back_btn;
        public static final int fitting_actionbar_option_btn;
        public static final int fitting_room_bg;
        public static final int fitting_room_bg_1;
        public static final int fitting_room_bg_2;
        public static final int fitting_room_bg_3;
        public static final int fitting_room_bg_4;
        public static final int fitting_room_bg_5;
        /**
         * The ic_ drawables span 146..158: fit_default 146, man_nor/sel 149/150, point 152,
         * qr_guide_box 153, refresh 154, selected 156, and woman_nor/sel 157/158.
         */
        public static final int ic_fit_default;
        public static final int ic_man_nor;
        public static final int ic_man_sel;
        public static final int ic_point;
        public static final int ic_qr_guide_box;
        public static final int ic_refresh;
        public static final int ic_selected;
        public static final int ic_woman_nor;
        public static final int ic_woman_sel;
        /**
         * The two need_to_take_face_pic backgrounds are entries 173 and 174. radio_btn and
         * radio_btn_bg are 178 and 179.
         */
        public static final int need_to_take_face_pic_cancel_btn_bg;
        public static final int need_to_take_face_pic_ok_btn_bg;
        public static final int radio_btn;
        public static final int radio_btn_bg;
        /**
         * The four right_top_ buttons hold consecutive entries 180..183 (0x7F0200B4..0x7F0200B7).
         * selected_category_item_bg, declared after them, is 187.
         */
        public static final int right_top_avatar_list_btn;
        public static final int right_top_avatar_setting_btn;
        public static final int right_top_reset_btn;
        public static final int right_top_video_setting_btn;
        public static final int selected_category_item_bg;
        /**
         * t_download_bar_ani is 189 and t_download_bar_nor is 190. take_off_all_clothes_btn, at
         * 191 (0x7F0200BF), is the highest entry in DrawableRes.
         */
        public static final int t_download_bar_ani;
        public static final int t_download_bar_nor;
        public static final int take_off_all_clothes_btn;

        static {
            // Worked example: 2130837643 − 2130837504 = 139 = 0x8B, so fitting_room_bg is
            // 0x7F02008B. bg_1 to bg_5 follow as 140..144, so fitting_room_bg + N equals
            // fitting_room_bg_N for N from 1 to 5. That holds only while these six values stay
            // consecutive.
            fitting_room_bg = 2130837643;
            fitting_room_bg_1 = 2130837644;
            fitting_room_bg_2 = 2130837645;
            fitting_room_bg_3 = 2130837646;
            fitting_room_bg_4 = 2130837647;
            fitting_room_bg_5 = 2130837648;
            // fitting_actionbar_option_btn is 138, one below fitting_room_bg. It is assigned here,
            // but its partner fitting_actionbar_back_btn (137) is assigned much later in the
            // block.
            fitting_actionbar_option_btn = 2130837642;
            ic_selected = 2130837660;
            clothes_item_selection_bg = 2130837600;
            btn_size_control = 2130837574;
            selected_category_item_bg = 2130837691;
            btn_dialog_background = 2130837551;
            change_face_camera_btn = 2130837593;
            right_top_avatar_setting_btn = 2130837685;
            right_top_avatar_list_btn = 2130837684;
            right_top_reset_btn = 2130837686;
            right_top_video_setting_btn = 2130837687;
            actionbar_radio_btn_bg = 2130837511;
            avatar_setting_menu_seekbar_progress = 2130837518;
            avatar_setting_menu_seekbar_thumb = 2130837519;
            body_size_back_to_easy_setting_btn = 2130837522;
            body_size_go_to_detailed_setting_btn = 2130837523;
            body_size_setting_menu_bg = 2130837524;
            btn_add_clothes_nor = 2130837530;
            btn_add_clothes_pre = 2130837531;
            btn_adv_setting_nor = 2130837534;
            btn_adv_setting_pre = 2130837535;
            btn_all_clothes_off_nor = 2130837536;
            btn_all_clothes_off_pre = 2130837537;
            btn_avt_set_nor = 2130837538;
            btn_avt_set_pre = 2130837539;
            btn_back_nor = 2130837541;
            btn_back_pre = 2130837542;
            btn_bs_back_nor = 2130837543;
            btn_bs_back_pre = 2130837544;
            btn_d_avt_change_nor = 2130837549;
            btn_d_avt_change_pre = 2130837550;
            btn_face_camera_nor = 2130837552;
            btn_face_camera_pre = 2130837553;
            btn_reset_nor = 2130837566;
            btn_reset_pre = 2130837567;
            btn_sel_buy_dim = 2130837569;
            btn_sel_buy_nor = 2130837570;
            btn_sel_buy_pre = 2130837571;
            btn_stop_nor = 2130837576;
            btn_stop_pre = 2130837577;
            btn_t_delete_nor = 2130837578;
            btn_t_delete_pre = 2130837579;
            btn_t_download_nor = 2130837580;
            btn_t_download_pre = 2130837581;
            btn_video_setting_nor = 2130837591;
            btn_video_setting_pre = 2130837592;
            clothes_item_add_btn = 2130837594;
            clothes_item_buy_btn = 2130837595;
            clothes_item_cancel_download_btn = 2130837596;
            clothes_item_delete_btn = 2130837597;
            clothes_item_download_btn = 2130837598;
            clothes_item_progressbar = 2130837599;
            contorl_seekbar_ani = 2130837602;
            contorl_seekbar_nor = 2130837603;
            control_pointer_nor = 2130837604;
            control_pointer_pre = 2130837605;
            control_seekbar_ani = 2130837606;
            control_seekbar_nor = 2130837607;
            custom_progress = 2130837608;
            f_btn_back_nor = 2130837623;
            f_btn_back_pre = 2130837624;
            f_btn_change_nor = 2130837625;
            f_btn_change_pre = 2130837626;
            figure_bg = 2130837640;
            // fitting_actionbar_back_btn, assigned here as 137, completes the 136..144 run made of
            // figure_bg, the two action-bar buttons and the six fitting-room backgrounds.
            fitting_actionbar_back_btn = 2130837641;
            ic_fit_default = 2130837650;
            ic_man_nor = 2130837653;
            ic_man_sel = 2130837654;
            ic_point = 2130837656;
            ic_qr_guide_box = 2130837657;
            ic_refresh = 2130837658;
            ic_woman_nor = 2130837661;
            ic_woman_sel = 2130837662;
            need_to_take_face_pic_cancel_btn_bg = 2130837677;
            need_to_take_face_pic_ok_btn_bg = 2130837678;
            radio_btn = 2130837682;
            radio_btn_bg = 2130837683;
            t_download_bar_ani = 2130837693;
            t_download_bar_nor = 2130837694;
            // This is the last and highest drawable entry, 191. Any new drawable must be declared
            // above and assigned once in this block.
            take_off_all_clothes_btn = 2130837695;
        }
    }

    /**
     * Every value in DimenRes lies in 0x7F050000..0x7F05FFFF, with 139 fields holding distinct
     * entries from 0 to 333. The fields are IDs, not sizes. text_size_11dp holds 2131034429, not
     * 11, and using it directly as pixels would give a size of about two billion. Resolve it
     * first, for example with Resources.getDimension or getDimensionPixelSize, which apply the
     * device density.
     */
    public static final class DimenRes {
        /**
         * actionBar_fitting_mode_radio_group_width is exactly the class base, 2131034112 =
         * 0x7F050000, which is entry 0. The eleven actionBar_ fields with a capital B occupy
         * entries 0..10 in declaration order.
         */
        public static final int actionBar_fitting_mode_radio_group_width;
        public static final int actionBar_fitting_mode_radio_item_padding;
        public static final int actionBar_fitting_mode_radio_item_width;
        public static final int actionBar_gender_option_icon_height;
        public static final int actionBar_gender_option_icon_width;
        public static final int actionBar_gender_option_item_width;
        public static final int actionBar_gender_option_layout_height;
        public static final int actionBar_gender_option_view_width;
        public static final int actionBar_height;
        public static final int actionBar_option_gender_layout_margin_right;
        public static final int actionBar_title_margin;
        /**
         * actionbar_fitting_mode_text_size (entry 19) and actionbar_title_text_size (entry 27)
         * differ from the actionBar_ fields only in the case of one letter. Java treats them as
         * unrelated names, and they fall outside the 0..10 block.
         */
        public static final int actionbar_fitting_mode_text_size;
        public static final int actionbar_title_text_size;
        /**
         * avatar_man_hair_item_margin is entry 36. The eight
         * avatar_recycler_horizontal_setting_mode_ fields that follow hold 37..44 in declaration
         * order, and the thumb offset, item text size, menu height and menu padding after them are
         * 45..48.
         */
        public static final int avatar_man_hair_item_margin;
        public static final int avatar_recycler_horizontal_setting_mode_item_edge_of_left_margin;
        public static final int avatar_recycler_horizontal_setting_mode_item_edge_of_right_margin;
        public static final int avatar_recycler_horizontal_setting_mode_item_height;
        public static final int avatar_recycler_horizontal_setting_mode_item_margin;
        public static final int avatar_recycler_horizontal_setting_mode_item_width;
        public static final int avatar_recycler_horizontal_setting_mode_menu_height;
        public static final int avatar_recycler_horizontal_setting_mode_selected_icon_margin;
        public static final int avatar_recycler_horizontal_setting_mode_selected_icon_width;
        public static final int avatar_setting_menu_seekbar_thumb_offset;
        public static final int avatar_setting_mode_item_text_size;
        public static final int avatar_setting_mode_menu_height;
        public static final int avatar_setting_mode_menu_padding;
        /**
         * The 19 body_size_ fields, from body_size_seekbar_current_value_text_size through
         * body_size_setting_mode_seekbar_progress_height, hold the unbroken run 53..71
         * (0x7F050035..0x7F050047) in exactly their declaration order. bottom_two_btn_text_size
         * continues with 72.
         */
        public static final int body_size_seekbar_current_value_text_size;
        public static final int body_size_seekbar_min_max_text_size;
        public static final int body_size_seeting_menu_text_size;
        public static final int body_size_setting_menu_title_text_size;
        public static final int body_size_setting_mode_back_to_easy_btn_width;
        public static final int body_size_setting_mode_current_size_value_view_bottom_margin;
        public static final int body_size_setting_mode_current_size_value_view_height;
        public static final int body_size_setting_mode_current_size_value_view_width;
        public static final int body_size_setting_mode_go_to_detailed_btn_width;
        public static final int body_size_setting_mode_item_height;
        public static final int body_size_setting_mode_item_padding;
        public static final int body_size_setting_mode_menu_height;
        public static final int body_size_setting_mode_seekbar_height;
        public static final int body_size_setting_mode_seekbar_layout_height;
        public static final int body_size_setting_mode_seekbar_layout_margin;
        public static final int body_size_setting_mode_seekbar_layout_margin_top;
        public static final int body_size_setting_mode_seekbar_layout_title_margin_top;
        public static final int body_size_setting_mode_seekbar_point_width;
        public static final int body_size_setting_mode_seekbar_progress_height;
        public static final int bottom_two_btn_text_size;
        /**
         * The five category_horizontal_item_ dimensions are entries 74..78 in declaration order.
         */
        public static final int category_horizontal_item_edge_of_left_margin;
        public static final int category_horizontal_item_height;
        public static final int category_horizontal_item_margin;
        public static final int category_horizontal_item_selected_bottom_line_height;
        public static final int category_horizontal_item_text_size;
        /**
         * The 16 clothes_horizontal_item_ dimensions run from 91 (buy_button_height) to 106
         * (with_buy_btn_height), 0x7F05005B..0x7F05006A, with values rising in declaration order.
         */
        public static final int clothes_horizontal_item_buy_button_height;
        public static final int clothes_horizontal_item_buy_button_with_bottom_arrorw_height;
        public static final int clothes_horizontal_item_cancel_download_button_margin_top;
        public static final int clothes_horizontal_item_cancel_download_button_width;
        public static final int clothes_horizontal_item_delete_button_margin;
        public static final int clothes_horizontal_item_delete_button_width;
        public static final int clothes_horizontal_item_download_bar_height;
        public static final int clothes_horizontal_item_download_bar_margin_top;
        public static final int clothes_horizontal_item_download_bar_width;
        public static final int clothes_horizontal_item_download_button_margin;
        public static final int clothes_horizontal_item_download_button_width;
        public static final int clothes_horizontal_item_height;
        public static final int clothes_horizontal_item_margin;
        public static final int clothes_horizontal_item_margin_top_bottom;
        public static final int clothes_horizontal_item_width;
        public static final int clothes_horizontal_item_with_buy_btn_height;
        /**
         * The ten color_calibration_setting_mode_ dimensions hold 113..122, and the thirteen
         * confirm_dialog_ dimensions continue straight on with 123..135. Together they form one
         * unbroken run of 23 entries.
         */
        public static final int color_calibration_setting_mode_menu_height;
        public static final int color_calibration_setting_mode_menu_side_padding;
        public static final int color_calibration_setting_mode_menu_top_bottom_padding;
        public static final int color_calibration_setting_mode_seekbar_gap_margin;
        public static final int color_calibration_setting_mode_seekbar_height;
        public static final int color_calibration_setting_mode_seekbar_layout_height;
        public static final int color_calibration_setting_mode_seekbar_left_margin;
        public static final int color_calibration_setting_mode_seekbar_progress_height;
        public static final int color_calibration_setting_mode_type_tv_text_size;
        public static final int color_calibration_setting_mode_type_tv_width;
        public static final int confirm_dialog_button_container_height;
        public static final int confirm_dialog_button_text_size;
        public static final int confirm_dialog_divider_width;
        public static final int confirm_dialog_main_container_margin_bottom;
        public static final int confirm_dialog_main_container_margin_left;
        public static final int confirm_dialog_main_container_margin_right;
        public static final int confirm_dialog_main_container_margin_top;
        public static final int confirm_dialog_message_text_size;
        public static final int confirm_dialog_title_container_margin_left;
        public static final int confirm_dialog_title_container_margin_right;
        public static final int confirm_dialog_title_container_margin_top;
        public static final int confirm_dialog_title_text_size;
        public static final int confirm_dialog_width;
        /**
         * custom_face_setting_view_btn_divider_width and _text_padding are 136 and 137.
         * device_screen_width is 138 (0x7F05008A). Like every field here it holds only an ID; the
         * width it names comes from the dimension resource once resolved.
         */
        public static final int custom_face_setting_view_btn_divider_width;
        public static final int custom_face_setting_view_btn_text_padding;
        public static final int device_screen_width;
        /**
         * The face_setting_rect_ dimensions hold 183..186, the six faceshape_ dimensions 187..192
         * and the two hair_drawable_ dimensions 193 and 194, forming one run from 183 to 194.
         */
        public static final int face_setting_rect_control_icon_width;
        public static final int face_setting_rect_large_point_width;
        public static final int face_setting_rect_small_point_interval;
        public static final int face_setting_rect_small_point_width;
        public static final int faceshape_drawable_height;
        public static final int faceshape_drawable_padding;
        public static final int faceshape_drawable_top_padding;
        public static final int faceshape_drawable_width;
        public static final int faceshape_text_padding;
        public static final int faceshape_text_size;
        public static final int hair_drawable_height;
        public static final int hair_drawable_width;
        /**
         * The three item_touch_helper_ dimensions are entries 331, 332 and 333. They are the
         * highest in DimenRes, even though they are declared before fields with lower entries such
         * as layout_bottom_two_button_height (209).
         */
        public static final int item_touch_helper_max_drag_scroll_per_frame;
        public static final int item_touch_helper_swipe_escape_max_velocity;
        public static final int item_touch_helper_swipe_escape_velocity;
        /**
         * layout_bottom_two_button_height is entry 209, and
         * main_clothes_and_category_horizontal_list_view_height is 241. Declaration order here is
         * alphabetical and does not track entry order.
         */
        public static final int layout_bottom_two_button_height;
        public static final int main_clothes_and_category_horizontal_list_view_height;
        /**
         * The eight need_to_take_face_pic_ dimensions hold 259..266 (button_gap first, text_size
         * last). The three offline_mode_ dimensions continue with 267..269.
         */
        public static final int need_to_take_face_pic_button_gap;
        public static final int need_to_take_face_pic_button_height;
        public static final int need_to_take_face_pic_button_text_padding;
        public static final int need_to_take_face_pic_button_text_size;
        public static final int need_to_take_face_pic_layout_padding;
        public static final int need_to_take_face_pic_layout_top_margin;
        public static final int need_to_take_face_pic_text_gap;
        public static final int need_to_take_face_pic_text_size;
        public static final int offline_mode_side_padding;
        public static final int offline_mode_text_size;
        public static final int offline_mode_text_view_height;
        /**
         * The seven progress_dialog_ dimensions hold 270..276. progress_dialog_margin is 271,
         * assigned alone near the middle of the static block.
         */
        public static final int progress_dialog_divider_height;
        public static final int progress_dialog_margin;
        public static final int progress_dialog_progress_height;
        public static final int progress_dialog_progress_layout_height;
        public static final int progress_dialog_progress_margin_bottom;
        public static final int progress_dialog_title_margin_bottom;
        public static final int progress_dialog_title_margin_top;
        /**
         * The four right_top_option_button_ dimensions hold 282..285, and
         * take_off_all_clothes_button_margin_bottom is 313.
         */
        public static final int right_top_option_button_layout_margin_top;
        public static final int right_top_option_button_margin_right;
        public static final int right_top_option_button_margin_top;
        public static final int right_top_option_button_width;
        public static final int take_off_all_clothes_button_margin_bottom;
        /**
         * The six text_size_ fields hold entries 317..322, so text_size_20dp is 2131034434
         * (0x7F050142). The dp figure in each name plays no part in the number. The actual size
         * comes only from the resolved resource, so a caller that needs 20dp text must still
         * resolve it.
         */
        public static final int text_size_11dp;
        public static final int text_size_12dp;
        public static final int text_size_13dp;
        public static final int text_size_14dp;
        public static final int text_size_15dp;
        public static final int text_size_20dp;

        static {
            // Worked example: 2131034121 − 2131034112 = 9, so
            // actionBar_option_gender_layout_margin_right is 0x7F050009, the second-to-last of the
            // 0..10 actionBar_ block.
            actionBar_option_gender_layout_margin_right = 2131034121;
            actionBar_gender_option_view_width = 2131034119;
            actionBar_gender_option_item_width = 2131034117;
            actionBar_gender_option_icon_height = 2131034115;
            actionBar_gender_option_icon_width = 2131034116;
            actionBar_gender_option_layout_height = 2131034118;
            actionBar_title_margin = 2131034122;
            actionBar_height = 2131034120;
            actionbar_title_text_size = 2131034139;
            actionbar_fitting_mode_text_size = 2131034131;
            actionBar_fitting_mode_radio_group_width = 2131034112;
            actionBar_fitting_mode_radio_item_width = 2131034114;
            actionBar_fitting_mode_radio_item_padding = 2131034113;
            bottom_two_btn_text_size = 2131034184;
            avatar_setting_mode_item_text_size = 2131034158;
            avatar_setting_mode_menu_height = 2131034159;
            avatar_setting_mode_menu_padding = 2131034160;
            avatar_man_hair_item_margin = 2131034148;
            avatar_setting_menu_seekbar_thumb_offset = 2131034157;
            body_size_setting_menu_title_text_size = 2131034168;
            body_size_setting_mode_current_size_value_view_height = 2131034171;
            body_size_setting_mode_current_size_value_view_width = 2131034172;
            body_size_setting_mode_current_size_value_view_bottom_margin = 2131034170;
            body_size_setting_mode_go_to_detailed_btn_width = 2131034173;
            body_size_setting_mode_back_to_easy_btn_width = 2131034169;
            body_size_setting_mode_menu_height = 2131034176;
            body_size_setting_mode_item_height = 2131034174;
            body_size_setting_mode_item_padding = 2131034175;
            body_size_setting_mode_seekbar_layout_margin = 2131034179;
            body_size_setting_mode_seekbar_layout_margin_top = 2131034180;
            body_size_setting_mode_seekbar_layout_height = 2131034178;
            body_size_setting_mode_seekbar_layout_title_margin_top = 2131034181;
            body_size_setting_mode_seekbar_point_width = 2131034182;
            body_size_setting_mode_seekbar_height = 2131034177;
            body_size_setting_mode_seekbar_progress_height = 2131034183;
            body_size_seekbar_min_max_text_size = 2131034166;
            body_size_seekbar_current_value_text_size = 2131034165;
            body_size_seeting_menu_text_size = 2131034167;
            color_calibration_setting_mode_menu_height = 2131034225;
            color_calibration_setting_mode_menu_top_bottom_padding = 2131034227;
            color_calibration_setting_mode_menu_side_padding = 2131034226;
            color_calibration_setting_mode_seekbar_layout_height = 2131034230;
            color_calibration_setting_mode_seekbar_height = 2131034229;
            color_calibration_setting_mode_seekbar_left_margin = 2131034231;
            color_calibration_setting_mode_seekbar_gap_margin = 2131034228;
            color_calibration_setting_mode_type_tv_width = 2131034234;
            color_calibration_setting_mode_seekbar_progress_height = 2131034232;
            color_calibration_setting_mode_type_tv_text_size = 2131034233;
            category_horizontal_item_height = 2131034187;
            category_horizontal_item_edge_of_left_margin = 2131034186;
            category_horizontal_item_margin = 2131034188;
            category_horizontal_item_selected_bottom_line_height = 2131034189;
            category_horizontal_item_text_size = 2131034190;
            // main_clothes_and_category_horizontal_list_view_height: 2131034353 − 2131034112 = 241
            // = 0xF1, giving 0x7F0500F1.
            main_clothes_and_category_horizontal_list_view_height = 2131034353;
            clothes_horizontal_item_margin = 2131034215;
            clothes_horizontal_item_width = 2131034217;
            clothes_horizontal_item_with_buy_btn_height = 2131034218;
            clothes_horizontal_item_margin_top_bottom = 2131034216;
            clothes_horizontal_item_download_button_margin = 2131034212;
            clothes_horizontal_item_download_button_width = 2131034213;
            clothes_horizontal_item_height = 2131034214;
            clothes_horizontal_item_delete_button_margin = 2131034207;
            clothes_horizontal_item_delete_button_width = 2131034208;
            clothes_horizontal_item_download_bar_width = 2131034211;
            clothes_horizontal_item_download_bar_margin_top = 2131034210;
            clothes_horizontal_item_download_bar_height = 2131034209;
            clothes_horizontal_item_cancel_download_button_width = 2131034206;
            clothes_horizontal_item_cancel_download_button_margin_top = 2131034205;
            clothes_horizontal_item_buy_button_with_bottom_arrorw_height = 2131034204;
            clothes_horizontal_item_buy_button_height = 2131034203;
            face_setting_rect_control_icon_width = 2131034295;
            hair_drawable_height = 2131034305;
            hair_drawable_width = 2131034306;
            faceshape_drawable_padding = 2131034300;
            confirm_dialog_button_text_size = 2131034236;
            faceshape_text_padding = 2131034303;
            faceshape_drawable_height = 2131034299;
            faceshape_drawable_top_padding = 2131034301;
            faceshape_drawable_width = 2131034302;
            faceshape_text_size = 2131034304;
            progress_dialog_margin = 2131034383;
            // The three item_touch_helper_ values are assigned here in the order 331, 333, 332.
            item_touch_helper_max_drag_scroll_per_frame = 2131034443;
            item_touch_helper_swipe_escape_velocity = 2131034445;
            item_touch_helper_swipe_escape_max_velocity = 2131034444;
            right_top_option_button_margin_top = 2131034396;
            right_top_option_button_width = 2131034397;
            right_top_option_button_margin_right = 2131034395;
            take_off_all_clothes_button_margin_bottom = 2131034425;
            offline_mode_side_padding = 2131034379;
            layout_bottom_two_button_height = 2131034321;
            confirm_dialog_title_text_size = 2131034246;
            confirm_dialog_divider_width = 2131034237;
            // text_size_11dp, 12dp and 13dp are assigned here as 317..319. The 14dp, 15dp and 20dp
            // values (320..322) are assigned further down, after the face_setting_rect_ points.
            text_size_11dp = 2131034429;
            text_size_12dp = 2131034430;
            text_size_13dp = 2131034431;
            confirm_dialog_message_text_size = 2131034242;
            custom_face_setting_view_btn_text_padding = 2131034249;
            custom_face_setting_view_btn_divider_width = 2131034248;
            confirm_dialog_title_container_margin_top = 2131034245;
            confirm_dialog_title_container_margin_right = 2131034244;
            confirm_dialog_title_container_margin_left = 2131034243;
            confirm_dialog_button_container_height = 2131034235;
            confirm_dialog_main_container_margin_bottom = 2131034238;
            confirm_dialog_main_container_margin_left = 2131034239;
            confirm_dialog_main_container_margin_top = 2131034241;
            confirm_dialog_width = 2131034247;
            confirm_dialog_main_container_margin_right = 2131034240;
            device_screen_width = 2131034250;
            progress_dialog_title_margin_top = 2131034388;
            progress_dialog_title_margin_bottom = 2131034387;
            progress_dialog_progress_layout_height = 2131034385;
            progress_dialog_progress_margin_bottom = 2131034386;
            progress_dialog_progress_height = 2131034384;
            progress_dialog_divider_height = 2131034382;
            face_setting_rect_small_point_width = 2131034298;
            face_setting_rect_small_point_interval = 2131034297;
            face_setting_rect_large_point_width = 2131034296;
            text_size_14dp = 2131034432;
            text_size_15dp = 2131034433;
            text_size_20dp = 2131034434;
            avatar_recycler_horizontal_setting_mode_selected_icon_margin = 2131034155;
            avatar_recycler_horizontal_setting_mode_selected_icon_width = 2131034156;
            avatar_recycler_horizontal_setting_mode_item_width = 2131034153;
            avatar_recycler_horizontal_setting_mode_item_height = 2131034151;
            avatar_recycler_horizontal_setting_mode_item_margin = 2131034152;
            avatar_recycler_horizontal_setting_mode_item_edge_of_right_margin = 2131034150;
            avatar_recycler_horizontal_setting_mode_item_edge_of_left_margin = 2131034149;
            avatar_recycler_horizontal_setting_mode_menu_height = 2131034154;
            offline_mode_text_view_height = 2131034381;
            offline_mode_text_size = 2131034380;
            need_to_take_face_pic_button_text_size = 2131034374;
            need_to_take_face_pic_button_height = 2131034372;
            need_to_take_face_pic_text_size = 2131034378;
            need_to_take_face_pic_button_text_padding = 2131034373;
            need_to_take_face_pic_button_gap = 2131034371;
            need_to_take_face_pic_layout_padding = 2131034375;
            need_to_take_face_pic_text_gap = 2131034377;
            right_top_option_button_layout_margin_top = 2131034394;
            // This is the last assignment in DimenRes: need_to_take_face_pic_layout_top_margin is
            // 2131034376 − 2131034112 = 264. It is not the highest entry; that is 333.
            need_to_take_face_pic_layout_top_margin = 2131034376;
        }
    }

    /**
     * Every value in IdRes lies in 0x7F080000..0x7F08FFFF, with 91 fields holding distinct entries
     * from 0 to 209. These are the int IDs compared against View.getId or passed to lookups such
     * as findViewById. Because they are not compile-time constants, a switch on a view ID cannot
     * use them as case labels; compare them with == in if/else chains instead.
     */
    public static final class IdRes {
        /**
         * action_fitting_mode_layout is 186. Together with btn_action_option 185,
         * real_fitting_mode_button 187 and avatar_fitting_mode_button 188, it closes the 180..188
         * run, which starts at tv_item_title 180 and continues through btn_action_navigation 181,
         * actoin_option_gender_layout 182 and the man/woman option views 183/184.
         */
        public static final int action_fitting_mode_layout;
        public static final int action_title;
        public static final int actoin_option_gender_layout;
        public static final int apply_button;
        public static final int avatar_fitting_mode_button;
        public static final int avatar_setting_item_image_view;
        public static final int avatar_setting_item_text_view;
        public static final int avatar_setting_mode_item_textView;
        public static final int back_to_easy_body_setting_menu_btn;
        public static final int body_setting_menu_recycler_view;
        public static final int body_size_set_up_seekbar_layout;
        public static final int body_size_setting_item_checkbox;
        public static final int body_size_setting_item_divider;
        public static final int body_size_setting_menu_checkbox_layout;
        public static final int body_size_setting_menu_current_value;
        public static final int body_size_setting_menu_detailed_setting_layout;
        public static final int body_size_setting_menu_easy_setting_layout;
        public static final int body_size_setting_menu_lower_body_checkbox;
        public static final int body_size_setting_menu_seekbar;
        public static final int body_size_setting_menu_seekbar_max_tv;
        public static final int body_size_setting_menu_seekbar_middle_tv;
        public static final int body_size_setting_menu_seekbar_min_tv;
        public static final int body_size_setting_menu_seekbar_point_layout;
        public static final int body_size_setting_menu_tall_checkbox;
        public static final int body_size_setting_menu_title;
        public static final int body_size_setting_menu_upper_body_checkbox;
        public static final int btn_action_navigation;
        public static final int btn_action_option;
        /**
         * button_negative is entry 139 and button_positive is 140, the end of the unbroken
         * 115..140 run that begins at action_title. category_horizontal_recycler_view (141) and
         * category_list_item_category_title (142) follow directly.
         */
        public static final int button_negative;
        public static final int button_positive;
        public static final int cancel_button;
        public static final int cancel_to_take_pic_btn;
        public static final int category_horizontal_recycler_view;
        public static final int category_list_item_category_title;
        public static final int circle_progressbar;
        public static final int clothes_horizontal_recycler_view;
        public static final int clothes_list_header_btn_add;
        public static final int clothes_list_item_btn_buy;
        public static final int clothes_list_item_btn_cancel_download_data;
        public static final int clothes_list_item_btn_delete_clothes;
        public static final int clothes_list_item_btn_download_datas;
        public static final int clothes_list_item_clothes_thumbnial;
        public static final int clothes_list_item_container_download_data_progress;
        public static final int clothes_list_item_default_image;
        public static final int clothes_list_item_progress_download_data;
        public static final int clothes_list_item_root;
        /**
         * The color_calibration_setting_ view IDs hold 170..176, starting with
         * color_calibration_setting_seekbar_layout at 170. retry_button, detail_setting_button and
         * apply_button continue the run as 177, 178 and 179.
         */
        public static final int color_calibration_setting_auto_seekbar;
        public static final int color_calibration_setting_auto_seekbar_layout;
        public static final int color_calibration_setting_auto_seekbar_textView;
        public static final int color_calibration_setting_hue_seekbar;
        public static final int color_calibration_setting_hue_seekbar_layout;
        public static final int color_calibration_setting_hue_seekbar_textView;
        public static final int color_calibration_setting_seekbar_layout;
        /**
         * detacting_face_view is entry 16, just after layout_bottom at 15. The dialog views then
         * start at circle_progressbar, entry 20.
         */
        public static final int detacting_face_view;
        public static final int detail_setting_button;
        /**
         * The dialog view IDs run without gaps from circle_progressbar (20) to cancel_button (32):
         * progress_message, title container and text, main container, message,
         * divider_below_message (26), button container, main layout, progress value text,
         * progressbar, and divider_below_progress (31). mode_list_contents is 34.
         */
        public static final int dialog_divider_below_message;
        public static final int dialog_divider_below_progress;
        public static final int dialog_main_layout;
        public static final int dialog_message;
        public static final int dialog_progressbar;
        public static final int dialog_progressvalue_text;
        public static final int dialog_title_text;
        public static final int fitting_room_action_bar_container;
        public static final int fitting_room_first_option_button;
        public static final int fitting_room_fitting_view_container;
        public static final int fitting_room_offline_mode_container;
        public static final int fitting_room_second_option_button;
        public static final int fitting_room_take_off_all_clothes_button;
        public static final int go_to_detailed_body_setting_menu_btn;
        /**
         * item_touch_helper_previous_elevation is 2131230720 itself, entry 0 and the exact class
         * base 0x7F080000. It is the lowest value in IdRes.
         */
        public static final int item_touch_helper_previous_elevation;
        public static final int layout_bottom;
        public static final int layout_button_container;
        public static final int layout_fitting_room_option_button;
        public static final int layout_main_container;
        public static final int layout_title_container;
        public static final int main_clothes_category_list_category_list_container;
        public static final int main_clothes_category_list_clothes_list_container;
        public static final int main_container_bottom;
        public static final int mode_list_contents;
        public static final int myselector;
        public static final int need_to_take_face_pic_first_text_view;
        public static final int ok_to_take_pic_btn;
        public static final int option_view_for_man;
        public static final int option_view_for_woman;
        public static final int progress_message;
        public static final int real_fitting_mode_button;
        public static final int recycler_view;
        public static final int retry_button;
        public static final int setting_menu_recycler_view;
        public static final int tv_fps;
        public static final int tv_item_title;

        static {
            // Worked example: 2131230725 − 2131230720 = 5. fitting_room_fitting_view_container is
            // therefore 0x7F080005, and the next eight assignments continue with 6..13, ending at
            // tv_fps.
            fitting_room_fitting_view_container = 2131230725;
            fitting_room_action_bar_container = 2131230726;
            layout_fitting_room_option_button = 2131230727;
            fitting_room_first_option_button = 2131230728;
            fitting_room_second_option_button = 2131230729;
            fitting_room_take_off_all_clothes_button = 2131230730;
            main_container_bottom = 2131230731;
            fitting_room_offline_mode_container = 2131230732;
            tv_fps = 2131230733;
            detacting_face_view = 2131230736;
            circle_progressbar = 2131230740;
            progress_message = 2131230741;
            layout_title_container = 2131230742;
            dialog_title_text = 2131230743;
            layout_main_container = 2131230744;
            dialog_message = 2131230745;
            layout_button_container = 2131230747;
            dialog_main_layout = 2131230748;
            dialog_progressvalue_text = 2131230749;
            dialog_progressbar = 2131230750;
            cancel_button = 2131230752;
            mode_list_contents = 2131230754;
            item_touch_helper_previous_elevation = 2131230720;
            layout_bottom = 2131230735;
            // myselector is 2131230929 − 2131230720 = 209 = 0xD1, the highest entry in IdRes.
            // recycler_view, assigned later, is 207.
            myselector = 2131230929;
            body_size_setting_item_divider = 2131230841;
            dialog_divider_below_progress = 2131230751;
            dialog_divider_below_message = 2131230746;
            apply_button = 2131230899;
            detail_setting_button = 2131230898;
            retry_button = 2131230897;
            color_calibration_setting_hue_seekbar = 2131230896;
            color_calibration_setting_hue_seekbar_textView = 2131230895;
            color_calibration_setting_hue_seekbar_layout = 2131230894;
            color_calibration_setting_auto_seekbar = 2131230893;
            // action_title is 115 = 0x73, the start of the unbroken run 115..142 that covers the
            // setting menus, the body-size controls, the two dialog buttons and the category list
            // views.
            action_title = 2131230835;
            color_calibration_setting_auto_seekbar_textView = 2131230892;
            color_calibration_setting_auto_seekbar_layout = 2131230891;
            color_calibration_setting_seekbar_layout = 2131230890;
            avatar_setting_item_image_view = 2131230837;
            avatar_setting_item_text_view = 2131230838;
            avatar_setting_mode_item_textView = 2131230839;
            body_setting_menu_recycler_view = 2131230852;
            body_size_setting_item_checkbox = 2131230840;
            category_horizontal_recycler_view = 2131230861;
            setting_menu_recycler_view = 2131230836;
            category_list_item_category_title = 2131230862;
            // The two main_clothes_category_list_ containers are 190 (clothes list) and 191
            // (category list), assigned in that order here, though declared the other way round.
            main_clothes_category_list_clothes_list_container = 2131230910;
            main_clothes_category_list_category_list_container = 2131230911;
            recycler_view = 2131230927;
            clothes_horizontal_recycler_view = 2131230865;
            // The clothes list views hold the unbroken run 154..163: header add button 154, item
            // root 155, default image 156, thumbnail 157, download 158, delete 159, progress
            // container 160, cancel 161, progress 162 and buy button 163.
            // clothes_horizontal_recycler_view, assigned just above, is 145.
            clothes_list_header_btn_add = 2131230874;
            body_size_set_up_seekbar_layout = 2131230842;
            clothes_list_item_btn_cancel_download_data = 2131230881;
            clothes_list_item_btn_buy = 2131230883;
            clothes_list_item_root = 2131230875;
            clothes_list_item_default_image = 2131230876;
            clothes_list_item_btn_download_datas = 2131230878;
            clothes_list_item_progress_download_data = 2131230882;
            clothes_list_item_clothes_thumbnial = 2131230877;
            clothes_list_item_btn_delete_clothes = 2131230879;
            clothes_list_item_container_download_data_progress = 2131230880;
            action_fitting_mode_layout = 2131230906;
            avatar_fitting_mode_button = 2131230908;
            real_fitting_mode_button = 2131230907;
            btn_action_option = 2131230905;
            option_view_for_man = 2131230903;
            option_view_for_woman = 2131230904;
            tv_item_title = 2131230900;
            btn_action_navigation = 2131230901;
            actoin_option_gender_layout = 2131230902;
            go_to_detailed_body_setting_menu_btn = 2131230854;
            body_size_setting_menu_easy_setting_layout = 2131230853;
            body_size_setting_menu_detailed_setting_layout = 2131230850;
            back_to_easy_body_setting_menu_btn = 2131230851;
            body_size_setting_menu_current_value = 2131230849;
            body_size_setting_menu_seekbar_max_tv = 2131230848;
            body_size_setting_menu_seekbar_middle_tv = 2131230847;
            body_size_setting_menu_seekbar_min_tv = 2131230846;
            body_size_setting_menu_seekbar = 2131230845;
            body_size_setting_menu_seekbar_point_layout = 2131230844;
            button_positive = 2131230860;
            body_size_setting_menu_title = 2131230843;
            body_size_setting_menu_tall_checkbox = 2131230856;
            body_size_setting_menu_checkbox_layout = 2131230855;
            body_size_setting_menu_upper_body_checkbox = 2131230857;
            body_size_setting_menu_lower_body_checkbox = 2131230858;
            // The three need_to_take_face_pic_ views are entries 198, 199 and 200.
            // button_negative, assigned last, is 139.
            need_to_take_face_pic_first_text_view = 2131230918;
            cancel_to_take_pic_btn = 2131230919;
            ok_to_take_pic_btn = 2131230920;
            button_negative = 2131230859;
        }
    }

    /**
     * Every value in StringRes lies in 0x7F040000..0x7F04FFFF, with 79 fields holding distinct
     * entries from 0 to 172. Each field names a string resource whose text comes from Resources or
     * Context.getString for the current locale. The int itself is never user-visible text, so
     * concatenating it into a message would show the ID digits.
     */
    public static final class StringRes {
        /**
         * allow_library_access is 2130968576, entry 0 and the exact class base 0x7F040000. apply
         * is 2 and avatar_body_size is 3.
         */
        public static final int allow_library_access;
        public static final int apply;
        public static final int app_name;
        public static final int avatar_body_size;
        /**
         * The 18 avatar_config_ strings hold the unbroken run 4..21, from advanced (4) to waist
         * (21), in the same order as their declarations. avatar_list follows as 22.
         */
        public static final int avatar_config_advanced;
        public static final int avatar_config_arm_leng;
        public static final int avatar_config_arm_width;
        public static final int avatar_config_bottom;
        public static final int avatar_config_calf_leng;
        public static final int avatar_config_chest;
        public static final int avatar_config_cup;
        public static final int avatar_config_head_size;
        public static final int avatar_config_hip;
        public static final int avatar_config_hip_leng;
        public static final int avatar_config_leg;
        public static final int avatar_config_shoulder;
        public static final int avatar_config_simple;
        public static final int avatar_config_tall;
        public static final int avatar_config_thigh;
        public static final int avatar_config_thigh_leng;
        public static final int avatar_config_top;
        public static final int avatar_config_waist;
        public static final int avatar_list;
        /**
         * avatar_setting_title is 26, camera_access_required 27, cancel 28, category_name_all 30
         * and confirm 34.
         */
        public static final int avatar_setting_title;
        public static final int camera_access_required;
        public static final int cancel;
        public static final int category_name_all;
        public static final int confirm;
        /**
         * The 28 face_config_ strings from alert_initialize to take_photo_again hold the unbroken
         * run 56..83 in declaration order. face_config_temperature is 90,
         * face_config_use_photo_to_custom_face is 91, and face_setting_auto_correction is 92.
         */
        public static final int face_config_alert_initialize;
        public static final int face_config_alert_initialize_title;
        public static final int face_config_angular_face;
        public static final int face_config_before_change_shape;
        public static final int face_config_before_change_skin;
        public static final int face_config_brightness;
        public static final int face_config_color_temperature;
        public static final int face_config_contrast;
        public static final int face_config_correction;
        public static final int face_config_done;
        public static final int face_config_egg_face;
        public static final int face_config_face_setting;
        public static final int face_config_face_shape;
        public static final int face_config_hair;
        public static final int face_config_initialization;
        public static final int face_config_next;
        public static final int face_config_now_take_photo_question;
        public static final int face_config_point_is_outside;
        public static final int face_config_recog_failed_reselect;
        public static final int face_config_recog_failed_retake_photo;
        public static final int face_config_round_face;
        public static final int face_config_save;
        public static final int face_config_select_again;
        public static final int face_config_setting_details;
        public static final int face_config_setting_self;
        public static final int face_config_smoothing;
        public static final int face_config_take_photo;
        public static final int face_config_take_photo_again;
        public static final int face_config_temperature;
        public static final int face_config_use_photo_to_custom_face;
        public static final int face_setting_auto_correction;
        /**
         * The ten fitting_mode_ strings hold 99..108 in declaration order, from
         * add_fitting_clothes (99) to view_list (108). The four sex_ entries are boy 102, female
         * 103, girl 104 and male 105.
         */
        public static final int fitting_mode_add_fitting_clothes;
        public static final int fitting_mode_offline;
        public static final int fitting_mode_real_vide_list;
        public static final int fitting_mode_sex_boy;
        public static final int fitting_mode_sex_female;
        public static final int fitting_mode_sex_girl;
        public static final int fitting_mode_sex_male;
        public static final int fitting_mode_title_change_avatar;
        public static final int fitting_mode_title_change_model;
        public static final int fitting_mode_view_list;
        /**
         * The three gnb_ strings hold 111..113: avatar_fitting, back and real_fitting.
         */
        public static final int gnb_avatar_fitting;
        public static final int gnb_back;
        public static final int gnb_real_fitting;
        /**
         * The error strings are network_error_message 120, network_error_title 121,
         * occurred_error_message 123, out_of_memory_message 124 and out_of_memory_title 125.
         * photo_access_required is 126 and retry is 139.
         */
        public static final int network_error_message;
        public static final int network_error_title;
        public static final int occurred_error_message;
        public static final int out_of_memory_message;
        public static final int out_of_memory_title;
        public static final int photo_access_required;
        public static final int retry;

        static {
            // Worked example: 2130968748 − 2130968576 = 172 = 0xAC, so app_name is 0x7F0400AC, the
            // highest entry in StringRes.
            app_name = 2130968748;
            gnb_real_fitting = 2130968689;
            gnb_avatar_fitting = 2130968687;
            gnb_back = 2130968688;
            apply = 2130968578;
            confirm = 2130968610;
            cancel = 2130968604;
            fitting_mode_title_change_model = 2130968683;
            fitting_mode_title_change_avatar = 2130968682;
            fitting_mode_view_list = 2130968684;
            fitting_mode_real_vide_list = 2130968677;
            fitting_mode_add_fitting_clothes = 2130968675;
            avatar_list = 2130968598;
            fitting_mode_offline = 2130968676;
            fitting_mode_sex_male = 2130968681;
            fitting_mode_sex_female = 2130968679;
            fitting_mode_sex_boy = 2130968678;
            fitting_mode_sex_girl = 2130968680;
            avatar_setting_title = 2130968602;
            avatar_body_size = 2130968579;
            avatar_config_simple = 2130968592;
            avatar_config_advanced = 2130968580;
            avatar_config_head_size = 2130968587;
            avatar_config_shoulder = 2130968591;
            avatar_config_leg = 2130968590;
            avatar_config_tall = 2130968593;
            avatar_config_chest = 2130968585;
            avatar_config_waist = 2130968597;
            avatar_config_hip = 2130968588;
            avatar_config_arm_leng = 2130968581;
            avatar_config_arm_width = 2130968582;
            avatar_config_cup = 2130968586;
            avatar_config_thigh = 2130968594;
            avatar_config_calf_leng = 2130968584;
            avatar_config_thigh_leng = 2130968595;
            avatar_config_hip_leng = 2130968589;
            avatar_config_top = 2130968596;
            avatar_config_bottom = 2130968583;
            out_of_memory_title = 2130968701;
            out_of_memory_message = 2130968700;
            occurred_error_message = 2130968699;
            // retry is 2130968715 − 2130968576 = 139 = 0x8B, which is 0x7F04008B.
            retry = 2130968715;
            network_error_title = 2130968697;
            network_error_message = 2130968696;
            category_name_all = 2130968606;
            allow_library_access = 2130968576;
            photo_access_required = 2130968702;
            camera_access_required = 2130968603;
            face_setting_auto_correction = 2130968668;
            face_config_setting_self = 2130968656;
            face_config_take_photo = 2130968658;
            face_config_take_photo_again = 2130968659;
            face_config_alert_initialize = 2130968632;
            face_config_before_change_skin = 2130968636;
            face_config_setting_details = 2130968655;
            face_config_recog_failed_reselect = 2130968650;
            face_config_recog_failed_retake_photo = 2130968651;
            face_config_point_is_outside = 2130968649;
            face_config_angular_face = 2130968634;
            face_config_round_face = 2130968652;
            face_config_egg_face = 2130968642;
            face_config_use_photo_to_custom_face = 2130968667;
            face_config_alert_initialize_title = 2130968633;
            face_config_face_setting = 2130968643;
            face_config_face_shape = 2130968644;
            face_config_hair = 2130968645;
            face_config_before_change_shape = 2130968635;
            face_config_correction = 2130968640;
            face_config_smoothing = 2130968657;
            face_config_contrast = 2130968639;
            face_config_brightness = 2130968637;
            face_config_color_temperature = 2130968638;
            face_config_now_take_photo_question = 2130968648;
            face_config_save = 2130968653;
            face_config_done = 2130968641;
            face_config_select_again = 2130968654;
            face_config_next = 2130968647;
            face_config_temperature = 2130968666;
            face_config_initialization = 2130968646;
        }
    }

    /**
     * Every value in LayoutRes lies in 0x7F030000..0x7F03FFFF. Its 25 fields are declared,
     * assigned and numbered in the same order, with entries rising strictly from 3 to 54. Each ID
     * names a layout to inflate, for example with LayoutInflater.inflate or
     * Activity.setContentView, which builds the view tree whose children carry IdRes IDs.
     */
    public static final class LayoutRes {
        /**
         * activity_main_fitting_activity is entry 3 and avatar_face_setting_activity is 6, the two
         * lowest layout entries.
         */
        public static final int activity_main_fitting_activity;
        public static final int avatar_face_setting_activity;
        /**
         * The four dialog_ layouts are circle_message 8, confirm 9, custom_progress 10 and
         * mode_list 13.
         */
        public static final int dialog_circle_message;
        public static final int dialog_confirm;
        public static final int dialog_custom_progress;
        public static final int dialog_mode_list;
        /**
         * The layout_ fields run from 28 (layout_avatar_recycler_horizontal_setting_view) through
         * 36 without a gap, then 38, 40, 41, 44, 45, 47, 48, 50, 52 and 54.
         */
        public static final int layout_avatar_recycler_horizontal_setting_view;
        public static final int layout_avatar_recycler_setting_item_image;
        public static final int layout_avatar_recycler_setting_item_image_with_text;
        public static final int layout_avatar_setting_mode_view_recycler_item;
        public static final int layout_body_size_recycler_setting_item_checkbox;
        public static final int layout_body_size_setting_view;
        public static final int layout_bottom_two_button;
        public static final int layout_category_horizontal_list_view;
        public static final int layout_category_list_item;
        public static final int layout_clothes_horizontal_list_view;
        public static final int layout_clothes_list_footer;
        public static final int layout_clothes_list_item;
        public static final int layout_color_calibration_setting_view;
        public static final int layout_custom_face_setting_view;
        public static final int layout_dialog_mode_list_item;
        public static final int layout_fitting_mode_actionbar;
        public static final int layout_main_clothes_category_horizontal_list_view;
        public static final int layout_need_to_take_face_picture;
        /**
         * layout_recycler_view_horizontal is the last field declared and holds the highest entry,
         * 54.
         */
        public static final int layout_recycler_view_horizontal;

        static {
            // Worked example: 2130903043 − 2130903040 = 3, so activity_main_fitting_activity is
            // 0x7F030003. Each later line assigns a larger value than the line before it.
            activity_main_fitting_activity = 2130903043;
            avatar_face_setting_activity = 2130903046;
            dialog_circle_message = 2130903048;
            dialog_confirm = 2130903049;
            dialog_custom_progress = 2130903050;
            dialog_mode_list = 2130903053;
            layout_avatar_recycler_horizontal_setting_view = 2130903068;
            layout_avatar_recycler_setting_item_image = 2130903069;
            layout_avatar_recycler_setting_item_image_with_text = 2130903070;
            layout_avatar_setting_mode_view_recycler_item = 2130903071;
            layout_body_size_recycler_setting_item_checkbox = 2130903072;
            layout_body_size_setting_view = 2130903073;
            layout_bottom_two_button = 2130903074;
            layout_category_horizontal_list_view = 2130903075;
            layout_category_list_item = 2130903076;
            layout_clothes_horizontal_list_view = 2130903078;
            layout_clothes_list_footer = 2130903080;
            layout_clothes_list_item = 2130903081;
            layout_color_calibration_setting_view = 2130903084;
            layout_custom_face_setting_view = 2130903085;
            layout_dialog_mode_list_item = 2130903087;
            layout_fitting_mode_actionbar = 2130903088;
            layout_main_clothes_category_horizontal_list_view = 2130903090;
            layout_need_to_take_face_picture = 2130903092;
            // 2130903094 − 2130903040 = 54 = 0x36, giving 0x7F030036 for the last and highest
            // layout ID.
            layout_recycler_view_horizontal = 2130903094;
        }
    }

    /**
     * Every value in ArrayRes lies in 0x7F060000..0x7F06FFFF, and these three are entries 0, 1 and
     * 2. For example, avatar_body_size_setting_menu = 2131099648 = 0x7F060000.
     */
    public static final class ArrayRes {
        /**
         * Each value names a whole array resource, not one element. Its elements are read through
         * Resources, for example getStringArray or obtainTypedArray, depending on what the array
         * holds.
         */
        public static final int avatar_body_size_setting_menu;
        public static final int avatar_faceshape_setting_menu;
        public static final int avatar_setting_mode_view;

        static {
            avatar_body_size_setting_menu = 2131099648;
            avatar_faceshape_setting_menu = 2131099649;
            avatar_setting_mode_view = 2131099650;
        }
    }
}
