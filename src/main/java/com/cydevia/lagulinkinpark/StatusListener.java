/*
 * One callback reporting a new CacheItem.CacheState together with its from string.
 */
package com.cydevia.lagulinkinpark;

interface StatusListener {
    void onStatusChanged(String from, CacheItem.CacheState status);
}
