/*
 * Wraps the platform's window insets so that insets listeners pass them on by this type; the
 * wrapped value is fixed at construction.
 */
package insets;

// A view's window insets as the insets listeners pass them on.
public final class WindowInsets {
  public final android.view.WindowInsets platformInsets;

  public WindowInsets(android.view.WindowInsets platformInsets) {
    this.platformInsets = platformInsets;
  }
}
