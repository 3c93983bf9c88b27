/*
 * Single-method interface that takes a view and its window insets and returns the insets left over
 * for the view's children.
 */
package insets;

import android.view.View;

// Gets a view's window insets and returns the ones left for its children.
public interface ViewInsetsListener {
  WindowInsets onWindowInsets(View view, WindowInsets insets);
}
