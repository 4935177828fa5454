package com.bytedance.news.common.settings;

/**
 * Stand-in for the settings library's lazy config: creates its value when first needed.
 */
public interface LazyConfig<T> {
    T create();
}
