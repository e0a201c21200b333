package siwa.myriade.myriade.dtos.data.canaux;

/** Réseau Myriade */
public record ReseauDTO(int id, String nom) {}
