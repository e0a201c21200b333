package siwa.myriade.myriade.modeles.douane;

/**
 * Categories d'objets que la douane laisse passer ou non. Le filtre d'une adresse peut les
 * accepter, puis accepter tel objet precis ou en refuser un autre.
 */
public enum CategorieObjet {
  BLOCS("les blocs"),
  RESSOURCES("les ressources"),
  NOURRITURE("la nourriture"),
  OUTILS("les outils"),
  ARMES("les armes"),
  ARMURES("les armures"),
  POTIONS("les potions"),
  LIVRES("les livres"),
  OBJETS_ENCHANTES("les objets enchantes"),
  OBJETS_RENOMMES("les objets renommes");

  /**
   * The label is plural with its article so it can begin a refusal phrase, as in "les armes ne
   * sont pas acceptes".
   */
  private final String libelle;

  CategorieObjet(String libelle) {
    this.libelle = libelle;
  }

  /** Nom lisible, pour les phrases de la douane. */
  public String libelle() {
    return libelle;
  }
}
