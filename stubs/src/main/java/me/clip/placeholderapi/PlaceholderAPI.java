// Stand-in of PlaceholderAPI: resolves %identifier_params% in a text through the registered expansions.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {}

    /** Unknown identifiers and null answers are left as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(trouve -> {
            PlaceholderExpansion expansion = PlaceholderExpansion.inscrite(trouve.group(1));
            String valeur = expansion == null ? null : expansion.onRequest(player, trouve.group(2));
            return Matcher.quoteReplacement(valeur == null ? trouve.group() : valeur);
        });
    }
}
