/*
 * Parcel moving between two servers; two predicates classify it by comparing the sens and etat
 * strings against fixed constants.
 */
package siwa.myriade.myriade.dtos.data.douane;

/** Colis de la douane échangé entre deux serveurs. */
public record ColisDTO(
    String idColis,
    int idServeurOrigine,
    int idServeurDestination,
    String uuidJoueur,
    String pseudoJoueur,
    int versionDonnees,
    int cases,
    String sens,
    String etat,
    int idServeurRemise,
    String motifRetour,
    String detailRetour,
    String objets,
    String creeLe
) {

  /**
   * Exact, case-sensitive match; a null sens gives false.
   */
  public boolean estRetour() {
    return "RETOUR".equals(sens);
  }

  public boolean estEnRemise() {
    return "EN_REMISE".equals(etat);
  }
}
