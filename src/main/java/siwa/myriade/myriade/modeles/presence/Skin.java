package siwa.myriade.myriade.modeles.presence;

/**
 * Le skin d'un joueur.
 *
 * @param valeur la valeur du skin
 * @param signature La signature associée au skin
 */
public record Skin(String valeur, String signature) {
}
