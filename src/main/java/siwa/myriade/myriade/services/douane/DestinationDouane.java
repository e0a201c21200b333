package siwa.myriade.myriade.services.douane;

import siwa.myriade.myriade.modeles.douane.FiltreDouane;

/**
 * Une destination possible pour un colis, comme le data-service la decrit.
 *
 * <p>La raison vient traduite en francais : c'est ce que le joueur lit
 * quand la destination refuse. Le filtre sert a confronter les objets
 * avant toute prise dans l'inventaire
 * ({@link DouaneService#refus(DestinationDouane, java.util.List)}).
 *
 * @param versionDonnees version des donnees du serveur ; 0 quand le
 *     data-service ne la connait pas
 */
public record DestinationDouane(int idServeur, String nom, boolean accepte, String raison,
                                FiltreDouane filtre, int versionDonnees) {
}
