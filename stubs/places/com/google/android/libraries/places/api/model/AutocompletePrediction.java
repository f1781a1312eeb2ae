// Stand-in for the Google Places SDK (one autocomplete suggestion), which cannot be had here.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String query;

    private AutocompletePrediction(String placeId, String primaryText, String secondaryText, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.query = query;
    }

    /** query: the typed text; its words are marked with the style given to the text getters. */
    public static AutocompletePrediction newInstance(String placeId, String primaryText, String secondaryText, String query) {
        return new AutocompletePrediction(placeId, primaryText, secondaryText, query);
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(primaryText + ", " + secondaryText, matchStyle);
    }

    /**
     * Marks every occurrence of each typed word, ignoring case and also inside longer words; the
     * real SDK styles only the matched ranges that the service sends with the prediction.
     */
    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        if (matchStyle == null || query == null) {
            return result;
        }
        String lower = text.toLowerCase();
        for (String word : query.toLowerCase().split("[\\s,]+")) {
            if (word.isEmpty()) {
                continue;
            }
            for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) {
                result.setSpan(CharacterStyle.wrap(matchStyle), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
