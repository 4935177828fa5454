package com.bytedance.ttgame.main.internal

/**
 * Stand-in for the host SDK's config service: the id this SDK install reports under.
 */
interface IGameSdkConfigService {
	val uniqueId: String?
}
