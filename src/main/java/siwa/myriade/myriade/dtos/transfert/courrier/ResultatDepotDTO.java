package siwa.myriade.myriade.dtos.transfert.courrier;

/** Résultat d'un dépôt de courrier ; "expireLe" = date d'expiration. */
public record ResultatDepotDTO(String idMessage, Boolean depose, Integer serveursServis, String expireLe) {
}
