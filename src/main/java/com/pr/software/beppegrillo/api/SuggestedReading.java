/*
 * Holds a suggested reading's link, title, summary, author and image address as string fields of a
 * JSONObject. toString gives the JSON text, which the String constructor parses back. Each getter
 * returns an empty string for a field that was never set.
 */
package com.pr.software.beppegrillo.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate the JSONObject representing a suggested reading
 */
public class SuggestedReading {
    private static final String VALUE_ON_CLICK = "VALUE_ON_CLICK";
    private static final String VALUE_TITLE = "VALUE_TITLE";
    private static final String VALUE_SUMMARY = "VALUE_SUMMARY";
    private static final String VALUE_AUTHOR = "VALUE_AUTHOR";
    private static final String VALUE_MAIN_IMAGE = "VALUE_MAIN_IMAGE";

    public SuggestedReading () {
        mData = new JSONObject();
    }

    /**
     * Throws JSONException when data is not the text of a JSON object.
     */
    public SuggestedReading (String data) throws JSONException {
        JSONObject obj = new JSONObject(data);
        mData = obj;
    }

    //instance vars
    private JSONObject mData = null;
    /**
     * Makes addImage keep only the first image. The flag is not part of the JSON, so an object
     * parsed from a string accepts one more image, which overwrites a stored one.
     */
    private boolean mImageAdded = false;

    //setters
    public void addLink(String href) {
        put(VALUE_ON_CLICK, href);
    }

    public void addImage(String src) {
        if (!mImageAdded)
            put(VALUE_MAIN_IMAGE, src);
        mImageAdded = true;
    }

    public void addAuthor(String author){
        put(VALUE_AUTHOR, author);
    }

    public void addTitle(String title) {
        put(VALUE_TITLE, title);
    }

    public void addSummary(String summary) {
        put(VALUE_SUMMARY, summary);
    }

    //getters
    public String toString() {
        return mData.toString();
    }

    public String getLink() {
        return get(VALUE_ON_CLICK);
    }

    public String getImageUrl() {
        return get(VALUE_MAIN_IMAGE);
    }

    public String getSummary() {
        return get(VALUE_SUMMARY);
    }

    public String getTitle() {
        return get(VALUE_TITLE);
    }

    public String getAuthor(){
        return get(VALUE_AUTHOR);
    }

    //privates
    private String get (String key){
        String ret = "";
        try {
             // A missing key makes getString throw. The exception is caught and printed, and the
             // empty default is returned.
             ret = mData.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  ret;
    }

    private void put (String key, String value){
        try {
            // Setting a key again replaces its earlier value.
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
