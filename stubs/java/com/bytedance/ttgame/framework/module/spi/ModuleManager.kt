package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the host SDK's module manager: the host registers its own services, and a module's
 * service is found once through java.util.ServiceLoader and kept, so every call gets that instance.
 */
object ModuleManager {
	private val services = ConcurrentHashMap<Class<*>, Any>()

	fun <T : Any> registerService(clazz: Class<T>, service: T) {
		services[clazz] = service
	}

	@Suppress("UNCHECKED_CAST")
	@Synchronized
	fun <T> getService(clazz: Class<T>): T? {
		services[clazz]?.let { return it as T }
		val loaded = ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
		services[clazz] = loaded as Any
		return loaded
	}
}
