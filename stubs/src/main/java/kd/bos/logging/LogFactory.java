/* Stand-in for the host platform's log factory: writes through java.util.logging, filling {} placeholders. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int argIndex = 0;
                String text = String.valueOf(msg);
                int from = 0;
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                    sb.append(text, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                Throwable thrown = args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(level, sb.toString(), thrown);
            }
        };
    }
}
