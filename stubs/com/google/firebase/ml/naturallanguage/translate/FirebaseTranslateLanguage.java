// Stand-in for Firebase ML translation: the languages the app offers, as ints, and their tags.
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslateLanguage {
    /**
     * These numbers differ from the real class's constants.
     */
    public static final int KO = 0;
    public static final int EN = 1;
    public static final int ZH = 2;
    public static final int JA = 3;
    public static final int ES = 4;

    private static final String[] TAGS = {"ko", "en", "zh", "ja", "es"};

    /** BCP-47 tag, e.g. "en" for EN; null for an unknown value. */
    public static String languageCodeForLanguage(int language) {
        return language >= 0 && language < TAGS.length ? TAGS[language] : null;
    }
}
