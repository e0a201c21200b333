// Bouchon de l'API Paper : particules ; chacune dit le type de données qu'elle réclame (Void : aucune).
package org.bukkit;

public enum Particle {
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class),
    END_ROD(Void.class),
    HAPPY_VILLAGER(Void.class),
    HEART(Void.class),
    PORTAL(Void.class),
    REVERSE_PORTAL(Void.class),
    SCULK_SOUL(Void.class);

    /** Couleur et taille d'une poussière : l'hôte n'en vérifie que le type. */
    public static class DustOptions {

        public DustOptions(Color couleur, float taille) {
        }
    }

    /** Poussière qui passe d'une couleur à une autre. */
    public static class DustTransition extends DustOptions {

        public DustTransition(Color depuis, Color vers, float taille) {
            super(depuis, taille);
        }
    }

    private final Class<?> donnees;

    Particle(Class<?> donnees) {
        this.donnees = donnees;
    }

    public Class<?> getDataType() {
        return donnees;
    }
}
