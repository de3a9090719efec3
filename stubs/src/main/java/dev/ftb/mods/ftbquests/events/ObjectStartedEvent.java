// Stand-in for FTB Quests' ObjectStartedEvent: QUEST is posted when a quest starts for a team, with its online members.
package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.architectury.event.EventActor;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class ObjectStartedEvent<T> {
    /**
     * Only the quest event exists here; FTB Quests also has started events for chapters and tasks.
     */
    public static final Event<EventActor<QuestEvent>> QUEST = EventFactory.createEventResult();
    private final T object;
    private final List<ServerPlayer> onlineMembers;

    protected ObjectStartedEvent(T object, List<ServerPlayer> onlineMembers) {
        this.object = object;
        this.onlineMembers = onlineMembers;
    }

    public T getObject() {
        return object;
    }

    public List<ServerPlayer> getOnlineMembers() {
        return onlineMembers;
    }

    public static final class QuestEvent extends ObjectStartedEvent<ServerQuestFile.Quest> {
        public QuestEvent(ServerQuestFile.Quest quest, List<ServerPlayer> onlineMembers) {
            super(quest, onlineMembers);
        }
    }
}
