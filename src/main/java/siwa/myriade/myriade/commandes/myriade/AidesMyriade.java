/*
 * Holds the fixed help booklets of /myriade and its administration and zaap sub-commands, each
 * built once with Aide.de from a usage line, a one-line summary, a longer explanation, a
 * permission text and one or more examples. The permission text is one of two shared strings,
 * GERER_ZAAPS for the zaap commands and ADMIN for etat, rafraichir, recharger and the montures
 * group, while MYRIADE carries its own text saying that myriade.admin opens every command. These
 * booklets are only displayed text: the commands themselves, such as CommandeMyriade and
 * SousCommandesAdministration, receive them when the command tree is built. The permission that
 * SousCommandesAdministration actually checks is a separate "myriade.admin" literal, so a change
 * to one must be copied to the other.
 */
package siwa.myriade.myriade.commandes.myriade;

import siwa.myriade.myriade.commandes.socle.Aide;

/**
 * Livrets d'aide de {@code /myriade} et de ses sous-commandes d'administration.
 */
public final class AidesMyriade
{
    /** Permission des commandes de gestion des zaaps. */
    static final String GERER_ZAAPS =
            "myriade.zaap.gerer (op par defaut), ou etre administrateur de ce serveur dans le panel";

    /** Permission d'administration. */
    static final String ADMIN = "myriade.admin (op par defaut)";

    /**
     * The private constructor and the final class keep this a holder of static constants that is
     * never instantiated.
     */
    private AidesMyriade()
    {
    }

    /** {@code /myriade}. */
    public static final Aide MYRIADE =
            Aide.de("/myriade <commande>",
                    "administrer Myriade sur ce serveur",
                    "Les zaaps de ce serveur, l'etat du raccordement au reseau, les montures "
                            + "en voyage. Les reglages, eux, se font dans le panel.",
                    "chaque commande a la sienne ; myriade.admin (op par defaut) les ouvre toutes",
                    "/myriade aide zaap",
                    "/myriade etat");

    /** {@code /myriade etat}. */
    public static final Aide ETAT =
            Aide.de("/myriade etat",
                    "l'etat du raccordement au reseau",
                    "Dit si ce serveur est bien relie aux services Myriade : cle acceptee, "
                            + "services joignables, zaaps, tchat, montures, debug. Une ligne en rouge "
                            + "est a verifier. Le premier reflexe quand quelque chose ne marche pas.",
                    ADMIN,
                    "/myriade etat");

    /** {@code /myriade rafraichir}. */
    public static final Aide RAFRAICHIR =
            Aide.de("/myriade rafraichir",
                    "tout relire maintenant",
                    "Relit tout de suite ce serveur, ses zaaps, ses canaux de tchat et l'annuaire "
                            + "du reseau, sans attendre la relecture automatique (toutes les 15 s). "
                            + "Puis affiche l'etat.",
                    ADMIN,
                    "/myriade rafraichir");

    /** {@code /myriade recharger}. */
    public static final Aide RECHARGER =
            Aide.de("/myriade recharger [forcer]",
                    "relire config.yml sans redemarrer",
                    "Relit plugins/myriade/config.yml (identifiant, cle, debug) et rebranche "
                            + "Myriade. Si des montures sont en route vers ce serveur, il refuse : "
                            + "elles seraient renvoyees. « forcer » recharge quand meme.",
                    ADMIN,
                    "/myriade recharger",
                    "/myriade recharger forcer");

    /** {@code /myriade montures} : le groupe. */
    public static final Aide MONTURES =
            Aide.de("/myriade montures <commande>",
                    "les montures en voyage",
                    "Quand un joueur franchit un zaap sur sa monture, elle part avec lui ; ce "
                            + "serveur la garde en consigne jusqu'a ce que l'autre confirme son arrivee.",
                    ADMIN,
                    "/myriade montures liste");

    /** {@code /myriade montures liste}. */
    public static final Aide MONTURES_LISTE =
            Aide.de("/myriade montures liste",
                    "les montures parties, pas encore confirmees",
                    "Chaque monture partie d'ici qui attend la confirmation du serveur d'arrivee : "
                            + "son identifiant, son cavalier, sa destination et depuis quand.",
                    ADMIN,
                    "/myriade montures liste");

