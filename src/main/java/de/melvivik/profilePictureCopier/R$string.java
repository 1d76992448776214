/*
 * Declares 113 int constants whose values run without gaps from 2131886147 to 2131886259, each one
 * more than the constant above it. Names are in plain character-code order, so uppercase comes
 * before lowercase and digits before underscores, and the values follow that order. As static
 * final ints with constant initializers they are compile-time constants that Java inlines at each
 * use. A class reading them holds the number itself and must be recompiled if a value changes.
 */
package de.melvivik.profilePictureCopier;

/**
 * Final with only static members, so callers read the constants through the class name and never
 * need an instance.
 */
public final class R$string {
    /**
     * The first four constants lack the define_plu_ prefix and take the four lowest values,
     * 2131886147 through 2131886150, since define_A, define_f and define_l all sort before
     * define_p.
     */
    public static final int define_AboutLibraries = 2131886147;
    public static final int define_fastadapter = 2131886148;
    /**
     * The license pair orders by the character after define_license_, so the Apache_2_0 entry at
     * 2131886149 comes one before the mit entry at 2131886150.
     */
    public static final int define_license_Apache_2_0 = 2131886149;
    public static final int define_license_mit = 2131886150;
    /**
     * The androidx run opens here at 2131886151 and ends at 2131886218, 68 constants in all
     * (2131886218 - 2131886151 + 1).
     */
    public static final int define_plu_androidx_activity__activity = 2131886151;
    /**
     * A name that extends another by a suffix sorts right after it, so the _ktx entry is
     * 2131886152, one above the plain activity entry.
     */
    public static final int define_plu_androidx_activity__activity_ktx = 2131886152;
    public static final int define_plu_androidx_annotation__annotation = 2131886153;
    public static final int define_plu_androidx_annotation__annotation_experimental = 2131886154;
    public static final int define_plu_androidx_annotation__annotation_jvm = 2131886155;
    public static final int define_plu_androidx_appcompat__appcompat = 2131886156;
    public static final int define_plu_androidx_appcompat__appcompat_resources = 2131886157;
    public static final int define_plu_androidx_arch_core__core_common = 2131886158;
    public static final int define_plu_androidx_arch_core__core_runtime = 2131886159;
    public static final int define_plu_androidx_browser__browser = 2131886160;
    public static final int define_plu_androidx_cardview__cardview = 2131886161;
    public static final int define_plu_androidx_collection__collection = 2131886162;
    public static final int define_plu_androidx_collection__collection_ktx = 2131886163;
    public static final int define_plu_androidx_concurrent__concurrent_futures = 2131886164;
    public static final int define_plu_androidx_constraintlayout__constraintlayout = 2131886165;
    public static final int define_plu_androidx_constraintlayout__constraintlayout_core = 2131886166;
    /**
     * coordinatorlayout precedes core because its third letter o sorts before r, giving 2131886167
     * against 2131886168.
     */
    public static final int define_plu_androidx_coordinatorlayout__coordinatorlayout = 2131886167;
    public static final int define_plu_androidx_core__core = 2131886168;
    public static final int define_plu_androidx_core__core_ktx = 2131886169;
    public static final int define_plu_androidx_cursoradapter__cursoradapter = 2131886170;
    public static final int define_plu_androidx_customview__customview = 2131886171;
    public static final int define_plu_androidx_customview__customview_poolingcontainer = 2131886172;
    public static final int define_plu_androidx_databinding__viewbinding = 2131886173;
    public static final int define_plu_androidx_documentfile__documentfile = 2131886174;
    public static final int define_plu_androidx_drawerlayout__drawerlayout = 2131886175;
    public static final int define_plu_androidx_dynamicanimation__dynamicanimation = 2131886176;
    public static final int define_plu_androidx_emoji2__emoji2 = 2131886177;
    public static final int define_plu_androidx_emoji2__emoji2_views_helper = 2131886178;
    public static final int define_plu_androidx_fragment__fragment = 2131886179;
    public static final int define_plu_androidx_fragment__fragment_ktx = 2131886180;
    public static final int define_plu_androidx_interpolator__interpolator = 2131886181;
    public static final int define_plu_androidx_legacy__legacy_support_core_utils = 2131886182;
    /**
     * The lifecycle entries span 2131886183 to 2131886194, with suffixes compared character by
     * character, e.g. livedata at 2131886185 before livedata_core at 2131886186.
     */
    public static final int define_plu_androidx_lifecycle__lifecycle_common = 2131886183;
    public static final int define_plu_androidx_lifecycle__lifecycle_extensions = 2131886184;
    public static final int define_plu_androidx_lifecycle__lifecycle_livedata = 2131886185;
    public static final int define_plu_androidx_lifecycle__lifecycle_livedata_core = 2131886186;
    public static final int define_plu_androidx_lifecycle__lifecycle_livedata_core_ktx = 2131886187;
    public static final int define_plu_androidx_lifecycle__lifecycle_process = 2131886188;
    public static final int define_plu_androidx_lifecycle__lifecycle_runtime = 2131886189;
    public static final int define_plu_androidx_lifecycle__lifecycle_runtime_ktx = 2131886190;
    public static final int define_plu_androidx_lifecycle__lifecycle_service = 2131886191;
    public static final int define_plu_androidx_lifecycle__lifecycle_viewmodel = 2131886192;
    public static final int define_plu_androidx_lifecycle__lifecycle_viewmodel_ktx = 2131886193;
    public static final int define_plu_androidx_lifecycle__lifecycle_viewmodel_savedstate = 2131886194;
    public static final int define_plu_androidx_loader__loader = 2131886195;
    public static final int define_plu_androidx_localbroadcastmanager__localbroadcastmanager = 2131886196;
    public static final int define_plu_androidx_navigation__navigation_common = 2131886197;
    public static final int define_plu_androidx_navigation__navigation_common_ktx = 2131886198;
    public static final int define_plu_androidx_navigation__navigation_fragment = 2131886199;
    public static final int define_plu_androidx_navigation__navigation_fragment_ktx = 2131886200;
    public static final int define_plu_androidx_navigation__navigation_runtime = 2131886201;
    public static final int define_plu_androidx_navigation__navigation_runtime_ktx = 2131886202;
    public static final int define_plu_androidx_preference__preference = 2131886203;
    public static final int define_plu_androidx_preference__preference_ktx = 2131886204;
    public static final int define_plu_androidx_print__print = 2131886205;
    public static final int define_plu_androidx_recyclerview__recyclerview = 2131886206;
    public static final int define_plu_androidx_resourceinspection__resourceinspection_annotation = 2131886207;
    public static final int define_plu_androidx_savedstate__savedstate = 2131886208;
    public static final int define_plu_androidx_savedstate__savedstate_ktx = 2131886209;
    public static final int define_plu_androidx_slidingpanelayout__slidingpanelayout = 2131886210;
    public static final int define_plu_androidx_startup__startup_runtime = 2131886211;
    public static final int define_plu_androidx_swiperefreshlayout__swiperefreshlayout = 2131886212;
    public static final int define_plu_androidx_transition__transition = 2131886213;
    public static final int define_plu_androidx_vectordrawable__vectordrawable = 2131886214;
    public static final int define_plu_androidx_vectordrawable__vectordrawable_animated = 2131886215;
    public static final int define_plu_androidx_versionedparcelable__versionedparcelable = 2131886216;
    /**
     * viewpager2 at 2131886217 sorts before viewpager__viewpager at 2131886218 because the digit 2
     * has a lower character code than the underscore.
     */
    public static final int define_plu_androidx_viewpager2__viewpager2 = 2131886217;
    public static final int define_plu_androidx_viewpager__viewpager = 2131886218;
    /**
     * After the androidx run the four ch_acra entries take 2131886219 to 2131886222, since ch
     * sorts between androidx and com.
     */
    public static final int define_plu_ch_acra__acra_core = 2131886219;
    public static final int define_plu_ch_acra__acra_dialog = 2131886220;
    public static final int define_plu_ch_acra__acra_mail = 2131886221;
    public static final int define_plu_ch_acra__acra_toast = 2131886222;
    /**
     * Uppercase letters sort before lowercase, so the entry with a capital T at 2131886223 sits
     * ahead of the two lowercase t entries.
     */
    public static final int define_plu_com_github_Tapadoo__Alerter = 2131886223;
    public static final int define_plu_com_github_topjohnwu_libsu__core = 2131886224;
    public static final int define_plu_com_github_topjohnwu_libsu__io = 2131886225;
    public static final int define_plu_com_google_android_flexbox__flexbox = 2131886226;
    public static final int define_plu_com_google_android_material__material = 2131886227;
    public static final int define_plu_com_google_auto__auto_common = 2131886228;
    /**
     * auto__auto_common at 2131886228 precedes auto_service__ at 2131886229 because the underscore
     * sorts before the letter s.
     */
    public static final int define_plu_com_google_auto_service__auto_service = 2131886229;
    public static final int define_plu_com_google_auto_service__auto_service_annotations = 2131886230;
    public static final int define_plu_com_google_code_findbugs__jsr305 = 2131886231;
    public static final int define_plu_com_google_errorprone__error_prone_annotations = 2131886232;
    public static final int define_plu_com_google_guava__failureaccess = 2131886233;
    public static final int define_plu_com_google_guava__guava = 2131886234;
    public static final int define_plu_com_google_guava__listenablefuture = 2131886235;
    public static final int define_plu_com_google_j2objc__j2objc_annotations = 2131886236;
    public static final int define_plu_com_karumi__dexter = 2131886237;
    /**
     * These two com_mikepenz constants, 2131886238 and 2131886239, are distinct from
     * define_AboutLibraries and define_fastadapter at the top, which hold 2131886147 and
     * 2131886148.
     */
    public static final int define_plu_com_mikepenz__aboutlibraries_core = 2131886238;
    public static final int define_plu_com_mikepenz__fastadapter = 2131886239;
    public static final int define_plu_com_quiph_ui__recyclerviewfastscroller = 2131886240;
    public static final int define_plu_com_squareup_leakcanary__leakcanary_android_utils = 2131886241;
    public static final int define_plu_com_squareup_leakcanary__plumber_android = 2131886242;
    public static final int define_plu_com_squareup_leakcanary__plumber_android_core = 2131886243;
    public static final int define_plu_com_squareup_leakcanary__shark_log = 2131886244;
    /**
     * From here the prefixes de_, io_, me_ and org_ follow in alphabetical order, covering
     * 2131886245 to 2131886259.
     */
    public static final int define_plu_de_peilicke_sascha__android_customtabs = 2131886245;
    public static final int define_plu_io_michaelrocks__libphonenumber_android = 2131886246;
    public static final int define_plu_me_zhanghai_android_materialprogressbar__library = 2131886247;
    public static final int define_plu_org_checkerframework__checker_qual = 2131886248;
    public static final int define_plu_org_jetbrains__annotations = 2131886249;
    /**
     * The kotlin__ entries (2131886250 to 2131886255) come before the kotlinx ones (2131886256 to
     * 2131886259) because the underscore is below x; org_jetbrains__annotations at 2131886249
     * precedes both because its second underscore meets a k.
     */
    public static final int define_plu_org_jetbrains_kotlin__kotlin_android_extensions_runtime = 2131886250;
    public static final int define_plu_org_jetbrains_kotlin__kotlin_bom = 2131886251;
    public static final int define_plu_org_jetbrains_kotlin__kotlin_stdlib = 2131886252;
    public static final int define_plu_org_jetbrains_kotlin__kotlin_stdlib_common = 2131886253;
    public static final int define_plu_org_jetbrains_kotlin__kotlin_stdlib_jdk7 = 2131886254;
    public static final int define_plu_org_jetbrains_kotlin__kotlin_stdlib_jdk8 = 2131886255;
    public static final int define_plu_org_jetbrains_kotlinx__kotlinx_coroutines_android = 2131886256;
    public static final int define_plu_org_jetbrains_kotlinx__kotlinx_coroutines_bom = 2131886257;
    public static final int define_plu_org_jetbrains_kotlinx__kotlinx_coroutines_core = 2131886258;
    /**
     * The last constant, 2131886259, is 112 above the first, which fits 113 constants with no gaps
     * or repeats.
     */
    public static final int define_plu_org_jetbrains_kotlinx__kotlinx_coroutines_core_jvm = 2131886259;
}
