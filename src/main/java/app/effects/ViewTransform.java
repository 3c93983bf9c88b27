/*
 * A mutable 2D offset and scale that start as the identity: zero offsets and unit scales.
 */
package app.effects;

public final class ViewTransform {
    /**
     * A shared instance with public mutable fields, so writing to it changes the identity seen by
     * every user.
     */
    public static final ViewTransform IDENTITY = new ViewTransform();
    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;

    public ViewTransform() {
        offsetX = 0.0F;
        offsetY = 0.0F;
        scaleX = 1.0F;
        scaleY = 1.0F;
    }
}
