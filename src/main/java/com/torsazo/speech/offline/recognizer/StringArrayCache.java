package com.torsazo.speech.offline.recognizer;

import java.io.Serializable;

/**
 * The names last compiled into a grammar, kept in a cache file so a later start can compile the
 * same list again without being given it.
 */
public class StringArrayCache implements Serializable {
    private static final long serialVersionUID = 1L;

    public String[] names;
}
