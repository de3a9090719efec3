// Stand-in for Architectury's EventFactory: an event of EventActor listeners, stopped by the first that interrupts.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<EventActor<T>> createEventResult() {
        List<EventActor<T>> listeners = new CopyOnWriteArrayList<>();
        return new Event<>() {
            public EventActor<T> invoker() {
                return t -> {
                    for (EventActor<T> listener : listeners) {
                        EventResult result = listener.act(t);
                        if (result.interruptsFurtherEvaluation()) return result;
                    }
                    return EventResult.pass();
                };
            }

            public void register(EventActor<T> listener) {
                listeners.add(listener);
            }
        };
    }
}
