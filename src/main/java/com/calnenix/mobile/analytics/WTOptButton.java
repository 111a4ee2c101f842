/*
 * A Button that restyles itself from a multivariate factor, looked up by identifier in the
 * optimize manager's store. The identifier comes from a layout attribute or a constructor
 * argument. applyTest reads the factor once, applies its background colour, font, text colour and
 * gravity, then calls refreshDrawableState. Each refresh turns the enabled, pressed and selected
 * flags into a state name ("disabled", "highlighted", "selected" or "normal"). That name picks the
 * button text, styled text, text colour and layered background. Images are fetched by URL and kept
 * per state in two maps, so later refreshes reuse them.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import java.awt.font.TextAttribute;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WTOptButton extends Button {
    /**
     * Set in applyTest; while null, refreshDrawableState only defers to the superclass.
     */
    private WTOptMultivariateFactor _wtFactor;
    /**
     * Created only when the factor has a non-zero background colour; setWTBackground puts it at
     * the bottom of the layered background.
     */
    private GradientDrawable _gradientDrawable;
    /**
     * Fallback used by setWtTextColorList when no per-state colour applies; starts as the current
     * text colour and is replaced by the factor's text colour when that is non-zero.
     */
    private int _baseTextColor;
    /**
     * Reset in setWTBackground, incremented there for the gradient and in getImage for each image
     * name it loads; compared with the layer count to decide on invalidate.
     */
    private int _drawableSize = 0;
    /**
     * Background images keyed by state name; entries are only added, so the first successful load
     * for a state is reused on every later refresh.
     */
    private final HashMap<String, InsetDrawable>  _imageBackgroundMap = new HashMap<String, InsetDrawable>();
    private final HashMap<String, InsetDrawable>  _imageMap = new HashMap<String, InsetDrawable>();
    /**
     * Keeps its last value across refreshes; only applyTest clears it.
     */
    private SpannableString _spannableString;

    /**
     * Default constructor
     * @param context Activity context to use to build the object
     */
    public WTOptButton(Context context) {
        super(context);
    }

    /**
     * Constructor that retrieves attributes from the Attribute Set
     * @param context Activity context to use to build the object
     * @param attrs Attribute set that is passed in from the view
     */
    public WTOptButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the optional wtIdentifier attribute from the layout.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.optimize);
        String wtIdentifer = typedArray.getString(R.styleable.optimize_wtIdentifier);
        if (wtIdentifer != null) {
            // Without an identifier the view stays a plain Button with no factor.
            applyTest(wtIdentifer);
        }
        // Returns the array to the pool, so it must come after the last read from it.
        typedArray.recycle();
    }

    /**
     * Constructor that retrieves attributes from the Attribute Set
     * with an additional default style
     * @param context Activity context to use to build the object
     * @param attrs Attribute set that is passed in from the view
     * @param defStyle Default style to set
     */
    public WTOptButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Same lookup as the two-argument constructor, run after super has applied the default
        // style, so the base text colour captured in applyTest reflects that style.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.optimize);
        String wtIdentifer = typedArray.getString(R.styleable.optimize_wtIdentifier);
        if (wtIdentifer != null) {
            applyTest(wtIdentifer);
        }
        typedArray.recycle();
    }

    /**
     * Constructor used to build the object with an identifier that
     * is passed in
     * @param context Activity context to use to build the object
     * @param wtIdentifier Identifier used to retrieve the test and
     *                     change the layer
     */
    public WTOptButton(Context context, String wtIdentifier) {
        super(context);

        if (wtIdentifier != null) {
            applyTest(wtIdentifier);
        }
    }

    private void applyTest(String wtIdentifier) {
        _spannableString = null;
        // Captured before the factor is applied, so a factor without a text colour keeps the
        // theme's colour as the fallback.
        _baseTextColor = getCurrentTextColor();
        // The cast requires the store to return a WTOptMultivariateFactor; a null result leaves
        // the button untouched.
        _wtFactor = (WTOptMultivariateFactor) WTOptimizeManager.sharedManager().getStore().optimizeFactorForIdentifier(wtIdentifier);
        if (_wtFactor != null) {
            // Zero means "no colour" here, so a fully transparent black background cannot be
            // requested.
            if (_wtFactor.backgroundColor() != 0) {
                int bgColor = _wtFactor.backgroundColor();
                // Shows the colour at once; the gradient keeps it so later refreshes can rebuild
                // the layered background with this colour underneath.
                this.setBackgroundColor(bgColor);

                if (_gradientDrawable == null) {
                    _gradientDrawable = new GradientDrawable();
                }

                _gradientDrawable.setColor(bgColor);
            }

            if (_wtFactor.font() != null) {
                Map<TextAttribute, Object> font = _wtFactor.font();
                // A non-null font map must hold an Integer under SIZE and a String under FONT; a
                // missing size fails on unboxing.
                this.setTextSize((Integer) font.get(TextAttribute.SIZE));
                this.setTypeface(WTOptMultivariateFactor.getFontType((String) font.get(TextAttribute.FONT)));
            }

            if (_wtFactor.textColor() != 0) {
                this.setTextColor(_wtFactor.textColor());
                _baseTextColor = _wtFactor.textColor();
            }

            // Switching on a String needs a non-null alignment; any unknown value falls back to
            // centre and is logged.
            switch (_wtFactor.textAlignment()) {
                case "left":
                    this.setGravity(Gravity.LEFT);
                    break;
                case "right":
                    this.setGravity(Gravity.RIGHT);
                    break;
                case "center":
                    this.setGravity(Gravity.CENTER);
                    break;
                default:
                    this.setGravity(Gravity.CENTER);
                    WTCoreLog.i("The text alignment " + _wtFactor.textAlignment() + " is not valid. Defaulting gravity to 'CENTER'.");
                    break;
            }

            if (_spannableString != null) {
                setText(_spannableString);
            }

            // Applies the state-dependent text, colours and background now instead of waiting for
            // the first state change.
            this.refreshDrawableState();
        }
    }

    @Override
    public void refreshDrawableState() {
        // Android calls this when the drawable state changes, so styling follows each press,
        // selection or enable change.
        if (_wtFactor != null) {
            if (_wtFactor.buttonText() != null) {
                String buttonText = null;
                // Precedence is disabled, then pressed only, then selected only; a button both
                // pressed and selected matches neither and falls back to "normal".
                if (!isEnabled()) {
                    buttonText = (String) _wtFactor.buttonText().get("disabled");
                } else if (isPressed() && !isSelected()) {
                    buttonText = (String) _wtFactor.buttonText().get("highlighted");
                } else if (isSelected() && !isPressed()) {
                    buttonText = (String) _wtFactor.buttonText().get("selected");
                }

                // A state with no text uses the "normal" text; if that is absent too, setText
                // receives null.
                if (buttonText == null) {
                    buttonText = (String) _wtFactor.buttonText().get("normal");
                }

                setText(buttonText);
            }

            if (_wtFactor.buttonAttributedText() != null) {
                // Each key is a state name whose value holds the text under the same key plus
                // optional colour and font entries. Unlike the plain text, "highlighted" matches
                // any press and "selected" any selection. When both apply, the entry later in
                // iteration order wins.
                for (Map.Entry<String, Object> buttonAttributedText : _wtFactor.buttonAttributedText().entrySet()) {
                    if (buttonAttributedText.getKey().equals("normal") && isEnabled() && !isPressed() && !isSelected()) {
                        setButtonAttributedText((Map<Object, Object>) buttonAttributedText.getValue(), buttonAttributedText.getKey());
                    }

                    if (buttonAttributedText.getKey().equals("disabled") && !isEnabled()) {
                        setButtonAttributedText((Map<Object, Object>) buttonAttributedText.getValue(), buttonAttributedText.getKey());
                    }

                    if (buttonAttributedText.getKey().equals("highlighted") && isPressed()) {
                        setButtonAttributedText((Map<Object, Object>) buttonAttributedText.getValue(), buttonAttributedText.getKey());
                    }

                    if (buttonAttributedText.getKey().equals("selected") && isSelected()) {
                        setButtonAttributedText((Map<Object, Object>) buttonAttributedText.getValue(), buttonAttributedText.getKey());
                    }

                }

                // The styled text replaces the plain text set above.
                if (_spannableString != null) {
                    setText(_spannableString);
                }
            }

            // An empty colour map is skipped so the current text colour stays.
            if (_wtFactor.buttonTextColor() != null && _wtFactor.buttonTextColor().size() != 0) {
                setWtTextColorList(_wtFactor.buttonTextColor());
            }

            // The background is rebuilt on every refresh so it tracks the current state.
            setWTBackground();
        }
        // Called last so the platform updates its drawables after the changes above.
        super.refreshDrawableState();
    }

    private void setButtonAttributedText(Map<Object, Object> buttonAttributedText, String type) {
        // A new string is built only when the map has text under the state key; otherwise the
        // spans below are added to the previous string.
        if (buttonAttributedText.get(type) != null && buttonAttributedText.size() > 0) {
            _spannableString = new SpannableString((String) buttonAttributedText.get(type));
        }

        if (buttonAttributedText.get(WTOptMultivariateFactor.kWTFactorKeyTextColor) != null && _spannableString != null) {
            // Each span covers the whole string, and the inclusive flags stretch it over text
            // inserted at either end.
            _spannableString.setSpan(new ForegroundColorSpan((Integer) buttonAttributedText.get(WTOptMultivariateFactor.kWTFactorKeyTextColor)), 0, _spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (buttonAttributedText.get(WTOptMultivariateFactor.kWTFactorKeyBackgroundColor) != null && _spannableString != null) {
            _spannableString.setSpan(new BackgroundColorSpan((Integer) buttonAttributedText.get(WTOptMultivariateFactor.kWTFactorKeyBackgroundColor)), 0, _spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // The factor puts the font's name and size beside the colours.
        if (_spannableString != null) {
            Map<Object, Object> font = buttonAttributedText;
            if (font.get(TextAttribute.FONT) != null) {
                _spannableString.setSpan(WTOptMultivariateFactor.getFontSpan((String) font.get(TextAttribute.FONT)), 0, _spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (font.get(TextAttribute.SIZE) != null) {
                // The true flag makes the size density-independent pixels rather than raw pixels.
                _spannableString.setSpan(new AbsoluteSizeSpan((Integer) font.get(TextAttribute.SIZE), true), 0, _spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * The state is resolved as in refreshDrawableState, and a zero colour counts as absent.
     * Example: with a map holding only "normal" red and the button disabled, "disabled" is not
     * found, textColor stays 0 and the base colour is restored.
     */
    private void setWtTextColorList(Map<String, Integer> buttonTextColor) {
        int textColor = 0;
        String buttonState = null;

        if (!isEnabled()) {
            buttonState = "disabled";
        } else if (isPressed() && !isSelected()) {
            buttonState = "highlighted";
        } else if (isSelected() && !isPressed()) {
            buttonState = "selected";
        }

        if (buttonState != null && buttonTextColor.size() > 0) {
            if (buttonTextColor.containsKey(buttonState)) {
                textColor = buttonTextColor.get(buttonState);
            }
        } else if (buttonState == null && buttonTextColor.size() > 0) {
            if (buttonTextColor.containsKey("normal")) {
                textColor = buttonTextColor.get("normal");
            }
        }

        if (textColor != 0) {
            setTextColor(textColor);
        }

        if (textColor == 0) {
            setTextColor(_baseTextColor);
        }
    }

    @SuppressWarnings("unchecked")
    private Drawable getImage(Map<String, Object> buttonImageSet, String buttonState, boolean backgroundImage) {
        HashMap<String, Object> buttonImageValue;
        HashMap<String, InsetDrawable>  _imageMapInternal;
        InsetDrawable buttonImage = null;
        String buttonImageName;
        Bitmap buttonImageInternal = null;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        _imageMapInternal = (backgroundImage) ? _imageBackgroundMap : _imageMap;

        if (buttonImageSet.containsKey(buttonState) && !_imageMapInternal.containsKey(buttonState)) {
            buttonImageValue = (HashMap<String, Object>) buttonImageSet.get(buttonState);

            if (buttonImageValue.containsKey("name")) {
                buttonImageName = (String) buttonImageValue.get("name");
                if (buttonImageName != null && buttonImageName.length() != 0) {
                    buttonImageInternal = imageWithURL(buttonImageName);
                    // Counted whenever a name is present, even if the load then returns null.
                    _drawableSize++;
                }
            }

            // Insets are pixel offsets that default to 0 when the entry is missing.
            if (buttonImageValue.containsKey("insetLeft")) {
                left = (Integer) buttonImageValue.get("insetLeft");
            }

            if (buttonImageValue.containsKey("insetTop")) {
                top = (Integer) buttonImageValue.get("insetTop");
            }

            if (buttonImageValue.containsKey("insetBottom")) {
                bottom = (Integer) buttonImageValue.get("insetBottom");
            }

            if (buttonImageValue.containsKey("insetRight")) {
                right = (Integer) buttonImageValue.get("insetRight");
            }

            BitmapDrawable bitmapDrawable = (buttonImageInternal != null) ? new BitmapDrawable(buttonImageInternal) : null;

            buttonImage = (bitmapDrawable != null) ? new InsetDrawable(bitmapDrawable, left, top, right, bottom) : null;

            if (buttonImage != null) {
                _imageMapInternal.put(buttonState, buttonImage);
            }
        } else if (_imageMapInternal.containsKey(buttonState))  {
            buttonImage = _imageMapInternal.get(buttonState);
        }

        return buttonImage;
    }

    private void setWTBackground() {
        String buttonState = null;

        if (!isEnabled()) {
            buttonState = "disabled";
        } else if (isPressed() && !isSelected()) {
            buttonState = "highlighted";
        } else if (isSelected() && !isPressed()) {
            buttonState = "selected";
        } else if (isEnabled()) {
            buttonState = "normal";
        }

        _drawableSize = 0;
        ArrayList<Drawable> layers = new ArrayList<Drawable>();

        if (_gradientDrawable != null) {
            layers.add(_gradientDrawable);
            _drawableSize++;
        }

        // The first getImage call loads and caches, so the repeated call in the next line returns
        // the cached drawable. Layers are drawn in list order: gradient at the bottom, then the
        // background image, then the foreground image.
        if (_wtFactor.backgroundImageDictionary() != null && _wtFactor.backgroundImageDictionary().size() != 0 && getImage(_wtFactor.backgroundImageDictionary(), buttonState, true) != null) {
            layers.add(getImage(_wtFactor.backgroundImageDictionary(), buttonState, true));
        }

        if (_wtFactor.imageDictionary() != null && _wtFactor.imageDictionary().size() != 0 && getImage(_wtFactor.imageDictionary(), buttonState, false) != null) {
            layers.add(getImage(_wtFactor.imageDictionary(), buttonState, false));
        }

        // A factor with no background colour and no images leaves the button's own background.
        if (_gradientDrawable == null && (_wtFactor.backgroundImageDictionary() == null || _wtFactor.backgroundImageDictionary().isEmpty())
                && (_wtFactor.imageDictionary() == null || _wtFactor.imageDictionary().isEmpty())) {
            return;
        }

        // If the dictionaries are non-empty but hold nothing for this state and there is no
        // gradient, an empty LayerDrawable is set.
        Drawable[] layersArray = new Drawable[layers.size()];
        for (Drawable drawable: layers){
            int indexDrawable = layers.indexOf(drawable);
            layersArray[indexDrawable] = drawable;
        }

        LayerDrawable layerDrawable = new LayerDrawable(layersArray);
        this.setBackground(layerDrawable);

        // Example: on the first refresh, a gradient plus a freshly loaded background image give a
        // count of 2 against 2 layers, so there is no invalidate. On the next refresh the image
        // comes from the cache, the count is 1 against 2 layers, and the view is invalidated.
        if (_drawableSize != layers.size()) {
            this.invalidate();
        }
    }

    /**
     * Returns null for an empty name or an unparseable URL; a parse failure also prints its stack
     * trace.
     */
    private Bitmap imageWithURL(String imageFileURL) {
        if (imageFileURL != null && imageFileURL.length() != 0) {
            try {
                URL url = new URL(imageFileURL);
                return WTOptImageCache.imageWithURL(url);
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
                return null;
            }
        }

        return null;
    }

}
