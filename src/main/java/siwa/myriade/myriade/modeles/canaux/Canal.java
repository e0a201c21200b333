package siwa.myriade.myriade.modeles.canaux;

import java.util.List;

/**
 * Un canal de chat inter-serveur, rattache a un reseau : son nom complet et sa permission
 * portent le nom du reseau.
 */
public record Canal(
    int id,
    int idReseau,
    String nomReseau,
    String nom,
    // mondes du serveur local dans lesquels on entend ce canal ; vide = tous les mondes
    List<String> mondesIci,
    boolean lectureOuverte,
    boolean ecritureOuverte,
    // format du rendu d'un message ; vide ou absent = FORMAT_PAR_DEFAUT
    String format,
    // delai minimal entre deux messages ecrits dans ce canal
    int delaiEntreMessagesSecondes) {
  public static final String FORMAT_PAR_DEFAUT =
      "<gray>[<canal>] <serveur></gray> <joueur> <dark_gray>»</dark_gray> <message>";

  public Canal {
    // A null list becomes empty, which entenduDans reads as every world. The copy keeps later
    // changes to the caller's list out of this canal.
    mondesIci = mondesIci == null ? List.of() : List.copyOf(mondesIci);
  }

  public String nomComplet() {
    return nomReseau + "/" + nom;
  }

  /**
   * The network name is part of the node, so a channel with the same name on another network needs
   * its own permission. For example, network sud and channel general give
   * myriade.canal.sud.general, then myriade.canal.sud.general.lire for reading.
   */
  public String permission() {
    return "myriade.canal." + nomReseau + "." + nom;
  }

  public String permissionLire() {
    return permission() + ".lire";
  }

  public String permissionEcrire() {
    return permission() + ".ecrire";
  }

  /** Vrai si {@code monde} fait partie des mondes de ce canal (liste vide = tous). */
  public boolean entenduDans(String monde) {
    return mondesIci.isEmpty() || mondesIci.contains(monde);
  }

  /** Le format effectif : celui du canal, a defaut un format sobre. */
  public String formatOuDefaut() {
    return format != null && !format.isBlank() ? format : FORMAT_PAR_DEFAUT;
  }

  /** Vrai si {@code saisie} designe ce canal, court (nom) ou complet (reseau/nom). */
  public boolean repondA(String saisie) {
    // The match ignores case, and the short name ignores the network. A short name can therefore
    // match channels with that name on several networks.
    return nom.equalsIgnoreCase(saisie) || nomComplet().equalsIgnoreCase(saisie);
  }
}
