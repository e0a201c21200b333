// Stand-in of PacketEvents (relocated): the packet that adds or updates tab list rows.
package siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server;

import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;

import siwa.myriade.myriade.libs.packetevents.api.protocol.player.GameMode;
import siwa.myriade.myriade.libs.packetevents.api.protocol.player.UserProfile;

public record WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {

    public WrapperPlayServerPlayerInfoUpdate {
        actions = EnumSet.copyOf(actions);
        entries = List.copyOf(entries);
    }

    public enum Action {
        ADD_PLAYER, UPDATE_LISTED, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME,
        UPDATE_LIST_ORDER, UPDATE_HAT
    }

    /** One row; chatSession stands for the RemoteChatSession (always null from Myriade). */
    public record PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode,
            Component displayName, Object chatSession, int listOrder, boolean showHat) {}
}
