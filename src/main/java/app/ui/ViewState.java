package app.ui;

/** Open state of a panel that TaskFilter asks whether the list filter is active. */
public interface ViewState {
    boolean isOpen();
}
