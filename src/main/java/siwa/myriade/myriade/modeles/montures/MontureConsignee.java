package siwa.myriade.myriade.modeles.montures;

import java.time.Instant;

/**
 * Monture mise de côté sur ce serveur lors du départ de son cavalier.
 *
 * @param idMonture           l'identifiant de l'expédition
 * @param uuidCavalier        l'identifiant du cavalier
 * @param pseudoCavalier      son pseudonyme
 * @param typeEntite          le type d'entité Minecraft de la monture
 * @param versionDonnees      la version de données lors de la capture
 * @param donnees             l'état de l'entité, sous forme de texte
 * @param monde               le monde où elle se trouvait
 * @param x                   l'abscisse exacte
 * @param y                   l'ordonnée exacte
 * @param z                   la profondeur exacte
 * @param yaw                 l'orientation
 * @param pitch               l'inclinaison
 * @param idServeurDestination l'identifiant du serveur de destination
 * @param consigneeLe         le moment où elle a été consignée
 * @param restituableApres    le moment à partir duquel elle peut être restituée
 */
public record MontureConsignee(
        String idMonture,
        String uuidCavalier,
        String pseudoCavalier,
        String typeEntite,
        int versionDonnees,
        String donnees,
        String monde,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        int idServeurDestination,
        Instant consigneeLe,
        Instant restituableApres
) {}
