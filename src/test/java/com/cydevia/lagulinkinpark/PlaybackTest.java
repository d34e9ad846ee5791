package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void probe() {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View row = list.getChildAt(2);
        System.out.println("long " + row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
    }
}
