package siwa.myriade.myriade.dtos.data.connexions;

/** Adresse de connexion d'un serveur Myriade. */
public record AdresseDTO(String adresse) {

}
