// Bouchon de l'API Paper : une propriété d'un profil (nom, valeur, signature éventuelle).
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {

    private final String nom;
    private final String valeur;
    private final String signature;

    public ProfileProperty(String nom, String valeur, String signature) {
        this.nom = Objects.requireNonNull(nom);
        this.valeur = Objects.requireNonNull(valeur);
        this.signature = signature;
    }

    public String getName() {
        return nom;
    }

    public String getValue() {
        return valeur;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null;
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof ProfileProperty p && p.nom.equals(nom) && p.valeur.equals(valeur)
                && Objects.equals(p.signature, signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nom, valeur, signature);
    }
}