    /** {@code /myriade montures restituer}. */
    public static final Aide MONTURES_RESTITUER =
            Aide.de("/myriade montures restituer <id>",
                    "faire revenir une monture en consigne",
                    "Remet ici, sans attendre, une monture restee en consigne. L'identifiant est "
                            + "donne par /myriade montures liste. Si le serveur d'arrivee l'a deja "
                            + "installee, elle existera en double.",
                    ADMIN,
                    "/myriade montures restituer 0b6f3c2e-8d1a-4c57-9e2b-5a7d41c0f913");

    /** {@code /myriade zaap} : le groupe. */
    public static final Aide ZAAP =
            Aide.de("/myriade zaap <commande>",
                    "creer et gerer les zaaps de ce serveur",
                    "Un zaap est une zone : un joueur qui y entre part vers sa destination, sur ce "
                            + "serveur ou un autre. Pour en creer un : creer, baguette, arrivee, "
                            + "destination, valider. Tout se voit aussi dans le panel.",
                    GERER_ZAAPS,
                    "/myriade zaap creer port-sud",
                    "/myriade zaap liste");

    /** {@code /myriade zaap liste}. */
    public static final Aide LISTE =
            Aide.de("/myriade zaap liste",
                    "les zaaps de ce serveur",
                    "Chaque zaap de ce serveur, allume ou eteint, et ou il mene.",
                    GERER_ZAAPS,
                    "/myriade zaap liste");

    /** {@code /myriade zaap info}. */
    public static final Aide INFO =
            Aide.de("/myriade zaap info [nom]",
                    "le detail d'un zaap",
                    "Son etat, son monde, sa zone, son point d'arrivee et sa destination. Sans nom : "
                            + "le zaap ou tu te tiens. Dit aussi pourquoi il ne se declenche pas, le "
                            + "cas echeant.",
                    GERER_ZAAPS,
                    "/myriade zaap info port-sud",
                    "/myriade zaap info");

    /** {@code /myriade zaap creer}. */
    public static final Aide CREER =
            Aide.de("/myriade zaap creer <nom>",
                    "commencer un zaap dans ce monde",
                    "Commence un brouillon de zaap dans le monde ou tu es. Rien n'est cree tant que "
                            + "tu n'as pas valide : trace sa zone (baguette), pose son arrivee, "
                            + "choisis sa destination, puis /myriade zaap valider.",
                    GERER_ZAAPS,
                    "/myriade zaap creer port-sud");

    /** {@code /myriade zaap baguette}. */
    public static final Aide BAGUETTE =
            Aide.de("/myriade zaap baguette",
                    "la baguette pour tracer une zone",
                    "Te donne la baguette de zaap. Clic gauche sur un bloc : coin 1. Clic droit : "
                            + "coin 2. La zone s'affiche en vert. Accroupi + clic droit : revoir la "
                            + "zone du zaap vise. Accroupi + clic gauche : effacer tes coins.",
                    GERER_ZAAPS,
                    "/myriade zaap baguette");

    /** {@code /myriade zaap coin1}. */
    public static final Aide COIN1 =
            Aide.de("/myriade zaap coin1",
                    "premier coin de la zone, a tes pieds",
                    "Pose le premier coin de la zone sur le bloc ou tu te tiens. Plus simple avec "
                            + "la baguette (clic gauche).",
                    GERER_ZAAPS,
                    "/myriade zaap coin1");

    /** {@code /myriade zaap coin2}. */
    public static final Aide COIN2 =
            Aide.de("/myriade zaap coin2",
                    "coin oppose de la zone, a tes pieds",
                    "Pose le coin oppose de la zone sur le bloc ou tu te tiens. Plus simple avec "
                            + "la baguette (clic droit). Pense a la hauteur : une zone d'un seul bloc "
                            + "de haut au ras du sol ne se franchit pas.",
                    GERER_ZAAPS,
                    "/myriade zaap coin2");

    /** {@code /myriade zaap voir}. */
    public static final Aide VOIR =
            Aide.de("/myriade zaap voir [nom|cacher]",
                    "revoir en violet la zone d'un zaap",
                    "Dessine en violet, pendant 60 s, la zone et l'arrivee d'un zaap deja cree. "
                            + "Sans nom : celui ou tu te tiens, sinon le plus proche. Ta selection en "
                            + "cours reste en vert, pour comparer. « cacher » l'efface.",
                    GERER_ZAAPS,
                    "/myriade zaap voir port-sud",
                    "/myriade zaap voir cacher");

