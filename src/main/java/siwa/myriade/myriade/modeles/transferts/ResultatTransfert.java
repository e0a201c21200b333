package siwa.myriade.myriade.modeles.transferts;

import siwa.myriade.myriade.outils.messages.TraductionErreurs;

/**
 * Le résultat d'une demande de transfert.
 *
 * @param succes          si vrai alors le transfert a été accepté
 * @param local           si vrai alors le joueur a été téléporté sur le même serveur
 * @param nomDestination  le nom de la destination
 * @param codeErreur      le code de l'erreur en cas d'echec
 * @param phrase          l'explication lisible de l'echec
 */
public record ResultatTransfert(
        boolean succes,
        boolean local,
        String nomDestination,
        String codeErreur,
        String phrase
) {

    /**
     * @param nomDestination le nom de la destination
     * @return un succès, sans erreur
     */
    public static ResultatTransfert envoye(String nomDestination) {
        // Cross-server success: local is false and both error fields are null.
        return new ResultatTransfert(true, false, nomDestination, null, null);
    }

    /**
     * Le joueur a été téléporté sur le même serveur.
     * @param nomDestination le nom de la destination
     * @return un succès local, sans erreur
     */
    public static ResultatTransfert teleporteSurPlace(String nomDestination) {
        // Same-server success; local being true is all that distinguishes it from envoye.
        return new ResultatTransfert(true, true, nomDestination, null, null);
    }

    /**
     * @param codeErreur le code de l'erreur
     * @param messageBrut le message brut de l'erreur, passé à la traduction
     * @return un refus avec son explication traduite
     */
    public static ResultatTransfert refuse(String codeErreur, String messageBrut) {
        // For a refusal, nomDestination is null and only the translated phrase is kept, built from
        // the code and the raw message; the raw message itself is not stored.
        return new ResultatTransfert(false, false, null, codeErreur, TraductionErreurs.phrase(codeErreur, messageBrut));
    }
}
