package siwa.myriade.myriade.mappers;

import java.util.List;
import java.util.Objects;

import siwa.myriade.myriade.dtos.data.canaux.CanalDTO;
import siwa.myriade.myriade.modeles.canaux.Canal;

/**
 * Passage d'un canal de l'API au modèle. {@code lecture} et {@code ecriture} valent
 * {@code OUVERT} (ouvert à tous) ou {@code PERMISSION} (sur permission) ; tout autre mot
 * vaut « sur permission ».
 */
public final class CanalMapper {

    /** Le mot d'un accès ouvert à tous. */
    public static final String OUVERT = "OUVERT";

    private CanalMapper() {
    }

    /**
     * @param dto       le canal lu
     * @param nomReseau le nom de son réseau
     * @param idServeur ce serveur : ses mondes dans la portée deviennent {@link Canal#mondesIci()}
     * @return le canal
     */
    public static Canal versModele(CanalDTO dto, String nomReseau, int idServeur) {
        return new Canal(
                dto.id(),
                dto.idReseau(),
                nomReseau,
                dto.nom(),
                mondesIci(dto.portee(), idServeur),
                estOuvert(dto.lecture()),
                estOuvert(dto.ecriture()),
                dto.format(),
                dto.delaiEntreMessagesSecondes() == null ? 0 : dto.delaiEntreMessagesSecondes());
    }

    // les mondes de ce serveur dans la portée ; vide = tous les mondes
    private static List<String> mondesIci(CanalDTO.PorteeDTO portee, int idServeur) {
        if (portee == null) {
            return List.of();
        }
        return portee.serveursOuVide().stream()
                .filter(serveur -> serveur != null && serveur.idServeur() == idServeur)
                .findFirst()
                .map(serveur -> serveur.mondesOuVide().stream().filter(Objects::nonNull).toList())
                .orElse(List.of());
    }

    private static boolean estOuvert(String acces) {
        return acces != null && OUVERT.equalsIgnoreCase(acces.trim());
    }
}