    /** {@code /myriade zaap effets}. */
    public static final Aide EFFETS =
            Aide.de("/myriade zaap effets [nom]",
                    "son tourbillon, et pourquoi il ne tourne pas",
                    "La couleur, la vitesse et la place du tourbillon d'un zaap, d'ou vient chaque "
                            + "reglage, et la raison s'il ne tourne pas. Sans nom : le zaap ou tu te "
                            + "tiens, sinon le plus proche. Ca se regle dans le panel.",
                    GERER_ZAAPS,
                    "/myriade zaap effets port-sud");

    /** {@code /myriade zaap arrivee}. */
    public static final Aide ARRIVEE =
            Aide.de("/myriade zaap arrivee [nom]",
                    "poser le point d'arrivee, a tes pieds",
                    "La ou apparaissent les joueurs qui arrivent par ce zaap. Sans nom : pour le "
                            + "brouillon en cours. Avec un nom : deplace l'arrivee d'un zaap deja cree.",
                    GERER_ZAAPS,
                    "/myriade zaap arrivee",
                    "/myriade zaap arrivee port-sud");

    /** {@code /myriade zaap destination}. */
    public static final Aide DESTINATION =
            Aide.de("/myriade zaap destination <serveur> [zaap]",
                    "ou mene le brouillon",
                    "Choisit ou mene le zaap en cours de creation : un serveur du reseau, et si tu "
                            + "veux un de ses zaaps. Facultatif : sans destination, le zaap est cree "
                            + "eteint. Tab propose les serveurs joignables.",
                    GERER_ZAAPS,
                    "/myriade zaap destination terres-sauvages entree",
                    "/myriade zaap destination terres-sauvages");

    /** {@code /myriade zaap brouillon}. */
    public static final Aide BROUILLON =
            Aide.de("/myriade zaap brouillon",
                    "ce qui est pose, ce qui manque",
                    "Le brouillon en cours : son nom, son arrivee, sa destination et tes coins. "
                            + "Pour savoir ou tu en es avant de valider.",
                    GERER_ZAAPS,
                    "/myriade zaap brouillon");

    /** {@code /myriade zaap valider}. */
    public static final Aide VALIDER =
            Aide.de("/myriade zaap valider",
                    "creer le zaap",
                    "Cree le zaap a partir du brouillon : il faut la zone (deux coins) et le point "
                            + "d'arrivee. Il apparait aussitot dans le panel. S'il a une destination, "
                            + "il est allume.",
                    GERER_ZAAPS,
                    "/myriade zaap valider");

    /** {@code /myriade zaap annuler}. */
    public static final Aide ANNULER =
            Aide.de("/myriade zaap annuler",
                    "abandonner le brouillon",
                    "Abandonne le brouillon en cours et efface tes coins. Rien n'avait ete cree.",
                    GERER_ZAAPS,
                    "/myriade zaap annuler");

    /** {@code /myriade zaap lier}. */
    public static final Aide LIER =
            Aide.de("/myriade zaap lier <nom> <serveur> [zaap]",
                    "changer la destination d'un zaap",
                    "Fait mener un zaap deja cree vers un serveur du reseau, et si tu veux un de "
                            + "ses zaaps. Les deux serveurs doivent partager un reseau.",
                    GERER_ZAAPS,
                    "/myriade zaap lier port-sud terres-sauvages entree");

    /** {@code /myriade zaap delier}. */
    public static final Aide DELIER =
            Aide.de("/myriade zaap delier <nom>",
                    "retirer la destination",
                    "Le zaap ne mene plus nulle part : on ne peut plus le franchir, mais on peut "
                            + "toujours y arriver.",
                    GERER_ZAAPS,
                    "/myriade zaap delier port-sud");

    /** {@code /myriade zaap zone}. */
    public static final Aide ZONE =
            Aide.de("/myriade zaap zone <nom>",
                    "redessiner la zone avec tes coins",
                    "Remplace la zone d'un zaap par celle que tu viens de tracer avec la baguette. "
                            + "/myriade zaap voir <nom> montre l'ancienne en violet, pour comparer.",
                    GERER_ZAAPS,
                    "/myriade zaap zone port-sud");

