/*
 * Channel of a network with read, write and format strings and its reach, which lists the attached
 * servers and their worlds.
 */
package siwa.myriade.myriade.dtos.data.canaux;

import java.util.List;

/** Canal de communication Myriade */
public record CanalDTO(
    int id,
    int idReseau,
    String nom,
    PorteeDTO portee,
    String lecture,
    String ecriture,
    String format,
    Integer delaiEntreMessagesSecondes
) {

  /** Portée d'un canal */
  public record PorteeDTO(Boolean toutLeReseau, List<ServeurDuCanalDTO> serveurs) {
    /**
     * A null serveurs yields an immutable empty List.of(); otherwise the stored list itself is
     * returned.
     */
    public List<ServeurDuCanalDTO> serveursOuVide() {
      return serveurs == null ? List.of() : serveurs;
    }
  }

  /** Serveur rattaché à un canal */
  public record ServeurDuCanalDTO(int idServeur, List<String> mondes) {
    public List<String> mondesOuVide() {
      return mondes == null ? List.of() : mondes;
    }
  }
}
