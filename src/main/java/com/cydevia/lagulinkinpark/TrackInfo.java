/*
 * Artist, album and year of a track, each empty until set.
 */
package com.cydevia.lagulinkinpark;

class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
