package com.teltario.mydictionary;

import static org.robolectric.Shadows.shadowOf;
import android.widget.ListView;
import android.widget.AbsListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        MyDictionary a = Start.launch();
        ListView l = (ListView) a.findViewById(R.id.ResultListView);
        for (int k = 0; k < 2; k++) {
            shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Start.settle();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(l.getAdapter().getItem(i)).append(' ');
        System.out.println("LIST " + l.getAdapter().getCount() + ": " + sb);
    }
}
