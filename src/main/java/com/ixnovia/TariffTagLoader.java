package com.ixnovia;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that fetches the tag JSON for a number and copies the tariff and individuality
 * tags into the caller's maps and the fragment's userCache. It then drives the tag UI: for each
 * map it looks up the views, posts a text updater and starts an icon loader thread. The maps are
 * filled before they are read back, so the views show the freshly parsed values, or earlier map
 * contents when the JSON lacks a tag. A null fetch changes nothing. An individuality tag without
 * an image path hides the whole tag row instead of filling it.
 */
class TariffTagLoader extends Thread {
    final TariffCloudFragment fragment;
    final Map individualityTags;
    final String number;
    final Map tariffTags;

    TariffTagLoader(TariffCloudFragment tariffCloudFragment, String number, Map tariffTags, Map individualityTags) {
        this.fragment = tariffCloudFragment;
        this.number = number;
        this.tariffTags = tariffTags;
        this.individualityTags = individualityTags;
    }

    @Override
    public void run() {
        String tagJson = this.fragment.uiHandler.getTagJson(this.number);
        // A null fetch means no tag data, so nothing is cached or shown.
        if (tagJson != null) {
            try {
                JSONObject jSONObject = new JSONObject(tagJson);
                JSONObject optJSONObject = jSONObject.optJSONObject("tariffTag");
                if (optJSONObject != null) {
                    // optString yields "" for missing fields, so the maps and userCache hold empty
                    // strings rather than nulls.
                    String optString = optJSONObject.optString("name");
                    String optString2 = optJSONObject.optString("info");
                    String optString3 = optJSONObject.optString("path");
                    this.tariffTags.put("name", optString);
                    this.tariffTags.put("info", optString2);
                    this.tariffTags.put("path", optString3);
                    // userCache keys use a "t" prefix for the tariff tag and an "i" prefix for the
                    // individuality tag. The individuality tag also stores its id and isDefault
                    // flag, which the maps do not carry.
                    this.fragment.userCache.put("tTagName", optString);
                    this.fragment.userCache.put("tTagInfo", optString2);
                    this.fragment.userCache.put("tTagImg", optString3);
                }
                // The variable is reused for the second object, and a missing tariffTag does not
                // stop the individuality tag from being read.
                optJSONObject = jSONObject.optJSONObject("individualityTag");
                if (optJSONObject != null) {
                    String optString4 = optJSONObject.optString("name");
                    String optString5 = optJSONObject.optString("info");
                    String optString6 = optJSONObject.optString("path");
                    Integer valueOf = Integer.valueOf(optJSONObject.optInt("id"));
                    Boolean valueOf2 = Boolean.valueOf(optJSONObject.optBoolean("isDefault"));
                    this.individualityTags.put("name", optString4);
                    this.individualityTags.put("path", optString6);
                    this.individualityTags.put("info", optString5);
                    this.fragment.userCache.put("iid", valueOf);
                    this.fragment.userCache.put("iTagName", optString4);
                    this.fragment.userCache.put("iTagInfo", optString5);
                    this.fragment.userCache.put("iTagImg", optString6);
                    this.fragment.userCache.put("iisDefault", valueOf2);
                }
            } catch (JSONException e) {
                // The error is logged at debug level only. If it happens after tariffTag was
                // stored, the code below still shows the tariff tag.
                Log.d(TariffCloudFragment.logTag, null, e);
            }
            // A null map skips its whole section, both views and icon.
            if (this.tariffTags != null) {
                String path = (String) this.tariffTags.get("path");
                String name = (String) this.tariffTags.get("name");
                String info = (String) this.tariffTags.get("info");
                TextView textView = (TextView) this.fragment.rootView.findViewById(R.id.cloud_tag1);
                TextView textView2 = (TextView) this.fragment.rootView.findViewById(R.id.tag_title2);
                ImageView imageView = (ImageView) this.fragment.rootView.findViewById(R.id.tag_icon2);
                // Text and icon are independent: the text goes through the handler, while the icon
                // loads on its own thread and posts when ready, so either can appear first.
                this.fragment.handler.post(new TagTextUpdater(this, info, name, textView, textView2));
                new TagIconLoader(this, path, imageView).start();
            }
            if (this.individualityTags != null) {
                String name = (String) this.individualityTags.get("name");
                String info = (String) this.individualityTags.get("info");
                String path = (String) this.individualityTags.get("path");
                // These views cross-pair with the tariff tag's: tag_icon1, tag_title1 and
                // cloud_tag2 here, against tag_icon2, tag_title2 and cloud_tag1 above.
                ImageView imageView2 = (ImageView) this.fragment.rootView.findViewById(R.id.tag_icon1);
                TextView textView3 = (TextView) this.fragment.rootView.findViewById(R.id.tag_title1);
                TextView textView4 = (TextView) this.fragment.rootView.findViewById(R.id.cloud_tag2);
                // Without an individuality icon the whole tag row is hidden
                if (TextUtils.isEmpty(path)) {
                    this.fragment.handler.post(new TariffTagHider(this));
                    // Returning skips the individuality text and icon, so the row is hidden rather
                    // than half filled. The tariff tag's text, posted earlier, still runs first.
                    return;
                }
                // IndividualityTextUpdater takes info, infoView, name, nameView, so cloud_tag2
                // gets the info and tag_title1 the name.
                this.fragment.handler.post(new IndividualityTextUpdater(this, info, textView4, name, textView3));
                new IndividualityIconLoader(this, path, imageView2).start();
            }
        }
    }
}
