/*
 * Maps a material name to a stone palette used to dress portals: a swirl colour, a cloud colour
 * and five replacement glass colours. pierre looks up a palette case-insensitively. theme turns
 * the palette into a swirl theme, with black and white always as its second and third colours.
 * habiller rewrites the state of one model block: it swaps the catalogue's core block for the
 * given core. When glass is allowed and the material is known, it also replaces each original
 * glass colour with the palette colour at the same rank. Unknown materials and all other blocks
 * keep their state.
 */
package siwa.myriade.myriade.services.portails;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Color;

import siwa.myriade.myriade.modeles.portails.ModelePortail;
import siwa.myriade.myriade.services.effets.SpiraleZaap;

/**
 * Habillage des portails selon leur pierre : couleurs du tourbillon et des vitraux.
 */
public final class PierresDesPortails {

    /** Bloc qui designe le coeur dans le catalogue. */
    public static final String COEUR_DU_CATALOGUE = "sculk";

    /** Couleurs des vitraux du catalogue, dans l'ordre ou chaque pierre les remplace. */
    static final List<String> VITRAUX_D_ORIGINE =
            List.of("light_blue", "cyan", "blue", "magenta", "purple");

    /**
     * vitraux is read by rank in VITRAUX_D_ORIGINE, so it needs at least five entries; each
     * palette in the table has exactly five.
     */
    public record Pierre(String nom, Color spirale, Color nuage, List<String> vitraux) {
    }

    /**
     * Keys are lower-case material ids, matching the lowered lookup in pierre; Map.ofEntries
     * throws at class load if a key repeats.
     */
    private static final Map<String, Pierre> PIERRES = Map.ofEntries(
            pierre("andesite", "Andesite", 0x9A9CA0, 0xD0D2D6,
                    "white", "light_gray", "gray", "light_gray", "gray"),
            pierre("diorite", "Diorite", 0xE8E8EC, 0x9FB4C8,
                    "white", "light_gray", "light_gray", "white", "gray"),
            pierre("end_stone", "Pierre de l'End", 0xE6E3A0, 0xFFF7C4,
                    "white", "yellow", "lime", "yellow", "white"),
            pierre("mud_brick", "Briques de boue", 0xA57A55, 0xD9A774,
                    "yellow", "orange", "brown", "orange", "brown"),
            pierre("polished_deepslate", "Ardoise des abimes", 0x5A5A68, 0x9A9AB4,
                    "light_gray", "gray", "black", "gray", "black"),
            pierre("prismarine", "Prismarine", 0x3FB8A6, 0x8BF0DE,
                    "light_blue", "cyan", "blue", "cyan", "light_blue"),
            pierre("red_nether_brick", "Briques rouges du Nether", 0xA8202A, 0xFF5A3C,
                    "pink", "red", "black", "red", "brown"),
            pierre("red_sandstone", "Gres rouge", 0xC8662A, 0xF2A04C,
                    "yellow", "orange", "red", "orange", "red"),
            pierre("stone", "Pierre", 0x8E8E8E, 0xC4C4C4,
                    "white", "light_gray", "gray", "light_gray", "gray"),
            pierre("tuff_brick", "Briques de tuf", 0x7C806A, 0xB2B89A,
                    "light_gray", "gray", "green", "gray", "green"));

    private PierresDesPortails() {
    }

    /**
     * The name is lower-cased with Locale.ROOT but not trimmed, so " stone" finds nothing; null
     * gives an empty result.
     */
    public static Optional<Pierre> pierre(String materiau) {
        return materiau == null ? Optional.empty()
                : Optional.ofNullable(PIERRES.get(materiau.toLowerCase(Locale.ROOT)));
    }

    /** Le materiau ne donne que les couleurs du tourbillon. */
    public static Optional<SpiraleZaap.ThemeTourbillon> theme(String materiau) {
        // An unknown or null material gives an empty theme, not a default one.
        return pierre(materiau)
                .map(p -> new SpiraleZaap.ThemeTourbillon(p.spirale(), Color.BLACK, Color.WHITE, p.nuage()));
    }

    /**
     * Rend l'etat du bloc habille selon la pierre du materiau.
     */
    public static String habiller(ModelePortail.BlocDeModele bloc, String materiau,
                                  boolean vitrauxAccordes, String coeur) {
        String etat = bloc.etat();
        String type = bloc.type();
        // The core test runs before the material and glass tests, so the core is replaced even for
        // an unknown material or when glass is refused.
        if (type.equals(COEUR_DU_CATALOGUE)) {
            return coeur;
        }
        Optional<Pierre> pierre = pierre(materiau);
        if (!vitrauxAccordes || pierre.isEmpty()) {
            return etat;
        }
        // Vitres comme vitraux pleins.
        for (String suffixe : List.of("_stained_glass_pane", "_stained_glass")) {
            if (type.endsWith(suffixe)) {
                // Example: type "cyan_stained_glass_pane" with "andesite" gives rank 1 and the
                // colour "light_gray", so the result is "light_gray_stained_glass_pane" followed
                // by the rest of the state after the type; this relies on the state starting with
                // the type.
                int rang = VITRAUX_D_ORIGINE.indexOf(type.substring(0, type.length() - suffixe.length()));
                // Une couleur absente des vitraux d'origine garde la sienne.
                return rang < 0 ? etat : pierre.get().vitraux().get(rang) + suffixe + etat.substring(type.length());
            }
        }
        // Blocks that are neither stained glass nor panes keep their state.
        return etat;
    }

    /**
     * Table helper that turns 0xRRGGBB ints into colours with Color.fromRGB and freezes the glass
     * colours with List.of; it shares the name pierre with the public lookup but takes five or
     * more arguments.
     */
    private static Map.Entry<String, Pierre> pierre(String materiau, String nom, int spirale, int nuage, String... vitraux) {
        return Map.entry(materiau, new Pierre(nom, Color.fromRGB(spirale), Color.fromRGB(nuage), List.of(vitraux)));
    }
}
