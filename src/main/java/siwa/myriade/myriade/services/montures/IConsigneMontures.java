package siwa.myriade.myriade.services.montures;

import java.util.List;
import java.util.Optional;

import siwa.myriade.myriade.modeles.montures.MontureConsignee;

/**
 * Les montures consignées en attendant des nouvelles de leur serveur de destination.
 */
public interface IConsigneMontures {

    void deposer(MontureConsignee monture);

    /**
     * Returns the mount and drops it from the consignment in one step. Empty when none is held.
     */
    Optional<MontureConsignee> retirer(String idMonture);

    List<MontureConsignee> toutes();
}
