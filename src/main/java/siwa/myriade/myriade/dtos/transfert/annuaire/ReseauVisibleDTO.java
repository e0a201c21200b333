/*
 * A network seen in the directory, with a null-safe view of its servers.
 */
package siwa.myriade.myriade.dtos.transfert.annuaire;

import java.util.List;

/** Réseau visible dans l'annuaire Myriade. */
public record ReseauVisibleDTO(
    int idReseau,
    String nom,
    List<ServeurVisibleDTO> serveurs) {

  public List<ServeurVisibleDTO> serveursOuVide() {
    return serveurs == null ? List.of() : serveurs;
  }
}
