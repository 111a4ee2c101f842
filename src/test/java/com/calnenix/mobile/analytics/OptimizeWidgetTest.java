/*
 * Inflates a layout of Optimize widgets in a running MainActivity and checks that each one shows
 * the factor stored by OptimizeJob's home fetch: text, colours, gravity, background, hint and
 * per-state text. Styled text is checked through drawn, which applies to a fresh paint only the
 * spans that begin at one character. Widgets built in code by identifier load the same factors. A
 * factor with only text leaves the button's own background, and the layout button with id
 * opt_button_without_test keeps its text "Help".
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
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
        // Gravity.CENTER combines the vertical and horizontal centre bits, so the masked value
        // equals CENTER only when both are set.
        assertEquals(Gravity.CENTER, button.getGravity() & Gravity.CENTER);
        // The normal state's attributed text shows in its colour and font.
        TextPaint buttonPaint = drawn((Spanned) button.getText(), 0);
        assertEquals(Color.parseColor("#FFEB3B"), buttonPaint.getColor());
        assertEquals(Typeface.SERIF, buttonPaint.getTypeface());
        // Disabling the button switches it to the text and text colour of its disabled state.
        button.setEnabled(false);
        assertEquals("Sold out", button.getText().toString());
        assertEquals(Color.parseColor("#9E9E9E"), button.getCurrentTextColor());

        EditText editText = layout.findViewById(R.id.opt_edit_text);
        assertEquals("Search the shop", editText.getHint().toString());
        assertEquals("boots", editText.getText().toString());
        assertEquals(Gravity.RIGHT, editText.getGravity() & Gravity.RIGHT);
        // The base font covers the text, a range restyles characters 2 and 3, and a range past
        // the end styles nothing. Without a background colour the field keeps its own.
        assertEquals(Typeface.MONOSPACE, drawn((Spanned) editText.getText(), 0).getTypeface());
        // Character 2 starts the restyled range, so the base span that opens at 0 is skipped and
        // the range's serif font and colour show.
        TextPaint rangePaint = drawn((Spanned) editText.getText(), 2);
        assertEquals(Typeface.SERIF, rangePaint.getTypeface());
        assertEquals(Color.parseColor("#D32F2F"), rangePaint.getColor());
        assertNotNull(editText.getBackground());

        // A factor with only text leaves the button's own background.
        assertEquals(new Button(activity).getBackground().getClass(),
                new WTOptButton(activity, "helpButton").getBackground().getClass());

        // The image view inflated from the layout gets a drawable from its factor.
        assertNotNull(((ImageView) layout.findViewById(R.id.opt_image)).getDrawable());
        assertEquals("Help", ((Button) layout.findViewById(R.id.opt_button_without_test)).getText().toString());
        // A WTOptButton or WTOptImageView created in code by identifier loads the same factor an
        // inflated one does.
        assertEquals("Buy now", new WTOptButton(activity, "buyButton").getText().toString());
        assertNotNull(new WTOptImageView(activity, "homeBanner").getDrawable());
    }

    /** The paint that the spans starting at one character leave. */
    private static TextPaint drawn(Spanned text, int at) {
        // The paint starts with a fixed colour, so a colour assertion can only pass if a span has
        // set its own colour.
        TextPaint paint = new TextPaint();
        paint.setColor(Color.parseColor("#212121"));
        // getSpans returns every span overlapping [at, at + 1), including those that began
        // earlier. The start check drops those, so a span covering the whole text counts only at
        // 0.
        for (CharacterStyle span : text.getSpans(at, at + 1, CharacterStyle.class)) {
            if (text.getSpanStart(span) == at) {
                span.updateDrawState(paint);
            }
        }
        return paint;
    }
}
