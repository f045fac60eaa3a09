// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * The listeners of one server. A listener method is registered on the handler list of its event
 * class (or the nearest superclass declaring getHandlerList), and an event reaches the listeners of
 * the list its getHandlers() returns, by priority, skipping cancelled events for ignoreCancelled.
 */
public final class EventBus {

    /** A server that owns an event bus. */
    public interface Owner {
        EventBus events();
    }

    private record Registration(HandlerList list, Class<?> type, EventPriority priority, boolean ignoreCancelled,
                                Listener listener, Plugin plugin, Method method) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final BooleanSupplier primaryThread;

    EventBus(BooleanSupplier primaryThread) {
        this.primaryThread = primaryThread;
    }

    public static EventBus of(Server server) {
        if (server instanceof Owner owner) {
            return owner.events();
        }
        throw new IllegalStateException("No stand-in server is running");
    }

    void register(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(handlerList(params[0]), params[0], handler.priority(),
                    handler.ignoreCancelled(), listener, plugin, method));
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    void call(Event event) {
        if (event.isAsynchronous() && primaryThread.getAsBoolean()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !primaryThread.getAsBoolean()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        HandlerList list = event.getHandlers();
        List<Registration> targets = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.list == list && r.type.isInstance(event)) {
                targets.add(r);
            }
        }
        targets.sort(Comparator.comparing(Registration::priority));
        for (Registration r : targets) {
            if (!r.plugin.isEnabled()) {
                continue;
            }
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Removes the registrations of a listener or plug-in, on one handler list or (list null) on all. */
    public void unregister(HandlerList list, Object listenerOrPlugin) {
        registrations.removeIf(r -> (list == null || r.list == list)
                && (r.listener == listenerOrPlugin || r.plugin == listenerOrPlugin));
    }

    void clear() {
        registrations.clear();
    }
}
