package siwa.myriade.myriade.modeles.montures;

/**
 * La raison pour laquelle une monture ne peut pas voyager.
 *
 * <p>Chaque raison porte l'explication que l'on peut montrer au joueur.
 */
public enum MotifRefusMonture {

    /** Ce serveur n'envoie pas cette monture. */
    ENVOI_DESACTIVE("ce serveur ne laisse pas partir cette monture"),

    /** La destination refuse ce type d'entité. */
    NON_ACCEPTEE("la destination n'accepte pas cette monture"),

    /** La monture porte d'autres passagers. */
    AUTRES_PASSAGERS("elle porte d'autres passagers"),

    /** Le coffre de la monture n'est pas vide. */
    COFFRE_NON_VIDE("son coffre n'est pas vide (vide-le pour qu'elle te suive)"),

    /** Les données sont trop volumineuses. */
    TROP_VOLUMINEUSE("ses donnees sont trop volumineuses"),

    /** L'entité n'a pas pu être sérialisée. */
    SERIALISATION_IMPOSSIBLE("elle n'a pas pu etre emballee"),

    /** Le serveur d'arrivée tourne sous une version plus ancienne. */
    VERSION_INCOMPATIBLE("le serveur d'arrivee tourne sur une version plus ancienne"),

    /** La destination ne reçoit plus de montures. */
    RECEPTION_DESACTIVEE("la destination ne recoit plus de montures"),

    /** Le cavalier ne s'est jamais présenté à la destination. */
    CAVALIER_ABSENT("son cavalier n'est jamais arrive"),

    /** Les données de la monture sont illisibles. */
    DONNEES_INVALIDES("ses donnees sont illisibles"),

    /** La monture n'a pas pu être posée dans le monde d'arrivée. */
    INSTALLATION_IMPOSSIBLE("elle n'a pas pu etre posee dans le monde");

    /**
     * Each text is a lowercase clause with no final punctuation. New constants should keep that
     * form so that all the texts read alike.
     */
    private final String explication;

    MotifRefusMonture(String explication) {
        this.explication = explication;
    }

    /**
     * Returns the text given to the constant, unchanged.
     */
    public String explication() {
        return explication;
    }
}
