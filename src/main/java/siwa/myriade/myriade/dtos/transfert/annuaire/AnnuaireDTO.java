package siwa.myriade.myriade.dtos.transfert.annuaire;

import java.util.List;

/** Annuaire Myriade généré pour un serveur demandeur. */
public record AnnuaireDTO(
    String genereLe,
    int idServeurDemandeur,
    List<ReseauVisibleDTO> reseaux) {

  /**
   * A null reseaux list yields an immutable empty list, never null.
   */
  public List<ReseauVisibleDTO> reseauxOuVide() {
    return reseaux == null ? List.of() : reseaux;
  }
}
