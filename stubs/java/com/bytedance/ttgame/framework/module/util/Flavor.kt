package com.bytedance.ttgame.framework.module.util

/**
 * Stand-in for the host SDK's build flavor: the system property gsdk.i18n says whether this is the
 * international build.
 */
fun isI18nFlavor(): Boolean = java.lang.Boolean.getBoolean("gsdk.i18n")
