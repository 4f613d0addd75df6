package sollerix.toponavigator.maps;

public final class R {
	public static final class attr {
		/**
		@attr name sollerix.toponavigator.maps:showText
		*/
		public static final int showText=0x7f010000;
		/**
		@attr name sollerix.toponavigator.maps:labelPosition
		*/
		public static final int labelPosition=0x7f010001;
		/**
		@attr name sollerix.toponavigator.maps:orientation
		*/
		public static final int orientation=0x7f010002;
		/**
		@attr name sollerix.toponavigator.maps:rowCount
		*/
		public static final int rowCount=0x7f010003;
		/**
		@attr name sollerix.toponavigator.maps:columnCount
		*/
		public static final int columnCount=0x7f010004;
		/**
		@attr name sollerix.toponavigator.maps:useDefaultMargins
		*/
		public static final int useDefaultMargins=0x7f010005;
		/**
		@attr name sollerix.toponavigator.maps:alignmentMode
		*/
		public static final int alignmentMode=0x7f010006;
		/**
		@attr name sollerix.toponavigator.maps:rowOrderPreserved
		*/
		public static final int rowOrderPreserved=0x7f010007;
		/**
		@attr name sollerix.toponavigator.maps:columnOrderPreserved
		*/
		public static final int columnOrderPreserved=0x7f010008;
		/**
		@attr name sollerix.toponavigator.maps:layout_row
		*/
		public static final int layout_row=0x7f010009;
		/**
		@attr name sollerix.toponavigator.maps:layout_rowSpan
		*/
		public static final int layout_rowSpan=0x7f01000a;
		/**
		@attr name sollerix.toponavigator.maps:layout_rowWeight
		*/
		public static final int layout_rowWeight=0x7f01000b;
		/**
		@attr name sollerix.toponavigator.maps:layout_column
		*/
		public static final int layout_column=0x7f01000c;
		/**
		@attr name sollerix.toponavigator.maps:layout_columnSpan
		*/
		public static final int layout_columnSpan=0x7f01000d;
		/**
		@attr name sollerix.toponavigator.maps:layout_columnWeight
		*/
		public static final int layout_columnWeight=0x7f01000e;
		/**
		@attr name sollerix.toponavigator.maps:layout_gravity
		*/
		public static final int layout_gravity=0x7f01000f;
		/**
		@attr name sollerix.toponavigator.maps:state_button_disabled
		*/
		public static final int state_button_disabled=0x7f010011;
		/**
		@attr name sollerix.toponavigator.maps:state_button_checked
		*/
		public static final int state_button_checked=0x7f010012;
		/**
		@attr name sollerix.toponavigator.maps:entryImages
		*/
		public static final int entryImages=0x7f010010;
	}
	public static final class array {
		public static final int AutoZoomTypes=0x7f060000;
		public static final int AutoZoomTypesValues=0x7f060011;
		public static final int CacheClearTypes=0x7f060012;
		public static final int CacheClearValues=0x7f060013;
		public static final int CacheClearValuesUse=0x7f060014;
		public static final int CacheSizeTypes=0x7f060001;
		public static final int CacheSizeValues=0x7f060015;
		public static final int CacheSizeValuesUse=0x7f060016;
		public static final int ChartTypes=0x7f060002;
		public static final int DegreesUnits=0x7f060003;
		public static final int GPSDistanceAccuracy=0x7f060004;
		public static final int GPSDistanceAccuracyValues=0x7f060017;
		public static final int GPSDistanceAccuracyValuesUse=0x7f060018;
		public static final int GPSTimeAccuracy=0x7f060005;
		public static final int GPSTimeAccuracyValues=0x7f060019;
		public static final int GPSTimeAccuracyValuesUse=0x7f06001a;
		public static final int GeneralizeMode=0x7f060006;
		public static final int GeneralizeModeValues=0x7f06001b;
		public static final int GeneralizeModeValuesUse=0x7f06001c;
		public static final int MapShortNames=0x7f060007;
		public static final int MapTypeDescriptions=0x7f060008;
		public static final int MapTypesDirNames=0x7f06001d;
		public static final int MapTypesNames=0x7f060009;
		public static final int MapTypesServers=0x7f06001e;
		public static final int MapTypesUrls=0x7f06001f;
		public static final int MapTypesValues=0x7f060020;
		public static final int MapTypesZoomLimits=0x7f060021;
		public static final int OrientTypes=0x7f06000a;
		public static final int OrientValues=0x7f060022;
		public static final int TrackRenderTypes=0x7f06000b;
		public static final int ZoomScaleModeValues=0x7f06000c;
		public static final int ZoomScaleModeValuesLargeDPIs=0x7f06000d;
		public static final int ZoomScaleModeValuesLargeDPIsUse=0x7f060023;
		public static final int ZoomScaleModeValuesUse=0x7f060024;
		public static final int curIconImages=0x7f060025;
		public static final int curIconNames=0x7f060010;
		public static final int curIconValues=0x7f060026;
		public static final int route_height_values=0x7f06000e;
		public static final int wptImages=0x7f06000f;
		public static final int wptNames=0x7f060027;
		public static final int wptNamesGoogleIcons=0x7f060028;
	}
	public static final class dimen {
		public static final int default_gap=0x7f090000;
	}
	public static final class color {
		public static final int link_about=0x7f080000;
		public static final int orange_focused=0x7f080001;
		public static final int orange_pressed=0x7f080002;
		public static final int white=0x7f080003;
	}
	public static final class drawable {
		public static final int activate=0x7f020000;
		public static final int activity_101_1=0x7f020001;
		public static final int activity_101_2=0x7f020002;
		public static final int activity_101_3=0x7f020003;
		public static final int activity_101_4=0x7f020004;
		public static final int activity_101_5=0x7f020005;
		public static final int activity_102_1=0x7f020006;
		public static final int activity_102_2=0x7f020007;
		public static final int activity_102_3=0x7f020008;
		public static final int activity_102_4=0x7f020009;
		public static final int activity_102_5=0x7f02000a;
		public static final int activity_11_1=0x7f02000b;
		public static final int activity_11_2=0x7f02000c;
		public static final int activity_11_3=0x7f02000d;
		public static final int activity_11_4=0x7f02000e;
		public static final int activity_11_5=0x7f02000f;
		public static final int activity_13_1=0x7f020010;
		public static final int activity_13_2=0x7f020011;
		public static final int activity_13_3=0x7f020012;
		public static final int activity_13_4=0x7f020013;
		public static final int activity_13_5=0x7f020014;
		public static final int activity_14_1=0x7f020015;
		public static final int activity_14_2=0x7f020016;
		public static final int activity_14_3=0x7f020017;
		public static final int activity_14_4=0x7f020018;
		public static final int activity_14_5=0x7f020019;
		public static final int activity_31_1=0x7f02001a;
		public static final int activity_31_2=0x7f02001b;
		public static final int activity_31_3=0x7f02001c;
		public static final int activity_31_4=0x7f02001d;
		public static final int activity_31_5=0x7f02001e;
		public static final int activity_32_1=0x7f02001f;
		public static final int activity_32_2=0x7f020020;
		public static final int activity_32_3=0x7f020021;
		public static final int activity_32_4=0x7f020022;
		public static final int activity_32_5=0x7f020023;
		public static final int activity_33_1=0x7f020024;
		public static final int activity_33_2=0x7f020025;
		public static final int activity_33_3=0x7f020026;
		public static final int activity_33_4=0x7f020027;
		public static final int activity_33_5=0x7f020028;
		public static final int activity_41_1=0x7f020029;
		public static final int activity_41_2=0x7f02002a;
		public static final int activity_41_3=0x7f02002b;
		public static final int activity_41_4=0x7f02002c;
		public static final int activity_41_5=0x7f02002d;
		public static final int activity_42_1=0x7f02002e;
		public static final int activity_42_2=0x7f02002f;
		public static final int activity_42_3=0x7f020030;
		public static final int activity_42_4=0x7f020031;
		public static final int activity_42_5=0x7f020032;
		public static final int activity_71_1=0x7f020033;
		public static final int activity_71_2=0x7f020034;
		public static final int activity_71_3=0x7f020035;
		public static final int activity_71_4=0x7f020036;
		public static final int activity_71_5=0x7f020037;
		public static final int activity_72_1=0x7f020038;
		public static final int activity_72_2=0x7f020039;
		public static final int activity_72_3=0x7f02003a;
		public static final int activity_72_4=0x7f02003b;
		public static final int activity_72_5=0x7f02003c;
		public static final int activity_73_1=0x7f02003d;
		public static final int activity_73_2=0x7f02003e;
		public static final int activity_73_3=0x7f02003f;
		public static final int activity_73_4=0x7f020040;
		public static final int activity_73_5=0x7f020041;
		public static final int alt_asc=0x7f020042;
		public static final int alt_desc=0x7f020043;
		public static final int alt_diff=0x7f020044;
		public static final int alt_max=0x7f020045;
		public static final int alt_min=0x7f020046;
		public static final int anchor_blue=0x7f020047;
		public static final int anchor_red=0x7f020048;
		public static final int arrow_minus=0x7f020049;
		public static final int arrow_n=0x7f02004a;
		public static final int arrow_p=0x7f02004b;
		public static final int arrow_plus=0x7f02004c;
		public static final int arrowright=0x7f02004d;
		public static final int arrows1_black=0x7f02004e;
		public static final int arrows1_blue=0x7f02004f;
		public static final int arrows1_green=0x7f020050;
		public static final int arrows1_red=0x7f020051;
		public static final int arrows2_black=0x7f020052;
		public static final int arrows2_blue=0x7f020053;
		public static final int arrows2_green=0x7f020054;
		public static final int arrows2_red=0x7f020055;
		public static final int arrows3_black=0x7f020056;
		public static final int arrows3_blue=0x7f020057;
		public static final int arrows3_green=0x7f020058;
		public static final int arrows3_red=0x7f020059;
		public static final int button=0x7f02005a;
		public static final int button_black=0x7f02005b;
		public static final int button_disabled=0x7f02005c;
		public static final int button_disabled_list=0x7f02005d;
		public static final int button_disabled_transparent=0x7f02005e;
		public static final int button_enabled=0x7f02005f;
		public static final int button_enabled_black=0x7f020060;
		public static final int button_enabled_head=0x7f020061;
		public static final int button_enabled_list=0x7f020062;
		public static final int button_enabled_transparent=0x7f020063;
		public static final int button_focused=0x7f020064;
		public static final int button_head=0x7f020065;
		public static final int button_list=0x7f020066;
		public static final int button_pressed=0x7f020067;
		public static final int button_pressed_list=0x7f020068;
		public static final int button_pressed_transparent=0x7f020069;
		public static final int button_transparent=0x7f02006a;
		public static final int camera=0x7f02006b;
		public static final int chart=0x7f02006c;
		public static final int checked=0x7f02006d;
		public static final int checked_toggle=0x7f02006e;
		public static final int church_red=0x7f02006f;
		public static final int city_1=0x7f020070;
		public static final int city_2=0x7f020071;
		public static final int city_3=0x7f020072;
		public static final int city_4=0x7f020073;
		public static final int city_5=0x7f020074;
		public static final int city_6=0x7f020075;
		public static final int color_ramp=0x7f020076;
		public static final int data_track=0x7f020077;
		public static final int data_track_p=0x7f020078;
		public static final int data_wpt=0x7f020079;
		public static final int data_wpt2=0x7f02007a;
		public static final int del_lines=0x7f02007b;
		public static final int del_nav_points=0x7f02007c;
		public static final int del_vertex=0x7f02007d;
		public static final int digitize_n=0x7f02007e;
		public static final int digitize_p=0x7f02007f;
		public static final int dist_2d=0x7f020080;
		public static final int dist_3d=0x7f020081;
		public static final int export=0x7f020082;
		public static final int export_formats=0x7f020083;
		public static final int export_gpx=0x7f020084;
		public static final int export_kml=0x7f020085;
		public static final int export_kmz=0x7f020086;
		public static final int export_tml=0x7f020087;
		public static final int feat_properties=0x7f020088;
		public static final int find2=0x7f020089;
		public static final int find_nav=0x7f02008a;
		public static final int find_on_map_list_back=0x7f02008b;
		public static final int get_navigation=0x7f02008c;
		public static final int get_navigation_mnu=0x7f02008d;
		public static final int gps_info=0x7f02008e;
		public static final int gps_off=0x7f02008f;
		public static final int gps_on=0x7f020090;
		public static final int graph_max_width=0x7f020091;
		public static final int graph_mid_width=0x7f020092;
		public static final int graph_min_width=0x7f020093;
		public static final int graphs_alt_current_value=0x7f020094;
		public static final int graphs_alt_max=0x7f020095;
		public static final int graphs_alt_min=0x7f020096;
		public static final int graphs_alt_total=0x7f020097;
		public static final int graphs_button_open=0x7f020098;
		public static final int graphs_close=0x7f020099;
		public static final int graphs_length_2d=0x7f02009a;
		public static final int graphs_length_3d=0x7f02009b;
		public static final int graphs_pdop_avg=0x7f02009c;
		public static final int graphs_pdop_current_value=0x7f02009d;
		public static final int graphs_pdop_down=0x7f02009e;
		public static final int graphs_pdop_range=0x7f02009f;
		public static final int graphs_pdop_up=0x7f0200a0;
		public static final int graphs_reset=0x7f0200a1;
		public static final int graphs_slope_avg=0x7f0200a2;
		public static final int graphs_slope_current_value=0x7f0200a3;
		public static final int graphs_slope_down=0x7f0200a4;
		public static final int graphs_slope_range=0x7f0200a5;
		public static final int graphs_slope_up=0x7f0200a6;
		public static final int graphs_speed_avg=0x7f0200a7;
		public static final int graphs_speed_current_value=0x7f0200a8;
		public static final int graphs_speed_max=0x7f0200a9;
		public static final int graphs_speed_min=0x7f0200aa;
		public static final int graphs_time_duration=0x7f0200ab;
		public static final int herrco_button_background=0x7f0200ac;
		public static final int herrco_button_checked_normal=0x7f0200ad;
		public static final int herrco_button_checked_pressed=0x7f0200ae;
		public static final int herrco_button_disabled=0x7f0200af;
		public static final int herrco_button_normal=0x7f0200b0;
		public static final int herrco_button_pressed=0x7f0200b1;
		public static final int herrco_splash_all=0x7f0200b2;
		public static final int herrco_splash_glass=0x7f0200b3;
		public static final int hide_toolbar=0x7f0200b4;
		public static final int house_blue=0x7f0200b5;
		public static final int house_red=0x7f0200b6;
		public static final int ic_accept=0x7f0200b7;
		public static final int ic_add=0x7f0200b8;
		public static final int ic_bin_clean=0x7f0200b9;
		public static final int ic_bin_complete_1_3=0x7f0200ba;
		public static final int ic_bin_complete_2_3=0x7f0200bb;
		public static final int ic_bin_complete_3_3=0x7f0200bc;
		public static final int ic_bin_complete_4_3=0x7f0200bd;
		public static final int ic_bin_damage_body=0x7f0200be;
		public static final int ic_bin_damage_cap=0x7f0200bf;
		public static final int ic_bin_damage_hidge=0x7f0200c0;
		public static final int ic_bin_damage_lever=0x7f0200c1;
		public static final int ic_bin_damage_stick=0x7f0200c2;
		public static final int ic_bin_damage_wheel=0x7f0200c3;
		public static final int ic_bin_dirty=0x7f0200c4;
		public static final int ic_bin_glass_1=0x7f0200c5;
		public static final int ic_bin_glass_2=0x7f0200c6;
		public static final int ic_bin_glass_3=0x7f0200c7;
		public static final int ic_bin_quality_medium=0x7f0200c8;
		public static final int ic_bin_quality_minus=0x7f0200c9;
		public static final int ic_bin_quality_plus=0x7f0200ca;
		public static final int ic_bin_type_all=0x7f0200cb;
		public static final int ic_bin_type_glass=0x7f0200cc;
		public static final int ic_bin_type_metal=0x7f0200cd;
		public static final int ic_bin_type_other=0x7f0200ce;
		public static final int ic_bin_type_paper=0x7f0200cf;
		public static final int ic_bin_type_plastic=0x7f0200d0;
		public static final int ic_camera=0x7f0200d1;
		public static final int ic_herrco_logo=0x7f0200d2;
		public static final int ic_launcher=0x7f0200d3;
		public static final int ic_list_more=0x7f0200d4;
		public static final int ic_list_more_selected=0x7f0200d5;
		public static final int ic_menu_normal=0x7f0200d6;
		public static final int ic_menu_pressed=0x7f0200d7;
		public static final int ic_menu_show=0x7f0200d8;
		public static final int ic_mnu_herco_data=0x7f0200d9;
		public static final int ic_mnu_herco_start=0x7f0200da;
		public static final int ic_mnu_herco_stop=0x7f0200db;
		public static final int ic_recycle_bin_blue=0x7f0200dc;
		public static final int ic_recycle_bin_blue_small=0x7f0200dd;
		public static final int ic_recycle_bin_disabled=0x7f0200de;
		public static final int ic_recycle_bin_green=0x7f0200df;
		public static final int ic_recycle_bin_green_small=0x7f0200e0;
		public static final int ic_up=0x7f0200e1;
		public static final int icon=0x7f0200e2;
		public static final int import_trace=0x7f0200e3;
		public static final int invisible=0x7f0200e4;
		public static final int lap=0x7f0200e5;
		public static final int linearlayout_border=0x7f0200e6;
		public static final int linearlayout_border_fill=0x7f0200e7;
		public static final int lmk_red=0x7f0200e8;
		public static final int locate_n=0x7f0200e9;
		public static final int mapcenter=0x7f0200ea;
		public static final int monastery_red=0x7f0200eb;
		public static final int moni=0x7f0200ec;
		public static final int monuments_1=0x7f0200ed;
		public static final int monuments_2=0x7f0200ee;
		public static final int monuments_3=0x7f0200ef;
		public static final int monuments_4=0x7f0200f0;
		public static final int monuments_5=0x7f0200f1;
		public static final int monuments_6=0x7f0200f2;
		public static final int moving_time=0x7f0200f3;
		public static final int nav_dest=0x7f0200f4;
		public static final int nav_dest_press=0x7f0200f5;
		public static final int nav_end=0x7f0200f6;
		public static final int nav_end_mark=0x7f0200f7;
		public static final int nav_gps_on=0x7f0200f8;
		public static final int nav_start=0x7f0200f9;
		public static final int nav_start_mark=0x7f0200fa;
		public static final int nav_start_press=0x7f0200fb;
		public static final int nav_stop_mark=0x7f0200fc;
		public static final int navigation=0x7f0200fd;
		public static final int old_locate_n=0x7f0200fe;
		public static final int person=0x7f0200ff;
		public static final int pin_blue=0x7f020100;
		public static final int pin_green=0x7f020101;
		public static final int pin_red=0x7f020102;
		public static final int pin_yellow=0x7f020103;
		public static final int precache=0x7f020104;
		public static final int progressstyle_blue=0x7f020105;
		public static final int progressstyle_green=0x7f020106;
		public static final int quickaction_arrow_down=0x7f020107;
		public static final int quickaction_arrow_up=0x7f020108;
		public static final int quickaction_slider_background=0x7f020109;
		public static final int quickaction_slider_background_s=0x7f02010a;
		public static final int quickaction_slider_btn=0x7f02010b;
		public static final int quickaction_slider_grip_left=0x7f02010c;
		public static final int quickaction_slider_grip_right=0x7f02010d;
		public static final int rest_time=0x7f02010e;
		public static final int routing_4x4=0x7f02010f;
		public static final int routing_extreme4x4=0x7f020110;
		public static final int routing_faster=0x7f020111;
		public static final int routing_hiking=0x7f020112;
		public static final int routing_shorter=0x7f020113;
		public static final int routing_suv=0x7f020114;
		public static final int search=0x7f020115;
		public static final int settings=0x7f020116;
		public static final int settings2=0x7f020117;
		public static final int show_toolbar=0x7f020118;
		public static final int speed_avg=0x7f020119;
		public static final int speed_max=0x7f02011a;
		public static final int speed_min=0x7f02011b;
		public static final int splash=0x7f02011c;
		public static final int split_vertex=0x7f02011d;
		public static final int star_blue=0x7f02011e;
		public static final int star_green=0x7f02011f;
		public static final int star_red=0x7f020120;
		public static final int star_yellow=0x7f020121;
		public static final int state_button_background=0x7f020122;
		public static final int state_button_checked_normal=0x7f020123;
		public static final int state_button_checked_pressed=0x7f020124;
		public static final int state_button_disabled=0x7f020125;
		public static final int state_button_normal=0x7f020126;
		public static final int state_button_pressed=0x7f020127;
		public static final int status_digitize=0x7f020128;
		public static final int status_gps=0x7f020129;
		public static final int status_mouse=0x7f02012a;
		public static final int table_back=0x7f02012b;
		public static final int table_cell1=0x7f02012c;
		public static final int table_cell2=0x7f02012d;
		public static final int table_cell_head=0x7f02012e;
		public static final int tiles_along_route=0x7f02012f;
		public static final int tilt_dn=0x7f020130;
		public static final int tilt_up=0x7f020131;
		public static final int time_dur=0x7f020132;
		public static final int time_start=0x7f020133;
		public static final int tn6=0x7f020134;
		public static final int toggle=0x7f020135;
		public static final int total_time=0x7f020136;
		public static final int tracks_management=0x7f020137;
		public static final int tracks_number_vertices=0x7f020138;
		public static final int trash=0x7f020139;
		public static final int unchecked=0x7f02013a;
		public static final int union_lines=0x7f02013b;
		public static final int units=0x7f02013c;
		public static final int vertex_to_wpt=0x7f02013d;
		public static final int visible=0x7f02013e;
		public static final int visible_toggle=0x7f02013f;
		public static final int waypoints_management=0x7f020140;
		public static final int white=0x7f020141;
		public static final int windgenerator=0x7f020142;
		public static final int wpts_tracks_mng=0x7f020143;
		public static final int zoom_in_n=0x7f020144;
		public static final int zoom_out_n=0x7f020145;
	}
	public static final class id {
		public static final int AreaPreview=0x7f0c0032;
		public static final int DownloadDescription=0x7f0c0030;
		public static final int MaxZoom_max=0x7f0c002e;
		public static final int MaxZoom_min=0x7f0c0028;
		public static final int MinZoom_max=0x7f0c002d;
		public static final int MinZoom_min=0x7f0c0027;
		public static final int RelativeLayout1=0x7f0c0049;
		public static final int ZoomToDownload_max=0x7f0c002c;
		public static final int ZoomToDownload_max_label=0x7f0c002b;
		public static final int ZoomToDownload_min=0x7f0c0026;
		public static final int ZoomToDownload_min_label=0x7f0c0025;
		public static final int actionButtons=0x7f0c008a;
		public static final int action_select_picture=0x7f0c0150;
		public static final int action_take_picture=0x7f0c0151;
		public static final int alignBounds=0x7f0c0004;
		public static final int alignMargins=0x7f0c0005;
		public static final int alt_asc=0x7f0c0121;
		public static final int alt_desc=0x7f0c0123;
		public static final int alt_diff=0x7f0c0122;
		public static final int alt_max=0x7f0c011f;
		public static final int alt_min=0x7f0c0120;
		public static final int android_ver=0x7f0c0015;
		public static final int appVer=0x7f0c0013;
		public static final int arrow_down=0x7f0c00ac;
		public static final int arrow_up=0x7f0c00a8;
		public static final int avgValue=0x7f0c00fc;
		public static final int bottom=0x7f0c0006;
		public static final int btnCancel=0x7f0c0061;
		public static final int btnClearRoute=0x7f0c008e;
		public static final int btnColor1=0x7f0c0111;
		public static final int btnColor2=0x7f0c0112;
		public static final int btnColor3=0x7f0c0113;
		public static final int btnColor4=0x7f0c0114;
		public static final int btnColor5=0x7f0c0115;
		public static final int btnDelete=0x7f0c0073;
		public static final int btnGetRoute=0x7f0c008f;
		public static final int btnLabel0=0x7f0c0116;
		public static final int btnLabel1=0x7f0c0117;
		public static final int btnLabel2=0x7f0c0118;
		public static final int btnLabel3=0x7f0c0119;
		public static final int btnLabel4=0x7f0c011a;
		public static final int btnLabel5=0x7f0c011b;
		public static final int btnOk=0x7f0c0060;
		public static final int btnSetDest=0x7f0c008d;
		public static final int btnSetStart=0x7f0c008c;
		public static final int btnSetStartGPS=0x7f0c008b;
		public static final int btn_activate=0x7f0c001c;
		public static final int btn_copy=0x7f0c001d;
		public static final int btn_gpxExport=0x7f0c0036;
		public static final int btn_kmlExport=0x7f0c0034;
		public static final int btn_kmzExport=0x7f0c0035;
		public static final int btn_size_minus=0x7f0c010d;
		public static final int btn_size_plus=0x7f0c010f;
		public static final int btn_tmlExport=0x7f0c0033;
		public static final int buttonCancel=0x7f0c00f2;
		public static final int buttonCollapse=0x7f0c0105;
		public static final int buttonFind=0x7f0c003c;
		public static final int buttonMove=0x7f0c0133;
		public static final int buttonOK=0x7f0c00f1;
		public static final int buttonReset=0x7f0c0106;
		public static final int buttonSetWidth_3=0x7f0c0103;
		public static final int buttonSetWidth_4=0x7f0c0104;
		public static final int buttonShowOnMap=0x7f0c0134;
		public static final int button_minus_max=0x7f0c002a;
		public static final int button_minus_min=0x7f0c0024;
		public static final int button_plus_max=0x7f0c002f;
		public static final int button_plus_min=0x7f0c0029;
		public static final int center=0x7f0c0007;
		public static final int center_horizontal=0x7f0c0008;
		public static final int center_vertical=0x7f0c0009;
		public static final int chart=0x7f0c0020;
		public static final int check=0x7f0c0083;
		public static final int checkForceUpdate=0x7f0c0031;
		public static final int checkSendEmail=0x7f0c0037;
		public static final int checkTolls=0x7f0c00af;
		public static final int check_1=0x7f0c00b8;
		public static final int check_2=0x7f0c00be;
		public static final int check_3=0x7f0c00c4;
		public static final int check_4=0x7f0c00ca;
		public static final int check_5=0x7f0c00d0;
		public static final int check_6=0x7f0c00d6;
		public static final int clip_horizontal=0x7f0c000a;
		public static final int clip_vertical=0x7f0c000b;
		public static final int closeGraph=0x7f0c001f;
		public static final int company=0x7f0c0014;
		public static final int curValue=0x7f0c00f9;
		public static final int data_delete=0x7f0c013d;
		public static final int data_export=0x7f0c013a;
		public static final int data_prop=0x7f0c0138;
		public static final int data_set_check=0x7f0c013b;
		public static final int data_set_uncheck=0x7f0c013c;
		public static final int distImage=0x7f0c00fe;
		public static final int distValue=0x7f0c00fd;
		public static final int dist_2d=0x7f0c011c;
		public static final int dist_3d=0x7f0c011d;
		public static final int distance=0x7f0c00a5;
		public static final int editSrchText=0x7f0c003b;
		public static final int editTextFName=0x7f0c003a;
		public static final int edit_devID=0x7f0c001a;
		public static final int edit_key=0x7f0c001b;
		public static final int end=0x7f0c000c;
		public static final int endText=0x7f0c0041;
		public static final int fill=0x7f0c000d;
		public static final int fill_horizontal=0x7f0c000e;
		public static final int fill_vertical=0x7f0c000f;
		public static final int findonmap_holder=0x7f0c0088;
		public static final int footer=0x7f0c00ab;
		public static final int fragment_holder=0x7f0c0087;
		public static final int frameBins=0x7f0c0057;
		public static final int frameBinsBlue=0x7f0c0058;
		public static final int frameBinsGreen=0x7f0c005b;
		public static final int frameButtons=0x7f0c005f;
		public static final int header2=0x7f0c00a7;
		public static final int horizontal=0x7f0c0002;
		public static final int i_more=0x7f0c0080;
		public static final int image=0x7f0c0082;
		public static final int imageIndicator=0x7f0c00f8;
		public static final int imageRouteType=0x7f0c00e6;
		public static final int imageView10=0x7f0c0127;
		public static final int imageView11=0x7f0c0129;
		public static final int imageView12=0x7f0c012b;
		public static final int imageView2=0x7f0c0040;
		public static final int imageView3=0x7f0c00b9;
		public static final int imageView4=0x7f0c00bf;
		public static final int imageView5=0x7f0c00c5;
		public static final int imageView6=0x7f0c00cb;
		public static final int imageView7=0x7f0c00d1;
		public static final int imageView8=0x7f0c00d7;
		public static final int imageView9=0x7f0c0125;
		public static final int imageViewFormats=0x7f0c0038;
		public static final int imageViewWpt=0x7f0c0137;
		public static final int imagegrid=0x7f0c0021;
		public static final int imageview=0x7f0c00a6;
		public static final int imgAdd1=0x7f0c0074;
		public static final int imgAdd2=0x7f0c0075;
		public static final int imgAdd3=0x7f0c0076;
		public static final int imgBimComplete=0x7f0c004e;
		public static final int imgBinClean=0x7f0c004f;
		public static final int imgBinColor=0x7f0c004c;
		public static final int imgBinComplete_1_3=0x7f0c0068;
		public static final int imgBinComplete_2_3=0x7f0c0069;
		public static final int imgBinComplete_3_3=0x7f0c006a;
		public static final int imgBinComplete_4_3=0x7f0c006b;
		public static final int imgBinDirty=0x7f0c0071;
		public static final int imgBinQuality=0x7f0c0050;
		public static final int imgBinQualityMedium=0x7f0c006e;
		public static final int imgBinQualityMinus=0x7f0c006f;
		public static final int imgBinQualityPlus=0x7f0c006d;
		public static final int imgBinType=0x7f0c004d;
		public static final int imgBinTypeAll=0x7f0c0067;
		public static final int imgBinTypeGlass=0x7f0c0063;
		public static final int imgBinTypeMetal=0x7f0c0065;
		public static final int imgBinTypeOther=0x7f0c0066;
		public static final int imgBinTypePaper=0x7f0c0062;
		public static final int imgBinTypePlastic=0x7f0c0064;
		public static final int imgBlueBins=0x7f0c007b;
		public static final int imgCheck=0x7f0c0079;
		public static final int imgDamageBody=0x7f0c0052;
		public static final int imgDamageCap=0x7f0c0051;
		public static final int imgDamageHidge=0x7f0c0053;
		public static final int imgDamageLever=0x7f0c0054;
		public static final int imgDamageStick=0x7f0c0056;
		public static final int imgDamageWheel=0x7f0c0055;
		public static final int imgGreenBin=0x7f0c007d;
		public static final int imgHercoAdd=0x7f0c0089;
		public static final int imgLeftBlue=0x7f0c0059;
		public static final int imgLeftGreen=0x7f0c003e;
		public static final int imgLogo=0x7f0c00f3;
		public static final int imgRightBlue=0x7f0c005a;
		public static final int imgRightGreen=0x7f0c005c;
		public static final int imgType=0x7f0c004a;
		public static final int imgVisible=0x7f0c0078;
		public static final int inputName=0x7f0c0109;
		public static final int inputText=0x7f0c012f;
		public static final int inputTextAlt=0x7f0c0132;
		public static final int inputTextComment=0x7f0c0130;
		public static final int inputTextLat=0x7f0c0136;
		public static final int inputTextLon=0x7f0c0135;
		public static final int install_id=0x7f0c0016;
		public static final int iv_icon=0x7f0c0018;
		public static final int lblVersion=0x7f0c00f7;
		public static final int left=0x7f0c0000;
		public static final int list=0x7f0c0077;
		public static final int listView1=0x7f0c00a3;
		public static final int listViewItems=0x7f0c00df;
		public static final int listViewResults=0x7f0c0042;
		public static final int lstBins=0x7f0c005e;
		public static final int mainmapview=0x7f0c0086;
		public static final int maxValue=0x7f0c00fa;
		public static final int minValue=0x7f0c00fb;
		public static final int mnuDnldAdventures=0x7f0c013f;
		public static final int mnu_check_all=0x7f0c014b;
		public static final int mnu_check_none=0x7f0c014c;
		public static final int mnu_delete=0x7f0c014f;
		public static final int mnu_download_tiles=0x7f0c013e;
		public static final int mnu_export=0x7f0c014a;
		public static final int mnu_find=0x7f0c0144;
		public static final int mnu_gps_info=0x7f0c0148;
		public static final int mnu_herco_data=0x7f0c0142;
		public static final int mnu_herco_start=0x7f0c0140;
		public static final int mnu_herco_stop=0x7f0c0141;
		public static final int mnu_import=0x7f0c0139;
		public static final int mnu_main_activate=0x7f0c0149;
		public static final int mnu_main_id_MngWaypoints=0x7f0c0147;
		public static final int mnu_main_id_RoutesMng=0x7f0c0145;
		public static final int mnu_main_id_Settings=0x7f0c0143;
		public static final int mnu_main_id_Tracks=0x7f0c0146;
		public static final int mnu_route_route=0x7f0c0154;
		public static final int mnu_route_setend=0x7f0c0153;
		public static final int mnu_route_setstart=0x7f0c0152;
		public static final int mnu_route_view=0x7f0c0155;
		public static final int mnu_show_all=0x7f0c014d;
		public static final int mnu_show_none=0x7f0c014e;
		public static final int multi_spinner=0x7f0c0023;
		public static final int myTitle=0x7f0c0085;
		public static final int place_country=0x7f0c0047;
		public static final int place_desc=0x7f0c0044;
		public static final int place_dimos=0x7f0c0045;
		public static final int place_icon=0x7f0c0043;
		public static final int place_nomos=0x7f0c0046;
		public static final int progSize=0x7f0c010e;
		public static final int ptcount=0x7f0c011e;
		public static final int rangeColors=0x7f0c0110;
		public static final int realtabcontent=0x7f0c0102;
		public static final int right=0x7f0c0001;
		public static final int routingButtons=0x7f0c0090;
		public static final int routing_4x4=0x7f0c009a;
		public static final int routing_4x4_dist=0x7f0c009b;
		public static final int routing_4x4_time=0x7f0c009c;
		public static final int routing_extreme4x4=0x7f0c009d;
		public static final int routing_extreme4x4_dist=0x7f0c009e;
		public static final int routing_extreme4x4_time=0x7f0c009f;
		public static final int routing_fast=0x7f0c0091;
		public static final int routing_fast_dist=0x7f0c0092;
		public static final int routing_fast_time=0x7f0c0093;
		public static final int routing_hiking=0x7f0c00a0;
		public static final int routing_hiking_dist=0x7f0c00a1;
		public static final int routing_hiking_time=0x7f0c00a2;
		public static final int routing_short=0x7f0c0094;
		public static final int routing_short_dist=0x7f0c0095;
		public static final int routing_short_time=0x7f0c0096;
		public static final int routing_suv=0x7f0c0097;
		public static final int routing_suv_dist=0x7f0c0098;
		public static final int routing_suv_time=0x7f0c0099;
		public static final int scroll=0x7f0c00a9;
		public static final int scrollView1=0x7f0c0012;
		public static final int seekBarPrefBarContainer=0x7f0c00ec;
		public static final int seekBarPrefUnitsLeft=0x7f0c00eb;
		public static final int seekBarPrefUnitsRight=0x7f0c00e9;
		public static final int seekBarPrefValue=0x7f0c00ea;
		public static final int speed_avg=0x7f0c0126;
		public static final int speed_max=0x7f0c0128;
		public static final int speed_min=0x7f0c0124;
		public static final int spinnerAlt=0x7f0c00b1;
		public static final int spinnerColor=0x7f0c010b;
		public static final int spinnerGraphType=0x7f0c001e;
		public static final int spinnerMapType=0x7f0c00ee;
		public static final int start=0x7f0c0010;
		public static final int startText=0x7f0c003f;
		public static final int t_name=0x7f0c0081;
		public static final int tab1=0x7f0c00ff;
		public static final int tab2=0x7f0c0100;
		public static final int tab3=0x7f0c0101;
		public static final int tableRow1=0x7f0c00b2;
		public static final int tableRow10=0x7f0c00ad;
		public static final int tableRow11=0x7f0c00ae;
		public static final int tableRow12=0x7f0c00b0;
		public static final int tableRow2=0x7f0c00b7;
		public static final int tableRow3=0x7f0c00bd;
		public static final int tableRow4=0x7f0c00c3;
		public static final int tableRow5=0x7f0c00c9;
		public static final int tableRow6=0x7f0c00cf;
		public static final int tableRow7=0x7f0c00d5;
		public static final int tableStorage=0x7f0c00f0;
		public static final int text=0x7f0c0048;
		public static final int textGap=0x7f0c00b3;
		public static final int textNoRecs=0x7f0c00a4;
		public static final int textTable01=0x7f0c00b4;
		public static final int textTable02=0x7f0c00b5;
		public static final int textTable03=0x7f0c00b6;
		public static final int textTable11=0x7f0c00ba;
		public static final int textTable12=0x7f0c00bb;
		public static final int textTable13=0x7f0c00bc;
		public static final int textTable21=0x7f0c00c0;
		public static final int textTable22=0x7f0c00c1;
		public static final int textTable23=0x7f0c00c2;
		public static final int textTable31=0x7f0c00c6;
		public static final int textTable32=0x7f0c00c7;
		public static final int textTable33=0x7f0c00c8;
		public static final int textTable41=0x7f0c00cc;
		public static final int textTable42=0x7f0c00cd;
		public static final int textTable43=0x7f0c00ce;
		public static final int textTable51=0x7f0c00d2;
		public static final int textTable52=0x7f0c00d3;
		public static final int textTable53=0x7f0c00d4;
		public static final int textTable61=0x7f0c00d8;
		public static final int textTable62=0x7f0c00d9;
		public static final int textTable63=0x7f0c00da;
		public static final int textView1=0x7f0c0022;
		public static final int textView2=0x7f0c0039;
		public static final int textView3=0x7f0c006c;
		public static final int textView4=0x7f0c0070;
		public static final int textView5=0x7f0c0072;
		public static final int textView6=0x7f0c0131;
		public static final int textViewDesc=0x7f0c00ef;
		public static final int textViewMapTypeLabel=0x7f0c00ed;
		public static final int time_dur=0x7f0c012c;
		public static final int time_start=0x7f0c012a;
		public static final int titleMain=0x7f0c0084;
		public static final int top=0x7f0c0011;
		public static final int trackList_alt_chart=0x7f0c00de;
		public static final int trackList_btn_Center=0x7f0c010a;
		public static final int trackList_btn_delete=0x7f0c00e8;
		public static final int trackList_btn_gpxExport=0x7f0c0108;
		public static final int trackList_btn_kmlExport=0x7f0c0107;
		public static final int trackList_desc=0x7f0c00e7;
		public static final int trackList_menu=0x7f0c003d;
		public static final int trackList_track_btn_Check=0x7f0c00e0;
		public static final int trackList_track_btn_Visible=0x7f0c00e1;
		public static final int trackList_track_btn_line=0x7f0c00e4;
		public static final int trackList_track_btn_line1=0x7f0c00e3;
		public static final int trackList_track_btn_line2=0x7f0c00e5;
		public static final int trackList_track_btn_locate=0x7f0c00e2;
		public static final int trackList_track_btn_toggle=0x7f0c012d;
		public static final int trackList_track_btn_wptImage=0x7f0c012e;
		public static final int trackList_track_check_toggle=0x7f0c00db;
		public static final int trackList_track_visible_toggle=0x7f0c00dc;
		public static final int track_size_label=0x7f0c010c;
		public static final int tracks=0x7f0c00aa;
		public static final int tv_title=0x7f0c0019;
		public static final int txtBlueBins=0x7f0c007c;
		public static final int txtClient=0x7f0c00f5;
		public static final int txtCount=0x7f0c004b;
		public static final int txtGreenBins=0x7f0c007e;
		public static final int txtHeader=0x7f0c00dd;
		public static final int txtLogo=0x7f0c00f4;
		public static final int txtName=0x7f0c007a;
		public static final int txtVersion=0x7f0c00f6;
		public static final int validationKey=0x7f0c0017;
		public static final int vertical=0x7f0c0003;
		public static final int view1=0x7f0c005d;
		public static final int web_view=0x7f0c007f;
	}
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int action_item=0x7f030001;
		public static final int activate_key=0x7f030002;
		public static final int activate_web=0x7f030003;
		public static final int chartview=0x7f030004;
		public static final int curtypepicker=0x7f030005;
		public static final int delete_tiles=0x7f030006;
		public static final int download_tiles=0x7f030007;
		public static final int export_menu=0x7f030008;
		public static final int find_place=0x7f030009;
		public static final int find_place_list_item=0x7f03000a;
		public static final int gps_tab=0x7f03000b;
		public static final int herrco_list_item_glass=0x7f03000c;
		public static final int herrco_list_item_left=0x7f03000d;
		public static final int herrco_list_item_right=0x7f03000e;
		public static final int herrco_point=0x7f03000f;
		public static final int herrco_point_details=0x7f030010;
		public static final int herrco_point_glass=0x7f030011;
		public static final int herrco_track_item=0x7f030012;
		public static final int herrco_tracks=0x7f030013;
		public static final int legend=0x7f030014;
		public static final int list=0x7f030015;
		public static final int listitem=0x7f030016;
		public static final int main=0x7f030017;
		public static final int map_find_frag=0x7f030018;
		public static final int map_find_list_item=0x7f030019;
		public static final int picture_preview=0x7f03001a;
		public static final int quickaction=0x7f03001b;
		public static final int route=0x7f03001c;
		public static final int route_list_head=0x7f03001d;
		public static final int route_list_item=0x7f03001e;
		public static final int seek_bar_preference=0x7f03001f;
		public static final int select_maptype=0x7f030020;
		public static final int splash=0x7f030021;
		public static final int tab_indicator=0x7f030022;
		public static final int tab_rec_alt=0x7f030023;
		public static final int tab_rec_pdop=0x7f030024;
		public static final int tab_rec_slope=0x7f030025;
		public static final int tab_rec_speed=0x7f030026;
		public static final int tabs_data=0x7f030027;
		public static final int tabs_recording=0x7f030028;
		public static final int title_activated=0x7f030029;
		public static final int track_list_head=0x7f03002a;
		public static final int track_list_item=0x7f03002b;
		public static final int track_properties=0x7f03002c;
		public static final int track_properties_many=0x7f03002d;
		public static final int waypt_grid_item=0x7f03002e;
		public static final int waypt_list_item=0x7f03002f;
		public static final int waypt_mng_list_head=0x7f030030;
		public static final int waypt_mng_list_item=0x7f030031;
		public static final int waypt_properties=0x7f030032;
		public static final int waypt_properties_many=0x7f030033;
	}
	public static final class menu {
		public static final int mnu_data=0x7f0b0000;
		public static final int mnu_hercco=0x7f0b0001;
		public static final int mnu_herrco_data=0x7f0b0002;
		public static final int mnu_main=0x7f0b0003;
		public static final int mnu_picture=0x7f0b0004;
		public static final int mnu_routing=0x7f0b0005;
	}
	public static final class string {
		public static final int Delete=0x7f070000;
		public static final int Download_Not_available=0x7f070001;
		public static final int ForceDownloadTiles=0x7f070002;
		public static final int about_androidVer=0x7f070003;
		public static final int about_app=0x7f070004;
		public static final int about_company=0x7f070005;
		public static final int about_company_url=0x7f070006;
		public static final int about_company_value=0x7f070007;
		public static final int about_copyright=0x7f070008;
		public static final int about_copyright_value=0x7f070009;
		public static final int about_developer=0x7f07000a;
		public static final int about_developer_value=0x7f07000b;
		public static final int about_forum=0x7f07000c;
		public static final int about_forum_value=0x7f07000d;
		public static final int about_installID=0x7f07000e;
		public static final int about_manual=0x7f07000f;
		public static final int about_manual_value=0x7f070010;
		public static final int about_sales=0x7f070011;
		public static final int about_sales_value=0x7f070012;
		public static final int about_settings=0x7f070013;
		public static final int about_site=0x7f070014;
		public static final int about_site_value=0x7f070015;
		public static final int about_support=0x7f070016;
		public static final int about_support_value=0x7f070017;
		public static final int about_validationKey=0x7f070018;
		public static final int actication_result_messageFail=0x7f070019;
		public static final int actication_result_messageOK=0x7f07001a;
		public static final int actication_result_title=0x7f07001b;
		public static final int activate_activation_key=0x7f07001c;
		public static final int activate_button_copy=0x7f07001d;
		public static final int activate_device_id=0x7f07001e;
		public static final int activate_prompt_message=0x7f07001f;
		public static final int activate_prompt_neutral=0x7f070020;
		public static final int activate_prompt_ok=0x7f070021;
		public static final int activate_prompt_title=0x7f070022;
		public static final int activate_url=0x7f070023;
		public static final int all_map_types=0x7f070024;
		public static final int alt=0x7f070025;
		public static final int app_active=0x7f070026;
		public static final int app_full_name=0x7f070027;
		public static final int app_full_name_5=0x7f070028;
		public static final int app_full_name_6=0x7f070029;
		public static final int app_full_name_7=0x7f07002a;
		public static final int app_full_name_8=0x7f07002b;
		public static final int app_full_name_9=0x7f07002c;
		public static final int app_full_name_full=0x7f07002d;
		public static final int app_herrco_all=0x7f0700e3;
		public static final int app_herrco_glass=0x7f0700e4;
		public static final int app_name=0x7f07002e;
		public static final int available_label=0x7f07002f;
		public static final int available_only_in_fullVer=0x7f070030;
		public static final int button_lat_lon_frommap=0x7f070031;
		public static final int data_checkAll=0x7f070032;
		public static final int data_delete=0x7f070033;
		public static final int data_export_gpx=0x7f070034;
		public static final int data_export_kml=0x7f070035;
		public static final int data_getRouteTiles=0x7f070036;
		public static final int data_getTrackTiles=0x7f070037;
		public static final int data_invisible=0x7f070038;
		public static final int data_uncheckAll=0x7f070039;
		public static final int data_visible=0x7f07003a;
		public static final int deSelect_All=0x7f07003b;
		public static final int delete_track_vertex=0x7f07003c;
		public static final int deleting_tiles=0x7f07003d;
		public static final int download_1level=0x7f07003e;
		public static final int download_files=0x7f07003f;
		public static final int download_files_question=0x7f070040;
		public static final int download_label=0x7f070041;
		public static final int download_label_error=0x7f070042;
		public static final int downloading=0x7f070043;
		public static final int enter_activation_key=0x7f070044;
		public static final int export_Failed=0x7f070045;
		public static final int export_OK=0x7f070046;
		public static final int export_format=0x7f070047;
		public static final int export_options_title=0x7f070048;
		public static final int exporting_title=0x7f070049;
		public static final int file_choose_Message=0x7f07004a;
		public static final int file_choose_Tile=0x7f07004b;
		public static final int find_place=0x7f07004c;
		public static final int get_full_version=0x7f07004d;
		public static final int gps_WifiPos=0x7f07004e;
		public static final int gps_not_enabled=0x7f07004f;
		public static final int gps_settings=0x7f070050;
		public static final int herrco_bin_add=0x7f0700e5;
		public static final int herrco_bin_clean=0x7f0700e6;
		public static final int herrco_bin_complete=0x7f0700e7;
		public static final int herrco_bin_damage=0x7f0700e8;
		public static final int herrco_bin_quality=0x7f0700e9;
		public static final int herrco_bin_type=0x7f0700ea;
		public static final int herrco_bin_type_all=0x7f0700eb;
		public static final int herrco_bin_type_glass=0x7f0700ec;
		public static final int herrco_bin_type_metal=0x7f0700ed;
		public static final int herrco_bin_type_organic=0x7f0700ee;
		public static final int herrco_bin_type_other=0x7f0700ef;
		public static final int herrco_bin_type_paper=0x7f0700f0;
		public static final int herrco_bin_type_plastic=0x7f0700f1;
		public static final int herrco_delete_bin=0x7f0700f2;
		public static final int herrco_delete_tracks=0x7f0700f3;
		public static final int herrco_msg_delete_glass=0x7f0700f4;
		public static final int herrco_msg_no_bin=0x7f0700f5;
		public static final int id_copied_to_clip=0x7f070051;
		public static final int importing_title=0x7f070052;
		public static final int keep_screen_on=0x7f070053;
		public static final int label_all=0x7f0700f6;
		public static final int label_cancel=0x7f070054;
		public static final int label_dummy=0x7f070108;
		public static final int label_export_fname=0x7f070055;
		public static final int label_gps_tracking_account=0x7f0700f7;
		public static final int label_gps_tracking_enable=0x7f0700f8;
		public static final int label_gps_tracking_header=0x7f0700f9;
		public static final int label_no=0x7f070056;
		public static final int label_null=0x7f070109;
		public static final int label_ok=0x7f0700fa;
		public static final int label_one=0x7f0700fb;
		public static final int label_select_picture=0x7f0700fc;
		public static final int label_take_picture=0x7f0700fd;
		public static final int label_version=0x7f0700fe;
		public static final int label_yes=0x7f070057;
		public static final int lat=0x7f070058;
		public static final int lon=0x7f070059;
		public static final int maptype_comments=0x7f07005a;
		public static final int maptype_table_size=0x7f07005b;
		public static final int maptype_table_tiles=0x7f07005c;
		public static final int maptype_table_total=0x7f07005d;
		public static final int maptype_table_zoom=0x7f07005e;
		public static final int mnu_Activate=0x7f07005f;
		public static final int mnu_DnldTiles=0x7f070060;
		public static final int mnu_DnldTiles_abortButton=0x7f070061;
		public static final int mnu_DnldTiles_abortMessage=0x7f070062;
		public static final int mnu_DnldTiles_abortTitle=0x7f070063;
		public static final int mnu_GPSInfo=0x7f070064;
		public static final int mnu_GetTiles=0x7f070065;
		public static final int mnu_Import=0x7f070066;
		public static final int mnu_MngWaypoints=0x7f070067;
		public static final int mnu_Routing=0x7f070068;
		public static final int mnu_Waypoints=0x7f070069;
		public static final int mnu_getAdventures=0x7f07006a;
		public static final int mnu_herrco_data=0x7f0700ff;
		public static final int mnu_herrco_start=0x7f070100;
		public static final int mnu_herrco_stop=0x7f070101;
		public static final int mnu_main_settings=0x7f07006b;
		public static final int mnu_show_all=0x7f070102;
		public static final int mnu_show_none=0x7f070103;
		public static final int mnu_tracks=0x7f07006c;
		public static final int msg_close_external_tracking=0x7f070104;
		public static final int msg_delete_old_files=0x7f070105;
		public static final int msg_zoom_level=0x7f07006d;
		public static final int msg_zoom_level_max=0x7f07006e;
		public static final int msg_zoom_level_min=0x7f07006f;
		public static final int no_recs_found=0x7f070070;
		public static final int no_traces_to_import_message=0x7f070071;
		public static final int no_traces_to_import_title=0x7f070072;
		public static final int pdop=0x7f070073;
		public static final int placesdb_creation_error=0x7f070074;
		public static final int please_wait=0x7f070075;
		public static final int preferences_clear_cache=0x7f070076;
		public static final int preferences_clear_cache_msg=0x7f070077;
		public static final int preferences_path_for_cache=0x7f070078;
		public static final int preferences_path_for_cacheWarn=0x7f070079;
		public static final int prefs_autohide_controls=0x7f070106;
		public static final int prefs_enable_gps_at_startup=0x7f070107;
		public static final int promptExit_Message=0x7f07007a;
		public static final int promptExit_Normal=0x7f07007b;
		public static final int promptExit_Recordinge=0x7f07007c;
		public static final int recordSave_Abort=0x7f07007d;
		public static final int recordSave_Continue=0x7f07007e;
		public static final int recordSave_Delete=0x7f07007f;
		public static final int recordSave_Message=0x7f070080;
		public static final int recordSave_Tile=0x7f070081;
		public static final int recording_to_small_Msg=0x7f070082;
		public static final int recording_to_small_Title=0x7f070083;
		public static final int routeSave_Delete=0x7f070084;
		public static final int route_avoid_tolls=0x7f070085;
		public static final int route_avoid_tolls2=0x7f070086;
		public static final int route_calculation=0x7f070087;
		public static final int route_curGPSLocation=0x7f070088;
		public static final int route_curMapLocation=0x7f070089;
		public static final int route_distance=0x7f07008a;
		public static final int route_height=0x7f07008b;
		public static final int route_limitation=0x7f07008c;
		public static final int route_makeRoute=0x7f07008d;
		public static final int route_profile=0x7f07008e;
		public static final int route_prop_size=0x7f07008f;
		public static final int route_setEnd=0x7f070090;
		public static final int route_setStart=0x7f070091;
		public static final int route_show=0x7f070092;
		public static final int route_time=0x7f070093;
		public static final int route_time_fmt=0x7f070094;
		public static final int route_type_1=0x7f070095;
		public static final int route_type_2=0x7f070096;
		public static final int route_type_3=0x7f070097;
		public static final int route_type_4=0x7f070098;
		public static final int route_type_5=0x7f070099;
		public static final int route_type_6=0x7f07009a;
		public static final int route_wpt_end=0x7f07009b;
		public static final int route_wpt_start=0x7f07009c;
		public static final int routes_list_heading=0x7f07009d;
		public static final int search_area_general=0x7f07009e;
		public static final int search_area_ign=0x7f07009f;
		public static final int select_All=0x7f0700a0;
		public static final int select_max_zoom_preload_area=0x7f0700a1;
		public static final int select_min_zoom_preload_area=0x7f0700a2;
		public static final int select_zoom_from=0x7f0700a3;
		public static final int select_zoom_to=0x7f0700a4;
		public static final int send_to=0x7f0700a5;
		public static final int send_to_other_app=0x7f0700a6;
		public static final int settings_autozoom=0x7f0700a7;
		public static final int settings_autozoommode=0x7f0700a8;
		public static final int settings_bg_color_confirm=0x7f0700a9;
		public static final int settings_bg_color_dialog=0x7f0700aa;
		public static final int settings_clearPrc=0x7f0700ab;
		public static final int settings_default_color_confirm=0x7f0700ac;
		public static final int settings_display_zoom=0x7f0700ad;
		public static final int settings_generalizemode=0x7f0700ae;
		public static final int settings_gpsGeoidFix=0x7f0700af;
		public static final int settings_gpsdist=0x7f0700b0;
		public static final int settings_gpstime=0x7f0700b1;
		public static final int settings_group_cache=0x7f0700b2;
		public static final int settings_group_display=0x7f0700b3;
		public static final int settings_group_general=0x7f0700b4;
		public static final int settings_icontype=0x7f0700b5;
		public static final int settings_lang=0x7f0700b6;
		public static final int settings_langs=0x7f0700b7;
		public static final int settings_langsVals=0x7f0700b8;
		public static final int settings_mapRotate=0x7f0700b9;
		public static final int settings_maptype=0x7f0700ba;
		public static final int settings_maxCache=0x7f0700bb;
		public static final int settings_screenOrient=0x7f0700bc;
		public static final int speed=0x7f0700bd;
		public static final int split_line=0x7f0700be;
		public static final int tiles_to_download_estimated_size=0x7f0700bf;
		public static final int titleSaveRoute=0x7f0700c0;
		public static final int titleSaveTrack=0x7f0700c1;
		public static final int titleSaveWayPt=0x7f0700c2;
		public static final int traces_import_Failed=0x7f0700c3;
		public static final int traces_import_OK=0x7f0700c4;
		public static final int traces_import_select_file=0x7f0700c5;
		public static final int track_prop_color=0x7f0700c6;
		public static final int track_prop_name=0x7f0700c7;
		public static final int track_prop_size=0x7f0700c8;
		public static final int tracks_list_heading=0x7f0700c9;
		public static final int transparency_format=0x7f0700ca;
		public static final int warn_no_routes=0x7f0700cb;
		public static final int warn_no_tracks=0x7f0700cc;
		public static final int warn_route_delete_Message=0x7f0700cd;
		public static final int warn_route_delete_N_Message=0x7f0700ce;
		public static final int warn_route_delete_N_Title=0x7f0700cf;
		public static final int warn_route_delete_Title=0x7f0700d0;
		public static final int warn_route_delete_all_Message=0x7f0700d1;
		public static final int warn_route_delete_all_Title=0x7f0700d2;
		public static final int warn_track_delete_Message=0x7f0700d3;
		public static final int warn_track_delete_N_Message=0x7f0700d4;
		public static final int warn_track_delete_N_Title=0x7f0700d5;
		public static final int warn_track_delete_Title=0x7f0700d6;
		public static final int warn_track_delete_all_Message=0x7f0700d7;
		public static final int warn_track_delete_all_Title=0x7f0700d8;
		public static final int warn_wpt_delete_Message=0x7f0700d9;
		public static final int warn_wpt_delete_N_Message=0x7f0700da;
		public static final int warn_wpt_delete_N_Title=0x7f0700db;
		public static final int warn_wpt_delete_Title=0x7f0700dc;
		public static final int warn_wpt_delete_all_Message=0x7f0700dd;
		public static final int warn_wpt_delete_all_Title=0x7f0700de;
		public static final int waypts_comment=0x7f0700df;
		public static final int waypts_list_heading=0x7f0700e0;
		public static final int wpt_prop_label_name=0x7f0700e1;
		public static final int wpt_prop_label_symbol=0x7f0700e2;
	}
	public static final class style {
		public static final int Animations=0x7f0a0000;
		public static final int Animations_PopDownMenu=0x7f0a0001;
		public static final int Animations_PopDownMenu_Center=0x7f0a0002;
		public static final int Animations_PopDownMenu_Left=0x7f0a0003;
		public static final int Animations_PopDownMenu_Right=0x7f0a0004;
		public static final int Animations_PopUpMenu=0x7f0a0005;
		public static final int Animations_PopUpMenu_Center=0x7f0a0006;
		public static final int Animations_PopUpMenu_Left=0x7f0a0007;
		public static final int Animations_PopUpMenu_Right=0x7f0a0008;
		public static final int full_screen_dialog=0x7f0a0009;
	}
	public static final class styleable {
		/** Attributes that can be used with a ChartView.
           @see #ChartView_labelPosition
           @see #ChartView_showText
         */
		public static final int[] ChartView = {
			0x7f010000, 0x7f010001
		};
		/**
		  @attr name sollerix.toponavigator.maps:showText
		*/
		public static final int ChartView_showText = 0;
		/**
		  @attr name sollerix.toponavigator.maps:labelPosition
		*/
		public static final int ChartView_labelPosition = 1;
		/** Attributes that can be used with a GridLayout.
           @see #GridLayout_alignmentMode
           @see #GridLayout_columnCount
           @see #GridLayout_columnOrderPreserved
           @see #GridLayout_orientation
           @see #GridLayout_rowCount
           @see #GridLayout_rowOrderPreserved
           @see #GridLayout_useDefaultMargins
         */
		public static final int[] GridLayout = {
			0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
			0x7f010006, 0x7f010007, 0x7f010008
		};
		/**
		  @attr name sollerix.toponavigator.maps:alignmentMode
		*/
		public static final int GridLayout_alignmentMode = 4;
		/**
		  @attr name sollerix.toponavigator.maps:columnCount
		*/
		public static final int GridLayout_columnCount = 2;
		/**
		  @attr name sollerix.toponavigator.maps:columnOrderPreserved
		*/
		public static final int GridLayout_columnOrderPreserved = 6;
		/**
		  @attr name sollerix.toponavigator.maps:orientation
		*/
		public static final int GridLayout_orientation = 0;
		/**
		  @attr name sollerix.toponavigator.maps:rowCount
		*/
		public static final int GridLayout_rowCount = 1;
		/**
		  @attr name sollerix.toponavigator.maps:rowOrderPreserved
		*/
		public static final int GridLayout_rowOrderPreserved = 5;
		/**
		  @attr name sollerix.toponavigator.maps:useDefaultMargins
		*/
		public static final int GridLayout_useDefaultMargins = 3;
		/** Layout attributes for children of a GridLayout.
           @see #GridLayout_Layout_android_layout_height
           @see #GridLayout_Layout_android_layout_margin
           @see #GridLayout_Layout_android_layout_marginBottom
           @see #GridLayout_Layout_android_layout_marginLeft
           @see #GridLayout_Layout_android_layout_marginRight
           @see #GridLayout_Layout_android_layout_marginTop
           @see #GridLayout_Layout_android_layout_width
           @see #GridLayout_Layout_layout_column
           @see #GridLayout_Layout_layout_columnSpan
           @see #GridLayout_Layout_layout_columnWeight
           @see #GridLayout_Layout_layout_gravity
           @see #GridLayout_Layout_layout_row
           @see #GridLayout_Layout_layout_rowSpan
           @see #GridLayout_Layout_layout_rowWeight
         */
		public static final int[] GridLayout_Layout = {
			0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7,
			0x010100f8, 0x010100f9, 0x010100fa, 0x7f010009,
			0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
			0x7f01000e, 0x7f01000f
		};
		/**
		  @attr name sollerix.toponavigator.maps:layout_gravity
		*/
		public static final int GridLayout_Layout_layout_gravity = 13;
		/**
		  @attr name sollerix.toponavigator.maps:layout_column
		*/
		public static final int GridLayout_Layout_layout_column = 10;
		/**
		  @attr name sollerix.toponavigator.maps:layout_columnSpan
		*/
		public static final int GridLayout_Layout_layout_columnSpan = 11;
		/**
		  @attr name sollerix.toponavigator.maps:layout_columnWeight
		*/
		public static final int GridLayout_Layout_layout_columnWeight = 12;
		/**
		  @attr name sollerix.toponavigator.maps:layout_row
		*/
		public static final int GridLayout_Layout_layout_row = 7;
		/**
		  @attr name sollerix.toponavigator.maps:layout_rowSpan
		*/
		public static final int GridLayout_Layout_layout_rowSpan = 8;
		/**
		  @attr name sollerix.toponavigator.maps:layout_rowWeight
		*/
		public static final int GridLayout_Layout_layout_rowWeight = 9;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_width}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_width
		*/
		public static final int GridLayout_Layout_android_layout_width = 0;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_height}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_height
		*/
		public static final int GridLayout_Layout_android_layout_height = 1;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_margin}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_margin
		*/
		public static final int GridLayout_Layout_android_layout_margin = 2;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_marginLeft}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_marginLeft
		*/
		public static final int GridLayout_Layout_android_layout_marginLeft = 3;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_marginTop}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_marginTop
		*/
		public static final int GridLayout_Layout_android_layout_marginTop = 4;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_marginRight}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_marginRight
		*/
		public static final int GridLayout_Layout_android_layout_marginRight = 5;
		/**
		 * <p>This symbol is the offset where the {@link android.R.attr#layout_marginBottom}
		 * attribute's value can be found in the {@link #GridLayout_Layout} array.
		  @attr name android:layout_marginBottom
		*/
		public static final int GridLayout_Layout_android_layout_marginBottom = 6;
		/** Attributes that can be used with a ImageListPreference.
           @see #ImageListPreference_entryImages
         */
		public static final int[] ImageListPreference = {
			0x7f010010
		};
		/**
		  @attr name sollerix.toponavigator.maps:entryImages
		*/
		public static final int ImageListPreference_entryImages = 0;
		/** Attributes that can be used with a StateButtonMode.
           @see #StateButtonMode_state_button_checked
           @see #StateButtonMode_state_button_disabled
         */
		public static final int[] StateButtonMode = {
			0x7f010011, 0x7f010012
		};
		/**
		  @attr name sollerix.toponavigator.maps:state_button_checked
		*/
		public static final int StateButtonMode_state_button_checked = 1;
		/**
		  @attr name sollerix.toponavigator.maps:state_button_disabled
		*/
		public static final int StateButtonMode_state_button_disabled = 0;
	};
	public static final class xml {
		public static final int preferences=0x7f050000;
	}
	public static final class anim {
		public static final int grow_from_bottom=0x7f040000;
		public static final int grow_from_bottomleft_to_topright=0x7f040001;
		public static final int grow_from_bottomright_to_topleft=0x7f040002;
		public static final int grow_from_top=0x7f040003;
		public static final int grow_from_topleft_to_bottomright=0x7f040004;
		public static final int grow_from_topright_to_bottomleft=0x7f040005;
		public static final int rail=0x7f040006;
		public static final int shrink_from_bottom=0x7f040007;
		public static final int shrink_from_bottomleft_to_topright=0x7f040008;
		public static final int shrink_from_bottomright_to_topleft=0x7f040009;
		public static final int shrink_from_top=0x7f04000a;
		public static final int shrink_from_topleft_to_bottomright=0x7f04000b;
		public static final int shrink_from_topright_to_bottomleft=0x7f04000c;
	}
}
