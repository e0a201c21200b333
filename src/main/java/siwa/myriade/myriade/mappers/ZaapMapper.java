package siwa.myriade.myriade.mappers;

import siwa.myriade.myriade.dtos.data.zaaps.DestinationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.PointDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapCreationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZoneDeDetectionDTO;
import siwa.myriade.myriade.modeles.effets.TourbillonZaap;
import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Destination;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Passage entre les zaaps de l'API et ceux du plugin. Tout champ absent d'un DTO reste absent
 * ({@code null}) dans le modèle.
 */
public final class ZaapMapper {

    private ZaapMapper() {
    }

    /**
     * Le zaap lu dans l'API. La zone est rangée coin par coin, pour qu'elle soit égale à celle
     * d'un portail posé.
     *
     * @param dto le zaap lu
     * @return le zaap
     */
    public static Zaap versModele(ZaapDTO dto) {
        DestinationDTO destination = dto.destination();
        ZoneDeDetectionDTO zone = dto.zoneDeDetection();
        return new Zaap(
                dto.idZaap(),
                dto.idServeur(),
                dto.nom(),
                dto.monde(),
                destination == null ? null : new Destination(destination.idServeur(), destination.idZaap()),
                versModele(dto.pointArrivee()),
                zone == null || zone.premierPoint() == null || zone.secondPoint() == null
                        ? null
                        : ZoneDeDetection.entre(versModele(zone.premierPoint()), versModele(zone.secondPoint())),
                dto.enMarche(),
                dto.particulesActivees(),
                dto.adresses(),
                versModele(dto.tourbillon()));
    }

    /**
     * La création d'un zaap depuis un brouillon : il est allumé s'il a une destination, ses
     * particules sont visibles.
     *
     * @param brouillon le brouillon
     * @param zone      la zone de détection
     * @param idServeur le serveur du zaap
     * @return la demande de création
     */
    public static ZaapCreationDTO versCreation(BrouillonZaap brouillon, ZoneDeDetection zone, int idServeur) {
        Destination destination = brouillon.destination() == null ? null : brouillon.destination().destination();
        return new ZaapCreationDTO(
                brouillon.nom(),
                idServeur,
                brouillon.monde(),
                versDTO(destination),
                versDTO(brouillon.pointArrivee()),
                versDTO(zone),
                destination != null,
                true);
    }

    public static DestinationDTO versDTO(Destination destination) {
        return destination == null ? null : new DestinationDTO(destination.idServeur(), destination.idZaap());
    }

    public static PointDTO versDTO(Point point) {
        return point == null ? null : new PointDTO(point.x(), point.y(), point.z());
    }

    public static ZoneDeDetectionDTO versDTO(ZoneDeDetection zone) {
        return zone == null ? null : new ZoneDeDetectionDTO(versDTO(zone.min()), versDTO(zone.max()));
    }

    private static Point versModele(PointDTO point) {
        return point == null ? null : new Point(point.x(), point.y(), point.z());
    }

    // un tourbillon absent reste null : le zaap prend alors le tourbillon par défaut
    private static TourbillonZaap versModele(ZaapDTO.TourbillonDTO tourbillon) {
        return tourbillon == null ? null : new TourbillonZaap(
                tourbillon.couleur(),
                tourbillon.vitesse(),
                tourbillon.hauteur(),
                tourbillon.avant(),
                tourbillon.taille() == null ? 0 : tourbillon.taille());
    }
}
