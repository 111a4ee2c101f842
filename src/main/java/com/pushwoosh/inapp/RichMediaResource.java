/*
 * Describes one rich-media page: its identity (code, url, hash, update time), layout and string
 * tags, and is Serializable so it can travel in fragment arguments. Its files live in a folder
 * named by code under the app's private "htmls" directory. render reads index.html and fills
 * placeholders in two passes, first double-brace ones from the pushwoosh.json metadata, then
 * single-brace ones from the tags.
 */
package com.pushwoosh.inapp;

import android.content.Context;
import android.net.Uri;

import com.pushwoosh.internal.utils.FileUtils;
import com.pushwoosh.internal.utils.JsonUtils;
import com.pushwoosh.internal.utils.PWLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents RichMedia resource
 */
class RichMediaResource implements Serializable {
	private final String code;
	private final String url;
	private final String hash;
	private final long updated;
	private final RichMediaLayout layout;

	/**
	 * Not final because setTags replaces it after download; values are toString forms of the
	 * source objects, with null values dropped.
	 */
	private Map<String, String> tags;


	public RichMediaResource(String code, String url, String hash, long updated, RichMediaLayout layout, Map<String, Object> tags) {
		this.code = code;
		this.url = url;
		this.hash = hash;
		this.updated = updated;
		this.layout = layout;
		this.tags = convertTags(tags);
	}

	/**
	 * code, url, updated and layout are required and throw JSONException when missing; hash is
	 * optional and tags start empty.
	 */
	public RichMediaResource(JSONObject json) throws JSONException {
		this.code = json.getString("code");
		this.url = json.getString("url");
		this.hash = json.optString("hash", "");
		this.updated = json.getLong("updated");
		this.layout = RichMediaLayout.fromValue(json.getString("layout"));
		this.tags = Collections.emptyMap();
	}

	/**
	 * The code comes from the URL's last path segment minus its last extension, with "r-" in
	 * front: ".../a.b.zip" gives "r-a.b". Layout is always TOP and "ts" is required.
	 */
	public static RichMediaResource fromJson(String jsonString) throws Exception {
		JSONObject json = new JSONObject(jsonString);

		String url = json.getString("url");
		String code = Uri.parse(url).getLastPathSegment();
		String hash = json.optString("hash");
		if (code == null) {
			throw new Exception("Missing code in richmedia url: " + url);
		}
		if (code.contains(".")) {
			code = code.substring(0, code.lastIndexOf("."));
		}
		code = "r-" + code;

		String tags = "{}";
		if (json.has("tags"))
			tags = json.getJSONObject("tags").toString();

		long updated = json.getLong("ts");
		return new RichMediaResource(code, url, hash, updated, RichMediaLayout.TOP, JsonUtils.jsonToMap(new JSONObject(tags)));
	}

	/**
	 * Groups are key, type and default text. Distinct matches are collected first and each is then
	 * replaced everywhere with String.replace. With no tag, "{name|s|Guest}" becomes "Guest"; with
	 * a tag, the tag value and type go to TextFormatter.format.
	 */
	private String replacePlaceholders(String html, Pattern p, Map<String,String> tags) {
		Map<String,String> placeholders = new HashMap<>();
		Matcher m = p.matcher(html);
		while (m.find()) {
			if (m.groupCount() != 3) {
				PWLog.warn("InApp", "Incorrect matching count");
			}
			String key = m.group(1);
			String keyType = m.group(2);
			String defaultValue = m.group(3);
			PWLog.noise("InApp", "Key: \"" + key + "\", Type: \"" + keyType + "\", Default Value: \"" + defaultValue + "\"");
			if (tags.containsKey(key)) {
				defaultValue = TextFormatter.format(tags.get(key), keyType);
			}
			placeholders.put(m.group(0), defaultValue);
		}

		for (Map.Entry<String,String> p1 : placeholders.entrySet()) {
			String k = p1.getKey();
			String v = p1.getValue();
			PWLog.debug("InApp", "Replacing \"" + k + "\" with \"" + v + "\"");
			html = html.replace(k, v);
		}
		return html;
	}

	private Map<String,String> convertTags(Map<String, Object> o) {
		if (o == null) {
			return Collections.emptyMap();
		}
		else {
			HashMap<String, String> ret = new HashMap<>();
			for (Map.Entry<String, Object> stringObjectEntry : o.entrySet()) {
				if (stringObjectEntry.getValue() == null)
					continue;
				ret.put(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString());
			}

			return ret;
		}
	}

	private File getMetadataFile(Context context) {
		return new File(getDirectory(context), "pushwoosh.json");
	}

	public File getDirectory(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the folder is private to the app.
		File htmls = context.getDir("htmls", 0);
		return new File(htmls, code);
	}

	public String getCode() {
		return code;
	}

	public void setTags(Map<String, Object> tags) {
		this.tags = convertTags(tags);
	}

	public File getIndexFile(Context context) {
		return new File(getDirectory(context), "index.html");
	}

	public String getUrl() {
		return url;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Failing to read index.html throws IOException; a failure during substitution is only logged,
	 * and the html as replaced so far is returned.
	 */
	public String render(Context context) throws IOException {
		String html = FileUtils.readFile(getIndexFile(context));

		try {
			TemplateValues templateValues = new TemplateValues(getMetadataFile(context));
			templateValues.load();
			// Double braces go first: the single-brace pattern would otherwise match "{{a|b|c}"
			// inside "{{a|b|c}}" and leave a stray "}". DOTALL lets these defaults span lines.
			html = replacePlaceholders(html, Pattern.compile("\\{\\{(.+?)\\|(.+?)\\|(.*?)\\}\\}", Pattern.DOTALL), templateValues.getValues());
			html = replacePlaceholders(html, Pattern.compile("\\{(.+?)\\|(.+?)\\|(.*?)\\}"), tags);
		}
		catch (Exception e) {
			PWLog.warn("InApp", "Failed to process html: " + e.getMessage());
		}

		return html;
	}

	public long getUpdated() {
		return updated;
	}

	public RichMediaLayout getLayout() {
		return layout;
	}
}
