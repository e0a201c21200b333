package siwa.myriade.myriade.dtos.voyages;

/**
 * Compte rendu d'un ordre de voyage : "idOrdre" le rattache à l'ordre, "succes"
 * dit s'il a réussi, "phrase" est le message à afficher.
 */
public record CompteRenduDeVoyageDTO(String idOrdre, boolean succes, String phrase) {
}
