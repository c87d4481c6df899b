// Stand-in for the KryoNet fork the program is written against (no registry serves it): what the
// server and the client share, the Kryo instance, the listeners and the frame coding.
package com.esotericsoftware.kryonet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class EndPoint {

    private final Kryo kryo = new Kryo();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public Kryo getKryo() {
        return kryo;
    }

    public void addListener(Listener listener) {
        // A listener added twice hears each event twice; KryoNet ignores the repeat.
        listeners.add(listener);
    }

    /** Kryo is not thread safe, so every use of it takes its lock. */
    byte[] serialize(Object object) {
        synchronized (kryo) {
            Output output = new Output(256, -1);
            kryo.writeClassAndObject(output, object);
            return output.toBytes();
        }
    }

    Object deserialize(byte[] bytes) {
        synchronized (kryo) {
            return kryo.readClassAndObject(new Input(bytes));
        }
    }

    /** Events come from one reader thread per connection; the lock hands them on one at a time. */
    synchronized void dispatch(Consumer<Listener> event) {
        listeners.forEach(event);
    }

    void removed(Connection connection) {
    }
}
