// Stand-in for the KryoNet fork the program is written against (no registry serves it): the
// listener API it calls, Listener as an interface with typed handlers and a connection listener.
package com.esotericsoftware.kryonet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Gets the events of an end point. All events of one end point are delivered one at a time.
 */
public interface Listener {

    default void connected(Connection connection) {
    }

    default void disconnected(Connection connection) {
    }

    default void received(Connection connection, Object object) {
    }

    /**
     * Hands each received object to the handler added for its exact class; other objects are
     * ignored.
     */
    class TypeListener implements Listener {
        private final Map<Class<?>, BiConsumer<Connection, Object>> handlers = new ConcurrentHashMap<>();

        public <T> void addTypeHandler(Class<T> type, BiConsumer<? super Connection, ? super T> handler) {
            handlers.put(type, (connection, object) -> handler.accept(connection, type.cast(object)));
        }

        @Override
        public void received(Connection connection, Object object) {
            var handler = handlers.get(object.getClass());
            if (handler != null) handler.accept(connection, object);
        }
    }

    /**
     * Gets only the connect and disconnect events.
     */
    interface ConnectionListener extends Listener {
        @Override
        void connected(Connection connection);

        @Override
        void disconnected(Connection connection);
    }
}
