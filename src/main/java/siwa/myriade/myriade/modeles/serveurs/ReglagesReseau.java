package siwa.myriade.myriade.modeles.serveurs;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import siwa.myriade.myriade.modeles.douane.FiltreDouane;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.montures.MotifsDeTypes;

/**
 * Les réglages du réseau au sein d'un serveur.
 *
 * @param tchatActif            Est-ce que le tchat réseau est actif ?
 * @param envoyerMontures       Est-ce qu'on veut envoyer des montures ?
 * @param typesEnvoyes          Quels types de montures on envoie
 * @param recevoirMontures      Est-ce qu'on veut recevoir des montures ?
 * @param typesRecus            Quels types de montures on reçoit
 * @param attente               Attente entre l'envoi d'une monture et la prochaine
 * @param douane                Le filtre de douane
 * @param effets                Les effets propres au serveur
 * @param teleportationsLocales indique si les téléportations locales sont suivies
 * @param idReseauMontre        le reseau montré, ou {@code null} si aucun n'est choisi
 */
public record ReglagesReseau(
        boolean tchatActif,
        boolean envoyerMontures,
        MotifsDeTypes typesEnvoyes,
        boolean recevoirMontures,
        MotifsDeTypes typesRecus,
        Duration attente,
        FiltreDouane douane,
        EffetsServeur effets,
        boolean teleportationsLocales,
        Integer idReseauMontre
) {
    /**
     * Remplace une {@code douane} absente par {@linkplain FiltreDouane#FERMEE fermee} et des
     * {@code effets} absents par les effets par défaut.
     */
    public ReglagesReseau {
        // A null douane becomes FERMEE, so every constructor yields a non-null filter;
        // avecDouane(null) therefore closes the customs instead of clearing it.
        douane = douane == null ? FiltreDouane.FERMEE : douane;
        // Same for the effects: avecEffets(null) restores the defaults. attente and both
        // MotifsDeTypes get no such replacement and may stay null.
        effets = effets == null ? EffetsServeur.parDefaut() : effets;
    }

    /**
     * Constructeur sans {@code idReseauMontre}, qui vaut alors {@code null}.
     */
    public ReglagesReseau(
            boolean tchatActif,
            boolean envoyerMontures,
            MotifsDeTypes typesEnvoyes,
            boolean recevoirMontures,
            MotifsDeTypes typesRecus,
            Duration attente,
            FiltreDouane douane,
            EffetsServeur effets,
            boolean teleportationsLocales
    ) {
        // idReseauMontre is null here, so reseauMontre() returns empty.
        this(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures, typesRecus, attente,
                douane, effets, teleportationsLocales, null);
    }

    /**
     * Constructeur sans effets ni {@code teleportationsLocales} : effets par défaut et
     * {@code teleportationsLocales} à {@code true}.
     */
    public ReglagesReseau(
            boolean tchatActif,
            boolean envoyerMontures,
            MotifsDeTypes typesEnvoyes,
            boolean recevoirMontures,
            MotifsDeTypes typesRecus,
            Duration attente,
            FiltreDouane douane
    ) {
        // The null effects are replaced by EffetsServeur.parDefaut() in the canonical constructor;
        // teleportationsLocales is always true.
        this(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures, typesRecus, attente, douane, null, true);
    }

    /**
     * Renvoie les réglages par défaut.
     * @return l'objet avec des options désactivant l'envoi et la réception de montures, activant le tchat, etc.
     */
    public static ReglagesReseau parDefaut() {
        // Chat on, sending and receiving off, a 60-second wait, customs closed, local teleports
        // followed and no network shown.
        return new ReglagesReseau(true, false,
                MotifsDeTypes.aucun(), false, MotifsDeTypes.aucun(), Duration.ofSeconds(60), FiltreDouane.FERMEE,
                EffetsServeur.parDefaut(), true, null);
    }

    /**
     * Les memes reglages avec une autre douane.
     *
     * @param filtre le nouveau filtre de douane
     * @return des reglages egaux, a la douane pres
     */
    public ReglagesReseau avecDouane(FiltreDouane filtre) {
        // Every other field, idReseauMontre included, is carried over unchanged; the same holds
        // for the three withers below.
        return new ReglagesReseau(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures,
                typesRecus, attente, filtre, effets, teleportationsLocales, idReseauMontre);
    }

    /**
     * Les memes reglages avec d'autres effets.
     *
     * @param nouveaux les nouveaux effets
     * @return des reglages egaux, aux effets pres
     */
    public ReglagesReseau avecEffets(EffetsServeur nouveaux) {
        return new ReglagesReseau(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures,
                typesRecus, attente, douane, nouveaux, teleportationsLocales, idReseauMontre);
    }

    /**
     * Les memes reglages avec une autre valeur de {@code teleportationsLocales}.
     *
     * @param suivre la nouvelle valeur
     * @return des reglages egaux, aux teleportations locales pres
     */
    public ReglagesReseau avecTeleportationsLocales(boolean suivre) {
        return new ReglagesReseau(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures,
                typesRecus, attente, douane, effets, suivre, idReseauMontre);
    }

    /**
     * Les memes reglages avec un autre {@code idReseauMontre}.
     *
     * @param idReseau le reseau montré (ou {@code null})
     * @return des reglages egaux, au reseau montré pres
     */
    public ReglagesReseau avecReseauMontre(Integer idReseau) {
        return new ReglagesReseau(tchatActif, envoyerMontures, typesEnvoyes, recevoirMontures,
                typesRecus, attente, douane, effets, teleportationsLocales, idReseau);
    }

    /**
     * Le reseau montré s'il y en a un.
     *
     * @return son id, ou vide
     */
    public Optional<Integer> reseauMontre() {
        // Wraps the nullable Integer so callers need not test for null.
        return Optional.ofNullable(idReseauMontre);
    }

    /**
     * Construit un objet avec une douane fermée ; l'attente est ramenée entre 15 et 300 secondes.
     * @param tchatActif Est-ce que le tchat réseau est actif ?
     * @param envoyerMontures Est-ce qu'on veut envoyer des montures ?
     * @param typesEnvoyes Quels types de montures on envoie
     * @param recevoirMontures Est-ce qu'on veut recevoir des montures ?
     * @param typesRecus Quels types de montures on reçoit
     * @param attenteSecondes Attente entre l'envoi d'une monture et la prochaine
     * @return ReglagesReseau
     */
    public static ReglagesReseau de(
            boolean tchatActif,
            boolean envoyerMontures,
            List<String> typesEnvoyes,
            boolean recevoirMontures,
            List<String> typesRecus,
            int attenteSecondes
    ) {
        // The wait is bounded: 5 gives 15 s, 1000 gives 300 s, 60 stays 60 s. The douane is always
        // FERMEE, the effects are the defaults and local teleports are followed.
        return new ReglagesReseau(
                tchatActif,
                envoyerMontures,
                MotifsDeTypes.de(typesEnvoyes),
                recevoirMontures,
                MotifsDeTypes.de(typesRecus),
                Duration.ofSeconds(Math.clamp(attenteSecondes, 15, 300)),
                FiltreDouane.FERMEE
        );
    }
}
