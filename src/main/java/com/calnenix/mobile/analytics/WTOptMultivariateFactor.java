/*
 * Turns one factor's JSON entry into values a UI layer can apply: text, colours, font attributes,
 * text alignment, per-state button titles, text attributes and image descriptions. Every accessor
 * first checks that the raw value is an object holding a nested object under the identifier, then
 * reads from that nested object. Any failure is logged and turned into a null, 0 or default result
 * rather than thrown. Construction collects the image URLs named in the entry, counts them and
 * starts their downloads. Each successful completion raises a counter that isReady compares with
 * that count. Static helpers cover colour-string parsing, nine-patch resizing and typeface lookup.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.awt.font.TextAttribute;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WTOptMultivariateFactor extends WTOptFactor {

    /**
     * Keys read from the factor's JSON entry; button-related keys map each button state name to a
     * per-state value.
     */
    protected static final String kWTFactorKeyBaseAttributes = "baseAttributes";
    protected static final String kWTFactorKeyAttributes = "attributes";
    protected static final String kWTFactorKeyText = "text";
    protected static final String kWTFactorKeyPlaceholder = "placeholder";
    protected static final String kWTFactorKeyTextAlignment = "textAlignment";
    protected static final String kWTFactorKeyBackgroundColor = "backgroundColor";
    protected static final String kWTFactorKeyTextColor = "color";
    protected static final String kWTFactorKeyImage = "buttonImage";
    protected static final String kWTFactorKeyBackgroundImage = "buttonBackgroundImage";
    protected static final String kWTFactorKeyButtonAttributes = "buttonAttributes";
    protected static final String kWTFactorKeyButtonBaseAttributes = "buttonBaseAttributes";
    protected static final String kWTFactorKeyButtonText = "buttonText";
    protected static final String kWTFactorKeyButtonTextColor = "buttonColor";
    /**
     * Bounds of a styled character range inside an attribute entry; they are passed through
     * unchanged inside the attribute maps.
     */
    protected static final String kWTFactorKeyAttributeStartIndex = "from";
    protected static final String kWTFactorKeyAttributeEndIndex = "to";

    protected static final String kWTFactorKeyFont = "font";
    protected static final String kWTFactorKeyFontName = "fontName";
    protected static final String kWTFactorKeyFontSize = "fontSize";

    /**
     * Button state names, used both as JSON keys and as keys of the maps this class returns.
     */
    protected static final String kWTFactorKeyButtonNormal = "normal";
    protected static final String kWTFactorKeyButtonSelected = "selected";
    protected static final String kWTFactorKeyButtonHighlighted = "highlighted";
    protected static final String kWTFactorKeyButtonDisabled = "disabled";

    /**
     * Fields of a background-image entry; only the name is read here, as the URL to download.
     */
    protected static final String kWTFactorKeyImageName = "name";
    protected static final String kWTFactorKeyImageInsetTop = "insetTop";
    protected static final String kWTFactorKeyImageInsetBottom = "insetBottom";
    protected static final String kWTFactorKeyImageInsetLeft = "insetLeft";
    protected static final String kWTFactorKeyImageInsetRight = "insetRight";

    /**
     * Per-instance caches that buttonText and buttonTextColor create once and then refill in
     * place, so repeated calls return the same map instance.
     */
    private LinkedHashMap<String, String> _buttonText;
    private LinkedHashMap<String, Integer> _buttonTextColor;
    /**
     * Download bookkeeping: isReady is true once the successful-download count equals the number
     * of unique image URLs found during setup.
     */
    private int _resourceCount = 0;
    private int _resourcesDownloaded = 0;

    private WTOptMultivariateFactor() {
    }

    /**
     * A JSON parse failure leaves _rawValue null, so every accessor later returns its empty
     * default and setup starts no downloads.
     */
    protected WTOptMultivariateFactor(String json, String identifier) {
        JSONObject rawValue = null;
        try {
            rawValue = new JSONObject(json);
        } catch (JSONException e) {
            WTCoreLog.e("WTOptMultivariateFactor constructor exception:" + e.getMessage());
        }

        _rawValue = rawValue;
        _identifier = identifier;

        setup();
    }

    protected WTOptMultivariateFactor(JSONObject data, String identifier) {
        super(data, identifier);

        setup();
    }

    /**
     * Stores the identifier, raw data and test id directly, then runs the same setup as the other
     * constructors.
     */
    protected WTOptMultivariateFactor(JSONObject rawData, String identifier, long testId, long version) {
        _identifier = identifier;
        _rawValue = rawData;
        _testIdentifier = testId;
        setup();
    }

    /**
     * Counters are reset before scanning, so a factor whose entry names no images has a count of 0
     * and is ready at once.
     */
    private void setup() {
        _resourceCount = 0;
        _resourcesDownloaded = 0;
        processImageDownloads();
    }

    /**
     * Collects unique URLs from the buttonImage states, whose values are read as URL strings. It
     * also takes the name field of each buttonBackgroundImage state object, then starts one
     * download per URL.
     */
    private void processImageDownloads() {
        if (!rawValueIsValidDictionary()) {
            return;
        }

        List<String> downloadURLs = new ArrayList<>();

        //process each image URL
        JSONObject data = null;
        try {
            // Without a nested object under the identifier this throws, and the method returns
            // with nothing queued.
            data = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (data == null) {
                WTCoreLog.d("processImageDownloads, data is null.");
                return;
            }
        } catch (JSONException e) {
            WTCoreLog.e("processImageDownloads, exception:" + e.getMessage());
            return;
        }
        if (data.has(kWTFactorKeyImage)) {
            try {
                //Images
                JSONObject buttonImage = data.getJSONObject(kWTFactorKeyImage);
                if (buttonImage == null) {
                    WTCoreLog.i("processImageDownloads, buttonImage data is null.");
                    return;
                }

                // Duplicates are skipped, so two states sharing one image cost a single download;
                // e.g. normal and selected both "a.png" add one URL.
                if (buttonImage.has(kWTFactorKeyButtonNormal) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyButtonNormal))) {
                    downloadURLs.add(buttonImage.getString(kWTFactorKeyButtonNormal));
                }
                if (buttonImage.has(kWTFactorKeyButtonSelected) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyButtonSelected))) {
                    downloadURLs.add(buttonImage.getString(kWTFactorKeyButtonSelected));
                }
                if (buttonImage.has(kWTFactorKeyButtonHighlighted) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyButtonHighlighted))) {
                    downloadURLs.add(buttonImage.getString(kWTFactorKeyButtonHighlighted));
                }
                if (buttonImage.has(kWTFactorKeyButtonDisabled) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyButtonDisabled))) {
                    downloadURLs.add(buttonImage.getString(kWTFactorKeyButtonDisabled));
                }
            }  catch (JSONException e) {
                WTCoreLog.d("processImageDownloads, get buttonImage exception:" + e.getMessage());
            }
        }
        if (data.has(kWTFactorKeyBackgroundImage)) {
            try {
                JSONObject backgroundImages = data.getJSONObject(kWTFactorKeyBackgroundImage);
                // Each state has its own try, so a malformed state entry is logged and the
                // remaining states are still scanned.
                if (backgroundImages.has(kWTFactorKeyButtonNormal)) {
                    try {
                        JSONObject buttonImage = backgroundImages.getJSONObject(kWTFactorKeyButtonNormal);
                        if (buttonImage != null && buttonImage.has(kWTFactorKeyImageName) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyImageName))) {
                            downloadURLs.add(buttonImage.getString(kWTFactorKeyImageName));
                        }
                    }  catch (JSONException e) {
                        WTCoreLog.d("processImageDownloads, get normal exception:" + e.getMessage());
                    }
                }
                if (backgroundImages.has(kWTFactorKeyButtonSelected)) {
                    try {
                        JSONObject buttonImage = backgroundImages.getJSONObject(kWTFactorKeyButtonSelected);
                        if (buttonImage != null && buttonImage.has(kWTFactorKeyImageName) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyImageName))) {
                            downloadURLs.add(buttonImage.getString(kWTFactorKeyImageName));
                        }
                    }  catch (JSONException e) {
                        WTCoreLog.d("processImageDownloads, get selected exception:" + e.getMessage());
                    }
                }
                if (backgroundImages.has(kWTFactorKeyButtonHighlighted)) {
                    try {
                        JSONObject buttonImage = backgroundImages.getJSONObject(kWTFactorKeyButtonHighlighted);
                        if (buttonImage != null && buttonImage.has(kWTFactorKeyImageName) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyImageName))) {
                            downloadURLs.add(buttonImage.getString(kWTFactorKeyImageName));
                        }
                    }  catch (JSONException e) {
                        WTCoreLog.d("processImageDownloads, get highlighted exception:" + e.getMessage());
                    }
                }
                if (backgroundImages.has(kWTFactorKeyButtonDisabled)) {
                    try {
                        JSONObject buttonImage = backgroundImages.getJSONObject(kWTFactorKeyButtonDisabled);
                        if (buttonImage != null && buttonImage.has(kWTFactorKeyImageName) && !downloadURLs.contains(buttonImage.getString(kWTFactorKeyImageName))) {
                            downloadURLs.add(buttonImage.getString(kWTFactorKeyImageName));
                        }
                    }  catch (JSONException e) {
                        WTCoreLog.d("processImageDownloads, get disabled exception:" + e.getMessage());
                    }
                }
            }  catch (JSONException e) {
                WTCoreLog.d("processImageDownloads, get buttonBackgroundImage exception:" + e.getMessage());
            }
        }

        // The count is fixed before any download starts, so completions compare against the full
        // total. Example: button normal "a.png", selected "a.png", background normal
        // {name:"b.png"} gives a count of 2.
        if (data.has(kWTFactorKeyBackgroundImage) || data.has(kWTFactorKeyImage)) {
            _resourceCount = downloadURLs.size();
            for (String url : downloadURLs) {
                startDownloadWithURLString(url);
            }
        }
    }


    //region Async methods == WTOptimize download
    private void startDownloadWithURLString(String urlString) {
        // Any exception raised while starting a download is logged, so one bad URL does not stop
        // the loop in processImageDownloads.
        try {
            downloadImageWithURL(urlString);
        } catch (Exception e) {
            WTCoreLog.d("startDownloadWithURLString exception:" + e.getMessage());
        }
    }

    @Override
    protected boolean isReady() {
        // Posts the ready notification on every call that finds the counts equal, not only the
        // first; a factor with no images reports ready immediately.
        boolean isReady =  (_resourcesDownloaded == _resourceCount);

        if (isReady) {
            WTOptimizeManager.sharedManager().postNotification("WTFactorIsReady", this);
        }

        return isReady;
    }

    public String text() {
        String result = null;
        try {
            // Returns null when the entry or the text key is absent; a non-string value is
            // stringified, so a number 42 becomes "42".
            if (rawValueIsValidDictionary()) {
                JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
                if (json.has(kWTFactorKeyText) && json.get(kWTFactorKeyText) != null) {

                    Object value = json.get(kWTFactorKeyText);
                    result = (value instanceof String) ? (String) value : String.valueOf(value);
                }
            }
        } catch (JSONException e) {
            WTCoreLog.d("text JSONException:" + e.getMessage());
        }

        return result;
    }

    protected String placeholder() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            // A missing placeholder key raises JSONException, which is logged and turns into a
            // null result.
            return json.getString(kWTFactorKeyPlaceholder);
        } catch (JSONException e) {
            WTCoreLog.d("placeholder JSONException:" + e.getMessage());
        }

        return null;
    }

    protected int backgroundColor() {
        if (!rawValueIsValidDictionary()) {
            return 0;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            // The colour string goes through colorConversion. A missing key or bad value yields 0,
            // the same int as fully transparent black, so 0 cannot separate "unset" from that
            // colour.
            return colorConversion(json.getString(kWTFactorKeyBackgroundColor));
        } catch (JSONException e) {
            WTCoreLog.d("backgroundColor JSONException:" + e.getMessage());
        } catch (Exception e) {
            WTCoreLog.d("backgroundColor exception:" + e.getMessage());
        }

        return 0;
    }

    protected int textColor() {
        if (!rawValueIsValidDictionary()) {
            return 0;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);

            // Checked first so an absent colour returns 0 without logging an exception.
            if (!json.has(kWTFactorKeyTextColor)) {
                return 0;
            }

            return colorConversion(json.getString(kWTFactorKeyTextColor));
        } catch (JSONException e) {
            WTCoreLog.d("textColor JSONException:" + e.getMessage());
        } catch (Exception e) {
            WTCoreLog.d("backgroundColor exception:" + e.getMessage());
        }

        return 0;
    }

    protected Map<TextAttribute, Object> font() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            // Yields a map with the font name and size, or null when the font object is missing or
            // has an empty name or zero size.
            return fontForKey(kWTFactorKeyFont, json);
        } catch (JSONException e) {
            WTCoreLog.d("font JSONException:" + e.getMessage());
        }

        return null;
    }

    //Convert JSONObject to map
    protected static Map<String, Object> jsonToAttributes(JSONObject json) throws JSONException {
        // JSONObject.NULL is the sentinel for a JSON null, so a null attribute block becomes a
        // null map rather than an empty one.
        Map<String, Object> retMap = null;

        // A JSON null is represented by JSONObject.NULL
        if(json != JSONObject.NULL) {
            retMap = toAttributesMap(json);
        }
        return retMap;
    }

    /**
     * Recursively copies a JSON object into plain maps and lists, so callers need no org.json
     * types; JSON null values stay as the JSONObject.NULL sentinel because they are neither arrays
     * nor objects.
     */
    protected static Map<String, Object> toAttributesMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            if (value == null) {
                continue;
            }
            // Nested arrays and objects are converted depth first; e.g. {"a":[{"b":1}]} becomes a
            // map whose "a" holds a list containing a map of b to 1.
            if(value instanceof JSONArray) {
                value = toAttributesMapList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toAttributesMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Same conversion for arrays; a failure at any index is logged and returns null for the whole
     * list, not a partial one.
     */
    protected static List<Object> toAttributesMapList(JSONArray array){
        List<Object> list = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value == null) {
                    continue;
                }
                if (value instanceof JSONArray) {
                    value = toAttributesMapList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toAttributesMap((JSONObject) value);
                }
                list.add(value);
            }
        } catch (JSONException e) {
            WTCoreLog.d("toAttributesMapList JSONException:" + e.getMessage());
            // Callers treat a null list as absent, e.g. buttonAttributedText checks for null
            // before storing it.
            return null;
        }
        return list;
    }

    /**
     * Builds a map holding the text, the base attributes and, when present, a list of range
     * attributes. Both text and baseAttributes are required, or the result is null.
     */
    protected Map<String, Object> attributedText() {
        Map<String, Object> attributedString = new HashMap<String, Object>();

        if (!rawValueIsValidDictionary()) {
            return null;
        }

        String text = text();
        if (text == null) {
            return null;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (!json.has(kWTFactorKeyBaseAttributes)) {
                return null;
            }

            Map<String, Object> baseAttributes = jsonToAttributes(json.getJSONObject(kWTFactorKeyBaseAttributes));

            // Range attributes are optional; when the key is missing the result simply lacks an
            // attributes entry.
            if (json.has(kWTFactorKeyAttributes)) {
                attributedString.put(kWTFactorKeyAttributes, toAttributesMapList(json.getJSONArray(kWTFactorKeyAttributes)));
            }
            attributedString.put(kWTFactorKeyText, text());
            attributedString.put(kWTFactorKeyBaseAttributes, baseAttributes);

            return attributedString;
        } catch (JSONException e) {
            WTCoreLog.d("attributedText get data JSONException:" + e.getMessage());
        }

        return null;
    }

    /**
     * Builds, for each button state, a map that merges that state's base attributes, its title
     * under the state name, and its range attributes under buttonAttributes. Requires at least one
     * button title and a buttonBaseAttributes object.
     */
    protected Map<String, Object> buttonAttributedText() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        HashMap<String, String> text = buttonText();
        if (text == null) {
            return null;
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (json == null || !json.has(kWTFactorKeyButtonBaseAttributes)) {
                return null;
            }

            JSONObject buttonBaseAttributes = json.getJSONObject(kWTFactorKeyButtonBaseAttributes);
            if (buttonBaseAttributes == null) {
                return null;
            }

            Map<String, Object> retDic = new HashMap<>();
            Map<Object, Object> attrDicNormal = new HashMap<>();
            Map<Object, Object> attrDicHighlighted = new HashMap<>();
            Map<Object, Object> attrDicSelected = new HashMap<>();
            Map<Object, Object> attrDicDisabled = new HashMap<>();
            JSONObject attributes = null;

            if (json.has(kWTFactorKeyButtonAttributes)) {
                attributes = json.getJSONObject(kWTFactorKeyButtonAttributes);
            }

            // Each state's base attributes are computed twice, once to test and once to copy; a
            // state absent from buttonBaseAttributes yields null and is skipped.
            if (attributesDictionaryForKey(kWTFactorKeyButtonNormal, buttonBaseAttributes) != null) {
                attrDicNormal.putAll(attributesDictionaryForKey(kWTFactorKeyButtonNormal, buttonBaseAttributes));
            }
            if (buttonAttributedTitleForState(kWTFactorKeyButtonNormal) != null) {
                // The title may come from the normal state through the fallback in
                // buttonAttributedTitleForState, so every state can carry the normal title.
                attrDicNormal.put(kWTFactorKeyButtonNormal, buttonAttributedTitleForState(kWTFactorKeyButtonNormal));
            }

            if (attributesDictionaryForKey(kWTFactorKeyButtonHighlighted, buttonBaseAttributes) != null) {
                attrDicHighlighted.putAll(attributesDictionaryForKey(kWTFactorKeyButtonHighlighted, buttonBaseAttributes));
            }
            if (buttonAttributedTitleForState(kWTFactorKeyButtonHighlighted) != null) {
                attrDicHighlighted.put(kWTFactorKeyButtonHighlighted, buttonAttributedTitleForState(kWTFactorKeyButtonHighlighted));
            }

            if (attributesDictionaryForKey(kWTFactorKeyButtonSelected, buttonBaseAttributes) != null) {
                attrDicSelected.putAll(attributesDictionaryForKey(kWTFactorKeyButtonSelected, buttonBaseAttributes));
            }
            if (buttonAttributedTitleForState(kWTFactorKeyButtonSelected) != null) {
                attrDicSelected.put(kWTFactorKeyButtonSelected, buttonAttributedTitleForState(kWTFactorKeyButtonSelected));
            }

            if (attributesDictionaryForKey(kWTFactorKeyButtonDisabled, buttonBaseAttributes) != null) {
                attrDicDisabled.putAll(attributesDictionaryForKey(kWTFactorKeyButtonDisabled, buttonBaseAttributes));
            }
            if (buttonAttributedTitleForState(kWTFactorKeyButtonDisabled) != null) {
                attrDicDisabled.put(kWTFactorKeyButtonDisabled, buttonAttributedTitleForState(kWTFactorKeyButtonDisabled));
            }

            // A state's range list is stored only when non-empty; a conversion failure yields null
            // and leaves that state without range attributes.
            if (attributes != null) {
                if (attributes.has(kWTFactorKeyButtonNormal)) {
                    JSONArray normal = attributes.getJSONArray(kWTFactorKeyButtonNormal);
                    if (normal != null) {
                        List<Object> normalList = toAttributesMapList(normal);
                        if (normalList != null && normalList.size() > 0) {
                            attrDicNormal.put(kWTFactorKeyButtonAttributes, normalList);
                        }
                    }
                }
                if (attributes.has(kWTFactorKeyButtonHighlighted)) {
                    JSONArray highlight = attributes.getJSONArray(kWTFactorKeyButtonHighlighted);
                    if (highlight != null) {
                        List<Object> highlightList = toAttributesMapList(highlight);
                        if (highlightList != null && highlightList.size() > 0) {
                            attrDicHighlighted.put(kWTFactorKeyButtonAttributes, highlightList);
                        }
                    }
                }
                if (attributes.has(kWTFactorKeyButtonSelected)) {
                    JSONArray slelected = attributes.getJSONArray(kWTFactorKeyButtonSelected);
                    if (slelected != null) {
                        List<Object> slelectedList = toAttributesMapList(slelected);
                        if (slelectedList != null && slelectedList.size() > 0) {
                            attrDicSelected.put(kWTFactorKeyButtonAttributes, slelectedList);
                        }
                    }
                }
                if (attributes.has(kWTFactorKeyButtonDisabled)) {
                    JSONArray disabled = attributes.getJSONArray(kWTFactorKeyButtonDisabled);
                    if (disabled != null) {
                        List<Object> disabledList = toAttributesMapList(disabled);
                        if (disabledList != null && disabledList.size() > 0) {
                            attrDicDisabled.put(kWTFactorKeyButtonAttributes, disabledList);
                        }
                    }
                }
            }
            // States with no attributes, title or ranges are left out. Example: only normal
            // defined gives a result with just a normal entry.
            if (attrDicNormal.size() > 0) {
                retDic.put(kWTFactorKeyButtonNormal, attrDicNormal);
            }
            if (attrDicHighlighted.size() > 0) {
                retDic.put(kWTFactorKeyButtonHighlighted, attrDicHighlighted);
            }
            if (attrDicSelected.size() > 0) {
                retDic.put(kWTFactorKeyButtonSelected, attrDicSelected);
            }
            if (attrDicDisabled.size() > 0) {
                retDic.put(kWTFactorKeyButtonDisabled, attrDicDisabled);
            }

            return retDic;
        } catch (JSONException e) {
            WTCoreLog.d("buttonAttributedText JSONException:" + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the title for the given state, else the normal state's title when that is a string,
     * else null; an absent or non-object buttonText gives null.
     */
    private String buttonAttributedTitleForState(String state) throws JSONException {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        HashMap<String, String> text = buttonText();
        if (text == null) {
            return null;
        }

        JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
        if (!json.has(kWTFactorKeyButtonText) || !(json.get(kWTFactorKeyButtonText) instanceof JSONObject)) {
            return null;
        }

        JSONObject buttonTextJSON = json.getJSONObject(kWTFactorKeyButtonText);
        // An empty title for this state counts as missing, so it falls back to normal.
        if (buttonTextJSON.has(state)) {
            String buttonText = buttonTextJSON.getString(state);
            if (!WTCoreUtils.isEmpty(buttonText)) {
                return buttonText;
            }
        }

        // fall back to the normal state's title
        if (buttonTextJSON.has(kWTFactorKeyButtonNormal)) {
            // Only a string is accepted here; any other JSON type under normal gives null.
            Object jsonObj = buttonTextJSON.get(kWTFactorKeyButtonNormal);
            return (jsonObj instanceof String) ? (String) jsonObj : null;
        }

        return null;
    }

    /**
     * Collects colour, background colour and font attributes from one state's dictionary into one
     * map. The key types are mixed, String for colours and TextAttribute for font entries, hence
     * Object keys.
     */
    private Map<Object, Object> attributesDictionaryFromDictionary(JSONObject dictionary) throws JSONException {
        Map<Object, Object> retDictionary = new HashMap<>();
        // colorForKey returns null only for a missing key or a parse exception; an unrecognised
        // string gives 0, which is non-null and is stored.
        Integer color  = colorForKey(kWTFactorKeyTextColor, dictionary);
        if (color != null) {
            retDictionary.put(kWTFactorKeyTextColor, color);
        }

        Integer bgColor = colorForKey(kWTFactorKeyBackgroundColor, dictionary);
        if (bgColor != null) {
            retDictionary.put(kWTFactorKeyBackgroundColor, bgColor);
        }

        // A font object lacking fontName or fontSize throws here, and attributesDictionaryForKey
        // turns that into null for the whole state.
        Map<TextAttribute, Object> font  = fontForKey(kWTFactorKeyFont, dictionary);
        if (font != null) {
            retDictionary.putAll(font);
        }

        return retDictionary;
    }

    /**
     * Returns null, after logging, when the state is absent or its attributes cannot be read,
     * which callers treat as "no base attributes".
     */
    private Map<Object, Object> attributesDictionaryForKey(String key, JSONObject dictionary) {
        try {
            JSONObject data = dictionary.getJSONObject(key);
            if (data == null) {
                WTCoreLog.d("attributesDictionaryForKey key:" + key + ", data is null");
                return null;
            }

            return attributesDictionaryFromDictionary(data);
        } catch (Exception e) {
            WTCoreLog.d("attributesDictionaryForKey key:" + key + ", exception:" + e.getMessage());
        }

        return null;
    }

    /**
     * Colour.parseColor can throw IllegalArgumentException, so that is caught alongside a missing
     * key.
     */
    private Integer colorForKey(String key, JSONObject dictionary) {
        try {
            String colorStr = dictionary.getString(key);
            return colorConversion(colorStr);
        } catch (JSONException e) {
            WTCoreLog.d("colorForKey key:" + key + ", exception:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            WTCoreLog.d("colorForKey key:" + key + ", exception:" + e.getMessage());
        }

        return null;
    }

    /**
     * Defaults to "left" and keeps the JSON value's own casing, so "Center" is returned as
     * "Center"; any other value falls back to "left".
     */
    protected String textAlignment() {
        String alignment = "left";
        try {
            if (rawValueIsValidDictionary()) {
                JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
                if (json == null || !json.has(kWTFactorKeyTextAlignment)) {
                    return alignment;
                }
                String text = json.getString(kWTFactorKeyTextAlignment);
                if (text != null) {
                    if (text.equalsIgnoreCase("left") || text.equalsIgnoreCase("center") || text.equalsIgnoreCase("right")) {
                        alignment = text;
                    }
                }
            }
        } catch (JSONException e) {
            WTCoreLog.d("textAlignment JSONException:" + e.getMessage());
        }

        return alignment;
    }

    /**
     * Describes the foreground button image for each state in the fixed order normal, highlighted,
     * selected, disabled, using a LinkedHashMap to keep that order.
     */
    protected HashMap<String, Object> imageDictionary() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        LinkedHashMap<String, Object> imageDict = new LinkedHashMap<>();
        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (json == null || !json.has(kWTFactorKeyImage)) {
                return null;
            }
            // Each present state must be a JSON object; one that is not throws, and the whole
            // result becomes null.
            JSONObject buttonImage = json.getJSONObject(kWTFactorKeyImage);
            if (buttonImage != null) {
                if (buttonImage.has(kWTFactorKeyButtonNormal)) {
                    imageDict.put(kWTFactorKeyButtonNormal, WTCoreJsonToMapHelper.jsonToStringObjMap(buttonImage.getJSONObject(kWTFactorKeyButtonNormal)));
                }
                if (buttonImage.has(kWTFactorKeyButtonHighlighted)) {
                    imageDict.put(kWTFactorKeyButtonHighlighted, WTCoreJsonToMapHelper.jsonToStringObjMap(buttonImage.getJSONObject(kWTFactorKeyButtonHighlighted)));
                }
                if (buttonImage.has(kWTFactorKeyButtonSelected)) {
                    imageDict.put(kWTFactorKeyButtonSelected, WTCoreJsonToMapHelper.jsonToStringObjMap(buttonImage.getJSONObject(kWTFactorKeyButtonSelected)));
                }
                if (buttonImage.has(kWTFactorKeyButtonDisabled)) {
                    imageDict.put(kWTFactorKeyButtonDisabled, WTCoreJsonToMapHelper.jsonToStringObjMap(buttonImage.getJSONObject(kWTFactorKeyButtonDisabled)));
                }
                // An image object with none of the four states yields null rather than an empty
                // map.
                if (imageDict.size() == 0) {
                    return null;
                }
                return imageDict;
            }
        } catch (JSONException e) {
            WTCoreLog.d("imageDictionary JSONException:" + e.getMessage());
        }

        return null;
    }

    /**
     * Mirrors imageDictionary for the buttonBackgroundImage entry, whose state objects may carry a
     * name and inset fields.
     */
    protected HashMap<String, Object> backgroundImageDictionary() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        LinkedHashMap<String, Object> imageDict = new LinkedHashMap<>();
        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (json == null || !json.has(kWTFactorKeyBackgroundImage)) {
                return null;
            }
            JSONObject backgroundImage = json.getJSONObject(kWTFactorKeyBackgroundImage);
            if (backgroundImage != null) {
                if (backgroundImage.has(kWTFactorKeyButtonNormal)) {
                    imageDict.put(kWTFactorKeyButtonNormal, WTCoreJsonToMapHelper.jsonToStringObjMap(backgroundImage.getJSONObject(kWTFactorKeyButtonNormal)));
                }
                if (backgroundImage.has(kWTFactorKeyButtonHighlighted)) {
                    imageDict.put(kWTFactorKeyButtonHighlighted, WTCoreJsonToMapHelper.jsonToStringObjMap(backgroundImage.getJSONObject(kWTFactorKeyButtonHighlighted)));
                }
                if (backgroundImage.has(kWTFactorKeyButtonSelected)) {
                    imageDict.put(kWTFactorKeyButtonSelected, WTCoreJsonToMapHelper.jsonToStringObjMap(backgroundImage.getJSONObject(kWTFactorKeyButtonSelected)));
                }
                if (backgroundImage.has(kWTFactorKeyButtonDisabled)) {
                    imageDict.put(kWTFactorKeyButtonDisabled, WTCoreJsonToMapHelper.jsonToStringObjMap(backgroundImage.getJSONObject(kWTFactorKeyButtonDisabled)));
                }
                if (imageDict.size() == 0) {
                    return null;
                }
                return imageDict;
            }
        } catch (JSONException e) {
            WTCoreLog.d("backgroundImageDictionary JSONException:" + e.getMessage());
        }

        return null;
    }

    /**
     * Draws the bitmap as a nine-patch into a new ARGB_8888 bitmap sized right minus left by
     * bottom minus top. Example: insets 0,0,100,40 give a 100 by 40 image. A zero or negative
     * width or height makes Bitmap.createBitmap throw.
     */
    protected static Bitmap resizableImageWithCapInsets(Bitmap bitmap, int insetLeft, int insetTop, int insetRight, int insetBottom) {
        Context context = WTOptimizeManager.getContext();

        byte[] chunk = bitmap.getNinePatchChunk();
        // Uses the nine-patch chunk stored in the bitmap and an empty padding rectangle; the
        // manager's context supplies the resources.
        NinePatchDrawable drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        drawable.setBounds(insetLeft, insetTop, insetRight, insetBottom);
        Bitmap ret = Bitmap.createBitmap(insetRight - insetLeft, insetBottom - insetTop, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        drawable.draw(canvas);

        return ret;
    }

    /**
     * Reads the per-state titles into the cached map, storing each as a string. It returns null
     * when no state has a title.
     */
    protected HashMap<String, String> buttonText() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        // The cache is reused across calls and never cleared, so entries from earlier calls remain
        // in later results.
        if (_buttonText == null) {
            _buttonText = new LinkedHashMap<>();
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (json != null && json.has(kWTFactorKeyButtonText)) {
                JSONObject data = json.getJSONObject(kWTFactorKeyButtonText);
                if (data != null) {
                    if (data.has(kWTFactorKeyButtonNormal)) {
                        String normalText = data.getString(kWTFactorKeyButtonNormal);
                        _buttonText.put(kWTFactorKeyButtonNormal, String.valueOf(normalText));
                    }
                    if (data.has(kWTFactorKeyButtonHighlighted)) {
                        String highlightedText = data.getString(kWTFactorKeyButtonHighlighted);
                        _buttonText.put(kWTFactorKeyButtonHighlighted, String.valueOf(highlightedText));
                    }
                    if (data.has(kWTFactorKeyButtonSelected)) {
                        String selectedText = data.getString(kWTFactorKeyButtonSelected);
                        _buttonText.put(kWTFactorKeyButtonSelected, String.valueOf(selectedText));
                    }
                    if (data.has(kWTFactorKeyButtonDisabled)) {
                        String disabledText = data.getString(kWTFactorKeyButtonDisabled);
                        _buttonText.put(kWTFactorKeyButtonDisabled, String.valueOf(disabledText));
                    }
                }
            }
        } catch (JSONException e) {
            WTCoreLog.d("buttonText JSONException:" + e.getMessage());
        }

        if (_buttonText.size() == 0) {
            return null;
        }

        return _buttonText;
    }

    /**
     * Like buttonText, but each state's colour string is converted and kept only when non-zero. So
     * an unparseable value and fully transparent black are both dropped.
     */
    protected HashMap<String, Integer> buttonTextColor() {
        if (!rawValueIsValidDictionary()) {
            return null;
        }

        if (_buttonTextColor == null) {
            _buttonTextColor = new LinkedHashMap<>();
        }

        try {
            JSONObject json = ((JSONObject) _rawValue).getJSONObject(_identifier);
            if (json != null && json.has(kWTFactorKeyButtonTextColor)) {
                JSONObject data = json.getJSONObject(kWTFactorKeyButtonTextColor);
                if (data != null) {
                    if (data.has(kWTFactorKeyButtonNormal)) {
                        int normalColor = 0;
                        try {
                            normalColor = colorConversion(data.getString(kWTFactorKeyButtonNormal));
                            // Each state has its own try, so one bad colour does not stop the
                            // remaining states.
                            if (normalColor != 0) {
                                _buttonTextColor.put(kWTFactorKeyButtonNormal, normalColor);
                            }
                        } catch (Exception e) {
                            WTCoreLog.d("parseColor exception:" + e.getMessage());
                        }
                    }
                    if (data.has(kWTFactorKeyButtonHighlighted)) {
                        int highlightedColor = 0;
                        try {
                            highlightedColor = colorConversion(data.getString(kWTFactorKeyButtonHighlighted));
                            if (highlightedColor != 0) {
                                _buttonTextColor.put(kWTFactorKeyButtonHighlighted, highlightedColor);
                            }
                        } catch (Exception e) {
                            WTCoreLog.d("parseColor exception:" + e.getMessage());
                        }
                    }
                    if (data.has(kWTFactorKeyButtonSelected)) {
                        int selectedColor = 0;
                        try {
                            selectedColor = colorConversion(data.getString(kWTFactorKeyButtonSelected));
                            if (selectedColor != 0) {
                                _buttonTextColor.put(kWTFactorKeyButtonSelected, selectedColor);
                            }
                        } catch (Exception e) {
                            WTCoreLog.d("parseColor exception:" + e.getMessage());
                        }
                    }
                    if (data.has(kWTFactorKeyButtonDisabled)) {
                        int disabledColor = 0;
                        try {
                            disabledColor = colorConversion(data.getString(kWTFactorKeyButtonDisabled));
                            if (disabledColor != 0) {
                                _buttonTextColor.put(kWTFactorKeyButtonDisabled, disabledColor);
                            }
                        } catch (Exception e) {
                            WTCoreLog.d("parseColor exception:" + e.getMessage());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            WTCoreLog.d("buttonTextColor exception:" + e.getMessage());
        }

        if (_buttonTextColor.size() == 0) {
            return null;
        }

        return _buttonTextColor;
    }


    /**
     * Returns null when the key is absent or not an object. A font object lacking fontName or
     * fontSize throws JSONException to the caller.
     */
    private Map<TextAttribute, Object> fontForKey(String key, JSONObject dictionary) throws JSONException {
        if (!dictionary.has(key)|| !(dictionary.get(key) instanceof JSONObject)) {
            return null;
        }
        JSONObject fontDict = dictionary.getJSONObject(key);
        String fontName = fontDict.getString(kWTFactorKeyFontName);
        int fontSize = fontDict.getInt(kWTFactorKeyFontSize);
        // Both a non-empty name and a non-zero size are required; e.g. {fontName:"serif",
        // fontSize:0} gives null.
        if (!fontName.isEmpty() && fontSize != 0) {
            HashMap<TextAttribute, Object> map = new HashMap<>();
            map.put(TextAttribute.FONT, fontName);
            map.put(TextAttribute.SIZE, fontSize);
            return map;
        }

        return null;
    }
    //endregion

    //region Helper - fetch data
    private boolean rawValueIsValidDictionary() {
        // Guard used by every instance accessor before casting _rawValue: the raw value must be a
        // JSONObject whose identifier key holds a nested JSONObject.
        if (!(_rawValue instanceof JSONObject) || !((JSONObject) _rawValue).has(_identifier)) {
            return false;
        }

        boolean result = false;
        try {
            Object data = ((JSONObject) _rawValue).get(_identifier);
            if (data instanceof JSONObject) {
                result = true;
            }
        } catch (JSONException e) {
            // not a valid dictionary
        }

        return result;
    }

    /**
     * Normalises a hex colour string to Android's int form, returning 0 for null, empty or
     * unmatched input.
     */
    protected static int colorConversion(String colorIn) {
        String formattedColor = null;
        // A leading "#" is optional and letters are upper-cased, so "ff0000" and "#FF0000" both
        // become "#FF0000".
        if (colorIn != null && colorIn.length() > 0) {
            String firstChar = colorIn.substring(0 ,1);
            if (firstChar.equals("#")) {
                formattedColor = colorIn.toUpperCase();
            } else {
                formattedColor = "#" + colorIn.toUpperCase();
            }
        }

        // String.matches must consume the whole string, so only 6 to 8 hex digits pass, giving
        // lengths 7 to 9 with the "#".
        if (formattedColor != null && formattedColor.matches("^#[A-F0-9]{6,8}")) {
            // Seven hex digits are not a colour form, so they give 0.
            if(formattedColor.length() == 8) {
                return 0;
            } else if (formattedColor.length() == 7) {
                return Color.parseColor(formattedColor);
            } else if (formattedColor.length() == 9) { //Android uses #AARRGGBB
                // Input is read as RRGGBBAA and reordered to AARRGGBB for Colour.parseColor.
                // Example: "#FF000080" becomes "#80FF0000", red at about half opacity.
                String newHex = "#" + formattedColor.substring(7, 9) + formattedColor.substring(1, 7);
                return Color.parseColor(newHex);
            }else {
                return 0;
            }

        }

        return 0;
    }
    //endregion

    //region WTOptImageCache overrides

    private void downloadImageWithURL(String url) {
        // An empty or malformed URL returns without starting a download, so it never adds to
        // _resourcesDownloaded.
        if (url == null || url.length() == 0) {
            return;
        }

        try {
            URL requestURL = new URL(url);
            // The callback is an inner class of WTOptImageCache, so it needs a cache instance to
            // enclose it.
            WTOptImageCache.downloadImageWithURL(requestURL, new WTOptImageCache().new IDownloadCompletionCallback(null) {
                @Override
                public void completeBlock(boolean success) {
                    if (success) {
                        // Only success advances the counter and notifies a config change; a failed
                        // download leaves the count below _resourceCount.
                        _resourcesDownloaded++;
                        notifyConfigChange(WTOptMultivariateFactor.this);
                    }
                }
            });
        } catch (MalformedURLException e) {
            WTCoreLog.d("Exception at downloadImageWithURL:" + url, e);
        }
    }
    //endregion

    protected static Typeface getFontType(String fontType) {
        // Maps the four built-in family names case-insensitively; a null name throws from
        // toUpperCase.
        Typeface tf = null;
        switch (fontType.toUpperCase()) {
            case "DEFAULT":
                tf = Typeface.DEFAULT;
                break;

            case "SERIF":
                tf = Typeface.SERIF;
                break;

            case "SANS_SERIF":
                tf = Typeface.SANS_SERIF;
                break;

            case "MONOSPACE":
                tf = Typeface.MONOSPACE;
                break;

            default:
                // Any other name is looked up among the asset fonts below.
                break;
        }

        if (tf == null) {
            try {
                // Any other name is loaded from assets as fonts/ plus the lower-cased name plus
                // .ttf, e.g. "Roboto" becomes "fonts/roboto.ttf"; any failure falls back to
                // Typeface.DEFAULT.
                tf = android.graphics.Typeface.createFromAsset(WTOptimizeManager.getContext().getAssets(), "fonts/" + fontType.toLowerCase() + ".ttf");
            } catch (Exception e) {
                WTCoreLog.d("Font typeface " + fontType + " not found in assets.");
                tf = Typeface.DEFAULT;
            }
        }

        return tf;
    }

    /**
     * A span that draws its text in the font getFontType gives, since a Typeface is no span.
     */
    protected static MetricAffectingSpan getFontSpan(String fontType) {
        // The typeface is resolved once when the span is built, so each later draw or measure
        // reuses it without another asset lookup.
        final Typeface tf = getFontType(fontType);
        return new MetricAffectingSpan() {
            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(tf);
            }

            @Override
            public void updateMeasureState(TextPaint paint) {
                // Applied during measurement as well as drawing, so the measured text width
                // matches the glyphs actually drawn.
                paint.setTypeface(tf);
            }
        };
    }
}
