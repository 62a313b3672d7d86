package com.test.moveicons;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The augment ratings of one season and platform, read from data of the form
 * {"season": {"platform": {"augment key": rating}}}.
 */
public final class AugmentRatings {
    public final Map<String, Object> byKey;

    private AugmentRatings(Map<String, Object> byKey) {
        this.byKey = byKey;
    }

    /** Missing, blank or unreadable data, or no entry for the season and platform, gives no ratings. */
    public static AugmentRatings read(String data, String season, String platform) {
        if (TextUtils.isEmpty(data) || season == null || platform == null) {
            return new AugmentRatings(Collections.emptyMap());
        }
        try {
            JSONObject seasons = JSON.parseObject(data);
            JSONObject platforms = seasons == null ? null : seasons.getJSONObject(season);
            JSONObject ratings = platforms == null ? null : platforms.getJSONObject(platform);
            return new AugmentRatings(ratings == null ? Collections.emptyMap() : ratings.getInnerMap());
        } catch (JSONException | ClassCastException e) {
            return new AugmentRatings(Collections.emptyMap());
        }
    }
}
