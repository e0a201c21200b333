/*
 * Exposes this server's numeric identifier and four service objects, one per accessor, so callers
 * reach them through a single entry point.
 */
package siwa.myriade.myriade.api;

import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.canaux.ICanauxService;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.transferts.ITransfertsService;

public interface IMyriadeApi {

    /** Identifiant de ce serveur. */
    int idServeur();

    ICourrierService courrier();

    IAnnuaireService annuaire();

    ITransfertsService transferts();

    ICanauxService canaux();
}
