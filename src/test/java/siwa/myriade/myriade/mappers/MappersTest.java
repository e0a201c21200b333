/*
 * Checks the mappers that turn service DTOs into models. ArriveeMapper gives an empty Optional
 * whenever an arrival cannot be read, and ServeurMapper fills absent settings and lists with
 * defaults. CanalMapper keeps only the worlds listed for the given server id and reads the access
 * words. The arrivee helper fixes x at 1 and z at 3, so only type, world, y, uuid and zaap id
 * vary.
 */
package siwa.myriade.myriade.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import siwa.myriade.myriade.dtos.data.canaux.CanalDTO;
import siwa.myriade.myriade.dtos.data.serveurs.ServeurDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.ArriveeDTO;
import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.modeles.serveurs.ReglagesReseau;
import siwa.myriade.myriade.modeles.serveurs.Serveur;
import siwa.myriade.myriade.modeles.transferts.Arrivee;

/** Les mots partagés avec les services et les valeurs par défaut des mappers. */
class MappersTest {

    private static final String UUID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";

    private static Optional<Arrivee> arrivee(String type, String monde, Integer y, String uuid, Integer idZaap) {
        return ArriveeMapper.versModele(new ArriveeDTO(type, monde, 1, y, 3, uuid, idZaap));
    }

    @Test
    void chaqueTypeDArriveeEstLuEtLIllisibleDonneVide() {
        assertEquals(Optional.of(new Arrivee.AuSpawn()), arrivee("SERVEUR", null, null, null, null));
        // Type names match without regard to case. A ZAAP arrival is a point carrying its zaap id,
        // 7 here, where a plain point carries null.
        assertEquals(Optional.of(new Arrivee.AuPoint("monde", 1, 2, 3, null)), arrivee("point", "monde", 2, null, null));
        assertEquals(Optional.of(new Arrivee.AuPoint("monde", 1, 2, 3, 7)), arrivee("ZAAP", "monde", 2, null, 7));
        assertEquals(Optional.of(new Arrivee.AupresDe(UUID)), arrivee("JOUEUR", null, null, UUID, null));

        assertEquals(Optional.empty(), ArriveeMapper.versModele(null));
        // Each of these gives empty: no type, an unknown type, a point with no y, a zaap with no
        // id, and a player uuid that does not parse.
        assertEquals(Optional.empty(), arrivee(null, "monde", 2, null, null));
        assertEquals(Optional.empty(), arrivee("ailleurs", "monde", 2, null, null));
        assertEquals(Optional.empty(), arrivee("POINT", "monde", null, null, null));
        assertEquals(Optional.empty(), arrivee("ZAAP", "monde", 2, null, null));
        assertEquals(Optional.empty(), arrivee("JOUEUR", null, null, "pas-un-uuid", null));
    }

    @Test
    void unServeurSansReglagesPrendLesReglagesParDefautEtMontreSonReseau() {
        // Null settings and null lists give the defaults: chat on, the default wait, no network
        // shown, and empty lists rather than null.
        Serveur nu = ServeurMapper.versModele(new ServeurDTO(4, "nord", "127.0.0.1", 25565, null, null, null, null));
        assertTrue(nu.reglages().tchatActif());
        assertEquals(ReglagesReseau.parDefaut().attente(), nu.reglages().attente());
        assertEquals(Optional.empty(), nu.reglages().reseauMontre());
        assertEquals(List.of(), nu.reseaux());
        assertEquals(List.of(), nu.administrateurs());

        // A TabDTO of 2 becomes reseauMontre 2, and a chat DTO set to false turns chat off.
        Serveur regle = ServeurMapper.versModele(new ServeurDTO(4, "nord", "127.0.0.1", 25565, null, List.of(),
                List.of(2), List.of(UUID), new ServeurDTO.ReglagesDTO(new ServeurDTO.TchatDTO(false), null,
                        null, null, new ServeurDTO.TabDTO(2))));
        assertEquals(Optional.of(2), regle.reglages().reseauMontre());
        assertFalse(regle.reglages().tchatActif());
        assertEquals(List.of(2), regle.reseaux());
    }

    @Test
    void unCanalGardeLesMondesDeCeServeurEtSesAcces() {
        CanalDTO.PorteeDTO portee = new CanalDTO.PorteeDTO(false, List.of(
                new CanalDTO.ServeurDuCanalDTO(3, List.of("ailleurs")),
                new CanalDTO.ServeurDuCanalDTO(4, List.of("world", "world_nether"))));
        // Read access ouvert opens reading, write access PERMISSION leaves writing closed, and a
        // null delay gives 0 seconds between messages.
        CanalDTO dto = new CanalDTO(1, 2, "commerce", portee, "ouvert", "PERMISSION", null, null);

        Canal ici = CanalMapper.versModele(dto, "terres", 4);
        assertEquals(List.of("world", "world_nether"), ici.mondesIci());
        assertTrue(ici.lectureOuverte());
        assertFalse(ici.ecritureOuverte());
        assertEquals(0, ici.delaiEntreMessagesSecondes());
        // Server id 5 is not in the scope, so it keeps no world.
        assertEquals(List.of(), CanalMapper.versModele(dto, "terres", 5).mondesIci());
        // A null scope is accepted, and a null read access leaves reading closed.
        assertFalse(CanalMapper.versModele(new CanalDTO(1, 2, "commerce", null, null, "ferme", null, 5),
                "terres", 4).lectureOuverte());
    }
}
