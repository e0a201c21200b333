package siwa.myriade.myriade.modeles.douane;

import java.util.List;

/**
 * Un objet tel qu'il est declare a la douane.
 *
 * @param identifiant     identifiant de l'objet
 * @param quantiteMax     la pile maximale du jeu pour cet objet
 * @param famille         la categorie sous laquelle la douane charge cet objet
 * @param enchantements   niveau et niveau maximal de chaque enchantement porte
 * @param renomme         vrai s'il porte un nom personnalise
 * @param deUnPlugin      vrai si l'objet vient d'un plugin
 * @param contenu         les objets qu'il renferme
 */
public record ObjetDeclare(
    String identifiant,
    int quantite,
    int quantiteMax,
    CategorieObjet famille,
    List<Enchantement> enchantements,
    boolean renomme,
    boolean deUnPlugin,
    List<ObjetDeclare> contenu) {

  /**
   * Null becomes empty, so the recursive walk through contenu and the enchantment loops never meet
   * null.
   */
  public ObjetDeclare {
    enchantements = enchantements == null ? List.of() : List.copyOf(enchantements);
    contenu = contenu == null ? List.of() : List.copyOf(contenu);
  }

  /** Vrai si l'objet porte le moindre enchantement. */
  public boolean estEnchante() {
    // This depends only on the presence of entries, whatever their levels; an empty list means not
    // enchanted.
    return !enchantements.isEmpty();
  }

  /** Un enchantement porte, son niveau et le niveau maximal du jeu. */
  public record Enchantement(String cle, int niveau, int niveauMax) {}
}
