package com.selnevik.egoTimer.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the agenda widget's rows (AgendaRemoteViewsFactory) to the collection view.
 */
public class RemoteViewService_Agenda extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaRemoteViewsFactory(getApplicationContext(), intent);
    }

}
