/*
 * Holds the /douane help text as one Aide constant, which CommandeDouane shows on `/douane aide`
 * and whose permission line it quotes when refusing the menu.
 */
package siwa.myriade.myriade.commandes.douane;

import siwa.myriade.myriade.commandes.socle.Aide;

/// Textes d'aide de la commande `/douane`.
public final class AidesDouane {

    /**
     * Private, so the class is never instantiated and serves only as a holder for its static
     * constant.
     */
    private AidesDouane() {
    }

    /// L'aide détaillée de `/douane`.
    public static final Aide DOUANE = Aide.de(
            "/douane", "envoyer des objets vers un autre serveur",
            "Ouvre le menu de la douane : envoyer un colis vers un serveur du reseau, "
                    + "retirer ceux qui t'attendent ici, ou faire revenir ceux que tu as "
                    + "envoyes. Un colis ne part que si le serveur d'arrivee accepte ce "
                    + "qu'il contient, et se retire la-bas en entier, avec /douane.",
            "myriade.douane.envoyer et myriade.douane.retirer (tout joueur par defaut)",
            "/douane");
}
