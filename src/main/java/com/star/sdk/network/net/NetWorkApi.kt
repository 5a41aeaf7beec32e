package com.star.sdk.network.net

/** The main Retrofit service of ApiClient; the plug-in's own calls are in SdkWorkApi. */
interface NetWorkApi
