// Stand-in for Firebase ML translation: source and target language of a translator.
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    private final int sourceLanguage;
    private final int targetLanguage;

    private FirebaseTranslatorOptions(int sourceLanguage, int targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public int getSourceLanguage() {
        return sourceLanguage;
    }

    public int getTargetLanguage() {
        return targetLanguage;
    }

    public static class Builder {
        private int sourceLanguage = FirebaseTranslateLanguage.EN;
        private int targetLanguage = FirebaseTranslateLanguage.EN;

        public Builder setSourceLanguage(int language) {
            sourceLanguage = language;
            return this;
        }

        public Builder setTargetLanguage(int language) {
            targetLanguage = language;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions(sourceLanguage, targetLanguage);
        }
    }
}
