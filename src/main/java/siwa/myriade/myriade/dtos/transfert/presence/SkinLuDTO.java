package siwa.myriade.myriade.dtos.transfert.presence;

/** Texture signée lue pour un joueur : "valeur" et "signature" vont ensemble. */
public record SkinLuDTO(String uuidJoueur, String valeur, String signature) {
}
