/*
 * Static bridges to native helpers that need no object: two build parameter strings from their
 * arguments, and one gives the text of an action code.
 */
package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG wrapper of the native helpers that serialize the grammar compiler's parameters.
 */
public class GrammarUtil {
  public static String SerializeCompilerParams(String dict, String g2p, String phones, String finalMdl, String tree,
                                               String cache, float beam, int pruneLevel) {
    return recognizerJNI.GrammarUtil_SerializeCompilerParams(dict, g2p, phones, finalMdl, tree, cache, beam, pruneLevel);
  }

  public static String SerializeCompilerResourceParams(String grammar, String garbage, String baseWords, String wordsSymb,
                                                       String hclg, String cache, String precompiled, ModelType modelType) {
    // Each enum crosses to native code only as its swigValue integer; GetActionCodeString does the
    // same below.
    return recognizerJNI.GrammarUtil_SerializeCompilerResourceParams(grammar, garbage, baseWords, wordsSymb, hclg, cache,
        precompiled, modelType.swigValue());
  }

  public static String GetActionCodeString(ActionCodeType code) {
    return recognizerJNI.GrammarUtil_GetActionCodeString(code.swigValue());
  }
}
