package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalnodor.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.norsatec.R;

public class OptimizeWidgetTest extends OptimizeJob {

    @Test
    public void widgetsFromALayoutShowTheirFactors() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View layout = activity.getLayoutInflater().inflate(R.layout.optimize_widgets, null);

        Button button = layout.findViewById(R.id.opt_button);
        assertEquals("Buy now", button.getText().toString());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertTrue(button.getBackground() instanceof LayerDrawable);
        assertEquals(Gravity.CENTER, button.getGravity() & Gravity.CENTER);
        button.setEnabled(false);
        assertEquals("Sold out", button.getText().toString());
        assertEquals(Color.parseColor("#9E9E9E"), button.getCurrentTextColor());

        EditText editText = layout.findViewById(R.id.opt_edit_text);
        assertEquals("Search the shop", editText.getHint().toString());
        assertEquals("boots", editText.getText().toString());
        assertEquals(Gravity.RIGHT, editText.getGravity() & Gravity.RIGHT);

        assertNotNull(((ImageView) layout.findViewById(R.id.opt_image)).getDrawable());
        assertEquals("Help", ((Button) layout.findViewById(R.id.opt_button_without_test)).getText().toString());
        assertEquals("Buy now", new WTOptButton(activity, "buyButton").getText().toString());
        assertNotNull(new WTOptImageView(activity, "homeBanner").getDrawable());
    }
}
