/*
 * Static help texts for the /canal command, one per form. Each Aide.de call gets a usage line, a
 * short summary, an explanation, permission text and example commands. page() gathers them into a
 * help page keyed by sub-topic.
 */
package siwa.myriade.myriade.commandes.canal;

import siwa.myriade.myriade.commandes.socle.Aide;
import siwa.myriade.myriade.commandes.socle.PageDAide;

public final class AidesCanal {

    /**
     * Permission text shared by the entries that need no permission.
     */
    private static final String TOUT_JOUEUR = "aucune, tout joueur";

    /**
     * No instances: the class only holds constants and page().
     */
    private AidesCanal() {
    }

    /**
     * Top entry of the page, describing the command as a whole. Its permission text names the
     * per-channel read and write nodes.
     */
    public static final Aide CANAL = Aide.de(
            "/canal [canal] [message]",
            "parler dans les canaux du reseau",
            "Un canal relie le tchat de plusieurs serveurs d'un meme reseau. Chacun a ses permissions : le lire, y ecrire, ou les deux. Les canaux se creent dans le panel.",
            "celles de chaque canal : myriade.canal.<reseau>.<canal>.lire et .ecrire",
            "/canal", "/canal commerce");

    public static final Aide LISTE = Aide.de(
            "/canal",
            "les canaux d'ici",
            "Les canaux que tu peux lire ou ecrire sur ce serveur, celui ou tu parles, et ceux que tu as masques.",
            TOUT_JOUEUR,
            "/canal");

    /**
     * Covers both uses of /canal <canal>: alone it switches the active channel, and with text it
     * sends one message. The reseau/canal form tells apart channels that share a name.
     */
    public static final Aide PARLER = Aide.de(
            "/canal <canal> [message]",
            "parler dans un canal",
            "Sans message : tout ce que tu ecris va desormais dans ce canal, et la meme commande te ramene au tchat local. Avec un message : seulement ce message. Si deux reseaux ont un canal du meme nom : reseau/canal.",
            "myriade.canal.<reseau>.<canal>.ecrire",
            "/canal commerce", "/canal commerce Qui vend du sable ?", "/canal valorium/commerce");

    public static final Aide LOCAL = Aide.de(
            "/canal local",
            "revenir au tchat de ce serveur",
            "Ce que tu ecris ne part plus dans un canal : seuls les joueurs de ce serveur le lisent.",
            TOUT_JOUEUR,
            "/canal local");

    public static final Aide MASQUER = Aide.de(
            "/canal masquer <canal>",
            "ne plus lire un canal",
            "Tu ne vois plus les messages de ce canal, jusqu'a /canal afficher.",
            "myriade.canal.<reseau>.<canal>.lire",
            "/canal masquer commerce");

    public static final Aide AFFICHER = Aide.de(
            "/canal afficher <canal>",
            "relire un canal masque",
            "Tu vois de nouveau les messages de ce canal.",
            "myriade.canal.<reseau>.<canal>.lire",
            "/canal afficher commerce");

    /**
     * Builds a new page on each call, with CANAL as the head and each other entry under the
     * sub-topic name given to avec.
     */
    public static PageDAide page() {
        return new PageDAide(CANAL)
                .avec("liste", LISTE)
                .avec("parler", PARLER)
                .avec("local", LOCAL)
                .avec("masquer", MASQUER)
                .avec("afficher", AFFICHER);
    }
}
