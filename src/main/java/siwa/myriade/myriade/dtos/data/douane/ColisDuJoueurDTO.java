/*
 * A player's parcels, split into those to collect and those already sent.
 */
package siwa.myriade.myriade.dtos.data.douane;

import java.util.List;

/** Colis visibles pour un joueur. */
public record ColisDuJoueurDTO(List<ColisDTO> aRetirer, List<ColisDTO> envoyes) {

  /**
   * Null lists become empty ones, so neither accessor returns null.
   */
  public ColisDuJoueurDTO {
    aRetirer = aRetirer == null ? List.of() : aRetirer;
    envoyes = envoyes == null ? List.of() : envoyes;
  }
}
