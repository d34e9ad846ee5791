package com.cydevia.lagulinkinpark;

/** Marks a component that does track work in the background, as AudioCacheService does. */
interface TrackInfoTask {
}
