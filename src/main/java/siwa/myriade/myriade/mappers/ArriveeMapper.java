package siwa.myriade.myriade.mappers;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import siwa.myriade.myriade.dtos.transfert.transferts.ArriveeDTO;
import siwa.myriade.myriade.modeles.transferts.Arrivee;

/**
 * Lecture du point d'arrivée donné par le service de transfert. Le {@code type} (la casse
 * importe peu) vaut :
 * <ul>
 *   <li>{@code SERVEUR} : au spawn ;</li>
 *   <li>{@code POINT} : à {@code monde, x, y, z} ;</li>
 *   <li>{@code ZAAP} : à {@code monde, x, y, z}, le point d'arrivée du zaap {@code idZaap} ;</li>
 *   <li>{@code JOUEUR} : auprès du joueur {@code uuidJoueurCible}.</li>
 * </ul>
 */
public final class ArriveeMapper {

    private ArriveeMapper() {
    }

    /**
     * @param dto l'arrivée lue
     * @return l'arrivée, ou vide si elle est absente, d'un type inconnu ou s'il lui manque un champ
     */
    public static Optional<Arrivee> versModele(ArriveeDTO dto) {
        if (dto == null || dto.type() == null) {
            return Optional.empty();
        }
        return switch (dto.type().trim().toUpperCase(Locale.ROOT)) {
            case "SERVEUR" -> Optional.of(new Arrivee.AuSpawn());
            case "POINT" -> auPoint(dto, null);
            case "ZAAP" -> dto.idZaap() == null ? Optional.empty() : auPoint(dto, dto.idZaap());
            case "JOUEUR" -> aupresDe(dto.uuidJoueurCible());
            default -> Optional.empty();
        };
    }

    private static Optional<Arrivee> auPoint(ArriveeDTO dto, Integer idZaap) {
        if (dto.monde() == null || dto.monde().isBlank() || dto.x() == null || dto.y() == null || dto.z() == null) {
            return Optional.empty();
        }
        return Optional.of(new Arrivee.AuPoint(dto.monde(), dto.x(), dto.y(), dto.z(), idZaap));
    }

    private static Optional<Arrivee> aupresDe(String uuid) {
        if (uuid == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Arrivee.AupresDe(UUID.fromString(uuid.trim()).toString()));
        } catch (IllegalArgumentException illisible) {
            return Optional.empty();
        }
    }
}
