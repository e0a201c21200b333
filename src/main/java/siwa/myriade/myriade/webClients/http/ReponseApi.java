/*
 * Carries the HTTP status together with either a decoded corps or an ErreurApiDTO; its helpers
 * classify the status and turn the error into a message through TraductionErreurs.
 */
package siwa.myriade.myriade.webClients.http;

import java.util.Optional;

import siwa.myriade.myriade.dtos.erreurs.ErreurApiDTO;
import siwa.myriade.myriade.outils.messages.TraductionErreurs;

public record ReponseApi<T>(int statut, T corps, ErreurApiDTO erreur) {

    /**
     * Status 0 marks a call that never got an HTTP answer, so estSucces and estIntrouvable are
     * both false; a null cause gives a null message.
     */
    public static <T> ReponseApi<T> injoignable(Throwable cause) {
        String message = cause == null
            ? null
            : cause.getClass().getSimpleName() + " : " + cause.getMessage();
        return new ReponseApi<>(0, null, new ErreurApiDTO(message, TraductionErreurs.CodesPlugin.INJOIGNABLE, 0));
    }

    public boolean estSucces() {
        return this.statut >= 200 && this.statut < 300;
    }

    public boolean estIntrouvable() {
        return this.statut == 404;
    }

    /**
     * Empty both on failure and on a success without a body, such as a 204.
     */
    public Optional<T> corpsSiSucces() {
        return estSucces() ? Optional.ofNullable(this.corps) : Optional.empty();
    }

    public String codeErreur() {
        return this.erreur == null ? null : this.erreur.codeErreurMyriade();
    }

    public String phraseErreur() {
        return TraductionErreurs.phrase(
            codeErreur(),
            this.erreur == null ? null : this.erreur.message());
    }

    public String descriptionErreur() {
        // Example: status 404, code "X" and message "m" give "HTTP 404 X — m"; without a message
        // the dash part is left out.
        return "HTTP " + this.statut + " " + codeErreur()
            + (this.erreur != null && this.erreur.message() != null
                ? " — " + this.erreur.message() : "");
    }
}
