/*
 * Styles a text field from a multivariate factor that the shared optimize manager's store returns
 * for an identifier, read from the wtIdentifier layout attribute. applyTest pulls the factor and
 * sets its text, background, font, text color, gravity and hint on the view. It passes the
 * factor's attributedText map to baseAttributesString for spans over the whole text and to
 * fontString for spans over character ranges. Both helpers write into _spannableString, which
 * applyTest resets to null first and sets on the view only after every span is in place.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;

public class WTOptEditText extends EditText {

    /**
     * Styled copy of the factor's text. It stays null when the factor has no text, and then no
     * attributed styling is applied.
     */
    private SpannableString _spannableString;
    /**
     * Background built from the factor's background color. It is set on the view at the end of
     * applyTest only when not null.
     */
    private GradientDrawable _gradientDrawable;
    private WTOptMultivariateFactor _wtFactor;

    /**
     * Without attributes there is no identifier, so no factor is applied.
     */
    public WTOptEditText(Context context) {
        super(context);
    }
    public WTOptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The identifier comes from the optimize styleable. The TypedArray is recycled once the
        // identifier string has been read and applied.
        TypedArray a = context.obtainStyledAttributes(attrs,  R.styleable.optimize);
        String identifier = a.getString(R.styleable.optimize_wtIdentifier);
        if (identifier != null) {
            applyTest(identifier);
        }
        a.recycle();
    }
    public WTOptEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,  R.styleable.optimize);
        String identifier = a.getString(R.styleable.optimize_wtIdentifier);
        if (identifier != null) {
            applyTest(identifier);
        }
        a.recycle();
    }

    /**
     * Applies color, background color, font size and font name from the base attribute map to
     * every character. A converted color of 0 counts as unset. The spans use
     * SPAN_INCLUSIVE_INCLUSIVE, so text inserted at either end of the field takes the same style.
     * The size is in dip because AbsoluteSizeSpan is given true.
     */
    private void baseAttributesString(Map<String, Object> baseMap){
        int color = 0;
        int background = 0;
        int size = 0;
        String font = null;

        for (Map.Entry base : baseMap.entrySet()) {
            if (base.getKey().equals("color"))
                color = WTOptMultivariateFactor.colorConversion((String) base.getValue());
            if (base.getKey().equals("backgroundColor"))
                background = WTOptMultivariateFactor.colorConversion((String) base.getValue());
            if (base.getKey().equals("font")){
                // The font value is a nested map. Only fontSize, which must be an Integer, and
                // fontName are read; other keys are ignored.
                Map<String, Object> fontMap = (Map<String, Object>) base.getValue();
                for(Map.Entry fontEntry : fontMap.entrySet()){
                    if(fontEntry.getKey().equals("fontSize"))
                        size = (Integer) fontEntry.getValue();
                    if(fontEntry.getKey().equals("fontName"))
                        font = (String)fontEntry.getValue();
                }
            }
        }
        if(color != 0 && _spannableString != null)
            _spannableString.setSpan(new ForegroundColorSpan(color), 0, _spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if(background != 0 && _spannableString != null)
            _spannableString.setSpan(new BackgroundColorSpan(background), 0, _spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if(size > 0 && _spannableString != null)
            _spannableString.setSpan(new AbsoluteSizeSpan(size, true), 0, _spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if(font != null && font.length() > 0 && _spannableString != null)
            _spannableString.setSpan(WTOptMultivariateFactor.getFontSpan(font), 0, _spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
    /**
     * Applies the same kinds of attributes as baseAttributesString, but only to the inclusive
     * character range from..to. A missing from or to stays -1, which turns off every span.
     */
    private void fontString(Map<String, Object> attributeMap){

        //apply the attributes to the from..to character range
        int color = 0;
        int background = 0;
        int size = 0;
        int from = -1;
        int to = -1;
        String font = null;

        for (Map.Entry attributes : attributeMap.entrySet()) {
            if (attributes.getKey().equals("color"))
                color = WTOptMultivariateFactor.colorConversion((String) attributes.getValue());
            if (attributes.getKey().equals("backgroundColor"))
                background = WTOptMultivariateFactor.colorConversion((String) attributes.getValue());
            if (attributes.getKey().equals("from"))
                from = (Integer) attributes.getValue();
            if (attributes.getKey().equals("to"))
                to = (Integer) attributes.getValue();
            if (attributes.getKey().equals("font")){
                Map<String, Object> fontAttributes = (Map<String, Object>) attributes.getValue();
                for(Map.Entry fontEntry : fontAttributes.entrySet()){
                    if(fontEntry.getKey().equals("fontSize"))
                        size = (Integer) fontEntry.getValue();
                    if(fontEntry.getKey().equals("fontName"))
                        font = (String)fontEntry.getValue();
                }
            }
        }
        // An end past the text is clamped to the last character: for "Hello" (length 5), a to of
        // 10 becomes 4.
        if(to >= _spannableString.toString().length()) {
            to = _spannableString.toString().length() - 1;
        }
        // A range that starts after its end, or past the text, styles nothing.
        if(from > to) {
            from = -1;
        }
        // The inclusive end to becomes the exclusive span end to + 1: from 1 to 4 on "Hello"
        // styles "ello".
        if(to >= 0 && from >= 0 && color != 0 && _spannableString != null && _spannableString.toString().length() != 0 && to < _spannableString.toString().length())
            _spannableString.setSpan(new ForegroundColorSpan(color), from, to + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if(to >= 0 && from >= 0 && background != 0 && _spannableString != null && _spannableString.toString().length() != 0 && to < _spannableString.toString().length())
            _spannableString.setSpan(new BackgroundColorSpan(background), from, to + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if(to >= 0 && from >= 0 && size > 0 && _spannableString != null && _spannableString.toString().length() != 0 && to < _spannableString.toString().length())
            _spannableString.setSpan(new AbsoluteSizeSpan(size, true), from, to + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if(to >= 0 && from >= 0 && font != null && font.length() > 0 && _spannableString != null && _spannableString.toString().length() != 0 && to < _spannableString.toString().length())
            _spannableString.setSpan(WTOptMultivariateFactor.getFontSpan(font), from, to + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    private void applyTest (String identifier){

        // Null until the factor supplies text; every styling step below checks it.
        _spannableString = null;

        WTOptStore store = WTOptimizeManager.sharedManager().getStore();
        _wtFactor = (WTOptMultivariateFactor)store.optimizeFactorForIdentifier(identifier);

        if(_wtFactor == null) {
            return;
        }

        if(_wtFactor.text() != null) {
            String text = _wtFactor.text();
            // The span copy receives the attributes. setText with the plain string shows the text
            // at once, and the styled copy replaces it further down.
            _spannableString = new SpannableString(text);
            setText(text);
        }
        // A background color of 0 counts as unset. In that case _gradientDrawable keeps its
        // previous value, which is null on first use, and a null one leaves the field's own
        // background.
        if (_wtFactor.backgroundColor() != 0){
             int background = _wtFactor.backgroundColor();
             _gradientDrawable = new GradientDrawable();
            _gradientDrawable.setColor(background);
        }
        // The factor's font map is keyed by TextAttribute. FONT holds the typeface name, and SIZE
        // holds an Integer passed to setTextSize, which uses scaled pixels.
        if(_wtFactor.font() != null && _wtFactor.font().size() > 0) {
            Map<TextAttribute, Object> fontMap = _wtFactor.font();
            String fontType = (String)fontMap.get(TextAttribute.FONT);
            int size = (Integer)fontMap.get(TextAttribute.SIZE);

            setTextSize(size);
            setTypeface(WTOptMultivariateFactor.getFontType(fontType));
        }
        // A text color of 0 counts as unset and keeps the field's own color.
        if(_wtFactor.textColor() != 0)
            setTextColor(_wtFactor.textColor());

        if(_wtFactor.attributedText() != null){
            // baseAttributes and attributes are handled in the map's own iteration order, so
            // whether whole-text or range spans are set first follows that order.
            for (Map.Entry item : _wtFactor.attributedText().entrySet()){
                if(item.getKey().equals("baseAttributes") && _spannableString != null)
                    baseAttributesString((Map<String, Object>) item.getValue());
                if(item.getKey().equals("attributes") && _spannableString != null){
                    List<Map<String, Object>> attributedList = (List<Map<String, Object>>) item.getValue();
                    for(int j=0; j < attributedList.size(); j++){
                        fontString(attributedList.get(j));
                    }
                }
            }

        }
        //map the text alignment onto a gravity, centering unknown values
        switch (_wtFactor.textAlignment()){
            case "left":
                setGravity(Gravity.LEFT);
                break;
            case "right":
                setGravity(Gravity.RIGHT);
                break;
            case "center":
                setGravity(Gravity.CENTER);
                break;
            default:
                setGravity(Gravity.CENTER);
                WTCoreLog.i("The text alignment " + _wtFactor.textAlignment() + " is not valid. Defaulting default gravity to 'CENTER'.");
        }

        // Set last so that every span from baseAttributesString and fontString shows.
        if(_spannableString != null) {
            setText(_spannableString);
        }
        if(_wtFactor.placeholder() != null)
            setHint(_wtFactor.placeholder());

        if (_gradientDrawable != null) {
            setBackground(_gradientDrawable);
        }
    }
}
