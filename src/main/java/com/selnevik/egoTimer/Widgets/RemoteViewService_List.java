package com.selnevik.egoTimer.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the list widget's rows (TaskRemoteViewsFactory) to the collection view.
 */
public class RemoteViewService_List extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskRemoteViewsFactory(getApplicationContext(), intent);
    }

}
