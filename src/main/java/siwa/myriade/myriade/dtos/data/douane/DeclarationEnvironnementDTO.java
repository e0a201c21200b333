package siwa.myriade.myriade.dtos.data.douane;

/** Déclaration de l'environnement d'un serveur Myriade. */
public record DeclarationEnvironnementDTO(boolean comptesVerifies, int versionDonnees, String proxy) {

  /** Constructeur sans proxy. */
  public DeclarationEnvironnementDTO(boolean comptesVerifies, int versionDonnees) {
    // The proxy stays null when none is declared.
    this(comptesVerifies, versionDonnees, null);
  }
}
