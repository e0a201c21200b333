package siwa.myriade.myriade.services.effets;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Color;

import siwa.myriade.myriade.services.portails.PierresDesPortails;

/**
 * Les couleurs du tourbillon : un thème nommé, un code hexadécimal, ou celles de la pierre du portail posé.
 */
public final class CouleursTourbillon {

    /** Un code hexadécimal de couleur, une fois le nom mis en minuscules. */
    private static final String CODE_HEXADECIMAL = "#[0-9a-f]{6}";

    private CouleursTourbillon() {}

    /**
     * Lit la couleur du tourbillon, soit laissée à la pierre du portail posé, soit nommée — un thème connu,
     * ou bien un code hexadécimal. Un nom inconnu tombe sur le thème « isildur », comme sans portail posé.
     *
     * @param couleur  le nom de la couleur voulue, ou {@code auto}
     * @param materiau le matériau du portail autour du zaap, la pierre qu'on y a posée
     */
    public static SpiraleZaap.ThemeTourbillon resoudre(String couleur, String materiau) {
        // A null colour counts as "auto". Lowercasing with Locale.ROOT lets "ISILDUR" or "#FFAA00"
        // match, because the theme keys and the hex pattern are lowercase.
        final String nom = couleur == null ? "auto" : couleur.toLowerCase(Locale.ROOT);
        if (nom.equals("auto")) {
            // When the stone yields no theme, "auto" ends on the same theme that an unknown name
            // gets.
            return PierresDesPortails.theme(materiau).orElse(THEMES.get(THEME_SANS_PIERRE));
        }

        // Named themes are checked before the hex pattern, so a theme name always wins.
        final SpiraleZaap.ThemeTourbillon theme = THEMES.get(nom);
        if (theme != null) {
            return theme;
        }
        // The pattern allows exactly six hex digits. The parsed value therefore stays within
        // 0..0xFFFFFF and parseInt cannot fail.
        if (nom.matches(CODE_HEXADECIMAL)) {
            final Color trait = Color.fromRGB(Integer.parseInt(nom.substring(1), 16));
            // From one colour: a black fade, white sparks and a lighter cloud. For example,
            // "#ff8000" gives a cloud of (255, 191, 127).
            return new SpiraleZaap.ThemeTourbillon(trait, Color.BLACK, Color.WHITE, eclaircir(trait));
        }

        // Un nom inconnu retombe sur le thème sans pierre
        return THEMES.get(THEME_SANS_PIERRE);
    }

    /** Décrit en mots la couleur retenue. */
    public static String decrire(String couleur, String materiau) {
        final String nom = couleur == null ? "auto" : couleur.toLowerCase(Locale.ROOT);
        if (nom.equals("auto")) {
            return PierresDesPortails.pierre(materiau)
                    .map(pierre -> "celle de la pierre (" + pierre.nom() + ")")
                    .orElse("auto : sans portail pose, " + NOMS.get(THEME_SANS_PIERRE));
        }

        // This must keep the fallbacks of resoudre. A known name gives its label, a hex code
        // echoes itself, and anything else is reported as unknown with the default theme's label.
        return NOMS.getOrDefault(nom, nom.matches(CODE_HEXADECIMAL) ? nom : nom + " : inconnue, " + NOMS.get(THEME_SANS_PIERRE));
    }

    /** La version claire d'une couleur, à mi-chemin du blanc. */
    static Color eclaircir(Color couleur) {
        // Integer halving keeps each channel within 0..255. For example, black (0, 0, 0) becomes
        // (127, 127, 127).
        return Color.fromRGB((couleur.getRed() + 255) / 2, (couleur.getGreen() + 255) / 2, (couleur.getBlue() + 255) / 2);
    }

    /** Les thèmes connus, par nom. */
    public static final Map<String, SpiraleZaap.ThemeTourbillon> THEMES = Map.of(
            "heavycraft", theme(0x6938, 0, 0xFFFFFF, 0x38B54A),
            "isildur", theme(0x2459DE, 0, 0xFFFFFF, 0x3DDEE6),
            "itaya", theme(0x4D4D4D, 0, 0xFFFFFF, 0xC2262E),
            "pomaria", theme(0x662E91, 0, 0xFFFFFF, 0xDE00B5),
            "simple", theme(0x754D24, 0, 0xFFFFFF, 0x38B54A));

    private static SpiraleZaap.ThemeTourbillon theme(int spirale, int fondu, int etincelles, int nuage) {
        return new SpiraleZaap.ThemeTourbillon(Color.fromRGB(spirale), Color.fromRGB(fondu), Color.fromRGB(etincelles), Color.fromRGB(nuage));
    }

    /** Le thème qu'un portail sans pierre posée emploie, lui aussi rangé dans {@link #THEMES}. */
    public static final String THEME_SANS_PIERRE = "isildur";

    /**
     * Keys must mirror THEMES, otherwise decrire would call a valid theme unknown.
     */
    private static final Map<String, String> NOMS = Map.of(
            "heavycraft", "vert (heavycraft)",
            "isildur", "bleu (isildur)",
            "itaya", "gris et rouge (itaya)",
            "pomaria", "violet (pomaria)",
            "simple", "brun (simple)");
}
