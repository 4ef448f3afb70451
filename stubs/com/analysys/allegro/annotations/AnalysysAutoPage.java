/* Stand-in for the app-side annotation that marks a fragment as an automatic page. */
package com.analysys.allegro.annotations;

public @interface AnalysysAutoPage {
}
