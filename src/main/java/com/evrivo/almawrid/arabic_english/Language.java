/*
 * Enumerates the supported languages. Each holds an English name, a four-letter medium form, a
 * two-letter ISO code, a native name that may be empty, and an optional layout string of
 * '|'-separated character groups. The constructor derives an int code by packing the medium form's
 * first four chars into one int, and fromCode(int) matches against that code. Lookups by code, ISO
 * code, name or medium form all return English when nothing matches. Persistence writes only the
 * medium form, to a stream or to SharedPreferences, and reads it back through fromShortName.
 * getSoftKeyboardLayout supplies the layout name that KeyboardManager passes to the input method.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum Language {

    /**
     * Arguments are name, medium form, ISO code, native name and layout; a medium form shorter
     * than four characters makes the constructor throw, and a null layout means none is defined.
     */
    English("English", "engl", "en", "English", ".,-|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"), German("German", "germ", "de", "Deutsch",
            ".-*?|abcä|def|ghi|jkl|mnoö|pqrsß|tuvü|wxyz"),

    French("French", "fren", "fr", "Français", ".-*?|abcàâæ|defèéêë|ghiî ï|jkl|mnoñôœ|pqrs|tuvùûü|wxyzÿç"), Spanish("Spanish", "span", "es",
            "Español", ".-*?|abcá|defé|ghií|jkl|mnoñó|pqrs|tuvúü|wxyz"), Russian("Russian", "russ", "ru", "Русский",
            ".-*?|абвг|дежз|ийкл|мноп|рсту|фхцч|шщъы|ьэюя"), Italian("Italian", "ital", "it", "Italiano",
            ".-*?|abcà|defèé|ghiìíï|jkl|mnoòó|pqrs|tuvùú|wxyz"), Dutch("Dutch", "dutc", "nl", "", ".-*?|abcàáâä|defèéêë|ghiìíïî|jklòóôö|mno|pqrs|tuvùúûü|wxyz"),

    Japanese("Japanese", "japa", "ja", "", null), Croatian("Croatian", "croa", "hr", "", ".-*?|abcčć|defđ|ghi|jkl|mno|pqrsš|tuv|wxyzž"), Czech(
            "Czech", "czec", "cs", "Cestina", ".-*?|abcáč|defďéě|ghií|jkl|mnoňó|pqrsřš|tuvťúů|wxyzýž"), Estonian("Estonian", "esto", "et", "",
            ".-*?|abcä|def|ghi|jkl|mnoõö|pqrsš|tuvü|wxyzž"), Greek("Greek", "gree", "el", "",
            ".-*?|αβγ|δεζ|ηθι|κλμ|νξο|πρσς|τυφ|χψω"), Hungarian("Hungarian", "hung", "hu", "",
            ".-*?|abcá|defé|ghií|jkl|mnoóöő|pqrs|tuvúüű|wxyz"),

    Latin("Latin", "lati", "la", "", ".,-|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"), Lithuanian("Lithuanian", "lith", "lt", "",
            ".-*?|abcąç|defęė|ghiį|jkl|mno|pqrsš|tuvųū|wxyzž"), Polish("Polish", "poli", "pl", "Polski", ".-*?|aabcc|deef|ghi|jkll|mnnoo|pqrss|tuv|wxyzzz"),

    Portuguese("Portuguese", "port", "pt", "", ".-*?|abcàáâãç|deféê|ghií|jkl|mnoóôõ|pqrs|tuvúü|wxyz"), Romanian("Romanian", "roma", "ro", "",
            ".-*?|abc\u0103\u00e2|def|ghi\u00ee|jkl|mno|pqrs\u015f\u0163|tuv|wxyz"),

    Serbian("Serbian", "serb", "sr", "", null), Slovenian("Slovenian", "slvn", "sl", "", ".-*?|abcćč|defđ|ghi|jkl|mno|pqrsš|tuv|wxyzž"),

    Swedish("Swedish", "swed", "sv", "", ".-*?|abcäå|def|ghi|jkl|mnoö|pqrs|tuv|wxyz"), Turkish("Turkish", "turk", "tr", "", ".-*?|abcc|def|gghi|jkl|mnoo|pqrss|tuuv|wxyz"), Ukrainian(
            "Ukrainian", "ukra", "uk", "", ".-*?|\u0430\u0431\u0432\u0433\u0491|\u0434\u0435\u0454\u0436|\u0437\u0438\u0456\u0457|\u0439\u043a\u043b\u043c|\u043d\u043e\u043f\u0440|\u0441\u0442\u0443\u0444|\u0445\u0446\u0447\u0448|\u0449\u044e\u044f\u044c"),

    Bulgarian("Bulgarian", "bulg", "bg", "", ".-*?|абвг|дежз|ийкл|мноп|рсту|фхцч|шщъы|ьэюя"),

    Danish("Danish", "dani", "da", "", ".-*?|abcåæ|def|ghi|jkl|mnoø|pqrs|tuv|wxyz"),

    Norwegian("Norwegian", "norw", "no", "", null),

    Catalan("Catalan", "ctln", "ca", "", ".-*?|abcá|defé|ghií|jkl|mnoñó|pqrs|tuvúü|wxyz"), Hebrew("Hebrew", "hebr", "he", "",
            ".-*?|דהו|אבג|מנםן|יכלך|זחט|רשת|צקץ|סעפף"),

    Arabic("Arabic", "arab", "ar", "",
            ".-*?|ثةتب|ءئؤىآإأا|ضصشس|زرذد|خحج|ىوهن|ملكقف|غعظط"),

    Chinese("Chinese", "chin", "zh", "", null),

    Latvian("Latvian", "latv", "lv", "", ".-*?|abcāč|defē|ghiģī|jklķļ|mnoņ|pqrsš|tuvū|wxyzž"),

    Slovak("Slovak", "slvk", "sk", "", null), Uzbek("Uzbek", "uzbe", "uz", "", null),

    Finnish("Finnish", "finn", "fi", "", null), Basque("Basque", "basq", "eu", "", null),

    Korean("Korean", "kore", "ko", "", null),

    Vietnamese("Vietnamese", "viet", "vi", "", null);

    private String name;
    private String shortName;
    private String nativeName;
    private String isoCode;
    /**
     * Packed from shortName; each value must stay unique, since fromCode(int) returns the first
     * constant that matches.
     */
    private int code;
    private String chars;

    Language(final String name, final String shortName, final String isoCode, final String nativeName, final String chars) {
        this.code = getLangCodeFromMediumForm(shortName);
        this.name = name;
        this.shortName = shortName;
        this.isoCode = isoCode;
        this.nativeName = nativeName;
        this.chars = chars;
    }

    /**
     * Capitalizes the first letter of the ISO code, so "en" gives "En"; the ISO code needs at
     * least two characters.
     */
    public final String getFormForEnterWordScreen() {
        return "" + Character.toUpperCase(isoCode.charAt(0)) + isoCode.charAt(1);
    }

    public final String getShortForm() {
        return isoCode;
    }

    public final String getMediumForm() {
        return shortName;
    }

    public final String getFullForm() {
        return name;
    }

    public final String getLayout() {
        return chars;
    }

    /**
     * A null or empty native name falls back to the English name, so Dutch returns "Dutch" while
     * Russian returns its own native name.
     */
    public final String getNativeForm() {
        return (nativeName == null || nativeName.length() == 0) ? name : nativeName;
    }

    /**
     * Packs the first four chars big-endian, one per byte; for "engl" that is 0x65<<24 + 0x6E<<16
     * + 0x67<<8 + 0x6C = 0x656E676C. Extra characters are ignored, and each char must fit in eight
     * bits or it overlaps the next byte.
     */
    public static int getLangCodeFromMediumForm(String mediumForm) {
        char[] nameChars = new char[4];
        mediumForm.getChars(0, 4, nameChars, 0);
        return (nameChars[3]) + (nameChars[2] << 8) + (nameChars[1] << 16) + (nameChars[0] << 24);
    }

    /**
     * Linear scan in declaration order; an unknown code yields English, never null.
     */
    public static Language fromCode(final int langCode) {
        for (Language l : values()) {
            if (l.code == langCode) {
                return l;
            }
        }
        return English;
    }

    /**
     * iso must not be null because equals is called on it; the same holds for fromName and
     * fromShortName.
     */
    public static Language fromCode(final String iso) {
        for (Language l : values()) {
            if (iso.equals(l.isoCode)) {
                return l;
            }

        }

        return English;
    }

    public static Language fromName(final String name) {
        for (Language l : values()) {
            if (name.equals(l.name)) {
                return l;
            }
        }
        return English;
    }

    public static Language fromShortName(final String shortName) {
        for (Language l : values()) {
            if (shortName.equals(l.shortName)) {
                return l;
            }
        }
        return English;
    }

    public final void save(final DataOutputStream dos) throws IOException {
        dos.writeUTF(getMediumForm());
    }

    /**
     * The key is "HistoryDirection" + tl_id + direction, so tl_id "x" with direction 1 gives
     * "HistoryDirectionx1"; loadFromXml must build the same key.
     */
    public final void saveToXml(final SharedPreferences.Editor ed, final int direction, final String tl_id) {
        ed.putString("HistoryDirection" + tl_id + direction, getMediumForm());
    }

    /**
     * Reads the medium form that save wrote; an unrecognised string gives English.
     */
    public static Language load(final DataInputStream dis) throws IOException {
        return Language.fromShortName(dis.readUTF());
    }

    /**
     * A missing key matches no medium form, so the result is English.
     */
    public static Language loadFromXml(final SharedPreferences sp, final int direction, final String tl_id) {
        return Language.fromShortName(sp.getString("HistoryDirection" + tl_id + direction, ""));
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the listed languages get a specific layout; any other, Arabic included, gets "default",
     * so the result is never null.
     */
    public String getSoftKeyboardLayout() {
        String result;
        switch (this) {
        case Russian:
        case Ukrainian:
        case Bulgarian:
            result = "cyrillic";
            break;
        case Greek:
            result = "greek";
            break;
        case Croatian:
        case Czech:
        case Estonian:
        case Hungarian:
        case Lithuanian:
        case Polish:
        case Romanian:
        case Slovenian:
        case Turkish:
        case Slovak:
            result = "qwerty";
            break;
        default:
            result = "default";
            break;
        }
        return result;
    }

}
