/*
 * Extracts a current price and an optional previous price from free catalog text in Spanish. Each
 * money-like match must pass several filters, is reduced to a whole amount, and is sorted by the
 * last label word that comes right before it. The final choice needs unambiguous sets, otherwise
 * it returns null.
 */
package com.seldaria.app;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatalogPriceParser {
    /**
     * Group 1 is a currency prefix, group 2 the amount and group 3 a currency suffix. An amount is
     * either digits grouped in threes by dot, comma or space, or up to nine plain digits, either
     * with 1–2 decimals. A space group is refused before a unit, so "1 200 ml" does not become
     * 1200.
     */
    static final Pattern MONEY = Pattern.compile("((?:\\b(?:COP|USD|EUR|MXN|PEN|BRL|pesos|d[oó]lares|euros)\\b|S/\\.?|R\\$|\\p{Sc})\\s*)?([0-9]{1,3}(?:(?:[.,]|\\s(?![0-9]{3}\\s*(?:ml|g|gr|kg|litros?)\\b))[0-9]{3})+(?:[.,][0-9]{1,2})?|[0-9]{1,9}(?:[.,][0-9]{1,2})?)(?:\\s*(COP|USD|EUR|MXN|PEN|BRL|pesos|d[oó]lares|euros))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern LABEL = Pattern.compile("\\b(antes|regular|era|precio\\s+anterior|normal|tachado|ahora|oferta|hoy|por|solo|sólo|precio\\s+actual|precio\\s+final|precio|valor|desde|especial|promoción|de|a)\\b", Pattern.CASE_INSENSITIVE);

    static Prices parse(String source) {
        String text = source.replaceAll("\\s+", " ").trim();
        Set<Long> currentSet = new LinkedHashSet<>(), regularSet = new LinkedHashSet<>(), unlabeled = new LinkedHashSet<>();
        Matcher matcher = MONEY.matcher(text); int cursor = 0;
        while (matcher.find()) {
            String before = text.substring(0, matcher.start()).trim(), after = text.substring(matcher.end());
            boolean explicit = matcher.group(1) != null || matcher.group(3) != null;
            // A number with no currency mark counts only when one of these keywords comes right
            // before it.
            if (!explicit && !before.matches("(?is).*\\b(?:antes|ahora|oferta|precio|valor|por|desde|especial)\\s*:?\\s*$")) continue;
            // Skip unit prices, quantities, points, percentages and instalments.
            if (before.matches("(?is).*\\b(?:ml|mililitros?|g|gr|gramos?|kg|litros?|unidad(?:es)?)\\s*(?:a|por|:)\\s*$") || after.matches("(?is)^\\s*(?:por|/)\\s*(?:ml|g|gr|kg|litros?|unidad(?:es)?)\\b.*") || (before.endsWith("(") && after.trim().startsWith(")")) || after.matches("(?is)^\\s*(?:(?:pts?|puntos)\\b|%).*") || (!explicit && after.matches("(?is)^\\s*(?:ml|g|gr|kg|litros?)\\b.*")) || before.matches("(?is).*\\b(?:cuotas?|mensualidad)\\s*(?:de|a|:)?\\s*$")) continue;
            String raw = matcher.group(2), clean = raw.replaceAll("\\s", "");
            Matcher decimal = Pattern.compile("[.,]([0-9]{1,2})$").matcher(clean);
            // A nonzero decimal part discards the match: "12,50" is skipped, "12,00" becomes 12.
            // "1.500" has three trailing digits, so it stays a thousands group and becomes 1500.
            if (decimal.find()) { if (Integer.parseInt(decimal.group(1)) != 0) continue; clean = clean.substring(0, decimal.start()); }
            long value; try { value = Long.parseLong(clean.replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) { continue; }
            if (value <= 0 || value > 999_999_999L) continue;
            String prefix = text.substring(cursor, matcher.start()); Matcher labels = LABEL.matcher(prefix);
            // Only the text since the previous accepted match is searched, and the last label
            // found wins.
            String label = ""; int labelEnd = 0; while (labels.find()) { label = labels.group(1).toLowerCase(Locale.ROOT); labelEnd = labels.end(); }
            // The label counts only if nothing but spaces or punctuation separates it from the
            // amount.
            if (prefix.substring(labelEnd).matches("(?s).*[\\p{L}\\p{N}].*")) label = "";
            // The cursor moves only for accepted matches, so text around skipped numbers stays in
            // the next prefix.
            cursor = matcher.end();
            // Example: "Antes $50.000 Ahora $39.900" puts 50000 in the regular set ("antes") and
            // 39900 in the current set ("ahora"). "de" counts as the old price, and "a" as the
            // current one.
            if (label.matches("antes|regular|era|precio\\s+anterior|normal|tachado|de")) regularSet.add(value);
            else if (!label.isEmpty()) currentSet.add(value);
            else unlabeled.add(value);
        }
        unlabeled.removeAll(regularSet);
        // An unlabeled value is used only when no labeled current price exists and exactly one
        // unlabeled value is left after removing the regular ones.
        Long current = currentSet.size() == 1 ? currentSet.iterator().next() : (currentSet.isEmpty() && unlabeled.size() == 1 ? unlabeled.iterator().next() : null);
        Long regular = regularSet.size() == 1 ? regularSet.iterator().next() : null;
        // A previous price is kept only when it is strictly higher than the current one.
        if (regular != null && current != null && regular <= current) regular = null;
        return new Prices(current, regular);
    }

    static final class Prices { final Long price; final Long previousPrice; Prices(Long p, Long r) { price = p; previousPrice = r; } }
}
