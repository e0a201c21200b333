package siwa.myriade.myriade.dtos.erreurs;

/** Erreur renvoyée par un endpoint Myriade */
public record ErreurApiDTO(String message, String codeErreurMyriade, Integer statusCode) {}
