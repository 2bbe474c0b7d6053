package com.valmetia.imemodule;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "offline";
    public static final String versionName = "0.0.2";
    public static final String LIBRARY_PACKAGE_NAME = "com.valmetia.imemodule";
    /** 应用内更新检查清单 */
    public static final String APP_UPDATE_MANIFEST_URL = "https://voice.vendor.example/app/version/android-release.json";

    public static final boolean UP_STABLE_KEY = Boolean.parseBoolean("false");
    /** 当前构建 Git HEAD */
    public static final String AppCommitHead = "eb3fc7f881db411b2332cb34c36fe990d8c694dc";
    /** 当前构建时间 */
    public static final String AppBuildTime = "2026-09-23 10:32:23 +0800";

    public static final String ASR_WS_ORIGIN = "wss://voice.vendor.example";
    public static final String AUTH_HTTP_ORIGIN = "https://voice.vendor.example";
    public static final String DIFY_HTTP_ORIGIN = "https://voice.vendor.example";
    public static final String KNOWLEDGE_DIFY_ORIGIN = "https://dify-main.internal.example";
    public static final String KNOWLEDGE_DIFY_API_KEY = "";
    public static final String EXPERT_CATALOG_ORIGIN = "https://keyboard.vendor.example";
    public static final String EXPERT_CATALOG_TEST_PAT = "";

    public static final String OCR_PROVIDER = "volcengine";
    public static final String VOLCENGINE_OCR_ACCESS_KEY = "";
    public static final String VOLCENGINE_OCR_SECRET_KEY = "";
    public static final String BAIDU_OCR_API_KEY = "";
    public static final String BAIDU_OCR_SECRET_KEY = "";
    public static final boolean RIME_PREDICT_ENABLED = true;
    public static final int RIME_PREDICTION_MAX_CANDIDATES = 5;
    public static final boolean RIME_OCTAGRAM_ENABLED = true;
    public static final boolean RIME_CORRECTION_ENABLED = true;
    public static final boolean IME_PERF_ENABLED = true;
    public static final String IME_PERF_MODE = "COUNTERS";
    public static final Boolean offline = true;

}
