/*
 * Sends a player to another server. A Java player goes through the server's own transfer to the
 * order's IP and port. A Bedrock player goes through the injected Bedrock gateway to the order's
 * Bedrock port. With a gateway that reports itself unavailable, every player takes the Java path.
 */
package siwa.myriade.myriade.services.transport;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.transport.bedrock.IPasserelleBedrock;

public final class Transporteur implements ITransporteur {

    private final IPasserelleBedrock bedrock;
    private final IJournal journal;

    public Transporteur(IPasserelleBedrock bedrock, IJournal journal) {
        this.bedrock = bedrock;
        this.journal = journal;
    }

    @Override
    public boolean estJoueurBedrock(Player joueur) {
        // Availability is checked first, so an unavailable gateway is never asked about the player
        // and everyone counts as Java.
        return bedrock.estDisponible() && bedrock.estJoueurBedrock(joueur.getUniqueId());
    }

    @Override
    public ResultatTransfert transferer(Player joueur, OrdreDeTransfertDTO ordre) {
        // Java : le transfert natif du serveur suffit.
        if (!estJoueurBedrock(joueur)) {
            // The result counts as sent as soon as the request is made.
            joueur.transfer(ordre.ip(), ordre.port());
            return ResultatTransfert.envoye(ordre.nomServeurDestination());
        }

        // Joueur Bedrock : la destination doit annoncer un port Bedrock.
        if (ordre.portBedrock() == null) {
            // Nothing is sent when the destination announces no Bedrock port.
            return ResultatTransfert.refuse("BedrockNonAccueilli", null);
        }

        // Accueilli : la passerelle Bedrock envoie le joueur vers IP:portBedrock.
        boolean parti = bedrock.transferer(joueur.getUniqueId(), ordre.ip(), ordre.portBedrock());
        // False means the gateway did not emit the request. The target and gateway name are logged
        // before the refusal.
        if (!parti) {
            journal.avertir("Transfert Bedrock refuse par " + bedrock.nom() + " pour " + joueur.getName()
                    + " vers " + ordre.ip() + ":" + ordre.portBedrock() + ".");
            return ResultatTransfert.refuse("BedrockIndisponible", null);
        }
        return ResultatTransfert.envoye(ordre.nomServeurDestination());
    }
}
