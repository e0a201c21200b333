package siwa.myriade.myriade.services.accueil;

/**
 * La preuve qu'un proxy accepte les transferts, par une poignée de main de transfert.
 */
public interface ISondeTransfert {

    /** Sonde l'hôte et rend la réponse obtenue. */
    ReponseSonde sonder(String hote, int port, int protocole);
}
