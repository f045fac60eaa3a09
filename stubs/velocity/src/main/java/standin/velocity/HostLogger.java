// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/** The slf4j logger handed to a plug-in: prints {@code [log] [Name] LEVEL message} through the host. */
final class HostLogger extends LegacyAbstractLogger {

    private final transient VelocityHost host;

    HostLogger(VelocityHost host, String name) {
        this.host = host;
        this.name = name;
    }

    @Override public boolean isTraceEnabled() { return false; }
    @Override public boolean isDebugEnabled() { return false; }
    @Override public boolean isInfoEnabled() { return true; }
    @Override public boolean isWarnEnabled() { return true; }
    @Override public boolean isErrorEnabled() { return true; }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
        host.log(name, level.name(), MessageFormatter.basicArrayFormat(msg, args), t);
    }
}
