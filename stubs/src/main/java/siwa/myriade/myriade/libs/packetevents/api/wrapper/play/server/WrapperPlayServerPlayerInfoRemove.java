// Stand-in of PacketEvents (relocated): the packet that removes tab list rows by profile uuid.
package siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server;

import java.util.List;
import java.util.UUID;

public record WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {

    public WrapperPlayServerPlayerInfoRemove {
        profileIds = List.copyOf(profileIds);
    }
}
