/*
 * Predicate deciding which views a provider serves.
 */
package provider;

import android.view.View;

// Picks the views a provider serves.
public interface ExtractorProvider {
  boolean test(View view);
}
