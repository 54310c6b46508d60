/*
 * Turns a format template with %s or %d slots, optionally positional like %1$s, into an anchored
 * regex. Literal text is quoted and each slot lazily matches one or more characters, so displayed
 * text can be checked against the template.
 */
package io.github.torratia.chargering;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChargeLabelPatterns {
    private static final Pattern SLOT = Pattern.compile("%(?:[0-9]+\\$)?[sd]");

    private ChargeLabelPatterns() {}

    private static String normalize(CharSequence text) {
        // Non-breaking and narrow no-break spaces become plain spaces, then both ends are trimmed,
        // so a template and a candidate are compared the same way.
        return text.toString().replace('\u00A0', ' ').replace('\u202F', ' ').trim();
    }

    static Pattern compile(String template) {
        String raw = normalize(template);
        Matcher slot = SLOT.matcher(raw);
        StringBuilder pattern = new StringBuilder("\\A");
        int at = 0;
        while (slot.find()) {
            pattern.append(Pattern.quote(raw.substring(at, slot.start()))).append(".+?");
            at = slot.end();
        }
        pattern.append(Pattern.quote(raw.substring(at))).append("\\z");
        String fixedText = SLOT.matcher(raw).replaceAll("");

        boolean hasLetter = false;
        for (int i = 0; i < fixedText.length(); i++) {
            if (Character.isLetter(fixedText.charAt(i))) { hasLetter = true; break; }
        }
        // A template whose fixed text has no letter, such as "%d", yields null, and matches then
        // always returns false.
        if (!hasLetter) return null;
        return Pattern.compile(pattern.toString(), Pattern.DOTALL);
    }

    static boolean matches(Pattern pattern, CharSequence candidate) {
        return pattern != null && candidate != null && pattern.matcher(normalize(candidate)).matches();
    }
}
