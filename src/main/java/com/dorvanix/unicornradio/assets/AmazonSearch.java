/*
 * Turns an "Artist - Title" line into an Amazon digital-music search link.
 */
package com.dorvanix.unicornradio.assets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Finds a song on Amazon's digital-music store.
 */
public class AmazonSearch {
    private static final String SEARCH_URL = "https://www.amazon.com/s?i=digital-music&k=";

    /** The search link for "Artist - Title", or "unfound" when there is nothing to search. */
    public String findArtistSong(String artistAndTitle) {
        // "Artist - Title" becomes "Artist Title", which form-encodes to "Artist+Title". A blank
        // line or a bare " - " leaves nothing to search.
        String query = artistAndTitle.replace(" - ", " ").trim();
        if (query.isEmpty()) return "unfound";
        try {
            return SEARCH_URL + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "unfound";
        }
    }
}
