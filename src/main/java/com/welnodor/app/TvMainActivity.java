/*
 * Adds nothing to MainActivity; it exists as a separate activity class.
 */
package com.welnodor.app;

public final class TvMainActivity extends MainActivity {
}
