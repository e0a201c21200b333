/*
 * Full customs filter as carried in messages, turned into the FiltreDouane model by handing every
 * component unchanged, in declaration order, to its factory.
 */
package siwa.myriade.myriade.dtos.data.douane;

import java.util.List;

import siwa.myriade.myriade.modeles.douane.CategorieObjet;
import siwa.myriade.myriade.modeles.douane.FiltreDouane;

/** Filtre douanier complet. */
public record FiltreDouaneDTO(
    boolean ouverte,
    boolean toutesLesOrigines,
    List<Integer> origines,
    List<CategorieObjet> categories,
    List<String> objetsAutorises,
    List<String> objetsRefuses,
    int niveauMaxEnchantements,
    boolean objetsDePlugins,
    int casesMax
) {

  /**
   * Argument order must match FiltreDouane.de; swapping the two List<String> fields or two
   * booleans would still compile yet change the filter.
   */
  public FiltreDouane versModele() {
    return FiltreDouane.de(
        ouverte,
        toutesLesOrigines,
        origines,
        categories,
        objetsAutorises,
        objetsRefuses,
        niveauMaxEnchantements,
        objetsDePlugins,
        casesMax
    );
  }
}
