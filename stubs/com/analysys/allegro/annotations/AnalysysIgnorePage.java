/* Stand-in for the app-side annotation that keeps a fragment out of page-view tracking. */
package com.analysys.allegro.annotations;

public @interface AnalysysIgnorePage {
}
