/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview), which no registry serves:
 * a plain ListView. Its rows show their remove button as they are, so no row is ever swiped open.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void closeOpenedItems() {
    }
}
