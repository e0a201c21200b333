package siwa.myriade.myriade.dtos.transfert.annuaire;

/** Zaap visible dans l'annuaire Myriade. */
public record ZaapVisibleDTO(
    int idZaap,
    String nom,
    String monde,
    boolean enMarche) {}
