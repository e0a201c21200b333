package siwa.myriade.myriade.modeles.montures;

/**
 * Types des courriers du réseau concernant les montures.
 */
public final class TypesDeCourrierMontures {

    /**
     * The version suffix is part of the string, so changing it changes the type itself.
     */
    public static final String EN_VOYAGE = "myriade.monture.v1";
    public static final String RECUE = "myriade.monture.recue.v1";
    public static final String REFUSEE = "myriade.monture.refusee.v1";

    private TypesDeCourrierMontures() {
    }
}
