/*
 * Maps drawable names to fixed int identifiers, held as public static final constants that other
 * code reads by name instead of writing the raw numbers. The class has no methods and no mutable
 * state, so there is no call order to respect: a caller passes a field such as
 * abc_btn_check_material wherever an int identifier is expected. Every initializer is a constant
 * expression, so the Java compiler copies each value into the classes that reference it, and a
 * changed number reaches those classes only after they are recompiled. Names are listed
 * alphabetically and the values rise in the same order, though not always by one.
 */
package app.res;

/**
 * Declaring the class final stops it from being subclassed. Every field is static, so callers read
 * the table as DrawableResources.name without creating an instance.
 */
public final class DrawableResources {
  /**
   * This is the smallest identifier in the table. From here the abc_ entries rise in steps of one
   * up to abc_vector_test at 2131165267. That is 2131165267 minus 2131165184 plus one, or 84
   * values, matching the 84 abc_ fields listed.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
  public static final int abc_action_bar_item_background_material = 2131165185;
  public static final int abc_btn_borderless_material = 2131165186;
  public static final int abc_btn_check_material = 2131165187;
  /**
   * The 000 and 015 suffixes belong to the name only and are not offsets. The 015 frame maps to
   * 2131165189, just one above the 000 frame at 2131165188. Code that has a frame number must pick
   * the field by name instead of adding that number to a base value.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
  public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
  public static final int abc_btn_colored_material = 2131165190;
  public static final int abc_btn_default_mtrl_shape = 2131165191;
  public static final int abc_btn_radio_material = 2131165192;
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
  /**
   * Switch frame names use five-digit suffixes, 00001 and 00012, against three digits for the
   * check and radio frames above. Any lookup that builds a name from a frame number must pad
   * differently for each set.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
  public static final int abc_cab_background_internal_bg = 2131165197;
  public static final int abc_cab_background_top_material = 2131165198;
  public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
  public static final int abc_control_background_material = 2131165200;
  public static final int abc_dialog_material_background = 2131165201;
  public static final int abc_edit_text_material = 2131165202;
  /**
   * Because names sort alphabetically, the abc_ic_ icons run as one consecutive block, from
   * 2131165203 here to abc_ic_voice_search_api_material at 2131165221. Adding a new abc_ic_ name
   * would land inside this run and shift the values of the entries after it.
   */
  public static final int abc_ic_ab_back_material = 2131165203;
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
  public static final int abc_ic_clear_material = 2131165205;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
  public static final int abc_ic_go_search_api_material = 2131165207;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
  public static final int abc_ic_menu_overflow_material = 2131165210;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
  public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
  public static final int abc_ic_search_api_material = 2131165214;
  /**
   * Each star size in dp has its own constant: 16, 36 and 48 take three consecutive values. The
   * half-star icons at the same three sizes follow at 2131165218 to 2131165220. No size between
   * these has an identifier of its own.
   */
  public static final int abc_ic_star_black_16dp = 2131165215;
  public static final int abc_ic_star_black_36dp = 2131165216;
  public static final int abc_ic_star_black_48dp = 2131165217;
  public static final int abc_ic_star_half_black_16dp = 2131165218;
  public static final int abc_ic_star_half_black_36dp = 2131165219;
  public static final int abc_ic_star_half_black_48dp = 2131165220;
  public static final int abc_ic_voice_search_api_material = 2131165221;
  /**
   * Within each holo pair the dark entry comes first and is one lower than the light entry,
   * because dark sorts before light. For example, the dark item background is 2131165222 and the
   * light one is 2131165223.
   */
  public static final int abc_item_background_holo_dark = 2131165222;
  public static final int abc_item_background_holo_light = 2131165223;
  public static final int abc_list_divider_material = 2131165224;
  public static final int abc_list_divider_mtrl_alpha = 2131165225;
  public static final int abc_list_focused_holo = 2131165226;
  public static final int abc_list_longpressed_holo = 2131165227;
  public static final int abc_list_pressed_holo_dark = 2131165228;
  public static final int abc_list_pressed_holo_light = 2131165229;
  /**
   * These transition variants sit between the list pressed states and the disabled states only
   * because of alphabetical order. Their dark and light values are still adjacent, at 2131165230
   * and 2131165231.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 2131165230;
  public static final int abc_list_selector_background_transition_holo_light = 2131165231;
  public static final int abc_list_selector_disabled_holo_dark = 2131165232;
  public static final int abc_list_selector_disabled_holo_light = 2131165233;
  public static final int abc_list_selector_holo_dark = 2131165234;
  public static final int abc_list_selector_holo_light = 2131165235;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165236;
  public static final int abc_popup_background_mtrl_mult = 2131165237;
  public static final int abc_ratingbar_indicator_material = 2131165238;
  public static final int abc_ratingbar_material = 2131165239;
  public static final int abc_ratingbar_small_material = 2131165240;
  /**
   * The scrubber frames follow the same pattern as the check frames above. The 000 and 005
   * suffixes are name parts, and the two frames are one apart at 2131165242 and 2131165243.
   */
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131165241;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165242;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165243;
  public static final int abc_scrubber_primary_mtrl_alpha = 2131165244;
  public static final int abc_scrubber_track_mtrl_alpha = 2131165245;
  public static final int abc_seekbar_thumb_material = 2131165246;
  public static final int abc_seekbar_tick_mark_material = 2131165247;
  public static final int abc_seekbar_track_material = 2131165248;
  public static final int abc_spinner_mtrl_am_alpha = 2131165249;
  public static final int abc_spinner_textfield_background_material = 2131165250;
  public static final int abc_switch_thumb_material = 2131165251;
  public static final int abc_switch_track_mtrl_alpha = 2131165252;
  public static final int abc_tab_indicator_material = 2131165253;
  public static final int abc_tab_indicator_mtrl_alpha = 2131165254;
  public static final int abc_text_cursor_material = 2131165255;
  /**
   * The left, middle and right select handles, each with a dark and a light variant, take the six
   * consecutive values 2131165256 to 2131165261. For each position, light is dark plus one.
   */
  public static final int abc_text_select_handle_left_mtrl_dark = 2131165256;
  public static final int abc_text_select_handle_left_mtrl_light = 2131165257;
  public static final int abc_text_select_handle_middle_mtrl_dark = 2131165258;
  public static final int abc_text_select_handle_middle_mtrl_light = 2131165259;
  public static final int abc_text_select_handle_right_mtrl_dark = 2131165260;
  public static final int abc_text_select_handle_right_mtrl_light = 2131165261;
  public static final int abc_textfield_activated_mtrl_alpha = 2131165262;
  public static final int abc_textfield_default_mtrl_alpha = 2131165263;
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131165264;
  public static final int abc_textfield_search_default_mtrl_alpha = 2131165265;
  public static final int abc_textfield_search_material = 2131165266;
  /**
   * This is the last entry of the unbroken abc_ run that starts at the first field.
   */
  public static final int abc_vector_test = 2131165267;
  /**
   * The numbering jumps here from 2131165267 to 2131165347, a step of 80. The constants therefore
   * do not form one contiguous block, and code must not derive one identifier from another across
   * such a jump. The dark and light audiotrack icons are again one apart.
   */
  public static final int ic_audiotrack_dark = 2131165347;
  public static final int ic_audiotrack_light = 2131165348;
  public static final int ic_dialog_close_dark = 2131165350;
  public static final int ic_dialog_close_light = 2131165351;
  /**
   * The sixteen collapse frames, 00 to 15, hold 2131165368 to 2131165383. Within this run frame n
   * equals 2131165368 plus n; for example, frame 10 gives 2131165378, as listed.
   */
  public static final int ic_group_collapse_00 = 2131165368;
  public static final int ic_group_collapse_01 = 2131165369;
  public static final int ic_group_collapse_02 = 2131165370;
  public static final int ic_group_collapse_03 = 2131165371;
  public static final int ic_group_collapse_04 = 2131165372;
  public static final int ic_group_collapse_05 = 2131165373;
  public static final int ic_group_collapse_06 = 2131165374;
  public static final int ic_group_collapse_07 = 2131165375;
  public static final int ic_group_collapse_08 = 2131165376;
  public static final int ic_group_collapse_09 = 2131165377;
  public static final int ic_group_collapse_10 = 2131165378;
  public static final int ic_group_collapse_11 = 2131165379;
  public static final int ic_group_collapse_12 = 2131165380;
  public static final int ic_group_collapse_13 = 2131165381;
  public static final int ic_group_collapse_14 = 2131165382;
  public static final int ic_group_collapse_15 = 2131165383;
  /**
   * The expand frames start directly after the last collapse frame, so expand_00 is collapse_15
   * plus one. Frame n equals 2131165384 plus n, which gives 2131165399 for frame 15.
   */
  public static final int ic_group_expand_00 = 2131165384;
  public static final int ic_group_expand_01 = 2131165385;
  public static final int ic_group_expand_02 = 2131165386;
  public static final int ic_group_expand_03 = 2131165387;
  public static final int ic_group_expand_04 = 2131165388;
  public static final int ic_group_expand_05 = 2131165389;
  public static final int ic_group_expand_06 = 2131165390;
  public static final int ic_group_expand_07 = 2131165391;
  public static final int ic_group_expand_08 = 2131165392;
  public static final int ic_group_expand_09 = 2131165393;
  public static final int ic_group_expand_10 = 2131165394;
  public static final int ic_group_expand_11 = 2131165395;
  public static final int ic_group_expand_12 = 2131165396;
  public static final int ic_group_expand_13 = 2131165397;
  public static final int ic_group_expand_14 = 2131165398;
  public static final int ic_group_expand_15 = 2131165399;
  /**
   * After another jump, to 2131165422, the pause, play and stop icons each take a dark and a light
   * value one apart. Pause comes first because of alphabetical order.
   */
  public static final int ic_media_pause_dark = 2131165422;
  public static final int ic_media_pause_light = 2131165423;
  public static final int ic_media_play_dark = 2131165424;
  public static final int ic_media_play_light = 2131165425;
  public static final int ic_media_stop_dark = 2131165426;
  public static final int ic_media_stop_light = 2131165427;
  /**
   * The connected frames 00 to 30 alternate dark and light, giving 31 frames times 2 themes, or 62
   * values, from 2131165432 to 2131165493. Frame n in the dark theme is 2131165432 plus 2n, and
   * its light variant is one higher. For example, frame 07 dark is 2131165432 plus 14, which is
   * 2131165446.
   */
  public static final int ic_mr_button_connected_00_dark = 2131165432;
  public static final int ic_mr_button_connected_00_light = 2131165433;
  public static final int ic_mr_button_connected_01_dark = 2131165434;
  public static final int ic_mr_button_connected_01_light = 2131165435;
  public static final int ic_mr_button_connected_02_dark = 2131165436;
  public static final int ic_mr_button_connected_02_light = 2131165437;
  public static final int ic_mr_button_connected_03_dark = 2131165438;
  public static final int ic_mr_button_connected_03_light = 2131165439;
  public static final int ic_mr_button_connected_04_dark = 2131165440;
  public static final int ic_mr_button_connected_04_light = 2131165441;
  public static final int ic_mr_button_connected_05_dark = 2131165442;
  public static final int ic_mr_button_connected_05_light = 2131165443;
  public static final int ic_mr_button_connected_06_dark = 2131165444;
  public static final int ic_mr_button_connected_06_light = 2131165445;
  public static final int ic_mr_button_connected_07_dark = 2131165446;
  public static final int ic_mr_button_connected_07_light = 2131165447;
  public static final int ic_mr_button_connected_08_dark = 2131165448;
  public static final int ic_mr_button_connected_08_light = 2131165449;
  public static final int ic_mr_button_connected_09_dark = 2131165450;
  public static final int ic_mr_button_connected_09_light = 2131165451;
  public static final int ic_mr_button_connected_10_dark = 2131165452;
  public static final int ic_mr_button_connected_10_light = 2131165453;
  public static final int ic_mr_button_connected_11_dark = 2131165454;
  public static final int ic_mr_button_connected_11_light = 2131165455;
  public static final int ic_mr_button_connected_12_dark = 2131165456;
  public static final int ic_mr_button_connected_12_light = 2131165457;
  public static final int ic_mr_button_connected_13_dark = 2131165458;
  public static final int ic_mr_button_connected_13_light = 2131165459;
  public static final int ic_mr_button_connected_14_dark = 2131165460;
  public static final int ic_mr_button_connected_14_light = 2131165461;
  /**
   * Frame 15 sits at the midpoint of the connected run. By the 2n rule, 2131165432 plus 30 gives
   * 2131165462 for dark, and the light variant is one more.
   */
  public static final int ic_mr_button_connected_15_dark = 2131165462;
  public static final int ic_mr_button_connected_15_light = 2131165463;
  public static final int ic_mr_button_connected_16_dark = 2131165464;
  public static final int ic_mr_button_connected_16_light = 2131165465;
  public static final int ic_mr_button_connected_17_dark = 2131165466;
  public static final int ic_mr_button_connected_17_light = 2131165467;
  public static final int ic_mr_button_connected_18_dark = 2131165468;
  public static final int ic_mr_button_connected_18_light = 2131165469;
  public static final int ic_mr_button_connected_19_dark = 2131165470;
  public static final int ic_mr_button_connected_19_light = 2131165471;
  public static final int ic_mr_button_connected_20_dark = 2131165472;
  public static final int ic_mr_button_connected_20_light = 2131165473;
  public static final int ic_mr_button_connected_21_dark = 2131165474;
  public static final int ic_mr_button_connected_21_light = 2131165475;
  public static final int ic_mr_button_connected_22_dark = 2131165476;
  public static final int ic_mr_button_connected_22_light = 2131165477;
  public static final int ic_mr_button_connected_23_dark = 2131165478;
  public static final int ic_mr_button_connected_23_light = 2131165479;
  public static final int ic_mr_button_connected_24_dark = 2131165480;
  public static final int ic_mr_button_connected_24_light = 2131165481;
  public static final int ic_mr_button_connected_25_dark = 2131165482;
  public static final int ic_mr_button_connected_25_light = 2131165483;
  public static final int ic_mr_button_connected_26_dark = 2131165484;
  public static final int ic_mr_button_connected_26_light = 2131165485;
  public static final int ic_mr_button_connected_27_dark = 2131165486;
  public static final int ic_mr_button_connected_27_light = 2131165487;
  public static final int ic_mr_button_connected_28_dark = 2131165488;
  public static final int ic_mr_button_connected_28_light = 2131165489;
  public static final int ic_mr_button_connected_29_dark = 2131165490;
  public static final int ic_mr_button_connected_29_light = 2131165491;
  /**
   * Frame 30 closes the connected run. Dark is 2131165432 plus 60, or 2131165492, and light is
   * 2131165493.
   */
  public static final int ic_mr_button_connected_30_dark = 2131165492;
  public static final int ic_mr_button_connected_30_light = 2131165493;
  /**
   * The connecting frames start right after the last connected frame and use the same layout, with
   * base 2131165494. Frame n dark is that base plus 2n and light is one more; frame 30 light is
   * therefore 2131165494 plus 61, or 2131165555.
   */
  public static final int ic_mr_button_connecting_00_dark = 2131165494;
  public static final int ic_mr_button_connecting_00_light = 2131165495;
  public static final int ic_mr_button_connecting_01_dark = 2131165496;
  public static final int ic_mr_button_connecting_01_light = 2131165497;
  public static final int ic_mr_button_connecting_02_dark = 2131165498;
  public static final int ic_mr_button_connecting_02_light = 2131165499;
  public static final int ic_mr_button_connecting_03_dark = 2131165500;
  public static final int ic_mr_button_connecting_03_light = 2131165501;
  public static final int ic_mr_button_connecting_04_dark = 2131165502;
  public static final int ic_mr_button_connecting_04_light = 2131165503;
  public static final int ic_mr_button_connecting_05_dark = 2131165504;
  public static final int ic_mr_button_connecting_05_light = 2131165505;
  public static final int ic_mr_button_connecting_06_dark = 2131165506;
  public static final int ic_mr_button_connecting_06_light = 2131165507;
  public static final int ic_mr_button_connecting_07_dark = 2131165508;
  public static final int ic_mr_button_connecting_07_light = 2131165509;
  public static final int ic_mr_button_connecting_08_dark = 2131165510;
  public static final int ic_mr_button_connecting_08_light = 2131165511;
  public static final int ic_mr_button_connecting_09_dark = 2131165512;
  public static final int ic_mr_button_connecting_09_light = 2131165513;
  public static final int ic_mr_button_connecting_10_dark = 2131165514;
  public static final int ic_mr_button_connecting_10_light = 2131165515;
  public static final int ic_mr_button_connecting_11_dark = 2131165516;
  public static final int ic_mr_button_connecting_11_light = 2131165517;
  public static final int ic_mr_button_connecting_12_dark = 2131165518;
  public static final int ic_mr_button_connecting_12_light = 2131165519;
  public static final int ic_mr_button_connecting_13_dark = 2131165520;
  public static final int ic_mr_button_connecting_13_light = 2131165521;
  public static final int ic_mr_button_connecting_14_dark = 2131165522;
  public static final int ic_mr_button_connecting_14_light = 2131165523;
  /**
   * Frame 15 of the connecting run follows the same rule. The base 2131165494 plus 30 gives
   * 2131165524 for dark, and light is 2131165525.
   */
  public static final int ic_mr_button_connecting_15_dark = 2131165524;
  public static final int ic_mr_button_connecting_15_light = 2131165525;
  public static final int ic_mr_button_connecting_16_dark = 2131165526;
  public static final int ic_mr_button_connecting_16_light = 2131165527;
  public static final int ic_mr_button_connecting_17_dark = 2131165528;
  public static final int ic_mr_button_connecting_17_light = 2131165529;
  public static final int ic_mr_button_connecting_18_dark = 2131165530;
  public static final int ic_mr_button_connecting_18_light = 2131165531;
  public static final int ic_mr_button_connecting_19_dark = 2131165532;
  public static final int ic_mr_button_connecting_19_light = 2131165533;
  public static final int ic_mr_button_connecting_20_dark = 2131165534;
  public static final int ic_mr_button_connecting_20_light = 2131165535;
  public static final int ic_mr_button_connecting_21_dark = 2131165536;
  public static final int ic_mr_button_connecting_21_light = 2131165537;
  public static final int ic_mr_button_connecting_22_dark = 2131165538;
  public static final int ic_mr_button_connecting_22_light = 2131165539;
  public static final int ic_mr_button_connecting_23_dark = 2131165540;
  public static final int ic_mr_button_connecting_23_light = 2131165541;
  public static final int ic_mr_button_connecting_24_dark = 2131165542;
  public static final int ic_mr_button_connecting_24_light = 2131165543;
  public static final int ic_mr_button_connecting_25_dark = 2131165544;
  public static final int ic_mr_button_connecting_25_light = 2131165545;
  public static final int ic_mr_button_connecting_26_dark = 2131165546;
  public static final int ic_mr_button_connecting_26_light = 2131165547;
  public static final int ic_mr_button_connecting_27_dark = 2131165548;
  public static final int ic_mr_button_connecting_27_light = 2131165549;
  public static final int ic_mr_button_connecting_28_dark = 2131165550;
  public static final int ic_mr_button_connecting_28_light = 2131165551;
  public static final int ic_mr_button_connecting_29_dark = 2131165552;
  public static final int ic_mr_button_connecting_29_light = 2131165553;
  public static final int ic_mr_button_connecting_30_dark = 2131165554;
  public static final int ic_mr_button_connecting_30_light = 2131165555;
  /**
   * Single disabled and disconnected states follow the animated runs as ordinary dark and light
   * pairs. They lie one above the last connecting frame.
   */
  public static final int ic_mr_button_disabled_dark = 2131165556;
  public static final int ic_mr_button_disabled_light = 2131165557;
  public static final int ic_mr_button_disconnected_dark = 2131165558;
  public static final int ic_mr_button_disconnected_light = 2131165559;
  /**
   * The grey button has no dark or light variant, so a caller that picks a theme suffix cannot
   * reach this constant that way. It ends the ic_mr_ block at 2131165560.
   */
  public static final int ic_mr_button_grey = 2131165560;
  /**
   * In this group alphabetical order splits the speaker pair. The speaker dark icon is 2131165573,
   * but its light variant is 2131165576, because the two speaker group entries sort between them.
   * Light is not dark plus one here, so each variant must be looked up by name.
   */
  public static final int ic_vol_type_speaker_dark = 2131165573;
  public static final int ic_vol_type_speaker_group_dark = 2131165574;
  public static final int ic_vol_type_speaker_group_light = 2131165575;
  public static final int ic_vol_type_speaker_light = 2131165576;
  public static final int ic_vol_type_tv_dark = 2131165577;
  public static final int ic_vol_type_tv_light = 2131165578;
  /**
   * The mr_button_ entries begin after a jump from 2131165578 to 2131165591. The connected,
   * connecting and plain button constants each come as dark then light.
   */
  public static final int mr_button_connected_dark = 2131165591;
  public static final int mr_button_connected_light = 2131165592;
  public static final int mr_button_connecting_dark = 2131165593;
  public static final int mr_button_connecting_light = 2131165594;
  /**
   * The plain button pair sorts after the connected and connecting pairs because "d" sorts after
   * "c". That is why it holds 2131165595 and 2131165596 rather than the first values of this
   * block.
   */
  public static final int mr_button_dark = 2131165595;
  public static final int mr_button_light = 2131165596;
  public static final int mr_dialog_close_dark = 2131165597;
  public static final int mr_dialog_close_light = 2131165598;
  public static final int mr_dialog_material_background_dark = 2131165599;
  public static final int mr_dialog_material_background_light = 2131165600;
  /**
   * These group collapse and expand constants are separate single entries with no theme variant.
   * They are distinct from the sixteen numbered frames of each kind defined earlier.
   */
  public static final int mr_group_collapse = 2131165601;
  public static final int mr_group_expand = 2131165602;
  /**
   * The mr_ media pause, play and stop icons have their own identifiers, 2131165603 to 2131165608.
   * These do not equal the ic_media_ values above, so the two sets are not interchangeable
   * numbers.
   */
  public static final int mr_media_pause_dark = 2131165603;
  public static final int mr_media_pause_light = 2131165604;
  public static final int mr_media_play_dark = 2131165605;
  public static final int mr_media_play_light = 2131165606;
  public static final int mr_media_stop_dark = 2131165607;
  public static final int mr_media_stop_light = 2131165608;
  /**
   * The audiotrack pair ends the mr_ block at 2131165610. The notification entries continue
   * without a gap.
   */
  public static final int mr_vol_type_audiotrack_dark = 2131165609;
  public static final int mr_vol_type_audiotrack_light = 2131165610;
  /**
   * The notification entries take twelve consecutive values, 2131165611 to 2131165622, ordered by
   * name.
   */
  public static final int notification_action_background = 2131165611;
  public static final int notification_bg = 2131165612;
  /**
   * The shorter name bg_low sorts before bg_low_normal and bg_low_pressed. A name that is a prefix
   * of another therefore gets the lower value.
   */
  public static final int notification_bg_low = 2131165613;
  public static final int notification_bg_low_normal = 2131165614;
  public static final int notification_bg_low_pressed = 2131165615;
  public static final int notification_bg_normal = 2131165616;
  public static final int notification_bg_normal_pressed = 2131165617;
  public static final int notification_icon_background = 2131165618;
  public static final int notification_template_icon_bg = 2131165619;
  public static final int notification_template_icon_low_bg = 2131165620;
  public static final int notification_tile_bg = 2131165621;
  /**
   * The notify_ entry sorts after every notification_ name, because "y" follows "i" at the
   * position where the two prefixes first differ.
   */
  public static final int notify_panel_notification_icon_bg = 2131165622;
  /**
   * The numbering jumps again, from 2131165622 to 2131165675. The tooltip frame pair closes the
   * table, and its light entry, 2131165676, is the largest value in the table.
   */
  public static final int tooltip_frame_dark = 2131165675;
  public static final int tooltip_frame_light = 2131165676;
}
