package siwa.myriade.myriade.dtos.transfert.courrier;

import java.util.List;

/** Liste des références reçues à confirmer auprès du relais (ack). */
public record AccuseReceptionDTO(List<String> references) {
}
