/*
 * Zaap update whose factories each set exactly one field and leave the other two null.
 */
package siwa.myriade.myriade.dtos.data.zaaps;

/** Modification d'un zaap */
public record ZaapModificationDTO(String nom, Boolean enMarche, Boolean particulesActivees) {

  /**
   * The boolean is boxed into enMarche; nom and particulesActivees stay null.
   */
  public static ZaapModificationDTO enMarche(boolean valeur) {
    return new ZaapModificationDTO(null, valeur, null);
  }

  public static ZaapModificationDTO particules(boolean valeur) {
    return new ZaapModificationDTO(null, null, valeur);
  }

  public static ZaapModificationDTO renommage(String nom) {
    return new ZaapModificationDTO(nom, null, null);
  }
}
