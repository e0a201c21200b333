package siwa.myriade.myriade.modeles.montures;

import java.time.Instant;
import java.util.UUID;

/**
 * Monture envoyée par un autre serveur et reçue, qui attend que son cavalier la rejoigne sur ce
 * serveur-ci.
 *
 * @param idMonture       l'identifiant de l'expédition
 * @param cavalier        le voyageur à qui appartient la monture
 * @param typeEntite      le type d'entité Minecraft de la monture
 * @param versionDonnees  la version de données lors de la capture
 * @param donnees         l'instantané de son état, en octets
 * @param idServeurOrigine l'identifiant du serveur d'où elle vient
 * @param recueLe         l'instant où elle a été reçue
 * @param abandonneeApres la limite au-delà de laquelle on considère que le cavalier ne viendra plus
 */
public record MontureAttendue(
        String idMonture,
        UUID cavalier,
        String typeEntite,
        int versionDonnees,
        byte[] donnees,
        int idServeurOrigine,
        Instant recueLe,
        Instant abandonneeApres
) {}
