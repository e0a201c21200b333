/*
 * Checks a parcel's declared items against the destination's filter and returns the first refusal
 * reason as a French phrase, or empty when everything passes. refusDuColis checks that the filter
 * is open and that the item count fits, then runs refus on each item in order. refus applies the
 * game limits first, then the filter's lists and categories, then recurses into the item's
 * contents.
 */
package siwa.myriade.myriade.modeles.douane;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Les regles de la douane appliquees aux objets d'un colis.
 */
public final class VerificationDouane {

  /**
   * Des objets impossibles a obtenir en survie, toujours refuses.
   */
  static final Set<String> TOUJOURS_REFUSES =
      Set.of(
          "minecraft:command_block",
          "minecraft:chain_command_block",
          "minecraft:repeating_command_block",
          "minecraft:command_block_minecart",
          "minecraft:barrier",
          "minecraft:debug_stick",
          "minecraft:structure_block",
          "minecraft:structure_void",
          "minecraft:jigsaw",
          "minecraft:light",
          "minecraft:knowledge_book",
          "minecraft:bedrock",
          "minecraft:end_portal_frame",
          "minecraft:spawner",
          "minecraft:trial_spawner",
          "minecraft:vault",
          "minecraft:reinforced_deepslate",
          "minecraft:petrified_oak_slab",
          "minecraft:budding_amethyst",
          "minecraft:test_block",
          "minecraft:test_instance_block");

  /**
   * Only static methods are used, so no instance is ever created.
   */
  private VerificationDouane() {}

  /**
   * @param filtre  le filtre de l'adresse de destination
   * @param objets  tout ce que le colis doit transporter
   * @return la premiere raison de refuser, expliquee en clair
   */
  public static Optional<String> refusDuColis(FiltreDouane filtre, List<ObjetDeclare> objets) {
    // A closed filter refuses even an empty parcel, before any other check.
    if (!filtre.ouverte()) {
      return Optional.of("sa douane est fermee");
    }
    // un colis plus large que le calibre est refuse en entier
    if (objets.size() > filtre.casesMax()) {
      // Each declared object counts as one slot, whatever its quantity: 60 objects against a
      // casesMax of 54 gives "60 cases, il en accepte 54 au plus".
      return Optional.of(objets.size() + " cases, il en accepte " + filtre.casesMax() + " au plus");
    }
    // findFirst on the lazy stream stops at the first refused item, so later items are never
    // checked; an empty list yields empty.
    return objets.stream().map(objet -> refus(filtre, objet)).flatMap(Optional::stream).findFirst();
  }

  /**
   * Un objet et, recursivement, tout ce qu'il renferme.
   */
  public static Optional<String> refus(FiltreDouane filtre, ObjetDeclare objet) {
    // Only the item side is lowercased; the filter's sets are matched exactly as they were stored.
    String identifiant = objet.identifiant().toLowerCase(Locale.ROOT);
    // These checks run before the filter, so listing an identifier in objetsAutorises cannot let
    // it through.
    if (TOUJOURS_REFUSES.contains(identifiant) || identifiant.endsWith("_spawn_egg")) {
      return Optional.of(identifiant + " : impossible a obtenir en survie");
    }
    // A quantite of 65 with a quantiteMax of 64 is refused here.
    if (objet.quantite() > objet.quantiteMax()) {
      return Optional.of(identifiant + " : pile de " + objet.quantite() + ", le jeu s'arrete a " + objet.quantiteMax());
    }
    // un enchantement au-dela du niveau maximal du jeu
    for (ObjetDeclare.Enchantement enchantement : objet.enchantements()) {
      // This compares against the game's own maximum, separately from the filter's plafond further
      // down.
      if (enchantement.niveau() > enchantement.niveauMax()) {
        return Optional.of(identifiant + " : " + enchantement.cle() + " " + enchantement.niveau() + ", au-dela du jeu");
      }
    }
    // l'autorisation precise l'emporte sur le refus par famille
    if (filtre.objetsRefuses().contains(identifiant)) {
      // Because this runs before the objetsAutorises lookup, an identifier present in both sets is
      // refused.
      return Optional.of(identifiant + " n'est pas accepte");
    }
    boolean nomme = filtre.objetsAutorises().contains(identifiant);
    // Being named in objetsAutorises skips only this family check; the enchanted, renamed and
    // plugin checks still apply.
    if (!nomme && !filtre.categories().contains(objet.famille())) {
      return Optional.of(objet.famille().libelle() + " ne sont pas acceptes (" + identifiant + ")");
    }
    if (objet.estEnchante()) {
      if (!filtre.categories().contains(CategorieObjet.OBJETS_ENCHANTES)) {
        return Optional.of(CategorieObjet.OBJETS_ENCHANTES.libelle() + " ne sont pas acceptes (" + identifiant + ")");
      }
      int plafond = filtre.niveauMaxEnchantements();
      for (ObjetDeclare.Enchantement enchantement : objet.enchantements()) {
        // With a plafond of 0 nothing is refused here; with a plafond of 3, a level-4 enchantment
        // is refused.
        if (plafond > 0 && enchantement.niveau() > plafond) {
          return Optional.of(identifiant + " : " + enchantement.cle() + " " + enchantement.niveau()
              + ", il accepte le niveau " + plafond + " au plus");
        }
      }
    }
    if (objet.renomme() && !filtre.categories().contains(CategorieObjet.OBJETS_RENOMMES)) {
      return Optional.of(CategorieObjet.OBJETS_RENOMMES.libelle() + " ne sont pas acceptes (" + identifiant + ")");
    }
    if (objet.deUnPlugin() && !filtre.objetsDePlugins()) {
      return Optional.of(identifiant + " vient d'un autre plugin");
    }

    // Recursion follows the nesting, and each level adds its own prefix, which gives "dans a :
    // dans b : ...".
    for (ObjetDeclare dedans : objet.contenu()) {
      Optional<String> refus = refus(filtre, dedans);
      if (refus.isPresent()) {
        return Optional.of("dans " + identifiant + " : " + refus.get());
      }
    }
    // Empty only when this item and everything nested inside it pass.
    return Optional.empty();
  }
}
