package siwa.myriade.myriade.dtos.transfert.annuaire;

/** Joueur visible dans l'annuaire Myriade. */
public record JoueurVisibleDTO(
    String uuid,
    String pseudo,
    String monde) {}
