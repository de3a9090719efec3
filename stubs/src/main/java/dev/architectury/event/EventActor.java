// Stand-in for Architectury's EventActor: a listener that acts on an event and returns whether it is interrupted.
package dev.architectury.event;

@FunctionalInterface
public interface EventActor<T> {
    EventResult act(T t);
}
