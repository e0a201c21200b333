// Bouchon de l'API Paper : le profil d'un joueur (uuid, nom, propriétés comme sa peau).
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {

    Set<ProfileProperty> getProperties();
}
