// Stand-in for the animation library's renderer tasks; kind 0 tears the renderer down on its thread.
package app.player;

public class RendererTask implements Runnable {
    private final Renderer renderer;
    private final int kind;

    public RendererTask(Renderer renderer, int kind) {
        this.renderer = renderer;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) renderer.release();
    }
}
