package siwa.myriade.myriade.modeles.douane;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Ce qu'une adresse accepte.
 *
 * @param ouverte         vrai si la douane accepte des colis
 * @param toutesLesOrigines vrai si tous les serveurs d'origine sont acceptes, sinon seulement {@code origines}
 * @param origines        les serveurs d'ou l'on accepte de recevoir, si ce n'est pas tous
 * @param categories      les familles acceptees
 * @param objetsAutorises identifiants acceptes quelle que soit leur famille
 * @param objetsRefuses   identifiants jamais passes, quelle que soit leur famille
 * @param niveauMaxEnchantements plafond de niveau d'un enchantement, 0 = aucun
 * @param objetsDePlugins vrai si les objets venant d'un plugin passent la douane
 * @param casesMax        le calibre : un colis plus large est refuse en entier
 */
public record FiltreDouane(
    boolean ouverte,
    boolean toutesLesOrigines,
    Set<Integer> origines,
    Set<CategorieObjet> categories,
    Set<String> objetsAutorises,
    Set<String> objetsRefuses,
    int niveauMaxEnchantements,
    boolean objetsDePlugins,
    int casesMax) {

  /** Nombre maximal de cases d'un colis. */
  public static final int CASES_MAX = 54;

  /** Tout ferme : la douane d'une adresse qui n'a rien ouvert. */
  public static final FiltreDouane FERMEE =
      new FiltreDouane(false, true, Set.of(), Set.of(), Set.of(), Set.of(), 0, false, CASES_MAX);

  /**
   * Null sets become empty and every set is copied immutable, so later reads never see null or
   * outside changes. For the calibre, 0 or -5 give 54, 100 gives 54, and 27 stays 27.
   */
  public FiltreDouane {
    origines = origines == null ? Set.of() : Set.copyOf(origines);
    categories = categories == null ? Set.of() : Set.copyOf(categories);
    objetsAutorises = objetsAutorises == null ? Set.of() : Set.copyOf(objetsAutorises);
    objetsRefuses = objetsRefuses == null ? Set.of() : Set.copyOf(objetsRefuses);
    // calibre borne a CASES_MAX ; 0 ou moins = CASES_MAX
    casesMax = casesMax <= 0 ? CASES_MAX : Math.min(casesMax, CASES_MAX);
  }

  /**
   * Construit un filtre a partir de listes, dont les {@code null} deviennent des ensembles vides.
   *
   * @param origines les origines cochees, {@code null} = aucune
   * @param categories les familles ouvertes, {@code null} = aucune ; les elements {@code null} sont ignores
   * @param objetsAutorises les exceptions d'objets, {@code null} = aucun
   * @param objetsRefuses les refus d'objets, {@code null} = aucun
   * @param casesMax le calibre d'un colis
   */
  public static FiltreDouane de(
      boolean ouverte,
      boolean toutesLesOrigines,
      List<Integer> origines,
      List<CategorieObjet> categories,
      List<String> objetsAutorises,
      List<String> objetsRefuses,
      int niveauMaxEnchantements,
      boolean objetsDePlugins,
      int casesMax) {
    // Null lists are passed on as null so the compact constructor turns them into empty sets. Only
    // categories drop null elements; duplicates in any list collapse into one.
    return new FiltreDouane(
        ouverte,
        toutesLesOrigines,
        origines == null ? null : Set.copyOf(origines),
        categories == null
            ? null
            : categories.stream().filter(Objects::nonNull).collect(Collectors.toSet()),
        objetsAutorises == null ? null : Set.copyOf(objetsAutorises),
        objetsRefuses == null ? null : Set.copyOf(objetsRefuses),
        niveauMaxEnchantements,
        objetsDePlugins,
        casesMax);
  }

  /** Vrai si les colis venant de {@code idServeur} sont acceptes. */
  public boolean accepteLOrigine(int idServeur) {
    // When toutesLesOrigines is true, origines is ignored. FERMEE sets it true, so its refusal
    // comes only from ouverte being false.
    return toutesLesOrigines || origines.contains(idServeur);
  }
}
