package siwa.myriade.myriade.mappers;

import siwa.myriade.myriade.dtos.transfert.courrier.EnveloppeDTO;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;

/**
 * Passage d'une enveloppe du relais au modèle.
 */
public final class EnveloppeMapper {

    private EnveloppeMapper() {
    }

    /**
     * @param dto l'enveloppe reçue
     * @return l'enveloppe, canal compris
     */
    public static Enveloppe versModele(EnveloppeDTO dto) {
        return new Enveloppe(
                dto.reference(),
                dto.idMessage(),
                dto.type(),
                dto.idExpediteur(),
                dto.idReseau(),
                dto.idCanal(),
                dto.payload());
    }
}
