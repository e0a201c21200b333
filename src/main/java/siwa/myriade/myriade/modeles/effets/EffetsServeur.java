package siwa.myriade.myriade.modeles.effets;

import java.util.List;
import java.util.Locale;

/**
 * Réglages d'effets propres à un serveur.
 *
 * <p>Une valeur absente (nulle ou zéro) est remplacée par la valeur par défaut du réglage.
 *
 * @param particules             dessiner les particules
 * @param style                  l'effet de particules : {@code tourbillon} ou {@code cadre}
 * @param couleur                la couleur des particules (nom CSS ou hexadécimal), ou {@code auto}
 * @param vitesse                la vitesse de rotation, de 1 (paresseux) à 5 (frénétique)
 * @param distance               la distance d'ouverture automatique des zaaps, en blocs,
 *                               de 16 à 128
 * @param illumination           allumer les blocs du portail à l'approche
 * @param dureeIllumination      la durée de l'illumination, en secondes, de 1 à 10
 * @param depart                 jouer le son du départ chez le voyageur
 * @param arrivee                jouer le son de l'arrivée chez le voyageur
 * @param spectateur             jouer les sons pour les spectateurs
 * @param sons                   jouer le son du passage aux alentours
 * @param vitraux                le sort des vitraux : {@code accordes} ou {@code origine}
 * @param coeur                  la matière du cœur du portail (un bloc Minecraft)
 */
public record EffetsServeur(
        boolean particules,
        String style,
        String couleur,
        int vitesse,
        int distance,
        boolean illumination,
        int dureeIllumination,
        boolean depart,
        boolean arrivee,
        boolean spectateur,
        boolean sons,
        String vitraux,
        String coeur
) {
    public static final String STYLE_TOURBILLON = "tourbillon";
    public static final String STYLE_CADRE = "cadre";
    public static final String COULEUR_AUTO = "auto";
    public static final String VITRAUX_ACCORDES = "accordes";
    public static final String VITRAUX_ORIGINE = "origine";
    /** La vitesse des tourbillons : ni figée, ni emportée. */
    public static final int VITESSE_PAR_DEFAUT = 3;

    /** Les matières utilisables pour le cœur ; la première sert par défaut. */
    public static final List<String> COEURS =
            List.of("sculk", "crying_obsidian", "amethyst_block", "obsidian");

    public EffetsServeur {
        // Any style other than "cadre" (case ignored), null included, becomes "tourbillon", so
        // tourbillon() and cadre() can compare exactly and one of them always holds when
        // particules is on.
        style = STYLE_CADRE.equalsIgnoreCase(style) ? STYLE_CADRE : STYLE_TOURBILLON;
        // Null or blank means "auto"; anything else is trimmed and lowercased with Locale.ROOT, so
        // " Red " becomes "red" whatever the default locale.
        couleur = (couleur == null || couleur.isBlank()) ? COULEUR_AUTO : couleur.trim().toLowerCase(Locale.ROOT);
        // Zero means unset and takes 3; anything else is clamped, so -4 becomes 1 and 9 becomes 5.
        vitesse = vitesse == 0 ? VITESSE_PAR_DEFAUT : Math.clamp(vitesse, 1, 5);
        // Zero means unset and takes 48 blocks; otherwise 200 becomes 128 and 4 becomes 16.
        distance = distance == 0 ? 48 : Math.clamp(distance, 16, 128);
        dureeIllumination = dureeIllumination == 0 ? 2 : Math.clamp(dureeIllumination, 1, 10);
        // Only "origine" (case ignored) survives; null or any other text means "accordes".
        vitraux = VITRAUX_ORIGINE.equalsIgnoreCase(vitraux) ? VITRAUX_ORIGINE : VITRAUX_ACCORDES;
        // Compared in lowercase, so "SCULK" is kept as "sculk"; null or an unknown block falls
        // back to "sculk".
        coeur = coeur != null && COEURS.contains(coeur.toLowerCase(Locale.ROOT))
                ? coeur.toLowerCase(Locale.ROOT)
                : COEURS.getFirst();
    }

    /** Tous les effets actifs, avec les valeurs par défaut. */
    public static EffetsServeur parDefaut() {
        // The zeros and nulls are filled in by the constructor: tourbillon, auto, speed 3,
        // distance 48, 2 seconds, accordes, sculk.
        return new EffetsServeur(true, null, null, 0, 0,
                true, 0, true, true, true, true, null, null);
    }

    /** Vrai si les particules sont actives avec le style tourbillon. */
    public boolean tourbillon() {
        return particules && STYLE_TOURBILLON.equals(style);
    }

    /** Vrai si les particules sont actives avec le style cadre. */
    public boolean cadre() {
        return particules && STYLE_CADRE.equals(style);
    }

    /** La durée d'illumination, en ticks de serveur (20 par seconde). */
    public int dureeIlluminationTicks() {
        // The default 2 seconds gives 40 ticks; the allowed 1 to 10 seconds give 20 to 200.
        return dureeIllumination * 20;
    }
}
