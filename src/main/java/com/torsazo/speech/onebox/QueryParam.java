package com.torsazo.speech.onebox;

import java.io.Serializable;

/**
 * A question from the watch, as JSON on /query/search and /query/recommend: the words, the
 * watch's version code and the kind of query (null means "help").
 */
public class QueryParam implements Serializable {
    public String keyword;
    public int versionCode;
    public String queryType;
}
