package com.ixverix.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    @Test public void launchBuildsTheFrameAndLoadsTheShopHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().findViewById(android.R.id.content);
        ImageView logo = find(root, ImageView.class, new ArrayList<>()).get(0);
        assertEquals(R.drawable.amr_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        WebView web = find(root, WebView.class, new ArrayList<>()).get(0);
        assertEquals("https://shop.example/shop", shadowOf(web).getLastLoadedUrl());
    }
}
