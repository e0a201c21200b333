// Stand-in of PacketEvents (relocated): a game profile, uuid, name and texture properties.
package siwa.myriade.myriade.libs.packetevents.api.protocol.player;

import java.util.List;
import java.util.UUID;

public record UserProfile(UUID uuid, String name, List<TextureProperty> textureProperties) {

    public UserProfile {
        textureProperties = List.copyOf(textureProperties);
    }

    public UserProfile(UUID uuid, String name) {
        this(uuid, name, List.of());
    }
}
