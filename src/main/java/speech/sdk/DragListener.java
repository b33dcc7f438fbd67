package speech.sdk;

/**
 * The weather list's name for OnStartDragListener.
 */
public interface DragListener extends OnStartDragListener {
}
