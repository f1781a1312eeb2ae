// Stand-in for Google Play services' Maps SDK (a stroke pattern element), which cannot run here.
package com.google.android.gms.maps.model;

/** One element of a line's stroke pattern: Dash, Gap or Dot. */
public class PatternItem {
    PatternItem() {
    }
}
