package com.renrivia.guguche_pe.utils;

import android.view.View;
import android.widget.ListView;

public class ListViewUtil {
    /**
     * The row view at an adapter position: the shown child when visible, otherwise a fresh view
     * from the adapter.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (pos < first || pos > last) {
            return listView.getAdapter().getView(pos, null, listView);
        }
        return listView.getChildAt(pos - first);
    }
}
