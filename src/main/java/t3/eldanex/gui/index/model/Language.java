/*
 * Maps language codes, which are the constant names, to their full names for a text index's
 * default language. Lookups by either form return null when nothing matches.
 */
package t3.eldanex.gui.index.model;

public enum Language {
    da("Danish"),
    nl("Dutch"),
    en("English"),
    fi("Finnish"),
    fr("French"),
    de("German"),
    hu("Hungarian"),
    it("Italian"),
    nb("Norwegian"),
    pt("Portuguese"),
    ro("Romanian"),
    ru("Russian"),
    es("Spanish"),
    sv("Swedish"),
    tr("Turkish"),
    /**
     * none also has the full text "none", so it passes both kinds of lookup.
     */
    none("none");

    private final String fullText;

    Language(String fullText) {
        this.fullText = fullText;
    }

    public String getFullText() {
        return this.fullText;
    }

    /**
     * Matches the full name exactly, so "German" gives de and "german" gives null.
     */
    public static Language fromFullText(String fullText) {
        for (Language language : values()) {
            if (language.getFullText().equals(fullText)) {
                return language;
            }
        }
        return null;
    }

    public static String getDefaultLanguageErrorMessage() {
        // Lists every constant as its code followed by its full name, e.g. "de for using German".
        final StringBuilder textBuilder = (new StringBuilder()).append("The value of \"").append("default_language").append("\" must be 'String'.\n\n").
                append("Please choose a valid value from the following:\n");

        final Language[] languages = values();
        for (final Language lang : languages) {
            textBuilder.append(lang.name()).append(" for using ").append(lang.getFullText()).append("\n");
        }

        return textBuilder.toString();
    }

    public static Language getLanguageFromName(String name) {
        for (final Language language : values()) {
            // Matches the code case-sensitively: "en" gives en, while "EN" or "English" gives
            // null.
            if (language.name().equals(name)) {
                return language;
            }
        }
        return null;
    }

    static boolean isTextLanguage(String languageName) {
        return getLanguageFromName(languageName) != null;
    }
}