    /** {@code /myriade zaap sans-zone}. */
    public static final Aide SANS_ZONE =
            Aide.de("/myriade zaap sans-zone <nom>",
                    "retirer la zone",
                    "Le zaap n'a plus de zone : on ne peut plus le franchir, mais il reste une "
                            + "destination pour les autres.",
                    GERER_ZAAPS,
                    "/myriade zaap sans-zone port-sud");

    /** {@code /myriade zaap sans-arrivee}. */
    public static final Aide SANS_ARRIVEE =
            Aide.de("/myriade zaap sans-arrivee <nom>",
                    "retirer le point d'arrivee",
                    "Ceux qui arrivent par ce zaap apparaissent au point d'apparition du monde.",
                    GERER_ZAAPS,
                    "/myriade zaap sans-arrivee port-sud");

    /** {@code /myriade zaap allumer}. */
    public static final Aide ALLUMER =
            Aide.de("/myriade zaap allumer <nom>",
                    "remettre un zaap en marche",
                    "Un zaap allume se franchit, s'il a une zone et une destination, et les autres "
                            + "serveurs peuvent y envoyer des joueurs.",
                    GERER_ZAAPS,
                    "/myriade zaap allumer port-sud");

    /** {@code /myriade zaap eteindre}. */
    public static final Aide ETEINDRE =
            Aide.de("/myriade zaap eteindre <nom>",
                    "arreter un zaap",
                    "Un zaap eteint ne se franchit plus et n'accueille plus personne. Il garde sa "
                            + "zone et sa destination.",
                    GERER_ZAAPS,
                    "/myriade zaap eteindre port-sud");

    /** {@code /myriade zaap particules}. */
    public static final Aide PARTICULES =
            Aide.de("/myriade zaap particules <nom> <oui|non>",
                    "montrer ou masquer son tourbillon",
                    "Masque ou remontre le tourbillon de particules de ce zaap. Il fonctionne "
                            + "pareil sans. Pour tout le serveur, c'est dans le panel, « Effets des zaaps ».",
                    GERER_ZAAPS,
                    "/myriade zaap particules port-sud non");

    /** {@code /myriade zaap renommer}. */
    public static final Aide RENOMMER =
            Aide.de("/myriade zaap renommer <nom> <nouveau-nom>",
                    "changer le nom d'un zaap",
                    "Les zaaps qui menent ici continuent d'y mener : ils le designent par son "
                            + "numero, pas par son nom.",
                    GERER_ZAAPS,
                    "/myriade zaap renommer port-sud port-du-sud");

    /** {@code /myriade zaap supprimer}. */
    public static final Aide SUPPRIMER =
            Aide.de("/myriade zaap supprimer <nom> [confirmer]",
                    "supprimer un zaap",
                    "Sans « confirmer », montre d'abord les zaaps du reseau qui menent ici : ils ne "
                            + "meneront plus nulle part. Avec « confirmer », supprime pour de bon. Un "
                            + "portail pose reste en place.",
                    GERER_ZAAPS,
                    "/myriade zaap supprimer port-sud",
                    "/myriade zaap supprimer port-sud confirmer");

    /** {@code /myriade zaap aller}. */
    public static final Aide ALLER =
            Aide.de("/myriade zaap aller <nom>",
                    "se rendre a l'arrivee d'un zaap",
                    "Te teleporte au point d'arrivee d'un zaap de ce serveur, pour le verifier.",
                    GERER_ZAAPS,
                    "/myriade zaap aller port-sud");

    /** {@code /myriade zaap poser}. */
    public static final Aide POSER =
            Aide.de("/myriade zaap poser <taille> <materiau> [zaap]",
                    "poser un portail tout fait, devant toi",
                    "Montre l'apercu d'un portail des iles devant toi, face a toi, enfonce d'un "
                            + "bloc dans le sol. Puis « confirmer » le pose (zone et arrivee reprises), "
                            + "« abandonner » l'oublie, « defaire » retire le dernier pose, "
                            + "« repeindre <zaap> » refait ses vitraux selon le panel. Tailles : petit, "
                            + "grand.",
                    GERER_ZAAPS,
                    "/myriade zaap poser petit prismarine",
                    "/myriade zaap poser confirmer",
                    "/myriade zaap poser grand tuff_brick port-sud",
                    "/myriade zaap poser repeindre port-sud");
}
