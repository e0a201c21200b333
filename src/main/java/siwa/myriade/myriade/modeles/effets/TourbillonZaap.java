package siwa.myriade.myriade.modeles.effets;

import java.util.Locale;

/**
 * Ajustements du tourbillon propres à un zaap.
 *
 * @param couleur la couleur propre au zaap (nom CSS ou hexadécimal), ou nulle pour
 *                reprendre le réglage du serveur
 * @param vitesse la vitesse de rotation propre au zaap, de 1 à 5, ou nulle pour celle du serveur
 * @param hauteur le décalage vertical du centre, en blocs, de -3 à 3 (négatif : plus bas)
 * @param avant   le décalage vers l'avant, en blocs, de -3 à 3 (négatif : derrière)
 * @param taille  le rayon, en pourcentage du rayon habituel, de 25 à 200
 */
public record TourbillonZaap(String couleur, Integer vitesse, double hauteur, double avant, int taille) {

    public TourbillonZaap {
        // Unlike the server setting, a missing colour stays null, which couleurOu reads as "use
        // the server's".
        couleur = couleur == null || couleur.isBlank() ? null : couleur.trim().toLowerCase(Locale.ROOT);
        // Zero counts as unset, like null, so the zaap inherits the server speed.
        vitesse = vitesse == null || vitesse == 0 ? null : Math.clamp(vitesse, 1, 5);
        // NaN would pass through Math.clamp unchanged, so it is mapped to 0; infinities are
        // clamped to ±3.
        hauteur = Double.isNaN(hauteur) ? 0.0 : Math.clamp(hauteur, -3.0, 3.0);
        avant = Double.isNaN(avant) ? 0.0 : Math.clamp(avant, -3.0, 3.0);
        // Zero means unset and gives 100 percent.
        taille = taille == 0 ? 100 : Math.clamp(taille, 25, 200);
    }

    /** Aucun ajustement : le tourbillon d'origine. */
    public static TourbillonZaap parDefaut() {
        return new TourbillonZaap(null, null, 0.0, 0.0, 100);
    }

    /** La couleur du zaap, à défaut celle du serveur. */
    public String couleurOu(EffetsServeur serveur) {
        return couleur != null ? couleur : serveur.couleur();
    }

    /** La vitesse du zaap, à défaut celle du serveur. */
    public int vitesseOu(EffetsServeur serveur) {
        return vitesse != null ? vitesse : serveur.vitesse();
    }

    public boolean estParDefaut() {
        // Relies on normalisation: new TourbillonZaap(" ", 0, 0, 0, 0) equals parDefaut().
        return this.equals(parDefaut());
    }
}
