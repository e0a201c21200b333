package siwa.myriade.myriade.dtos.transfert.courrier;

/**
 * Message de tchat transmis entre serveurs : l'uuid et le pseudo de l'auteur,
 * son monde et le texte.
 */
public record MessageTchatDTO(
    String uuid,
    String pseudo,
    String monde,
    String texte) {
}
