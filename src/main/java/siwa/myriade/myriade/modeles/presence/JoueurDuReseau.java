package siwa.myriade.myriade.modeles.presence;

/**
 * Un joueur present sur un serveur du reseau.
 *
 * @param uuid       l'UUID du joueur
 * @param pseudo     le pseudo du joueur
 * @param idServeur  l'id du serveur ou il se trouve
 * @param nomServeur son nom lisible
 */
public record JoueurDuReseau(String uuid, String pseudo, int idServeur, String nomServeur) {
}
