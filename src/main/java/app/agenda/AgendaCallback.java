package app.agenda;

/** Told when a day's or the agenda's entries have been loaded and shown. */
public interface AgendaCallback {

    void onAgendaLoaded();
}
