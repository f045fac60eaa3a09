// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls the {@link Subscribe} methods of registered listeners, in PostOrder, then registration order. */
final class HostEventManager implements EventManager {

    private record Handler(Object listener, Method method, Subscribe subscribe) { }

    private final VelocityHost host;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    HostEventManager(VelocityHost host) {
        this.host = host;
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            Subscribe s = m.getAnnotation(Subscribe.class);
            if (s != null && m.getParameterCount() == 1) {
                handlers.add(new Handler(listener, m, s));
            }
        }
    }

    /** Fires the event on the calling thread and returns it once every subscriber has run. */
    <E> E fire(E event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(h -> h.subscribe().order()));
        for (Handler h : matching) {
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                host.logError("Could not pass " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                host.logError("Could not call " + h.method(), e);
            }
        }
        return event;
    }
}
