package app.core.helper;

/**
 * Remembers whether the main toolbar is shown, as the lists report it.
 */
public class ToolbarObserver {
    public boolean toolbarShown = true;

    public void onHidden() {
        toolbarShown = false;
    }

    public void onShown() {
        toolbarShown = true;
    }
}
