/*
 * Converts a server record read from the API into the Serveur model. Null lists become empty ones
 * and absent settings fall back to defaults. The settings start from a base built from chat and
 * mounts. Each optional block (local teleports, customs, effects, tab network) is then applied
 * through an avec call only when that block is present.
 */
package siwa.myriade.myriade.mappers;

import java.util.List;
import java.util.Objects;

import siwa.myriade.myriade.dtos.data.serveurs.ServeurDTO;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.serveurs.ReglagesReseau;
import siwa.myriade.myriade.modeles.serveurs.Serveur;

/**
 * Passage de la fiche de serveur de l'API au modèle.
 */
public final class ServeurMapper {

    /** L'attente entre deux montures quand l'API n'en donne pas. */
    private static final int ATTENTE_PAR_DEFAUT = 60;

    private ServeurMapper() {
    }

    /**
     * Le serveur lu. Ses listes ne sont jamais nulles ; des réglages absents donnent
     * {@link ReglagesReseau#parDefaut()}, un réglage absent garde sa valeur par défaut.
     *
     * @param dto la fiche lue
     * @return le serveur
     */
    public static Serveur versModele(ServeurDTO dto) {
        // versModele is overloaded, and the call on dto.reglages() uses the private settings
        // version below.
        return new Serveur(
                dto.id(),
                dto.nom(),
                dto.ip(),
                dto.port(),
                dto.portBedrock(),
                listeOuVide(dto.idReseauxAssocies()),
                listeOuVide(dto.uuidMinecraftAdmins()),
                versModele(dto.reglages()));
    }

    private static ReglagesReseau versModele(ServeurDTO.ReglagesDTO dto) {
        if (dto == null) {
            return ReglagesReseau.parDefaut();
        }
        // A missing chat block counts as chat being active.
        boolean tchatActif = dto.tchat() == null || dto.tchat().actif();
        ServeurDTO.MonturesDTO montures = dto.montures();
        // Without a mounts block, no mount types are sent or received and the wait falls back to
        // ATTENTE_PAR_DEFAUT, 60 seconds.
        ReglagesReseau reglages = montures == null
                ? ReglagesReseau.de(tchatActif, false, List.of(), false, List.of(), ATTENTE_PAR_DEFAUT)
                : ReglagesReseau.de(tchatActif, montures.envoyer(), montures.typesEnvoyes(),
                        montures.recevoir(), montures.typesRecus(), montures.attenteSecondes());
        // teleportationsLocales is checked apart from the base because it can be null even when
        // the mounts block exists. When it is null, the default from ReglagesReseau.de is kept.
        if (montures != null && montures.teleportationsLocales() != null) {
            reglages = reglages.avecTeleportationsLocales(montures.teleportationsLocales());
        }
        if (dto.douane() != null) {
            reglages = reglages.avecDouane(dto.douane().versModele());
        }
        ServeurDTO.EffetsDTO effets = dto.effets();
        if (effets != null) {
            reglages = reglages.avecEffets(new EffetsServeur(effets.particules(), effets.style(), effets.couleur(),
                    effets.vitesse(), effets.distance(), effets.illumination(), effets.dureeIllumination(),
                    effets.depart(), effets.arrivee(), effets.spectateur(), effets.sons(), effets.vitraux(),
                    effets.coeur()));
        }
        if (dto.tab() != null) {
            reglages = reglages.avecReseauMontre(dto.tab().idReseau());
        }
        return reglages;
    }

    private static <T> List<T> listeOuVide(List<T> liste) {
        // Null entries are dropped as well, so [1, null, 3] gives [1, 3]. Stream.toList returns an
        // unmodifiable list.
        return liste == null ? List.of() : liste.stream().filter(Objects::nonNull).toList();
    }
}
