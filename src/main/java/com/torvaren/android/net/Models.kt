package com.torvaren.android.net

import org.json.JSONObject

/** The string at [name], or null when it is missing, JSON null or empty. */
fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
