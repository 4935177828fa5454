package com.bytedance.ttgame.core

/**
 * Stand-in for the host SDK's config: the app id and package the host was set up with.
 */
class SdkConfig(var appId: String? = null, var packageName: String? = null)
