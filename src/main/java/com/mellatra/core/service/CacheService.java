/*
 * Contract for a keyed string cache: look up an entry or just its data, store one by key, and
 * clear given a number of days.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Cache;

public interface CacheService {
    public Cache get(String key);

    public String getData(String key);

    public Cache insert(Cache bean);

    public Cache insert(String key, String data);

    public void clear(int days);
}
