package siwa.myriade.myriade.commandes.mtp;

import siwa.myriade.myriade.commandes.socle.Aide;
import siwa.myriade.myriade.commandes.socle.PageDAide;

/// Textes d'aide de la commande `/mtp`.
public final class AidesMtp {

    /// La permission d'envoyer un autre joueur.
    static final String PERMISSION_ENVOYER = "myriade.mtp.envoyer";

    /**
     * Holds only help constants and the page factory, and is never instantiated.
     */
    private AidesMtp() {
    }

    /// L'aide principale de `/mtp`.
    public static final Aide MTP = Aide.de(
            "/mtp <serveur> [zaap]",
            "voyager sur le reseau",
            "Partir vers un autre serveur du reseau, rejoindre un joueur ou qu'il "
                    + "soit, ou y envoyer quelqu'un. Tab propose les serveurs joignables, "
                    + "leurs zaaps et les joueurs.",
            "myriade.mtp (op par defaut)",
            "/mtp terres-sauvages", "/mtp joueur Alex");

    /// Partir vers un serveur, avec ou sans son zaap.
    public static final Aide PARTIR = Aide.de(
            "/mtp <serveur> [zaap]",
            "partir soi-meme vers un serveur",
            "Te fait voyager vers un serveur du reseau. Si tu nommes un de ses "
                    + "zaaps allumes, tu arrives a ce zaap.",
            "myriade.mtp (op par defaut)",
            "/mtp terres-sauvages", "/mtp terres-sauvages entree");

    /// Rejoindre un joueur, où qu'il soit sur le réseau.
    public static final Aide JOUEUR = Aide.de(
            "/mtp joueur <pseudo>",
            "rejoindre un joueur, ou qu'il soit",
            "Te fait voyager aupres d'un joueur connecte au reseau, sur ce "
                    + "serveur ou sur un autre.",
            "myriade.mtp (op par defaut)",
            "/mtp joueur Alex");

    /// Envoyer un autre joueur.
    public static final Aide ENVOYER = Aide.de(
            "/mtp envoyer <joueur> <serveur> [zaap]",
            "envoyer un autre joueur",
            "Envoie un joueur vers un serveur, un de ses zaaps, ou aupres d'un "
                    + "autre joueur avec « /mtp envoyer <joueur> joueur <pseudo> ». "
                    + "Marche aussi depuis la console, pour les joueurs d'ici. Pour "
                    + "un joueur d'un autre serveur, il faut etre administrateur des "
                    + "deux serveurs dans le panel.",
            PERMISSION_ENVOYER + " (op par defaut)",
            "/mtp envoyer Alex terres-sauvages entree",
            "/mtp envoyer Alex joueur Steve");

    /// Les trois formes de `/mtp`, avec leurs conditions d'affichage : l'aide
    /// n'annonce pas un envoi qu'on n'a pas le droit de faire.
    public static PageDAide page() {
        // The keys "joueur" and "envoyer" are the ones CommandeMtp passes to formeIncorrecte, so
        // renaming a key here breaks those calls. The envoyer entry is shown only to senders
        // holding PERMISSION_ENVOYER. That string is repeated in CommandeMtp, and both copies must
        // stay equal.
        return new PageDAide(MTP)
                .avec("partir", PARTIR)
                .avec("joueur", JOUEUR)
                .avec("envoyer", ENVOYER, emetteur -> emetteur.hasPermission(PERMISSION_ENVOYER));
    }
}
