/*
 * Player kinds; STREAM is the only one declared.
 */
package com.cydevia.lagulinkinpark;

enum PlayerType { STREAM }
