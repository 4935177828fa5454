/*
 * Keeps one manager per id in a concurrent map. Each fetch runs on a new thread: it builds the
 * wrapper from the lazy config on first need and caches it, then stores a successful result as
 * latest and calls every listener on that fetch thread. Listeners registered later can replay
 * latest. Errors thrown by the provider or by a listener are logged and swallowed.
 */
package app.wrapper_setting_manager

import com.bytedance.news.common.settings.LazyConfig
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * One settings channel by id: fetches with its wrapper's provider off the main thread and hands
 * each successful result to its listeners.
 */
class SettingManager private constructor(private val id: String) {
	private val listeners = CopyOnWriteArraySet<SettingsUpdateListener>()

	@Volatile
	private var lazyConfig: LazyConfig<SettingsWrapper>? = null

	@Volatile
	private var wrapper: SettingsWrapper? = null

	@Volatile
	private var latest: SettingsResult? = null

	/** The wrapper is built by the config when a fetch first needs it. */
	fun setLazyConfig(config: LazyConfig<SettingsWrapper>) {
		lazyConfig = config
		// Cleared so that the next fetch builds the wrapper from the new config.
		wrapper = null
	}

	/** notifyLatest: the listener also hears at once the result fetched already, if any. */
	fun registerListener(listener: SettingsUpdateListener, notifyLatest: Boolean) {
		listeners.add(listener)
		val result = latest
		if (notifyLatest && result != null) {
			listener.onSettingsUpdate(result)
		}
	}

	fun unregisterListener(listener: SettingsUpdateListener) {
		listeners.remove(listener)
	}

	/** force: fetch even when settings were fetched already. */
	fun fetchSettings(force: Boolean) {
		// Without force, any stored result skips the fetch, so a second fetchSettings(false) after
		// a success does nothing. Two unforced calls made before any result both fetch.
		if (!force && latest != null) {
			return
		}
		thread(name = "SettingManager-$id") {
			try {
				// With no config or no provider, the thread ends without notifying anyone.
				val provider = (wrapper ?: lazyConfig?.create()?.also { wrapper = it })?.provider ?: return@thread
				val info = provider.loadSettings()
				val result = info.settings
				// A failed load leaves latest unchanged, so an earlier result stays.
				if (info.success && result != null) {
					latest = result
					listeners.forEach { it.onSettingsUpdate(result) }
				}
			} catch (th: Throwable) {
				Timber.tag("SettingManager").e(th)
			}
		}
	}

	companion object {
		private val managers = ConcurrentHashMap<String, SettingManager>()

		@JvmStatic
		fun getInstance(id: String): SettingManager = managers.getOrPut(id) { SettingManager(id) }
	}
}
