/*
 * Stand-in for the Google Maps add-on's Overlay: something a MapView holds in its overlay list.
 */
package com.google.android.maps;

public class Overlay {
}
