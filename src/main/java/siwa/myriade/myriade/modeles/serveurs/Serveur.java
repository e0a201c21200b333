package siwa.myriade.myriade.modeles.serveurs;

import java.util.List;

/**
 * Un serveur du réseau.
 *
 * @param id            numero unique
 * @param nom           le nom lisible
 * @param ip            l'IP
 * @param port          le port
 * @param portBedrock   le port Bedrock, ou {@code null} s'il n'accueille pas les joueurs Bedrock
 * @param reseaux       les ids des reseaux dont il fait partie
 * @param administrateurs     La liste de ses administrateurs
 * @param reglages      ses réglages réseau
 */
public record Serveur(
        int id,
        String nom,
        String ip,
        Integer port,
        Integer portBedrock,
        List<Integer> reseaux,
        List<String> administrateurs,
        ReglagesReseau reglages
) {
    /**
     * @return vrai si le serveur a un port Bedrock
     */
    public boolean accueilleBedrock() {
        // Bedrock support is signalled only by a non-null port; any value, even 0, counts as
        // accepting Bedrock players.
        return portBedrock != null;
    }
}
