/*
 * Pulls view, reply and purchase counts out of pasted text by matching a Spanish or English label
 * before or after a number on a line of its own.
 */
package com.seldaria.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MetricCapture {
    static Map<String, Long> parse(String value) {
        Map<String, Long> result = new HashMap<>();
        String lower = value.toLowerCase(Locale.ROOT);
        for (String key : new String[] {"views", "replies", "purchases"}) {
            String label = key.equals("views") ? "(?:vistas|visualizaciones|views|visto por)" :
                key.equals("replies") ? "(?:respuestas|replies)" : "(?:ventas|compras)";
            // Multiline whole-line match of a label, optional colon and number, or a number
            // followed by the label; numbers are up to nine digits or groups of three separated by
            // dot, comma or space, so vistas: 1.234 yields 1234.
            Matcher match = Pattern.compile(
                "(?m)^\\s*(?:" + label + "\\s*:?\\s*([0-9]{1,3}(?:[., ][0-9]{3})+|[0-9]{1,9})|" +
                "([0-9]{1,3}(?:[., ][0-9]{3})+|[0-9]{1,9})\\s*" + label +
                ")\\s*$").matcher(lower);
            Set<Long> values = new HashSet<>();
            while (match.find()) {
                String number = match.group(1) != null ? match.group(1) : match.group(2);
                try {
                    values.add(Long.parseLong(number.replaceAll("[., ]", "")));
                } catch (NumberFormatException ignored) {}
            }
            // A metric is kept only when all its matches agree on one value; conflicting counts
            // such as 1234 and 98, or no match at all, leave it out.
            if (values.size() == 1) result.put(key, values.iterator().next());
        }
        return result;
    }
}
